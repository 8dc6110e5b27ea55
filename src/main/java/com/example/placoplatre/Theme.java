package com.example.placoplatre;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

/**
 * Thème. Les couleurs ne sont pas constantes : elles suivent le mode (clair/sombre/auto) et la couleur
 * d'accentuation, chaque couleur d'accent ayant deux teintes de dégradé et une couleur de texte en dessus.
 * Les couleurs se lisent dans les champs (Theme.BG, Theme.ACCENT, Theme.G1...), que init() remplit.
 */
public final class Theme {

    private Theme() {}

    /** Accents [g1, g2, on, accent en sombre, texte d'accent en clair], en ARGB. Ordre = réglage. */
    private static final int[][] ACCENTS = {
        {0xFF1F66F2, 0xFF4B2BEA, 0xFFFFFFFF, 0xFF8DB4FF, 0xFF1D4FD8},   /* Bleu (défaut) */
        {0xFFE7C77A, 0xFFB88A2E, 0xFF1A1405, 0xFFE0BC6A, 0xFF7F5B0C},   /* Or / Champagne */
        {0xFF34D399, 0xFF10B981, 0xFF04210F, 0xFF34D399, 0xFF046548},   /* Vert */
        {0xFF7C4DFF, 0xFF5B2FD6, 0xFFFFFFFF, 0xFFB9A0FF, 0xFF5B2FD6},   /* Violet */
        {0xFFE11D48, 0xFFBE123C, 0xFFFFFFFF, 0xFFFF7A98, 0xFFBE123C},   /* Rouge */
        {0xFFFDBA74, 0xFFF97316, 0xFF2A1100, 0xFFFB923C, 0xFF9A3F08},   /* Orange */
    };

    public static int accentCount() { return ACCENTS.length; }
    /** Couleur 1 du dégradé de cet accent. Disponible avant init() (pour la pastille du réglage). */
    public static int swatchG1(int accent) { return ACCENTS[accent][0]; }
    /** Couleur 2 du dégradé de cet accent. Pour la pastille du réglage, avant init(). */
    public static int swatchG2(int accent) { return ACCENTS[accent][1]; }
    /** Couleur du texte/icône en dessus de l'accent (aussi la 3e couleur de la pastille). Avant init(). */
    public static int swatchOn(int accent) { return ACCENTS[accent][2]; }

    /* État courant, rempli par init(). */
    public static boolean dark = true;
    /**
     * These are zero (fully transparent) until init() runs. Drawables built earlier keep the
     * values they were built with, so views must be rebuilt after init() is called again.
     */
    public static int BG, SURFACE, SURFACE_ALT, TEXT, TEXT_DIM, DIVIDER;
    public static int ACCENT, ACCENT_TEXT, G1, G2, ON_ACCENT;
    public static int SUCCESS, DANGER, TRACK_OFF, THUMB_OFF;

    /** @param themeMode 0 système, 1 clair, 2 sombre. @param accent index de la couleur d'accentuation. */
    public static void init(Context c, int themeMode, int accent) {
        int mask = c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        boolean d;
        // Mode 2 forces dark and mode 0 follows the system night flag. Any other value, including
        // 1, gives light.
        if (themeMode == 2) d = true;
        else if (themeMode == 0) d = (mask == android.content.res.Configuration.UI_MODE_NIGHT_YES);
        else d = false;
        dark = d;
        // An out-of-range index falls back to the first accent.
        int a = (accent < 0 || accent >= ACCENTS.length) ? 0 : accent;
        int[] ac = ACCENTS[a];
        G1             = ac[0];
        G2             = ac[1];
        ON_ACCENT      = ac[2];
        if (d) {
            BG = 0xFF0E0F12; SURFACE = 0xFF17181C; SURFACE_ALT = 0xFF23252A;
            TEXT = 0xFFF2F3F5; TEXT_DIM = 0xFFA2A6AE; ACCENT_TEXT = ac[3]; ACCENT = ac[3];
            SUCCESS = 0xFF4ADE9C; DANGER = 0xFFFF7A85; DIVIDER = 0xFF2A2C32;
            TRACK_OFF = 0xFF3A3C44; THUMB_OFF = 0xFF8E929B;
        } else {
            BG = 0xFFF4F6FA; SURFACE = 0xFFFFFFFF; SURFACE_ALT = 0xFFECEFF5;
            // In light mode, ACCENT takes the second gradient color, while ACCENT_TEXT uses its
            // own column.
            TEXT = 0xFF14161B; TEXT_DIM = 0xFF5E6471; ACCENT = ac[1]; ACCENT_TEXT = ac[4];
            SUCCESS = 0xFF0E7A4F; DANGER = 0xFFC62839; DIVIDER = 0xFFE1E5EC;
            TRACK_OFF = 0xFFCDD2DC; THUMB_OFF = 0xFFFFFFFF;
        }
    }

    public static int dp(Context c, int v) {
        // Adding 0.5 rounds to the nearest pixel for positive values. For example, 3 dp at density
        // 2.625 is 7.875, giving 8 px.
        return (int) (v * c.getResources().getDisplayMetrics().density + .5f);
    }
    public static float dpf(Context c, float v) {
        // No rounding here, unlike dp().
        return v * c.getResources().getDisplayMetrics().density;
    }
    public static float sp(Context c, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, c.getResources().getDisplayMetrics());
    }

    /** Même couleur, autre alpha (0 à 255). */
    public static int alpha(int color, int a) { return (color & 0x00FFFFFF) | (a << 24); }

    /** Mélange t (0..1) entre deux ARGB. */
    public static int blend(int c1, int c2, float t) {
        int a1 = (c1 >>> 24) & 0xFF, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int a2 = (c2 >>> 24) & 0xFF, r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        // t is expected in 0..1; outside that range, channels leave 0..255 and spill into their
        // neighbours. Results truncate, so 0x00 and 0xFF at t = 0.5 give 0x7F.
        int a = (int)(a1 + (a2 - a1) * t), r = (int)(r1 + (r2 - r1) * t);
        int g = (int)(g1 + (g2 - g1) * t), b = (int)(b1 + (b2 - b1) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Remplissage plat avec rayon. */
    public static GradientDrawable fill(int color, int radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    /** Bord + remplissage. */
    public static GradientDrawable stroke(int fill, int stroke, int widthPx, int radiusPx) {
        GradientDrawable d = fill(fill, radiusPx);
        d.setStroke(widthPx, stroke);
        return d;
    }

    /** Dégradé horizontal de G1 vers G2. */
    public static GradientDrawable gradient(int radiusPx) {
        // Reads G1 and G2 at call time, so both are zero before init().
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{G1, G2});
        d.setCornerRadius(radiusPx);
        return d;
    }

    /** Ripple teinté de la couleur donnée, limité à un masque arrondi. */
    public static android.graphics.drawable.Drawable ripple(int overlay, int radiusPx) {
        // The overlay's own alpha is replaced by 0x33, about 20%.
        int oa = alpha(overlay, 0x33);
        return new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(oa), null, fill(0xFFFFFFFF, radiusPx));
    }

    public static android.graphics.drawable.Drawable rippleOver(android.graphics.drawable.Drawable content,
                                                                int overlay, int radiusPx) {
        int oa = alpha(overlay, 0x33);
        return new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(oa), content, fill(0xFFFFFFFF, radiusPx));
    }

    public static android.graphics.drawable.Drawable inset(android.graphics.drawable.Drawable d, int px) {
        return new android.graphics.drawable.InsetDrawable(d, px);
    }

    /** Coins arrondis sur une vue, par découpe du contour. */
    public static void round(android.view.View v, final int radiusPx) {
        v.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(android.view.View view, android.graphics.Outline out) {
                out.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
            }
        });
        // Without clipping, the outline shapes only the shadow, not the content.
        v.setClipToOutline(true);
    }

    /** Petit rebond au toucher (échelle 0.97 pendant l'appui). */
    public static void pressable(final android.view.View v) {
        // This replaces any touch listener already set on the view.
        v.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override public boolean onTouch(android.view.View view, android.view.MotionEvent e) {
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(.97f).scaleY(.97f).setDuration(90).start();
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        view.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                        break;
                }
                // Returning false leaves the event to the view, so clicks and the ripple still
                // happen.
                return false;
            }
        });
    }
}
