package co.britelix.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The video is made from the screen with progress and cancel, then checked. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    static MainActivity shortAd() {
        MainActivity a = Ui.start();
        a.headline.setText("سماعة بلوتوث");
        a.price.setText("850");
        a.duration.setText("3");
        a.height.setSelection(2);
        a.voice.setChecked(false);
        byte[] img = EditorTest.png(Color.RED);
        a.photos.add(BitmapFactory.decodeByteArray(img, 0, img.length));
        a.photos.add(BitmapFactory.decodeByteArray(img, 0, img.length));
        return a;
    }

    @Test
    public void videoIsEncodedAndChecked() throws Exception {
        MainActivity a = shortAd();
        Ui.click(a, "اعمل الفيديو");
        Ui.waitFor(() -> a.status.getText().toString().contains(".mp4"));
        String[] shown = a.status.getText().toString().split("\n");
        File out = new File(shown[0]);
        assertEquals(a.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES), out.getParentFile());
        assertTrue(out.exists());
        assertEquals(100, a.progress.getProgress());
        // Robolectric's encoder gives no frames, so the check finds no video track and warns.
        assertEquals(MediaCheck.check(out).summary(), shown[1]);
        assertEquals("تحذير: الصورة في الفيديو مش سليمة", shown[2]);
    }

    @Test
    public void cancelStopsTheVideo() throws Exception {
        MainActivity a = shortAd();
        Ui.click(a, "اعمل الفيديو");
        Ui.click(a, "وقف");
        Ui.waitFor(() -> a.status.getText().toString().equals("اتوقف"));
    }

    private static Object field(Renderer r, String name) throws Exception {
        Field f = Renderer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(r);
    }

    /** Where one photo hands over to the next, in both card modes, the card goes on without a snap. */
    @Test
    public void photoHandOverHasNoJump() throws Exception {
        Bitmap checks = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++) checks.setPixel(x, y, (x / 8 + y / 8) % 2 == 0 ? Color.BLACK : Color.WHITE);
        for (List<String> script : Arrays.asList(Collections.<String>emptyList(),
                Arrays.asList("سماعة بلوتوث", "بصوت نقي جدا وبطارية طويلة", "اطلب الآن"))) {
            AdModel m = new AdModel();
            m.headline = "سماعة";
            m.duration = 10;
            m.script = script;
            Renderer r = new Renderer(m, Arrays.asList(checks, checks), new Fonts(0), 270, 480, null, 0);
            float end = ((float[]) field(r, "segE"))[0];
            Bitmap before = Bitmap.createBitmap(270, 480, Bitmap.Config.ARGB_8888);
            Bitmap after = Bitmap.createBitmap(270, 480, Bitmap.Config.ARGB_8888);
            r.draw(new Canvas(before), end - 0.0005f);
            r.draw(new Canvas(after), end + 0.0005f);
            int half = (int) ((float) field(r, "cardSize") * 0.4f), cy = (int) (float) field(r, "cardCY"), jumped = 0;
            for (int x = 135 - half; x < 135 + half; x++)
                for (int y = cy - half; y < cy + half; y++)
                    if (Math.abs(Color.red(before.getPixel(x, y)) - Color.red(after.getPixel(x, y))) > 40) jumped++;
            assertTrue(script.size() + " lines: " + jumped + " pixels jumped", jumped < half * half / 25);
        }
    }
}
