/*
 * Base class for Robolectric tests that drive MainActivity only through its views. It launches the
 * activity, advances the paused main looper so delayed work and animations can run, finds views by
 * content description or text, types into fields, and reads back the material lines and surface
 * that are shown. The controller field keeps the last launched activity so subclasses can pause or
 * recreate that same instance. Native graphics mode lets render draw real frames into bitmaps.
 */
package com.example.placoplatre;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Outils communs : l'application demarree comme par le lanceur, puis lue par ses vues. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /* Textes arabes de l'interface, tels qu'une personne les voit. */
    static final String CALC = "\u062d\u0633\u0627\u0628";
    static final String NAV_PLAFOND = "\u0633\u0642\u0641";
    static final String NAV_CLOISON = "\u062c\u062f\u0627\u0631";
    static final String NAV_CAISSON = "\u0643\u064a\u0635\u0648\u0646";
    static final String NAV_PRICES = "\u0627\u0644\u0623\u0633\u0639\u0627\u0631";
    static final String MENU = "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a";
    static final String SHOW_PRICES = "\u0639\u0631\u0636 \u0627\u0644\u0623\u0633\u0639\u0627\u0631";
    static final String DA = "\u062f\u062c";

    /* Ordre des besoins selon JOBS.md. */
    static final String PL_KEYS = "plaque fourrure corniere suspente cavalier vis_n bande enduit cheville";
    /**
     * expect splits these strings on single spaces, so each caller must pass exactly as many
     * quantities as there are keys.
     */
    static final String CL_KEYS = "rail montant plaque_c laine vis_c bande_c enduit_c";
    static final String KS_KEYS = "plaque_k rail_k montant_k vis_k bande_k enduit_k";

    /**
     * Set by launch and reused by subclasses to pause or recreate the same activity.
     */
    ActivityController<MainActivity> controller;

    /** Premier lancement du processus : le splash est encore affiche. */
    MainActivity launch() {
        // The static flag is cleared so the activity shows the splash, as it does on a first
        // launch of the process.
        MainActivity.splashShown = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Lancement, puis le splash s'efface. */
    MainActivity start() {
        MainActivity a = launch();
        // 3500 ms covers the splash delay and its fade-out, since the splash is still attached
        // 2700 ms after launch and gone 800 ms later.
        idle(3500);
        return a;
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /** Images successives de la fenetre : un defilement doux n'avance qu'au dessin. */
    static void render(MainActivity a) {
        View decor = a.getWindow().getDecorView();
        // The bitmap takes the decor size, so the window must already be laid out; setup has done
        // this, and a zero size would make createBitmap throw.
        Canvas c = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 40 frames of 16 ms each, about 640 ms of clock, with a draw after each step so that
        // scrolling driven from drawing can move forward.
        for (int i = 0; i < 40; i++) {
            idle(16);
            decor.draw(c);
        }
    }

    static void click(View v) {
        v.performClick();
        // One second lets the animations and posted work started by the click finish before
        // anything is checked.
        idle(1000);
    }

    /**
     * No idle follows, so anything the field does on a text change must already be visible when
     * this returns.
     */
    static void type(Widgets.Field f, String s) { f.et.setText(s); }

    /** Bouton de la barre du bas, par son libelle. */
    static void nav(MainActivity a, String label) { click(byDesc(a.navBox, label)); }

    /** Saisit les dimensions d'un ecran puis appuie sur Calculer. */
    static void calc(MainActivity a, Widgets.Field[] fs, String... values) {
        // values needs at least fs.length entries; any extra entries are ignored.
        for (int i = 0; i < fs.length; i++) type(fs[i], values[i]);
        click(byDesc(a.contentArea, CALC));
    }

    static View byDesc(View root, String desc) {
        // The first match in pre-order wins, and a null description compares as empty;
        // contentEquals accepts the CharSequence without converting it.
        for (View v : all(root)) if (desc.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        return null;
    }

    static TextView byText(View root, String text) {
        // This needs an exact match on the whole text and returns null when nothing matches, so
        // callers that dereference the result fail there.
        for (View v : all(root)) if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        return null;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Every TextView is collected, buttons and labels included, in tree order.
        for (View v : all(root)) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** Lignes de la carte des materiaux, "libelle=quantite", dans l'ordre affiche. */
    static List<String> results(MainActivity a) {
        List<String> out = new ArrayList<>(), t = texts(a.dynArea);
        // A line is a text made only of digits, paired with the text just before it. For example,
        // "X" followed by "6" gives "X=6". Starting at 1 keeps i - 1 valid, and grouped or decimal
        // numbers never match.
        for (int i = 1; i < t.size(); i++) if (t.get(i).matches("\\d+")) out.add(t.get(i - 1) + "=" + t.get(i));
        return out;
    }

    /** Lignes attendues : les cles separees par des espaces, puis leurs quantites. */
    static List<String> expect(MainActivity a, String keys, int... qty) {
        List<String> out = new ArrayList<>();
        String[] k = keys.split(" ");
        // Labels come from the activity's keyLabel, so the expected lines follow the current
        // language.
        for (int i = 0; i < k.length; i++) out.add(a.keyLabel(k[i]) + "=" + qty[i]);
        return out;
    }

    /** Surface affichee, sans son unite. */
    static String surface(MainActivity a) {
        // The first text with two decimals followed by a no-break space wins, and only the part
        // before the space is kept. For example, "19.25" followed by a no-break space and the unit
        // gives "19.25".
        for (String s : texts(a.resultsLayout)) if (s.matches("\\d+\\.\\d\\d\u00a0.*")) return s.substring(0, s.indexOf('\u00a0'));
        return null;
    }

    /** La vue et ses descendants, dans l'ordre de l'arbre. */
    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        // The root comes first, then each child subtree in child order.
        out.add(root);
        if (root instanceof ViewGroup)
            for (int c = 0; c < ((ViewGroup) root).getChildCount(); c++) out.addAll(all(((ViewGroup) root).getChildAt(c)));
        return out;
    }

    /**
     * This is a horizontal swipe at y 200 over 200 ms.
     */
    static void swipe(MainActivity a, float fromX, float toX) { swipe(a, fromX, 200f, toX, 200f, 200); }

    /** Glissement du doigt sur la fenetre, en 10 pas, sur ms millisecondes. */
    static void swipe(MainActivity a, float fromX, float fromY, float toX, float toY, int ms) {
        // Event times are built from one uptime value rather than from the clock, which does not
        // move during dispatch, so the spacing of the events sets the gesture speed.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++)
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * ms / 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10f, fromY + (toY - fromY) * i / 10f, 0));
        // UP arrives 20 ms after the last move, at the end point.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + ms + 20, MotionEvent.ACTION_UP, toX, toY, 0));
        // 300 ms lets the drawer finish settling.
        idle(300);
    }
}
