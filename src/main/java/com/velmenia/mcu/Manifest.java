package com.velmenia.mcu;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name is prefixed with the app package, com.velmenia.mcu.
         */
        public static final String C2D_MESSAGE = "com.velmenia.mcu.permission.C2D_MESSAGE";
    }
}
