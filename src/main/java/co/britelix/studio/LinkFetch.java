package co.britelix.studio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// استخراج بيانات صفحة منتج من أي رابط.
// يعتمد أساساً على JSON-LD (بيانات المنتج المهيكلة)، ويرجع لـ OpenGraph.
public class LinkFetch {

  private static final String UA =
    "Mozilla/5.0 (Linux; Android 11; RMX3081) AppleWebKit/537.36 " +
    "(KHTML, like Gecko) Chrome/120 Mobile Safari/537.36";

  public static class Product {
    public String title = "";
    public String price = "";        // سعر رقمي "850" أو نص السعر الخام
    public String priceBefore = "";
    public String currency = "";     // "ج.م" لو مفيش عملة أو لو EGP، وإلا زي ما رجعت من الموقع
    public String desc = "";
    public List<String> images = new ArrayList<String>();
    public boolean partial = false;  // true = مفيش صور منتج (لازم مراجعة)
    public String note = "";
  }

  public static Product fetch(String urlIn) throws Exception {
    String url = urlIn.trim();
    if (!url.startsWith("http")) url = "https://" + url;
    String html = get(url);

    Product p = new Product();

    // 1) JSON-LD Product — المصدر الأدق
    JSONObject ld = productJsonLd(html);

    // اسم المتجر/الموقع — عشان مايبقاش هو عنوان المنتج
    String site = clean(meta(html, "og:site_name"));

    // og:type بيحدد إذا كانت الصفحة "منتج" (product)
    String ogType = meta(html, "og:type").toLowerCase();

    // ── العنوان: JSON-LD أولاً، وبعدين <h1>
    String title = "";
    if (ld != null) {
      title = clean(ld.optString("name", ""));
    }
    if (title.length() == 0) title = clean(tag(html, "h1"));
    // og:title كحل بعد كده، وبعد حذف اسم الموقع منه
    if (title.length() == 0) title = stripSite(clean(meta(html, "og:title")), site);
    if (title.length() == 0) title = stripSite(clean(tag(html, "title")), site);
    // لو العنوان الناتج بالظبط هو اسم الموقع، يبقى مفيش عنوان للمنتج
    if (site.length() > 0 && title.trim().equalsIgnoreCase(site.trim())) title = "";
    p.title = title;

    // ── الوصف: JSON-LD description أولاً، وإلا og:description
    String desc = "";
    if (ld != null) desc = clean(ld.optString("description", ""));
    if (desc.length() == 0) desc = clean(meta(html, "og:description"));
    if (site.length() > 0 && desc.equalsIgnoreCase(site)) desc = "";
    p.desc = desc;

    // الصور — من JSON-LD ومن og:image
    List<String> imgs = new ArrayList<String>();
    boolean jsonLdGotImage = false;
    if (ld != null) {
      // image may be an array or a single string; only non-empty entries count as coming from
      // JSON-LD.
      JSONArray ia = ld.optJSONArray("image");
      if (ia != null) {
        for (int ii = 0; ii < ia.length(); ii++) {
          String s = ia.optString(ii, "").trim();
          if (s.length() > 0) { imgs.add(s); jsonLdGotImage = true; }
        }
      } else {
        String s = ld.optString("image", "").trim();
        if (s.length() > 0) { imgs.add(s); jsonLdGotImage = true; }
      }
    }
    String ogImg = meta(html, "og:image").trim();
    if (ogImg.length() > 0) imgs.add(ogImg);

    // لو مفيش صورة من JSON-LD، نجيب og:image بتاع الصفحة الرئيسية للموقع
    // عشان نستبعدها لو طلعت نفس الصورة (صورة عامة للمتجر مش للمنتج)
    String siteImg = "";
    // The store home page is fetched only when JSON-LD gave no image but the page has an og:image.
    // If that og:image equals the home page's og:image, the filter below drops it as the store's
    // general picture. Any failure leaves siteImg empty, which turns the check off instead of
    // failing the whole fetch.
    if (!jsonLdGotImage && ogImg.length() > 0) {
      String h = originOf(url);
      try {
        siteImg = meta(get(h), "og:image").trim();
      } catch (Throwable ig) { siteImg = ""; }
    }

    // فلترة كلمات عامة واضحة إنها مش صورة منتج (logo/banner/favicon/placeholder)
    List<String> good = p.images;
    for (String s : imgs) {
      String low = s.toLowerCase();
      // Plain substring match on the lowercased URL, so these words anywhere in the path or query
      // skip the image.
      if (low.contains("logo") || low.contains("favicon") || low.contains("icon")
          || low.contains("banner") || low.contains("placeholder") || low.contains("default")
          || low.contains("share")
          || siteImg.length() > 0 && s.equals(siteImg)) continue;
      if (!good.contains(s)) good.add(s);
      // Keeps at most 6 distinct images. JSON-LD images were added first, so they take the slots
      // before og:image.
      if (good.size() >= 6) break;  // مش محتاجين أكتر من كده
    }
    p.images = good;

    // ── السعر: product:price أولاً لأنها بتدي الرقم + العملة لوحدهم
    String price = meta(html, "product:price:amount").trim();
    String cur   = meta(html, "product:price:currency").trim();
    // The product:price meta wins. JSON-LD offers are read only when it is empty, and a currency
    // from the meta is kept even if offers names another.
    if (ld != null && price.length() == 0) {
      JSONObject offers = ld.optJSONObject("offers");
      if (offers == null) {
        JSONArray oa = ld.optJSONArray("offers");
        // offers may be one object or an array; only the first entry is used.
        if (oa != null && oa.length() > 0) offers = oa.optJSONObject(0);
      }
      if (offers != null) {
        price = offers.optString("price", "").trim();
        if (cur.length() == 0) cur = offers.optString("priceCurrency", "").trim();
      }
    }
    // fallback: regex على أي "price" في الصفحة
    if (price.length() == 0) {
      // Takes the first "price" key anywhere in the page, quoted or not; "price": "850.00" yields
      // "850.00".
      java.util.regex.Matcher pm = java.util.regex.Pattern
        .compile("\"price\"\\s*:\\s*\"?([0-9]+(?:\\.[0-9]+)?)").matcher(html);
      if (pm.find()) price = pm.group(1);
    }
    p.price = price;
    p.currency = cur;
    // No currency found and "EGP" both end up as the same "ج.م" label.
    if (p.currency.length() == 0) p.currency = "ج.م";
    // الجنيه المصري بيتعرض "ج.م" مش EGP
    if (p.currency.equalsIgnoreCase("EGP")) p.currency = "ج.م";

    // ── السعر الأصلي (قبل التخفيض) من "price" و"sale_price" المتجاورين
    try {
      // Both numbers must be unquoted and adjacent in that order, so this is independent of the
      // price fallback above.
      java.util.regex.Matcher sm = java.util.regex.Pattern
        .compile("\"price\"\\s*:\\s*([0-9]+(?:\\.[0-9]+)?)\\s*,\\s*\"sale_price\"\\s*:\\s*([0-9]+(?:\\.[0-9]+)?)").matcher(html);
      if (sm.find()) {
        String pb = sm.group(1), pa = sm.group(2);
        // pb is the regular price and pa the sale price; equal values mean no discount and are
        // ignored. Example: "price":1000,"sale_price":850 with p.price "850" sets priceBefore
        // "1000". With no price found at all, both are taken from here.
        if (!pb.equals(pa) && p.price.equals(pa)) {
          p.priceBefore = pb;
        } else if (!pb.equals(pa) && p.price.length() == 0) {
          p.price = pa; p.priceBefore = pb;
        }
      }
    } catch (Throwable ig2) {}

    // ── هل دي صفحة منتج فعلاً؟ لازم JSON-LD Product أو og:type=product أو سعر.
    boolean isProduct = (ld != null) || ogType.equals("product") || p.price.length() > 0;
    // This check runs before the title check so a non-product page gets the more specific message.
    // A page with JSON-LD or og:type=product passes even with no price.
    if (!isProduct)
      throw new Exception("اللينك ده مش صفحة منتج، مفيش فيه اسم منتج ولا سعر. افتح صفحة المنتج نفسها من المتجر.");

    if (p.title.length() == 0)
      throw new Exception("الصفحة فيها بيانات بس مفيش اسم منتج واضح. اكتب الاسم بنفسك.");

    // هل الاستخراج ناقص؟ (لازم مراجعة) — بدون صورة مناسبة
    p.partial = p.images.isEmpty();
    if (p.partial) p.note = "مفيش صور منتج في الصفحة، اختار صورة المنتج بنفسك.";

    return p;
  }

  // ── JSON-LD: أول كتلة بنوعها Product (أو داخل @graph)
  private static JSONObject productJsonLd(String html) {
    // Returns the first script block whose top-level @type is Product, or the first Product inside
    // its @graph or its top-level array. Blocks that fail to parse are skipped; null when none
    // match.
    java.util.regex.Matcher m = java.util.regex.Pattern
      .compile("<script[^>]*application/ld\\+json[^>]*>(.*?)</script>",
        java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE)
      .matcher(html);
    while (m.find()) {
      try {
        String block = m.group(1).trim();
        // a top-level array is read like an @graph
        JSONObject o = new JSONObject(block.startsWith("[") ? "{\"@graph\":" + block + "}" : block);
        if (o.optString("@type", "").equalsIgnoreCase("Product")) return o;
        JSONArray g = o.optJSONArray("@graph");
        if (g != null) for (int i = 0; i < g.length(); i++) {
          JSONObject it = g.optJSONObject(i);
          if (it != null && it.optString("@type", "").equalsIgnoreCase("Product")) return it;
        }
      } catch (Throwable t) {}
    }
    return null;
  }

  // رابط الدومين الأصلي (للـ fallback بتاع الصور)
  private static String originOf(String url) {
    try {
      java.net.URL u = new java.net.URL(url);
      // Keeps only scheme and host, so port, path and query are dropped. A malformed URL is
      // returned unchanged.
      return u.getProtocol() + "://" + u.getHost() + "/";
    } catch (Throwable t) { return url; }
  }

  // شيل اسم الموقع من آخر العنوان (زي "منتج | المتجر" أو "منتج - المتجر")
  private static String stripSite(String t, String site) {
    if (t == null) return "";
    // Everything after the first " | " is always cut. A " - " suffix is cut only when it equals
    // the site name, e.g. "Shoe - Store" with site "Store" gives "Shoe".
    int bar = t.indexOf(" | ");
    if (bar > 0) t = t.substring(0, bar).trim();
    int dash = t.indexOf(" - ");
    if (dash > 0 && site.length() > 0 && t.substring(dash + 3).trim().equalsIgnoreCase(site))
      t = t.substring(0, dash).trim();
    if (site.length() > 0 && t.equalsIgnoreCase(site)) return "";
    return t;
  }

  // تحميل صورة URL → Bitmap مصغّر (عشان مايفيضش الذاكرة)
  public static Bitmap download(String url, int maxSide) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000); c.setReadTimeout(25000);
    c.setRequestProperty("User-Agent", UA);
    c.setRequestProperty("Accept", "image/*,*/*");
    int code = c.getResponseCode();
    if (code < 200 || code >= 300) { c.disconnect(); throw new Exception("الصورة مش راضية تنزل (HTTP " + code + ")"); }
    // The whole body is held in memory so the same bytes can be decoded twice.
    ByteArrayOutputStream buf = new ByteArrayOutputStream(256 * 1024);
    try (InputStream in = c.getInputStream()) {
      byte[] tmp = new byte[16384]; int n;
      while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
    } finally { c.disconnect(); }
    byte[] data = buf.toByteArray();

    // decode أول بس عشان نعرف الحجم
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, o);
    int w = o.outWidth, h = o.outHeight, scale = 1;
    while (Math.max(w, h) / scale > maxSide) scale *= 2;
    BitmapFactory.Options o2 = new BitmapFactory.Options();
    o2.inSampleSize = scale;
    Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
    if (b == null) throw new Exception("الصورة بصيغة مش مفهومة");
    return b;
  }

  // ── HTTP GET
  private static String get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(20000); c.setReadTimeout(25000);
    c.setInstanceFollowRedirects(true);
    c.setRequestProperty("User-Agent", UA);
    c.setRequestProperty("Accept-Language", "ar,en;q=0.8");
    int code = c.getResponseCode();
    // 404/410: بنقول للمستخدم إن صفحة المنتج مش موجودة
    if (code == 404 || code == 410) {
      c.disconnect();
      throw new Exception("صفحة المنتج دي مش موجودة على المتجر (HTTP " + code + "). افتح المنتج من المتجر وانسخ اللينك من صفحة المنتج نفسها.");
    }
    // التحويل من http لـ https مابيتبعش لوحده، فبنتبعه إحنا
    String to = code >= 300 && code < 400 ? c.getHeaderField("Location") : null;
    if (to != null) { c.disconnect(); return get(new URL(new URL(url), to).toString()); }
    if (code < 200 || code >= 400) {
      c.disconnect();
      throw new Exception("اللينك مش راضي يفتح (HTTP " + code + ")");
    }
    ByteArrayOutputStream buf = new ByteArrayOutputStream(128 * 1024);
    try (InputStream in = c.getInputStream()) {
      byte[] tmp = new byte[16384]; int n;
      while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
    } finally { c.disconnect(); }
    // Always decoded as UTF-8; the response charset is not consulted.
    return new String(buf.toByteArray(), "UTF-8");
  }

  // ── meta content من {property|name}
  private static String meta(String html, String prop) {
    // Uses the first meta tag whose property or name equals prop, case-insensitive, then reads
    // content from that tag in any attribute order. Returns "" when either part is missing.
    java.util.regex.Matcher m = java.util.regex.Pattern
      .compile("<meta[^>]+(?:property|name)\\s*=\\s*[\"']" + java.util.regex.Pattern.quote(prop)
        + "[\"'][^>]*>", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(html);
    if (!m.find()) return "";
    String tagStr = m.group();
    java.util.regex.Matcher c = java.util.regex.Pattern
      .compile("content\\s*=\\s*([\"'])(.*?)\\1", java.util.regex.Pattern.CASE_INSENSITIVE)
      .matcher(tagStr);
    return c.find() ? c.group(2) : "";
  }

  private static String tag(String html, String t) {
    java.util.regex.Matcher m = java.util.regex.Pattern
      .compile("<" + t + "[^>]*>(.*?)</" + t + ">",
        java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE)
      .matcher(html);
    return m.find() ? m.group(1) : "";
  }

  private static String clean(String s) {
    if (s == null) return "";
    s = s.replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
         .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
         .replace("&nbsp;", " ");
    s = s.replaceAll("\\s+", " ").trim();
    // لو النص فيه تقسيمة بـ " | "، خد الجزء العربي
    int bar = s.indexOf(" | ");
    // Keeps the right side only when it has Arabic and the left has none; otherwise keeps the
    // left. "Red Shoe | حذاء" gives "حذاء".
    if (bar > 0) {
      String left = s.substring(0, bar).trim();
      String right = s.substring(bar + 3).trim();
      // اليمين بيتاخد بس لو هو العربي والشمال مش عربي
      boolean leftAr = hasArabic(left), rightAr = hasArabic(right);
      if (leftAr && !rightAr) s = left;
      else if (!rightAr) s = left;  // fallback: شمال الـ |
      else if (!leftAr) s = right;
      else s = left;
    }
    return s;
  }

  private static boolean hasArabic(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Only the basic Arabic block U+0600 to U+06FF counts.
      if (c >= 0x0600 && c <= 0x06FF) return true;
    }
    return false;
  }
}
