package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.Lanravo;

import java.lang.reflect.Array;

/**
 * A model that travels in a Parcel as the same JSON the server sends, so nested lists travel with it.
 */
abstract class JsonParcelable implements Parcelable {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object goes as JSON through Lanravo.GSON, and createFromParcel reads it back
        // with the same instance.
        dest.writeString(Lanravo.GSON.toJson(this));
    }

    @Override
    public int describeContents() {
        // Nothing in the JSON string holds a file descriptor.
        return 0;
    }

    /**
     * Each subclass declares CREATOR = creator(its own class), which fixes the class the JSON is
     * read into.
     */
    static <T> Creator<T> creator(final Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                return Lanravo.GSON.fromJson(in.readString(), type);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
