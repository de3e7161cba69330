/*
 * Shows a grid of every MediaStore image whose stored path contains /SigNoteFavorite/, newest
 * first, and hands the tapped image back to the caller. loadMore fills items from a MediaStore
 * cursor, and then a FavoriteAdapter is built over that same list. Because the list is shared,
 * deletions made by the adapter also change what onItemClick reads. The cursor stays open for the
 * activity's life and is closed in onDestroy.
 */
package com.torriro.signote1;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;

public class Favorite extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public static final String TAG = "Favorite.class";
    private FavoriteAdapter adapter;
    private ArrayList<String> items;

    Cursor mediaCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ion.getDefault(this).configure().setLogging("ion-sample", Log.DEBUG);
        setContentView(R.layout.activity_gallery);

        items = new ArrayList<String>();
        // The list is filled before the adapter is built, so the first layout already has every
        // row.
        loadMore();
        rebuildList(savedInstanceState);

        // singleShot keeps this editing hint from appearing again once it has been shown under
        // shot id 12.
        new ShowcaseView.Builder(this)
                .setContentTitle(getString(R.string.press_edit))
                .hideOnTouchOutside()
                .setStyle(R.style.CustomShowcaseThemeTips)
                .singleShot(12)
                .build();
    }

    @Override
    protected void onDestroy() {
        if (mediaCursor != null) mediaCursor.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.favorite, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_edit) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private GridView getGridView() {
        GridView view = (GridView) findViewById(android.R.id.list);
        // The column count is twice the screen width in whole inches. For example, 1080 px at 420
        // dpi is 2 inches after integer division, giving 4 columns.
        view.setNumColumns(2*(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().densityDpi));
        return view;
    }

    private void rebuildList(Bundle savedInstanceState) {
        adapter = new FavoriteAdapter(savedInstanceState, items);
        adapter.setOnItemClickListener(this);
        adapter.setAdapterView(getGridView());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


        // The position indexes items directly because the adapter shares this list. The chosen
        // string, either a file URI or a bare path, goes back as the FilePath extra.
        String filepath = items.get(position);
        Intent intent = new Intent();
        intent.putExtra("FilePath", filepath);
        setResult(RESULT_OK, intent);
        finish();

    }

    public void loadMore() {


        // The query runs only once. Later calls keep reading the same cursor, so each row is added
        // at most once.
        if(mediaCursor==null){
            Uri allImagesuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            String folder = "/SigNoteFavorite/";
            // Percent signs on both sides let LIKE match the folder anywhere in the path.
            String like_pattern = "%"+folder+"%";
            mediaCursor = getContentResolver().query(allImagesuri, projection,
                    MediaStore.Images.Media.DATA + " like ? ", new String[] {like_pattern},
                    MediaStore.Images.Media._ID+" DESC");
        }

        while (mediaCursor.moveToNext()) {
            //This is how you can get the path
            String path = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            File filepath = new File(path);
            // Files present on disk are stored as file URI strings, while paths that no longer
            // exist stay as plain paths.
            if(filepath.exists()){
                items.add(Uri.fromFile(filepath).toString());
            }
            else
                items.add(path);
        }
    }

}
