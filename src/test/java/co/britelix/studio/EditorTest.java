package co.britelix.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The editor: message, photos and logo, details and look, captions. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Test
    public void pastedMessageFillsTheFields() {
        MainActivity a = Ui.start();
        a.message.setText("سماعة بلوتوث لاسلكية، صوت نقي وبطارية 30 ساعة، السعر 850 جنيه");
        Ui.click(a, "املأ من الرسالة");
        assertEquals("سماعة بلوتوث لاسلكية", a.headline.getText().toString());
        assertEquals("صوت نقي وبطارية 30 ساعة", a.sub.getText().toString());
        assertEquals("850", a.price.getText().toString());
        assertEquals("ج.م", a.currency.getText().toString());

        a.message.setText("شاشة موديل 18500 برو\nالسعر 850 جنيه");
        Ui.click(a, "املأ من الرسالة");
        assertEquals("شاشة موديل 18500 برو", a.headline.getText().toString());
        assertEquals("850", a.price.getText().toString());
    }

    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void photosAndLogoComeFromThePicker() {
        MainActivity a = Ui.start();
        Uri one = Uri.parse("content://media/1"), two = Uri.parse("content://media/2"), mark = Uri.parse("content://media/3");
        shadowOf(a.getContentResolver()).registerInputStream(one, new ByteArrayInputStream(png(Color.RED)));
        shadowOf(a.getContentResolver()).registerInputStream(two, new ByteArrayInputStream(png(Color.BLUE)));
        shadowOf(a.getContentResolver()).registerInputStream(mark, new ByteArrayInputStream(png(Color.WHITE)));

        Ui.click(a, "اختار صور المنتج");
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        assertTrue(asked.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        picked.setClipData(clip);
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, picked);

        Ui.click(a, "اختار اللوجو");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(mark));
        assertEquals("الصور: 2 + اللوجو", a.photoCount.getText().toString());
        assertEquals(Color.BLUE, a.photos.get(1).getPixel(5, 5));
        assertNotNull(a.logo);

        Ui.click(a, "امسح الصور");
        assertEquals("الصور: 0", a.photoCount.getText().toString());
    }

    @Test
    public void detailsAndCaptionsReachTheModel() {
        MainActivity a = Ui.start();
        a.headline.setText("ساعة ذكية");
        a.price.setText("1200");
        a.priceBefore.setText("1500");
        a.brand.setText("تك شوب");
        a.handle.setText("@tech");
        a.adType.setSelection(1);
        a.template.setSelection(3);
        a.textStyle.setSelection(5);
        a.font.setSelection(1);
        a.ratio.setSelection(2);
        a.height.setSelection(2);
        a.duration.setText("12");
        Ui.click(a, "اكتب الكابشنز");

        AdModel m = a.model;
        assertEquals("@tech", m.handle);
        assertEquals(Arrays.asList(1, 3, 5, 1, 2, 720, 12), Arrays.asList(m.adType, m.template, m.textStyle, m.font,
                m.ratio, m.height, m.duration));
        assertEquals(1350, m.compHeight());
        assertEquals(Script.offline(m), m.script);
        assertEquals("ساعة ذكية\nبدل 1500 ج.م، دلوقتي بـ 1200 ج.م بس\nالخصم لفترة محدودة، والكمية بتخلص بسرعة\n"
                + "اطلب الآن من تك شوب", a.captions.getText().toString());

        a.captions.setText("سطر أول\n\n  سطر تاني  \n");
        a.syncModel();
        assertEquals(Arrays.asList("سطر أول", "سطر تاني"), a.model.script);
    }
}
