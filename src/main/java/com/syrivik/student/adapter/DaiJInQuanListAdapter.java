/*
 * Fills voucher rows in a list view from a list of result beans. Each row is inflated from
 * item_daijinquan_list only when the list view has no recycled view to pass in. The list is kept
 * by reference, so changes made by the caller show after notifyDataSetChanged; getCount needs the
 * list to be non-null.
 */
package com.syrivik.student.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrivik.student.R;
import com.syrivik.student.model.DaiJinQuanListResult;

import java.util.List;

/**
 * Row adapter of the voucher list (DaiJinQuanActivity): amount, title, condition, validity.
 */
public class DaiJInQuanListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<DaiJinQuanListResult.ResultBean> listdata;

    public DaiJInQuanListAdapter(Context context, List<DaiJinQuanListResult.ResultBean> listdata) {
        this.inflater = LayoutInflater.from(context);
        this.listdata = listdata;
    }

    @Override
    public int getCount() {
        return listdata.size();
    }

    @Override
    public Object getItem(int i) {
        return listdata.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_daijinquan_list, viewGroup, false);
        }
        // All four text views are set on every call, so a recycled row keeps no old text. For
        // example, money 20 shows as ￥20, and the start and end times are joined as start - end.
        DaiJinQuanListResult.ResultBean oneData = listdata.get(position);
        ((TextView) view.findViewById(R.id.money_tv)).setText(String.format("￥%s", oneData.getMoney()));
        ((TextView) view.findViewById(R.id.title_tv)).setText(oneData.getTitle());
        ((TextView) view.findViewById(R.id.condition_tv)).setText(oneData.getCondition());
        ((TextView) view.findViewById(R.id.time_tv)).setText(String.format("%s - %s", oneData.getStartTime(), oneData.getEndTime()));
        return view;
    }
}
