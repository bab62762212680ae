/*
 * Keeps the saved video out of clearWallpapers' listing by comparing each candidate's joined path,
 * as an exact string, with the path in the saved VideoConfig.
 */
package com.evsaria.android.livewallpaper.storage;

import com.evsaria.android.livewallpaper.VideoConfig;

import java.io.File;
import java.io.FilenameFilter;

import kotlin.jvm.internal.Intrinsics;

/**
 * Accepts every file except the currently saved wallpaper video.
 */
final class WallpaperFileFilter implements FilenameFilter {

    public static final WallpaperFileFilter instance = new WallpaperFileFilter();

    private WallpaperFileFilter() {
    }

    @Override
    public final boolean accept(File file, String name) {
        // File drops a trailing slash, so a directory from ".../wallpaper/" joins as
        // ".../wallpaper/clip.mp4", the same form resolvePath produces.
        String path = file + "/" + name;
        // Reloaded for each file; with no saved config the comparison is against null and every
        // file is accepted.
        VideoConfig videoConfig = WallpaperStorage.instance.loadVideoConfig();
        return !Intrinsics.areEqual(path, videoConfig != null ? videoConfig.getPath() : null);
    }

}
