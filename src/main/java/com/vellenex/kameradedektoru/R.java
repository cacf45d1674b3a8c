package com.vellenex.kameradedektoru;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_on = 0x7f040006;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class style {
        public static int Tema = 0x7f0a0000;
        private style() {}
    }

    public static final class color {
        public static int kirmizi = 0x7f020004;
        public static int krem     = 0x7f020005;
        private color() {}
    }

    public static final class xml {
        public static int ag_guvenligi = 0x7f0c0000;
        private xml() {}
    }
}
