package com.example.placoplatre;

/** Stub R : identifiants de ressources figés. */
public final class R {
    public static final class drawable {
        public static final int ic_area        = 0x7f010000;
        public static final int ic_brand       = 0x7f010001;
        public static final int ic_caisson     = 0x7f010002;
        public static final int ic_calc        = 0x7f010003;
        public static final int ic_check       = 0x7f010004;
        public static final int ic_chevron     = 0x7f010005;
        public static final int ic_cloison     = 0x7f010006;
        public static final int ic_info        = 0x7f010007;
        public static final int ic_launcher    = 0x7f010008;
        public static final int ic_plafond     = 0x7f010009;
        public static final int ic_settings    = 0x7f01000a;
        public static final int ic_tag         = 0x7f01000b;
        public static final int img_hero_caisson = 0x7f01000c;
        public static final int img_hero_cloison = 0x7f01000d;
        public static final int img_hero_plafond = 0x7f01000e;
        public static final int img_hero_prices  = 0x7f01000f;
        public static final int img_p_bande    = 0x7f010010;
        public static final int img_p_cavalier = 0x7f010011;
        public static final int img_p_cheville = 0x7f010012;
        public static final int img_p_corniere = 0x7f010013;
        public static final int img_p_enduit   = 0x7f010014;
        public static final int img_p_fourrure = 0x7f010015;
        public static final int img_p_laine    = 0x7f010016;
        public static final int img_p_montant  = 0x7f010017;
        public static final int img_p_plaque   = 0x7f010018;
        public static final int img_p_rail     = 0x7f010019;
        public static final int img_p_suspente = 0x7f01001a;
        public static final int img_p_vis      = 0x7f01001b;
        public static final int zex_built      = 0x7f01001c;
        public static final int zex_div        = 0x7f01001d;
        public static final int zex_mark       = 0x7f01001e;
        public static final int zex_studio     = 0x7f01001f;
        public static final int zex_zex        = 0x7f010020;
    }

    public static final class raw {
        public static final int cairo_bold    = 0x7f020000;
        public static final int cairo_regular = 0x7f020001;
    }

    public static final class string {
        public static final int app_name = 0x7f030000;
    }
}
