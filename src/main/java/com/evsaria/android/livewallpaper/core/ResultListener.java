/*
 * Single-method callback carrying a success flag and message, implemented by LiveWallpaperService.
 */
package com.evsaria.android.livewallpaper.core;

public interface ResultListener {

    void reportResult(boolean result, String message);

}
