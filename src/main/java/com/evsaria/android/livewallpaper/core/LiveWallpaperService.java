/*
 * Plays a video as the live wallpaper. Each engine the system creates wraps a VideoRenderer and is
 * tracked in a shared list, and all engines read one current video path, width and height held by
 * the service. Those values arrive in two ways: through onStartCommand intent extras, or through
 * refreshVideo when a surface is created. refreshVideo reads values from content resolver URIs and
 * falls back to the saved VideoConfig. In both routes the video bytes are copied through a file
 * descriptor into the wallpaper directory kept by WallpaperStorage, and an engine hands the video
 * to its renderer only when that local file exists.
 */
package com.evsaria.android.livewallpaper.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.evsaria.android.livewallpaper.VideoConfig;
import com.evsaria.android.livewallpaper.VideoRenderer;
import com.evsaria.android.livewallpaper.WallpaperUris;
import com.evsaria.android.livewallpaper.storage.WallpaperLogger;
import com.evsaria.android.livewallpaper.storage.WallpaperStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class LiveWallpaperService extends WallpaperService implements ResultListener {

    /**
     * Set on the first refreshVideo and reused afterwards; until then openDescriptor returns null,
     * so an intent that arrives before any surface is created changes nothing.
     */
    private ContentResolver contentResolver;

    /**
     * Either a resolvePath result inside the wallpaper directory or the path restored from the
     * saved VideoConfig; null when neither yields one.
     */
    private String videoPath;

    /**
     * Zero when the resolver value is missing or not an integer.
     */
    private int videoWidth;

    private int videoHeight;

    /**
     * Engines are added in onCreateEngine, added again when their surface is recreated, and
     * removed in onSurfaceDestroyed. onStartCommand refreshes each one that is listed.
     */
    private final ArrayList<WallpaperEngine> engines = new ArrayList<>(2);

    /**
     * Opens the URI read-only; a null resolver or any exception gives null. A returned descriptor
     * is closed by applyVideo through closeDescriptor.
     */
    private
    final ParcelFileDescriptor openDescriptor(Uri uri) {
        try {
            return contentResolver != null ? contentResolver.openFileDescriptor(uri, "r") : null;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }

    }

    /**
     * Maps a path to a file of the same name inside the wallpaper directory.
     */
    private
    final String resolvePath(String path) {
        if (path != null) {
            // Example: "/sdcard/a/clip.mp4" has its last slash at 9, so the name starts at 10 and
            // becomes "clip.mp4"; with no slash the index is -1 + 1 = 0 and the whole string is
            // the name; a trailing slash gives index == length and yields null.
            Integer startIndex = StringsKt.lastIndexOf(path, "/", StringsKt.getLastIndex(path), false) + 1;
            if (startIndex.intValue() >= path.length() || startIndex.intValue() < 0) {
                startIndex = null;
            }
            if (startIndex != null) {
                String wallpaperDir = WallpaperStorage.instance.getWallpaperDir();
                String fileName = path.substring(startIndex);
                // A name such as ".." canonicalizes to the directory's parent and is rejected
                // here.
                if (!isInsideDir(wallpaperDir, fileName)) {
                    return null;
                }
                // getWallpaperDir ends with "/", so plain concatenation forms the full path.
                return wallpaperDir + fileName;
            }
        }

        return null;
    }

    /**
     * Requires the canonical child to lie strictly below the directory; appending the separator
     * makes the directory itself and a sibling such as ".../wallpaper2" fail. An IOException
     * counts as outside.
     */
    private static boolean isInsideDir(String dir, String child) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, child).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private
    final void refreshVideo() {
        ContentResolver resolver = this.contentResolver;
        this.contentResolver = resolver == null ? getContentResolver() : resolver;
        ContentResolver pathResolver = this.contentResolver;
        // The provider's getType answer is taken as the path string itself rather than a MIME
        // type; a null answer leaves videoPath null.
        this.videoPath = this.resolvePath(pathResolver != null ? pathResolver.getType(WallpaperUris.instance.getVideoPathUri()) : null);
        ContentResolver widthResolver = this.contentResolver;
        String widthType;
        Integer newWidth;
        // Example: "1080" parses to 1080, while "abc" or a missing value leaves the width at 0.
        if (widthResolver != null && (widthType = widthResolver.getType(WallpaperUris.instance.getVideoWidthUri())) != null
                && (newWidth = StringsKt.toIntOrNull(widthType)) != null) {
            this.videoWidth = newWidth;
        } else {
            this.videoWidth = 0;
        }
        ContentResolver heightResolver = this.contentResolver;
        String heightType;
        Integer newHeight;
        if (heightResolver != null && (heightType = heightResolver.getType(WallpaperUris.instance.getVideoHeightUri())) != null
                && (newHeight = StringsKt.toIntOrNull(heightType)) != null) {
            this.videoHeight = newHeight;
        } else {
            this.videoHeight = 0;
        }
        // Three cases: no path restores a valid saved config; a path whose file is not yet local
        // is copied from the provider; a path with an existing file is saved as the current
        // config.
        if (this.videoPath == null || this.videoPath.length() == 0) {
            VideoConfig saved = WallpaperStorage.instance.loadVideoConfig();
            if (saved != null) {
                VideoConfig valid = saved.isValid() ? saved : null;
                if (valid != null) {
                    this.videoPath = valid.getPath();
                    this.videoWidth = valid.getWidth();
                    this.videoHeight = valid.getHeight();
                }
            }
        } else if (!WallpaperStorage.instance.fileExists(this.videoPath)) {
            // Unlike the existing-file branch, this branch saves no config.
            ParcelFileDescriptor content = this.openDescriptor(WallpaperUris.instance.getVideoPathUri());
            if (content != null) {
                this.applyVideo(content);
            }
        } else {
            WallpaperStorage.instance.saveBean(VideoConfig.Companion.builder().path(this.videoPath).width(this.videoWidth).height(this.videoHeight).build());
        }

    }

    /**
     * Replaces the local copy of the video; copying is skipped when the old file cannot be deleted.
     */
    private
    final void applyVideo(ParcelFileDescriptor descriptor) {
        WallpaperStorage storage = WallpaperStorage.instance;
        if (WallpaperStorage.instance.fileExists(this.videoPath) && !WallpaperStorage.instance.deleteFile(this.videoPath)) {
            storage = null;
        }
        if (storage != null) {
            storage.copyDescriptor(descriptor.getFileDescriptor(), this.videoPath);
        }

        // Runs whether or not the copy happened, so the descriptor must not be used after this
        // call.
        WallpaperStorage.instance.closeDescriptor(descriptor);
    }

    /**
     * Inserts a row holding the flag and message at the result URI, then deletes every other file
     * in the wallpaper directory; clearing happens even when no resolver is set, and exceptions
     * are printed rather than thrown.
     */
    @Override
    public void reportResult(boolean result, String message) {
        try {
            ContentResolver resolver = this.contentResolver;

            Uri uri;
            if (resolver != null) {
                uri = WallpaperUris.instance.getResultUri();
                ContentValues values = new ContentValues();
                values.put("result", Boolean.valueOf(result));
                values.put("message", message);
                resolver.insert(uri, values);
            }
            WallpaperStorage.instance.clearWallpapers();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Owns one renderer and forwards surface and visibility events to it, using the service's
     * shared video values.
     */
    public final class WallpaperEngine extends Engine {
        private final VideoRenderer renderer;

        public WallpaperEngine(VideoRenderer renderer) {
            super();
            this.renderer = renderer;
        }

        /**
         * 刷新渲染器
         */
        public final void refreshRenderer() {
            VideoRenderer renderer = this.renderer;
            // No setVideo call is made while the video file is missing, so the renderer keeps
            // whatever it had.
            if (!LiveWallpaperService.hasVideoFile(LiveWallpaperService.this)) {
                renderer = null;
            }

            if (renderer != null) {
                renderer.setVideo(LiveWallpaperService.this.getVideoPath(LiveWallpaperService.this), LiveWallpaperService.this.getVideoWidth(LiveWallpaperService.this), LiveWallpaperService.this.getVideoHeight(LiveWallpaperService.this), true);
            }

        }

        /**
         * Bit 0 of the mask selects a default renderer reporting to this service.
         */
        public WallpaperEngine(VideoRenderer renderer, int mask, DefaultConstructorMarker marker) {
            // onCreateEngine passes mask 1 with a null renderer: 1 & 1 = 1, so a new renderer
            // built on this service is used; mask 0 keeps the given renderer.
            this((mask & 1) != 0 ? new VideoRenderer(LiveWallpaperService.this) : renderer);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            WallpaperLogger.instance.log("bds_wallpaper_plugin", "wallpaper engine onCreate, surfaceHolder => " + surfaceHolder);
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            WallpaperLogger.instance.log("bds_wallpaper_plugin", "wallpaper engine onVisibilityChanged, engine => " + this + ", visible => " + visible);
            this.renderer.onVisibilityChanged(visible);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // An engine whose surface comes back is listed again, so start commands refresh it.
            if (!LiveWallpaperService.this.getEngines(LiveWallpaperService.this).contains(this)) {
                LiveWallpaperService.this.getEngines(LiveWallpaperService.this).add(this);
            }
            // Reloads the settings before the path is read, so the renderer receives the latest
            // resolved video; this is also where the content resolver is first cached.
            LiveWallpaperService.this.reloadSettings(LiveWallpaperService.this);
            WallpaperLogger.instance.log("bds_wallpaper_plugin", "wallpaper engine onSurfaceCreated, surfaceHolder => " + holder + ", path => " + LiveWallpaperService.this.getVideoPath(LiveWallpaperService.this));
            VideoRenderer it = this.renderer;
            // The surface still exists when the file is missing, but the renderer is not given it.
            if (!LiveWallpaperService.hasVideoFile(LiveWallpaperService.this)) {
                it = null;
            }

            if (it != null) {
                it.onSurfaceCreated(holder, LiveWallpaperService.this.getVideoPath(LiveWallpaperService.this), LiveWallpaperService.this.getVideoWidth(LiveWallpaperService.this), LiveWallpaperService.this.getVideoHeight(LiveWallpaperService.this), true);
            }

        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Forwarded even when the renderer was skipped at surface creation.
            this.renderer.onSurfaceChanged(holder, format, width, height);
            WallpaperLogger.instance.log("bds_wallpaper_plugin", "wallpaper engine onSurfaceChanged, engine => " + this);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            this.renderer.onSurfaceDestroyed(holder);
            // Removing the engine stops onStartCommand from refreshing it until its surface is
            // created again.
            LiveWallpaperService.this.getEngines(LiveWallpaperService.this).remove(this);
            WallpaperLogger.instance.log("bds_wallpaper_plugin", "wallpaper engine onSurfaceDestroyed, engine => " + this);
        }
    }

    @Override
    public Engine onCreateEngine() {
        // Added here once; the contains check in onSurfaceCreated keeps the later add from
        // duplicating it.
        WallpaperEngine engine = new WallpaperEngine(null, 1, null);
        this.engines.add(engine);
        WallpaperLogger.instance.log("bds_wallpaper_plugin", "wallpaper service onCreateEngine => " + this + ", current engine count => " + this.engines.size());
        return engine;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WallpaperLogger.instance.log("bds_wallpaper_plugin", new StringBuilder().append("wallpaper service onStartCommand => ").append(this)
                .append(", intent => ").append(intent != null ? intent.toString() : null).toString());

        if (intent != null) {
            String path = intent.getStringExtra("wallpaper_intent_extra_key_video_path");
            int width = intent.getIntExtra("wallpaper_intent_extra_key_video_width", 0);
            int height = intent.getIntExtra("wallpaper_intent_extra_key_video_height", 0);
            if (path != null && path.length() != 0) {
                ParcelFileDescriptor descriptor = this.openDescriptor(WallpaperUris.instance.getVideoPathUri());
                if (descriptor != null) {
                    // If resolvePath gives null, applyVideo finds no file to replace, the copy
                    // returns false for the null target, and refreshRenderer later skips setVideo
                    // because hasVideoFile is false.
                    this.videoPath = this.resolvePath(path);
                    this.videoWidth = width;
                    this.videoHeight = height;
                    this.applyVideo(descriptor);
                    WallpaperStorage.instance.saveBean(VideoConfig.Companion.builder().path(this.videoPath).width(this.videoWidth).height(this.videoHeight).build());
                    for (WallpaperEngine engine : this.engines) {
                        engine.refreshRenderer();
                    }
                }
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static final void reloadSettings(LiveWallpaperService service) {
        service.refreshVideo();
    }

    public static final String getVideoPath(LiveWallpaperService service) {
        return service.videoPath;
    }

    /**
     * False for a null or empty path, since fileExists checks that first.
     */
    private
    final boolean videoFileExists() {
        return WallpaperStorage.instance.fileExists(videoPath);
    }

    public static final boolean hasVideoFile(LiveWallpaperService service) {
        return service.videoFileExists();
    }

    public static final int getVideoWidth(LiveWallpaperService service) {
        return service.videoWidth;
    }

    public static final int getVideoHeight(LiveWallpaperService service) {
        return service.videoHeight;
    }

    /**
     * Returns the live list, so adds and removes through it change the service's engines.
     */
    public static final ArrayList getEngines(LiveWallpaperService service) {
        return service.engines;
    }
}
