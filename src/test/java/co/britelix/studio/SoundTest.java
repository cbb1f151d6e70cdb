package co.britelix.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The Gemini voice-over and the bundled music make the video's sound track. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private HttpServer gemini;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        gemini = GeminiStub.start("key-1", 0);
        System.setProperty("gemini.base", "http://127.0.0.1:" + gemini.getAddress().getPort() + "/v1beta/");
        // Robolectric's AAC encoder passes the PCM through, so the sound file holds the samples themselves.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        a = VideoTest.shortAd();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(a.getCacheDir(), "video.mp4").getPath()),
                MediaFormat.createVideoFormat("video/avc", 404, 720), new byte[64]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(a.getCacheDir(), "sound.m4a").getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[64]);
    }

    @After
    public void tearDown() {
        gemini.stop(0);
        System.clearProperty("gemini.base");
    }

    /** The samples of the sound track that the app made in its cache. */
    private short[] track() throws Exception {
        byte[] b = Files.readAllBytes(new File(a.getCacheDir(), "sound.m4a").toPath());
        short[] s = new short[b.length / 2];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    /** The loudest sample in [from, to) seconds. */
    private static int loudest(short[] s, double from, double to) {
        int max = 0;
        for (int i = (int) (from * 44100); i < Math.min(s.length, (int) (to * 44100)); i++) max = Math.max(max, Math.abs(s[i]));
        return max;
    }

    private void make() throws Exception {
        Ui.click(a, "اعمل الفيديو");
        Ui.waitFor(() -> a.status.getText().length() > 0 && !a.status.getText().toString().matches("(?s).* \\d+%"));
    }

    @Test
    public void voiceOverIsSpokenWithTheSavedKey() throws Exception {
        a.voice.setChecked(true);
        a.voiceSrc.setSelection(2);
        a.voiceText.setText("سماعة بلوتوث بصوت نقي");
        a.apiKey.setText("key-1");
        make();
        assertTrue(a.status.getText().toString(), a.status.getText().toString().contains(".mp4\n"));
        short[] s = track();
        assertEquals(3 * 44100, s.length);
        assertEquals(0, loudest(s, 0, 0.29));
        assertTrue(loudest(s, 0.3, 3) > 1000);
        assertEquals("key-1", Ui.start().apiKey.getText().toString());
    }

    @Test
    public void wrongKeyShowsTheRefusal() throws Exception {
        a.voice.setChecked(true);
        a.apiKey.setText("other");
        make();
        assertTrue(a.status.getText().toString(), a.status.getText().toString().startsWith("HTTP 400"));
        assertTrue(a.status.getText().toString().contains("API_KEY_INVALID"));
    }

    @Test
    public void musicAloneIsLaidAtItsVolume() throws Exception {
        a.music.setSelection(2);
        a.musicVolume.setProgress(50);
        make();
        short[] s = track();
        assertEquals(3 * 44100, s.length);
        int loud = loudest(s, 1, 1.5);
        Wav energy = Music.load(a, 2);
        int source = 0;
        for (short v : energy.pcm) source = Math.max(source, Math.abs(v));
        assertTrue(loud + " vs " + source, Math.abs(loud - source / 2) < source / 20);
        assertEquals(0, s[0]);
    }
}
