/*
 * Decodes drawables looked up by name, downsampled by powers of two toward a pixel width, and
 * keeps them in one shared LRU cache sized in bitmap bytes. view() goes through load() and wraps
 * the result in a centre-cropped ImageView with optional rounded clipping. drop() evicts with the
 * same name@width key, so it needs the width that was loaded.
 */
package com.example.placoplatre;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

/**
 * Chargement et cache des photos. Les bitmaps déjà chargés restent en cache pour s'afficher
 * quasi tout de suite.
 */
public final class Img {

    private Img() {}

    /** 24 Mo, mesurés en octets de bitmap. */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** Charge une image déjà échantillonnée à la largeur demandée, en cache. */
    public static Bitmap load(Context c, String name, int maxWpx) {
        // The width is part of the key, so one image loaded at two widths makes two entries.
        String key = name + "@" + maxWpx;
        Bitmap hit = CACHE.get(key);
        if (hit != null) return hit;
        int resId = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
        if (resId == 0) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This bounds-only pass fills outWidth without allocating pixels; inScaled false keeps
            // the file's raw size rather than a density-scaled one.
            o.inJustDecodeBounds = true;
            o.inScaled = false;
            BitmapFactory.decodeResource(c.getResources(), resId, o);
            int sample = 1;
            while (o.outWidth / (sample * 2) >= maxWpx) sample *= 2;
            o.inJustDecodeBounds = false;
            o.inSampleSize = sample;
            Bitmap b = BitmapFactory.decodeResource(c.getResources(), resId, o);
            if (b != null) CACHE.put(key, b);
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    public static void drop(String name, int maxWpx) {
        CACHE.remove(name + "@" + maxWpx);
    }

    /** Image recadrée au centre, avec coins arrondis si cornerDp > 0. */
    public static ImageView view(Context c, String name, int maxWpx, int cornerDp) {
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        Bitmap b = load(c, name, maxWpx);
        if (b != null) iv.setImageBitmap(b);
        if (cornerDp > 0) {
            final float r = Theme.dp(c, cornerDp);
            iv.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(View view, android.graphics.Outline out) {
                    // The outline is rebuilt from the current size, so rounding follows layout
                    // changes.
                    out.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
                }
            });
            iv.setClipToOutline(true);
        }
        return iv;
    }
}
