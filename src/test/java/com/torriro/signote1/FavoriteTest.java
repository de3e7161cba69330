package com.torriro.signote1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FavoriteTest extends AppTest {

    File older, newer, broken;

    /** Three favourites, oldest first (the last one unreadable), and a picture elsewhere. */
    void favoritesOnDisk() throws Exception {
        older = image(new File(favorites(), "older.png"), 40, 40, Color.GREEN, Color.GREEN, 0, 0, 0, 0);
        newer = image(new File(favorites(), "newer.png"), 40, 40, Color.BLUE, Color.BLUE, 0, 0, 0, 0);
        broken = new File(favorites(), "broken.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes());
        }
        older.setLastModified(1_000_000_000_000L);
        newer.setLastModified(1_100_000_000_000L);
        broken.setLastModified(1_200_000_000_000L);
        image(new File(favorites().getParentFile(), "photo.jpg"), 40, 40, Color.RED, Color.RED, 0, 0, 0, 0);
    }

    static GridView grid(Activity favorite) {
        return (GridView) favorite.findViewById(android.R.id.list);
    }

    static List<Object> items(GridView grid) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) items.add(grid.getAdapter().getItem(i));
        return items;
    }

    static int centre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    static List<View> find(View view, Class<?> type, String text) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type, text));
        return found;
    }

    /** Long press on the first item, then a tap on the third: both checked. */
    static Favorite selectFirstAndLast() {
        Favorite favorite = Robolectric.buildActivity(Favorite.class).setup().get();
        GridView grid = grid(favorite);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        idle();
        return favorite;
    }

    static void clickAction(Activity activity, int title) {
        find(activity.getWindow().getDecorView(), TextView.class, activity.getString(title)).get(0).performClick();
        idle();
    }

    @Test
    public void listsTheFavouritesNewestFirstWithThumbnailsAndReturnsTheTappedOne() throws Exception {
        favoritesOnDisk();
        Favorite favorite = Robolectric.buildActivity(Favorite.class).setup().get();
        GridView grid = grid(favorite);
        assertEquals(Arrays.asList(Uri.fromFile(broken).toString(), Uri.fromFile(newer).toString(),
                Uri.fromFile(older).toString()), items(grid));
        idle();
        View tip = find(favorite.getWindow().getDecorView(), ShowcaseView.class, null).get(0);
        assertTrue(tip.isShown());
        waitFor(() -> centre(grid.getChildAt(1)) == Color.BLUE && centre(grid.getChildAt(0)) == Color.rgb(211, 47, 47));
        assertEquals(Color.rgb(211, 47, 47), centre(grid.getChildAt(0)));
        assertEquals(Color.BLUE, centre(grid.getChildAt(1)));
        assertEquals(grid.getChildAt(1).getWidth(), grid.getChildAt(1).getHeight());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(favorite).getResultCode());
        assertEquals(Uri.fromFile(newer).toString(), shadowOf(favorite).getResultIntent().getStringExtra("FilePath"));
        assertTrue(favorite.isFinishing());

        find(tip, Button.class, null).get(0).performClick();
        Favorite again = Robolectric.buildActivity(Favorite.class).setup().get();
        assertFalse(find(again.getWindow().getDecorView(), ShowcaseView.class, null).get(0).isShown());
    }

    @Test
    public void sharesTheSelectedFavourites() throws Exception {
        favoritesOnDisk();
        Favorite favorite = selectFirstAndLast();
        clickAction(favorite, R.string.share);
        Intent share = shadowOf(favorite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(Arrays.asList(Uri.fromFile(older), Uri.fromFile(broken)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void discardsTheSelectedFavourites() throws Exception {
        favoritesOnDisk();
        Favorite favorite = selectFirstAndLast();
        clickAction(favorite, R.string.discard);
        assertFalse(broken.exists());
        assertFalse(older.exists());
        assertEquals(Arrays.asList(Uri.fromFile(newer).toString()), items(grid(favorite)));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(Arrays.asList(broken.getPath(), older.getPath())));
        assertTrue(MainActivity.toBeScanned.isEmpty());
        assertEquals(1, items(grid(Robolectric.buildActivity(Favorite.class).setup().get())).size());
    }

    @Test
    public void turnsContentUrisIntoPaths() throws Exception {
        favoritesOnDisk();
        Context context = RuntimeEnvironment.getApplication();
        String id = mediaId(newer);
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + id);
        Uri item = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));
        assertEquals(newer.getPath(), RealPathUtil.getRealPathFromURI_API19(context, document));
        assertEquals(newer.getPath(), RealPathUtil.getRealPathFromURI_API11to18(context, item));
        assertEquals(newer.getPath(), RealPathUtil.getRealPathFromURI_BelowAPI11(context, item));
        assertEquals("", RealPathUtil.getRealPathFromURI_API19(context,
                Uri.parse("content://com.android.providers.media.documents/document/image%3A999999")));
    }

    @Test
    public void marksACopyWithCentredText() {
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Bitmap marked = SaveFinalImageAsync.mark(photo);
        assertNotSame(photo, marked);
        assertEquals(Color.WHITE, photo.getPixel(200, 100));
        int left = 400, right = 0, top = 200, bottom = 0;
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 200; y++)
                if (marked.getPixel(x, y) != Color.WHITE) {
                    assertTrue(Color.red(marked.getPixel(x, y)) > Color.green(marked.getPixel(x, y)));
                    left = Math.min(left, x); right = Math.max(right, x);
                    top = Math.min(top, y); bottom = Math.max(bottom, y);
                }
        assertEquals(200, (left + right) / 2f, 12);
        assertEquals(100, (top + bottom) / 2f, 25);
        assertTrue(right - left > 300);
    }
}
