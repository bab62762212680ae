/*
 * Runs one MediaPlayer per video on the wallpaper's surface. onSurfaceCreated stores the holder
 * and opens the file, and setVideo swaps players for a new file. The prepared and visible flags
 * are shared by the asynchronous prepared callback and onVisibilityChanged, so a video that
 * finishes preparing while hidden starts only when it is shown. A destroyed surface releases the
 * player and forgets the holder, so setVideo plays nothing until a surface returns.
 */
package com.evsaria.android.livewallpaper;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.evsaria.android.livewallpaper.core.ResultListener;

/**
 * Plays the wallpaper video on the engine's surface and reports each outcome to the listener.
 */
public final class VideoRenderer {

    private final ResultListener listener;

    private SurfaceHolder holder;

    private MediaPlayer player;

    private boolean prepared;

    private boolean visible = true;

    public VideoRenderer(ResultListener listener) {
        this.listener = listener;
    }

    public final void onSurfaceCreated(SurfaceHolder holder, String path, int width, int height, boolean loop) {
        this.holder = holder;
        setVideo(path, width, height, loop);
    }

    /**
     * Replaces the player with one for the new file, on the surface it already has.
     */
    public final void setVideo(String path, int width, int height, boolean loop) {
        // Releasing first means the old player and its prepared flag never outlive a switch. With
        // no surface the new path is dropped, not queued.
        release();
        if (holder == null) {
            return;
        }
        // width and height are not applied: a wallpaper's holder refuses setFixedSize, and the
        // player scales the video to the surface.
        MediaPlayer player = new MediaPlayer();
        this.player = player;
        player.setSurface(holder.getSurface());
        player.setLooping(loop);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (visible) {
                mp.start();
            }
            listener.reportResult(true, "playing " + path);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            listener.reportResult(false, "player error " + what + ", " + extra + " for " + path);
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            return true;
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            listener.reportResult(false, "cannot open " + path + ": " + e);
        }
    }

    public final void onVisibilityChanged(boolean visible) {
        this.visible = visible;
        // Before preparation only the flag is stored; the prepared callback reads it later.
        if (player != null && prepared) {
            if (visible) {
                player.start();
            } else {
                player.pause();
            }
        }
    }

    public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.holder = holder;
        if (player != null) {
            // The same player is moved to the new surface, so playback is not restarted.
            player.setSurface(holder.getSurface());
        }
    }

    public final void onSurfaceDestroyed(SurfaceHolder holder) {
        release();
        this.holder = null;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }
}
