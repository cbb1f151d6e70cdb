package co.britelix.studio;

import java.util.ArrayList;
import java.util.List;

/**
 * بيانات الإعلان الواحد: النصوص والسعر والشكل والصوت. القيم الافتراضية هي نفسها اللي
 * Projects.load بيديها لمفتاح ناقص.
 */
public class AdModel {
    public String headline = "";
    public String sub = "";
    public String price = "";
    public String priceBefore = "";
    public String currency = "ج.م";
    public String cta = "اطلب الآن";
    public String brand = "";
    public String handle = "";
    public int adType = 0;          // Script.TYPE_NAMES
    public int template = 0;        // Templates.ALL
    public int duration = 8;        // ثواني
    public int height = 1920;       // 1920 | 1280 | 720
    public int ratio = 0;           // 0 = 9:16، 1 = 1:1، 2 = 4:5
    public int font = 0;            // Fonts.NAMES
    public int textStyle = 0;       // Renderer.STYLE_NAMES
    public int music = 0;           // Music.NAMES
    public float musicVolume = 0.32f;
    public boolean voice = true;
    public int voiceSrc = 0;        // Gemini.VOICE_LABELS
    public String voiceText = "";
    public List<String> script = new ArrayList<>();

    /** عرض التكوين: 1080 في كل المقاسات. */
    public int compWidth() { return 1080; }

    /** ارتفاع التكوين: 1920 للطولي، 1080 للمربع، 1350 لـ 4:5. */
    public int compHeight() {
        if (ratio == 1) return 1080;
        if (ratio == 2) return 1350;
        return 1920;
    }
}
