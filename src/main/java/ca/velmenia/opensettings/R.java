package ca.velmenia.opensettings;

public final class R {
    public static final class string {
        public static final int app_name = 2130968594;
    }
    public static final class id {
        public static final int none = 2131230722;
        public static final int title = 2131230747;
    }
}
