/*
 * Keeps the application object in a static field when the process starts, then has
 * WallpaperStorage make sure the wallpaper folder exists. Other code reads that object through
 * Companion.getContext(), which returns null until onCreate has run.
 */
package com.evsaria.android.livewallpaper;

import android.app.Application;
import android.content.Context;

import com.evsaria.android.livewallpaper.storage.WallpaperStorage;

public final class LiveWallpaperApplication extends Application {

    public static final Companion Companion = new Companion();

    /**
     * Kept when the application is created; the storage reads its files and preferences here.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        WallpaperStorage.instance.ensureWallpaperDir();
    }

    public static final class Companion {

        private Companion() {
        }

        public final Context getContext() {
            return context;
        }
    }
}
