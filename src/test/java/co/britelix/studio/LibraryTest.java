package co.britelix.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Save ads, list them newest first, open one back into the editor, delete one. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private static String title(MainActivity a, int row) {
        return ((TextView) ((ViewGroup) a.library.getChildAt(row)).getChildAt(0)).getText().toString();
    }

    private static void press(MainActivity a, int row, int button) {
        ((Button) ((ViewGroup) a.library.getChildAt(row)).getChildAt(button)).performClick();
    }

    @Test
    public void savedAdsAreListedOpenedAndDeleted() throws Exception {
        MainActivity a = VideoTest.shortAd();
        a.sub.setText("صوت نقي");
        a.template.setSelection(4);
        a.music.setSelection(3);
        a.captions.setText("سطر أول\nسطر تاني");
        Ui.click(a, "احفظ في المكتبة");
        Thread.sleep(20);
        a.headline.setText("ساعة ذكية");
        a.photos.remove(0);
        Ui.click(a, "احفظ في المكتبة");
        assertEquals(2, a.library.getChildCount());
        assertTrue(title(a, 0).startsWith("ساعة ذكية · "));
        assertTrue(title(a, 1).startsWith("سماعة بلوتوث · "));

        MainActivity fresh = Ui.start();
        assertEquals(2, fresh.library.getChildCount());
        press(fresh, 1, 1);
        assertEquals("سماعة بلوتوث", fresh.headline.getText().toString());
        assertEquals("صوت نقي", fresh.sub.getText().toString());
        assertEquals("3", fresh.duration.getText().toString());
        assertEquals(4, fresh.template.getSelectedItemPosition());
        assertEquals(2, fresh.height.getSelectedItemPosition());
        assertEquals(3, fresh.music.getSelectedItemPosition());
        assertEquals("سطر أول\nسطر تاني", fresh.captions.getText().toString());
        assertEquals("الصور: 2", fresh.photoCount.getText().toString());
        int px = fresh.photos.get(0).getPixel(10, 10);
        assertTrue(Color.red(px) > 240 && Color.green(px) < 16);

        press(fresh, 0, 2);
        assertEquals(1, fresh.library.getChildCount());
        assertTrue(title(fresh, 0).startsWith("سماعة بلوتوث · "));
    }
}
