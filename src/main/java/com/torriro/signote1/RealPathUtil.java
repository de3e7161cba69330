/*
 * Turns a content Uri into a file system path by reading the MediaStore DATA column, with one
 * method for each range of Android versions, and the caller chooses which to call. Each method
 * closes its cursor before returning. When no row matches, the API 19 method returns an empty
 * string while the other two return null.
 */
package com.torriro.signote1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class RealPathUtil {

    @SuppressLint("NewApi")
    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        // Expects a document id of the form type:id, such as image:42, and looks up the part after
        // the colon as an _ID among external images. An id without a colon makes split[1] throw.
        String docId = DocumentsContract.getDocumentId(uri);
        String[] split = docId.split(":");
        String id = split[1];
        String[]  filePathColumn = { MediaStore.Images.Media.DATA };
        // Get the cursor
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                filePathColumn, MediaStore.Images.Media._ID + "=?", new String[]{id}, null);
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String file_path;
        // No matching row gives an empty string rather than null.
        if (cursor.moveToFirst()) {
            file_path = cursor.getString(columnIndex);
        }
        else
            file_path = "";
        cursor.close();
        return file_path;

    }

    @SuppressLint("NewApi")
    public static String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        String result = null;

        CursorLoader cursorLoader = new CursorLoader(
                context,
                contentUri, proj, null, null, null);
        // Runs on the calling thread. A null cursor or no row yields null.
        Cursor cursor = cursorLoader.loadInBackground();

        if(cursor != null){
            // getColumnIndexOrThrow throws if the DATA column is absent from the result.
            int column_index =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst())
                result = cursor.getString(column_index);
            cursor.close();
        }
        return result;
    }

    public static String getRealPathFromURI_BelowAPI11(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        // Assumes a non-null cursor; no row gives null.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String result = cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return result;
    }
}
