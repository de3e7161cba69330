/*
 * Supplies the favorites grid with thumbnails and a multi-select action mode for sharing or
 * deleting the checked images. It works on the list passed in, which the owning activity also
 * reads. Each position doubles as the item id, so checked ids are list indices. Thumbnails are
 * loaded by Ion, resized and center-cropped to 256 by 256, with placeholder and error images.
 */
package com.torriro.signote1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;
import com.manuelpeinado.multichoiceadapter.MultiChoiceBaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class FavoriteAdapter  extends MultiChoiceBaseAdapter {

    protected static final String TAG = "FavoriteAdapter";
    private List<String> uris;

    public FavoriteAdapter(Bundle savedInstanceState, List<String> uris) {
        super(savedInstanceState);
        this.uris = uris;
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.my_action_mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_share){
            shareSelectedItems();
            return true;
        } else if (item.getItemId() == R.id.menu_discard) {
            discardSelectedItems();
            return true;
        }
        return false;
    }


    private void discardSelectedItems() {

        Set<Long> set = getCheckedItems();
        List<Long> list = new ArrayList<>(set);


        // Indices are removed from highest to lowest so that the smaller indices still to be
        // processed keep pointing at the same items. For example, with 1 and 3 checked, 3 goes
        // first and 1 still names its item.
        Collections.sort(list, Collections.reverseOrder());
        for (long i : list) {
            int j = (int)i;
            String  path = uris.get(j);
            Uri url = Uri.parse(path);
            if (MainActivity.deleteGalleryFile(path, getContext())) {
                // Deleted paths are queued, and MainActivity.scanDeleteFiles handles them once
                // after the loop.
                MainActivity.toBeScanned.add(url.getPath());
                // j is an int, so this removes by index. An entry is dropped only when its file
                // was actually deleted.
                uris.remove(j);
            }
        }
        MainActivity.scanDeleteFiles(getContext());
        finishActionMode();
    }

    private void shareSelectedItems() {

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);

        final ArrayList<Uri> arrayList = new ArrayList<Uri>();

        Set<Long> set = getCheckedItems();
        List<Long> list = new ArrayList<>(set);

        // Shared items go out in descending position order, the same order used for deletion.
        Collections.sort(list, Collections.reverseOrder());
        for (Long i : list) {
            arrayList.add(Uri.parse(uris.get(i.intValue()) ));
        }

        // All checked images go out in one multi-item send with a generic image type.
        intent.putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, arrayList);

        intent.setType("image/*");

        getContext().startActivity(intent);
        finishActionMode();
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    @Override
    public String getItem(int position) {
        return uris.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected View getViewImpl(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused, and Ion loads the new item's image into it.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.gallery_item, parent, false);
        }
        String uri = getItem(position);
        Ion.with(imageView).resize(256, 256).centerCrop().placeholder(R.drawable.ic_action_picture).error(R.drawable.error).load(uri);
        return imageView;
    }



}
