package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.Lanravo;

import java.math.BigDecimal;

/**
 * One participant of a match: the user behind it and the score and state reported for it.
 */
public class Player implements Parcelable {

    private String id;
    private String userId;
    private String username;
    private BigDecimal score;
    private String state;

    public static Player createFromReadableMap(ReadableMap map) {
        return ReadableMapJson.fromReadableMap(map, Player.class);
    }

    public String getId() {
        return id;
    }

    String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "Player{id=" + id + ", userId=" + userId + ", username=" + username
                + ", score=" + score + ", state=" + state + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Lanravo.GSON.toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            return Lanravo.GSON.fromJson(in.readString(), Player.class);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };
}
