/*
 * Answers call by turning the given file path into a file Uri inside a result bundle. Query,
 * insert, update and delete do nothing and return null or 0.
 */
package jp.elbeza.ccnmsg;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/** Test helper: the system's media store, which takes in the file a camera is to write (here it keeps the file's address). */
public class MediaStoreProvider extends ContentProvider {
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        Bundle scanned = new Bundle();
        scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        return scanned;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded, so calls can be routed to it.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
