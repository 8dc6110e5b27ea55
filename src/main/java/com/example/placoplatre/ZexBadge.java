package com.example.placoplatre;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * An animated "built by" badge.
 *
 * Renders the wordmark from cropped raster pieces (see the zex_* drawables),
 * each placed at its native pixel offset in the artwork.
 *
 * The entrance animation runs from {@link #play}. The whole badge opens the
 * maker's site on tap.
 *
 *  - entrance style EMERGE / WIPE / RISE / ZOOM
 *  - the mark, the wordmark and the slash share an accent gradient tint; the
 *    two sub-labels get solid tints
 *  - layout direction is forced LTR, so the pieces (authored left-to-right at
 *    native pixel offsets) never mirror in an Arabic / RTL UI.
 */
public final class ZexBadge extends View {

    /** Entrance style: EMERGE / WIPE / RISE / ZOOM. */
    public static final int STYLE_EMERGE = 0;
    /**
     * Any value other than these is drawn like WIPE inside piece() and shows the mark at full
     * alpha.
     */
    public static final int STYLE_WIPE   = 1;
    public static final int STYLE_RISE   = 2;
    public static final int STYLE_ZOOM   = 3;

    // Native wordmark artwork size (the emitted drawable bounds, in px).
    private static final float BADGE_W = 1351f, BADGE_H = 297f;
    // Each piece's ORIGINAL left (x) / top (y) from the authored artwork.
    private static final float MARK_W = 531f;
    /**
     * All offsets are in artwork pixels and are multiplied by scale when drawn.
     */
    private static final float DIV_X = 564f, DIV_Y = 22f;
    private static final float BUILT_X = 638f, BUILT_Y = 36f;
    private static final float ZEX_X = 633f, ZEX_Y = 113f;
    private static final float STUDIO_X = 888f, STUDIO_Y = 113f;
    private static final float ORIGIN_X = 330f;

    private final Bitmap mark, div, built, zex, studio;
    private final Paint pMark = newPaint(), pDiv = newPaint(), pBuilt = newPaint();
    private final Paint pZex = newPaint(), pStudio = newPaint();
    private final RectF dst = new RectF();

    private final float scale;   // artwork px -> screen px
    private float progress = 0f; // 0..1
    private ValueAnimator anim;
    private final int style;

    private static Paint newPaint() { return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); }

    /**
     * @param sizeDp      the wordmark height in dp (width follows from the aspect ratio)
     * @param style       ZexBadge.STYLE_EMERGE / WIPE / RISE / ZOOM
     * @param textColor   the "built" sub-label tint
     * @param studioColor the "studio" sub-label tint
     * @param strokeLt    the light end of the accent gradient
     * @param strokeDk    the dark end of the accent gradient
     */
    public ZexBadge(Context ctx, int sizeDp, int style, int textColor, int studioColor, int strokeLt, int strokeDk) {
        super(ctx);
        this.style = style;
        mark = load(ctx, "zex_mark");
        div = load(ctx, "zex_div");
        built = load(ctx, "zex_built");
        zex = load(ctx, "zex_zex");
        studio = load(ctx, "zex_studio");
        // Maps the 297 px artwork height to sizeDp, e.g. 40 dp at density 2 → 80 / 297 ≈ 0.269.
        scale = sizeDp * ctx.getResources().getDisplayMetrics().density / BADGE_H;

        // ---- palette-derived tints ------------------------------------
        // the two sub-labels: solid replacement
        pBuilt.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN));
        pStudio.setColorFilter(new PorterDuffColorFilter(studioColor, PorterDuff.Mode.SRC_IN));

        // the mark + the wordmark + the slash follow the accent light/dark pair
        int aDeep = blend(strokeDk, 0xFF000000, 0.20f);
        int aLight = blend(strokeLt, 0xFFFFFFFF, 0.25f);
        ColorMatrixColorFilter accent = accentFilter(aDeep, aLight);
        pMark.setColorFilter(accent);
        pDiv.setColorFilter(accent);
        pZex.setColorFilter(accent);

        // The badge always reads left->right (pieces are placed at native px
        // offsets), so force LTR.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        setContentDescription("Built by Acme Works");
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // If no activity can handle the view intent, the tap does nothing.
                try {
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://badge-site.example"));
                    // NEW_TASK lets the start work when the view's context is not an Activity.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(in);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private static Bitmap load(Context c, String name) {
        int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false; // keep native pixel width for a logical-size render
        return BitmapFactory.decodeResource(c.getResources(), id, o);
    }

    /* ================= pure colour helpers (unit-testable) ================ */

    /** Linear RGB blend toward {@code to} by {@code t} in [0,1]. The result is always opaque. */
    public static int blend(int from, int to, float t) {
        // Input alphas are ignored; e.g. r = 100 toward 200 at t = 0.25 → 125, with the float
        // truncated back to int.
        int a = 0xFF, r = (from >> 16) & 0xFF, g = (from >> 8) & 0xFF, b = from & 0xFF;
        r += (((to >> 16) & 0xFF) - r) * t;
        g += (((to >> 8) & 0xFF) - g) * t;
        b += ((to & 0xFF) - b) * t;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * A ColorMatrix that recolours a near-WHITE glyph (the mark, the wordmark,
     * the slash) along the dark -> light accent axis: it maps the source red
     * channel black..white onto {@code dark}..{@code light} and passes the
     * source alpha through, so the antialiased stroke edges are preserved.
     */
    private static ColorMatrixColorFilter accentFilter(int darkRGB, int lightRGB) {
        // Each output channel is driven by the source red only: red 0 gives dark, 255 gives light,
        // and alpha is copied through.
        float r0 = (darkRGB >> 16) & 0xFF, g0 = (darkRGB >> 8) & 0xFF, b0 = darkRGB & 0xFF;
        float r1 = (lightRGB >> 16) & 0xFF, g1 = (lightRGB >> 8) & 0xFF, b1 = lightRGB & 0xFF;
        ColorMatrix cm = new ColorMatrix(new float[]{
                (r1 - r0) / 255f, 0, 0, 0, r0,
                (g1 - g0) / 255f, 0, 0, 0, g0,
                (b1 - b0) / 255f, 0, 0, 0, b0,
                0, 0, 0, 1, 0
        });
        return new ColorMatrixColorFilter(cm);
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // pad the height so a scaled-up mark is not clipped
        int h = (int) Math.ceil(BADGE_H * scale * 1.10f);
        // small horizontal slack
        int w = (int) Math.ceil(BADGE_W * scale) + 2;
        setMeasuredDimension(w, h);
    }

    public void setProgress(float p) { progress = p; invalidate(); }

    /** Run once from start; safe to re-call (cancels the previous run). */
    public void play(long startDelayMs) {
        if (anim != null) anim.cancel();
        // Resets to frame zero so the start delay shows the initial state rather than the last
        // frame of a previous run.
        setProgress(0f);
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setStartDelay(startDelayMs);
        anim.setDuration(1300);
        anim.setInterpolator(new DecelerateInterpolator(1.2f));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) { setProgress((Float) a.getAnimatedValue()); }
        });
        anim.start();
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the animator from invalidating a detached view.
        if (anim != null) anim.cancel();
        super.onDetachedFromWindow();
    }

    private static float ease(float t, float delay) {
        // delay must stay below 1 or this divides by zero; e.g. delay 0.22 at t = 0.61 → u = 0.5 →
        // 0.75.
        float u = (t - delay) / (1f - delay);
        if (u < 0f) u = 0f; else if (u > 1f) u = 1f;
        return 1f - (1f - u) * (1f - u); // easeOutQuad
    }

    /**
     * Draw one piece. {@code bx,by} are the piece's ORIGINAL top-left in design
     * coords. The entrance animates per {@link #style}. The reveal clip (applied
     * around the pieces) handles the horizontal wipe; here we handle position,
     * vertical rise, alpha, and the center-zoom.
     */
    private void piece(Canvas c, Bitmap b, Paint p, float bx, float by, float delay, float alignX, float topPx) {
        // In WIPE every piece shows fully once progress leaves 0; the clip in onDraw does the
        // reveal.
        float t = (style == STYLE_WIPE) ? (progress > 0f ? 1f : 0f) : ease(progress, delay);
        if (t <= 0f) return;

        float dx0 = bx, sc = 1f, up = 0f, alpha = t;
        if (style == STYLE_EMERGE) {
            // the piece slides out from the mark's own spot
            dx0 = ORIGIN_X + (bx - ORIGIN_X) * t;
            // Fully opaque once t reaches about 0.67.
            alpha = Math.min(1f, t * 1.5f);
        } else if (style == STYLE_RISE) {
            // each line rises up into its slot from below
            up = 50f * (1f - t);
        } else if (style == STYLE_ZOOM) {
            // scale-in from 0.6 (+alpha), anchored at the piece's centre
            sc = 0.6f + t * 0.4f;
        } else {
            alpha = 1f;
        }
        p.setAlpha((int) (alpha * 255));

        float w = b.getWidth() * scale, h = b.getHeight() * scale;
        float left = alignX + dx0 * scale;
        float top = topPx + (by + up) * scale;
        dst.set(left, top, left + w, top + h);

        // Skips save/restore when no scaling applies.
        if (sc != 1f) {
            c.save();
            c.scale(sc, sc, left + w / 2f, top + h / 2f);
            c.drawBitmap(b, null, dst, p);
            c.restore();
        } else {
            c.drawBitmap(b, null, dst, p);
        }
    }

    @Override protected void onDraw(Canvas c) {
        final float p = progress;
        float wordmarkW = BADGE_W * scale;
        float alignX = (getWidth() - wordmarkW) / 2f;
        float topPx = (getHeight() - BADGE_H * scale) / 2f;

        c.save();
        if (style == STYLE_EMERGE) {
            // Hides everything left of artwork x = 500, so pieces sliding out from x = 330 only
            // appear past that line.
            float wordLeft = alignX + 500f * scale;
            c.clipRect(wordLeft, 0, getWidth(), getHeight());
        } else if (style == STYLE_WIPE) {
            float mr = ease(p, 0.10f);
            // 477.9 + 873.1 = 1351 = BADGE_W, so at mr = 1 the clip reaches the artwork's right
            // edge.
            float cw = alignX + (477.9f + 873.1f * mr) * scale + 1; // +1 tolerates FP rounding
            c.clipRect(alignX + 477.9f * scale, 0, cw, getHeight());
        }
        // Delays of 0, 0.12, 0.22 and 0.34 stagger the pieces left to right and top to bottom.
        piece(c, div, pDiv, DIV_X, DIV_Y, 0f, alignX, topPx);
        piece(c, built, pBuilt, BUILT_X, BUILT_Y, 0.12f, alignX, topPx);
        piece(c, zex, pZex, ZEX_X, ZEX_Y, 0.22f, alignX, topPx);
        piece(c, studio, pStudio, STUDIO_X, STUDIO_Y, 0.34f, alignX, topPx);
        // Restored before the mark so the reveal clip never cuts it.
        c.restore();

        // mark — its own per-style entrance, drawn after (above) the wordmark
        float ms = 1f, ma = 1f;
        if (style == STYLE_EMERGE) {
            float t = Math.min(1f, p * 1.4f);
            // A swell peaking at 1.06 when p ≈ 0.36 and back to 1 by p ≈ 0.71.
            ms = 1f + 0.06f * (float) Math.sin(t * Math.PI);
        } else if (style == STYLE_WIPE) {
            // The mark fades in over the first 20% of progress.
            ma = Math.min(1f, p * 5f);
        } else if (style == STYLE_RISE) {
            float pm = Math.min(1f, p / 0.40f);
            // Grows from 0.7 to 1.0 over the first 40%; the sine term only lifts the middle, e.g.
            // 0.93 at pm = 0.5.
            ms = 0.7f + 0.3f * pm + 0.08f * (float) Math.sin(pm * Math.PI);
            ma = Math.min(1f, p * 4f);
        } else if (style == STYLE_ZOOM) {
            // The mark fades and zooms in over the first half of progress.
            float pm = Math.min(1f, p / 0.5f);
            ma = pm;
            ms = 0.6f + 0.4f * pm; // linear scale-in from 0.6
        }
        pMark.setAlpha((int) (ma * 255));
        c.save();
        // Scales about the mark's centre so it grows in place.
        c.scale(ms, ms, alignX + MARK_W * scale / 2f, topPx + BADGE_H * scale / 2f);
        dst.set(alignX, topPx, alignX + MARK_W * scale, topPx + BADGE_H * scale);
        c.drawBitmap(mark, null, dst, pMark);
        c.restore();
    }
}
