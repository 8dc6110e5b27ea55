/*
 * Unit tests for the rules the tasks rely on: input parsing and error priority, Arabic unit
 * agreement, cost totals, state restore, number formats, theme fallbacks, colour blending, picture
 * loading, font fallback, splash and drawer gestures, and saving of the price fields. Some call
 * static helpers directly, while others drive the activity through AppTest.
 */
package com.example.placoplatre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Les regles, branches et cas d'erreur sur lesquels reposent les taches. */
public class RulesTest extends AppTest {

    static final String ERR_INVALID = "\u0642\u064a\u0645 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d\u0629";
    static final String ERR_ZERO = "\u0627\u0644\u0623\u0628\u0639\u0627\u062f \u064a\u062c\u0628 \u0623\u0646 \u062a\u0643\u0648\u0646 \u0623\u0643\u0628\u0631 \u0645\u0646 \u0635\u0641\u0631";

    @Test
    public void digitsSeparatorsAndMessagePriority() {
        // normalize turns other digit sets and separators into ASCII digits and a dot, and drops
        // spaces, no-break spaces and the group mark: the results are 12.5 and 1250.
        assertEquals("12.5", MainActivity.normalize("\u06f1\u06f2\u060c\u06f5"));
        assertEquals("1250", MainActivity.normalize(" 1\u00a02\u066c50 "));

        MainActivity a = start();
        // Each case gives the first field, the second field and the expected message: text, NaN
        // and Infinity give the invalid-value message, while a negative gives the other one.
        String[][] cases = {
            { "abc", "0", ERR_INVALID },
            { "5", "-1", ERR_ZERO },
            { "NaN", "2", ERR_INVALID },
            { "Infinity", "2", ERR_INVALID },
        };
        for (String[] c : cases) {
            type(a.fPL, c[0]);
            type(a.fPW, c[1]);
            // readFields returns null whenever it rejects the input.
            assertNull(c[0], a.readFields(a.fPL, a.fPW));
            assertNotNull(c[0], byText(a.rootFrame, c[2]));
            idle(3000);
        }
        assertTrue(a.fPL.et.hasFocus());
        type(a.fPL, "5");
        type(a.fPW, "-1");
        a.readFields(a.fPL, a.fPW);
        // Focus goes to the field that caused the error, here the second one.
        assertTrue(a.fPW.et.hasFocus());
    }

    @Test
    public void unitsAgreeWithCountInArabicOnly() {
        MainActivity a = start();
        // In Arabic the form depends on the count: 2, then 3 to 10, then 11 and up each have their
        // own string, and kg has a single form. In French the plain symbol is returned for every
        // count.
        assertEquals("\u0642\u0637\u0639\u062a\u0627\u0646", a.unitFor("u", 2));
        assertEquals("\u0642\u0637\u0639", a.unitFor("u", 3));
        assertEquals("\u0642\u0637\u0639", a.unitFor("u", 10));
        assertEquals("\u0642\u0637\u0639\u0629", a.unitFor("u", 11));
        assertEquals("\u0645\u062a\u0631\u0627\u0646", a.unitFor("m", 2));
        assertEquals("\u0623\u0645\u062a\u0627\u0631", a.unitFor("m", 10));
        assertEquals("\u0645\u062a\u0631", a.unitFor("m", 11));
        assertEquals("\u0643\u063a", a.unitFor("kg", 5));
        a.currentLang = "fr";
        assertEquals("u", a.unitFor("u", 5));
        assertEquals("m", a.unitFor("m", 2));
    }

    @Test
    public void unpricedItemsLeftOutOfTotal() {
        MainActivity a = start();
        // plaque has pack 0 and vis_n has price 0, so neither gets a cost line. bande has a price
        // of 100 and no pack saved, so the only line is 27 × 100 and the total is 2700.
        a.getSharedPreferences("placo_prefs", 0).edit()
            .putFloat("price_plaque", 1200f).putInt("pack_plaque", 0)
            .putFloat("price_vis_n", 0f).putInt("pack_vis_n", 100)
            .putFloat("price_bande", 100f).commit();
        calc(a, new Widgets.Field[]{ a.fPL, a.fPW }, "4", "3");
        click(byDesc(a.resultsLayout, SHOW_PRICES));
        List<String> t = texts(a.dynArea);
        assertEquals(1, t.stream().filter(s -> s.endsWith(" =")).count());
        assertTrue(t.contains("27 \u00d7 100 ="));
        assertEquals("\u200f\u200e2\u00a0700\u00a0" + DA, t.get(t.size() - 1));

        // Les prix masques, ni couts ni total.
        click(byDesc(a.resultsLayout, SHOW_PRICES));
        assertFalse(texts(a.dynArea).stream().anyMatch(s -> s.contains(DA)));
    }

    @Test
    public void restoreIgnoresQuantitiesOfWrongLength() {
        // qP holds 3 values for 9 needs, so it is dropped and every quantity shows 0, while the
        // surface and the field text are still restored.
        Bundle b = new Bundle();
        b.putInt("mode", 0);
        b.putBoolean("hP", true);
        b.putIntArray("qP", new int[]{ 1, 2, 3 });
        b.putFloat("sP", 12f);
        b.putString("vPL", "4");
        b.putInt("pE", 45);
        // Setting the flag skips the splash, so nothing covers the restored screen.
        MainActivity.splashShown = true;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup(b).get();
        idle(1000);
        assertEquals(expect(a, PL_KEYS, 0, 0, 0, 0, 0, 0, 0, 0, 0), results(a));
        assertEquals("12.00", surface(a));
        assertEquals("4", a.fPL.text());
        // Un entraxe inconnu choisit le dernier segment.
        assertTrue(byText(a.contentArea, "60 \u0633\u0645").isSelected());
    }

    @Test
    public void segmentIndexLookup() {
        // idxOf results: 40 in ENT is index 0, 5.3f plus 0.004f in FOUR is index 1, and 7 in FOUR
        // is index 2.
        assertEquals(0, MainActivity.idxOf(MainActivity.ENT, 40));
        assertEquals(1, MainActivity.idxOf(MainActivity.FOUR, 5.3f + 0.004f));
        assertEquals(2, MainActivity.idxOf(MainActivity.FOUR, 7f));
    }

    @Test
    public void numberFormats() {
        // plain drops trailing zeros, groupInt groups thousands with no-break spaces, and money
        // with true adds the two direction marks before the number.
        assertEquals("1250", Widgets.plain(1250f));
        assertEquals("99.5", Widgets.plain(99.5f));
        assertEquals("1.25", Widgets.plain(1.25f));
        assertEquals("1\u00a0250\u00a0000", Widgets.groupInt(1250000));
        assertEquals("\u200f\u200e4\u00a0800\u00a0DA", Widgets.money(4800, true, "DA"));
        assertEquals("4\u00a0800\u00a0DA", Widgets.money(4800, false, "DA"));
    }

    @Test
    public void themeModesAndAccentFallback() {
        Context c = RuntimeEnvironment.getApplication();
        // Theme.init takes a mode and an accent: mode 2 is dark, 1 is light, and 0 follows the
        // night qualifier. Accent 3 gives a different ACCENT in dark and in light, and both 6 and
        // -1 give the same G1.
        Theme.init(c, 2, 3);
        assertTrue(Theme.dark);
        assertEquals(0xFFB9A0FF, Theme.ACCENT);
        Theme.init(c, 1, 3);
        assertFalse(Theme.dark);
        assertEquals(0xFF5B2FD6, Theme.ACCENT);
        assertEquals(0xFF5B2FD6, Theme.ACCENT_TEXT);
        RuntimeEnvironment.setQualifiers("+night");
        Theme.init(RuntimeEnvironment.getApplication(), 0, 6);
        assertTrue(Theme.dark);
        assertEquals(0xFF1F66F2, Theme.G1);
        RuntimeEnvironment.setQualifiers("+notnight");
        Theme.init(RuntimeEnvironment.getApplication(), 0, -1);
        assertFalse(Theme.dark);
        assertEquals(0xFF1F66F2, Theme.G1);
    }

    @Test
    public void badgeBlendIsOpaqueAndTruncates() {
        // Each channel moves from 0x64 to 0xC8 by 0.25, so 100 + 25 = 125, which is 0x7D. From 0
        // to 255 at 0.5 gives 127.5, truncated to 0x7F. Alpha is always FF, even for two
        // transparent inputs.
        assertEquals(0xFF7D7D7D, ZexBadge.blend(0xFF646464, 0xFFC8C8C8, 0.25f));
        assertEquals(0xFF7F7F7F, ZexBadge.blend(0x00000000, 0x00FFFFFF, 0.5f));
    }

    @Test
    public void picturesSampledCachedOrNull() {
        Context c = RuntimeEnvironment.getApplication();
        // An unknown name gives null. The same picture is 800 wide when 800 is asked for and 400
        // when 300 is asked for, and a repeated request for the same name and size returns the
        // same Bitmap.
        assertNull(Img.load(c, "img_none", 100));
        assertEquals(800, Img.load(c, "img_hero_plafond", 800).getWidth());
        assertEquals(400, Img.load(c, "img_hero_plafond", 300).getWidth());
        assertSame(Img.load(c, "img_p_vis", 160), Img.load(c, "img_p_vis", 160));
    }

    @Test
    public void fontsFallBackWhenCopyFails() throws Exception {
        // Reflection clears the private loaded flag so init runs again, and a cache folder that
        // does not exist makes the copy fail, leaving the default typefaces. The flag is cleared
        // again at the end.
        java.lang.reflect.Field loaded = Fonts.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        Fonts.init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public File getCacheDir() { return new File("/nonexistent/cache"); }
        });
        assertSame(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL), Fonts.regular());
        assertSame(Typeface.create(Typeface.DEFAULT, Typeface.BOLD), Fonts.bold());
        loaded.setBoolean(null, false);
    }

    @Test
    public void splashBlocksSwipeAndClosesOnTap() {
        long t0 = SystemClock.uptimeMillis();
        MainActivity a = launch();
        View splash = a.rootFrame.getChildAt(a.rootFrame.getChildCount() - 1);
        // While the splash is up, a drag does not open the drawer.
        swipe(a, 300, 60);
        assertNull(a.drawerPanel);
        splash.performClick();
        idle(500);
        assertNull(splash.getParent());
        // A tap removes the splash well before its timer would.
        assertTrue(SystemClock.uptimeMillis() < t0 + 2800);
        swipe(a, 300, 60);
        assertTrue(a.drawerOpen);
    }

    @Test
    public void dragReleaseFollowsFlingOrHalfWay() {
        MainActivity a = start();
        // An 80 px drag over 2 s leaves the drawer closed, while 100 px in 50 ms opens it fully.
        swipe(a, 300, 200f, 220, 200f, 2000);
        assertNull(a.drawerPanel);
        swipe(a, 300, 200f, 200, 200f, 50);
        assertTrue(a.drawerOpen);
        assertEquals(0f, a.drawerPanel.getTranslationX(), 0.5f);
        click(a.drawerScrim);
        // Un geste vertical laisse le volet ferme.
        swipe(a, 300, 400f, 200, 100f, 200);
        assertNull(a.drawerPanel);
    }

    @Test
    public void pricesPageLeftBeforeRevealBuildsNothing() {
        MainActivity a = start();
        byDesc(a.navBox, NAV_PRICES).performClick();
        byDesc(a.navBox, NAV_CLOISON).performClick();
        idle(1000);
        assertEquals(1, a.currentMode);
        // Leaving before the 600 ms reveal builds neither the fields nor the shimmer.
        assertNull(a.pricesFieldPrice);
        assertNull(a.shimmer);
    }

    @Test
    public void priceFieldsSaveRules() {
        MainActivity a = start();
        nav(a, NAV_PRICES);
        SharedPreferences p = a.getSharedPreferences("placo_prefs", 0);
        type(a.pricesFieldPack[0], "0");
        // Pack 0 is saved as 1, and the unit shown is the form unitFor gives for u with a count of
        // 11.
        assertEquals(1, p.getInt("pack_plaque", -1));
        assertEquals("\u0642\u0637\u0639\u0629", a.pricesFieldPack[0].unitTv.getText().toString());
        type(a.pricesFieldPrice[0], "abc");
        // A price that cannot be read is saved as 0.
        assertEquals(0f, p.getFloat("price_plaque", -1f), 0f);

        type(a.pricesFieldPrice[1], "\u0667\u0665");
        type(a.pricesFieldPack[1], "12");
        p.edit().clear().commit();
        // After the preferences are cleared, pause saves every field again: 75 and 12 for
        // fourrure, pack 1 and price 0 for the untouched rows.
        controller.pause();
        assertEquals(75f, p.getFloat("price_fourrure", 0f), 0f);
        assertEquals(12, p.getInt("pack_fourrure", 0));
        assertEquals(1, p.getInt("pack_corniere", 0));
        assertEquals(0f, p.getFloat("price_enduit_k", -1f), 0f);
    }
}
