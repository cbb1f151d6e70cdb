package co.britelix.studio;

import java.util.ArrayList;
import java.util.List;

/**
 * تقسيم السكربت على كروت الإعلان. الكارت بياخذ وقت يتناسب مع طول كلامه،
 * فالكارت اللي فيه كلام أكتر ياخذ وقت أكتر، والكارت الصغير أسرع.
 */
public class Script {

    /**
     * The index matches adType as used in offline(): 0 offer, 1 discount, 2 new.
     */
    public static final String[] TYPE_NAMES = {"عرض", "خصم", "جديد"};

    public static List<String> clean(List<String> raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        for (String s : raw) {
            if (s != null && s.trim().length() > 0) out.add(s.trim());
        }
        return out;
    }

    /**
     * يرجّع مصفوفة [بداية, نهاية] (بالثواني) لكل كارت، بالنسبة لمدة الفيديو الكلية.
     * الوقت بيتوزع بنسبة طول النص (مع حد أدنى عشان كارت صغير ميبقاش لمعة سريعة).
     */
    public static float[][] slots(List<String> script, int totalSec) {
        int n = script.size();
        float[][] out = new float[n][2];
        if (n == 0) return out;
        int[] w = new int[n];
        float total = 0;
        for (int i = 0; i < n; i++) {
            // Every card weighs at least 6 characters, so very short lines do not get a sliver of
            // time.
            w[i] = Math.max(6, script.get(i).length());
            total += w[i];
        }
        float start = 0f;
        // Timings always spread over at least 3 s, even when totalSec is smaller.
        float span = Math.max(3f, totalSec);
        for (int i = 0; i < n; i++) {
            float dur = w[i] * span / total;
            // Each card gets at least 2.2 s, or an even share span/n if that is smaller. Example:
            // lines of 3 and 18 chars over 8 s give weights 6 and 18. Card 1 gets 2 s, raised to
            // 2.2 s. Card 2 gets 6 s and ends at 8.2, clamped to 8.
            float min = Math.min(2.2f, span / Math.max(1, n));
            if (dur < min) dur = min;
            out[i][0] = start;
            // Ends are clamped to span. Cards pushed past the end collapse to zero length at span.
            out[i][1] = Math.min(span, start + dur);
            start = out[i][1];
        }
        // نطابق مجموع الكروت مع مدة الفيديو الكلية.
        if (n > 0 && out[n - 1][1] > 0) {
            // Rescales every slot so the last card ends exactly at span. Differences within 1% are
            // left alone.
            float factor = span / out[n - 1][1];
            if (Math.abs(factor - 1f) > 0.01f) {
                for (int i = 0; i < n; i++) {
                    out[i][0] *= factor;
                    out[i][1] *= factor;
                }
            }
        }
        return out;
    }

    /**
     * سكربت محلي من البيانات المكتوبة مباشرة: العنوان، الوصف، السعر
     * (والسعر القديم لو موجود)، جملة حسب نوع الإعلان، والدعوة للطلب.
     */
    public static List<String> offline(AdModel m) {
        List<String> out = new ArrayList<>();
        String headline = m.headline == null ? "" : m.headline.trim();
        String sub = m.sub == null ? "" : m.sub.trim();
        if (headline.length() > 0) out.add(headline);
        if (sub.length() > 0) out.add(sub);
        String price = m.price == null ? "" : m.price.trim();
        String before = m.priceBefore == null ? "" : m.priceBefore.trim();
        if (price.length() > 0) {
            if (before.length() > 0) {
                out.add("بدل " + before + " " + m.currency + "، دلوقتي بـ " + price + " " + m.currency + " بس");
            } else {
                out.add("السعر " + price + " " + m.currency);
            }
        }
        if (m.adType == 1) out.add("الخصم لفترة محدودة، والكمية بتخلص بسرعة");
        else if (m.adType == 2) out.add("وصل جديد ومتاح دلوقتي");
        else out.add("متاح دلوقتي وبتوصيل لحد باب البيت");
        String cta = m.cta == null ? "" : m.cta.trim();
        // With no brand, the generic word for "the store" is used.
        if (cta.length() > 0) out.add(cta + " من " + (m.brand != null && m.brand.trim().length() != 0 ? m.brand.trim() : "المتجر"));
        return out;
    }
}
