package com.example.unityandroidpermissions;

public final class R {
    public static final class id {
        public static final int none = 2131230722;
        public static final int title = 2131230747;
    }
    public static final class drawable {
        public static final int notify_panel_notification_icon_bg = 2130837527;
    }
}
