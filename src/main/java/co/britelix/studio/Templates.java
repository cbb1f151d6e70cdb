package co.britelix.studio;

/**
 * قوالب الإعلانات الجاهزة: كل قالب فيه ألوان متناسقة + شكل زخرفة + نوع دخول الكارت.
 * تختار قالب واحد والإعلان كله ييجي متناسق.
 */
public class Templates {

    /**
     * Values stored in Template.enter.
     */
    public static final int ENTER_SCALE = 0;
    public static final int ENTER_RIGHT = 1;
    public static final int ENTER_POP = 2;
    public static final int ENTER_FADE = 3;
    public static final int ENTER_UP = 4;

    /**
     * Values stored in Template.deco.
     */
    public static final int DECO_BUBBLES = 0;
    public static final int DECO_LINES = 1;
    public static final int DECO_BURST = 2;
    public static final int DECO_SCAN = 3;
    public static final int DECO_GRID = 4;
    public static final int DECO_RINGS = 5;

    public static class Template {
        public final String name;
        /**
         * Colours are ARGB ints (0xAARRGGBB). All templates here use alpha FF.
         */
        public final int bg1, bg2;      // تدرّج الخلفية
        public final int accent;        // اللون المميّز (زخرفة / أزرار)
        public final int text;          // لون العنوان الكبير
        public final int sub;           // لون النص الثانوي
        public final int pillBg, pillFg;// شارة العرض
        public final int deco;          // نوع الزخرفة
        public final int enter;         // نوع دخول الكروت

        /**
         * The constructor is package-private, so templates are created only inside this package.
         */
        Template(String name, int bg1, int bg2, int accent, int text, int sub,
                 int pillBg, int pillFg, int deco, int enter) {
            this.name = name;
            this.bg1 = bg1; this.bg2 = bg2; this.accent = accent;
            this.text = text; this.sub = sub;
            this.pillBg = pillBg; this.pillFg = pillFg;
            this.deco = deco; this.enter = enter;
        }
    }

    /**
     * get() takes the position in this array. Reordering or removing entries changes which
     * template an existing index picks.
     */
    public static final Template[] ALL = {
            // 0 - ذهبي فخم
            new Template("ذهبي فخم",
                    0xFF07130E, 0xFF102C20, 0xFFE7B44A, 0xFFFFFFFF, 0xFFC9C3B4,
                    0xFFE7B44A, 0xFF140E04, DECO_BUBBLES, ENTER_SCALE),
            // 1 - أبيض نضيف
            new Template("أبيض نضيف",
                    0xFFF6F3EC, 0xFFFFFFFF, 0xFF111111, 0xFF111111, 0xFF6E6E6E,
                    0xFF111111, 0xFFFFFFFF, DECO_LINES, ENTER_RIGHT),
            // 2 - أحمر جريء
            new Template("أحمر جريء",
                    0xFFE23A20, 0xFFF26B21, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFECE0,
                    0xFFFFFFFF, 0xFFE23A20, DECO_BURST, ENTER_POP),
            // 3 - نيون
            new Template("نيون",
                    0xFF07070E, 0xFF120820, 0xFF21E6C1, 0xFFFFFFFF, 0xFFB4BED2,
                    0xFF21E6C1, 0xFF060C0C, DECO_SCAN, ENTER_FADE),
            // 4 - أزرق تقني
            new Template("أزرق تقني",
                    0xFF061223, 0xFF0B2545, 0xFF38BDF8, 0xFFFFFFFF, 0xFFAAC3DC,
                    0xFF38BDF8, 0xFF04101E, DECO_GRID, ENTER_UP),
            // 5 - أخضر هادي
            new Template("أخضر هادي",
                    0xFF0B3D2E, 0xFF145C43, 0xFF7CE0A3, 0xFFFFFFFF, 0xFFC4E1D2,
                    0xFF7CE0A3, 0xFF061E14, DECO_RINGS, ENTER_SCALE)
    };

    public static Template get(int i) {
        // Any out-of-range index falls back to the first template rather than throwing.
        if (i < 0 || i >= ALL.length) return ALL[0];
        return ALL[i];
    }
}
