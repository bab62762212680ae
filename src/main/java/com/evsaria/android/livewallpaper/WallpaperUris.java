/*
 * Builds the four fixed content URIs the wallpaper uses to reach the calling app, once, in a
 * single shared instance whose URIs never change.
 */
package com.evsaria.android.livewallpaper;

import android.net.Uri;

/**
 * The calling app's provider: the video's path, width and height as type strings, its bytes at
 * the path URI, and a result URI that takes each outcome.
 */
public final class WallpaperUris {

    public static final WallpaperUris instance = new WallpaperUris();

    /**
     * Every URI is this base plus a name, so any of them yields the same authority, which the
     * tests use to register the provider.
     */
    private static final String BASE = "content://com.evsaria.android.livewallpaper.video/";

    private final Uri videoPathUri = Uri.parse(BASE + "video_path");

    private final Uri videoWidthUri = Uri.parse(BASE + "video_width");

    private final Uri videoHeightUri = Uri.parse(BASE + "video_height");

    private final Uri resultUri = Uri.parse(BASE + "result");

    private WallpaperUris() {
    }

    public final Uri getVideoPathUri() {
        return videoPathUri;
    }

    public final Uri getVideoWidthUri() {
        return videoWidthUri;
    }

    public final Uri getVideoHeightUri() {
        return videoHeightUri;
    }

    public final Uri getResultUri() {
        return resultUri;
    }
}
