/*
 * Works out plasterboard material quantities for a ceiling, a partition wall and a boxing, and
 * keeps a page of material prices that turns those quantities into costs. buildUI makes a fixed
 * header, a scrolling body and a bottom navigation bar, and loadMode swaps only the body between
 * modes 0 to 3. Before each swap it saves the typed inputs and prices, and after it restores them.
 * A calculation runs from CalcClick through calc to a doCalc* method, which validates fields with
 * readFields and stores quantities in per-mode arrays that redrawResults and fillDynamic render
 * with the prices saved in SharedPreferences. The settings drawer, the image zoom and the splash
 * are overlays on rootFrame, and a theme or language change rebuilds the whole screen. The nested
 * listener classes reach the activity through a WeakReference and return early when it is gone.
 */
package com.example.placoplatre;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Application principale.
 */
public class MainActivity extends Activity {

    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Opaque white used for the splash background and, while the splash is up, for both system
     * bars.
     */
    static final int SPLASH_BG = 0xFFFFFFFF;
    /**
     * Static, so it survives activity recreation within the same process; the splash therefore
     * runs once per process, not again after a rotation.
     */
    static boolean splashShown = false;

    /* Entraxes proposes (cm) et longueurs de fourrure proposees (m). */
    static final int[] ENT = { 40, 50, 60 };
    /**
     * Lengths in metres; their order must match the 3, 5.3, 4 segment labels in buildPlafondUI,
     * because SegListener maps the tapped index straight into this array.
     */
    static final float[] FOUR = { 3f, 5.3f, 4f };

    /* Cles des besoins de chaque ecran, chacune associee a son unite et a la
       quantite calculee de meme index. Elles servent aussi a l'image de chaque
       produit et aux prix memorises. */
    static final String[] PL_KEYS = {
        "plaque", "fourrure", "corniere", "suspente", "cavalier",
        "vis_n", "bande", "enduit", "cheville" };
    /**
     * Units are internal codes translated for display by unitLabel and unitFor; index i of each
     * unit array belongs to index i of the matching key array and of that mode's quantity array.
     */
    static final String[] PL_UNITS = {
        "u", "u", "u", "u", "u", "u", "m", "kg", "u" };
    /**
     * Partition keys, in the order doCalcCloison fills lastQtyCloison.
     */
    static final String[] CL_KEYS = {
        "rail", "montant", "plaque_c", "laine", "vis_c", "bande_c", "enduit_c" };
    static final String[] CL_UNITS = {
        "u", "u", "u", "m\u00b2", "u", "m", "kg" };
    /**
     * Boxing keys, in the order doCalcCaisson fills lastQtyCaisson; the suffixes keep prices
     * separate per screen, while imgFor still finds the image by prefix.
     */
    static final String[] KS_KEYS = {
        "plaque_k", "rail_k", "montant_k", "vis_k", "bande_k", "enduit_k" };
    static final String[] KS_UNITS = {
        "u", "u", "u", "u", "m", "kg" };

    /* Tous les besoins, pour la page Prix. */
    static final String[] ALL_KEYS = {
        "plaque", "fourrure", "corniere", "suspente", "cavalier",
        "vis_n", "bande", "enduit", "cheville",
        "rail", "montant", "plaque_c", "laine", "vis_c", "bande_c", "enduit_c",
        "plaque_k", "rail_k", "montant_k", "vis_k", "bande_k", "enduit_k" };

    /* Navigation. */
    static final int[] NAV_ICONS = {
        R.drawable.ic_plafond, R.drawable.ic_cloison,
        R.drawable.ic_caisson, R.drawable.ic_tag };
    /**
     * The nav arrays and SUB_KEYS and HERO_IMGS are indexed by mode 0 to 3, so buildNav and
     * buildHero rely on their equal length.
     */
    static final String[] NAV_KEYS = {
        "nav_plafond", "nav_cloison", "nav_caisson", "nav_prices" };
    static final String[] SUB_KEYS = {
        "app_sub_plafond", "app_sub_cloison", "app_sub_caisson", "app_sub_prices" };
    static final String[] HERO_IMGS = {
        "img_hero_plafond", "img_hero_cloison", "img_hero_caisson", "img_hero_prices" };

    /* Langue de l'interface. */
    String currentLang = "ar";
    /**
     * 0 ceiling, 1 partition, 2 boxing, 3 prices page; the *ForMode helpers treat every value
     * other than 0 and 1 as boxing.
     */
    int currentMode = 0;

    /**
     * Opened in onCreate; holds language, theme, accent and the price_ and pack_ entries for each
     * material key.
     */
    SharedPreferences prefs;
    /**
     * Main-thread handler, used for the splash timeout.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /* Reglages d'ossature choisis sur chaque ecran. */
    int pEntraxe = 60, cEntraxe = 60, kEntraxe = 60, cFaces = 2;
    /**
     * One of FOUR's values; idxOf matches it back to a segment with a 0.01 tolerance.
     */
    float pFourrLen = 4f;
    /**
     * Whether result rows show costs; kept in the instance state bundle but not in preferences.
     */
    boolean showPrices = false;

    /* Quantites calculees pour chaque mode, indexees comme les tableaux de
       cles. Une mise en page reconstruite ne perd jamais les resultats. */
    int[] lastQtyPlafond = new int[PL_KEYS.length];
    /**
     * Sized to the key arrays so redrawResults can index them before any calculation; restoreState
     * keeps these sizes by rejecting arrays of another length.
     */
    int[] lastQtyCloison = new int[CL_KEYS.length];
    int[] lastQtyCaisson = new int[KS_KEYS.length];
    /**
     * Surface in square metres for each mode, shown at the top of the results.
     */
    float lastSurfPlafond = 0, lastSurfCloison = 0, lastSurfCaisson = 0;
    /**
     * Set by each doCalc* method; loadMode only redraws results for a mode whose flag is set.
     */
    boolean hasResultPlafond = false, hasResultCloison = false, hasResultCaisson = false;

    /* Champs d'entree et leurs valeurs retenues entre les ecrans. */
    Widgets.Field fPL, fPW, fPH, fCL, fCH, fKL, fKW, fKH;
    /**
     * Field texts kept while a screen is not built; null means never captured, so restoreInputs
     * leaves the field as built, except the ceiling height, which then gets 30.
     */
    String vPL, vPW, vPH, vCL, vCH, vKL, vKW, vKH;

    /**
     * Rebuilt by buildUI: contentArea holds the page body, resultsLayout the results at its end,
     * and dynArea the part fillDynamic redraws.
     */
    LinearLayout resultsLayout, contentArea, dynArea, mainRoot, navBox;
    FrameLayout rootFrame;   // conteneur global, sert aux overlays

    /* Champs de la page Prix, gardes pour la sauvegarde. */
    Widgets.Field[] pricesFieldPrice = null;
    /**
     * Parallel to pricesKeys and non-null only while the prices page content exists, so
     * saveAllPrices does nothing on the other screens.
     */
    Widgets.Field[] pricesFieldPack = null;
    String[] pricesKeys = null;

    /**
     * Filled by buildNav and restyled by updateNav, one slot per destination.
     */
    FrameLayout[] navPill = new FrameLayout[NAV_KEYS.length];
    ImageView[] navIcon = new ImageView[NAV_KEYS.length];
    TextView[] navLabel = new TextView[NAV_KEYS.length];

    /* Theme. */
    int themeMode = 0;
    /**
     * Accent index chosen in the drawer, persisted under "accent" and passed to Theme.init.
     */
    int accentIdx = 0;

    /* Menu lateral. */
    boolean drawerOpen = false;
    /**
     * True while the closing slide runs; it blocks opening, closing and edge drags until DrawerEnd
     * clears it.
     */
    boolean drawerBusy = false;
    View drawerPanel, drawerScrim;
    /**
     * Panel width in pixels, also the distance the panel travels off screen.
     */
    int drawerPW = 0;
    /**
     * Switch on the current results card, recreated by every redrawResults.
     */
    Widgets.ToggleSwitch priceSwitch;
    ZexBadge zexBadge;

    /**
     * Page scroller; hideKeyboard and buildUI give it focus so no field keeps the cursor.
     */
    ScrollView scrollView;
    KbWatcher kbWatcher;

    /**
     * True from showSplash until SplashEnd; while set, dispatchTouchEvent does not track drawer
     * gestures.
     */
    boolean splashUp = false;

    /* Zoom sur image et ouverture du tiroir au geste. */
    View zoomScrim, zoomCap;
    /**
     * A non-null zoomImg means a zoom is open; zoomThumb is the thumbnail hidden while it is
     * shown.
     */
    ImageView zoomImg, zoomThumb;
    /**
     * Start scale and offset of the zoomed image, kept so closeZoom can animate back onto the
     * thumbnail.
     */
    float zoomS0, zoomDx, zoomDy;
    boolean zoomBusy = false;

    /**
     * Edge-drag state: dDecided once the gesture is classified, dDragging while the panel follows
     * the finger, dMayOpen and dMayClose fixed at ACTION_DOWN.
     */
    boolean dDecided, dDragging, dMayOpen, dMayClose;
    /**
     * dProg is the last drag progress, from 0 (closed) to 1 (open), read by finishDrag.
     */
    float dDownX, dDownY, dProg;
    /**
     * Obtained on each ACTION_DOWN and recycled in finishDrag or at the next down.
     */
    VelocityTracker dVt;

    /* ========================================================================
       Utilitaires de base
       ======================================================================== */

    int dp(int v) { return Theme.dp(this, v); }

    /**
     * Only the exact code "ar" counts as Arabic; any other value gives the French texts and a
     * left-to-right layout.
     */
    boolean ar() { return currentLang.equals("ar"); }

    /**
     * Currency label appended to amounts: "DA" in French, its Arabic counterpart otherwise.
     */
    String cur() { return ar() ? "\u062f\u062c" : "DA"; }

    /* Textes de l'interface en arabe ou en francais ; une cle inconnue est
       renvoyee telle quelle. */
    String t(String key) {
        // Read once so every case picks the same language.
        boolean ar = ar();
        // Several keys share one case so the same wording serves, for example, a nav label and the
        // matching prices section title.
        switch (key) {
            case "mode_dark": return ar ? "\u062f\u0627\u0643\u0646" : "Sombre";
            case "mode_light": return ar ? "\u0641\u0627\u062a\u062d" : "Clair";
            case "mode_system": return ar ? "\u0627\u0644\u0646\u0638\u0627\u0645" : "Auto";
            case "nav_plafond":
            case "sec_prices_pl": return ar ? "\u0633\u0642\u0641" : "Plafond";
            case "nav_cloison":
            case "sec_prices_cl": return ar ? "\u062c\u062f\u0627\u0631" : "Cloison";
            case "nav_caisson":
            case "sec_prices_ks": return ar ? "\u0643\u064a\u0635\u0648\u0646" : "Caisson";
            case "nav_prices":
            case "hint_go_prices": return ar ? "\u0627\u0644\u0623\u0633\u0639\u0627\u0631" : "Prix";
            case "err_invalid": return ar ? "\u0642\u064a\u0645 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d\u0629" : "Valeurs invalides";
            case "err_empty": return ar ? "\u0623\u062f\u062e\u0644 \u0627\u0644\u0623\u0628\u0639\u0627\u062f" : "Saisir les dimensions";
            case "err_zero": return ar
                    ? "\u0627\u0644\u0623\u0628\u0639\u0627\u062f \u064a\u062c\u0628 \u0623\u0646 \u062a\u0643\u0648\u0646 \u0623\u0643\u0628\u0631 \u0645\u0646 \u0635\u0641\u0631"
                    : "Dimensions > 0";
            case "hint_dim": return ar
                    ? "\u0623\u062f\u062e\u0644 \u0627\u0644\u0623\u0628\u0639\u0627\u062f \u062b\u0645 \u0627\u0636\u063a\u0637 \u062d\u0633\u0627\u0628"
                    : "Saisissez les dimensions puis calculez";
            case "hint_prices": return ar
                    ? "\u0633\u0639\u0631 \u0643\u0644 \u0645\u0627\u062f\u0629 \u0648\u0639\u062f\u062f \u0627\u0644\u0642\u0637\u0639 \u0641\u064a \u0627\u0644\u0639\u0628\u0648\u0629"
                    : "Prix par mat\u00e9riau et pi\u00e8ces par lot";
            case "hint_no_prices": return ar
                    ? "\u0644\u0645 \u062a\u064f\u062f\u062e\u0644 \u0623\u0633\u0639\u0627\u0631\u0627\u064b \u0628\u0639\u062f"
                    : "Aucun prix saisi";
            case "r_plaque": return ar ? "\u0628\u0644\u0627\u0637\u0627\u062a BA13 (3\u00d71.2)" : "Plaques BA13 (3\u00d71.2)";
            case "r_plaque_c":
            case "r_plaque_k": return ar ? "\u0628\u0644\u0627\u0637\u0627\u062a BA13" : "Plaques BA13";
            case "r_fourrure": return ar ? "\u0641\u0648\u0631\u0648\u0631" : "Fourrures";
            case "r_corniere": return ar ? "\u0643\u0648\u0631\u0646\u064a\u0627\u0631 (3\u0645)" : "Corni\u00e8res (3m)";
            case "r_suspente": return ar ? "\u0642\u0636\u064a\u0628/\u0645\u0639\u0644\u0642 (1\u0645)" : "Tiges/Suspentes";
            case "r_cavalier": return ar ? "\u0645\u0634\u0628\u0643 \u062f\u0648\u0627\u0631" : "Cavaliers pivots";
            case "r_vis_n": return ar ? "\u0628\u0631\u0627\u063a\u064a \u0633\u0648\u062f\u0627\u0621" : "Vis noires";
            case "r_vis_c": return ar ? "\u0628\u0631\u0627\u063a\u064a \u062a\u062c\u0645\u064a\u0639" : "Vis assemblage";
            case "r_vis_k": return ar ? "\u0628\u0631\u0627\u063a\u064a" : "Vis";
            case "r_bande":
            case "r_bande_c":
            case "r_bande_k": return ar ? "\u0634\u0631\u064a\u0637 \u0645\u0641\u0635\u0644" : "Bande \u00e0 joint";
            case "r_enduit":
            case "r_enduit_c":
            case "r_enduit_k": return ar ? "\u0645\u0639\u062c\u0648\u0646" : "Enduit";
            case "r_cheville": return ar ? "\u0645\u0633\u0645\u0627\u0631 \u062a\u062b\u0628\u064a\u062a (50\u0645\u0645)" : "Cheville (50mm)";
            case "r_rail":
            case "r_rail_k": return ar ? "\u0631\u0627\u064a\u064a\u0644 (3\u0645)" : "Rails (3m)";
            case "r_montant":
            case "r_montant_k": return ar ? "\u0645\u0648\u0646\u062a\u0627\u0646" : "Montants";
            case "r_laine": return ar ? "\u0635\u0648\u0641 \u0635\u062e\u0631\u064a" : "Laine de roche";
            case "lbl_grand_total": return ar ? "\u0627\u0644\u0645\u062c\u0645\u0648\u0639 \u0627\u0644\u0643\u0644\u064a" : "Total mat\u00e9riaux";
            case "lbl_price_hint": return ar ? "\u0633\u0639\u0631" : "Prix";
            case "lbl_show_prices": return ar ? "\u0639\u0631\u0636 \u0627\u0644\u0623\u0633\u0639\u0627\u0631" : "Afficher les prix";
            case "lbl_show_prices_sub": return ar
                    ? "\u0627\u062d\u062a\u0633\u0627\u0628 \u0627\u0644\u062a\u0643\u0644\u0641\u0629 \u062d\u0633\u0628 \u0623\u0633\u0639\u0627\u0631\u0643"
                    : "Co\u00fbt calcul\u00e9 avec vos prix";
            case "lbl_prof": return ar ? "\u0627\u0644\u0639\u0645\u0642" : "Profondeur";
            case "lbl_lon_four": return ar ? "\u0637\u0648\u0644 \u0627\u0644\u0641\u0648\u0631\u0648\u0631" : "Longueur fourrure";
            case "lbl_entraxe": return ar ? "\u0645\u0633\u0627\u0641\u0629 \u0627\u0644\u0641\u0648\u0631\u0648\u0631" : "Entraxe fourrure";
            case "lbl_entraxe_m": return ar ? "\u0645\u0633\u0627\u0641\u0629 \u0627\u0644\u0645\u0648\u0646\u062a\u0627\u0646" : "Entraxe montant";
            case "lbl_hau": return ar ? "\u0627\u0631\u062a\u0641\u0627\u0639 \u0627\u0644\u0633\u0642\u0648\u0637" : "Hauteur chute";
            case "lbl_hau_m": return ar ? "\u0627\u0644\u0627\u0631\u062a\u0641\u0627\u0639" : "Hauteur";
            case "lbl_lar": return ar ? "\u0627\u0644\u0639\u0631\u0636" : "Largeur";
            case "lbl_lon": return ar ? "\u0627\u0644\u0637\u0648\u0644" : "Longueur";
            case "lbl_surface": return ar ? "\u0627\u0644\u0645\u0633\u0627\u062d\u0629" : "Surface";
            case "lbl_faces": return ar ? "\u0648\u062c\u0648\u0647 \u0627\u0644\u062c\u062f\u0627\u0631" : "Faces cloison";
            case "lbl_pack_unit": return ar ? "\u0642\u0637\u0639\u0629" : "pcs";
            case "app_tag": return ar ? "\u062d\u0627\u0633\u0628\u0629 \u0645\u0648\u0627\u062f \u0627\u0644\u062c\u0628\u0633" : "Calculateur de mat\u00e9riaux";
            case "app_sub_plafond": return ar ? "\u062d\u0633\u0627\u0628 \u0633\u0642\u0641 BA13" : "Calcul Plafond BA13";
            case "app_sub_cloison": return ar ? "\u062d\u0633\u0627\u0628 \u062c\u062f\u0627\u0631 BA13" : "Calcul Cloison BA13";
            case "app_sub_caisson": return ar ? "\u062d\u0633\u0627\u0628 \u0643\u064a\u0635\u0648\u0646 BA13" : "Calcul Caisson BA13";
            case "app_sub_prices": return ar ? "\u0623\u0633\u0639\u0627\u0631 \u0627\u0644\u0645\u0648\u0627\u062f" : "Prix des mat\u00e9riaux";
            case "menu_language": return ar ? "\u0627\u0644\u0644\u063a\u0629" : "Langue";
            case "menu_color": return ar ? "\u0644\u0648\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642" : "Couleur de l'application";
            case "menu_title": return ar ? "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a" : "R\u00e9glages";
            case "menu_appearance": return ar ? "\u0627\u0644\u0645\u0638\u0647\u0631" : "Apparence";
            case "calc_btn": return ar ? "\u062d\u0633\u0627\u0628" : "Calculer";
            case "col_0": return ar ? "\u0623\u0632\u0631\u0642" : "Bleu";
            case "col_1": return ar ? "\u0630\u0647\u0628\u064a" : "Or";
            case "col_2": return ar ? "\u0632\u0645\u0631\u062f\u064a" : "\u00c9meraude";
            case "col_3": return ar ? "\u0628\u0646\u0641\u0633\u062c\u064a" : "Violet";
            case "col_4": return ar ? "\u0648\u0631\u062f\u064a" : "Rose";
            case "col_5": return ar ? "\u0628\u0631\u062a\u0642\u0627\u0644\u064a" : "Orange";
            case "face1": return ar ? "\u0648\u062c\u0647 \u0648\u0627\u062d\u062f" : "1 Face";
            case "face2": return ar ? "\u0648\u062c\u0647\u0627\u0646" : "2 Faces";
            case "sec_mats": return ar ? "\u0627\u0644\u0645\u0648\u0627\u062f \u0648\u0627\u0644\u0643\u0645\u064a\u0627\u062a" : "MAT\u00c9RIAUX";
            case "sec_results": return ar ? "\u0627\u0644\u0646\u062a\u0627\u0626\u062c" : "R\u00c9SULTATS";
            case "sec_dim": return ar ? "\u0627\u0644\u0623\u0628\u0639\u0627\u062f" : "DIMENSIONS";
            case "sec_oss": return ar ? "\u0627\u0644\u0647\u064a\u0643\u0644 \u0627\u0644\u0645\u0639\u062f\u0646\u064a" : "OSSATURE";
            // Unknown keys come back unchanged, so a missing entry shows the raw key on screen
            // instead of failing.
            default: return key;
        }
    }

    /**
     * Material names live under "r_" plus the key, e.g. "vis_c" reads "r_vis_c".
     */
    String keyLabel(String key) { return t("r_" + key); }

    /**
     * Index i follows the mode's key array, the same index used for its quantities and units.
     */
    String resLabel(int mode, int i) { return keyLabel(keysForMode(mode)[i]); }

    /**
     * Mode 2 and every other value give the boxing keys; loadMode keeps mode 3 away from the
     * results code.
     */
    String[] keysForMode(int mode) {
        if (mode == 0) return PL_KEYS;
        if (mode == 1) return CL_KEYS;
        return KS_KEYS;
    }

    String[] unitsForMode(int mode) {
        if (mode == 0) return PL_UNITS;
        if (mode == 1) return CL_UNITS;
        return KS_UNITS;
    }

    /**
     * Returns the live array; doCalc* replaces the whole array rather than writing into it.
     */
    int[] qtyForMode(int mode) {
        if (mode == 0) return lastQtyPlafond;
        if (mode == 1) return lastQtyCloison;
        return lastQtyCaisson;
    }

    boolean hasResult(int mode) {
        if (mode == 0) return hasResultPlafond;
        if (mode == 1) return hasResultCloison;
        return hasResultCaisson;
    }

    float surfForMode(int mode) {
        if (mode == 0) return lastSurfPlafond;
        if (mode == 1) return lastSurfCloison;
        return lastSurfCaisson;
    }

    /* ========================================================================
       Cycle de vie
       ======================================================================== */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, which buildUI does further
        // down.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keyboard hidden at start; ADJUST_RESIZE shrinks the window when it appears, which
        // KbWatcher detects through the visible frame.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // All persisted settings and prices use this one private preferences file.
        prefs = getSharedPreferences("placo_prefs", Activity.MODE_PRIVATE);
        themeMode = prefs.getInt("theme_mode", 0);
        accentIdx = prefs.getInt("accent", 0);
        // Theme colours must be ready before any view is built, because buildUI and its helpers
        // read the Theme fields directly.
        Theme.init(this, themeMode, accentIdx);
        Fonts.init(this);
        currentLang = prefs.getString("lang", "ar");

        // Restores mode, inputs and results before buildUI, so loadMode opens the screen that was
        // showing and redraws its results.
        if (savedInstanceState != null) restoreState(savedInstanceState);

        // Window background matches the page colour, so no other colour shows behind the views.
        getWindow().setBackgroundDrawable(new ColorDrawable(Theme.BG));
        applySystemBars(false);

        // buildUI calls setContentView itself.
        buildUI();

        // Registered once per activity and removed in onDestroy; it survives UI rebuilds because
        // it reads navBox through the activity on each layout pass.
        kbWatcher = new KbWatcher(this);
        getWindow().getDecorView().getViewTreeObserver()
            .addOnGlobalLayoutListener(kbWatcher);

        // showSplash adds its overlay to rootFrame, so it must come after buildUI.
        if (!splashShown) {
            splashShown = true;
            showSplash();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes whatever the prices page fields hold; outside that page the arrays are null and
        // this returns at once.
        saveAllPrices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the skeleton's infinite pulse if the prices page was still loading.
        stopShimmer();
        // Null only if onCreate did not reach the watcher setup.
        if (kbWatcher != null) {
            getWindow().getDecorView().getViewTreeObserver()
                .removeOnGlobalLayoutListener(kbWatcher);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes overlays first, zoom before drawer, then scrolls to the top, and only then
        // leaves the activity.
        if (zoomImg != null) { closeZoom(); return; }
        if (drawerOpen) { closeDrawer(); return; }
        /* Remonter en haut d'abord. */
        if (scrollView != null && scrollView.getScrollY() > 0) {
            scrollView.smoothScrollTo(0, 0);
            return;
        }
        super.onBackPressed();
    }

    /* Memorise l'ecran, les saisies, les reglages et les resultats calcules. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pulls the visible field texts into the v* strings so the bundle holds the latest input.
        captureInputs();
        outState.putInt("mode", currentMode);
        outState.putBoolean("showPrices", showPrices);

        // Null strings are stored as null and come back as null, which restoreInputs treats as
        // never typed.
        outState.putString("vPL", vPL); outState.putString("vPW", vPW); outState.putString("vPH", vPH);
        outState.putString("vCL", vCL); outState.putString("vCH", vCH);
        outState.putString("vKL", vKL); outState.putString("vKW", vKW); outState.putString("vKH", vKH);
        outState.putInt("pE", pEntraxe);
        outState.putFloat("pF", pFourrLen);
        outState.putInt("cE", cEntraxe); outState.putInt("cF", cFaces);
        outState.putInt("kE", kEntraxe);

        // Arrays are stored whole; restoreState rejects any of the wrong length.
        outState.putIntArray("qP", lastQtyPlafond);
        outState.putIntArray("qC", lastQtyCloison);
        outState.putIntArray("qK", lastQtyCaisson);
        outState.putFloat("sP", lastSurfPlafond);
        outState.putFloat("sC", lastSurfCloison);
        outState.putFloat("sK", lastSurfCaisson);
        outState.putBoolean("hP", hasResultPlafond);
        outState.putBoolean("hC", hasResultCloison);
        outState.putBoolean("hK", hasResultCaisson);
    }

    /**
     * Defaults match the field initialisers, e.g. 60 cm spacing, 4 m battens and two faces when a
     * key is absent.
     */
    void restoreState(Bundle b) {
        currentMode = b.getInt("mode", 0);
        showPrices = b.getBoolean("showPrices", false);

        vPL = b.getString("vPL"); vPW = b.getString("vPW"); vPH = b.getString("vPH");
        vCL = b.getString("vCL"); vCH = b.getString("vCH");
        vKL = b.getString("vKL"); vKW = b.getString("vKW"); vKH = b.getString("vKH");

        pEntraxe = b.getInt("pE", 60);
        pFourrLen = b.getFloat("pF", 4f);
        cEntraxe = b.getInt("cE", 60); cFaces = b.getInt("cF", 2);
        kEntraxe = b.getInt("kE", 60);

        /* Garde-fou : un tableau de mauvaise longueur est ignore. */
        int[] p = b.getIntArray("qP"), c = b.getIntArray("qC"), k = b.getIntArray("qK");
        if (p != null && p.length == PL_KEYS.length) lastQtyPlafond = p;
        if (c != null && c.length == CL_KEYS.length) lastQtyCloison = c;
        if (k != null && k.length == KS_KEYS.length) lastQtyCaisson = k;
        // Missing floats and booleans read as 0 and false, which means no result for that mode.
        lastSurfPlafond = b.getFloat("sP");
        lastSurfCloison = b.getFloat("sC");
        lastSurfCaisson = b.getFloat("sK");
        hasResultPlafond = b.getBoolean("hP");
        hasResultCloison = b.getBoolean("hC");
        hasResultCaisson = b.getBoolean("hK");
    }

    /* ========================================================================
       Etat par mode
       ======================================================================== */

    /** Copie les champs visibles dans les valeurs retenues. */
    void captureInputs() {
        // Reads only the fields of currentMode, so it must run before currentMode changes; the
        // other modes keep their last captured values, and mode 3 captures nothing.
        if (currentMode == 0) {
            if (fPL != null) vPL = fPL.text();
            if (fPW != null) vPW = fPW.text();
            if (fPH != null) vPH = fPH.text();
        } else if (currentMode == 1) {
            if (fCL != null) vCL = fCL.text();
            if (fCH != null) vCH = fCH.text();
        } else if (currentMode == 2) {
            if (fKL != null) vKL = fKL.text();
            if (fKW != null) vKW = fKW.text();
            if (fKH != null) vKH = fKH.text();
        }
    }

    /** Remet les valeurs retenues dans les champs de l'ecran construit. */
    void restoreInputs() {
        // Expects the fields of currentMode to have just been built by loadMode.
        if (currentMode == 0) {
            if (vPL != null) fPL.setText(vPL);
            if (vPW != null) fPW.setText(vPW);
            // Ceiling height is the only field given a value, 30 (cm), when nothing was captured.
            fPH.setText(vPH == null ? "30" : vPH);
        } else if (currentMode == 1) {
            if (vCL != null) fCL.setText(vCL);
            if (vCH != null) fCH.setText(vCH);
        } else if (currentMode == 2) {
            if (vKL != null) fKL.setText(vKL);
            if (vKW != null) fKW.setText(vKW);
            if (vKH != null) fKH.setText(vKH);
        }
    }

    /** Ecriture explicite des prix au passage entre ecrans et a la mise en pause. */
    void saveAllPrices() {
        // Returns at once unless the prices page content has been built.
        if (pricesFieldPrice == null || pricesKeys == null) return;
        SharedPreferences.Editor ed = prefs.edit();
        for (int i = 0; i < pricesKeys.length; i++) {
            Widgets.Field pf = pricesFieldPrice[i];
            if (pf != null) {
                String s = pf.text().trim();
                // Empty text stores 0, which the cost code treats as no price; text that does not
                // parse also gives 0 through safeFloat.
                ed.putFloat("price_" + pricesKeys[i], s.isEmpty() ? 0f : safeFloat(s));
            }
            if (pricesFieldPack != null) {
                Widgets.Field kf = pricesFieldPack[i];
                if (kf != null) {
                    String s = kf.text().trim();
                    // Empty or unparsable pack size stores 1; a parsed value is stored as read, so
                    // "0" stores 0 and that line is then left out of the costs.
                    ed.putInt("pack_" + pricesKeys[i], s.isEmpty() ? 1 : safeInt(s, 1));
                }
            }
        }
        // apply() writes in the background while the in-memory values are readable at once by
        // getPackPrice and getPackQty.
        ed.apply();
    }

    /* ========================================================================
       Theme global
       ======================================================================== */

    void applySystemBars(boolean splash) {
        Window w = getWindow();
        // During the splash both bars use the splash white; otherwise the status bar matches the
        // page and the navigation bar the bottom nav surface.
        w.setStatusBarColor(splash ? SPLASH_BG : Theme.BG);
        w.setNavigationBarColor(splash ? SPLASH_BG : Theme.SURFACE);
        // Light-bar flags exist from API 23 for the status bar and API 26 for the navigation bar;
        // older versions only get the colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View v = w.getDecorView();
            int flags = v.getSystemUiVisibility();
            // Dark icons are wanted on the white splash and on a light theme.
            boolean lightBars = splash || !Theme.dark;
            // Flags are changed on the current value so the other system UI bits are kept.
            if (lightBars) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (lightBars) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            v.setSystemUiVisibility(flags);
        }
    }

    /* ========================================================================
       Construction : ecran unique
       ======================================================================== */

    void buildUI() {
        // The old rootFrame and its overlays are dropped, so drawer and zoom state is reset;
        // callers reopen the drawer themselves when it was open.
        drawerOpen = false;
        drawerBusy = false;
        drawerPanel = drawerScrim = null;
        zoomImg = null;
        zoomScrim = null;
        zoomCap = null;
        zoomThumb = null;
        zoomBusy = false;

        // Every overlay later attaches here, above the page column.
        rootFrame = new FrameLayout(this);
        rootFrame.setBackgroundColor(Theme.BG);
        /* Sens de lecture selon la langue active. */
        rootFrame.setLayoutDirection(ar() ? View.LAYOUT_DIRECTION_RTL
                                          : View.LAYOUT_DIRECTION_LTR);

        // Page column: the scroll area takes the remaining height (weight 1) above the bottom
        // navigation.
        LinearLayout pageView = vbox();

        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        // Lets the scroll view take focus, so hideKeyboard can pull the cursor out of the fields.
        scrollView.setFocusableInTouchMode(true);

        mainRoot = vbox();
        mainRoot.setPadding(0, 0, 0, dp(24));

        mainRoot.addView(buildHeader());

        contentArea = vbox();
        contentArea.setPaddingRelative(dp(16), 0, dp(16), 0);
        mainRoot.addView(contentArea);

        scrollView.addView(mainRoot, new ViewGroup.LayoutParams(MATCH, WRAP));
        pageView.addView(scrollView, new LinearLayout.LayoutParams(MATCH, 0, 1f));

        navBox = buildNav();
        pageView.addView(navBox, new LinearLayout.LayoutParams(MATCH, WRAP));

        rootFrame.addView(pageView, new FrameLayout.LayoutParams(MATCH, MATCH));
        // Body is filled before setContentView so the first frame already shows the page.
        loadMode(currentMode);
        setContentView(rootFrame);
        // Keeps the initial focus off the input fields.
        scrollView.requestFocus();
    }

    /** Ne fait que permuter l'interieur du scroll. La navigation, l'en-tete
        et la barre systeme restent en place. */
    void loadMode(int mode) {
        // A zoom overlay belongs to the outgoing page's thumbnail and is removed first.
        clearZoom();
        // Order matters: inputs and prices are saved while currentMode and the price arrays still
        // describe the outgoing page.
        captureInputs();
        saveAllPrices();
        // The prices page pulse is stopped in case that page is left before its content appears.
        stopShimmer();
        currentMode = mode;

        // Clearing the arrays makes saveAllPrices a no-op away from the prices page.
        if (mode != 3) {
            pricesFieldPrice = null; pricesFieldPack = null; pricesKeys = null;
        }

        contentArea.removeAllViews();
        updateNav(mode);
        // Fresh results container; the page builders add their views first and it is appended
        // after them.
        resultsLayout = vbox();

        if (mode == 0) buildPlafondUI();
        else if (mode == 1) buildCloisonUI();
        else if (mode == 2) buildCaissonUI();
        else buildPricesTabUI();

        /* Les quantites deja calculees ne disparaissent pas avec le passage
           d'une page a l'autre. */
        if (mode != 3 && hasResult(mode)) redrawResults(false);

        // For mode 3 it stays empty but marks where PricesTabReveal inserts the price lists.
        contentArea.addView(resultsLayout);
        // Runs after the builders so the new fields exist.
        restoreInputs();

        /* Apparition et legere montee a chaque page. */
        int movePx = dp(8);
        // Every page change fades the whole body in while it rises 8dp.
        contentArea.setAlpha(0f); contentArea.setTranslationY(movePx);
        contentArea.animate().alpha(1f).translationY(0f)
            .setDuration(200).start();
    }

    /* ========================================================================
       Composants de base
       ======================================================================== */

    LinearLayout vbox() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout hbox() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    /**
     * Font padding is turned off so dp margins set the spacing between texts.
     */
    TextView txt(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setTypeface(bold ? Fonts.bold() : Fonts.regular());
        t.setIncludeFontPadding(false);
        return t;
    }

    /**
     * Sets only the top margin, converted from dp.
     */
    LinearLayout.LayoutParams lp(int w, int h, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.topMargin = dp(top); return p;
    }

    /**
     * Standard card: 16dp padding on a rounded surface with a 1dp outline.
     */
    LinearLayout makeCard() {
        LinearLayout c = vbox();
        c.setPadding(dp(16), dp(16), dp(16), dp(16));
        c.setBackground(Theme.stroke(
            Theme.SURFACE, Theme.DIVIDER, dp(1), dp(16)));
        return c;
    }

    /* Separateur horizontal de 1dp. */
    View makeDivider(int topMarginDp, int bottomMarginDp, int sideMarginDp) {
        // Start and end margins follow layout direction, so dividers indent on the correct side in
        // Arabic too.
        View d = new View(this);
        d.setBackgroundColor(Theme.DIVIDER);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, dp(1));
        p.topMargin = dp(topMarginDp);
        p.bottomMargin = dp(bottomMarginDp);
        p.setMarginStart(dp(sideMarginDp));
        p.setMarginEnd(dp(sideMarginDp));
        d.setLayoutParams(p);
        return d;
    }

    /* Titre de section simple, sans icone. */
    TextView sectionLabel(String s) {
        /* En francais : majuscules et leger espacement des lettres. */
        TextView t = txt(ar() ? s : s.toUpperCase(Locale.FRANCE),
                         14f, Theme.TEXT_DIM, true);
        // Letter spacing applies only to the upper-cased French titles.
        if (!ar()) t.setLetterSpacing(0.06f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, WRAP);
        p.topMargin = dp(24); p.bottomMargin = dp(8);
        t.setPaddingRelative(dp(4), 0, dp(4), 0); t.setLayoutParams(p);
        return t;
    }

    /* En-tete de section avec icone 24dp et titre. */
    View sectionHeader(String title, int iconRes) {
        // Icon and title in one row with the same margins as sectionLabel, so both kinds of
        // section title line up.
        LinearLayout h = hbox();
        h.addView(Icons.view(this, iconRes, Theme.ACCENT_TEXT, 24));
        TextView t = txt(title, 16f, Theme.TEXT, true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP, WRAP);
        tp.setMarginStart(dp(8));
        h.addView(t, tp);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, WRAP);
        p.topMargin = dp(24); p.bottomMargin = dp(8);
        h.setPaddingRelative(dp(4), 0, dp(4), 0); h.setLayoutParams(p);
        return h;
    }

    /* Titre de groupe dans une carte */
    TextView subLabel(String s) {
        TextView t = txt(s, 12f, Theme.TEXT_DIM, false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP, WRAP);
        p.bottomMargin = dp(8); t.setLayoutParams(p);
        return t;
    }

    /**
     * Equal weights split a row in two; gap adds a 12dp end margin to the first half only.
     */
    void addHalf(LinearLayout row, View v, boolean gap) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP, 1f);
        if (gap) p.setMarginEnd(dp(12));
        row.addView(v, p);
    }

    /* Apparition differee : chaque tuile arrive un peu apres la precedente. */
    void fadeUp(View v, int index) {
        // Each index adds 30ms of delay, e.g. index 3 starts after 90ms.
        v.setAlpha(0f); v.setTranslationY(dp(12));
        v.animate().alpha(1f).translationY(0f)
            .setStartDelay(index * 30L)
            .setDuration(220).start();
    }

    /** Retour tactile discret. */
    void haptic(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** Ferme le clavier et rend le focus au scroll. */
    void hideKeyboard() {
        // Hides the keyboard from the focused view's window and clears its focus; with nothing
        // focused only the scroll focus step runs.
        View f = getCurrentFocus();
        if (f != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
            f.clearFocus();
        }
        // Focus moves back to the scroll view so that no field picks it up again.
        if (scrollView != null) scrollView.requestFocus();
    }

    /* ========================================================================
       Unites d'affichage. Les donnees restent internes et stables.
       ======================================================================== */

    String unitLabel(String u) {
        // French shows the code itself; unknown codes come back unchanged in both languages.
        if (!ar()) return u;
        if (u.equals("kg")) return "\u0643\u063a";
        if (u.equals("m")) return "\u0645\u062a\u0631";
        if (u.equals("u")) return "\u0642\u0637\u0639\u0629";
        // The Arabic square metre is wrapped in Unicode left-to-right embedding and mark
        // characters so it is laid out left to right inside Arabic text.
        if (u.equals("m\u00b2")) return "\u202a\u0645\u200e\u00b2\u202c";
        if (u.equals("cm")) return "\u0633\u0645";
        return u;
    }

    /** Unite accordee a une quantite en arabe. */
    String unitFor(String u, int n) {
        // Arabic picks a word by count: one form for 2, another for 3 to 10, and a third for every
        // other count including 0, 1 and 11 upward; only "u" and "m" vary, other units go through
        // unitLabel.
        if (!ar()) return u;
        if (u.equals("u")) {
            if (n == 2) return "\u0642\u0637\u0639\u062a\u0627\u0646";   /* قطعتان */
            if (n >= 3 && n <= 10) return "\u0642\u0637\u0639";          /* قطع */
            return "\u0642\u0637\u0639\u0629";                          /* قطعة */
        }
        if (u.equals("m")) {
            if (n == 2) return "\u0645\u062a\u0631\u0627\u0646";         /* متران */
            if (n >= 3 && n <= 10) return "\u0623\u0645\u062a\u0627\u0631"; /* أمتار */
            return "\u0645\u062a\u0631";                                 /* متر */
        }
        return unitLabel(u);
    }

    String appName() { return "NovaPlaco Plaitre"; }

    /* Marque : carre arrondi sur fond de marque, icone au centre. */
    View brandMark(int sizeDp, int radiusDp) {
        // Brand square: accent gradient with the icon at 60% of its size, e.g. 48dp gives (int)
        // 28.8 = 28dp.
        FrameLayout mark = new FrameLayout(this);
        mark.setBackground(Theme.gradient(dp(radiusDp)));
        // Kept in dp and converted by dp() when the icon is placed.
        int inner = (int) (sizeDp * 0.6f);
        ImageView icon = Icons.view(this, R.drawable.ic_brand,
                                    Theme.ON_ACCENT, inner);
        icon.setLayoutParams(new FrameLayout.LayoutParams(
            dp(inner), dp(inner), Gravity.CENTER));
        mark.addView(icon);
        mark.setContentDescription(appName());
        return mark;
    }

    /* ========================================================================
       Navigation persistante
       ======================================================================== */

    View buildHeader() {
        // Header row: brand mark, then name and tagline taking the free width, then the settings
        // button.
        LinearLayout h = hbox();
        h.setPaddingRelative(dp(16), dp(16), dp(16), dp(16));

        h.addView(brandMark(48, 16), new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout info = vbox();
        TextView nom = txt(appName(), 20f, Theme.TEXT, true);
        nom.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        info.addView(nom);
        TextView sous = txt(t("app_tag"), 12f, Theme.TEXT_DIM, false);
        sous.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        info.addView(sous, lp(WRAP, WRAP, 4));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, WRAP, 1f);
        ip.setMarginStart(dp(12)); ip.setMarginEnd(dp(12));
        h.addView(info, ip);

        /* Bouton menu : ouvre les reglages. */
        FrameLayout menuBtn = new FrameLayout(this);
        menuBtn.setClickable(true);
        menuBtn.setContentDescription(t("menu_title"));
        menuBtn.setBackground(Theme.rippleOver(Theme.stroke(
            Theme.SURFACE, Theme.DIVIDER, dp(1), dp(16)),
            Theme.TEXT, dp(16)));
        ImageView ic = Icons.view(this, R.drawable.ic_settings, Theme.TEXT, 24);
        ic.setLayoutParams(new FrameLayout.LayoutParams(
            dp(24), dp(24), Gravity.CENTER));
        menuBtn.addView(ic);
        // Opens the drawer with its slide animation through DrawerOpenClick.
        menuBtn.setOnClickListener(new DrawerOpenClick(this));
        Theme.pressable(menuBtn);
        h.addView(menuBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));

        return h;
    }

    /**
     * 160dp banner with rounded corners; its image and description are chosen by mode.
     */
    View buildHero(int mode) {
        FrameLayout heroBox = new FrameLayout(this);
        heroBox.setBackgroundColor(Theme.SURFACE_ALT);
        ImageView img = Img.view(this, HERO_IMGS[mode], 800, 0);
        img.setContentDescription(t(SUB_KEYS[mode]));
        heroBox.addView(img, new FrameLayout.LayoutParams(MATCH, MATCH));
        Theme.round(heroBox, dp(20));
        heroBox.setLayoutParams(new LinearLayout.LayoutParams(MATCH, dp(160)));
        return heroBox;
    }

    /**
     * Divider above a row of equal-width destinations; each item's views are stored so updateNav
     * can restyle them without a rebuild.
     */
    LinearLayout buildNav() {
        LinearLayout nav = vbox();

        View div = new View(this);
        div.setBackgroundColor(Theme.DIVIDER);
        nav.addView(div, new LinearLayout.LayoutParams(MATCH, dp(1)));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Theme.SURFACE);
        row.setPadding(dp(8), dp(8), dp(8), dp(8));
        // Item i opens mode i, so NAV_KEYS order must match the mode numbers.
        for (int i = 0; i < NAV_KEYS.length; i++) {
            LinearLayout item = vbox();
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setClickable(true);
            item.setMinimumHeight(dp(64));
            item.setBackground(Theme.ripple(Theme.TEXT, dp(16)));
            item.setContentDescription(t(NAV_KEYS[i]));

            FrameLayout pill = new FrameLayout(this);
            navPill[i] = pill;
            ImageView ic = new ImageView(this);
            ic.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            navIcon[i] = ic;
            pill.addView(ic, new FrameLayout.LayoutParams(
                dp(24), dp(24), Gravity.CENTER));
            item.addView(pill, new LinearLayout.LayoutParams(dp(64), dp(32)));

            TextView lab = txt(t(NAV_KEYS[i]), 12f, Theme.TEXT_DIM, false);
            lab.setGravity(Gravity.CENTER);
            navLabel[i] = lab;
            item.addView(lab, lp(WRAP, WRAP, 4));

            item.setOnClickListener(new NavClick(this, i));
            Theme.pressable(item);
            row.addView(item, new LinearLayout.LayoutParams(0, WRAP, 1f));
        }
        nav.addView(row, new LinearLayout.LayoutParams(MATCH, WRAP));
        return nav;
    }

    /**
     * Restyles every item: the active one gets the accent pill, accent icon and bold label, the
     * others lose the pill.
     */
    void updateNav(int active) {
        for (int i = 0; i < NAV_KEYS.length; i++) {
            boolean on = (i == active);
            /* Voile d'accent, plus marque en theme sombre. */
            navPill[i].setBackground(on
                ? Theme.fill(Theme.alpha(Theme.ACCENT, Theme.dark ? 64 : 46),
                    dp(16))
                : null);
            navIcon[i].setImageDrawable(Icons.get(this, NAV_ICONS[i],
                on ? Theme.ACCENT_TEXT : Theme.TEXT_DIM));
            navLabel[i].setTextColor(on ? Theme.ACCENT_TEXT : Theme.TEXT_DIM);
            navLabel[i].setTypeface(on ? Fonts.bold() : Fonts.regular());
            // Only the active pill bounces, from 80% width back to full.
            if (on) {   /* petit rebond quand la destination change */
                navPill[i].setScaleX(0.8f);
                navPill[i].animate().scaleX(1f).setDuration(220).start();
            }
        }
    }

    /* ========================================================================
       Menu lateral : parametres
       ======================================================================== */

    /** Changement de theme : reconstruction de tout l'ecran, l'etat des
        champs sauvegarde a chaque fois. Le tiroir, s'il etait ouvert, reste
        ouvert. */
    void applyTheme() {
        // Inputs and prices are saved before the rebuild drops the fields.
        captureInputs();
        saveAllPrices();
        // Theme fields change before buildUI reads them.
        Theme.init(this, themeMode, accentIdx);
        getWindow().setBackgroundDrawable(new ColorDrawable(Theme.BG));
        applySystemBars(false);
        // buildUI resets the drawer to closed, so its state is read first and restored without
        // animation.
        boolean wasOpen = drawerOpen;
        buildUI();
        if (wasOpen) openDrawer(false);
    }

    /**
     * One accent choice: gradient dot, a ring and a check mark when selected, the name below; a
     * tap goes to AccentClick.
     */
    View buildSwatch(final int i) {
        boolean selected = (i == accentIdx);
        LinearLayout wrap = vbox();
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.setClickable(true);
        wrap.setPadding(0, dp(8), 0, dp(8));
        wrap.setContentDescription(t("col_" + i));
        wrap.setBackground(Theme.ripple(Theme.TEXT, dp(16)));

        /* Anneau de 2px autour de la pastille choisie, sans remplissage. */
        FrameLayout swatchBox = new FrameLayout(this);
        // The ring is drawn on the 56dp box behind the 44dp dot, leaving a 6dp gap each side;
        // unselected swatches get a transparent stroke so every swatch keeps the same size.
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.TRANSPARENT);
        ring.setStroke(dp(2), selected ? Theme.TEXT : Color.TRANSPARENT);
        swatchBox.setBackground(ring);

        View dot = new View(this);
        GradientDrawable d = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{ Theme.swatchG1(i), Theme.swatchG2(i) });
        d.setShape(GradientDrawable.OVAL);
        dot.setBackground(d);
        swatchBox.addView(dot, new FrameLayout.LayoutParams(
            dp(44), dp(44), Gravity.CENTER));

        if (selected) {
            ImageView ck = Icons.view(this, R.drawable.ic_check,
                Theme.swatchOn(i), 24);
            ck.setLayoutParams(new FrameLayout.LayoutParams(
                dp(24), dp(24),
                Gravity.CENTER));
            swatchBox.addView(ck);
        }
        wrap.addView(swatchBox, new LinearLayout.LayoutParams(dp(56), dp(56)));

        TextView nom = txt(t("col_" + i), 12f,
                           selected ? Theme.TEXT : Theme.TEXT_DIM, selected);
        nom.setGravity(Gravity.CENTER);
        wrap.addView(nom, lp(WRAP, WRAP, 4));

        wrap.setOnClickListener(new AccentClick(this, i));
        return wrap;
    }

    /* Volet lateral (86% de la largeur, 320dp au plus), construit a la demande. */
    void buildDrawer() {
        // Builds at most one panel: it returns while a panel exists, and DrawerEnd clears the
        // panel after closing.
        if (rootFrame == null || drawerPanel != null) return;
        int screenW = getResources().getDisplayMetrics().widthPixels;
        // 86% of the screen width capped at 320dp, e.g. a 1080px screen at 3x density gives
        // min(960, 928) = 928px.
        int w = Math.min(dp(320), (int) (screenW * 0.86f));

        /* Voile separe du panneau, pour ne pas glisser avec lui. */
        drawerScrim = new View(this);
        // Added before the panel so the panel draws above it; a tap on this scrim closes the
        // drawer.
        drawerScrim.setBackgroundColor(0x99000000);
        drawerScrim.setClickable(true);
        drawerScrim.setOnClickListener(new DrawerCloseClick(this));
        rootFrame.addView(drawerScrim, new FrameLayout.LayoutParams(MATCH, MATCH));

        LinearLayout panel = vbox();
        panel.setBackgroundColor(Theme.SURFACE);
        panel.setElevation(dp(16));
        panel.setClickable(true);   /* ne laisse pas le clic traverser le volet */

        ScrollView ps = new ScrollView(this);
        ps.setVerticalScrollBarEnabled(false);
        LinearLayout col = vbox();
        col.setPaddingRelative(dp(24), dp(24), dp(24), dp(24));

        /* En-tete du tiroir : marque 56dp puis titre. */
        LinearLayout head = hbox();
        head.addView(brandMark(56, 16), new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout hTxt = vbox();
        TextView tT = txt(appName(), 20f, Theme.TEXT, true);
        tT.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        hTxt.addView(tT);
        TextView tS = txt(t("menu_title"), 12f, Theme.TEXT_DIM, false);
        tS.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        hTxt.addView(tS, lp(WRAP, WRAP, 4));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        hp.setMarginStart(dp(16));
        head.addView(hTxt, hp);
        col.addView(head);

        col.addView(makeDivider(24, 0, 0));

        /* Langue. */
        col.addView(sectionLabel(t("menu_language")));
        Widgets.Segmented ls = new Widgets.Segmented(this,
            new String[]{ "Fran\u00e7ais", "\u0627\u0644\u0639\u0631\u0628\u064a\u0629" },
            ar() ? 1 : 0, 48, new LangListener(this));
        col.addView(ls, new LinearLayout.LayoutParams(MATCH, dp(48)));

        /* Theme. */
        col.addView(sectionLabel(t("menu_appearance")));
        Widgets.Segmented themeSeg = new Widgets.Segmented(this,
            new String[]{ t("mode_system"), t("mode_light"), t("mode_dark") },
            themeMode, 48, new ThemeModeListener(this));
        col.addView(themeSeg, new LinearLayout.LayoutParams(MATCH, dp(48)));

        /* Couleur : grille de 3 pastilles par ligne. */
        col.addView(sectionLabel(t("menu_color")));
        int count = Theme.accentCount();
        // Rows of three swatches; the last row can hold fewer, e.g. seven colours would leave one
        // in the third row.
        for (int row = 0; row < count; row += 3) {
            LinearLayout r = new LinearLayout(this);
            r.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = row; i < row + 3 && i < count; i++)
                r.addView(buildSwatch(i), new LinearLayout.LayoutParams(0, WRAP, 1f));
            col.addView(r, new LinearLayout.LayoutParams(MATCH, WRAP));
        }

        ps.addView(col, new ViewGroup.LayoutParams(MATCH, WRAP));
        panel.addView(ps, new LinearLayout.LayoutParams(MATCH, 0, 1f));

        /* Badge sous les reglages. */
        zexBadge = new ZexBadge(this, 26, ZexBadge.STYLE_WIPE,
            Theme.TEXT_DIM, Theme.TEXT,
            Theme.G1, Theme.G2);
        LinearLayout.LayoutParams zp = new LinearLayout.LayoutParams(WRAP, WRAP);
        zp.gravity = Gravity.CENTER_HORIZONTAL;
        zp.topMargin = dp(8); zp.bottomMargin = dp(20);
        panel.addView(zexBadge, zp);

        this.drawerPanel = panel;
        /* Le volet suit la direction logique : a droite en arabe, a gauche en francais. */
        rootFrame.addView(panel, new FrameLayout.LayoutParams(w, MATCH,
            Gravity.START));

        // Saved for the drag arithmetic and the closing slide.
        drawerPW = w;
        /* Cache hors ecran sur le cote d'origine. */
        drawerPanel.setTranslationX((ar() ? 1f : -1f) * w);
        // Panel starts fully off screen and the scrim invisible; openDrawer or a drag brings them
        // in.
        drawerScrim.setAlpha(0f);
    }

    /** Ouverture du voile et du panneau, animee ou immediate. */
    void openDrawer(boolean animate) {
        // Ignored during a closing slide; otherwise the drawer is built if needed, so this works
        // with or without an existing panel.
        if (rootFrame == null || drawerBusy) return;
        buildDrawer();
        drawerOpen = true;
        if (animate) {
            drawerPanel.animate().translationX(0f).setDuration(260)
                .setInterpolator(new DecelerateInterpolator()).start();
            drawerScrim.animate().alpha(1f).setDuration(260).start();
            if (zexBadge != null) zexBadge.play(200L);
        } else {
            // The immediate path, used after a rebuild, puts panel, scrim and badge in their final
            // state at once.
            drawerPanel.setTranslationX(0f);
            drawerScrim.setAlpha(1f);
            if (zexBadge != null) zexBadge.setProgress(1f);
        }
    }

    void closeDrawer() {
        // Only an open, idle, built drawer can close; DrawerEnd removes the panel and scrim after
        // the slide.
        if (!drawerOpen || drawerBusy || drawerPanel == null) return;
        drawerBusy = true;
        // Off-screen target: the full panel width, positive in Arabic and negative in French.
        float out = (ar() ? 1f : -1f) * drawerPW;
        drawerPanel.animate().translationX(out).setDuration(220)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .withEndAction(new DrawerEnd(this)).start();
        drawerScrim.animate().alpha(0f).setDuration(220).start();
    }

    /* ========================================================================
       Geste : tirer le volet depuis le bord
       Intercepte au niveau de l'Activite pour suivre le doigt pendant le
       glissement.
       ======================================================================== */

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Gesture tracking is skipped while a zoom, a closing slide or the splash owns the screen;
        // events then pass through untouched.
        if (rootFrame == null || zoomImg != null || drawerBusy || splashUp)
            return super.dispatchTouchEvent(ev);

        int action = ev.getActionMasked();
        // Raw screen coordinates stay valid while the panel moves under the finger.
        float rx = ev.getRawX(), ry = ev.getRawY();
        /* Cote du volet selon le sens de lecture, en coordonnees absolues. */
        float edgeSign = ar() ? 1f : -1f;

        if (action == MotionEvent.ACTION_DOWN) {
            dDownX = rx; dDownY = ry; dDecided = false; dDragging = false;
            // Swipe-opening needs no existing panel, which also rules out a panel still sliding
            // out.
            dMayOpen = !drawerOpen && drawerPanel == null;
            dMayClose = drawerOpen;
            if (dVt != null) dVt.recycle();
            // One tracker per gesture; the previous one is recycled first.
            dVt = VelocityTracker.obtain();
            dVt.addMovement(ev);
            // The down event always reaches the views, so taps and scrolls work until the gesture
            // is classified.
            return super.dispatchTouchEvent(ev);
        }

        // Every later event feeds the tracker for the fling speed in finishDrag.
        if (dVt != null) dVt.addMovement(ev);

        // Classification happens once per gesture, and only when the drawer could move.
        if (action == MotionEvent.ACTION_MOVE && !dDecided && (dMayOpen || dMayClose)) {
            float dx = rx - dDownX, dy = ry - dDownY;
            float slop = dp(24);
            // Horizontal when past 24dp and more than twice the vertical distance, e.g. dx 30dp
            // with dy 10dp counts, dx 30dp with dy 20dp does not.
            if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 2f) {
                dDecided = true;
                // In French (edgeSign -1) a rightward dx points toward opening; in Arabic a
                // leftward one.
                boolean towardEdge = (-edgeSign * dx) > 0f;   // sens d'ouverture
                if (dMayOpen && towardEdge) {
                    buildDrawer();
                    dDragging = (drawerPanel != null);
                } else if (dMayClose && !towardEdge) {
                    dDragging = true;
                }
                if (dDragging) {
                    /* Le balayage nous appartient : les vues dessous recoivent
                       une annulation. */
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    hideKeyboard();
                }
            } else if (Math.abs(dy) > slop) {
                dDecided = true;   // vertical : on rend la main au scroll
            }
        }

        // Once dragging, the activity consumes every event of the gesture: moves update the panel,
        // up or cancel settles it.
        if (dDragging) {
            if (action == MotionEvent.ACTION_MOVE) updateDrag(rx);
            else if (action == MotionEvent.ACTION_UP
                  || action == MotionEvent.ACTION_CANCEL) finishDrag();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /* Progression 0..1 du volet pendant le glissement. */
    void updateDrag(float rx) {
        // No effect until the panel exists with a known width.
        if (drawerPanel == null || drawerPW <= 0) return;
        float edgeSign = ar() ? 1f : -1f;
        float dx = rx - dDownX;
        float p;
        // Opening counts distance up from zero, closing counts down from fully open; e.g. French
        // with an 800px panel, opening dx 200 gives 0.25 and closing dx -200 gives 0.75.
        if (dMayOpen) p = (-edgeSign * dx) / drawerPW;
        else p = 1f - (dx * edgeSign) / drawerPW;   // fermeture
        if (p < 0f) p = 0f;
        if (p > 1f) p = 1f;
        dProg = p;
        // Translation is the hidden share of the width, e.g. p 0.25 in French gives -800 × 0.75 =
        // -600px.
        drawerPanel.setTranslationX(edgeSign * drawerPW * (1f - p));
        drawerScrim.setAlpha(p);
    }

    /* Relache : la vitesse ou la progression decide de l'ouverture, et
       l'animation reprend de la position actuelle. */
    void finishDrag() {
        dDragging = false;
        float edgeSign = ar() ? 1f : -1f;
        float vx = 0f;
        if (dVt != null) {
            dVt.computeCurrentVelocity(1000);
            vx = -edgeSign * dVt.getXVelocity();  // >0 toward opening
            dVt.recycle(); dVt = null;
        }
        float flingPx = dp(600);
        // A fling faster than 600dp per second decides by its direction; a slower release opens
        // when at least half is shown, e.g. dProg 0.6 with a slow vx opens.
        boolean shouldOpen = (vx > flingPx) || (!(vx < -flingPx) && dProg >= 0.5f);
        drawerOpen = true;   // closeDrawer n'agit que sur un volet ouvert
        if (shouldOpen) {
            drawerPanel.animate().translationX(0f).setDuration(180)
                .setInterpolator(new DecelerateInterpolator()).start();
            drawerScrim.animate().alpha(1f).setDuration(180).start();
            if (zexBadge != null) zexBadge.play(100L);
        } else {
            // closeDrawer slides out from the current position, and DrawerEnd removes the panel.
            closeDrawer();
        }
    }

    /* ========================================================================
       Splash : marque seule, fond blanc, 2.8s, fondu 450ms au toucher
       ======================================================================== */

    void showSplash() {
        // Covers the whole frame; taps land on it and close the splash.
        FrameLayout splash = new FrameLayout(this);
        splash.setBackgroundColor(SPLASH_BG);
        splash.setClickable(true);   /* ne laisse pas le toucher traverser */

        LinearLayout col = vbox();
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        View mark = brandMark(128, 32);
        col.addView(mark, new LinearLayout.LayoutParams(dp(128), dp(128)));
        // Fixed text colours instead of theme ones, since the splash background is always white.
        col.addView(txt(appName(), 24f, 0xFF14161B, true), lp(WRAP, WRAP, 24));
        col.addView(txt(t("app_tag"), 14f, 0xFF5E6471, false), lp(WRAP, WRAP, 8));
        splash.addView(col, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER));

        ZexBadge zex = new ZexBadge(this, 30, ZexBadge.STYLE_WIPE,
            0xFF6B7280, 0xFF111827,
            Theme.G1, Theme.G2);
        FrameLayout.LayoutParams zexPp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        zexPp.bottomMargin = dp(40);
        splash.addView(zex, zexPp);

        zex.play(450L);

        mark.setScaleX(0.8f); mark.setScaleY(0.8f);
        mark.animate().scaleX(1f).scaleY(1f).setDuration(450)
            .setInterpolator(new DecelerateInterpolator()).start();

        // Blocks drawer gestures until SplashEnd.
        splashUp = true;
        // Bars switch to the splash white; SplashEnd restores the theme colours.
        applySystemBars(true);
        rootFrame.addView(splash, new FrameLayout.LayoutParams(MATCH, MATCH));

        SplashClose hide = new SplashClose(this, splash);
        splash.setOnClickListener(hide);
        // The same runnable serves the tap and the 2.8s timeout; its tag check lets only the first
        // call fade.
        handler.postDelayed(hide, 2800L);
    }

    /* ========================================================================
       Notification flottante
       ======================================================================== */

    /* Pilule en haut de l'ecran, qui disparait d'elle-meme. */
    void floatPill(String msg, boolean error) {
        // Errors use red text on the same dark pill.
        TextView pill = txt(msg, 14f,
            error ? 0xFFFF7A85 : Color.WHITE, true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(16), dp(12), dp(16), dp(12));
        pill.setBackground(Theme.fill(0xF2121214, dp(16)));
        pill.setElevation(dp(8));
        pill.setAlpha(0f);
        pill.setTranslationY(-dp(16));
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(
            WRAP, WRAP, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        pp.topMargin = dp(16);
        pp.setMarginStart(dp(16)); pp.setMarginEnd(dp(16));
        // Pill slides down into place over 240ms; PillOut then waits 1.5s, fades it out and
        // removes it.
        rootFrame.addView(pill, pp);
        pill.animate().alpha(1f).translationY(0f).setDuration(240)
            .withEndAction(new PillOut(rootFrame, pill)).start();
    }

    /* ========================================================================
       Calcul : validation des champs
       ======================================================================== */

    /** Convertit les chiffres arabes et persans en chiffres latins, les
        separateurs decimaux en point, et retire les espaces. */
    static String normalize(String s) {
        // Maps the Arabic-Indic digits U+0660 to U+0669 and the extended ones U+06F0 to U+06F9 to
        // 0-9, e.g. "1 200,5" becomes "1200.5".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Offset from the block start gives the Latin digit, e.g. U+0663 becomes '3'.
            if (c >= 0x0660 && c <= 0x0669) b.append((char) ('0' + (c - 0x0660)));
            else if (c >= 0x06F0 && c <= 0x06F9) b.append((char) ('0' + (c - 0x06F0)));
            else if (c == 0x066B || c == ',' || c == 0x060C) b.append('.');
            else if (c == 0x0020 || c == 0x00A0 || c == 0x066C) continue;
            else b.append(c);
        }
        return b.toString().trim();
    }

    /** Lit d'un coup tous les champs obligatoires. Les champs invalides passent
        en erreur. Le message signale d'abord un champ vide, puis un format
        invalide, puis une valeur <= 0 ; le premier champ fautif prend le focus. */
    float[] readFields(Widgets.Field... fs) {
        // Rejected fields leave 0 in their slot, but the array is only returned when no field is
        // rejected.
        float[] v = new float[fs.length];
        Widgets.Field first = null;
        boolean anyEmpty = false, anyInvalid = false, anyZero = false;
        for (int i = 0; i < fs.length; i++) {
            Widgets.Field f = fs[i];
            // Error marks from an earlier attempt are cleared first.
            f.setError(false);
            String s = normalize(f.text());
            if (s.isEmpty()) {
                f.setError(true);
                if (first == null) first = f;
                anyEmpty = true;
                continue;
            }
            float value;
            try { value = Float.parseFloat(s); }
            catch (NumberFormatException e) {
                f.setError(true);
                if (first == null) first = f;
                anyInvalid = true;
                continue;
            }
            // parseFloat accepts "NaN" and "Infinity", and "1e40" overflows to infinity, so those
            // are rejected here.
            if (Float.isNaN(value) || Float.isInfinite(value)) {
                f.setError(true);
                if (first == null) first = f;
                anyInvalid = true;
                continue;
            }
            // Zero and negatives are rejected, so callers can divide by these values.
            if (value <= 0f) {
                f.setError(true);
                if (first == null) first = f;
                anyZero = true;
                continue;
            }
            v[i] = value;
        }
        // Message priority is empty, then invalid, then not positive; e.g. one empty field and one
        // "-3" show the empty message while both fields turn red.
        if (anyEmpty || anyInvalid || anyZero) {
            String msg = anyEmpty ? t("err_empty")
                       : anyInvalid ? t("err_invalid") : t("err_zero");
            floatPill(msg, true);
            // Focus goes to the first rejected field in argument order.
            if (first != null) first.et.requestFocus();
            return null;
        }
        return v;
    }

    /* ========================================================================
       Calcul : bouton
       ======================================================================== */

    View buildCalcButton(final int mode) {
        // Full-width 56dp gradient button; a tap runs CalcClick for its mode.
        LinearLayout b = hbox();
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        b.setBackground(Theme.rippleOver(Theme.gradient(dp(12)),
            Theme.ON_ACCENT, dp(12)));
        b.setContentDescription(t("calc_btn"));
        b.addView(Icons.view(this, R.drawable.ic_calc,
            Theme.ON_ACCENT, 24));
        TextView txt = txt(t("calc_btn"), 16f, Theme.ON_ACCENT, true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP, WRAP);
        tp.setMarginStart(dp(8));
        b.addView(txt, tp);
        b.setOnClickListener(new CalcClick(this, mode));
        Theme.pressable(b);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, dp(56));
        p.topMargin = dp(24); p.bottomMargin = dp(8);
        b.setLayoutParams(p);
        return b;
    }

    /** Un seul point d'entree : le bouton et la touche entree des champs
        appellent ici. */
    void calc(int mode) {
        // Mode 3 has nothing to calculate and does nothing.
        if (mode == 0) doCalcPlafond();
        else if (mode == 1) doCalcCloison();
        else if (mode == 2) doCalcCaisson();
    }

    /**
     * Unknown values give the last index, e.g. 45 shows the 60 cm segment while the setting itself
     * keeps 45.
     */
    static int idxOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return a.length - 1;
    }
    /**
     * Floats match within 0.01, e.g. 5.3f finds index 1; an unknown length selects the last
     * segment.
     */
    static int idxOf(float[] a, float v) {
        for (int i = 0; i < a.length; i++) if (Math.abs(a[i] - v) < 0.01f) return i;
        return a.length - 1;
    }

    /* ========================================================================
       Composants de saisie
       ======================================================================== */

    Widgets.Segmented entraxeSeg(int current, int mode) {
        // Segment order must match ENT, since SegListener maps the index into it; mode here is a
        // SegListener selector, 0 ceiling, 2 partition, 4 boxing, not a screen mode.
        Widgets.Segmented s = new Widgets.Segmented(this,
            new String[]{ "40 " + unitLabel("cm"), "50 " + unitLabel("cm"), "60 " + unitLabel("cm") },
            idxOf(ENT, current), 48, new SegListener(this, mode));
        s.setLayoutParams(new LinearLayout.LayoutParams(MATCH, dp(48)));
        return s;
    }

    /**
     * Field with a translated label and a displayed unit; every dimension field gets the same
     * sizes and last text argument.
     */
    Widgets.Field dimField(String labelKey, String unitCode) {
        return new Widgets.Field(this, t(labelKey), unitLabel(unitCode),
                56, 20, "0");
    }

    /* ---------- Plafond ---------- */

    void buildPlafondUI() {
        // Ceiling screen: banner, length and width side by side, drop height, then batten spacing
        // and batten length choices.
        contentArea.addView(buildHero(0));

        contentArea.addView(sectionLabel(t("sec_dim")));
        LinearLayout g = makeCard();
        LinearLayout lr = new LinearLayout(this); lr.setOrientation(LinearLayout.HORIZONTAL);
        fPL = dimField("lbl_lon", "m");
        fPW = dimField("lbl_lar", "m");
        addHalf(lr, fPL.root, true); addHalf(lr, fPW.root, false);
        g.addView(lr);
        // Done on the height field calculates, as it is the last field.
        fPH = dimField("lbl_hau", "cm"); fPH.setDone(new CalcClick(this, 0));
        g.addView(fPH.root, lp(MATCH, WRAP, 16));
        contentArea.addView(g);

        /* Ossature metallique. */
        contentArea.addView(sectionLabel(t("sec_oss")));
        LinearLayout g2 = makeCard();
        g2.addView(subLabel(t("lbl_entraxe")));
        g2.addView(entraxeSeg(pEntraxe, 0));
        g2.addView(makeDivider(16, 16, 0));

        g2.addView(subLabel(t("lbl_lon_four")));
        // Length choices map to FOUR by index through SegListener 1.
        Widgets.Segmented fs = new Widgets.Segmented(this,
            new String[]{ "3 " + unitLabel("m"), "5.3 " + unitLabel("m"), "4 " + unitLabel("m") },
            idxOf(FOUR, pFourrLen), 48, new SegListener(this, 1));
        fs.setLayoutParams(new LinearLayout.LayoutParams(MATCH, dp(48)));
        g2.addView(fs);
        contentArea.addView(g2);

        contentArea.addView(buildCalcButton(0));
    }

    void doCalcPlafond() {
        // Reads length and width in metres; a rejected field leaves every stored result unchanged.
        float[] v = readFields(fPL, fPW);
        if (v == null) return;
        float L = v[0], W = v[1];
        float area = L * W;

        /* Rangees de fourrures sur la largeur, chacune de longueur L. */
        int numRows = (int) Math.ceil(W / (pEntraxe / 100f));
        // Rows every pEntraxe centimetres across W, plus one, each L long; e.g. L 5, W 4, spacing
        // 60: ceil(4 / 0.6) = 7 rows and 8 × 5 = 40 m of batten.
        float totalFourrure = (numRows + 1) * L;

        // Boards of 3 × 1.2 = 3.6 m², rounded up: 20 m² gives ceil(5.56) = 6.
        int pBa13 = (int) Math.ceil(area / 3.6);
        // Pieces of the chosen stock length: 40 m in 4 m pieces gives 10.
        int nFourrure = (int) Math.ceil(totalFourrure / pFourrLen);
        // Perimeter in 3 m angles: (5 + 4) × 2 / 3 = 6.
        int cor = (int) Math.ceil((L + W) * 2.0f / 3.0f);
        // One hanger per 1.2 m of batten and four anchors per hanger: 40 m gives 34 hangers and
        // 136 anchors; the hanger count also fills the clip slot.
        int sup = (int) Math.ceil(totalFourrure / 1.2f), chev = sup * 4;
        // 25 screws per m² rounded up to a multiple of 5: 20 m² gives 500, and a product of 507.5
        // would give 508 / 5 = 101.6, then 102 × 5 = 510.
        int visPk = (int) (Math.ceil(Math.ceil(25.0f * area) / 5.0) * 5.0);   // par 5
        int bande = (int) Math.ceil(2.2 * area);          // 2,2 m/m2
        int enduit = (int) Math.ceil(area * 0.4);         // 0,4 kg/m2

        /* Ordre des cles PL_* : plaque, fourrure, corniere, suspente, cavalier,
           vis_n, bande, enduit, cheville. */
        lastQtyPlafond = new int[] { pBa13, nFourrure, cor, sup, sup, visPk, bande, enduit, chev };
        // Surface and flag let loadMode redraw these results after a page change.
        lastSurfPlafond = area;
        hasResultPlafond = true;
        afterCalc();
    }

    /* ---------- Cloison seche ---------- */

    void buildCloisonUI() {
        contentArea.addView(buildHero(1));

        contentArea.addView(sectionLabel(t("sec_dim")));
        LinearLayout g = makeCard();
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        fCL = dimField("lbl_lon", "m");
        fCH = dimField("lbl_hau_m", "m");
        // Height is the last field, so its Done key calculates.
        fCH.setDone(new CalcClick(this, 1));
        addHalf(r, fCL.root, true); addHalf(r, fCH.root, false);
        g.addView(r);
        contentArea.addView(g);

        contentArea.addView(sectionLabel(t("sec_oss")));
        LinearLayout g2 = makeCard();
        g2.addView(subLabel(t("lbl_entraxe_m")));
        g2.addView(entraxeSeg(cEntraxe, 2));
        g2.addView(makeDivider(16, 16, 0));

        g2.addView(subLabel(t("lbl_faces")));
        // Index 0 means one face, 1 two faces; SegListener 3 stores index + 1.
        Widgets.Segmented fs = new Widgets.Segmented(this,
            new String[]{ t("face1"), t("face2") },
            cFaces == 1 ? 0 : 1, 48, new SegListener(this, 3));
        fs.setLayoutParams(new LinearLayout.LayoutParams(MATCH, dp(48)));
        g2.addView(fs);
        contentArea.addView(g2);

        contentArea.addView(buildCalcButton(1));
    }

    void doCalcCloison() {
        // Length and height in metres.
        float[] v = readFields(fCL, fCH);
        if (v == null) return;
        float L = v[0], H = v[1];
        // E.g. L 5, H 2.5, spacing 60, two faces gives 12.5 m², traced below.
        float area = H * L;

        // Rails along L in 3 m pieces, two per metre of length: ceil(10 / 3) = 4.
        int nRail = (int) Math.ceil(2.0f * L / 3.0f);
        // One stud per spacing plus a closing stud: ceil(5 / 0.6) + 1 = 10.
        int nMontant = (int) Math.ceil(L / (cEntraxe / 100f)) + 1;

        // Boards for every face: 2 × 12.5 / 3.6 = 6.94, so 7.
        int nBa13 = (int) Math.ceil(cFaces * area / 3.6);                        // x cFaces
        // Insulation area plus 5%: 13.125 rounds up to 14.
        int nLaine = (int) Math.ceil(1.05 * area);                              // m2 + 5%
        // 25 screws per m² of board, rounded to 5: 2 × 12.5 × 25 = 625.
        int nVis = (int) (Math.ceil(Math.ceil(cFaces * area * 25.0f) / 5.0) * 5.0);  // par 5
        // 12.5 × 1.5 = 18.75 gives 19.
        int nBande = (int) Math.ceil(1.5 * area);                               // 1,5 m/m2
        int nEnduit = (int) Math.ceil(area * 0.4);                              // 0,4 kg/m2

        // Order follows CL_KEYS: rail, montant, plaque_c, laine, vis_c, bande_c, enduit_c.
        lastQtyCloison = new int[] { nRail, nMontant, nBa13, nLaine, nVis, nBande, nEnduit };
        lastSurfCloison = area;
        hasResultCloison = true;
        afterCalc();
    }

    /* ---------- Caisson ---------- */

    void buildCaissonUI() {
        contentArea.addView(buildHero(2));

        contentArea.addView(sectionLabel(t("sec_dim")));
        LinearLayout g = makeCard();
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        /* Longueur, profondeur, hauteur. */
        fKL = dimField("lbl_lon", "m");
        fKW = dimField("lbl_prof", "m");
        addHalf(r, fKL.root, true); addHalf(r, fKW.root, false);
        g.addView(r);
        // Height is the last field, so its Done key calculates.
        fKH = dimField("lbl_hau_m", "m"); fKH.setDone(new CalcClick(this, 2));
        g.addView(fKH.root, lp(MATCH, WRAP, 16));
        contentArea.addView(g);

        contentArea.addView(sectionLabel(t("sec_oss")));
        LinearLayout g2 = makeCard();
        g2.addView(subLabel(t("lbl_entraxe_m")));
        g2.addView(entraxeSeg(kEntraxe, 4));
        contentArea.addView(g2);

        contentArea.addView(buildCalcButton(2));
    }

    void doCalcCaisson() {
        // Length, depth and height in metres.
        float[] v = readFields(fKL, fKW, fKH);
        if (v == null) return;
        float L = v[0], W = v[1], H = v[2];
        /* Surface : dessous (L x profondeur) et deux cotes (L x hauteur). */
        float area = W * L + H * L * 2.0f;
        // E.g. L 2, depth 0.5, height 0.5: area 1 + 2 = 3 m², so ceil(3 / 3.6) = 1 board.
        int nBa13 = (int) Math.ceil(area / 3.6);
        // Rails along L in 3 m pieces: ceil(4 / 3) = 2.
        int nRail = (int) Math.ceil(2.0f * L / 3.0f);
        // Studs along L at 60 cm: ceil(2 / 0.6) + 1 = 5.
        int nMontant = (int) Math.ceil(L / (kEntraxe / 100f)) + 1;
        // 35 screws per m² rounded up to 5: 105 for 3 m².
        int nVis = (int) (Math.ceil(Math.ceil(35.0f * area) / 5.0) * 5.0);  // par 5
        int nBande = (int) Math.ceil(3.0f * area);                         // 3 m/m2
        // 3 × 0.7 is just over 2, so 3 kg.
        int nEnduit = (int) Math.ceil(area * 0.7);                         // 0,7 kg/m2
        // Order follows KS_KEYS: plaque_k, rail_k, montant_k, vis_k, bande_k, enduit_k.
        lastQtyCaisson = new int[] { nBa13, nRail, nMontant, nVis, nBande, nEnduit };
        lastSurfCaisson = area;
        hasResultCaisson = true;
        afterCalc();
    }

    /** Apres un calcul : ferme le clavier, affiche les resultats et y fait
        defiler la page. */
    void afterCalc() {
        hideKeyboard();
        // Animated draw: cards fade up and numbers count up.
        redrawResults(true);
        // Delayed 120ms so the new results are laid out before their position is read.
        scrollView.postDelayed(new ScrollToResults(this), 120);
    }

    /* ========================================================================
       Images des materiaux, miniatures et zoom
       ======================================================================== */

    /* Image de chaque materiau, la meme quelle que soit la page. */
    static String imgFor(String key) {
        // Prefix match lets the screen-specific keys share one image, e.g. "plaque_c" and
        // "plaque_k" both map to the board image and "vis_n" to the screw image.
        if (key.startsWith("plaque")) return "img_p_plaque";
        if (key.startsWith("fourrure")) return "img_p_fourrure";
        if (key.startsWith("corniere")) return "img_p_corniere";
        if (key.startsWith("suspente")) return "img_p_suspente";
        if (key.startsWith("cavalier")) return "img_p_cavalier";
        if (key.startsWith("vis")) return "img_p_vis";
        if (key.startsWith("bande")) return "img_p_bande";
        if (key.startsWith("enduit")) return "img_p_enduit";
        if (key.startsWith("cheville")) return "img_p_cheville";
        if (key.startsWith("rail")) return "img_p_rail";
        if (key.startsWith("montant")) return "img_p_montant";
        if (key.startsWith("laine")) return "img_p_laine";
        // Unmatched keys get null, which ZoomClick treats as no zoom.
        return null;
    }

    /* Miniature du materiau sur fond blanc ; un clic ouvre le zoom. */
    ImageView productThumb(final String key) {
        String asset = imgFor(key);
        // Null becomes an empty name for Img.view.
        ImageView ic = Img.view(this, asset == null ? "" : asset, 160, 12);
        ic.setBackgroundColor(Color.WHITE);
        ic.setClickable(true);
        final String label = keyLabel(key);
        ic.setContentDescription(label);
        // Carries the asset name, possibly null, and the translated label for the caption.
        ic.setOnClickListener(new ZoomClick(this, asset, label));
        Theme.pressable(ic);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(48), dp(48));
        p.setMarginEnd(dp(12));
        ic.setLayoutParams(p);
        return ic;
    }

    /* Zoom : l'image plein ecran part exactement de la miniature, puis grandit
       jusqu'au centre. */
    void openZoom(ImageView src, String asset, String label) {
        // One zoom at a time, and none during a closing animation.
        if (zoomImg != null || zoomBusy || rootFrame == null) return;
        haptic(src);
        int[] sp = new int[2], rp = new int[2];
        src.getLocationOnScreen(sp); rootFrame.getLocationOnScreen(rp);
        int rw = rootFrame.getWidth(), rh = rootFrame.getHeight();
        // Square side is the smallest of width minus 48dp, 380dp and height minus 160dp; e.g. 1080
        // × 2000px at 3x density gives min(936, 1140, 1520) = 936px.
        int size = Math.min(Math.min(rw - dp(48), dp(380)), rh - dp(160));

        zoomThumb = src;
        zoomScrim = new View(this);
        zoomScrim.setBackgroundColor(0xE6050506);
        zoomScrim.setAlpha(0f);
        zoomScrim.setClickable(true);
        zoomScrim.setOnClickListener(new ZoomCloseClick(this));
        rootFrame.addView(zoomScrim, new FrameLayout.LayoutParams(MATCH, MATCH));

        zoomImg = Img.view(this, asset, 640, 16);
        zoomImg.setBackgroundColor(Color.WHITE);
        zoomImg.setClickable(true);
        zoomImg.setElevation(dp(16));
        zoomImg.setContentDescription(label);
        zoomImg.setOnClickListener(new ZoomCloseClick(this));
        rootFrame.addView(zoomImg, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));

        /* Legende sous l'image. */
        zoomCap = txt(label, 16f, Color.WHITE, true);
        zoomCap.setAlpha(0f);
        zoomCap.setTranslationY(size / 2f + dp(32));
        rootFrame.addView(zoomCap, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER));

        /* Origine exacte : centre du zoom au centre de la vignette. */
        zoomDx = (sp[0] - rp[0]) + src.getWidth() / 2f - rw / 2f;
        // zoomDx and zoomDy are how far the thumbnail's centre lies from the frame centre, where
        // the zoom sits; e.g. a thumbnail centred at x 200 in a 1080px frame gives -340.
        zoomDy = (sp[1] - rp[1]) + src.getHeight() / 2f - rh / 2f;
        // Start scale so the zoom begins at the thumbnail width: 144px over 936px is about 0.154.
        zoomS0 = src.getWidth() / (float) size;
        zoomImg.setScaleX(zoomS0); zoomImg.setScaleY(zoomS0);
        zoomImg.setTranslationX(zoomDx); zoomImg.setTranslationY(zoomDy);
        // Thumbnail hidden so the zoom seems to grow out of it; clearZoom shows it again.
        src.setAlpha(0f);

        zoomImg.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
            .setDuration(280).setInterpolator(new DecelerateInterpolator()).start();
        zoomScrim.animate().alpha(1f).setDuration(240).start();
        zoomCap.animate().alpha(1f).setStartDelay(120).setDuration(200).start();
    }

    void closeZoom() {
        // Ignored when no zoom is open or a close already runs.
        if (zoomImg == null || zoomBusy) return;
        zoomBusy = true;
        // Reverses the opening onto the thumbnail; ZoomEnd then removes the layers.
        zoomImg.animate().scaleX(zoomS0).scaleY(zoomS0).translationX(zoomDx).translationY(zoomDy)
            .setDuration(240).setInterpolator(new AccelerateDecelerateInterpolator())
            .withEndAction(new ZoomEnd(this)).start();
        zoomScrim.animate().alpha(0f).setDuration(240).start();
        // The delay is set to 0 explicitly because this view's animator was given a 120ms delay on
        // opening.
        zoomCap.animate().setStartDelay(0).alpha(0f).setDuration(120).start();
    }

    /* Retire les vues transitoires et restitue la miniature. Appele a la fin de
       la fermeture et au changement d'ecran. */
    void clearZoom() {
        // Also called directly by loadMode, so it must work in any animation state.
        if (rootFrame != null) {
            if (zoomImg != null) rootFrame.removeView(zoomImg);
            if (zoomScrim != null) rootFrame.removeView(zoomScrim);
            if (zoomCap != null) rootFrame.removeView(zoomCap);
        }
        // Resets the busy flag so a new zoom can open.
        if (zoomThumb != null) zoomThumb.setAlpha(1f);
        zoomImg = null; zoomScrim = null; zoomCap = null; zoomThumb = null; zoomBusy = false;
    }

    /* ========================================================================
       Tableau de resultats
       ======================================================================== */

    /** (Re)construit le tableau a partir des resultats memorises : surface,
        interrupteur des prix, puis lignes et total. */
    void redrawResults(boolean animate) {
        // Rebuilt from the stored results of currentMode, so a rebuilt page shows the same
        // results.
        resultsLayout.removeAllViews();
        float totalAire = surfForMode(currentMode);

        /* Surface totale. */
        resultsLayout.addView(sectionLabel(t("sec_results")));
        LinearLayout cS = makeCard();
        cS.setOrientation(LinearLayout.HORIZONTAL);
        cS.setGravity(Gravity.CENTER_VERTICAL);
        cS.addView(Icons.badge(this, R.drawable.ic_area, Theme.ACCENT_TEXT,
            Theme.alpha(Theme.ACCENT, 46), 48, 24),
            new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout sp = vbox();
        sp.addView(txt(t("lbl_surface"), 12f, Theme.TEXT_DIM, false));
        TextView aT = txt("", 34f, Theme.TEXT, true);
        aT.setTextDirection(ar() ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        aT.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        sp.addView(aT, lp(WRAP, WRAP, 4));
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(0, WRAP, 1f);
        sp2.setMarginStart(dp(16));
        cS.addView(sp, sp2);
        // Animated draw counts up over 600ms; otherwise the final value is written at once.
        if (animate) Widgets.countUp(aT, totalAire, 600L, new Widgets.AreaFmt(ar()));
        else aT.setText(new Widgets.AreaFmt(ar()).format(totalAire));
        resultsLayout.addView(cS);
        if (animate) fadeUp(cS, 0);

        /* Interrupteur des prix. */
        LinearLayout cT = makeCard();
        cT.setOrientation(LinearLayout.HORIZONTAL);
        cT.setGravity(Gravity.CENTER_VERTICAL);
        cT.setClickable(true);
        // A ripple is layered over the card's own background.
        cT.setBackground(Theme.rippleOver(cT.getBackground(),
            Theme.TEXT, dp(16)));
        LinearLayout tin = vbox();
        tin.addView(txt(t("lbl_show_prices"), 14f, Theme.TEXT, true));
        tin.addView(txt(t("lbl_show_prices_sub"), 12f, Theme.TEXT_DIM, false),
            lp(WRAP, WRAP, 4));
        cT.addView(tin, new LinearLayout.LayoutParams(0, WRAP, 1f));
        // Starts in the current showPrices state; TogglePricesClick flips both.
        priceSwitch = new Widgets.ToggleSwitch(this, showPrices);
        cT.addView(priceSwitch);
        cT.setContentDescription(t("lbl_show_prices"));
        cT.setOnClickListener(new TogglePricesClick(this));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH, WRAP);
        tp.topMargin = dp(12); cT.setLayoutParams(tp);
        resultsLayout.addView(cT);
        if (animate) fadeUp(cT, 1);

        /* Lignes + grand total : zone reconstruite seule au changement des prix. */
        dynArea = vbox();
        resultsLayout.addView(dynArea);
        // Only this part is redrawn when prices are toggled; the surface card and switch stay.
        fillDynamic(animate);
    }

    /* Remplit la zone des materiaux : avis sans prix, carte des lignes
       (vignette, nom, quantite, cout si prix affiches), puis grand total. */
    void fillDynamic(boolean animate) {
        // Reads the stored quantities and the prices in preferences on every call.
        dynArea.removeAllViews();
        int[] qte = qtyForMode(currentMode);
        String[] keys = keysForMode(currentMode), unites = unitsForMode(currentMode);

        // Total in whole currency units; each line's cost is truncated before adding.
        long total = 0;
        boolean any = false;
        if (showPrices) {
            for (int i = 0; i < keys.length; i++) {
                float packPrice = getPackPrice(keys[i]);
                int packQty = getPackQty(keys[i]);
                /* Quantite / lot x prix */
                if (packPrice > 0 && packQty > 0) {
                    // Line cost is quantity over pack size times pack price, e.g. 7 boards in
                    // packs of 5 at 1000 gives 1400; lines with no price or a pack size under 1
                    // are left out.
                    total += (long) ((float) qte[i] / packQty * packPrice);
                    any = true;
                }
            }
        }

        /* Aucun prix saisi : renvoi vers la page Prix. */
        if (showPrices && !any) {
            // Shown when prices are on but none applies to this screen's materials.
            dynArea.addView(buildNoPricesHint());
        }

        dynArea.addView(sectionLabel(t("sec_mats")));
        LinearLayout card = makeCard();
        card.setPadding(0, dp(8), 0, dp(8));
        // Rows keep the key order; the last gets no divider.
        for (int i = 0; i < keys.length; i++) {
            View row = addResultRow(card, resLabel(currentMode, i), qte[i], unites[i],
                    showPrices, keys[i], i == keys.length - 1);
            // Rows start at animation index 2, after the surface and switch cards.
            if (animate) fadeUp(row, i + 2);
        }
        dynArea.addView(card);

        /* Grand total sur fond de marque. */
        if (showPrices && total > 0) {
            // Grand total appears only when prices are on and the priced lines add up to more than
            // 0.
            LinearLayout tot = hbox();
            tot.setPadding(dp(24), dp(16), dp(24), dp(16));
            tot.setBackground(Theme.gradient(dp(16)));
            TextView lab = txt(t("lbl_grand_total"), 16f, Theme.ON_ACCENT, true);
            tot.addView(lab, new LinearLayout.LayoutParams(0, WRAP, 1f));
            TextView gt = txt("", 24f, Theme.ON_ACCENT, true);
            Widgets.MoneyFmt mf = new Widgets.MoneyFmt(ar(), cur());
            if (animate) Widgets.countUp(gt, total, 600L, mf);
            else gt.setText(mf.format(total));
            tot.addView(gt);
            LinearLayout.LayoutParams tp2 = new LinearLayout.LayoutParams(MATCH, WRAP);
            tp2.topMargin = dp(16);
            tot.setLayoutParams(tp2);
            dynArea.addView(tot);
            // The total fades up only on a non-animated draw such as a toggle; on the animated
            // draw it counts up instead.
            if (!animate) fadeUp(tot, 0);
        }
    }

    /* Avis non bloquant quand aucun prix n'est saisi ; renvoie vers la page Prix. */
    View buildNoPricesHint() {
        // Tapping the hint opens the prices page through GoPricesClick.
        LinearLayout c = makeCard();
        c.setOrientation(LinearLayout.HORIZONTAL);
        c.setGravity(Gravity.CENTER_VERTICAL);
        c.setClickable(true);
        c.setMinimumHeight(dp(64));
        c.setBackground(Theme.rippleOver(c.getBackground(), Theme.TEXT, dp(16)));
        c.addView(Icons.view(this, R.drawable.ic_info, Theme.TEXT_DIM, 24));
        TextView t = txt(t("hint_no_prices"), 14f, Theme.TEXT_DIM, false);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        tp.setMarginStart(dp(12));
        c.addView(t, tp);
        c.addView(txt(t("hint_go_prices"), 14f, Theme.ACCENT_TEXT, true));
        c.addView(Icons.view(this, R.drawable.ic_chevron, Theme.ACCENT_TEXT, 24));
        c.setOnClickListener(new GoPricesClick(this));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH, WRAP);
        cp.topMargin = dp(12);
        c.setLayoutParams(cp);
        return c;
    }

    /**
     * Adds one material row to p and returns its box for fadeUp; the showPrices parameter shadows
     * the field.
     */
    View addResultRow(LinearLayout p, String label, int qty, String unit,
                      boolean showPrices, String key, boolean last) {
        LinearLayout rootBox = vbox();
        rootBox.setPaddingRelative(dp(16), dp(12), dp(16), dp(12));

        /* Ligne principale : vignette en tete. */
        LinearLayout r = hbox();
        r.addView(productThumb(key));
        TextView ln = txt(label, 14f, Theme.TEXT, false);
        r.addView(ln, new LinearLayout.LayoutParams(0, WRAP, 1f));

        /* Badge quantite. */
        LinearLayout qtyBadge = hbox();
        qtyBadge.setPadding(dp(12), dp(4), dp(12), dp(4));
        qtyBadge.setBackground(Theme.fill(Theme.alpha(Theme.ACCENT, 36), dp(16)));
        qtyBadge.addView(txt(String.valueOf(qty), 16f, Theme.ACCENT_TEXT, true));
        // Non-breaking space keeps number and unit together; in Arabic the unit agrees with qty.
        TextView unitView = txt("\u00a0" + unitFor(unit, qty), 12f, Theme.TEXT_DIM, false);
        qtyBadge.addView(unitView);
        r.addView(qtyBadge);
        rootBox.addView(r);

        /* Ligne cout en dessous si prix affiches. */
        if (showPrices) {
            float packPrice = getPackPrice(key);
            int packQty = getPackQty(key);
            if (packPrice > 0 && packQty > 0) {
                // Same formula as the total in fillDynamic.
                float cost = (float) qty / packQty * packPrice;
                LinearLayout cr = hbox();
                // Pack size 1 shows just the quantity, e.g. "7 × 1000 ="; otherwise "7/5 × 1000
                // =".
                String qtyText = packQty == 1 ? String.valueOf(qty) : qty + "/" + packQty;
                TextView pl = txt(qtyText + " \u00d7 " + Widgets.plain(packPrice) + " =", 12f, Theme.TEXT_DIM, false);
                // Forced left to right so the formula keeps its order in Arabic.
                pl.setTextDirection(View.TEXT_DIRECTION_LTR);
                pl.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                cr.addView(pl, new LinearLayout.LayoutParams(0, WRAP, 1f));
                // Cost truncated to whole units, as in the total.
                cr.addView(txt(Widgets.money((long) cost, ar(), cur()),
                               14f, Theme.SUCCESS, true));
                LinearLayout.LayoutParams crp = new LinearLayout.LayoutParams(MATCH, WRAP);
                crp.topMargin = dp(8);
                crp.setMarginStart(dp(60));   /* aligne sous le nom, apres la vignette */
                rootBox.addView(cr, crp);
            }
        }

        p.addView(rootBox);
        if (!last) p.addView(makeDivider(0, 0, 16));   /* separateur entre lignes */

        return rootBox;
    }

    /* Prix et taille de lot enregistres. */
    float getPackPrice(String key) { return prefs.getFloat("price_" + key, 0f); }
    /**
     * Defaults are price 0, meaning no price, and pack size 1.
     */
    int getPackQty(String key) { return prefs.getInt("pack_" + key, 1); }

    /* ========================================================================
       Page Prix : squelette de chargement, ~500ms, puis le vrai contenu
       ======================================================================== */

    void buildPricesTabUI() {
        // The prices page first shows a pulsing placeholder; PricesTabReveal swaps in the real
        // rows 500ms later.
        contentArea.addView(buildHero(3));
        LinearLayout skeleton = buildSkeleton();
        contentArea.addView(skeleton);

        // Alpha pulses between 1 and 0.45 every 700ms, reversing, until stopShimmer cancels it.
        shimmer = ObjectAnimator.ofFloat(skeleton, "alpha", 1f, 0.45f);
        shimmer.setDuration(700);
        shimmer.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        shimmer.setRepeatMode(android.animation.ValueAnimator.REVERSE);
        shimmer.setInterpolator(new AccelerateDecelerateInterpolator());
        shimmer.start();

        // Posted on contentArea; the runnable checks that the prices page is still showing before
        // it builds.
        contentArea.postDelayed(new PricesTabReveal(this, skeleton), 500);
    }

    /**
     * Non-null only while the placeholder pulses.
     */
    ObjectAnimator shimmer;
    void stopShimmer() {
        if (shimmer != null) { shimmer.cancel(); shimmer = null; }
    }

    /* Squelette : titre + 3 cartes de 3 lignes, qui pulsent par l'alpha. */
    LinearLayout buildSkeleton() {
        LinearLayout root = vbox();
        /* Titre de sous-groupe. */
        View t = new View(this); t.setBackground(Theme.fill(Theme.SURFACE_ALT, dp(12)));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dp(120), dp(16));
        tp.topMargin = dp(24); tp.bottomMargin = dp(8);
        root.addView(t, tp);
        /* 3 cartes de 3 lignes. */
        for (int g = 0; g < 3; g++) {
            LinearLayout card = makeCard();
            for (int r = 0; r < 3; r++) {
                LinearLayout line = hbox();
                line.setPadding(0, dp(12), 0, dp(12));
                View name = new View(this); name.setBackground(Theme.fill(Theme.SURFACE_ALT, dp(12)));
                line.addView(name, new LinearLayout.LayoutParams(0, dp(16), 1f));
                View tag = new View(this); tag.setBackground(Theme.fill(Theme.SURFACE_ALT, dp(12)));
                LinearLayout.LayoutParams tp2 = new LinearLayout.LayoutParams(dp(72), dp(16));
                tp2.setMarginStart(dp(16));
                line.addView(tag, tp2);
                card.addView(line);
            }
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH, WRAP);
            cp.bottomMargin = dp(12);
            root.addView(card, cp);
        }
        return root;
    }

    /**
     * Builds the three price lists into one column and inserts it at anchor; the field arrays are
     * sized to ALL_KEYS and filled row by row.
     */
    void buildPricesTabContent(int anchor) {
        // saveAllPrices walks pricesKeys, so it must match the slot each row is stored at below.
        pricesKeys = ALL_KEYS;
        pricesFieldPrice = new Widgets.Field[ALL_KEYS.length];
        pricesFieldPack = new Widgets.Field[ALL_KEYS.length];

        LinearLayout column = vbox();
        column.addView(sectionHeader(t("sec_prices_pl"), R.drawable.ic_plafond));
        LinearLayout plCard = pricesCard();
        for (int i = 0; i < PL_KEYS.length; i++)
            addPricesTabRow(plCard, keyLabel(PL_KEYS[i]), PL_KEYS[i], PL_UNITS[i], i, i == PL_KEYS.length - 1);
        column.addView(plCard);

        column.addView(sectionHeader(t("sec_prices_cl"), R.drawable.ic_cloison));
        LinearLayout clCard = pricesCard();
        // Partition rows follow the 9 ceiling rows, at slots 9 to 15.
        for (int i = 0; i < CL_KEYS.length; i++)
            addPricesTabRow(clCard, keyLabel(CL_KEYS[i]), CL_KEYS[i], CL_UNITS[i],
                PL_KEYS.length + i, i == CL_KEYS.length - 1);
        column.addView(clCard);

        column.addView(sectionHeader(t("sec_prices_ks"), R.drawable.ic_caisson));
        LinearLayout ksCard = pricesCard();
        // Boxing rows take slots 16 to 21, the end of ALL_KEYS.
        for (int i = 0; i < KS_KEYS.length; i++)
            addPricesTabRow(ksCard, keyLabel(KS_KEYS[i]), KS_KEYS[i], KS_UNITS[i],
                PL_KEYS.length + CL_KEYS.length + i, i == KS_KEYS.length - 1);
        column.addView(ksCard);

        /* Vient prendre la place du squelette, en fondu. */
        column.setAlpha(0f);
        // Inserted where the skeleton was, before resultsLayout.
        contentArea.addView(column, anchor);
        column.animate().alpha(1f).setDuration(220).start();
    }

    LinearLayout pricesCard() {
        LinearLayout c = makeCard();
        // The rows keep their own side padding, so the card gets vertical padding only.
        c.setPadding(0, dp(4), 0, dp(4));   // les lignes gardent leur padding propre
        return c;
    }

    /* Ligne de la page Prix : vignette, nom, puis prix et taille du lot. */
    void addPricesTabRow(LinearLayout p, final String title, final String priceKey, final String unitKey, final int index, boolean last) {
        LinearLayout rootBox = vbox();
        rootBox.setPaddingRelative(dp(16), dp(12), dp(16), dp(12));

        LinearLayout titleRow = hbox();
        titleRow.addView(productThumb(priceKey));
        titleRow.addView(txt(title, 14f, Theme.TEXT, false), new LinearLayout.LayoutParams(0, WRAP, 1f));
        rootBox.addView(titleRow);

        LinearLayout inputBox = new LinearLayout(this);
        inputBox.setOrientation(LinearLayout.HORIZONTAL);

        /* Champ 1 : prix */
        Widgets.Field priceFld = new Widgets.Field(this, null, cur(), 48, 16, t("lbl_price_hint"));
        /* Champ 2 : nombre de pieces par lot ; l'unite s'accorde au nombre saisi. */
        Widgets.Field packFld = new Widgets.Field(this, null, unitFor(unitKey, 1), 48, 16, "1");
        // Pack size takes whole numbers only.
        packFld.integerOnly();

        // Only a positive price is shown; 0 leaves the field empty.
        float pv = getPackPrice(priceKey); if (pv > 0) priceFld.setText(Widgets.plain(pv));
        // Pack size 1, the default, leaves the field empty.
        int kv = getPackQty(priceKey); if (kv > 1) packFld.setText(String.valueOf(kv));
        // Unit agrees with the stored pack size, e.g. 2 selects the Arabic word for two.
        packFld.unitTv.setText(unitFor(unitKey, kv > 1 ? kv : 1));

        /* Sauvegarde a chaque frappe et a la perte du focus. */
        priceFld.et.addTextChangedListener(new PriceAutoSave(this, priceKey, false, null, null));
        // Each keystroke saves; the pack watcher also updates the unit word.
        packFld.et.addTextChangedListener(new PriceAutoSave(this, priceKey, true, packFld.unitTv, unitKey));
        // Focus loss saves again from the field text.
        priceFld.setExtraFocus(new PriceTabSaveListener(this, priceKey, false));
        packFld.setExtraFocus(new PriceTabSaveListener(this, priceKey, true));

        /* Prix deux fois plus large que le lot. */
        LinearLayout.LayoutParams ppP = new LinearLayout.LayoutParams(0, WRAP, 2f);
        ppP.setMarginEnd(dp(8));
        inputBox.addView(priceFld.root, ppP);

        inputBox.addView(packFld.root, new LinearLayout.LayoutParams(0, WRAP, 1f));
        rootBox.addView(inputBox, lp(MATCH, WRAP, 8));

        // Stored at the slot shared with pricesKeys.
        pricesFieldPrice[index] = priceFld;
        pricesFieldPack[index] = packFld;
        p.addView(rootBox);
        if (!last) p.addView(makeDivider(0, 0, 16));   /* separateur entre lignes */
    }

    /* ========================================================================
       Utilitaires de saisie
       ======================================================================== */

    float safeFloat(String s) {
        // Unparsable text counts as 0, that is, no price.
        try { return Float.parseFloat(normalize(s)); } catch (NumberFormatException e) { return 0f; }
    }
    /**
     * Unparsable text gives def; decimals such as "2.5" also fail here.
     */
    int safeInt(String s, int def) {
        try { return Integer.parseInt(normalize(s)); } catch (NumberFormatException e) { return def; }
    }

    /* ========================================================================
       Ecouteurs (references faibles vers l'Activite)
       ======================================================================== */

    /* Tiroir : choix d'une couleur d'accent */
    static final class AccentClick implements View.OnClickListener {
        /**
         * Weak, so a pending listener does not keep a destroyed activity alive.
         */
        private final WeakReference<MainActivity> ref;
        private final int idx;

        AccentClick(MainActivity activity, int idx) {
            ref = new WeakReference<>(activity);
            this.idx = idx;
        }

        @Override
        public void onClick(View view) {
            MainActivity a = ref.get();
            // Tapping the current colour does nothing, avoiding a full rebuild.
            if (a == null || a.isFinishing() || a.accentIdx == idx) return;
            a.haptic(view);
            a.accentIdx = idx;
            a.prefs.edit().putInt("accent", idx).apply();
            a.applyTheme();
        }
    }

    /* Bouton "Calculer" et touche "Termine" du dernier champ */
    static final class CalcClick implements View.OnClickListener, TextView.OnEditorActionListener {
        private final WeakReference<MainActivity> ref;
        private final int mode;

        CalcClick(MainActivity activity, int mode) {
            ref = new WeakReference<>(activity);
            this.mode = mode;
        }

        @Override
        public void onClick(View view) {
            MainActivity a = ref.get();
            if (a == null || a.isFinishing()) return;
            a.haptic(view);
            a.calc(mode);
        }

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Only the Done action calculates; other actions are left to the system.
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            MainActivity a = ref.get();
            if (a == null || a.isFinishing()) return false;
            a.calc(mode);
            return true;
        }
    }

    /**
     * Scrim tap; closeDrawer ignores it during a closing slide.
     */
    static final class DrawerCloseClick implements View.OnClickListener {
        private final WeakReference<MainActivity> ref;

        DrawerCloseClick(MainActivity activity) { ref = new WeakReference<>(activity); }

        @Override
        public void onClick(View view) {
            MainActivity a = ref.get();
            if (a != null) a.closeDrawer();
        }
    }

    /* Fin de fermeture du tiroir : retrait des couches. */
    static final class DrawerEnd implements Runnable {
        private final WeakReference<MainActivity> ref;

        DrawerEnd(MainActivity activity) { ref = new WeakReference<>(activity); }

        @Override
        public void run() {
            MainActivity a = ref.get();
            if (a == null) return;
            if (a.rootFrame != null) {
                if (a.drawerPanel != null) a.rootFrame.removeView(a.drawerPanel);
                if (a.drawerScrim != null) a.rootFrame.removeView(a.drawerScrim);
            }
            a.drawerPanel = null;
            a.drawerScrim = null;
            // Flags reset after the layers are gone, so the next open builds a new panel.
            a.drawerOpen = false;
            a.drawerBusy = false;
        }
    }

    /**
     * Settings button: closes the keyboard, then slides the drawer in.
     */
    static final class DrawerOpenClick implements View.OnClickListener {
        private final WeakReference<MainActivity> ref;

        DrawerOpenClick(MainActivity activity) { ref = new WeakReference<>(activity); }

        @Override
        public void onClick(View view) {
            MainActivity a = ref.get();
            if (a == null || a.isFinishing()) return;
            a.haptic(view);
            a.hideKeyboard();
            a.openDrawer(true);
        }
    }

    /**
     * From the no-prices hint: opens the prices page and jumps to the top.
     */
    static final class GoPricesClick implements View.OnClickListener {
        private final WeakReference<MainActivity> ref;

        GoPricesClick(MainActivity activity) { ref = new WeakReference<>(activity); }

        @Override
        public void onClick(View view) {
            MainActivity a = ref.get();
            if (a == null || a.isFinishing()) return;
            a.loadMode(3);
            a.scrollView.scrollTo(0, 0);
        }
    }

    /* Cache la navigation quand le clavier occupe plus de 15% de l'ecran. */
    static final class KbWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Last reported state; the nav is touched only when it changes.
         */
        private boolean open = false;
        private final WeakReference<MainActivity> ref;

        KbWatcher(MainActivity activity) { ref = new WeakReference<>(activity); }

        @Override
        public void onGlobalLayout() {
            MainActivity a = ref.get();
            if (a == null || a.navBox == null) return;
            View decor = a.getWindow().getDecorView();
            Rect r = new Rect();
            decor.getWindowVisibleDisplayFrame(r);
            int h = decor.getRootView().getHeight();
            // Keyboard counted as open when more than 15% of the root height lies below the
            // visible frame, e.g. 800px hidden of 2000 exceeds 300.
            boolean kb = h - r.bottom > h * 0.15f;
            if (kb != open) {
                open = kb;
                a.navBox.setVisibility(kb ? View.GONE : View.VISIBLE);
            }
        }
    }

    static final class LangListener implements Widgets.Segmented.Listener {
        private final WeakReference<MainActivity> ref;

        LangListener(MainActivity activity) { ref = new WeakReference<>(activity); }

        @Override
        public void onSelect(int i) {
            MainActivity a = ref.get();
            if (a == null || a.isFinishing()) return;
            // Segment 0 is French and 1 Arabic, as labelled in buildDrawer.
            String lang = i == 0 ? "fr" : "ar";
            // Same language: nothing to rebuild.
            if (a.currentLang.equals(lang)) return;
            // Saved before buildUI drops the fields.
            a.captureInputs();
            a.saveAllPrices();
            a.currentLang = lang;
            a.prefs.edit().putString("lang", lang).apply();
            // The rebuild applies the new texts and layout direction; the drawer is put back open
            // without animation.
            boolean wasOpen = a.drawerOpen;
            a.buildUI();
            if (wasOpen) a.openDrawer(false);
        }
    }

    /* Une destination par tap */
    static final class NavClick implements View.OnClickListener {
        private final WeakReference<MainActivity> ref;
        private final int mode;

        NavClick(MainActivity activity, int mode) {
            ref = new WeakReference<>(activity);
            this.mode = mode;
        }

        @Override
        public void onClick(View view) {
            MainActivity a = ref.get();
            if (a == null || a.isFinishing()) return;
            // Re-tapping the current destination leaves the page as is.
            if (a.currentMode == mode) return;
            a.hideKeyboard();
            a.loadMode(mode);
            a.scrollView.scrollTo(0, 0);
        }
    }

    /* Disparition de la pilule apres 1,5s. */
    static final class PillOut implements Runnable {
        /**
         * Holds the parent view, not the activity.
         */
        private final ViewGroup parent;
        private final View v;

        PillOut(ViewGroup parent, View v) {
            this.parent = parent;
            this.v = v;
        }

        @Override
        public void run() {
            // Stays visible 1.5s, then fades and rises 16dp over 300ms before removal.
            v.animate().alpha(0f).translationY(-v.getResources().getDisplayMetrics().density * 16f)
                .setStartDelay(1500).setDuration(300).withEndAction(new PillRemove(parent, v)).start();
        }
    }

    /**
     * Removes the pill once its fade ends.
     */
    static final class PillRemove implements Runnable {
        private final ViewGroup parent;
        private final View v;

        PillRemove(ViewGroup parent, View v) {
            this.parent = parent;
            this.v = v;
        }

        @Override
        public void run() { parent.removeView(v); }
    }

    /* Sauvegarde a chaque frappe ; pour un lot, accorde aussi l'unite au nombre. */
    static final class PriceAutoSave implements TextWatcher {
        private final WeakReference<MainActivity> ref;
        private final String key;
        private final boolean isPack;
        private final TextView unitTv;
        private final String unit;

        PriceAutoSave(MainActivity activity, String key, boolean isPack, TextView unitTv, String unit) {
            ref = new WeakReference<>(activity);
            this.key = key;
            this.isPack = isPack;
            this.unitTv = unitTv;
            this.unit = unit;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            MainActivity a = ref.get();
            if (a == null || a.isFinishing()) return;
            String s = editable.toString().trim();
            if (isPack) {
                // Empty or unparsable text counts as one piece.
                int n = s.isEmpty() ? 1 : a.safeInt(s, 1);
                // Stored size is at least 1, e.g. typing "0" saves 1.
                a.prefs.edit().putInt("pack_" + key, n < 1 ? 1 : n).apply();
                if (unitTv != null) unitTv.setText(a.unitFor(unit, n >= 1 ? n : 1));
            } else {
                // Empty saves 0; unparsable text also gives 0 through safeFloat.
                a.prefs.edit().putFloat("price_" + key, s.isEmpty() ? 0f : a.safeFloat(s)).apply();
            }
        }
    }

    /* Sauvegarde a la perte du focus. */
    static final class PriceTabSaveListener implements View.OnFocusChangeListener {
        private final WeakReference<MainActivity> ref;
        private final String priceKey;
        private final boolean isPack;

        PriceTabSaveListener(MainActivity activity, String priceKey, boolean isPack) {
            ref = new WeakReference<>(activity);
            this.priceKey = priceKey;
            this.isPack = isPack;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Acts only when focus is lost.
            if (hasFocus) return;
            MainActivity a = ref.get();
            if (a == null || a.isFinishing()) return;
            // The cast expects the focus event to come from the text field.
            String s = ((EditText) view).getText().toString().trim();
            if (isPack) {
                // Empty saves 1; otherwise the parsed value, or 1 when it does not parse.
                a.prefs.edit().putInt("pack_" + priceKey, !s.isEmpty() ? a.safeInt(s, 1) : 1).apply();
            } else {
                a.prefs.edit().putFloat("price_" + priceKey, s.isEmpty() ? 0f : a.safeFloat(s)).apply();
            }
        }
    }

    /* Remplace le squelette par le vrai contenu, si la page Prix est toujours affichee. */
    static final class PricesTabReveal implements Runnable {
        private final WeakReference<MainActivity> ref;
        private final View skeleton;

        PricesTabReveal(MainActivity activity, View skeleton) {
            ref = new WeakReference<>(activity);
            this.skeleton = skeleton;
        }

        @Override
        public void run() {
            MainActivity a = ref.get();
            if (a == null || a.isFinishing()) return;
            // Stops if the user left the prices page or the page was rebuilt during the 500ms
            // wait.
            if (a.currentMode != 3 || skeleton.getParent() != a.contentArea) return;
            a.stopShimmer();
            a.contentArea.removeView(skeleton);
            // Content goes before resultsLayout when present, else at the end.
            int idx = a.contentArea.indexOfChild(a.resultsLayout);
            a.buildPricesTabContent(idx < 0 ? a.contentArea.getChildCount() : idx);
        }
    }

    static final class ScrollToResults implements Runnable {
        private final WeakReference<MainActivity> ref;

        ScrollToResults(MainActivity activity) { ref = new WeakReference<>(activity); }

        @Override
        public void run() {
            MainActivity a = ref.get();
            if (a == null || a.isFinishing() || a.resultsLayout == null) return;
            // Top of the results within the scroll content, 8dp above, never below 0.
            int y = a.contentArea.getTop() + a.resultsLayout.getTop() - a.dp(8);
            a.scrollView.smoothScrollTo(0, Math.max(0, y));
        }
    }

    /* Choix segmentes : 0 entraxe plafond, 1 longueur fourrure, 2 entraxe
       cloison, 3 faces cloison, sinon entraxe caisson. */
    static final class SegListener implements Widgets.Segmented.Listener {
        private final WeakReference<MainActivity> ref;
        /**
         * Selector passed by entraxeSeg and the screen builders.
         */
        private final int which;

        SegListener(MainActivity activity, int which) {
            ref = new WeakReference<>(activity);
            this.which = which;
        }

        @Override
        public void onSelect(int i) {
            MainActivity a = ref.get();
            if (a == null || a.isFinishing()) return;
            // The index maps into ENT or FOUR, and the face count is index + 1; the new setting
            // applies at the next calculation, and shown results stay as they are.
            if (which == 0) a.pEntraxe = ENT[i];
            else if (which == 1) a.pFourrLen = FOUR[i];
            else if (which == 2) a.cEntraxe = ENT[i];
            else if (which == 3) a.cFaces = i + 1;
            else a.kEntraxe = ENT[i];
        }
    }

    /* Fermeture du splash, au toucher ou apres le delai ; le tag evite un
       second fondu. */
    static final class SplashClose implements Runnable, View.OnClickListener {
        private final WeakReference<MainActivity> ref;
        private final View sp;

        SplashClose(MainActivity activity, View sp) {
            ref = new WeakReference<>(activity);
            this.sp = sp;
        }

        @Override
        public void onClick(View view) { run(); }

        @Override
        public void run() {
            MainActivity a = ref.get();
            // Returns when the splash is gone or already fading; the tag marks a started fade.
            if (a == null || sp.getParent() == null || sp.getTag() != null) return;
            sp.setTag("x");
            sp.animate().alpha(0f).setDuration(450).withEndAction(new SplashEnd(a, sp)).start();
        }
    }

    static final class SplashEnd implements Runnable {
        private final WeakReference<MainActivity> ref;
        private final View sp;

        SplashEnd(MainActivity activity, View sp) {
            ref = new WeakReference<>(activity);
            this.sp = sp;
        }

        @Override
        public void run() {
            MainActivity a = ref.get();
            // Removes the splash from its parent even if the activity is gone.
            if (sp.getParent() instanceof ViewGroup) ((ViewGroup) sp.getParent()).removeView(sp);
            if (a != null) a.splashUp = false;
            // Theme bar colours return only for a live activity.
            if (a != null && !a.isFinishing()) a.applySystemBars(false);
        }
    }

    static final class ThemeModeListener implements Widgets.Segmented.Listener {
        private final WeakReference<MainActivity> ref;

        ThemeModeListener(MainActivity activity) { ref = new WeakReference<>(activity); }

        @Override
        public void onSelect(int themeMode) {
            MainActivity a = ref.get();
            // Reselecting the current mode does nothing.
            if (a == null || a.isFinishing() || a.themeMode == themeMode) return;
            a.themeMode = themeMode;
            a.prefs.edit().putInt("theme_mode", themeMode).apply();
            a.applyTheme();
        }
    }

    /* Interrupteur "Afficher les prix" */
    static final class TogglePricesClick implements View.OnClickListener {
        private final WeakReference<MainActivity> ref;

        TogglePricesClick(MainActivity activity) { ref = new WeakReference<>(activity); }

        @Override
        public void onClick(View view) {
            MainActivity a = ref.get();
            if (a == null || a.isFinishing()) return;
            a.haptic(view);
            a.showPrices = !a.showPrices;
            if (a.priceSwitch != null) a.priceSwitch.setOn(a.showPrices, true);
            // Only the materials area is redrawn, without animation.
            a.fillDynamic(false);
        }
    }

    static final class ZoomClick implements View.OnClickListener {
        private final WeakReference<MainActivity> ref;
        private final String name;
        private final String caption;

        ZoomClick(MainActivity activity, String name, String caption) {
            ref = new WeakReference<>(activity);
            this.name = name;
            this.caption = caption;
        }

        @Override
        public void onClick(View view) {
            MainActivity a = ref.get();
            // No image name means no zoom.
            if (a == null || a.isFinishing() || name == null) return;
            a.openZoom((ImageView) view, name, caption);
        }
    }

    static final class ZoomCloseClick implements View.OnClickListener {
        private final WeakReference<MainActivity> ref;

        ZoomCloseClick(MainActivity activity) { ref = new WeakReference<>(activity); }

        @Override
        public void onClick(View view) {
            MainActivity a = ref.get();
            if (a != null) a.closeZoom();
        }
    }

    /* Fin de fermeture du zoom : retrait des couches provisoires. */
    static final class ZoomEnd implements Runnable {
        private final WeakReference<MainActivity> ref;

        ZoomEnd(MainActivity activity) { ref = new WeakReference<>(activity); }

        @Override
        public void run() {
            MainActivity a = ref.get();
            // Runs at the end of the closing animation.
            if (a != null) a.clearZoom();
        }
    }
}
