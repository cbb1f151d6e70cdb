package co.britelix.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.BitmapFactory;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the video is made from the screen with progress and cancel, then checked. */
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
}
