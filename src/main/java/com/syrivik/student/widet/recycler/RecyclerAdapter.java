/*
 * A RecyclerView adapter over its own list whose view type doubles as a layout id. getItemViewType
 * asks the subclass for the layout, onCreateViewHolder inflates that id, and the holder is stored
 * in the row's tag. The adapter itself is the one click listener for all rows and finds each row's
 * holder, and the data last bound to it, through that tag.
 */
package com.syrivik.student.widet.recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView adapter whose view type is the row's layout id: subclasses give the layout of a row
 * (getItemViewType(position, data)) and the holder for it; a click on a row goes to the listener
 * with the row's data.
 */
public abstract class RecyclerAdapter<Data> extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder<Data>>
        implements View.OnClickListener {

    /**
     * Owned by the adapter: add and replace copy elements in, so adding to or removing from the
     * caller's collection later changes nothing here.
     */
    private final List<Data> mDataList = new ArrayList<>();
    private AdapterListener<Data> mListener;

    @Override
    public int getItemViewType(int position) {
        return getItemViewType(position, mDataList.get(position));
    }

    /**
     * @return the layout id of the row
     */
    protected abstract int getItemViewType(int position, Data data);

    @NonNull
    @Override
    public ViewHolder<Data> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is inflated as a layout, so any value from getItemViewType other than a layout
        // id fails here.
        View root = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        ViewHolder<Data> holder = onCreateViewHolder(root, viewType);
        root.setTag(holder);
        root.setOnClickListener(this);
        return holder;
    }

    protected abstract ViewHolder<Data> onCreateViewHolder(View root, int viewType);

    @Override
    public void onBindViewHolder(@NonNull ViewHolder<Data> holder, int position) {
        holder.bind(mDataList.get(position));
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Appends rows (load more).
     */
    public void add(Collection<Data> dataList) {
        // Null or empty input is ignored. With 10 rows, adding 5 reports positions 10 to 14 as
        // inserted.
        if (dataList != null && dataList.size() > 0) {
            int start = mDataList.size();
            mDataList.addAll(dataList);
            notifyItemRangeInserted(start, dataList.size());
        }
    }

    /**
     * Replaces all rows (refresh).
     */
    public void replace(Collection<Data> dataList) {
        mDataList.clear();
        if (dataList != null) {
            mDataList.addAll(dataList);
        }
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
        ViewHolder<Data> holder = (ViewHolder<Data>) v.getTag();
        // No listener, or a view without a holder tag, gives no callback.
        if (mListener != null && holder != null) {
            mListener.onItemClick(holder, holder.mData);
        }
    }

    public void setListener(AdapterListener<Data> listener) {
        this.mListener = listener;
    }

    public interface AdapterListener<Data> {
        void onItemClick(ViewHolder<?> holder, Data data);
    }

    public static abstract class AdapterListenerImpl<Data> implements AdapterListener<Data> {
        @Override
        public void onItemClick(ViewHolder<?> holder, Data data) {
        }
    }

    public static abstract class ViewHolder<Data> extends RecyclerView.ViewHolder {

        protected Data mData;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        void bind(Data data) {
            // mData is set before onBind, so a click reports the data from the latest bind of that
            // row.
            this.mData = data;
            onBind(data);
        }

        protected abstract void onBind(Data data);
    }
}
