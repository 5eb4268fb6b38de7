/*
 * Feeds a ListView with rows describing one-to-one teachers. getView recycles row views through a
 * ViewHolder stored as the view tag, loads the avatar with Glide and fills every text field from
 * the item at the given position. A static classTimeType, set through setClassTimeType, chooses
 * which lesson-hour figure and label all rows show.
 */
package com.syrivik.student.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.syrivik.student.R;
import com.syrivik.student.model.OneToOneResult;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class OneToOneListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<OneToOneResult.ResultBean> listdata;
    private Context mContext;
    /**
     * Static, so one value is shared by every adapter instance; its default of 0 selects the
     * recent-course-sum branch.
     */
    private static int classTimeType;

    public OneToOneListAdapter(Context context, List<OneToOneResult.ResultBean> listdata) {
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
        // The position doubles as the id, so ids are not stable if the list changes order.
        return i;
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            // A new row and holder are made only when there is no view to recycle; the holder is
            // then kept on the view as its tag.
            view = inflater.inflate(R.layout.item_one_to_one_list, null, false);
            holder = new ViewHolder(view);

            view.setTag(holder);
        } else {
            // A recycled view already carries the holder set above, so the views are not looked up
            // again.
            holder = (ViewHolder) view.getTag();
        }
        // The placeholder shows the default avatar until the photo loads, and dontAnimate stops
        // Glide's fade-in on recycled rows.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.mipmap.default_avatar).dontAnimate();
        Glide.with(mContext).load(listdata.get(position).getHeadPhoto())
                .apply(requestOptions)
                .into(holder.avatar);
        holder.p_name_tv.setText(listdata.get(position).getNick());
        // Appends the per-lesson unit, so a price of 80 shows as "80元/课时".
        holder.money_tv.setText(listdata.get(position).getPrice() + "元/课时");
        holder.class_name_tv.setText(listdata.get(position).getSubject());
        holder.grade_tv.setText(listdata.get(position).getGrade());
        // With classTimeType 3 a row shows getPersonalTeachingHour labelled "共授课时"; any other
        // value, such as 0 or 1, shows getRecentCourseSum labelled "近期课时数".
        if (classTimeType == 3) {
            // Concatenating with a String makes the value text, so an int result is not read by
            // setText as a resource id.
            holder.shouke_time_tv.setText("" + listdata.get(position).getPersonalTeachingHour());
            holder.class_name_conment.setText("共授课时");
        } else {
            holder.shouke_time_tv.setText("" + listdata.get(position).getRecentCourseSum());
            holder.class_name_conment.setText("近期课时数");
        }

        // Every field is rewritten on each call, so a recycled row keeps nothing from the item it
        // showed before.
        holder.pingjia_tv.setText(listdata.get(position).getPersonalFeedbackRate());
        holder.p_biaoqian_tv.setText(listdata.get(position).getTagList());
        return view;
    }

    class ViewHolder {
        @BindView(R.id.p_name_tv)
        TextView p_name_tv;
        @BindView(R.id.avatar)
        CircleImageView avatar;
        @BindView(R.id.money_tv)
        TextView money_tv;
        @BindView(R.id.class_name_tv)
        TextView class_name_tv;
        @BindView(R.id.grade_tv)
        TextView grade_tv;
        @BindView(R.id.shouke_time_tv)
        TextView shouke_time_tv;
        @BindView(R.id.pingjia_tv)
        TextView pingjia_tv;
        @BindView(R.id.p_biaoqian_tv)
        TextView p_biaoqian_tv;
        @BindView(R.id.class_name_conment)
        TextView class_name_conment;

        /**
         * ButterKnife.bind fills the annotated fields through the generated
         * OneToOneListAdapter$ViewHolder_ViewBinding.
         */
        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Affects rows drawn afterwards by any instance; rows already on screen change only when
     * getView runs for them again.
     */
    public static void setClassTimeType(int type) {
        classTimeType = type;
    }

}
