package co.britelix.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/** The encoder's size rules: a refused size is tried turned, and no encoder at all is a clear failure. */
@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

    /** An encoder that refuses sizes wider than maxWidth, as some phones refuse 1080 wide. */
    private static void refuseWiderThan(int maxWidth) {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) { out.put(in); }
                    @Override public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                        if (f.getInteger(MediaFormat.KEY_WIDTH) > maxWidth) throw new IllegalArgumentException("size refused");
                    }
                }));
    }

    @Test
    public void refusedSizeIsTriedTurned() {
        refuseWiderThan(404);
        StringBuilder log = new StringBuilder();
        GlEncoder gl = GlEncoder.create(720, 404, log);
        assertTrue(gl.rotated);
        assertEquals(404, gl.width);
        assertEquals(720, gl.height);
        assertTrue(log.toString(), log.toString().contains("@720x404: IllegalArgumentException: size refused"));
        gl.release();
    }

    @Test
    public void noEncoderFailsWithTheLog() throws Exception {
        refuseWiderThan(0);
        AdModel m = new AdModel();
        m.height = 720;
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.mp4");
        try {
            VideoMaker.encodeVideo(m, Collections.<Bitmap>emptyList(), new Fonts(0), null, 0, out, null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("مش قادر يشغّل مشغّل الفيديو على الموبايل ده.\n"));
            assertTrue(e.getMessage(), e.getMessage().contains("@405x720: IllegalArgumentException: size refused\n"));
            assertTrue(e.getMessage(), e.getMessage().contains("@720x405: IllegalArgumentException: size refused\n"));
        }
        assertNull(VideoMaker.lastNote);
    }
}
