package co.britelix.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A store link fills the fields and photos, shows the note when partial and the reason when it fails. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private HttpServer store;
    private String base;

    private void page(String path, int code, String type, byte[] body) {
        store.createContext(path, ex -> {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
    }

    private void html(String path, String text) {
        page(path, 200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void openStore() throws Exception {
        store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + store.getAddress().getPort();
        html("/shoe", "<html><head><script type=\"application/ld+json\">{\"@type\":\"Product\",\"name\":\"حذاء جري\","
                + "\"description\":\"خفيف ومريح\",\"image\":[\"" + base + "/img/1.png\",\"" + base + "/img/2.png\"],"
                + "\"offers\":{\"price\":\"850\",\"priceCurrency\":\"EGP\"}}</script></head>"
                + "<body>\"price\":1000,\"sale_price\":850</body></html>");
        page("/img/1.png", 200, "image/png", EditorTest.png(Color.RED));
        page("/img/2.png", 200, "image/png", EditorTest.png(Color.GREEN));
        html("/bag", "<html><head><meta property=\"og:type\" content=\"product\">"
                + "<meta property=\"product:price:amount\" content=\"300\">"
                + "<meta property=\"product:price:currency\" content=\"SAR\">"
                + "<meta property=\"og:description\" content=\"جلد طبيعي 'إيطالي'\"><title>شنطة جلد</title></head></html>");
        page("/gone", 404, "text/html", new byte[0]);
        store.start();
    }

    @After
    public void closeStore() {
        store.stop(0);
    }

    private MainActivity fetch(String path) throws Exception {
        MainActivity a = Ui.start();
        a.link.setText(base + path);
        Ui.click(a, "هات من اللينك");
        Ui.waitFor(() -> !a.status.getText().toString().startsWith("بجيب"));
        return a;
    }

    @Test
    public void productLinkFillsFieldsAndPhotos() throws Exception {
        MainActivity a = fetch("/shoe");
        assertEquals("", a.status.getText().toString());
        assertEquals("حذاء جري", a.headline.getText().toString());
        assertEquals("خفيف ومريح", a.sub.getText().toString());
        assertEquals("850", a.price.getText().toString());
        assertEquals("1000", a.priceBefore.getText().toString());
        assertEquals("ج.م", a.currency.getText().toString());
        assertEquals("الصور: 2", a.photoCount.getText().toString());
        assertEquals(Color.GREEN, a.photos.get(1).getPixel(3, 3));
    }

    @Test
    public void partialResultShowsItsNoteAndFailureItsReason() throws Exception {
        MainActivity a = fetch("/bag");
        assertEquals("مفيش صور منتج في الصفحة، اختار صورة المنتج بنفسك.", a.status.getText().toString());
        assertEquals("شنطة جلد", a.headline.getText().toString());
        assertEquals("SAR", a.currency.getText().toString());
        assertEquals("جلد طبيعي 'إيطالي'", a.sub.getText().toString());
        assertEquals("الصور: 0", a.photoCount.getText().toString());

        a = fetch("/gone");
        assertTrue(a.status.getText().toString().startsWith("صفحة المنتج دي مش موجودة على المتجر (HTTP 404)"));
        assertEquals("", a.headline.getText().toString());
    }

    @Test
    public void plainLinkRedirectedToHttpsIsFollowed() throws Exception {
        File keys = new File(Files.createTempDirectory("tls").toFile(), "store.p12");
        char[] pass = "secret123".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
                "-storepass", "secret123", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2").inheritIO().start().waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) { ks.load(in, pass); }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(ks, pass);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/bag", ex -> {
            byte[] body = ("<html><head><meta property=\"og:type\" content=\"product\"><title>شنطة سفر</title></head></html>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        secure.start();
        store.createContext("/moved", ex -> {
            ex.getResponseHeaders().set("Location", "https://127.0.0.1:" + secure.getAddress().getPort() + "/bag");
            ex.sendResponseHeaders(301, -1);
            ex.close();
        });
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            MainActivity a = fetch("/moved");
            assertEquals("شنطة سفر", a.headline.getText().toString());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            secure.stop(0);
        }
    }
}
