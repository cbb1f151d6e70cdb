/*
 * Renders an ad's frames and encodes them into an MP4 video, encodes mono PCM into an AAC file,
 * and joins the two into one MP4. encodeVideo picks the output height and retries at 1280 when a
 * larger size fails, and encodeWith runs the draw–encode–drain loop for one GlEncoder. drain is
 * shared by the video and audio paths and moves codec output into a MediaMuxer through a MuxState.
 * The static cancel and lastNote flags are shared across calls: setting cancel aborts the frame
 * loop, and lastNote is reset at the start of each encodeVideo. Callers run encodeVideo and
 * encodeAudio, then pass both files to combine.
 */
package co.britelix.studio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

// Encode the rendered frames into an H.264/MP4 video + the PCM audio into AAC,
// and combine them. Pure Android MediaCodec/MediaMuxer.
public class VideoMaker {

    /**
     * Base rate used only to size the frame count; each frame's draw time and timestamp use gl.fps
     * instead.
     */
    private static final int FPS = 30;

    /**
     * Receives a percentage from about 3 to 85 and a user-facing status message while frames are
     * drawn.
     */
    public interface Progress { void on(int pct, String msg); }

    /**
     * Checked before every frame and after each failed attempt; when it is set, the encode stops
     * with a user-facing "stopped" exception.
     */
    public static volatile boolean cancel;

    // note for the user when the video was made at a lower size than requested
    public static volatile String lastNote;

    private static int[] prefHeights(int selected) {
        if (selected == 1280) return new int[]{1280, 1920};
        return new int[]{1920, 1280};
    }

    // Try the model's height first, then 1280 if that is larger; the first encoder
    // that finishes wins. Every failure is collected into the thrown message.
    public static File encodeVideo(AdModel model, List<Bitmap> cards,
                                   Fonts fonts, Bitmap logo, int accentOverride,
                                   File out, Progress p) throws Exception {
        // Keeps the most recent failure so it becomes the cause of the final exception.
        Throwable last = null;
        lastNote = null;
        // Enforces at least 90 frames, so a 2-second model still gets 90 frames (3 s at 30)
        // instead of 60.
        int totalF = Math.max(90, model.duration * FPS);
        StringBuilder log = new StringBuilder();
        int cw = model.compWidth(), ch = model.compHeight();
        // For example, a height of 1920 gives the attempts {1920, 1280}, while 1280 or smaller
        // gives a single attempt.
        int[] heights = model.height > 1280 ? new int[]{model.height, 1280} : new int[]{model.height};
        for (int h : heights) {
            // Width keeps the composition's aspect ratio at height h, with a floor of 2. For
            // example, h=1920 and a 1080x1920 composition give round(1920*1080/1920)=1080.
            GlEncoder gl = GlEncoder.create(Math.max(2, Math.round((float) h * cw / ch)), h, log);
            // A null encoder means creation failed; GlEncoder.create gets the log, so any reason
            // it records appears in the final message.
            if (gl == null) continue;
            try {
                File outF = encodeWith(gl, model, cards, fonts, logo, accentOverride, totalF, out, p);
                // The delivered display height is the encoder's width when it is rotated, matching
                // how encodeWith derives display size.
                int got = gl.rotated ? gl.width : gl.height;
                // Only a smaller result than requested sets the note; an equal height leaves
                // lastNote null.
                if (got < h)
                    lastNote = "اتعمل على " + got
                            + "p لأن الموبايل مش بيدعم "
                            + (h == 1920 ? "1080p" : "المقاس اللي اختارته");
                return outF;
            } catch (Throwable t) {
                last = t;
                // Each failed attempt adds one line of encoder name, size and error, which forms
                // the body of the final exception.
                log.append(gl.name).append(" @").append(gl.width).append("x").append(gl.height)
                        .append(": ").append(GlEncoder.describe(t)).append("\n");
                try {
                    gl.release();
                } catch (Throwable ignored) {}
                // Removes the partial file before the next attempt or the final throw.
                out.delete();
                if (cancel) break;
            }
        }
        if (cancel) throw new Exception("اتوقف");
        String fail = log.toString();
        // Truncates the collected log to 700 characters so the user-facing message stays bounded.
        if (fail.length() > 700) fail = fail.substring(0, 700);
        // An empty log means no attempt produced an entry, so a fixed user-facing message is used
        // instead.
        String detail = fail.length() == 0 ? "مفيش مشغّل فيديو متاح" : fail;
        throw new Exception("مش قادر يشغّل مشغّل الفيديو على الموبايل ده.\n" + detail, last);
    }

    private static File encodeWith(GlEncoder gl, AdModel model, List<Bitmap> cards,
                                   Fonts fonts, Bitmap logo, int accentOverride, int totalF,
                                   File out, Progress p) throws Exception {
        // The frame is rendered at display orientation; a rotated encoder stores it sideways and
        // the 90° hint below restores it on playback.
        int w = gl.rotated ? gl.height : gl.width;     // DISPLAY width
        int h = gl.rotated ? gl.width : gl.height;     // DISPLAY height
        Renderer rend = new Renderer(model, cards, fonts, w, h, logo, accentOverride);
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        MediaMuxer mux = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MuxState st = new MuxState(mux);
        if (gl.rotated) {
            st.hint = 90;
            // The hint is also kept in MuxState so drain sets it again just before it starts the
            // muxer.
            try { mux.setOrientationHint(90); } catch (Throwable ignored) {}
        }
        try {
            for (int i = 0; i < totalF; i++) {
                if (cancel) throw new Exception("اتوقف");
                // Frame time in seconds: at 30 fps, frame 45 is drawn at 1.5 s.
                rend.draw(canvas, (float) i / gl.fps);
                // Presentation time is in nanoseconds, so frame 45 at 30 fps is 1,500,000,000.
                gl.drawFrame(frame, i * 1000000000L / gl.fps);
                // Non-blocking drain after each frame keeps the encoder's output queue from
                // filling during the loop.
                drain(gl.codec, st, false);
                if (p != null && i % 5 == 0)
                    p.on((int) (i * 82.0 / totalF) + 3, "برسم الفريمات");
            }
            gl.signalEndOfInput();
            // Blocking drain after end of input collects the remaining output until the codec's
            // EOS flag or the try limit.
            drain(gl.codec, st, true);
            // stop is called only when a track was added and the muxer started.
            if (st.started) {
                try { mux.stop(); } catch (Throwable ignored) {}
            }
        } finally {
            // Releasing in finally closes the output file even when the loop throws, so the retry
            // in encodeVideo can delete it.
            mux.release();
        }
        gl.release();
        return out;
    }

    // Move encoded output into the muxer. The muxer is started on the first
    // format change. At end of stream, waits (bounded) for the EOS buffer.
    private static void drain(MediaCodec codec, MuxState st, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Counts empty polls, but only while waiting for end of stream.
        long tries = 0;
        while (true) {
            int idx;
            try {
                // Waits 10 ms per poll at end of stream; during encoding it returns at once.
                idx = codec.dequeueOutputBuffer(info, endOfStream ? 10000L : 0L);
            } catch (Throwable t) {
                // A codec error fails the encode instead of passing off a cut file as done.
                throw new IllegalStateException(t);
            }
            if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return;
                // About 800 polls of 10 ms each, roughly 8 seconds, before giving up on the EOS
                // buffer.
                if (++tries > 800) return;
                continue;
            }
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!st.started) {
                    // The output format carries the codec configuration data, so the muxer gets it
                    // through addTrack and not through sample writes.
                    st.track = st.mux.addTrack(codec.getOutputFormat());
                    if (st.hint > 0) {
                        try { st.mux.setOrientationHint(st.hint); } catch (Throwable ignored) {}
                    }
                    st.mux.start();
                    st.started = true;
                }
                continue;
            }
            // Other negative status codes are skipped and the loop polls again.
            if (idx < 0) continue;
            ByteBuffer ob = codec.getOutputBuffer(idx);
            // Samples before the muxer starts, empty buffers and codec-config buffers are all
            // released without being written.
            if (ob != null && info.size > 0 && st.started
                    && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                ((Buffer) ob).position(info.offset);
                ((Buffer) ob).limit(info.offset + info.size);
                st.mux.writeSampleData(st.track, ob, info);
            }
            // Each dequeued buffer is returned to the codec, whether or not it was written.
            codec.releaseOutputBuffer(idx, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
        }
    }

    // Encode raw short[] PCM (mono, srcRate) -> AAC/m4a at `out`.
    public static File encodeAudio(short[] input, int srcRate, File out) throws Exception {
        // The encoder is set up for a single channel at the caller's rate, with AAC profile 2
        // (AAC-LC), 96 kbps, and input buffers of up to 32 KiB.
        MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        MediaFormat fmt = MediaFormat.createAudioFormat("audio/mp4a-latm", srcRate, 1);
        fmt.setInteger("aac-profile", 2);
        fmt.setInteger("bitrate", 96000);
        fmt.setInteger("max-input-size", 32768);
        codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaMuxer mux = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MuxState st = new MuxState(mux);
        byte[] buf = new byte[4096];
        // Bounds the whole feed loop to 60 seconds; input still unqueued at the deadline is left
        // out.
        long deadline = System.currentTimeMillis() + 60000L;
        int pos = 0;
        while (pos < input.length && System.currentTimeMillis() < deadline) {
            // Up to 2048 samples per pass become 4096 little-endian bytes in buf.
            int n = Math.min(2048, input.length - pos);
            for (int i = 0; i < n; i++) {
                short s = input[pos + i];
                buf[i * 2] = (byte) (s & 0xff);
                buf[i * 2 + 1] = (byte) ((s >> 8) & 0xff);
            }
            // The timestamp comes from the samples already queued. For example, pos 44100 at 44100
            // Hz gives 1,000,000 µs.
            long ptsUs = pos * 1000000L / srcRate;
            int in = codec.dequeueInputBuffer(20000L);
            // With no free input buffer, pos does not advance, so the same chunk is rebuilt and
            // retried on the next pass.
            if (in < 0) continue;
            ByteBuffer ib = codec.getInputBuffer(in);
            if (ib == null) continue;
            ((Buffer) ib).clear();
            int bytes = n * 2;
            ib.put(buf, 0, bytes);
            codec.queueInputBuffer(in, 0, bytes, ptsUs, 0);
            pos += n;
            // Non-blocking drain keeps output moving so input buffers are freed for later chunks.
            drain(codec, st, false);
        }
        boolean eosQueued = false;
        // The end-of-stream marker gets its own 10-second window to find a free input buffer.
        long eosDeadline = 10000L + System.currentTimeMillis();
        while (!eosQueued && System.currentTimeMillis() < eosDeadline) {
            int in = codec.dequeueInputBuffer(20000L);
            if (in >= 0) {
                // The empty EOS buffer is stamped with the total duration, computed as for each
                // chunk.
                codec.queueInputBuffer(in, 0, 0, input.length * 1000000L / srcRate,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                eosQueued = true;
            }
        }
        // Waits for the encoder's EOS as in the video path, within the same bounded number of
        // polls.
        drain(codec, st, true);
        try { codec.stop(); } catch (Throwable ignored) {}
        codec.release();
        if (st.started) {
            try { mux.stop(); } catch (Throwable ignored) {}
        }
        mux.release();
        return out;
    }

    // Mux the video track of `frames` and the audio track of `audio` into `mp4`.
    // Samples are copied as they are, nothing is re-encoded.
    public static void combine(File frames, File audio, File mp4) throws Exception {
        MediaExtractor vex = new MediaExtractor();
        vex.setDataSource(frames.getAbsolutePath());
        int srcVTrack = -1;
        // Uses the first track whose MIME type starts with "video/".
        for (int i = 0; i < vex.getTrackCount(); i++) {
            String m = vex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (m != null && m.startsWith("video/")) { srcVTrack = i; break; }
        }
        if (srcVTrack < 0) throw new IOException("no video track");

        MediaExtractor aex = new MediaExtractor();
        aex.setDataSource(audio.getAbsolutePath());
        int srcATrack = -1;
        // Uses the first track whose MIME type starts with "audio/".
        for (int i = 0; i < aex.getTrackCount(); i++) {
            String m = aex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (m != null && m.startsWith("audio/")) { srcATrack = i; break; }
        }
        if (srcATrack < 0) throw new IOException("no audio track");

        MediaMuxer mux = new MediaMuxer(mp4.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Both tracks must be added before start; MediaMuxer refuses addTrack after start.
        int vt = mux.addTrack(vex.getTrackFormat(srcVTrack));
        int at = mux.addTrack(aex.getTrackFormat(srcATrack));
        mux.start();
        vex.selectTrack(srcVTrack);
        aex.selectTrack(srcATrack);

        // One 1 MiB buffer is reused for every sample, so each compressed sample must fit in it.
        ByteBuffer buf = ByteBuffer.allocate(1 << 20);
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();

        // video samples
        vex.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        while (true) {
            int len = vex.readSampleData(buf, 0);
            if (len < 0) break;
            bi.offset = 0; bi.size = len;
            bi.presentationTimeUs = vex.getSampleTime();
            // Sample flags such as key frames are passed through so the muxer keeps the sync
            // points.
            bi.flags = vex.getSampleFlags();
            mux.writeSampleData(vt, buf, bi);
            vex.advance();
        }

        // audio samples
        aex.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        while (true) {
            int n = aex.readSampleData(buf, 0);
            if (n < 0) break;
            bi.offset = 0; bi.size = n;
            bi.presentationTimeUs = aex.getSampleTime();
            bi.flags = aex.getSampleFlags();
            mux.writeSampleData(at, buf, bi);
            aex.advance();
        }

        mux.stop(); mux.release();
        vex.release();
        aex.release();
    }

    /**
     * Shared between drain and its caller: track stays -1 and started stays false until the first
     * format change, and hint is the rotation in degrees, with 0 meaning none.
     */
    private static class MuxState {
        MediaMuxer mux; int track = -1; boolean started = false; int hint = 0;
        MuxState(MediaMuxer m) { mux = m; }
    }
}
