package com.lordania.app;

/**
 * Resource‑IDs, normalerweise automatisch von Android erzeugt.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }
}
