/*
 * Stand-in for MultiChoiceBaseAdapter of the multichoiceadapter library, which no registry
 * serves. Written from FavoriteAdapter's calls only: a BaseAdapter over an AdapterView whose
 * long press starts an action mode with multi-selection of item ids.
 */
package com.manuelpeinado.multichoiceadapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.Set;

public abstract class MultiChoiceBaseAdapter extends BaseAdapter implements ActionMode.Callback,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private final Set<Long> checkedItems = new HashSet<>();
    private AdapterView<? super MultiChoiceBaseAdapter> adapterView;
    private AdapterView.OnItemClickListener itemClickListener;
    private ActionMode actionMode;

    /** The saved state is not kept: a new adapter starts with nothing checked. */
    public MultiChoiceBaseAdapter(Bundle savedInstanceState) {
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setAdapterView(AdapterView<? super MultiChoiceBaseAdapter> view) {
        adapterView = view;
        view.setAdapter(this);
        view.setOnItemClickListener(this);
        view.setOnItemLongClickListener(this);
    }

    public Context getContext() {
        return adapterView.getContext();
    }

    public Set<Long> getCheckedItems() {
        return new HashSet<>(checkedItems);
    }

    public void finishActionMode() {
        if (actionMode != null) actionMode.finish();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (actionMode == null) actionMode = parent.startActionMode(this);
        checkedItems.add(id);
        notifyDataSetChanged();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (actionMode == null) {
            if (itemClickListener != null) itemClickListener.onItemClick(parent, view, position, id);
            return;
        }
        if (!checkedItems.remove(id)) checkedItems.add(id);
        if (checkedItems.isEmpty()) actionMode.finish();
        notifyDataSetChanged();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        checkedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getViewImpl(position, convertView, parent);
        boolean checked = checkedItems.contains(getItemId(position));
        view.setActivated(checked);
        view.setBackgroundColor(checked ? Color.rgb(51, 181, 229) : Color.TRANSPARENT);
        return view;
    }

    protected abstract View getViewImpl(int position, View convertView, ViewGroup parent);
}
