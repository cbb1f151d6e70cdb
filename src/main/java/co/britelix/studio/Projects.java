/*
 * Keeps a library of saved ads on internal storage, one folder per ad under files/projects. save
 * writes the images as numbered JPEGs and then a meta.json holding the ad fields and the image
 * names. load reads that JSON back into an AdModel and can reload the images in their stored
 * order. list shows only folders that contain meta.json, newest first, and delete empties and
 * removes a folder; the folder name is the id that ties these calls together.
 */
package co.britelix.studio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * مكتبة إعلاناتك المحفوظة: كل إعلان له مجلد جواه ملف بيانات + نسخة من الصور.
 * سهل تفتح أي إعلان وتكمّل عليه أو تغيّر واحد جديد.
 */
public class Projects {

    /** عنصر معروض في المكتبة */
    public static class Item {
        /**
         * Folder name, the same id that load and delete expect.
         */
        public String id = "";          // اسم المجلد
        public String title = "";
        public String when = "";        // تاريخ
        public File dir;
    }

    /**
     * Created on first use, so every caller gets a folder path even when nothing has been saved
     * yet.
     */
    private static File root(Context ctx) {
        File r = new File(ctx.getFilesDir(), "projects");
        if (!r.exists()) r.mkdirs();
        return r;
    }

    /** قايمة بكل الإعلانات المحفوظة (الأحدث أولاً) */
    public static List<Item> list(Context ctx) {
        List<Item> out = new ArrayList<>();
        File r = root(ctx);
        File[] dirs = r.listFiles();
        if (dirs == null) return out;
        // Descending folder modification time puts the newest saves first.
        Arrays.sort(dirs, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                long la = a.lastModified(), lb = b.lastModified();
                return Long.compare(lb, la);
            }
        });
        for (File d : dirs) {
            if (!d.isDirectory()) continue;
            File meta = new File(d, "meta.json");
            // Folders without meta.json are skipped; save writes that file last, so a save that
            // failed midway stays hidden.
            if (!meta.exists()) continue;
            Item it = new Item();
            it.id = d.getName();
            it.dir = d;
            try {
                JSONObject o = new JSONObject(read(meta));
                it.title = o.optString("headline", "");
                // Title falls back from headline to brand to a placeholder; unreadable JSON also
                // gives the placeholder, but the item is still listed.
                if (it.title.length() == 0) it.title = o.optString("brand", "مشروع");
                it.when = o.optString("when", "");
            } catch (Throwable t) { it.title = "مشروع"; }
            out.add(it);
        }
        return out;
    }

    /** يحفظ الإعلان الحالي في مجلد جديد */
    public static String save(Context ctx, AdModel m, List<Bitmap> imgs) throws Exception {
        // The id is the current time in milliseconds; two saves in the same millisecond hit an
        // existing folder, mkdirs returns false and the save fails.
        String id = "p" + System.currentTimeMillis();
        File dir = new File(root(ctx), id);
        if (!dir.mkdirs()) throw new Exception("مش عارف أعمل مجلد المشروع");

        JSONArray imgNames = new JSONArray();
        // Images are written as img0.jpg, img1.jpg … at JPEG quality 88, and their names are
        // recorded in the same order so load restores that order.
        for (int i = 0; i < imgs.size(); i++) {
            File f = new File(dir, "img" + i + ".jpg");
            FileOutputStream fos = new FileOutputStream(f);
            imgs.get(i).compress(Bitmap.CompressFormat.JPEG, 88, fos);
            fos.close();
            imgNames.put(f.getName());
        }

        // These keys must match the ones load reads; a new AdModel field needs an entry in both
        // methods.
        JSONObject o = new JSONObject();
        o.put("headline", m.headline);
        o.put("sub", m.sub);
        o.put("price", m.price);
        o.put("priceBefore", m.priceBefore);
        o.put("currency", m.currency);
        o.put("cta", m.cta);
        o.put("brand", m.brand);
        o.put("handle", m.handle);
        o.put("adType", m.adType);
        o.put("template", m.template);
        o.put("duration", m.duration);
        o.put("height", m.height);
        o.put("ratio", m.ratio);
        o.put("font", m.font);
        o.put("textStyle", m.textStyle);
        o.put("music", m.music);
        o.put("musicVolume", m.musicVolume);
        o.put("voice", m.voice);
        o.put("voiceSrc", m.voiceSrc);
        o.put("voiceText", m.voiceText);
        o.put("images", imgNames);
        JSONArray s = new JSONArray();
        for (String line : m.script) s.put(line);
        o.put("script", s);
        // Display date only: day and abbreviated month in an Arabic (Egypt) locale, with no year.
        o.put("when", new SimpleDateFormat("d MMM", new Locale("ar", "EG")).format(new Date()));

        FileOutputStream mf = new FileOutputStream(new File(dir, "meta.json"));
        mf.write(o.toString().getBytes("UTF-8"));
        mf.close();
        return id;
    }

    /** يحمّل إعلان من المكتبة ويرجع AdModel جاهزة، ولو editorImgs مش null يعبّيه بالصور */
    public static AdModel load(Context ctx, String id, List<Bitmap> editorImgs) throws Exception {
        File dir = new File(root(ctx), id);
        // A missing folder or meta.json throws here, out of load.
        JSONObject o = new JSONObject(read(new File(dir, "meta.json")));
        AdModel m = new AdModel();
        m.headline = o.optString("headline", "");
        m.sub = o.optString("sub", "");
        m.price = o.optString("price", "");
        m.priceBefore = o.optString("priceBefore", "");
        // Each missing key falls back to a default, for example duration 8, height 1920 and
        // musicVolume 0.32, so partial files still load.
        m.currency = o.optString("currency", "ج.م");
        m.cta = o.optString("cta", "اطلب الآن");
        m.brand = o.optString("brand", "");
        m.handle = o.optString("handle", "");
        m.adType = o.optInt("adType", 0);
        m.template = o.optInt("template", 0);
        m.duration = o.optInt("duration", 8);
        m.height = o.optInt("height", 1920);
        m.ratio = o.optInt("ratio", 0);
        m.font = o.optInt("font", 0);
        m.textStyle = o.optInt("textStyle", 0);
        m.music = o.optInt("music", 0);
        m.musicVolume = (float) o.optDouble("musicVolume", 0.32);
        m.voice = o.optBoolean("voice", true);
        m.voiceSrc = o.optInt("voiceSrc", 0);
        m.voiceText = o.optString("voiceText", "");
        JSONArray s = o.optJSONArray("script");
        if (s != null) {
            for (int i = 0; i < s.length(); i++) m.script.add(s.optString(i, ""));
        }
        if (editorImgs != null) {
            // The caller's list is cleared first; missing or undecodable images are skipped, so it
            // can end up shorter than the stored name list.
            editorImgs.clear();
            JSONArray names = o.optJSONArray("images");
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    File f = new File(dir, names.optString(i, ""));
                    if (f.exists()) {
                        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                        if (b != null) editorImgs.add(b);
                    }
                }
            }
        }
        return m;
    }

    /** يمسح إعلان من المكتبة */
    public static void delete(Context ctx, String id) {
        File dir = new File(root(ctx), id);
        // Files inside are deleted first because File.delete removes a folder only when it is
        // empty.
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) f.delete();
        dir.delete();
    }

    private static String read(File f) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = fis.read(buf)) > 0) b.write(buf, 0, n);
        fis.close();
        // Reads the whole file and decodes it as UTF-8, the encoding save writes meta.json with.
        return new String(b.toByteArray(), "UTF-8");
    }
}
