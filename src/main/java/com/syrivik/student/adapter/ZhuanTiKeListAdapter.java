/*
 * Feeds a ListView with topic-course rows. getView reuses row views through a ViewHolder kept as
 * the view tag, reads the item at the given position once, loads the teacher photo with Glide and
 * formats price, buyer count and rating into the text views.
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
import com.syrivik.student.model.ZhuantiKeListResult;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ZhuanTiKeListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ZhuantiKeListResult.ResultBean> listdata;
    private Context mContext;

    public ZhuanTiKeListAdapter(Context context, List<ZhuantiKeListResult.ResultBean> listdata) {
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
        // Position is used as the id, so an id follows the slot, not the course.
        return i;
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Inflation and view lookup happen only for new rows; recycled rows reuse the holder
            // stored in their tag.
            view = inflater.inflate(R.layout.item_zhuantike_list, null, false);
            holder = new ViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Reading the item once keeps every field of the row from the same entry.
        ZhuantiKeListResult.ResultBean oneData = listdata.get(position);
        holder.class_tag_tv.setText(oneData.getSubjectTag());
        holder.class_title_tv.setText(oneData.getTitle());
        holder.time_dec_tv.setText(oneData.getTimeDesc());
        // The default avatar stays visible until the photo arrives; dontAnimate avoids a fade when
        // a recycled row gets a new image.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.mipmap.default_avatar).dontAnimate();
        Glide.with(mContext).load(oneData.getTeacherPhoto())
                .apply(requestOptions)
                .into(holder.head_view_imge);
        holder.teacher_name_tv.setText(oneData.getTeacherNick());
        // %s accepts any value type, so a price of 99 shows as "￥99".
        holder.money_tv.setText(String.format("￥%s", oneData.getPrice()));
        // A count of 12 shows as "12人购买".
        holder.buy_sum_tv.setText(String.format("%s人购买", oneData.getSeiled()));
        // The rating is appended after the prefix, so "98%" shows as "好评率98%".
        holder.comment_tv.setText(String.format("好评率%s", oneData.getFeedbackRate()));

        return view;
    }

    class ViewHolder {
        @BindView(R.id.class_tag_tv)
        TextView class_tag_tv;
        @BindView(R.id.class_title_tv)
        TextView class_title_tv;
        @BindView(R.id.time_dec_tv)
        TextView time_dec_tv;
        @BindView(R.id.head_view_imge)
        CircleImageView head_view_imge;
        @BindView(R.id.teacher_name_tv)
        TextView teacher_name_tv;
        @BindView(R.id.comment_tv)
        TextView comment_tv;
        @BindView(R.id.money_tv)
        TextView money_tv;
        @BindView(R.id.buy_sum_tv)
        TextView buy_sum_tv;

        /**
         * Binding goes through the generated ZhuanTiKeListAdapter$ViewHolder_ViewBinding, which
         * fills every annotated field.
         */
        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

}
