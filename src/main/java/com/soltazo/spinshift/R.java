package com.soltazo.spinshift;

public final class R {
    private R() {}
    public static final class raw {
        private raw() {}
        public static int boost      = 2131623936;
        public static int bump_a     = 2131623937;
        public static int bump_b     = 2131623938;
        public static int go         = 2131623940;
        public static int hazard     = 2131623941;
        public static int heal       = 2131623942;
        public static int lose       = 2131623943;
        public static int record     = 2131623944;
        public static int spinup     = 2131623945;
        public static int spring     = 2131623946;
        public static int star1      = 2131623947;
        public static int star2      = 2131623948;
        public static int star3      = 2131623949;
        public static int tap        = 2131623950;
        public static int whoosh     = 2131623951;
        public static int win        = 2131623952;
    }
    public static final class drawable {
        private drawable() {}
        public static int icon_foreground = 2131230849;
        public static int spinshift_logo  = 2131230866;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }
    public static final class color {
        private color() {}
        public static int icon_background = 2131099721;
    }
    public static final class style {
        private style() {}
        public static int AppTheme         = 2131755013;
    }
}
