/*
 * Turns a text prompt into 16-bit PCM samples at a requested rate by posting JSON to the Gemini
 * API and decoding the audio it returns. speak tries three request shapes in turn, each over the
 * models in MODELS: generateContent with the key in the URL, then the interactions endpoint with
 * structured_speech_config at top level, then with speech_config under generation_config. Each
 * reply goes through audioFrom, which walks the JSON with collect for base64 payloads, decodes the
 * longest as WAV or raw PCM and resamples it through Wav. Errors that fatal treats as key problems
 * stop the search at once, while other failures move on to the next attempt.
 */
package co.britelix.studio;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Text-to-speech through the Gemini API, returning PCM samples. */
public class Gemini {
  private static final String BASE = "https://generativelanguage.googleapis.com/v1beta/";
  // The setting gemini.base points runs and tests at another address.
  private static String base() { return System.getProperty("gemini.base", BASE); }
  /**
   * VOICES and VOICE_LABELS line up by index, and voiceName maps an index into VOICES.
   */
  public static final String[] VOICES = {"Sulafat", "Puck", "Charon", "Kore"};
  public static final String[] VOICE_LABELS = {"دافئ", "حماسي", "واضح", "رسمي"};
  // TTS models, tried in this order.
  private static final String[] MODELS = {
    "gemini-3.8-flash-tts",
    "gemini-3.8-flash-lite-tts"
  };

  public static String voiceName(int voiceId) {
    // Out-of-range ids, negative or too large, fall back to the first voice; for example 7 gives
    // Sulafat.
    if (voiceId < 0 || voiceId >= VOICES.length) return VOICES[0];
    return VOICES[voiceId];
  }

  public static short[] speak(String key, String prompt, String voice, int wantRate) throws Exception {
    // Keeps the most recent failure, so the final throw reports why the last attempt failed.
    Exception last = null;

    // generateContent with the key as a query parameter.
    for (String model : MODELS) {
      try {
        String url = base() + "models/" + model + ":generateContent?key=" + key;
        String json = generateContentBody(prompt, voice);
        String resp = post(url, json, null);
        short[] pcm = audioFrom(resp, wantRate);
        // A null result or one of 400 samples or fewer counts as no audio, and the loop moves on
        // to the next model.
        if (pcm != null && pcm.length > 400) return pcm;
        last = new Exception("مفيش صوت في الرد");
      } catch (Exception e) {
        last = e;
        // Key errors would fail the same way on every later attempt, so they are rethrown instead
        // of trying further.
        if (fatal(last)) throw last;
      }
    }

    // Interactions endpoint with the key in the x-goog-api-key header: first the top-level
    // structured_speech_config shape, then speech_config under generation_config.
    for (String model : MODELS) {
      try {
        String url = base() + "interactions";
        String json = interactionsBody(model, prompt, voice, true);
        String resp = post(url, json, key);
        short[] pcm = audioFrom(resp, wantRate);
        if (pcm != null && pcm.length > 400) return pcm;
        last = new Exception("مفيش صوت في الرد");
      } catch (Exception e) {
        last = e;
        if (fatal(last)) throw last;
      }
    }

    for (String model : MODELS) {
      try {
        String url = base() + "interactions";
        String json = interactionsBody(model, prompt, voice, false);
        String resp = post(url, json, key);
        short[] pcm = audioFrom(resp, wantRate);
        if (pcm != null && pcm.length > 400) return pcm;
        last = new Exception("مفيش صوت في الرد");
      } catch (Exception e) {
        last = e;
        if (fatal(last)) throw last;
      }
    }

    // last is null only if MODELS is empty, since every attempt either returns, throws or sets it.
    throw last == null ? new Exception("الصوت الطبيعي مش متاح") : last;
  }

  private static boolean fatal(Exception e) {
    String m = e.getMessage() == null ? "" : e.getMessage();
    // Matches the message format built by post, "HTTP <code> <start of body>", so a 401 or 403
    // reply, or key error text within the first 180 body characters, counts as fatal.
    return m.startsWith("HTTP 401") || m.startsWith("HTTP 403")
      || m.contains("API key not valid") || m.contains("API_KEY_INVALID")
      || m.contains("API key expired");
  }

  private static String generateContentBody(String prompt, String voice) throws Exception {
    JSONObject part = new JSONObject().put("text", prompt);
    JSONObject b = new JSONObject();
    b.put("contents", new JSONArray().put(new JSONObject().put("parts", new JSONArray().put(part))));
    b.put("generationConfig", new JSONObject()
      .put("responseModalities", new JSONArray().put("AUDIO"))
      .put("speechConfig", new JSONObject().put("voiceConfig",
         new JSONObject().put("prebuiltVoiceConfig", new JSONObject().put("voiceName", voice)))));
    return b.toString();
  }

  private static String interactionsBody(String model, String prompt, String voice, boolean topLevelStructured) throws Exception {
    JSONObject b = new JSONObject();
    b.put("model", model);
    b.put("input", prompt);
    b.put("response_format", new JSONObject().put("type", "audio").put("mime_type", "audio/wav"));
    // The same one-element voice list is used in both shapes; only its place in the body depends
    // on topLevelStructured.
    JSONArray sc = new JSONArray().put(new JSONObject().put("voice", voice));
    if (topLevelStructured) b.put("structured_speech_config", sc);
    else b.put("generation_config", new JSONObject().put("speech_config", sc));
    return b.toString();
  }

  // Decodes the longest base64 audio payload in the response (WAV or raw 16-bit PCM) at wantRate.
  private static short[] audioFrom(String resp, int wantRate) throws Exception {
    Object root = new JSONTokener(resp).nextValue();

    // Collect all base64 candidates and keep the longest one.
    List<String[]> candidates = new ArrayList<>();
    collect(root, candidates);
    String data = null;
    String mime = "";
    for (String[] c : candidates) {
      // Strings under 200 characters are skipped, so short data fields are never chosen.
      if (c[0] == null || c[0].length() < 200) continue;
      if (data == null || c[0].length() > data.length()) {
        data = c[0];
        mime = c[1] == null ? "" : c[1];
      }
    }
    if (data == null) return null;
    byte[] raw = Base64.decode(data, Base64.DEFAULT);
    // Fewer than 800 bytes, that is under 400 16-bit samples, is treated as no audio.
    if (raw == null || raw.length < 800) return null;

    String mt = mime.toLowerCase();
    // Either the mime type or the RIFF bytes at the start mark WAV, so a WAV payload with a
    // missing or generic mime type is still parsed as WAV.
    boolean isWav = mt.contains("wav")
      || (raw.length > 12 && raw[0]=='R' && raw[1]=='I' && raw[2]=='F' && raw[3]=='F');
    if (isWav) {
      Wav d = Wav.parse(raw);
      return Wav.resample(d.pcm, d.sampleRate, wantRate);
    }

    // Raw little-endian PCM; sample rate from the mime type's "rate=" parameter.
    int rate = 24000;
    int r = mt.indexOf("rate=");
    if (r >= 0) {
      StringBuilder sb = new StringBuilder();
      // Reads the digits right after rate= up to the first non-digit; for
      // audio/l16;codec=pcm;rate=16000 this yields 16000.
      for (int i = r + 5; i < mt.length(); i++) {
        char ch = mt.charAt(i);
        if (ch >= '0' && ch <= '9') sb.append(ch); else break;
      }
      if (sb.length() > 0) rate = Integer.parseInt(sb.toString());
    }
    // An odd trailing byte is dropped by the integer division.
    short[] pcm = new short[raw.length / 2];
    for (int i = 0; i < pcm.length; i++) {
      // lo is masked to 0..255 while hi keeps its sign, so the bytes 0x00, 0x80 give (-128<<8)|0 =
      // -32768.
      int lo = raw[2*i]&0xff, hi = raw[2*i+1];
      pcm[i] = (short)((hi<<8)|lo);
    }
    return Wav.resample(pcm, rate, wantRate);
  }

  private static void collect(Object v, List<String[]> out) {
    if (v instanceof JSONObject) {
      JSONObject o = (JSONObject) v;
      Object data = o.opt("data");
      if (data instanceof String && ((String)data).length() > 200) {
        String mt = o.optString("mimeType", o.optString("mime_type", ""));
        // Any object whose data field is a string over 200 characters is collected, with mimeType
        // read first and mime_type as the fallback.
        if (o.has("inlineData") || o.has("inline_data") || o.has("audio") || mt.length() > 0 || o.has("data")) {
          out.add(new String[]{(String)data, mt});
        }
      }
      @SuppressWarnings("rawtypes") Iterator it = o.keys();
      // Recursion continues into nested objects and arrays even after a match, so every qualifying
      // payload in the tree becomes a candidate.
      while (it.hasNext()) { Object x = o.opt((String)it.next()); if (x instanceof JSONObject || x instanceof JSONArray) collect(x, out); }
    } else if (v instanceof JSONArray) {
      JSONArray a = (JSONArray) v;
      for (int i=0;i<a.length();i++) { Object x = a.opt(i); if (x instanceof JSONObject || x instanceof JSONArray) collect(x, out); }
    }
  }

  private static String post(String url, String json, String key) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Timeouts are in milliseconds: 20 s to connect and 60 s to read.
    c.setConnectTimeout(20000); c.setReadTimeout(60000);
    c.setRequestMethod("POST"); c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    // When given, the key goes in the x-goog-api-key header.
    if (key != null) c.setRequestProperty("x-goog-api-key", key);
    int code;
    String body;
    try {
      try (OutputStream os = c.getOutputStream()) { os.write(json.getBytes(StandardCharsets.UTF_8)); }
      code = c.getResponseCode();
      // Non-2xx replies are read from the error stream so that their text can go into the
      // exception.
      body = read(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
    } finally { c.disconnect(); }
    if (code < 200 || code >= 300) {
      // Only the first 180 characters of the error body are kept, and fatal checks this text.
      String shortBody = body == null ? "" : body.substring(0, Math.min(180, body.length()));
      throw new Exception("HTTP " + code + " " + shortBody);
    }
    return body;
  }
  private static String read(InputStream in) throws Exception {
    if (in == null) return "";
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] b = new byte[8192]; int n;
    while ((n = in.read(b)) > 0) bo.write(b, 0, n);
    in.close();
    // Bytes are gathered first and decoded once as UTF-8, so a multi-byte character split across
    // two reads still decodes correctly.
    return new String(bo.toByteArray(), StandardCharsets.UTF_8);
  }
}
