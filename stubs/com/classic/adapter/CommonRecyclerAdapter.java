/*
 * Stand-in for the outside RecyclerView adapter library (com.classic.adapter), which no registry
 * serves. Written from this project's callers.
 */
package com.classic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonRecyclerAdapter<T> extends RecyclerView.Adapter<BaseAdapterHelper> {

    protected final Context context;
    private final int layoutId;
    private final List<T> items = new ArrayList<>();

    public CommonRecyclerAdapter(Context context, int layoutId, List<T> data) {
        this.context = context;
        this.layoutId = layoutId;
        if (data != null) {
            items.addAll(data);
        }
    }

    public abstract void onUpdate(BaseAdapterHelper holder, T item, int position);

    /**
     * Replaces all items and refreshes the list.
     */
    public void replaceAll(List<T> data) {
        List<T> copy = data == null ? new ArrayList<T>() : new ArrayList<>(data);
        items.clear();
        items.addAll(copy);
        notifyDataSetChanged();
    }

    @Override
    public BaseAdapterHelper onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseAdapterHelper(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseAdapterHelper holder, int position) {
        onUpdate(holder, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
