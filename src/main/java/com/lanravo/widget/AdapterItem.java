package com.lanravo.widget;

import android.os.Parcelable;

/**
 * An item of an {@link AbstractStateSavingAdapter}: parcelable so the adapter can save it to a Bundle,
 * and typed so the adapter can pick its view holder.
 */
public interface AdapterItem extends Parcelable {
    /**
     * Each item kind needs its own value, because the adapter picks the holder by it.
     */
    int getViewType();
}
