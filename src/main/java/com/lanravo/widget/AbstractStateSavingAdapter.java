package com.lanravo.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A base class for {@link RecyclerView.Adapter}s that can add multiple {@link AdapterItem}s and save them to a {@link Bundle}.
 *
 * @param <T>  the type of {@link AdapterItem} held by the adapter.
 */
public abstract class AbstractStateSavingAdapter<T extends AdapterItem, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final String CONTENTS = "adapter_contents";

    /**
     * Subclasses change the list directly; the methods shown here never call notifyDataSetChanged,
     * so callers must notify after changes.
     */
    protected final ArrayList<T> mItems = new ArrayList<>();

    public AbstractStateSavingAdapter() {
    }

    public AbstractStateSavingAdapter(@NonNull Bundle savedState) {
        // getParcelableArrayList returns null when the key is absent, and addAll(null) throws, so
        // this constructor needs a Bundle written by onSaveInstanceState.
        mItems.addAll(savedState.<T>getParcelableArrayList(CONTENTS));
    }

    public AbstractStateSavingAdapter(@NonNull Collection<? extends T> items) {
        mItems.addAll(items);
    }

    public void addAll(@NonNull Collection<? extends T> items) {
        // Items are appended without notifying observers; a RecyclerView already bound will not
        // redraw until notified.
        mItems.addAll(items);
    }

    /**
     * Save the current contents of the adapter to the provided {@code Bundle}.
     *
     * @param outState the {@code Bundle} the contents are written to.
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the live list itself under the key; items must be Parcelable for the Bundle to be
        // written.
        outState.putParcelableArrayList(CONTENTS, mItems);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View types come from each item, so onCreateViewHolder must handle every value the items
        // return.
        return mItems.get(position).getViewType();
    }

    /**
     * Inflate a layout with the given layout resource ID, using the specified {@link ViewGroup} for its layout parameters without attaching it.
     *
     * @param parent the {@code ViewGroup} that control this layout.
     * @param layout the ID of the layout that should be created.
     * @return the inflated layout, not attached to {@code parent}.
     */
    public View inflate(ViewGroup parent, @LayoutRes int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }
}
