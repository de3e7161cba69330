package com.torriro.signote1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Files, the media-store stand-in and the app's screens as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    static File favorites() {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/SigNoteFavorite");
    }

    @Before
    public void host() {
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        MainActivity.file_final = null;
        EditActivity.pen_color = Color.BLACK;
    }

    /** A w x h image: the fill colour, with a rectangle of the mark colour at [l,t,r,b). */
    static File image(File file, int w, int h, int fill, int mark, int l, int t, int r, int b) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(fill);
        Paint paint = new Paint();
        paint.setColor(mark);
        new Canvas(bitmap).drawRect(l, t, r, b, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String mediaId(File file) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()}, null);
        cursor.moveToFirst();
        String id = cursor.getString(0);
        cursor.close();
        return id;
    }

    /** Background menu; the system picker answers with the file's document URI. */
    static Intent pickBackground(MainActivity main, File file) {
        shadowOf(main).clickMenuItem(R.id.action_background);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + mediaId(file));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        idle();
        return picker;
    }

    /** Starts the activity that the app started from activity for a result. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Add signature menu, then a tap on the favourite at that position. */
    static LayerImageView addLayer(MainActivity main, int position) {
        shadowOf(main).clickMenuItem(R.id.action_add);
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        Favorite favorite = started(main, Favorite.class);
        GridView grid = (GridView) favorite.findViewById(android.R.id.list);
        grid.performItemClick(null, position, position);
        shadowOf(main).receiveResult(request, shadowOf(favorite).getResultCode(), shadowOf(favorite).getResultIntent());
        idle();
        return main.layers.get(main.layers.size() - 1);
    }

    /** A touch event with one pointer per (x, y) pair, in the view's coordinates. */
    static void touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
