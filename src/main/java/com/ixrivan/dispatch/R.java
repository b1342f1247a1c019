package com.ixrivan.dispatch;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f060064;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_Dispatch = 0x7f0c010e;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0e0000;
        public static int network_security_config = 0x7f0e0001;

        private xml() {
        }
    }
}
