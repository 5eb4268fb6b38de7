/*
 * Fills course rows from a list of course beans: title, time description and teacher name as text,
 * and the teacher's head image loaded by Glide into a circular image view. Rows are reused when
 * the list view passes one back, and every field is set again each time. The context is kept so
 * that each Glide load is tied to it.
 */
package com.syrivik.student.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.syrivik.student.R;
import com.syrivik.student.model.MyCourseListResult;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Row adapter of the course list (NoComplateClassFragment): title, time, teacher.
 */
public class MyClassesListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<MyCourseListResult.ResultBean> listdata;
    private Context mContext;

    public MyClassesListAdapter(Context context, List<MyCourseListResult.ResultBean> listdata) {
        this.inflater = LayoutInflater.from(context);
        this.listdata = listdata;
        this.mContext = context;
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
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_my_class_list, viewGroup, false);
        }
        MyCourseListResult.ResultBean oneData = listdata.get(position);
        ((TextView) view.findViewById(R.id.class_title_tv)).setText(oneData.getTitle());
        ((TextView) view.findViewById(R.id.time_dec_tv)).setText(oneData.getTimeDesc());
        ((TextView) view.findViewById(R.id.teacher_name_tv)).setText(oneData.getTeacherNick());
        // New options are built for each row: default_avatar shows until the image arrives, and
        // dontAnimate turns off Glide's fade when the image appears.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.mipmap.default_avatar).dontAnimate();
        // into() on a recycled image view replaces the request made earlier for that view, so a
        // reused row does not end up with the previous teacher's image.
        Glide.with(mContext).load(oneData.getTeacherHead())
                .apply(requestOptions)
                .into((CircleImageView) view.findViewById(R.id.head_view_imge));
        return view;
    }
}
