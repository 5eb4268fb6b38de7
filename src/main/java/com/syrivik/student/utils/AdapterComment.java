/*
 * Binds chat-room comments to item_comment rows, setting name and content and choosing the name
 * color from the comment's teacher id. addComment appends to the list and refreshes every row.
 */
package com.syrivik.student.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.syrivik.student.R;
import com.syrivik.student.model.card.CommentCard;

import java.util.List;

/**
 * 聊天室评论列表，老师的昵称另用一种颜色
 */
public class AdapterComment extends BaseAdapter {
    private final Context context;
    private final List<CommentCard> comments;

    public AdapterComment(Context context, List<CommentCard> comments) {
        this.context = context;
        // The adapter keeps the caller's list itself, so addComment also grows that list, and
        // outside changes to it appear on the next refresh.
        this.comments = comments;
    }

    public void addComment(CommentCard comment) {
        comments.add(comment);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public CommentCard getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);
        }
        CommentCard comment = comments.get(position);
        TextView name = convertView.findViewById(R.id.comment_name);
        TextView content = convertView.findViewById(R.id.comment_text);
        // A teacher id that is null, empty or "0" counts as a student: "0" gives the student
        // color, "17" the teacher color.
        boolean fromTeacher = !TextUtils.isEmpty(comment.getTeacherId()) && !"0".equals(comment.getTeacherId());
        name.setText(comment.getName());
        // The color is set on every bind, so a reused row never keeps the previous comment's
        // color.
        name.setTextColor(ContextCompat.getColor(context, fromTeacher ? R.color.live_comment_teacher : R.color.live_comment_student));
        content.setText(comment.getContent());
        return convertView;
    }
}
