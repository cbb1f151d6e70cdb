package co.britelix.studio;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * موسيقى خلفية: ملفات WAV بتجي مع الأداة في assets/music
 * والمستخدم بيختار منهم.
 */
public class Music {

    /**
     * Entries are parallel to FILES by index. Index 0 means no music and has no file.
     */
    public static final String[] NAMES = {"بدون موسيقى", "هادئ", "حماسي", "فخم", "خفيف"};

    private static final String[] FILES = {
            null,                   // بدون موسيقى
            "music/calm.wav",
            "music/energy.wav",
            "music/luxe.wav",
            "music/light.wav"
    };

    public static int count() { return FILES.length; }

    /** يحمل ملف الموسيقى رقم index من assets، ويرجع null لو مفيش أو فشل. */
    public static Wav load(Context ctx, int index) {
        // Index 0 and out-of-range indexes return null without touching assets.
        if (index <= 0 || index >= FILES.length) return null;
        String file = FILES[index];
        InputStream in = null;
        try {
            in = ctx.getAssets().open(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 20);
            byte[] buf = new byte[32768];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return Wav.parse(out.toByteArray());
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
        }
    }

    /** يجهّز موسيقى في الخلفية بطول الإعلان + تظهر تدريجياً وتختفي في الآخر. */
    public static short[] bed(Context ctx, int index, int rate, int totalSeconds, float gain) {
        Wav src = load(ctx, index);
        // Clips under 1000 samples are rejected, both before resampling and after it.
        if (src == null || src.pcm.length < 1000) return null;
        short[] loaded = src.sampleRate == rate ? src.pcm : Wav.resample(src.pcm, src.sampleRate, rate);
        if (loaded.length < 1000) return null;
        int n = Math.max(1, totalSeconds * rate);
        short[] out = new short[n];
        // The source loops to fill the full length. For example, 3 s of music in an 8 s ad repeats
        // almost three times.
        for (int i = 0; i < n; i++) out[i] = loaded[i % loaded.length];
        // fade in 0.7 sec، وfade out 1.1 sec علشان نهاية الموسيقى تبقى مريحة.
        int fadeIn = (int) (rate * 0.7f), fadeOut = (int) (rate * 1.1f);
        for (int i = 0; i < n; i++) {
            float g = gain;
            if (i < fadeIn) g *= (float) i / fadeIn;
            if (n - i < fadeOut) g *= (float) (n - i) / fadeOut;
            out[i] = (short) (out[i] * g);
        }
        return out;
    }

    /** يدمج مسارين (الصوت + الموسيقى) مع تقفيل. */
    public static short[] mix(short[] a, short[] b) {
        // The other array itself is returned, not a copy.
        if (b == null || b.length == 0) return a;
        if (a == null || a.length == 0) return b;
        short[] out = new short[Math.max(a.length, b.length)];
        for (int i = 0; i < out.length; i++) {
            int v = (i < a.length ? a[i] : 0) + (i < b.length ? b[i] : 0);
            // The sum of two shorts can exceed the 16-bit range, so it is clamped to ±32000 before
            // the cast.
            if (v > 32000) v = 32000;
            if (v < -32000) v = -32000;
            out[i] = (short) v;
        }
        return out;
    }

    /** يؤخر المسار بإضافة سكوت في أوله بطول rate × seconds عينة. */
    public static short[] delay(short[] pcm, int rate, float seconds) {
        if (pcm == null) return null;
        // For example, 44100 Hz × 0.5 s gives 22050 samples of silence in front.
        int off = (int) (rate * seconds);
        if (off <= 0) return pcm;
        short[] out = new short[pcm.length + off];
        System.arraycopy(pcm, 0, out, off, pcm.length);
        return out;
    }
}
