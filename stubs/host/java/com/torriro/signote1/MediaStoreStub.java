/*
 * Host stand-in: Robolectric has no media provider. This one is registered for the authority
 * "media" and lists the image files (png, jpg) on external storage with the columns _id and _data.
 * Every query rescans: a file keeps its _id once given, a newer file gets a higher one, and files
 * that are gone are dropped. Queries run as the app writes them, on an in-memory SQLite table.
 */
package com.torriro.signote1;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MediaStoreStub extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE)");
        return true;
    }

    private void scan() {
        List<File> found = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), found);
        found.sort(Comparator.comparingLong(File::lastModified));
        for (File file : found) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getPath());
            db.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        Cursor known = db.query("images", new String[]{MediaStore.Images.Media.DATA}, null, null, null, null, null);
        while (known.moveToNext()) {
            if (!new File(known.getString(0)).exists())
                db.delete("images", MediaStore.Images.Media.DATA + "=?", new String[]{known.getString(0)});
        }
        known.close();
    }

    private static void collect(File dir, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) collect(file, found);
            else if (file.getName().toLowerCase().matches(".*\\.(png|jpe?g)")) found.add(file);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        String id = uri.getLastPathSegment();
        if (id != null && id.matches("\\d+")) {
            selection = MediaStore.Images.Media._ID + "=?";
            selectionArgs = new String[]{id};
        }
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
