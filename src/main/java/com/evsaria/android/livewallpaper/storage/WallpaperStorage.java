/*
 * Singleton helper for the wallpaper's files and preferences. It keeps the video config under
 * three keys in the "bds_wallpaper_plugin" SharedPreferences. It also copies a descriptor's
 * contents into a local path, creating the target first, and manages the "wallpaper" folder under
 * the app files directory. clearWallpapers relies on WallpaperFileFilter, which reads the saved
 * config back through loadVideoConfig to spare the current video. Errors are printed and turned
 * into false or null results.
 */
package com.evsaria.android.livewallpaper.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import com.evsaria.android.livewallpaper.LiveWallpaperApplication;
import com.evsaria.android.livewallpaper.VideoConfig;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public final class WallpaperStorage {

    public static final WallpaperStorage instance = new WallpaperStorage();

    private WallpaperStorage() {
    }

    /**
     * Copies the source from offset 0 for its full channel size; true only when no exception
     * occurs, and all four streams and channels are closed in the finally block.
     */
    private
    final boolean copyStream(FileDescriptor source, String targetPath) {
        if (source == null || targetPath == null) {
            return false;
        }

        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        FileChannel sChannel = null;
        FileChannel dChannel = null;
        try {
            inputStream = new FileInputStream(source);
            // Opening the output stream truncates an existing target, so old contents are
            // replaced.
            outputStream = new FileOutputStream(targetPath);
            sChannel = inputStream.getChannel();
            dChannel = outputStream.getChannel();
            sChannel.transferTo(0L, sChannel.size(), dChannel);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (sChannel != null) {
                    sChannel.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (dChannel != null) {
                    dChannel.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the new file only when it did not exist before, creating missing parent directories;
     * an existing or empty path gives null.
     */
    private
    final File ensureFileExists(String targetPath) {
        if (targetPath == null || targetPath.length() == 0) {
            return null;
        }

        File targetFile = new File(targetPath);
        if (!targetFile.exists()) {
            try {
                File parent = targetFile.getParentFile();
                if (parent == null || !parent.exists()) {
                    File parentFile = targetFile.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                }
                targetFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            targetFile = null;
        }

        return targetFile;
    }

    /**
     * A missing or empty stored path gives null; width and height default to 0.
     */
    public final VideoConfig loadVideoConfig() {
        Context context = LiveWallpaperApplication.Companion.getContext();
        SharedPreferences prefs = context.getSharedPreferences("bds_wallpaper_plugin", Context.MODE_PRIVATE);

        if (prefs == null) {
            return null;
        }
        VideoConfig.Builder bean = VideoConfig.Companion.builder();
        bean.setPath(prefs.getString("wallpaper_video_path", ""));
        bean.setWidth(prefs.getInt("wallpaper_video_width", 0));
        bean.setHeight(prefs.getInt("wallpaper_video_height", 0));
        VideoConfig built = bean.build();
        String path = built.getPath();
        return path == null || path.length() == 0 ? null : built;
    }

    public final void closeDescriptor(ParcelFileDescriptor descriptor) {
        try {
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * apply writes to disk in the background, but the shared in-memory preferences let a later
     * loadVideoConfig in the same process see the values at once.
     */
    public final void saveBean(VideoConfig bean) {
        Context context = LiveWallpaperApplication.Companion.getContext();
        SharedPreferences prefs = context.getSharedPreferences("bds_wallpaper_plugin", Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
            edit.putString("wallpaper_video_path", bean.getPath());
            edit.putInt("wallpaper_video_width", bean.getWidth());
            SharedPreferences.Editor putInt = edit.putInt("wallpaper_video_height", bean.getHeight());
            if (putInt != null) {
                putInt.apply();
            }
        }
    }

    /**
     * Rejects a null source or an empty target, then makes sure the target file exists before
     * copying.
     */
    public final boolean copyDescriptor(FileDescriptor source, String targetPath) {
        if (source != null) {
            if (targetPath != null && targetPath.length() != 0) {
                ensureFileExists(targetPath);
                return copyStream(source, targetPath);
            }
        }
        return false;
    }

    public final boolean fileExists(String targetPath) {
        if (targetPath == null || targetPath.length() == 0) {
            return false;
        }

        return new File(targetPath).exists();
    }

    /**
     * Ends with "/" so callers can append a file name directly.
     */
    public final String getWallpaperDir() {
        Context context = LiveWallpaperApplication.Companion.getContext();
        return context.getFilesDir() + "/wallpaper/";
    }

    /**
     * False when the file is missing as well as when deletion fails.
     */
    public final boolean deleteFile(String file) {
        if (file == null || file.length() == 0) {
            return false;
        }

        File target = new File(file);
        return target.exists() && target.delete();
    }

    /**
     * Deletes every file in the wallpaper directory except the currently saved video.
     */
    public final void clearWallpapers() {
        File directory = new File(getWallpaperDir());
        // A missing path or a plain file leaves nothing to clear.
        directory = (directory.exists() && directory.isDirectory()) ? directory : null;
        if (directory != null) {
            // Subdirectories are listed too; the filter only spares the saved video.
            File[] listFiles = directory.listFiles(WallpaperFileFilter.instance);
            if (listFiles != null) {
                int length = listFiles.length;

                for (int i = 0; i < length; ++i) {
                    File file = listFiles[i];
                    WallpaperLogger.instance.log("bds_wallpaper_plugin", "Delete Wallpaper: name => " + file.getName());
                    file.delete();
                }

            }
        }
    }

    /**
     * mkdir creates only the last level, relying on the app files directory already existing.
     */
    public final void ensureWallpaperDir() {
        File directory = new File(getWallpaperDir());
        directory = !directory.exists() ? directory : null;
        if (directory != null) {
            directory.mkdir();
        }
    }

}
