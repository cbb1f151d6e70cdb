package co.britelix.studio;

import android.graphics.Typeface;

/** خطوط الإعلان من عائلات خطوط النظام نفسه، بالوزن العادي والعريض والتقيل. */
public class Fonts {

    /** Entries are parallel to FAMILIES by index, the model's font. */
    public static final String[] NAMES = {"حديث", "كلاسيكي"};

    private static final String[] FAMILIES = {"sans-serif", "serif"};

    public final Typeface reg, bold, heavy;

    public Fonts(int index) {
        String family = FAMILIES[index < 0 || index >= FAMILIES.length ? 0 : index];
        reg = Typeface.create(family, Typeface.NORMAL);
        bold = Typeface.create(family, Typeface.BOLD);
        heavy = Typeface.create(reg, 900, false);
    }
}
