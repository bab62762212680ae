/*
 * Runs the whole wallpaper path once under Robolectric for a video named on the command line. It
 * registers the calling app's provider, builds the service and one engine, walks the engine
 * through its create, surface and visibility events, and then sends the start intent. After the
 * main looper is idled so that queued player callbacks run, it prints the local copy, the saved
 * config, whether the newest player plays and every result row the provider received. The
 * properties video, width and height must all be set: a missing one throws before anything starts.
 */
package com.evsaria.android.livewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import callingapp.VideoProvider;

import com.evsaria.android.livewallpaper.core.LiveWallpaperService;
import com.evsaria.android.livewallpaper.storage.WallpaperStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android's part for one video and prints what came of it; not one of the tests:
 * mvn -q test -Dtest=WallpaperExample -Dvideo=clip.mp4 -Dwidth=720 -Dheight=1280
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperExample {

    @Test
    public void run() {
        String video = new File(System.getProperty("video")).getAbsolutePath();
        int width = Integer.parseInt(System.getProperty("width"));
        int height = Integer.parseInt(System.getProperty("height"));
        // The provider is created under the wallpaper URIs' own authority so that resolver calls
        // for those URIs reach it.
        VideoProvider provider = Robolectric.buildContentProvider(VideoProvider.class)
                .create(WallpaperUris.instance.getVideoPathUri().getAuthority()).get();
        provider.serve(video, String.valueOf(width), String.valueOf(height));
        // Robolectric's player has no decoder: it takes every file as playable media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every player in creation order, so the last one belongs to the video sent last.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        LiveWallpaperService service = Robolectric.buildService(LiveWallpaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
        engine.onVisibilityChanged(true);
        // The extras name the same file and size that the provider serves.
        service.onStartCommand(new Intent(service, LiveWallpaperService.class)
                .putExtra("wallpaper_intent_extra_key_video_path", video)
                .putExtra("wallpaper_intent_extra_key_video_width", width)
                .putExtra("wallpaper_intent_extra_key_video_height", height), 0, 1);
        // Runs queued main-thread work, including each player's prepared callback, which starts
        // playback and reports the result.
        shadowOf(Looper.getMainLooper()).idle();

        // The copy is looked up by the clip's bare file name inside the wallpaper folder.
        File copy = new File(WallpaperStorage.instance.getWallpaperDir(), new File(video).getName());
        System.out.println("local copy: " + copy + ", " + copy.length() + " bytes");
        VideoConfig config = WallpaperStorage.instance.loadVideoConfig();
        System.out.println("saved config: " + config.getPath() + ", " + config.getWidth() + " x " + config.getHeight());
        // Throws if no player was ever created.
        System.out.println("player plays: " + players.get(players.size() - 1).isReallyPlaying());
        for (ContentValues row : provider.getResults()) {
            System.out.println("result row: " + row);
        }
    }
}
