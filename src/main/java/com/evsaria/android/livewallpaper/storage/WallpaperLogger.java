package com.evsaria.android.livewallpaper.storage;

public final class WallpaperLogger {

    /**
     * Single shared instance; the private constructor blocks any other.
     */
    public static final WallpaperLogger instance = new WallpaperLogger();

    private WallpaperLogger() {
    }

    /**
     * Messages are discarded; nothing is written.
     */
    public final void log(String tag, String msg) {
    }

}
