/*
 * One short test per task, each driving a fresh activity from AppTest through clicks, typing,
 * swipes and back presses. The tests check what the views show, the static state of MainActivity
 * and Theme, and what is saved in the placo_prefs preferences. Quantities are compared as whole
 * label=count lines, in display order. Screens are numbered by currentMode: 0 is reached through
 * NAV_PLAFOND, 1 through NAV_CLOISON, 2 through NAV_CAISSON and 3 through NAV_PRICES.
 */
package com.example.placoplatre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

import java.util.Arrays;
import java.util.List;

/** Un test court par tache de JOBS.md, mene par les vues de l'application. */
public class JobsTest extends AppTest {

    @Test
    public void j1_splashThenPlafondInArabic() {
        // The clock is read before launch because setup and the animations already move uptime
        // forward.
        long t0 = SystemClock.uptimeMillis();
        MainActivity a = launch();
        // The splash is the last child of the root frame, so it is drawn over the content.
        View splash = a.rootFrame.getChildAt(a.rootFrame.getChildCount() - 1);
        assertTrue(a.splashUp);
        assertNotNull(byText(splash, "NovaPlaco Plaitre"));
        assertNotNull(byText(splash, "\u062d\u0627\u0633\u0628\u0629 \u0645\u0648\u0627\u062f \u0627\u0644\u062c\u0628\u0633"));
        assertTrue(all(splash).stream().anyMatch(v -> v instanceof ZexBadge));
        // Les animations avancent l'horloge : le delai se compte depuis le lancement.
        idle(t0 + 2700 - SystemClock.uptimeMillis());
        // At 2700 ms after launch the splash is still attached, and 800 ms later it has been
        // removed.
        assertNotNull(splash.getParent());
        idle(800);
        assertNull(splash.getParent());
        assertFalse(a.splashUp);

        // Once the splash is gone, the app starts on screen 0 with a right-to-left layout.
        assertEquals(0, a.currentMode);
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.rootFrame.getLayoutDirection());
        assertNotNull(byDesc(a.rootFrame, MENU));
        assertNotNull(byDesc(a.contentArea, CALC));
        for (String n : new String[]{ NAV_PLAFOND, NAV_CLOISON, NAV_CAISSON, NAV_PRICES })
            assertNotNull(n, byDesc(a.navBox, n));
        ImageView hero = (ImageView) byDesc(a.contentArea, "\u062d\u0633\u0627\u0628 \u0633\u0642\u0641 BA13");
        assertNotNull(hero.getDrawable());
        assertNotNull(a.fPL); assertNotNull(a.fPW);
        // One spacing option is already selected at start.
        assertTrue(byText(a.contentArea, "60 \u0633\u0645").isSelected());
        // Fonts.regular returns a typeface loaded by Fonts rather than the default one.
        assertNotSame(Typeface.DEFAULT, Fonts.regular());
    }

    @Test
    public void j2_plafond() {
        MainActivity a = start();
        // The surface is 5.5 × 3.5 = 19.25.
        calc(a, new Widgets.Field[]{ a.fPL, a.fPW }, "5.5", "3.5");
        assertEquals("19.25", surface(a));
        assertEquals(expect(a, PL_KEYS, 6, 10, 6, 33, 33, 485, 43, 8, 132), results(a));

        // The options are selected before calc, because calc only types the values and presses the
        // button. With 4 × 3 the surface is 12.00.
        click(byText(a.contentArea, "40 \u0633\u0645"));
        click(byText(a.contentArea, "3 \u0645\u062a\u0631"));
        calc(a, new Widgets.Field[]{ a.fPL, a.fPW }, "4", "3");
        assertEquals("12.00", surface(a));
        assertEquals(expect(a, PL_KEYS, 4, 12, 5, 30, 30, 300, 27, 5, 120), results(a));
    }

    @Test
    public void j3_cloison() {
        MainActivity a = start();
        nav(a, NAV_CLOISON);
        // The surface is 4 × 2.6 = 10.40.
        calc(a, new Widgets.Field[]{ a.fCL, a.fCH }, "4", "2.6");
        assertEquals("10.40", surface(a));
        assertEquals(expect(a, CL_KEYS, 3, 8, 6, 11, 520, 16, 5), results(a));

        // After this option is chosen and the same values are recalculated, plaque_c drops from 6
        // to 3 and vis_c from 520 to 260, while the other needs stay the same.
        click(byText(a.contentArea, "\u0648\u062c\u0647 \u0648\u0627\u062d\u062f"));
        click(byDesc(a.contentArea, CALC));
        assertEquals(expect(a, CL_KEYS, 3, 8, 3, 11, 260, 16, 5), results(a));
    }

    @Test
    public void j4_caisson() {
        MainActivity a = start();
        nav(a, NAV_CAISSON);
        // Three fields are filled in the order given, and the surface comes out at 2.50.
        calc(a, new Widgets.Field[]{ a.fKL, a.fKW, a.fKH }, "2.5", "0.4", "0.3");
        assertEquals("2.50", surface(a));
        assertEquals(expect(a, KS_KEYS, 1, 2, 6, 90, 8, 2), results(a));
    }

    static int border(Widgets.Field f) {
        // This reads the stroke colour of the GradientDrawable behind the field, which is the
        // background of its parent, through the Robolectric shadow.
        return shadowOf((GradientDrawable) ((View) f.et.getParent()).getBackground()).getStrokeColor();
    }

    @Test
    public void j5_inputChecking() {
        MainActivity a = start();
        type(a.fPL, "");
        type(a.fPW, "abc");
        a.fPW.et.requestFocus();
        // The button is pressed without idle so the error message is still in the root frame when
        // it is searched for.
        byDesc(a.contentArea, CALC).performClick();
        assertNotNull(byText(a.rootFrame, "\u0623\u062f\u062e\u0644 \u0627\u0644\u0623\u0628\u0639\u0627\u062f"));
        assertEquals(Theme.DANGER, border(a.fPL));
        assertEquals(Theme.DANGER, border(a.fPW));
        // Focus moves to the first invalid field, even though fPW had focus before.
        assertTrue(a.fPL.et.hasFocus());
        // Nothing is shown when the input fails.
        assertEquals(0, a.resultsLayout.getChildCount());

        // A comma is read as the decimal point, and the border goes back to the accent colour as
        // soon as the text changes.
        type(a.fPL, "5,5");
        assertEquals(Theme.ACCENT, border(a.fPL));
        // With fPL at 5.5 the surface is 19.25, which shows that these digits and separator are
        // read as 3.5.
        calc(a, new Widgets.Field[]{ a.fPW }, "\u0663\u066b\u0665");
        assertEquals("19.25", surface(a));
    }

    @Test
    public void j6_pricesPage() {
        MainActivity a = start();
        nav(a, NAV_PRICES);
        // nav() laisse passer une seconde : on revient sur la page pour voir le squelette.
        nav(a, NAV_PLAFOND);
        // This click comes without idle, so the price fields are checked before they are built;
        // they exist 600 ms later.
        byDesc(a.navBox, NAV_PRICES).performClick();
        assertNull(a.pricesFieldPrice);
        idle(600);
        // There are 22 rows, each with a price field showing DA and a pack field.
        assertEquals(22, a.pricesFieldPrice.length);
        for (int i = 0; i < 22; i++) {
            assertEquals(DA, a.pricesFieldPrice[i].unitTv.getText().toString());
            assertNotNull(a.pricesFieldPack[i]);
        }
        List<String> t = texts(a.contentArea);
        assertTrue(t.containsAll(Arrays.asList(NAV_PLAFOND, NAV_CLOISON, NAV_CAISSON)));

        // Index 0 is saved under the plaque key and index 5 under the vis_n key. Pack field 6
        // holding 3 shows the same unit string that unitFor gives for m with a count of 10.
        type(a.pricesFieldPrice[5], "600");
        type(a.pricesFieldPack[5], "100");
        type(a.pricesFieldPrice[0], "1200");
        type(a.pricesFieldPack[6], "3");
        assertEquals("\u0623\u0645\u062a\u0627\u0631", a.pricesFieldPack[6].unitTv.getText().toString());
        SharedPreferences p = a.getSharedPreferences("placo_prefs", 0);
        // The values are already saved when typing returns, with no pause, under price_ and pack_
        // followed by the key.
        assertEquals(600f, p.getFloat("price_vis_n", 0f), 0f);
        assertEquals(100, p.getInt("pack_vis_n", 1));
        assertEquals(1200f, p.getFloat("price_plaque", 0f), 0f);

        nav(a, NAV_PLAFOND);
        nav(a, NAV_PRICES);
        // After leaving the page and coming back, the fields are rebuilt from the saved values.
        assertEquals("600", a.pricesFieldPrice[5].text());
        assertEquals("100", a.pricesFieldPack[5].text());
        assertEquals("1200", a.pricesFieldPrice[0].text());
    }

    @Test
    public void j7_costsOnResults() {
        MainActivity a = start();
        click(byText(a.contentArea, "40 \u0633\u0645"));
        click(byText(a.contentArea, "3 \u0645\u062a\u0631"));
        calc(a, new Widgets.Field[]{ a.fPL, a.fPW }, "4", "3");
        // With no prices saved, the card shows a hint, and its parent row leads to the prices
        // screen.
        click(byDesc(a.resultsLayout, SHOW_PRICES));
        TextView hint = byText(a.dynArea, "\u0644\u0645 \u062a\u064f\u062f\u062e\u0644 \u0623\u0633\u0639\u0627\u0631\u0627\u064b \u0628\u0639\u062f");
        click((View) hint.getParent());
        assertEquals(3, a.currentMode);

        type(a.pricesFieldPrice[5], "600");
        type(a.pricesFieldPack[5], "100");
        type(a.pricesFieldPrice[0], "1200");
        nav(a, NAV_PLAFOND);
        List<String> t = texts(a.dynArea);
        // The cost lines are 4 × 1200 = 4800 and 300/100 × 600 = 1800, grouped with no-break
        // spaces and preceded by the direction marks. The last text is their total, 6600.
        assertTrue(t.contains("4 \u00d7 1200 ="));
        assertTrue(t.contains("\u200f\u200e4\u00a0800\u00a0" + DA));
        assertTrue(t.contains("300/100 \u00d7 600 ="));
        assertTrue(t.contains("\u200f\u200e1\u00a0800\u00a0" + DA));
        assertEquals("\u200f\u200e6\u00a0600\u00a0" + DA, t.get(t.size() - 1));
    }

    @Test
    public void j8_navigationKeepsState() {
        MainActivity a = start();
        click(byText(a.contentArea, "40 \u0633\u0645"));
        calc(a, new Widgets.Field[]{ a.fPL, a.fPW }, "5.5", "3.5");
        List<String> before = results(a);
        // There is one line for each of the nine PL_KEYS.
        assertEquals(9, before.size());
        nav(a, NAV_CLOISON);
        assertEquals(1, a.currentMode);
        type(a.fCL, "4");
        nav(a, NAV_CAISSON);
        assertEquals(2, a.currentMode);
        nav(a, NAV_PRICES);
        assertEquals(3, a.currentMode);
        nav(a, NAV_CLOISON);
        assertEquals("4", a.fCL.text());
        nav(a, NAV_PLAFOND);
        assertEquals("5.5", a.fPL.text());
        assertEquals("3.5", a.fPW.text());
        assertTrue(byText(a.contentArea, "40 \u0633\u0645").isSelected());
        // The results card comes back the same after a tour of all the screens.
        assertEquals(before, results(a));
    }

    @Test
    public void j9_drawerOpensAndCloses() {
        MainActivity a = start();
        click(byDesc(a.rootFrame, MENU));
        assertTrue(a.drawerOpen);
        // The panel rests at translation 0 once it is open.
        assertEquals(0f, a.drawerPanel.getTranslationX(), 0.5f);
        click(a.drawerScrim);
        assertFalse(a.drawerOpen);
        // Closing the drawer drops the panel reference.
        assertNull(a.drawerPanel);

        // En arabe le volet vient de la droite : on tire vers la gauche.
        swipe(a, 300, 60);
        // A drag from x 300 to 60 opens the drawer.
        assertTrue(a.drawerOpen);
        assertEquals(0f, a.drawerPanel.getTranslationX(), 0.5f);
        swipe(a, 60, 300);
        assertNull(a.drawerPanel);

        click(byDesc(a.rootFrame, MENU));
        // Back closes the drawer without finishing the activity.
        a.onBackPressed();
        idle(1000);
        assertNull(a.drawerPanel);
        assertFalse(a.isFinishing());
    }

    @Test
    public void j10_language() {
        MainActivity a = start();
        // In right-to-left layout the first field sits to the right of the second.
        assertTrue(a.fPL.root.getLeft() > a.fPW.root.getLeft());
        click(byDesc(a.rootFrame, MENU));
        assertTrue(a.drawerPanel.getLeft() > 0);
        click(byText(a.drawerPanel, "Fran\u00e7ais"));
        // The language choice is saved and applied at once: the layout turns left to right, the
        // drawer stays open at left 0, and the labels change.
        assertEquals("fr", a.getSharedPreferences("placo_prefs", 0).getString("lang", null));
        assertEquals(View.LAYOUT_DIRECTION_LTR, a.rootFrame.getLayoutDirection());
        assertTrue(a.drawerOpen);
        assertEquals(0, a.drawerPanel.getLeft());
        assertNotNull(byDesc(a.contentArea, "Calculer"));
        assertNotNull(byDesc(a.navBox, "Prix"));
        assertTrue(a.fPL.root.getLeft() < a.fPW.root.getLeft());

        // Le francais reste au prochain demarrage, et le volet y vient de la gauche.
        a = start();
        // The second start reads the same preferences, so French is still in use.
        assertEquals("fr", a.currentLang);
        // In left-to-right layout the drawer opens with a drag toward the right.
        swipe(a, 20, 260);
        assertTrue(a.drawerOpen);
        click(byText(a.drawerPanel, "\u0627\u0644\u0639\u0631\u0628\u064a\u0629"));
        assertNotNull(byDesc(a.contentArea, CALC));
    }

    @Test
    public void j11_appearance() {
        MainActivity a = start();
        click(byDesc(a.rootFrame, MENU));
        View oldRoot = a.rootFrame;
        click(byText(a.drawerPanel, "\u062f\u0627\u0643\u0646"));
        assertTrue(Theme.dark);
        // Changing the mode builds a new root view with the dark background, and the drawer stays
        // open.
        assertNotSame(oldRoot, a.rootFrame);
        assertEquals(0xFF0E0F12, ((ColorDrawable) a.rootFrame.getBackground()).getColor());
        assertTrue(a.drawerOpen);

        click(byDesc(a.drawerPanel, "\u0632\u0645\u0631\u062f\u064a"));
        // Choosing this accent changes Theme.G1; it is saved as accent 2.
        assertEquals(0xFF34D399, Theme.G1);
        assertTrue(a.drawerOpen);
        click(byText(a.drawerPanel, "\u0641\u0627\u062a\u062d"));
        assertFalse(Theme.dark);
        assertEquals(0xFFF4F6FA, ((ColorDrawable) a.rootFrame.getBackground()).getColor());

        SharedPreferences p = a.getSharedPreferences("placo_prefs", 0);
        // Both choices are saved as integers: theme_mode 1 after the return to light mode, and
        // accent 2.
        assertEquals(1, p.getInt("theme_mode", -1));
        assertEquals(2, p.getInt("accent", -1));
    }

    @Test
    public void j12_pictureZoom() {
        MainActivity a = start();
        calc(a, new Widgets.Field[]{ a.fPL, a.fPW }, "4", "3");
        String label = "\u0628\u0644\u0627\u0637\u0627\u062a BA13 (3\u00d71.2)";
        View thumb = byDesc(a.dynArea, label);
        click(thumb);
        assertNotNull(a.zoomImg);
        assertEquals(1f, a.zoomImg.getScaleX(), 0.01f);
        assertEquals(label, ((TextView) a.zoomCap).getText().toString());
        assertNotNull(a.zoomImg.getDrawable());
        // The thumbnail is hidden while its zoomed copy is shown and becomes visible again when
        // the zoom closes.
        assertEquals(0f, thumb.getAlpha(), 0f);
        click(a.zoomImg);
        assertNull(a.zoomImg);
        assertEquals(1f, thumb.getAlpha(), 0f);
    }

    @Test
    public void j13_badgeOpensSite() {
        MainActivity a = start();
        click(byDesc(a.rootFrame, MENU));
        a.zexBadge.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        a.zexBadge.performClick();
        Intent in = shadowOf(a).getNextStartedActivity();
        // Clicking the badge starts an ACTION_VIEW intent for a fixed address.
        assertEquals(Intent.ACTION_VIEW, in.getAction());
        assertEquals("https://badge-site.example", in.getDataString());
    }

    @Test
    public void j14_backOrder() {
        MainActivity a = start();
        calc(a, new Widgets.Field[]{ a.fPL, a.fPW }, "4", "3");
        render(a);
        // After calc the window scrolls down toward the results.
        assertTrue(a.scrollView.getScrollY() > 0);
        click(byDesc(a.dynArea, "\u0641\u0648\u0631\u0648\u0631"));
        assertNotNull(a.zoomImg);
        // Back presses unwind in order: the zoom, then the drawer, then the scroll back to the
        // top, and only then finishing the activity.
        a.onBackPressed();
        idle(1000);
        assertNull(a.zoomImg);
        click(byDesc(a.rootFrame, MENU));
        a.onBackPressed();
        idle(1000);
        assertFalse(a.drawerOpen);
        a.onBackPressed();
        render(a);
        assertEquals(0, a.scrollView.getScrollY());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void j15_recreationKeepsScreen() {
        MainActivity a = start();
        nav(a, NAV_CLOISON);
        calc(a, new Widgets.Field[]{ a.fCL, a.fCH }, "5", "2.5");
        click(byText(a.contentArea, "\u0648\u062c\u0647 \u0648\u0627\u062d\u062f"));
        // recreate goes through instance state. The new activity keeps screen 1, both values and
        // the option, and it recomputes 5 × 2.5.
        controller.recreate();
        idle(1000);
        MainActivity b = controller.get();
        assertNotSame(a, b);
        assertEquals(1, b.currentMode);
        assertEquals("5", b.fCL.text());
        assertEquals("2.5", b.fCH.text());
        assertTrue(byText(b.contentArea, "\u0648\u062c\u0647 \u0648\u0627\u062d\u062f").isSelected());
        assertEquals(expect(b, CL_KEYS, 4, 10, 7, 14, 625, 19, 5), results(b));
    }

    @Test
    public void j16_keyboardHidesNav() {
        MainActivity a = start();
        View decor = a.getWindow().getDecorView();
        int h = decor.getRootView().getHeight();
        ShadowDisplay d = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Le cadre visible s'arrete au clavier, sur la moitie basse de la fenetre.
        d.setHeight(h / 2);
        decor.requestLayout();
        idle(100);
        assertEquals(View.GONE, a.navBox.getVisibility());
        d.setHeight(h);
        decor.requestLayout();
        idle(100);
        assertEquals(View.VISIBLE, a.navBox.getVisibility());
    }
}
