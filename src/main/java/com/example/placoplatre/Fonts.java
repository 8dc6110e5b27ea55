package com.example.placoplatre;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Police Cairo, incluse dans res/raw. Elle est copiée une fois en cache pour que
 * {@link Typeface#createFromFile} trouve un vrai fichier. En cas d'échec, repli sur la police système.
 */
public final class Fonts {

    private Fonts() {}

    private static Typeface regular = Typeface.DEFAULT;
    private static Typeface bold = Typeface.DEFAULT_BOLD;
    private static boolean loaded = false;

    /** Charge les polices ; les appels suivants ne font rien. */
    public static void init(Context c) {
        if (loaded) return;
        // The flag is set before loading, so a failed load is never retried and the fallback faces
        // stay in place.
        loaded = true;
        regular = load(c, R.raw.cairo_regular, "cairo_regular_v1.ttf", false);
        bold = load(c, R.raw.cairo_bold, "cairo_bold_v1.ttf", true);
    }

    private static Typeface load(Context c, int resId, String fname, boolean bold) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            File dst = new File(c.getCacheDir(), fname);
            // A file of 1000 bytes or more is reused as is; a shorter one is rewritten. The copy is
            // written beside it and renamed only once whole, so an interrupted copy is never reused.
            // A different font therefore needs a new file name.
            if (!dst.exists() || dst.length() < 1000) {
                File tmp = new File(c.getCacheDir(), fname + ".tmp");
                in = c.getResources().openRawResource(resId);
                out = new FileOutputStream(tmp);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.flush();
                out.close();
                tmp.renameTo(dst);
            }
            return Typeface.createFromFile(dst);
        } catch (Throwable t) {
            // Any failure, including a missing resource or an unwritable cache, gives the system
            // face in the requested weight.
            return Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
        }
    }

    public static Typeface regular() { return regular; }
    public static Typeface bold() { return bold; }
}
