/*
 * Inspects a video file in two passes and gathers the findings in a Result. check first walks the
 * tracks with MediaExtractor, taking size and rotation from the first video track and counting the
 * samples of the first video and first audio track. It then grabs one frame with
 * MediaMetadataRetriever and estimates its brightness through meanLuma. A failure in either pass
 * is swallowed, so fields keep their defaults and the second pass still runs; pictureOk and
 * summary then judge the picture from those fields.
 */
package co.britelix.studio;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * يفحص ملف الفيديو: عدد الفريمات (بالفيديو والصوت) + سطوع الصورة.
 * لو الملف طلع عنده مسار فيديو فاضي أو صور سوداء يتعمل تشخيص واضح.
 */
public class MediaCheck {

    /**
     * Default values mean nothing was found; a missing file or a failed pass leaves them as they
     * are.
     */
    public static class Result {
        public int videoSamples = 0;    // عدد عينات/فريمات الفيديو
        public int audioSamples = 0;    // عدد عينات الصوت
        public int width = 0, height = 0;
        public int rotation = 0;
        public double luma = -1;        // متوسط السطوع 0..255 (-1 = غير معروف)
        public boolean hasVideoTrack = false;

        /** true لو الفيديو فيه فريمات والصورة مش سودا (أو السطوع مش معروف) */
        public boolean pictureOk() {
            // Black means a mean luma of 4 or less on the 0..255 scale: luma 3.2 fails, luma 87
            // passes, and unknown luma (-1) passes as long as there are video samples.
            return hasVideoTrack && videoSamples > 0 && (luma < 0 || luma > 4);
        }

        public String summary() {
            StringBuilder b = new StringBuilder();
            b.append(width).append("×").append(height);
            if (rotation != 0) b.append(" (دوران ").append(rotation).append(")");
            b.append("، ").append(videoSamples).append(" فريم");
            if (audioSamples > 0) b.append("، صوت موجود");
            if (luma >= 0) b.append("، سطوع الصورة ").append(Math.round(luma));
            // Only the first matching diagnosis is appended, checked in the order: no track, no
            // samples, black picture.
            if (!hasVideoTrack) b.append("، مفيش مسار فيديو");
            else if (videoSamples == 0) b.append("، مسار الفيديو فاضي");
            else if (luma >= 0 && luma <= 4) b.append("، الصورة سودا");
            return b.toString();
        }
    }

    public static Result check(File file) {
        Result r = new Result();
        if (file == null || !file.exists()) return r;

        // 1) عدد الفريمات/العينات بالـ MediaExtractor
        MediaExtractor ex = null;
        try {
            ex = new MediaExtractor();
            ex.setDataSource(file.getAbsolutePath());
            int vTrack = -1, aTrack = -1;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat fmt = ex.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                // The vTrack < 0 check keeps the first video track and ignores later ones; the
                // audio branch does the same with aTrack.
                if (mime.startsWith("video/") && vTrack < 0) {
                    vTrack = i;
                    if (fmt.containsKey(MediaFormat.KEY_WIDTH)) r.width = fmt.getInteger(MediaFormat.KEY_WIDTH);
                    if (fmt.containsKey(MediaFormat.KEY_HEIGHT)) r.height = fmt.getInteger(MediaFormat.KEY_HEIGHT);
                    if (fmt.containsKey("rotation-degrees")) r.rotation = fmt.getInteger("rotation-degrees");
                } else if (mime.startsWith("audio/") && aTrack < 0) {
                    aTrack = i;
                }
            }
            r.hasVideoTrack = vTrack >= 0;
            if (vTrack >= 0) {
                ex.selectTrack(vTrack);
                ByteBuffer buf = ByteBuffer.allocate(512 * 1024);
                while (true) {
                    // A negative size marks the end of the track; each successful read counts as
                    // one sample.
                    int sz = ex.readSampleData(buf, 0);
                    if (sz < 0) break;
                    r.videoSamples++;
                    if (!ex.advance()) break;
                    // Because the count is checked after advancing, the loop stops at 5001 samples
                    // at most; the audio loop likewise stops at 20001.
                    if (r.videoSamples > 5000) break; // حد أمان
                }
            }
            if (aTrack >= 0) {
                // Counting video moved the read position to the end, so the video track is
                // deselected and the position rewound to 0 before counting audio; without a video
                // track, index 0 is passed here.
                ex.unselectTrack(vTrack >= 0 ? vTrack : 0);
                ex.selectTrack(aTrack);
                ex.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                ByteBuffer buf = ByteBuffer.allocate(256 * 1024);
                while (true) {
                    int sz = ex.readSampleData(buf, 0);
                    if (sz < 0) break;
                    r.audioSamples++;
                    if (!ex.advance()) break;
                    if (r.audioSamples > 20000) break;
                }
            }
        } catch (Throwable t) {
            // ignore
        } finally {
            if (ex != null) try { ex.release(); } catch (Throwable t) { /* ignore */ }
        }

        // 2) سطوع الصورة من فريم عند الثانية 2 (أو أول فريم)
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(file.getAbsolutePath());
            String rot = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (rot != null) {
                // This overrides the extractor's rotation; a non-numeric value throws, which skips
                // the frame grab and leaves luma at -1.
                r.rotation = Integer.parseInt(rot);
            }
            // The time is in microseconds, so this asks for the sync frame near 2 seconds; if none
            // comes back, the frame near the start is tried.
            Bitmap bmp = mmr.getFrameAtTime(2_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bmp == null) bmp = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bmp != null) {
                r.luma = meanLuma(bmp);
                if (r.width == 0) r.width = bmp.getWidth();
                if (r.height == 0) r.height = bmp.getHeight();
                bmp.recycle();
            }
        } catch (Throwable t) {
            // ignore
        } finally {
            if (mmr != null) try { mmr.release(); } catch (Throwable t) { /* ignore */ }
        }

        return r;
    }

    /**
     * Averages Rec. 601 luma (0.299 R + 0.587 G + 0.114 B) over a grid of at most 48×48 pixels,
     * ignoring alpha; for a 1080-wide frame x runs 0, 22, 45 … 1057, since 1080*47/48 rounds down.
     */
    private static double meanLuma(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        if (w <= 0 || h <= 0) return -1;
        int stepsX = Math.min(48, w);
        int stepsY = Math.min(48, h);
        double sum = 0;
        int n = 0;
        for (int j = 0; j < stepsY; j++) {
            for (int i = 0; i < stepsX; i++) {
                int x = w * i / stepsX;
                int y = h * j / stepsY;
                int px = b.getPixel(x, y);
                int R = (px >> 16) & 0xFF, G = (px >> 8) & 0xFF, B = px & 0xFF;
                sum += 0.299 * R + 0.587 * G + 0.114 * B;
                n++;
            }
        }
        return n == 0 ? -1 : sum / n;
    }
}
