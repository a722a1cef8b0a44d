/*
 * Stand-in for the outside adapter library's view holder (com.classic.adapter); see b_2.
 */
package com.classic.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class a_2 extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public a_2(View itemView) {
        super(itemView);
    }

    public View c(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public a_2 f(int id, View.OnClickListener listener) {
        c(id).setOnClickListener(listener);
        return this;
    }

    public a_2 g(int id, Object tag) {
        c(id).setTag(tag);
        return this;
    }

    public a_2 h(int id, CharSequence text) {
        ((TextView) c(id)).setText(text);
        return this;
    }

    public a_2 i(int id, boolean visible) {
        c(id).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }
}
