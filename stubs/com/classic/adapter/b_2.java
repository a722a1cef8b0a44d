/*
 * Stand-in for the outside RecyclerView adapter library (com.classic.adapter), which no registry
 * serves. Written from this project's callers, under the names they use.
 */
package com.classic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class b_2<T> extends RecyclerView.Adapter<a_2> {

    protected final Context c_4;
    private final int layoutId;
    private final List<T> items = new ArrayList<>();

    public b_2(Context context, int layoutId, List<T> data) {
        this.c_4 = context;
        this.layoutId = layoutId;
        if (data != null) {
            items.addAll(data);
        }
    }

    public abstract void onUpdate(a_2 holder, T item, int position);

    /**
     * Replaces all items and refreshes the list.
     */
    public void w(List<T> data) {
        List<T> copy = data == null ? new ArrayList<T>() : new ArrayList<>(data);
        items.clear();
        items.addAll(copy);
        notifyDataSetChanged();
    }

    @Override
    public a_2 onCreateViewHolder(ViewGroup parent, int viewType) {
        return new a_2(LayoutInflater.from(c_4).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(a_2 holder, int position) {
        onUpdate(holder, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
