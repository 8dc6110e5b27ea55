/*
 * Builds vector icons tinted to one colour and wraps them in views: get() produces the tinted
 * drawable, view() puts it in a square ImageView sized in dp and hidden from accessibility, and
 * badge() centres such a view on a rounded background.
 */
package com.example.placoplatre;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Icônes vectorielles (res/drawable), rendues tintées dans la couleur demandée.
 */
public final class Icons {

    private Icons() {}

    /** Icône tintée. */
    public static Drawable get(Context c, int resId, int color) {
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // uses of the same resource.
        Drawable d = c.getDrawable(resId).mutate();
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return d;
    }

    /** Vue d'icône carrée de taille dp. */
    public static ImageView view(Context c, int resId, int color, int sizeDp) {
        ImageView iv = new ImageView(c);
        iv.setImageDrawable(get(c, resId, color));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        iv.setLayoutParams(new android.widget.FrameLayout.LayoutParams(Theme.dp(c, sizeDp), Theme.dp(c, sizeDp)));
        return iv;
    }

    /** Icône centrée dans un fond arrondi. */
    public static android.widget.FrameLayout badge(Context c, int resId, int fg, int bg, int sizeDp, int iconDp) {
        android.widget.FrameLayout f = new android.widget.FrameLayout(c);
        // The radius is half of sizeDp in pixels, so a badge laid out sizeDp square renders as a
        // circle, e.g. 40 dp gives radius 20 dp.
        f.setBackground(Theme.fill(bg, Theme.dp(c, sizeDp) / 2));
        ImageView iv = view(c, resId, fg, iconDp);
        // Replaces the params set by view() to add CENTER gravity; otherwise the icon sits at the
        // top-left.
        iv.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                Theme.dp(c, iconDp), Theme.dp(c, iconDp), android.view.Gravity.CENTER));
        f.addView(iv);
        return f;
    }
}
