/*
 * Renders each frame of a short animated product ad onto an Android Canvas at a given time in
 * seconds. The constructor prepares square photos and small blurred copies, fits the layout to the
 * frame size and the headline, then splits the duration into photo segments, reveal times and a
 * closing end card, and pre-renders two half-size backdrop layers. Each call to draw(c, t) paints
 * the moving backdrop, then the stage (photo card, brand, headline or script caption, price pill,
 * call-to-action button, handle), then the end card once t passes its start. Every step reuses
 * three shared Paint objects and sets the state it needs, so draws on one instance must not
 * overlap.
 */
package co.britelix.studio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws one frame of the ad at time t (seconds) onto a Canvas from an AdModel.
 *
 * Background = photo scaled down to 1/30 and back up with filtered bitmap
 * scaling, which gives a cheap blur.
 */
public class Renderer {
    /**
     * Values of the model's textStyle, matched in enterLine; any value not listed there falls
     * through to the slide treatment. Each value is also the index of its display name in
     * STYLE_NAMES.
     */
    public static final int STYLE_SLIDE = 0, STYLE_POP = 1, STYLE_FADE = 2,
            STYLE_WIPE = 3, STYLE_BOUNCE = 4, STYLE_TYPE = 5;

    //display names of the headline text styles, indexed by STYLE_*
    public static final String[] STYLE_NAMES = {"انزلاق", "نبضة", "ظهور", "مسح", "ارتداد", "كتابة"};

    //length of the photo cross-over at the end of a segment (seconds)
    private static final float TR = 0.42f;

    private final AdModel model;
    private final int width, height;
    private final float scale;          //1.0 at 1080 px wide
    private final Templates.Template template;

    private final Typeface regularFont, boldFont, heavyFont;
    private final List<Bitmap> photos = new ArrayList<>();   //sharp cover-cropped photos
    /**
     * Stays index-aligned with photos because both lists are appended together in the constructor;
     * an entry is null when makeBlur failed, and drawBackdrop skips such entries.
     */
    private final List<Bitmap> blurs = new ArrayList<>();    //blurred backdrop, same index
    private final Bitmap logo;

    /**
     * Fill and text colors for the price pill and CTA button, taken from the template or derived
     * from an accent override in the constructor.
     */
    private int accent, pillBg, pillFg, ctaBg, ctaFg;

    // layout (computed in absolute pixels)
    private float brandY, headTop, pillCY, pillH, ctaCY, ctaH, footY;
    private float cardSize, cardCY;
    /**
     * Headline already wrapped at headSize by computeLayout; it holds at most two lines after the
     * fallback, and is empty when the headline is blank.
     */
    private List<String> headLines = new ArrayList<>();
    private float headSize, headLineH, headWrapW;
    private float barY, subY, cardTop, cardBottom;
    private float scriptSize;

    // timeline (seconds)
    private float dur = 8f, endT0 = 6.5f, endDur = 1.5f, priceT0 = 0.75f, ctaT0 = 1.15f;
    //Ken-Burns segments, one per still, as [start, end) in seconds
    private float[] segS = new float[0], segE = new float[0];
    /**
     * Number of photo segments; segS and segE hold exactly nSeg entries once computeTimeline has
     * run.
     */
    private int nSeg = 1;

    // ---- script mode ----
    //with two or more script lines, each line is shown as a caption in its
    //own time slot, over a smaller photo card
    private boolean scriptMode;
    private List<String> scriptLines = new ArrayList<>();
    /**
     * One [start, end] pair per script line, in seconds, rescaled to end before the end card; null
     * outside script mode, which drawScriptText checks.
     */
    private float[][] slots;

    // scratch drawing state
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    //static backdrop layers, rendered once at half resolution and stretched each frame
    private final Bitmap bg, overlay;
    /**
     * Frame-sized destination rectangle for blitFull, filled on first use.
     */
    private final RectF full = new RectF();

    /**
     * Colors are settled first, then scriptMode, because computeLayout branches on it;
     * computeTimeline and the two backdrop builders run last. An accentOverride of 0 means "use
     * the template": any other value becomes the accent and fills both pill and CTA, with text
     * color picked by onColor for contrast.
     */
    public Renderer(AdModel model, List<Bitmap> photos, Fonts fonts, int outWidth, int outHeight,
                    Bitmap logo, int accentOverride) {
        this.model = model;
        this.width = outWidth;
        this.height = outHeight;
        this.scale = outWidth / 1080f;
        this.template = Templates.get(model.template);
        this.regularFont = fonts.reg;
        this.boldFont = fonts.bold;
        this.heavyFont = fonts.heavy;
        this.logo = logo;
        this.accent = accentOverride != 0 ? accentOverride : template.accent;
        this.pillBg = accentOverride != 0 ? accent : template.pillBg;
        this.pillFg = accentOverride != 0 ? onColor(pillBg) : template.pillFg;
        this.ctaBg = accentOverride != 0 ? accent : template.accent;
        this.ctaFg = accentOverride != 0 ? onColor(ctaBg) : template.pillFg;

        // Two or more cleaned script lines switch every later step (layout, timeline, stage
        // drawing) to caption mode.
        this.scriptLines = Script.clean(model.script);
        this.scriptMode = scriptLines.size() >= 2;

        // Null photos and photos that preparePhoto returns as null are skipped, so photo indices
        // count only the usable ones.
        if (photos != null) {
            for (Bitmap b : photos) {
                Bitmap p = preparePhoto(b);
                if (p != null) {
                    this.photos.add(p);
                    // The blur is made from the full original bitmap, not the square crop, so the
                    // backdrop keeps the photo's own proportions before being stretched to the
                    // frame.
                    blurs.add(makeBlur(b));
                }
                // Stops after eight usable photos; any further ones are never decoded or scaled.
                if (this.photos.size() >= 8) break;
            }
        }
        computeLayout();
        computeTimeline();
        this.bg = buildBackground();
        this.overlay = buildOverlay();
    }

    /** single-photo convenience constructor. */
    public Renderer(AdModel model, Bitmap photo, Fonts fonts, int w, int h, Bitmap logo, int accentOverride) {
        // A null photo becomes an empty list, which gives the placeholder card and a backdrop with
        // no photo.
        this(model, photo == null ? new ArrayList<Bitmap>() : Collections.singletonList(photo), fonts, w, h, logo, accentOverride);
    }

    //=== Layout ===
    private void computeLayout() {
        final float s = scale;
        final int W = width, H = height;
        // "Wide" covers square-ish frames: 1080x1350 gives 1350 < 1382.4 and is wide, while
        // 1080x1920 is not, and wide frames get smaller text.
        boolean wide = H < W * 1.28f;
        if (scriptMode) {
            brandY = H * 0.078f;
            pillCY = H * 0.782f;
            pillH = Math.max(92 * s, H * 0.076f);
            ctaCY = H * 0.872f;
            ctaH = H * 0.058f;
            footY = H * 0.945f;
            // On a 1080x1920 frame this is min(604.8, 537.6) = 537.6 px, so the card is bounded by
            // height on tall frames.
            cardSize = Math.min(W * 0.56f, H * 0.28f);
            cardCY = H * 0.318f;
            //caption block between the card and the price pill
            headTop = H * 0.485f;
            headBottom = H * 0.715f;
            // Starting caption size; drawScriptText shrinks it per line when a line needs more
            // than three rows.
            scriptSize = (wide ? 44 * s : 58 * s);
            return;
        }
        brandY = H * 0.082f;
        headTop = H * 0.128f;
        pillCY = H * 0.800f;
        pillH = Math.max(92 * s, H * 0.078f);
        ctaCY = H * 0.884f;
        ctaH = H * 0.0625f;
        footY = H * 0.952f;

        // Candidate headline sizes, largest first; the loop below takes the first that wraps to
        // two lines or fewer.
        float[] sizes = wide ? new float[] {66f * s, 60f * s, 54f * s, 49f * s, 44f * s}
                             : new float[] {86f * s, 78f * s, 70f * s, 62f * s, 54f * s};
        headWrapW = W * 0.84f;
        headLines = null;
        headSize = sizes[sizes.length - 1];
        textPaint.setTypeface(heavyFont);
        //largest size at which the headline fits in two lines
        for (float sz : sizes) {
            textPaint.setTextSize(sz);
            List<String> lines = wrap(model.headline, textPaint, headWrapW, 99);
            if (lines.size() <= 2) {
                headSize = sz;
                headLines = lines;
                break;
            }
        }
        // No size fits in two lines, so the smallest size is used and wrap cuts the text after the
        // second line; the rest of the words are not drawn.
        if (headLines == null) {
            textPaint.setTextSize(headSize);
            headLines = wrap(model.headline, textPaint, headWrapW, 2);
        }
        // Line height has a floor so short headlines at small sizes keep a steady rhythm; at 86 px
        // on a 1080-wide tall frame it is max(104, 108.36) = 108.36.
        headLineH = Math.max(wide ? 78f * s : 104f * s, headSize * 1.26f);
        int nLines = Math.max(1, headLines.size());
        boolean hasSub = model.sub != null && model.sub.trim().length() > 0;

        float cardGap = H * 0.034f;
        // Worked case at 1080x1920 with two headline lines: headTop 245.76, barY = 245.76 + 216.72
        // + 23.04 = 485.52, subY 535.44, and with a sub line cardTop = 535.44 + 65.28 = 600.72.
        barY = headTop + nLines * headLineH + H * 0.012f;
        subY = barY + H * 0.026f;
        headBottom = hasSub ? subY : barY;
        cardTop = headBottom + cardGap;

        boolean hasBefore = model.priceBefore != null && model.priceBefore.trim().length() > 0;
        // A struck-through old price sits above the pill, so the card stops much higher (7.2% of
        // height instead of 1%) to leave room for it.
        float gap = H * (hasBefore ? 0.072f : 0.010f);
        cardBottom = pillCY - pillH * 0.5f - gap;
        // Continuing the example: pill top is 1536 - 74.88 = 1461.12, cardBottom 1441.92, so
        // cardSize = min(880.2, 841.2) = 841.2 and cardCY is about 1021.3; the floor of 34% of
        // width wins only when little space is left.
        cardSize = Math.min(W * 0.815f, cardBottom - cardTop);
        if (cardSize < W * 0.34f) cardSize = W * 0.34f;
        cardCY = (cardTop + cardBottom) / 2f;
    }

    /**
     * Lower edge of the text block; set in both layout branches and used as the caption area's
     * bottom and the progress bar's position in script mode.
     */
    private float headBottom;

    //=== Timeline ===
    private void computeTimeline() {
        // Durations under 3 s are raised to 3 s; e.g. 2 s gives dur 3, endDur 1.5, endT0 1.5 and
        // usable max(1.2, 1.45) = 1.45.
        dur = Math.max(3f, model.duration);
        //end card grows with the cut, between 1.5s and 2.4s
        endDur = Math.min(2.4f, Math.max(1.5f, dur * 0.19f));
        // For an 8 s ad: endDur = min(2.4, max(1.5, 1.52)) = 1.52, endT0 = 6.48 and usable = 6.43;
        // at 15 s, endDur caps at 2.4 and the end card starts at 12.6.
        endT0 = dur - endDur;
        //segments and reveals run inside the time before the end card
        float usable = Math.max(1.2f, endT0 - 0.05f);
        if (scriptMode) {
            // The loop below reads slots[i] for every script line, so Script.slots must return at
            // least one slot per line; the last slot's end is taken as the script's total length.
            slots = Script.slots(scriptLines, model.duration);
            //rescale the slots to fit before the end card
            float total = slots[slots.length - 1][1];
            // Stretches or squeezes every slot by the same factor k: slots ending at 9 s with
            // usable 6.43 give k of about 0.714, so a slot [3, 6] becomes about [2.14, 4.29].
            float k = total > 0.01f ? usable / total : 1f;
            for (float[] s : slots) { s[0] *= k; s[1] *= k; }
            nSeg = slots.length;
            segS = new float[nSeg];
            segE = new float[nSeg];
            for (int i = 0; i < nSeg; i++) { segS[i] = slots[i][0]; segE[i] = slots[i][1]; }
            // Defaults for when no line triggers the keyword rule below; the CTA default is always
            // replaced by the last line's start.
            priceT0 = usable * 0.45f;
            ctaT0 = usable * 0.76f;
            // A line containing any of three fixed words moves the price reveal to that line's
            // slot start, and a later match overrides an earlier one; the last line sets the CTA
            // reveal, so the button appears with the closing caption.
            for (int i = 0; i < scriptLines.size(); i++) {
                String line = scriptLines.get(i);
                if (line.contains("السعر") || line.contains("بدل") || line.contains("جنيه"))
                    priceT0 = slots[i][0];
                if (i == scriptLines.size() - 1) ctaT0 = slots[i][0];
            }
            return;
        }
        priceT0 = usable * 0.50f;
        ctaT0 = usable * 0.71f;
        // About one segment per 1.9 s, held between 3 and 6: usable 6.43 gives round(3.38) = 3
        // segments of about 2.14 s, and usable 12.55 gives round(6.6) = 7, capped to 6.
        nSeg = Math.max(3, Math.min(6, Math.round(usable / 1.9f)));
        segS = new float[nSeg];
        segE = new float[nSeg];
        for (int i = 0; i < nSeg; i++) {
            // Segments are equal, contiguous, and run from 0 to usable; for t past usable,
            // segIndex keeps returning the last one.
            segS[i] = usable * i / nSeg;
            segE[i] = usable * (i + 1) / nSeg;
        }
    }

    //=== Bitmap prep ===
    //center-crops to a square and scales to at most 860 px (at 1080 wide)
    private Bitmap preparePhoto(Bitmap src) {
        if (src == null) return null;
        try {
            // A 1200x1600 photo at scale 1 gives side 1200 and y offset 200, and is scaled to
            // 860x860; an already-square source skips the crop copy.
            int side = Math.min(src.getWidth(), src.getHeight());
            int x = (src.getWidth() - side) / 2, y = (src.getHeight() - side) / 2;
            int target = (int) Math.min(860 * scale, side);
            // Tiny sources are scaled up to at least 64 px; a 50x50 photo gives min(860, 50) = 50,
            // which becomes 64.
            if (target < 64) target = 64;
            Bitmap cropped = (x == 0 && y == 0 && side == src.getWidth() && side == src.getHeight())
                    ? src : Bitmap.createBitmap(src, x, y, side, side);
            return Bitmap.createScaledBitmap(cropped, target, target, true);
        } catch (Throwable t) {
            // On any failure the source comes back as it is, uncropped and unscaled; drawPhotoIn
            // then stretches it into the square card.
            return src;
        }
    }

    private Bitmap makeBlur(Bitmap src) {
        if (src == null) return null;
        try {
            // On a 1080x1920 frame the photo shrinks to 36x64 and comes back up to 144x256;
            // bilinear filtering in both steps smears detail into a blur, and blitting it
            // full-frame smooths it further.
            int bw = Math.max(8, Math.round(width / 30f)), bh = Math.max(8, Math.round(height / 30f));
            Bitmap tiny = Bitmap.createScaledBitmap(src, bw, bh, true);
            Bitmap up = Bitmap.createScaledBitmap(tiny, bw * 4, bh * 4, true);
            // createScaledBitmap can return the same object, so the small copy is recycled only
            // when it is a separate bitmap.
            if (up != tiny) tiny.recycle();
            return up;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the first segment whose end lies after t, so a t exactly on a boundary belongs to
     * the next segment; negative t maps to 0 and t past the last end to nSeg - 1.
     */
    private int segIndex(float t) {
        for (int i = 0; i < nSeg; i++) if (t < segE[i]) return i;
        return Math.max(0, nSeg - 1);
    }

    private float segP(float t, int i) {
        // Progress 0..1 through segment i; e.g. segment [2.143, 4.287) at t = 3.2 gives 1.057 /
        // 2.143 = 0.49. The 0.02 s floor guards against zero-length slots.
        return clamp((t - segS[i]) / Math.max(0.02f, segE[i] - segS[i]));
    }

    //=== Background layers ===

    private Bitmap buildBackground() {
        // Built once at half resolution (540x960 for a 1080x1920 frame) and stretched by blitFull
        // each frame; the canvas scale lets the gradient be drawn in full-frame coordinates.
        Bitmap bmp = Bitmap.createBitmap(Math.max(2, width / 2), Math.max(2, height / 2), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        //draw in frame coordinates onto the half-size bitmap
        c.scale(bmp.getWidth() / (float) width, bmp.getHeight() / (float) height);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setShader(new LinearGradient(0, 0, width * 0.4f, height, template.bg1, template.bg2, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, width, height, fill);
        return bmp;
    }

    private Bitmap buildOverlay() {
        Bitmap bmp = Bitmap.createBitmap(Math.max(2, width / 2), Math.max(2, height / 2), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        //draw in frame coordinates onto the half-size bitmap
        c.scale(bmp.getWidth() / (float) width, bmp.getHeight() / (float) height);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        //top band: keeps the headline readable on any picture
        p.setShader(new LinearGradient(0, 0, 0, height * 0.52f,
                new int[]{0xC4000000, 0x33000000, 0x00000000}, new float[]{0f, 0.62f, 1f}, Shader.TileMode.CLAMP));
        // Top band covers the upper 52% of the frame, fading from about 77% black at the very top
        // to clear.
        c.drawRect(0, 0, width, height * 0.52f, p);

        //bottom band behind the price, CTA and handle
        p.setShader(new LinearGradient(0, height * 0.42f, 0, height,
                new int[]{0x00000000, 0x8C000000, 0xE8000000}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // The bottom band starts at 42% of height, overlapping the top band, and reaches about 91%
        // black at the bottom edge.
        c.drawRect(0, height * 0.42f, width, height, p);

        //soft radial vignette
        p.setShader(new RadialGradient(width / 2f, height * 0.5f, width * 0.92f,
                new int[]{0x00000000, 0x00000000, 0x7A000000}, new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
        // Clear out to 52% of the radius, then darkening toward the corners; the radius of 0.92 of
        // the width reaches past the side edges.
        c.drawRect(0, 0, width, height, p);

        //global darken so text contrast holds on any photo
        p.setShader(null);
        // setShader(null) is needed before the flat fill, or the vignette shader would still paint
        // this rectangle.
        p.setColor(0x40000000);
        c.drawRect(0, 0, width, height, p);
        return bmp;
    }

    //=== Draw ===
    public void draw(Canvas c, float t) {
        // Order is backdrop, then stage, then end card, so the end card covers the fading stage.
        drawBackdrop(c, t);
        // u is end-card progress: with endT0 6.48 and endDur 1.52, t = 7.24 gives u = 0.5; it
        // stays 0 before the end card starts.
        float u = clamp((t - endT0) / Math.max(0.01f, endDur));
        drawStage(c, t, u);
        if (u > 0.001f) drawEndCard(c, t, u);
    }

    private void blitFull(Canvas c, Bitmap bmp, int alpha) {
        if (full.width() == 0) full.set(0, 0, width, height);
        // Alpha is restored to 255 afterward so the shared paint does not leak translucency into
        // the next draw.
        paint.setAlpha(alpha);
        paint.setFilterBitmap(true);
        c.drawBitmap(bmp, null, full, paint);
        paint.setAlpha(255);
    }

    private void drawBackdrop(Canvas c, float t) {
        // The blurred photo follows the same segment and photo as the card, so each cut changes
        // the backdrop and the card together.
        int seg = segIndex(t);
        float p = segP(t, seg);
        int pi = photoIndex(seg);
        if (pi >= 0 && pi < blurs.size() && blurs.get(pi) != null) {
            //slow zoom plus a small sideways drift, direction alternating per segment
            float kz = (seg % 2 == 0) ? lerp(1.100f, 1.220f, p) : lerp(1.220f, 1.100f, p);
            float kdx = (seg % 2 == 0) ? lerp(-1f, 1f, p) : lerp(1f, -1f, p);
            float pan = kdx * width * 0.035f;
            float bw = width * kz, bh = height * kz;
            RectF dst = new RectF(width / 2f - bw / 2f + pan, height / 2f - bh / 2f,
                    width / 2f + bw / 2f + pan, height / 2f + bh / 2f);
            paint.setAlpha(255);
            paint.setFilterBitmap(true);
            c.drawBitmap(blurs.get(pi), null, dst, paint);
        }
        // Over a photo the gradient layer goes on at 226/255 (about 89%), leaving only a hint of
        // the blurred photo; with no photos it is fully opaque.
        blitFull(c, bg, blurs.isEmpty() ? 255 : 226);
        //readability bands and vignette
        blitFull(c, overlay, 255);
        drawDeco(c, t);
    }

    private void drawDeco(Canvas c, float t) {
        // Only bubbles, burst, grid and rings draw anything here.
        if (template.deco == Templates.DECO_BUBBLES) {
            //rising accent rings
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f * scale);
            for (int i = 0; i < 14; i++) {
                // Each ring's size, column, speed and start come from its index, so the pattern is
                // the same every frame and only moves with t; ring 1 has seed 37.7, radius 55.7 px
                // at scale 1, and rises at 97.7 px per second.
                float seed = i * 37.7f;
                float radius = (18 + seed % 60) * scale;
                float x = (seed * 13f) % width;
                float rise = (60 + seed % 90) * scale;
                // The modulo wraps each ring back to the bottom after it travels height plus 300
                // px, so rings leave fully off the top before they reappear.
                float y = height - ((seed * 41f * scale + rise * t) % (height + 300f * scale));
                paint.setColor(withAlpha(accent, i % 3 == 0 ? 40 : 20));
                c.drawCircle(x, y, radius, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        } else if (template.deco == Templates.DECO_BURST) {
            //slowly turning sunburst rays
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(26f * scale);
            paint.setColor(0x10FFFFFF);
            float cx = width / 2f, cy = height * 0.62f;
            for (int i = 0; i < 16; i++) {
                // Sixteen rays 22.5 degrees apart turn at 0.35 rad per second; at 1.4 times the
                // width they always reach past the frame edges.
                double ang = i * Math.PI / 8.0 + t * 0.35;
                float x2 = cx + (float) Math.cos(ang) * width * 1.4f;
                float y2 = cy + (float) Math.sin(ang) * width * 1.4f;
                c.drawLine(cx, cy, x2, y2, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        } else if (template.deco == Templates.DECO_RINGS) {
            //breathing concentric rings
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.5f * scale);
            float cx = width * 0.5f, cy = height * 0.78f;
            for (int i = 0; i < 4; i++) {
                // Radii 260, 410, 560 and 710 px at scale 1, each pulsing by 2% with its own phase
                // offset i.
                float r = (260 + i * 150) * scale * (1 + (float) Math.sin(t * 0.8f + i) * 0.02f);
                paint.setColor(withAlpha(accent, 22));
                c.drawCircle(cx, cy, r, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        } else if (template.deco == Templates.DECO_GRID) {
            //thin line floating up and down
            paint.setColor(withAlpha(accent, 18));
            // The line drifts 40 px (scaled) above and below 55% of the height, about once every
            // 5.7 s.
            float y = height * 0.55f + (float) Math.sin(t * 1.1f) * 40f * scale;
            c.drawRect(0, y, width, y + 3f * scale, paint);
        }
    }

    private void drawStage(Canvas c, float t, float u) {
        // easeIn makes the stage fade slowly at first; at u = 0.21 it is 0.125, and it reaches 1
        // at u = 0.42, just before the end card is fully covered at u = 0.45.
        float stageFade = easeIn(clamp(u / 0.42f));       //whole stage dissolves before END
        // Price reveal progress over 0.55 s; drawCard and drawHeadline use it to make room by
        // shrinking the card and lifting the headline.
        float price = easeInOut(clamp((t - priceT0) / 0.55f));
        if (scriptMode) {
            drawScriptCard(c, t, stageFade, price);
            drawBrand(c, t, stageFade);
            drawScriptText(c, t, stageFade);
        } else {
            // The card is drawn before the brand and text so they sit on top of it.
            drawCard(c, t, stageFade, price);
            drawBrand(c, t, stageFade);
            drawHeadline(c, t, stageFade, price);
        }
        drawPrice(c, t, stageFade);
        drawCta(c, t, stageFade);
        drawFooter(c, t, stageFade);
    }

    private void drawCard(Canvas c, float t, float stage, float price) {
        int seg = segIndex(t);
        float p = segP(t, seg);
        int photoA = photoIndex(seg), photoB = photoIndex(seg + 1);
        // The card shrinks to 90% as the price appears, freeing space around the pill.
        float shrink = lerp(1f, 0.900f, price);
        float pop = clamp(t / 0.55f);
        // backOut runs from 0 to a slight overshoot and back to 1, so the card grows from 84% past
        // full size and settles; the stage term enlarges it by up to 7% while it fades out.
        float side = cardSize * lerp(0.84f, 1.0f, backOut(pop)) * shrink * (1f + stage * 0.07f);
        float cx = width / 2f;
        // Adds a gentle 5 px bob, a lift of up to 3% of the height during the fade-out, and a 46
        // px rise into place during the pop.
        float cy = cardCY + (float) Math.sin(t * 1.15f) * 5f * scale - height * stage * 0.03f
                + (1f - easeOut(pop)) * 46f * scale;
        RectF card = new RectF(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f);
        float corner = 54f * scale;
        // Alpha grows during the pop and drops to 0 as the stage fades; below 5 the card, shadow
        // and border are all skipped.
        int alpha = (int) (255 * easeOut(pop) * (1f - stage));
        if (alpha <= 4) return;

        //soft shadow behind the card
        overlayPaint.setShader(new RadialGradient(cx, cy, side * 0.66f,
                new int[]{0x78000000, 0x38000000, 0},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // The shadow circle sits 18 px (scaled) lower than the card center, so the card appears
        // lifted.
        c.drawCircle(cx, cy + 18f * scale, side * 0.66f, overlayPaint);
        overlayPaint.setShader(null);

        Path clip = new Path();
        clip.addRoundRect(card, corner, corner, Path.Direction.CW);
        // All photo drawing between save and restore is clipped to the rounded card, which hides
        // the pushed-out parts and the zoom overhang.
        c.save();
        c.clipPath(clip);
        //push to the next photo starts TR seconds before the segment ends
        float tr = clamp((t - (segE[seg] - TR)) / TR);
        // tr runs 0 to 1 over the last TR seconds of the segment: with segE 2.143 the push starts
        // at 1.723 s and is halfway at 1.933 s.
        if (photoA < 0) {
            paint.setColor(withAlpha(0xFFFFFFFF, 26));
            c.drawRect(card, paint);
        } else if (tr <= 0.001f || photoB < 0 || photoB == photoA) {
            // Shown alone before the push begins, when there is no next photo, or when the next
            // segment reuses this photo (for example with only one photo).
            drawPhotoIn(c, card, photoA, kbZoom(seg, p), kbX(seg, p), kbY(seg, p), alpha);
        } else {
            float pu = easeInOut(tr);
            // Even segments push upward and odd ones sideways; the outgoing and incoming photos
            // move by the same offset, so they meet along one seam.
            boolean vertical = seg % 2 == 0;       //matched push: old out / new in, one seam
            if (vertical) {
                c.save(); c.translate(0, -card.height() * pu);
                drawPhotoIn(c, card, photoA, kbZoom(seg, p), kbX(seg, p), kbY(seg, p), alpha);
                c.restore();
                c.save(); c.translate(0, card.height() * (1f - pu));
                // The incoming photo is drawn with its next-segment motion at p = 0, which is
                // exactly where that segment starts, so the cut to it does not jump.
                drawPhotoIn(c, card, photoB, kbZoom(seg + 1, 0f), kbX(seg + 1, 0f), kbY(seg + 1, 0f), alpha);
                c.restore();
            } else {
                c.save(); c.translate(-card.width() * pu, 0);
                drawPhotoIn(c, card, photoA, kbZoom(seg, p), kbX(seg, p), kbY(seg, p), alpha);
                c.restore();
                c.save(); c.translate(card.width() * (1f - pu), 0);
                drawPhotoIn(c, card, photoB, kbZoom(seg + 1, 0f), kbX(seg + 1, 0f), kbY(seg + 1, 0f), alpha);
                c.restore();
            }
        }

        //top sheen
        overlayPaint.setShader(new LinearGradient(0, card.top, 0, card.top + card.height() * 0.5f,
                new int[]{0x22FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        c.drawRect(card, overlayPaint);
        overlayPaint.setShader(null);
        c.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.5f * scale);
        // The border alpha follows the card: 185 at full visibility, scaled by alpha / 255.
        paint.setColor(withAlpha(accent, (int) (185 * (alpha / 255f))));
        c.drawRoundRect(card, corner, corner, paint);
        paint.setStyle(Paint.Style.FILL);

        // With no photos the card shows a faint white fill and this fixed label.
        if (photos.isEmpty()) {
            textPaint.setTypeface(boldFont);
            textPaint.setTextSize(38f * scale);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(0x99FFFFFF);
            drawCentered(c, "صورة المنتج", cx, cy, textPaint);
        }
    }

    private int photoIndex(int seg) {
        // Photos repeat in order when there are more segments than photos; segment 4 with 3 photos
        // shows photo 1, and -1 means there is no photo.
        if (photos.isEmpty()) return -1;
        return seg % photos.size();
    }

    //=== Script mode card: smaller, cross-fades between photos ===
    private void drawScriptCard(Canvas c, float t, float stage, float price) {
        int seg = segIndex(t);
        float p = segP(t, seg);
        int photoA = photoIndex(seg), photoB = photoIndex(seg + 1);
        float pop = clamp(t / 0.55f);
        // Unlike drawCard, there is no price shrink here, and the bob and rise are slightly
        // smaller.
        float side = cardSize * lerp(0.84f, 1.0f, backOut(pop)) * (1f + stage * 0.07f);
        float cx = width / 2f;
        float cy = cardCY + (float) Math.sin(t * 1.15f) * 4f * scale - height * stage * 0.03f
                + (1f - easeOut(pop)) * 40f * scale;
        RectF card = new RectF(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f);
        float corner = 48f * scale;
        int alpha = (int) (255 * easeOut(pop) * (1f - stage));
        if (alpha <= 4) return;

        Path clip = new Path();
        clip.addRoundRect(card, corner, corner, Path.Direction.CW);
        c.save();
        c.clipPath(clip);
        float tr = clamp((t - (segE[seg] - TR)) / TR);
        if (photoA < 0) {
            paint.setColor(withAlpha(0xFFFFFFFF, 26));
            c.drawRect(card, paint);
        } else if (tr <= 0.001f || photoB < 0 || photoB == photoA) {
            drawPhotoIn(c, card, photoA, kbZoom(seg, p), kbX(seg, p), kbY(seg, p), alpha);
        } else {
            float pu = easeInOut(tr);
            // In the cross-fade the two alphas sum to the card's alpha, while the incoming photo
            // settles from 6% extra zoom to where its own segment starts.
            drawPhotoIn(c, card, photoA, kbZoom(seg, p), kbX(seg, p), kbY(seg, p), (int) ((1f - pu) * alpha));
            drawPhotoIn(c, card, photoB, lerp(1.06f, 1f, pu) * kbZoom(seg + 1, 0f), kbX(seg + 1, 0f), kbY(seg + 1, 0f),
                    (int) (alpha * pu));
        }

        //top sheen
        overlayPaint.setShader(new LinearGradient(0, card.top, 0, card.top + card.height() * 0.5f,
                new int[]{0x22FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        c.drawRect(card, overlayPaint);
        overlayPaint.setShader(null);
        c.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f * scale);
        paint.setColor(withAlpha(accent, (int) (alpha / 255f * 170f)));
        c.drawRoundRect(card, corner, corner, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    //Ken-Burns zoom and pan per segment, cycling through four moves
    private float kbZoom(int seg, float p) {
        // The smallest zoom, 1.09, leaves 4.5% of the card on each side beyond the box; at full
        // card size that is more than the largest pan of 2.5% of cardSize, so the photo keeps
        // covering the card. The four cases cycle with seg % 4.
        switch (seg % 4) {
            case 0: return lerp(1.090f, 1.210f, p);  //push in
            case 1: return lerp(1.210f, 1.090f, p);  //pull out
            case 2: return lerp(1.090f, 1.190f, p);  //slow breathe
            default:return lerp(1.190f, 1.090f, p);
        }
    }

    private float kbX(int seg, float p) {
        switch (seg % 4) {
            // Horizontal drift only in the push-in and pull-out cases; the other two drift
            // vertically in kbY.
            case 0: return lerp(-0.025f, 0.025f, p) * cardSize;
            case 1: return lerp(0.025f, -0.025f, p) * cardSize;
            default:return 0f;
        }
    }

    private float kbY(int seg, float p) {
        switch (seg % 4) {
            // Vertical drift pairs with the two "breathe" zoom cases, with its direction reversed
            // between them.
            case 2: return lerp(-0.020f, 0.020f, p) * cardSize;
            case 3: return lerp(0.020f, -0.020f, p) * cardSize;
            default:return 0f;
        }
    }

    /** cubic ease-out. */
    static float easeOut(float x) { x = clamp(x); float v = 1f - x; return 1f - v * v * v; }

    private void drawPhotoIn(Canvas c, RectF box, int index, float zoom, float dx, float dy, int alpha) {
        // Out-of-range indices draw nothing; the box is scaled about its center by zoom and then
        // shifted by dx, dy.
        if (index < 0 || index >= photos.size()) return;
        Bitmap photo = photos.get(index);
        float w = box.width() * zoom, h = box.height() * zoom;
        float cx = box.centerX() + dx, cy = box.centerY() + dy;
        RectF dst = new RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
        paint.setAlpha(Math.max(0, Math.min(255, alpha)));
        paint.setFilterBitmap(true);
        c.drawBitmap(photo, null, dst, paint);
        paint.setAlpha(255);
    }

    //=== Brand (logo or name) + accent rule ===
    private void drawBrand(Canvas c, float t, float stage) {
        // The brand starts 0.05 s in, fades in over 0.5 s and pops over 0.6 s; the 0.05 floor on
        // the pop keeps the scale from reaching zero.
        float bt = t - 0.05f;
        float in = easeOut(clamp(bt / 0.5f));
        float keep = 1f - stage;
        float a = in * keep;
        if (a <= 0.01f) return;
        float pop = Math.max(0.05f, backOut(clamp(bt / 0.6f)));
        if (logo != null) {
            float lh = height * 0.04f;
            // The logo is 4% of the frame height tall, and its width is capped at 42% of the frame
            // width with the height recomputed to keep its aspect; e.g. a 400x100 logo on 1920
            // high gives 76.8 px by 307.2 px. A logo takes priority over the brand text.
            float lw = logo.getWidth() * lh / Math.max(1f, logo.getHeight());
            if (lw > width * 0.42f) { lw = width * 0.42f; lh = logo.getHeight() * lw / Math.max(1f, logo.getWidth()); }
            c.save();
            c.translate(width / 2f, brandY);
            c.scale(pop, pop);
            paint.setAlpha((int) (255 * a));
            paint.setFilterBitmap(true);
            c.drawBitmap(logo, null, new RectF(-lw / 2f, -lh / 2f, lw / 2f, lh / 2f), paint);
            paint.setAlpha(255);
            c.restore();
        } else if (model.brand != null && model.brand.trim().length() > 0) {
            textPaint.setTypeface(boldFont);
            textPaint.setTextSize(34f * scale);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(withAlpha(accent, (int) (240 * a)));
            c.save();
            c.translate(width / 2f, brandY);
            c.scale(pop, pop);
            drawCentered(c, model.brand.trim(), 0, 0, textPaint);
            c.restore();
        }
        // ruleLen is the half-length, so the rule under the brand grows to 26% of the width,
        // starting at 0.28 s.
        float ruleLen = width * 0.13f * easeOut(clamp((t - 0.28f) / 0.55f)) * keep;
        if (ruleLen > 2f) {
            paint.setColor(withAlpha(accent, (int) (a * 150)));
            RectF rule = new RectF(width / 2f - ruleLen, brandY + 26f * scale,
                    width / 2f + ruleLen, brandY + 28.5f * scale);
            c.drawRoundRect(rule, 1.5f * scale, 1.5f * scale, paint);
        }
    }

    //=== Headline + accent bar ===
    private void drawHeadline(Canvas c, float t, float stage, float price) {
        textPaint.setTypeface(heavyFont);
        textPaint.setTextSize(headSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float yShift = -18f * scale * price;   //block drifts up when the price appears
        for (int i = 0; i < headLines.size(); i++) {
            // Lines enter 0.11 s apart, starting at 0.14 s, and each takes 0.5 s; a line that has
            // not started is not drawn at all.
            float lt = clamp((t - (0.14f + i * 0.11f)) / 0.50f);
            if (lt <= 0f) continue;
            float cy = headTop + i * headLineH + headLineH / 2f + yShift;
            enterLine(c, headLines.get(i), width / 2f, cy, lt, headSize, 1f - stage);
        }
        // The accent bar waits for the lines: with two lines it starts at 0.5 s and grows to 264
        // px (scaled) in full width.
        float ruleIn = easeOut(clamp((t - (0.30f + headLines.size() * 0.10f)) / 0.50f)) * (1f - stage);
        paint.setColor(withAlpha(accent, (int) (235 * ruleIn)));
        float ruleLen = 132f * scale * ruleIn;
        if (ruleLen > 1f) {
            RectF rule = new RectF(width / 2f - ruleLen, barY - 11f * scale + yShift,
                    width / 2f + ruleLen, barY + yShift);
            c.drawRoundRect(rule, 5f * scale, 5f * scale, paint);
        }

        if (model.sub != null && model.sub.trim().length() > 0) {
            // The sub line starts at 0.52 s and rises 16 px (scaled) into place while fading in;
            // like the headline it moves with yShift.
            float subIn = clamp((t - 0.52f) / 0.50f);
            textPaint.setTypeface(regularFont);
            textPaint.setTextSize(40f * scale);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(withAlpha(template.sub, (int) (easeOut(subIn) * (1f - stage) * 240)));
            drawCentered(c, model.sub.trim(), width / 2f, subY + yShift + (1f - easeOut(subIn)) * 16f * scale, textPaint);
        }
    }

    //=== Script mode: the current script line as a caption, with a progress bar ===
    private void drawScriptText(Canvas c, float t, float stage) {
        if (slots == null || slots.length == 0) return;
        //current slot: the one containing t, else the one after the last finished slot
        int idx = 0;
        // Picks the slot containing t, otherwise the slot after the last one already finished:
        // with slots [0,2], [2,4], [4,6], t = 4.5 gives 2, and t past 6 stays at the last slot.
        for (int i = 0; i < slots.length; i++) {
            if (t >= slots[i][0] && t < slots[i][1]) { idx = i; break; }
            if (t >= slots[i][1]) idx = Math.min(slots.length - 1, i + 1);
        }
        float t0 = slots[idx][0], t1 = slots[idx][1];
        float lt = t - t0;
        // Entry lasts 0.38 s from the slot start; before the slot starts f is 0 and nothing is
        // drawn.
        float f = clamp(lt / 0.38f);                       //line entry
        // tail rises from 0 to 1 over the slot's last 0.26 s, wiping the line out and fading the
        // progress bar.
        float tail = clamp((t - (t1 - 0.26f)) / 0.26f);   //swipe-out at slot end
        float alpha = 1f - stage;
        if (f <= 0f || alpha <= 0.01f) return;

        textPaint.setTypeface(heavyFont);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float maxW = width * 0.86f;
        float ts = scriptSize;
        List<String> raw = null;
        //shrink the text until the line fits in three rows
        for (int s = 0; s < 4; s++) {
            textPaint.setTextSize(ts);
            List<String> l = wrap(scriptLines.get(idx), textPaint, maxW, 99);
            if (l.size() <= 3) { raw = l; break; }
            // Each failed attempt shrinks the size by 12%: 58, 51.0, 44.9, 39.5 px; if none fits,
            // the size is reduced once more (to about 34.8) and the text is cut to three rows.
            ts *= 0.88f;
        }
        if (raw == null) {
            textPaint.setTextSize(ts);
            raw = wrap(scriptLines.get(idx), textPaint, maxW, 3);
        }
        textPaint.setTextSize(ts);
        final float lineH = ts * 1.32f;
        float totalH = (raw.size() - 1) * lineH;
        // Rows are centered on the midpoint between headTop and headBottom; totalH spans first to
        // last row center, so the block is centered as a whole.
        float top = (headTop + headBottom) / 2f - totalH / 2f;
        for (int i = 0; i < raw.size(); i++) {
            //rows wipe in one after the other
            float reveal = clamp(1.6f * f - 0.22f * i);
            // Row i starts when f passes 0.1375 times i and is full 0.625 later in f, so row 2
            // begins at f = 0.275; each row also rises 24 px (scaled) as it reveals.
            wipeLine(c, raw.get(i), width / 2f, top + i * lineH, reveal, tail, ts, alpha,
                    (1f - easeOut(reveal)) * 24f * scale);
        }

        //slot progress: a faint track and a filled part under the text
        float progress = clamp(lt / Math.max(0.01f, t1 - t0));
        // Track and fill share the same box 22% of the width wide, just above headBottom; the
        // fill's right edge grows with progress through the slot.
        float barW = width * 0.22f;
        float bar = 1f - tail;
        paint.setColor(withAlpha(accent, (int) (60 * alpha * bar)));
        c.drawRoundRect(new RectF(width / 2f - barW / 2f, headBottom - 6f * scale,
                width / 2f + barW / 2f, headBottom - 2f * scale), 2f * scale, 2f * scale, paint);
        paint.setColor(withAlpha(accent, (int) (alpha * 210 * bar)));
        c.drawRoundRect(new RectF(width / 2f - barW / 2f, headBottom - 6f * scale,
                width / 2f - barW / 2f + barW * progress, headBottom - 2f * scale),
                2f * scale, 2f * scale, paint);
    }

    /** draws the part of the line between the hide and reveal fractions,
     *  sweeping from the line's reading side. */
    private void wipeLine(Canvas c, String line, float cx, float cy, float reveal,
                          float hide, float ts, float alpha, float yOff) {
        // Nothing is drawn when the hidden part has reached or passed the revealed part, or when
        // the whole line is hidden.
        if (line == null || line.length() == 0) return;
        float w = textPaint.measureText(line);
        if (w <= 0f) return;
        float half = w / 2f;
        boolean rtl = isRtl(line);
        float in = clamp(reveal);
        float out = clamp(hide);
        if (in <= 0.001f || out >= 0.999f || alpha <= 0.01f) return;
        if (in <= out) return;
        float a1 = rtl ? cx + half - out * w : cx - half + out * w;
        float a2 = rtl ? cx + half - w * in : cx - half + w * in;
        float rev0 = Math.min(a1, a2), rev1 = Math.max(a1, a2);
        c.save();
        // The clip is tall enough for ascenders, descenders and the shadow copy, and moves with
        // yOff so a sliding line stays inside it.
        c.clipRect(rev0, cy - ts * 1.28f + yOff, rev1, cy + ts * 1.08f + yOff);
        int sa = (int) (alpha * 255);
        // Shadow is drawn first, 6 px (scaled) lower at 70% of the text alpha, then the text over
        // it; both are cut by the same clip.
        textPaint.setColor(withAlpha(0x66000000, (int) (sa * 0.7f)));
        drawCentered(c, line, cx, cy + yOff + 6f * scale, textPaint);
        textPaint.setColor(withAlpha(template.text, sa));
        drawCentered(c, line, cx, cy + yOff, textPaint);
        c.restore();
    }

    /** one headline line, animated per the model's text style. */
    private void enterLine(Canvas c, String line, float cx, float cy, float lt, float ts, float stage) {
        // The stage argument here is the remaining visibility (drawHeadline passes 1 - stage), so
        // text alpha is the entry progress times that.
        int ta = (int) (255 * clamp(lt) * stage);
        switch (model.textStyle) {
            case STYLE_POP: {
                float pop = Math.max(0.05f, backOut(lt));       //fully hidden at lt=0 = no flash
                c.save();
                c.translate(cx, cy);
                c.scale(pop, pop);
                shadowText(c, line, 0, 0, ta);
                c.restore();
                break;
            }
            case STYLE_FADE:
                shadowText(c, line, cx, cy + (1f - easeOut(lt)) * 12f * scale, ta);
                break;
            case STYLE_BOUNCE:
                float dy = -(1f - easeOutBounce(lt)) * 110f * scale;
                shadowText(c, line, cx, cy + dy, ta);
                break;
            case STYLE_TYPE: {
                // The typewriter shows floor(lt × length) characters: 10 characters at lt = 0.45
                // gives 4, and nothing is drawn until at least one is due.
                int chars = (int) Math.floor(clamp(lt) * line.length());
                if (chars > 0) shadowText(c, line.substring(0, chars), cx, cy, ta);
                break;
            }
            case STYLE_WIPE:
                // Plain wipe with no hide fraction and no vertical offset; the slide default below
                // adds a 26 px (scaled) settling drop.
                wipeLine(c, line, cx, cy, lt, 0f, ts, stage, 0f);
                break;
            case STYLE_SLIDE:
            default:
                wipeLine(c, line, cx, cy, lt, 0f, ts, stage, (1f - easeOut(lt)) * 26f * scale);
                break;
        }
    }

    private void shadowText(Canvas c, String line, float x, float y, int alpha) {
        // Shared by enterLine and the end card's brand text; the text paint's typeface, size and
        // alignment must already be set by the caller.
        textPaint.setColor(withAlpha(0x66000000, (int) (alpha * 0.7f)));
        drawCentered(c, line, x, y + 6f * scale, textPaint);
        textPaint.setColor(withAlpha(template.text, alpha));
        drawCentered(c, line, x, y, textPaint);
    }

    //=== Price badge ===
    private void drawPrice(Canvas c, float t, float stage) {
        // No price text, a reveal under 1%, or a finished stage fade draws nothing, including the
        // old price.
        String priceTxt = priceText(t);
        if (priceTxt.length() == 0) return;
        float shown = clamp((t - priceT0) / 0.55f);
        if (shown <= 0.01f || stage >= 0.99f) return;
        // backOut overshoots past 1 before settling, giving the pill a pop.
        float s = Math.max(0.05f, backOut(shown));   //floor the scale so it never collapses to zero
        float alpha = 1f - stage;

        textPaint.setTypeface(heavyFont);
        textPaint.setTextSize(84f * scale);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The width is measured on the counting-up text, so the pill widens as the number grows,
        // e.g. from "0" toward "1,299".
        float pillW = textPaint.measureText(priceTxt) + 150f * scale;

        if ((model.priceBefore == null ? "" : model.priceBefore.trim()).length() > 0) {
            String before = model.priceBefore.trim() + " "
                    + (model.currency == null ? "" : model.currency.trim());
            textPaint.setTypeface(boldFont);
            textPaint.setTextSize(42f * scale);
            textPaint.setTextAlign(Paint.Align.CENTER);
            float in = easeOut(clamp((t - priceT0 - 0.12f) / 0.45f)) * alpha;
            textPaint.setColor(withAlpha(template.sub, (int) (215 * in)));
            // The old price sits 4% of the frame height above the pill's top edge; it fades in
            // 0.12 s after the pill starts and is struck through from 0.22 s.
            float by = pillCY - pillH * 0.5f - height * 0.040f;
            drawCentered(c, before, width / 2f, by, textPaint);
            //strike through the old price, sweeping from the reading side
            float bw = textPaint.measureText(before) / 2f;
            float cross = easeOut(clamp((t - priceT0 - 0.22f) / 0.40f));
            if (cross > 0.01f) {
                paint.setColor(withAlpha(template.sub, (int) (in * 230)));
                // The strike grows from the right edge for RTL text and from the left edge
                // otherwise, across the measured width of the old price.
                if (isRtl(before)) {
                    c.drawRect(width / 2f + bw - bw * 2f * cross, by - 1.5f * scale,
                            width / 2f + bw, by + 1.5f * scale, paint);
                } else {
                    c.drawRect(width / 2f - bw, by - 1.5f * scale,
                            width / 2f - bw + bw * 2f * cross, by + 1.5f * scale, paint);
                }
            }
        }

        //soft glow behind the pill
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 2.4f);
        // The glow pulses between 70 and 110 alpha, scaled by the stage fade, about every 2.6 s.
        overlayPaint.setAlpha((int)((70 + pulse * 40)*alpha));
        overlayPaint.setShader(new RadialGradient(width / 2f, pillCY, pillW * 0.58f,
                new int[]{accent, 0x00000000}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(width / 2f, pillCY, pillW * 0.58f, overlayPaint);
        overlayPaint.setShader(null);
        overlayPaint.setAlpha(255);

        c.save();
        c.translate(width / 2f, pillCY);
        // Pill, sheen and text are drawn about the origin after translate and scale, so the pop
        // scales them all around the pill center.
        c.scale(s, s);
        paint.setColor(withAlpha(pillBg, (int) (255 * alpha)));
        RectF pill = new RectF(-pillW / 2f, -pillH / 2f, pillW / 2f, pillH / 2f);
        c.drawRoundRect(pill, pillH / 2f, pillH / 2f, paint);
        //top sheen over the upper half
        overlayPaint.setShader(new LinearGradient(0, -pillH / 2f, 0, 0,
                new int[]{0x33FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        overlayPaint.setAlpha((int) (255 * alpha));
        c.drawRoundRect(new RectF(-pillW / 2f, -pillH / 2f, pillW / 2f, 0), pillH / 2f, pillH / 2f, overlayPaint);
        overlayPaint.setAlpha(255);
        overlayPaint.setShader(null);

        textPaint.setColor(withAlpha(pillFg, (int) (255 * alpha)));
        drawCentered(c, priceTxt, 0, 0, textPaint);
        c.restore();
    }

    //price counts up from 0 after priceT0
    private String priceText(float t) {
        // A blank price gives an empty string, which makes drawPrice skip the badge entirely.
        String raw = model.price == null ? "" : model.price.trim();
        if (raw.length() == 0) return "";
        String cur = model.currency == null ? "" : model.currency.trim();
        double target = parseNum(raw);
        String num;
        if (!Double.isNaN(target)) {
            // The count runs for 0.8 s: a price of 1299 at 0.4 s after priceT0 shows round(649.5)
            // = 650, shown as "650". The result is rounded to a whole number, and text that is not
            // a number is shown as it is.
            long shown = Math.round(target * clamp((t - priceT0) / 0.8f));
            num = formatNum(shown);
        } else {
            num = raw;
        }
        return (num + " " + cur).trim();
    }

    //=== CTA button ===
    private void drawCta(Canvas c, float t, float stage) {
        // No CTA text means no button during the stage; the end card shows a fixed default label
        // instead.
        if (model.cta == null || model.cta.trim().length() == 0) return;
        float shown = clamp((t - ctaT0) / 0.50f);
        float alpha = 1f - stage;
        if (shown <= 0.01f || alpha <= 0.01f) return;
        // Breathing starts 0.4 s after the reveal, scaling the button and label by ±2.2% about
        // every 1.5 s.
        float breathe = t > ctaT0 + 0.4f ? 1f + 0.022f * (float) Math.sin((t - ctaT0) * 4.2f) : 1f;
        float btnW = width * 0.74f * breathe, btnH = ctaH * breathe;
        c.save();
        c.translate(width / 2f, ctaCY);
        c.translate(0, (1f - easeOut(shown)) * 46f * scale);
        c.scale(Math.max(0.05f, backOut(shown)), Math.max(0.05f, backOut(shown)));

        paint.setColor(withAlpha(ctaBg, (int) (255 * alpha)));
        RectF btn = new RectF(-btnW / 2f, -btnH / 2f, btnW / 2f, btnH / 2f);
        float corner = btnH / 2f;
        c.drawRoundRect(btn, corner, corner, paint);

        //periodic sweep highlight
        float sweepPhase = (t - ctaT0) % 2.2f / 2.2f;
        // The highlight runs in the first 34% of each 2.2 s cycle (about 0.75 s), and only once
        // the button is past 60% of its entry; it travels from the left edge to 0.9 button widths
        // beyond it.
        if (sweepPhase < 0.34f && shown > 0.6f) {
            float sx = -btnW * 0.5f + (sweepPhase / 0.34f) * btnW * 1.4f;
            overlayPaint.setShader(new LinearGradient(sx, -btnH, sx + btnW * 0.2f, btnH,
                    new int[]{0x00FFFFFF, 0x4DFFFFFF, 0x00FFFFFF}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            overlayPaint.setAlpha((int)(255 * alpha));
            Path clip = new Path();
            clip.addRoundRect(new RectF(-btnW / 2f, -btnH / 2f, btnW / 2f, btnH / 2f), corner, corner, Path.Direction.CW);
            c.save();
            c.clipPath(clip);
            c.drawRect(-btnW / 2f, -btnH / 2f, btnW / 2f, btnH / 2f, overlayPaint);
            c.restore();
            overlayPaint.setAlpha(255);
            overlayPaint.setShader(null);
        }

        textPaint.setTypeface(boldFont);
        textPaint.setTextSize(46f * scale * breathe);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(withAlpha(ctaFg, (int) (255 * alpha)));
        drawCentered(c, model.cta.trim(), 0, 0, textPaint);
        c.restore();
    }

    //=== Footer (handle) ===
    private void drawFooter(Canvas c, float t, float stage) {
        if (model.handle == null || model.handle.trim().length() == 0) return;
        // The handle fades in from 1.2 s over 0.5 s, at most 160 alpha, and fades out with the
        // stage.
        float shown = easeOut(clamp((t - 1.20f) / 0.5f)) * (1f - stage);
        if (shown <= 0.01f) return;
        textPaint.setTypeface(regularFont);
        textPaint.setTextSize(30f * scale);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(withAlpha(template.sub, (int) (shown * 160)));
        drawCentered(c, model.handle.trim(), width / 2f, footY, textPaint);
    }

    //=== END card ===
    private void drawEndCard(Canvas c, float t, float u) {
        // During the first 45% of the end card the gradient layer and a 190-alpha black fill cover
        // the fading stage; from then on they hide it completely.
        float cover = clamp(u / 0.45f);
        blitFull(c, bg, (int) (255 * cover));
        paint.setColor(withAlpha(0xFF000000, (int) (190 * cover)));
        c.drawRect(0, 0, width, height, paint);

        // Content enters after u passes 0.12; the rule, CTA and handle follow at 0.34, 0.42 and
        // 0.55, each over about 0.4 to 0.55 of u.
        float in = easeOut(clamp((u - 0.12f) / 0.55f));
        if (in <= 0.001f) return;

        //centered glow
        float pulse = 0.6f + 0.4f * (float) Math.sin((t - endT0) * 1.6f);
        overlayPaint.setAlpha((int) (85 * in * pulse));
        overlayPaint.setShader(new RadialGradient(width / 2f, height * 0.46f, width * 0.58f,
                new int[]{accent, 0x00000000}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(width / 2f, height * 0.46f, width * 0.58f, overlayPaint);
        overlayPaint.setAlpha(255);
        overlayPaint.setShader(null);

        // Scales from 72% up to full size with an overshoot from backOut.
        float scl = lerp(0.72f, 1f, backOut(in));
        float cy = height * 0.46f;

        if (logo != null) {
            // The end-card logo is 8.5% of the height tall, and its width is capped at 66% of the
            // width with the height rescaled to match.
            float lh = height * 0.085f;
            float lw = lh * logo.getWidth() / Math.max(1f, logo.getHeight());
            if (lw > width * 0.66f) { lw = width * 0.66f; lh = lw * logo.getHeight() / Math.max(1f, logo.getWidth()); }
            c.save();
            c.translate(width / 2f, cy);
            c.scale(scl, scl);
            paint.setAlpha((int) (255 * in));
            paint.setFilterBitmap(true);
            c.drawBitmap(logo, null, new RectF(-lw / 2f, -lh / 2f, lw / 2f, lh / 2f), paint);
            paint.setAlpha(255);
            c.restore();
        } else if (model.brand != null && model.brand.trim().length() > 0) {
            textPaint.setTypeface(heavyFont);
            textPaint.setTextSize(104f * scale);
            textPaint.setTextAlign(Paint.Align.CENTER);
            c.save();
            c.translate(width / 2f, cy);
            c.scale(scl, scl);
            shadowText(c, model.brand.trim(), 0, 0, (int) (255 * in));
            c.restore();
        }

        float ruleIn = easeOut(clamp((u - 0.34f) / 0.40f));
        float ruleW = width * 0.20f * ruleIn;
        if (ruleW > 2f) {
            paint.setColor(withAlpha(accent, (int) (200 * in)));
            RectF r = new RectF(width / 2f - ruleW, cy + height * 0.062f,
                    width / 2f + ruleW, cy + height * 0.062f + 3f * scale);
            c.drawRoundRect(r, 2f * scale, 2f * scale, paint);
        }

        // A blank CTA falls back to a fixed label, so the end card always shows one.
        String cta = model.cta != null && model.cta.trim().length() > 0 ? model.cta.trim() : "اطلب الآن";
        float ctaIn = easeOut(clamp((u - 0.42f) / 0.45f));
        if (ctaIn > 0.01f) {
            textPaint.setTypeface(boldFont);
            textPaint.setTextSize(52f * scale);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(withAlpha(template.text, (int) (240 * ctaIn)));
            drawCentered(c, cta, width / 2f, cy + height * 0.125f + (1f - ctaIn) * 18f * scale, textPaint);
        }

        if (model.handle != null && model.handle.trim().length() > 0) {
            float hIn = easeOut(clamp((u - 0.55f) / 0.45f));
            if (hIn > 0.01f) {
                textPaint.setTypeface(regularFont);
                textPaint.setTextSize(32f * scale);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(withAlpha(template.sub, (int) (hIn * 190)));
                drawCentered(c, model.handle.trim(), width / 2f, cy + height * 0.185f, textPaint);
            }
        }
    }

    //=== HELPERS ===

    //true if the first strong letter is Hebrew/Arabic; Latin makes it false
    static boolean isRtl(String s) {
        // Characters from U+0590 to U+08FF count as RTL; digits, spaces and punctuation are
        // skipped. Null, or text with no letter from either group, counts as RTL.
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= 0x0590 && ch <= 0x08FF) return true;
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) return false;
        }
        return true;
    }

    private static void drawCentered(Canvas c, String s, float cx, float cy, Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // Moves the baseline so the glyph box is centered on cy: ascent -80 and descent 20 give a
        // baseline at cy + 30.
        c.drawText(s, cx, cy - (fm.ascent + fm.descent) / 2f, p);
    }

    static int withAlpha(int color, float a) {
        // Clamps a to 0..255 before placing it in the top byte, keeping the color's RGB.
        return color & 0x00FFFFFF | (int) Math.max(0f, Math.min(255f, a)) << 24;
    }

    static float easeIn(float v) { v = clamp(v); return v * v * v; }
    static float easeInOut(float v) { v = clamp(v); return v < 0.5f ? 4f * v * v * v : 1f - (float) Math.pow(-2f * v + 2f, 3) / 2f; }
    /**
     * Starts at 0 and ends at 1 but overshoots to about 1.1 near v = 0.6, which gives the
     * pop-and-settle motion.
     */
    static float backOut(float v) { v = clamp(v) - 1f; return 1f + 2.70158f * v * v * v + 1.70158f * v * v; }
    /**
     * Four falling parabolas give three shrinking bounces before landing at exactly 1 when v = 1.
     */
    static float easeOutBounce(float v) {
        v = clamp(v);
        if (v < 1f / 2.75f) return 7.5625f * v * v;
        if (v < 2f / 2.75f) { v -= 1.5f / 2.75f; return 7.5625f * v * v + 0.75f; }
        if (v < 2.5f / 2.75f) { v -= 2.25f / 2.75f; return 7.5625f * v * v + 0.9375f; }
        v -= 2.625f / 2.75f; return 7.5625f * v * v + 0.984375f;
    }
    static float clamp(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    static float lerp(float a, float b, float f) { return a + (b - a) * f; }

    //dark text on light colors, white on dark ones
    static int onColor(int color) {
        // Uses weighted luma: pure yellow gives about 0.886 and gets near-black text, while pure
        // red gives 0.299 and gets white.
        double luma = ((color >> 16 & 0xFF) * 0.299 + (color >> 8 & 0xFF) * 0.587 + (color & 0xFF) * 0.114) / 255.0;
        return luma > 0.62 ? 0xFF111111 : 0xFFFFFFFF;
    }

    /**
     * Keeps only the low 8 bits of a, so callers pass alphas already within 0..255.
     */
    static int withAlpha(int color, int a) { return (a & 0xFF) << 24 | (color & 0x00FFFFFF); }

    //=== Text wrap / number parsing / formatting ===
    private static List<String> wrap(String text, Paint p, float maxW, int maxLines) {
        // Greedy word wrap on whitespace; a blank or null text gives an empty list.
        List<String> lines = new ArrayList<>();
        String t = text == null ? "" : text.trim();
        if (t.length() == 0) return lines;
        String[] words = t.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            String next = line.length() == 0 ? w : line + " " + w;
            // A single word wider than maxW still becomes its own line rather than being split.
            if (p.measureText(next) <= maxW || line.length() == 0) {
                line.setLength(0);
                line.append(next);
            } else {
                lines.add(line.toString());
                line.setLength(0);
                line.append(w);
            }
        }
        // Lines past maxLines are dropped, the unfinished last line included, so at most maxLines
        // lines come back.
        if (lines.size() < maxLines && line.length() > 0) lines.add(line.toString());
        if (lines.size() > maxLines) lines = lines.subList(0, maxLines);
        return lines;
    }

    /** Western, Arabic-Indic and Extended Arabic-Indic digits -> double, ignoring commas and other characters */
    public static double parseNum(String s) {
        // Non-digit characters other than dots and commas are dropped, so "١٢٩٩ EGP" and "1,299"
        // both give 1299.0; a string with no digits gives NaN.
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x0660 && c <= 0x0669) d.append((char) ('0' + (c - 0x0660)));
            else if (c >= 0x06F0 && c <= 0x06F9) d.append((char) ('0' + (c - 0x06F0)));
            else if (c >= '0' && c <= '9') d.append(c);
            else if (c == '.' || c == ',') d.append(c);
        }
        // Commas are treated as thousands separators and removed; a leftover like "1.2.3" does not
        // parse and gives NaN.
        String clean = d.toString().replace(",", "");
        if (clean.length() == 0) return Double.NaN;
        try { return Double.parseDouble(clean); } catch (Exception ex) { return Double.NaN; }
    }

    /** 1299 -> "1,299", with Western digits */
    public static String formatNum(long n) {
        // Inserts a comma after every third digit counted from the right, e.g. 1234567 becomes
        // "1,234,567"; numbers under 1000 are returned unchanged.
        String raw = Long.toString(n);
        StringBuilder out = new StringBuilder();
        int count = 0;
        for (int i = raw.length() - 1; i >= 0; i--) {
            out.append(raw.charAt(i));
            count++;
            if (count % 3 == 0 && i > 0) out.append(',');
        }
        return out.reverse().toString();
    }
}
