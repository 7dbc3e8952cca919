package com.vallatix.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_icon = 0x7f040000;
    }

    public static final class raw {
        private raw() {
        }

        public static int xs_server = 0x7f080000;
    }

    public static final class xml {
        private xml() {
        }

        public static int photo_paths = 0x7f0c0000;
    }
}
