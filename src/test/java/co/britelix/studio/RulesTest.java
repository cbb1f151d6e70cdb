package co.britelix.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: prices, caption timing, sound, the library's files and the check's verdict. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void priceIsNotACountOrAUnit() {
        assertEquals("120", LocalParse.parse("تيشيرت قطن مصري 3 قطعة بسعر 120").price);
        assertEquals("450", LocalParse.parse("طقم كوبايات 6 × 75 بس 450").price);
        assertEquals("1,250", LocalParse.parse("خلاط 500 وات\nعرض 1,250 ريال").price);
        assertEquals("ريال", LocalParse.parse("خلاط 500 وات\nعرض 1,250 ريال").currency);
        assertEquals("", LocalParse.parse("شاحن سريع 2 متر").price);
        LocalParse.Fields f = LocalParse.parse("مكنسة كهربائية لاسلكية بقوة شفط عالية جدا وخفيفة الوزن وسهلة الاستخدام في كل البيت");
        assertTrue(f.headline.length() <= 44);
        assertTrue(f.sub.length() > 0);
        assertEquals("850 جنيه", LocalParse.parse("850 جنيه").headline);
    }

    @Test
    public void captionSlotsKeepAMinimumAndFillTheVideo() {
        float[][] s = Script.slots(Arrays.asList("أهلا", "سماعة بلوتوث بصوت نقي جدا وبطارية طويلة"), 8);
        assertEquals(0f, s[0][0], 1e-4);
        assertEquals(2.2f, s[0][1], 1e-3);
        assertEquals(s[0][1], s[1][0], 1e-4);
        assertEquals(8f, s[1][1], 1e-3);
        float[][] tiny = Script.slots(Arrays.asList("أ", "ب", "ج"), 1);
        assertEquals(3f, tiny[2][1], 1e-3);
        assertEquals(0, Script.slots(Collections.<String>emptyList(), 8).length);
    }

    @Test
    public void wavReadsWhatItWritesAndDownmixes() throws Exception {
        File f = File.createTempFile("wav", ".wav");
        Wav.write(f, new short[]{0, 1000, -1000, 32767, -32768}, 16000);
        Wav w = Wav.read(f);
        assertEquals(16000, w.sampleRate);
        assertArrayEquals(new short[]{0, 1000, -1000, 32767, -32768}, w.pcm);
        // The same bytes declared as stereo average each pair.
        byte[] d = java.nio.file.Files.readAllBytes(f.toPath());
        d[22] = 2;
        assertArrayEquals(new short[]{500, 15883}, Wav.parse(d).pcm);
        d[34] = 8;
        try { Wav.parse(d); fail(); } catch (java.io.IOException e) { assertEquals("unsupported bits 8", e.getMessage()); }
        assertEquals(8, Wav.resample(new short[4], 22050, 44100).length);
        assertArrayEquals(new short[]{7, 0, 0}, Wav.fit(new short[]{7}, 1, 3));
        assertArrayEquals(new short[]{7}, Wav.fit(new short[]{7, 8}, 1, 1));
    }

    @Test
    public void musicLoopsFadesMixesAndClamps() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNull(Music.bed(ctx, 0, 44100, 3, 1f));
        short[] bed = Music.bed(ctx, 1, 22050, 5, 1f);
        assertEquals(5 * 22050, bed.length);
        assertEquals(0, bed[0]);
        // The two-second loop comes round again at 2 s, outside the fades.
        assertEquals(bed[22050], bed[22050 + 44100]);
        short[] voice = {30000, -30000, 5};
        assertArrayEquals(new short[]{32000, -32000, 5, 9}, Music.mix(voice, new short[]{30000, -30000, 0, 9}));
        assertSame(voice, Music.mix(voice, null));
        assertArrayEquals(new short[]{0, 0, 30000, -30000, 5}, Music.delay(voice, 10, 0.2f));
    }

    @Test
    public void libraryFillsMissingKeysAndSkipsUnfinishedSaves() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getFilesDir(), "projects/p1");
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, "meta.json"))) {
            o.write("{\"headline\":\"قديم\"}".getBytes("UTF-8"));
        }
        new File(ctx.getFilesDir(), "projects/p2").mkdirs();
        assertEquals(1, Projects.list(ctx).size());
        assertEquals("p1", Projects.list(ctx).get(0).id);
        AdModel m = Projects.load(ctx, "p1", null);
        AdModel fresh = new AdModel();
        assertEquals("قديم", m.headline);
        assertEquals(Arrays.asList(fresh.currency, fresh.cta, fresh.duration, fresh.height, fresh.musicVolume, fresh.voice),
                Arrays.asList(m.currency, m.cta, m.duration, m.height, m.musicVolume, m.voice));
        assertTrue(m.script.isEmpty());
    }

    @Test
    public void checkTellsAnEmptyOrBlackPicture() {
        MediaCheck.Result r = new MediaCheck.Result();
        assertTrue(r.summary().endsWith("مفيش مسار فيديو"));
        r.hasVideoTrack = true;
        assertTrue(r.summary().endsWith("مسار الفيديو فاضي"));
        r.videoSamples = 90;
        assertTrue(r.pictureOk());
        r.luma = 3;
        assertTrue(!r.pictureOk() && r.summary().endsWith("الصورة سودا"));
        r.luma = 120;
        r.width = 1080;
        r.height = 1920;
        assertEquals("1080×1920، 90 فريم، سطوع الصورة 120", r.summary());
    }
}
