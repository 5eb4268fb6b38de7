/*
 * Single-method callback pairing a data item with a typed view holder.
 */
package com.syrivik.student.widet.recycler;

public interface AdapterCallback<Data> {


    /**
     * Holder shares the interface's Data type parameter.
     */
    void update(Data data,RecyclerAdapter.ViewHolder<Data> holder);

}
