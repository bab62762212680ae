/*
 * Holds one video's file path and pixel size as an immutable value. Values are made only through
 * Companion.builder(): chained setters fill a mutable Builder, then build() copies its three
 * fields. Callers use isValid() to decide whether a saved config can be played.
 */
package com.evsaria.android.livewallpaper;

/**
 * The saved wallpaper video: its path and its size.
 */
public final class VideoConfig {

    public static final Companion Companion = new Companion();

    private final String path;

    private final int width;

    private final int height;

    private VideoConfig(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public final String getPath() {
        return path;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Usable only with a path and a size above 0 x 0.
     */
    public final boolean isValid() {
        // For example, path "/a.mp4" with 720 x 0 gives false, and an empty path fails the same
        // way as null.
        return path != null && path.length() != 0 && width > 0 && height > 0;
    }

    /**
     * Does no checks: a field never set stays null or 0, and build() copies it as it is, so the
     * result may fail isValid().
     */
    public static final class Builder {

        private String path;

        private int width;

        private int height;

        public final Builder path(String path) {
            setPath(path);
            return this;
        }

        public final Builder width(int width) {
            setWidth(width);
            return this;
        }

        public final Builder height(int height) {
            setHeight(height);
            return this;
        }

        public final void setPath(String path) {
            this.path = path;
        }

        public final void setWidth(int width) {
            this.width = width;
        }

        public final void setHeight(int height) {
            this.height = height;
        }

        public final VideoConfig build() {
            return new VideoConfig(path, width, height);
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public final Builder builder() {
            return new Builder();
        }
    }
}
