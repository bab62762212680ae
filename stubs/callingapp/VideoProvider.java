package callingapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evsaria.android.livewallpaper.WallpaperUris;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the calling app's content provider, another program: it serves one chosen video
 * file with its width and height at WallpaperUris, and keeps each {result, message} the
 * wallpaper inserts at the result URI.
 */
public final class VideoProvider extends ContentProvider {

    private String path;

    private String width;

    private String height;

    private final List<ContentValues> results = new ArrayList<>();

    /**
     * The video to hand out; a null path serves none. Width and height are given as the text the
     * provider answers.
     */
    public final void serve(String path, String width, String height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public final List<ContentValues> getResults() {
        return results;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        if (uri.equals(WallpaperUris.instance.getVideoPathUri())) {
            return path;
        }
        if (uri.equals(WallpaperUris.instance.getVideoWidthUri())) {
            return width;
        }
        return uri.equals(WallpaperUris.instance.getVideoHeightUri()) ? height : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (path == null || !uri.equals(WallpaperUris.instance.getVideoPathUri())) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!uri.equals(WallpaperUris.instance.getResultUri())) {
            return null;
        }
        results.add(new ContentValues(values));
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
