/*
 * Shows a string array as one TextView per row. setList only swaps the array, so the caller must
 * call notifyDataSetChanged before the list redraws. A null array shows as an empty list, but
 * getItem and getView still need a valid index into a non-null array.
 */
package com.syrivik.student.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrivik.student.R;

/**
 * Row adapter of the dropdown lists (lv_right) of the one-to-one and topic course screens; setList
 * swaps the options shown.
 */
public class FliterListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] list;

    public FliterListAdapter(Context context, String[] list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    public void setList(String[] list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.length;
    }

    @Override
    public Object getItem(int i) {
        return list[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // The root of item_fliter_list must itself be a TextView, because the row view is cast to
        // TextView when its text is set.
        if (view == null) {
            view = inflater.inflate(R.layout.item_fliter_list, viewGroup, false);
        }
        ((TextView) view).setText(list[position]);
        return view;
    }
}
