/*
 * Reads and writes 16-bit PCM WAV files and adjusts sample arrays. parse walks the RIFF chunks,
 * takes channel count and rate from "fmt ", decodes the "data" samples and averages channels down
 * to mono. write emits a fixed 44-byte mono header followed by little-endian samples. resample,
 * safeRate and fit are standalone helpers that change rate or length.
 */
package co.britelix.studio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// Minimal WAV I/O: write 16-bit PCM mono, read any 16-bit PCM wav (any sample
// rate / channel count) downmixed to mono short[], plus resample/fit helpers.
public class Wav {

    /**
     * Instance defaults are used only by a directly constructed Wav; parse sets all three fields.
     */
    public int sampleRate = 22050;
    public int channels = 1;
    public short[] pcm = new short[0];   // mono, sampleRate

    // ---------- read ----------

    public static Wav read(File f) throws IOException { return parse(readAll(f)); }

    /**
     * Requires a RIFF header and 16-bit samples; other sample sizes throw.
     */
    public static Wav parse(byte[] d) throws IOException {
        if (d == null || d.length < 44) throw new IOException("wav too short");
        if (d[0] != 'R' || d[1] != 'I' || d[2] != 'F' || d[3] != 'F') throw new IOException("not a wav");
        Wav w = new Wav();
        int sr = 22050, ch = 1;
        int dataOff = -1, dataLen = 0;
        // Chunk scan starts after the 12-byte RIFF header.
        int p = 12;
        while (p + 8 <= d.length) {
            String id = new String(d, p, 4, "US-ASCII");
            int sz = le32(d, p + 4);
            // A size above 2^31-1 reads as negative through le32 and ends the scan.
            if (sz < 0) break;
            int body = p + 8;
            if (id.equals("fmt ")) {
                // Within fmt, channels sit at offset 2, rate at 4 and bits per sample at 14; a
                // channel count of 0 is raised to 1.
                ch = Math.max(1, le16(d, body + 2));
                sr = le32(d, body + 4);
                int bits = le16(d, body + 14);
                if (bits != 16) throw new IOException("unsupported bits " + bits);
            } else if (id.equals("data")) {
                dataOff = body;
                // Length is clamped to the bytes present, so a truncated file still yields its
                // readable samples.
                dataLen = Math.min(sz, d.length - body);
            }
            // Chunks of odd size carry one pad byte, so a 7-byte chunk advances by 16 (8 header +
            // 7 + 1).
            p = body + sz + (sz & 1);
        }
        if (dataOff < 0 || dataLen <= 0) throw new IOException("no data chunk");
        if (sr <= 0) throw new IOException("bad sample rate");
        int nSamples = dataLen / 2;
        // Integer division drops a trailing incomplete frame, for example 7 stereo samples give 3
        // frames.
        int frames = nSamples / ch;
        short[] s16 = new short[nSamples];
        for (int i = 0; i < nSamples; i++) {
            int o = dataOff + i * 2;
            // The high byte is not masked, so its sign extends and the result is a signed 16-bit
            // value.
            s16[i] = (short) ((d[o] & 0xff) | (d[o + 1] << 8));
        }
        // downmix to mono
        if (ch == 1) {
            w.pcm = s16;
        } else {
            short[] m = new short[frames];
            for (int i = 0; i < frames; i++) {
                // An int accumulator avoids short overflow; for example, stereo samples 30000 and
                // 20000 average to 25000.
                int acc = 0;
                for (int c = 0; c < ch; c++) acc += s16[i * ch + c];
                m[i] = (short) (acc / ch);
            }
            w.pcm = m;
        }
        w.sampleRate = sr;
        w.channels = ch;
        return w;
    }

    // linear resample mono short[] from sr0 -> sr1
    public static short[] resample(short[] in, int sr0, int sr1) {
        if (sr0 == sr1 || in.length == 0) return in;
        // Long arithmetic avoids overflow on long clips. For example, 4 samples from 22050 to
        // 44100 gives 8 output samples.
        int outLen = (int) ((long) in.length * sr1 / sr0);
        short[] out = new short[outLen];
        // Step in source samples per output sample; at 0.5, output 1 reads source position 0.5 and
        // mixes in[0] and in[1] equally.
        double ratio = (double) sr0 / sr1;
        for (int i = 0; i < outLen; i++) {
            double src = i * ratio;
            int i0 = (int) src;
            if (i0 >= in.length) i0 = in.length - 1;
            // At the last source sample, i1 is clamped to it, so the tail repeats that value
            // instead of reading past the end.
            int i1 = Math.min(i0 + 1, in.length - 1);
            double f = src - i0;
            out[i] = (short) (in[i0] * (1 - f) + in[i1] * f);
        }
        return out;
    }

    // keep a standard sample rate as it is; anything else becomes 44100
    public static int safeRate(int hz) {
        int[] rates = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};
        for (int r : rates) if (r == hz) return hz;
        return 44100;
    }

    // exact-length PCM slice (zero pad)
    public static short[] fit(short[] in, int channels, int frames) {
        // Always at least one sample; a longer input is truncated and a shorter one is padded with
        // zeros.
        int want = Math.max(1, channels * frames);
        // Returns the same array when the length already matches.
        if (in.length == want) return in;
        short[] out = new short[want];
        System.arraycopy(in, 0, out, 0, Math.min(in.length, want));
        return out;
    }

    // ---------- write ----------

    public static void write(File f, short[] pcm, int sampleRate) throws IOException {
        FileOutputStream os = new FileOutputStream(f);
        int n = pcm.length;
        int dataLen = n * 2;
        byte[] hdr = new byte[44];
        hdr[0] = 'R'; hdr[1] = 'I'; hdr[2] = 'F'; hdr[3] = 'F';
        // RIFF size counts everything after its own 8-byte header: the remaining 36 header bytes
        // plus the data.
        put32(hdr, 4, 36 + dataLen);
        hdr[8] = 'W'; hdr[9] = 'A'; hdr[10] = 'V'; hdr[11] = 'E';
        hdr[12] = 'f'; hdr[13] = 'm'; hdr[14] = 't'; hdr[15] = ' ';
        put32(hdr, 16, 16);
        hdr[20] = 1; hdr[21] = 0;            // PCM
        hdr[22] = 1; hdr[23] = 0;            // mono
        put32(hdr, 24, sampleRate);
        // Byte rate for mono 16-bit is rate*2, so 22050 Hz gives 44100 bytes per second.
        put32(hdr, 28, sampleRate * 2);      // byte rate
        hdr[32] = 2; hdr[33] = 0;            // block align
        hdr[34] = 16; hdr[35] = 0;           // bits
        hdr[36] = 'd'; hdr[37] = 'a'; hdr[38] = 't'; hdr[39] = 'a';
        put32(hdr, 40, dataLen);
        os.write(hdr);
        byte[] buf = new byte[8192];
        int idx = 0;
        while (idx < n) {
            // Converts up to 4096 samples at a time into the 8192-byte buffer.
            int lim = Math.min(4096, n - idx);
            for (int i = 0; i < lim; i++) {
                short s = pcm[idx + i];
                buf[i * 2] = (byte) (s & 0xff);
                buf[i * 2 + 1] = (byte) ((s >> 8) & 0xff);
            }
            os.write(buf, 0, lim * 2);
            idx += lim;
        }
        os.close();
    }

    // ---------- helpers ----------

    private static byte[] readAll(File f) throws IOException {
        FileInputStream is = new FileInputStream(f);
        try {
            // Reads the whole file into memory; an early end of stream leaves the rest of the
            // array as zeros.
            int size = (int) f.length();
            byte[] d = new byte[size];
            int off = 0;
            while (off < size) {
                int r = is.read(d, off, size - off);
                if (r < 0) break;
                off += r;
            }
            return d;
        } finally {
            try { is.close(); } catch (IOException e) {}
        }
    }

    /**
     * Little-endian 32-bit read; the top byte's high bit makes the result negative.
     */
    private static int le32(byte[] d, int o) {
        return (d[o] & 0xff) | ((d[o + 1] & 0xff) << 8) | ((d[o + 2] & 0xff) << 16) | ((d[o + 3] & 0xff) << 24);
    }

    private static int le16(byte[] d, int o) { return (d[o] & 0xff) | ((d[o + 1] & 0xff) << 8); }

    /**
     * Little-endian 32-bit write, matching le32.
     */
    private static void put32(byte[] b, int o, int v) {
        b[o] = (byte) (v & 0xff);
        b[o + 1] = (byte) ((v >> 8) & 0xff);
        b[o + 2] = (byte) ((v >> 16) & 0xff);
        b[o + 3] = (byte) ((v >> 24) & 0xff);
    }
}
