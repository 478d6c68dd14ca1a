/*
 * Holds a user account, built either from a React Native ReadableMap with snake_case keys or
 * restored from an Android Parcel, with Gson @Expose marking the fields it serializes. The map
 * constructor replaces missing or null keys with defaults, while the parcel path keeps nulls as
 * they were. writeToParcel and the Parcel constructor must handle fields in the same order,
 * putting a marker byte before each nullable value. The nested TicketzInfo keeps its own five
 * numbers and travels inside a User through writeValue and readValue. Getters for the boxed
 * numbers and flags return 0 or false in place of null.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;
import com.lanravo.util.ReadableMapUtils;

public class User implements Parcelable {

	@Expose
	private String id;

	@Expose
	private String username;

	@Expose
	private boolean canUpdateUsername;

	/**
	 * The boxed balances and count stay null on a User made by the no-arg constructor or
	 * updateEmail; their getters then return 0, and writeToParcel writes a single 0 byte instead
	 * of the value.
	 */
	@Expose
	private Double cashBalance;

	@Expose
	private Double bonusBalance;

	@Expose
	private Long zBalance;

	@Expose
	private String avatarUrl;

	@Expose
	private String flagUrl;

	@Expose
	private String email;

	@Expose
	private Integer unreadSupportMessageCount;

	/**
	 * In a parcel these Boolean flags take three states: 2 for null, 1 for true, 0 for false.
	 */
	@Expose
	private Boolean emailVerified;

	@Expose
	private Boolean showSupportMessages;

	@Expose
	private TicketzInfo ticketz;

	/**
	 * Has no nullable fields, so its parcel form is just the five values in a fixed order.
	 */
	public static class TicketzInfo implements Parcelable {
		@Expose
		private long balance;

		@Expose
		private double multiplier;

		@Expose
		private double nextMultiplier;

		@Expose
		private long progress;

		@Expose
		private long goal;

		/**
		 * Must read in the order writeToParcel writes (long, double, double, long, long). Changing
		 * one side alone would shift every later value.
		 */
		protected TicketzInfo(Parcel in) {
			balance = in.readLong();
			multiplier = in.readDouble();
			nextMultiplier = in.readDouble();
			progress = in.readLong();
			goal = in.readLong();
		}

		protected TicketzInfo(ReadableMap map) {
			// balance goes through getDouble and is cast to long, so 12.9 becomes 12. Any absent
			// or null key gives 0.
			balance = map.hasKey("balance") && !map.isNull("balance") ? (long) map.getDouble("balance") : 0;
			multiplier = map.hasKey("multiplier") && !map.isNull("multiplier") ? map.getDouble("multiplier") : 0;
			nextMultiplier = map.hasKey("next_multiplier") && !map.isNull("next_multiplier") ? map.getDouble("next_multiplier") : 0;
			// progress and goal use getInt and are widened to long, unlike balance, which is read
			// as a double.
			progress = map.hasKey("progress") && !map.isNull("progress") ? map.getInt("progress") : 0;
			goal = map.hasKey("goal") && !map.isNull("goal") ? map.getInt("goal") : 0;
		}

		public long getBalance() {
			return balance;
		}

		public double getMultiplier() {
			return multiplier;
		}

		public double getNextMultiplier() {
			return nextMultiplier;
		}

		public long getProgress() {
			return progress;
		}

		public long getGoal() {
			return goal;
		}

		public static final Creator<TicketzInfo> CREATOR = new Creator<TicketzInfo>() {
			@Override
			public TicketzInfo createFromParcel(Parcel in) {
				return new TicketzInfo(in);
			}

			@Override
			public TicketzInfo[] newArray(int size) {
				return new TicketzInfo[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(balance);
			dest.writeDouble(multiplier);
			dest.writeDouble(nextMultiplier);
			dest.writeLong(progress);
			dest.writeLong(goal);
		}
  }

	public User() {}
	
	/**
	 * Only email is set. Every other field keeps its Java default, so the numeric getters return
	 * 0, the flags return false, and getTicketzInfo returns null.
	 */
	public static User updateEmail(String email) {
		User user = new User();
		user.email = email;
		return user;
	}

	/**
	 * Nullable numbers come after a presence byte: 0 means null, and any other value means the
	 * number follows.
	 */
	protected User(Parcel in) {
		this.id = in.readString();
		this.username = in.readString();
		this.canUpdateUsername = in.readByte() != 0;
		this.avatarUrl = in.readString();
		this.flagUrl = in.readString();
		this.email = in.readString();
		this.cashBalance = in.readByte() == 0 ? null : in.readDouble();
		this.bonusBalance = in.readByte() == 0 ? null : in.readDouble();
		this.zBalance = in.readByte() == 0 ? null : in.readLong();
		this.unreadSupportMessageCount = in.readByte() == 0 ? null : in.readInt();
		// For example, byte 2 gives null, 1 gives true and 0 gives false.
		byte emailVerifiedVal = in.readByte();
		this.emailVerified = emailVerifiedVal == 2 ? null : emailVerifiedVal != 0;
		byte showSupportMessagesVal = in.readByte();
		this.showSupportMessages = showSupportMessagesVal == 2 ? null : showSupportMessagesVal != 0;
		// The class loader lets readValue find TicketzInfo's CREATOR. If writeToParcel wrote null,
		// this gives null.
		this.ticketz = (TicketzInfo) in.readValue(TicketzInfo.class.getClassLoader());
	}

	/**
	 * Missing or null keys become "" for strings, 0 for numbers, false for flags and null for
	 * ticketz, so the boxed fields here are never null.
	 */
	protected User(ReadableMap map) {
		this.id = ReadableMapUtils.getLongString(map, "id", "");
		this.username = map.hasKey("username") && !map.isNull("username") ? map.getString("username") : "";
		this.canUpdateUsername = map.hasKey("can_update_username") && !map.isNull("can_update_username") && map.getBoolean("can_update_username");
		this.avatarUrl = map.hasKey("avatar_url") && !map.isNull("avatar_url") ? map.getString("avatar_url") : "";
		this.flagUrl = map.hasKey("flag_url") && !map.isNull("flag_url") ? map.getString("flag_url") : "";
		this.email = map.hasKey("email") && !map.isNull("email") ? map.getString("email") : "";
		this.cashBalance = map.hasKey("cash_balance") && !map.isNull("cash_balance") ? map.getDouble("cash_balance") : 0d;
		this.bonusBalance = map.hasKey("bonus_balance") && !map.isNull("bonus_balance") ? map.getDouble("bonus_balance") : 0d;
		// The value is read as a double and truncated to long, so 7.5 gives 7.
		this.zBalance = map.hasKey("z_balance") && !map.isNull("z_balance") ? (long) map.getDouble("z_balance") : 0;
		this.unreadSupportMessageCount = map.hasKey("unread_support_message_count") && !map.isNull("unread_support_message_count") ? map.getInt("unread_support_message_count") : 0;
		// This always yields true or false and never null, so the null state of 2 in a parcel only
		// applies to Users that were not built from a map.
		this.emailVerified = map.hasKey("email_verified") && !map.isNull("email_verified") && map.getBoolean("email_verified");
		this.showSupportMessages = map.hasKey("show_support_messages") && !map.isNull("show_support_messages") && map.getBoolean("show_support_messages");
		this.ticketz = map.hasKey("ticketz") && !map.isNull("ticketz") ? new TicketzInfo(map.getMap("ticketz")) : null;
	}

	/**
	 * Returns null for null input instead of building an empty User.
	 */
	public static User createFromReadableMap(ReadableMap in) {
		if (in == null) {
			return null;
		} else {
			return new User(in);
		}
	}
	
	public String getId() {
		return id;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	public boolean getCanUpdateUsername() {
		return canUpdateUsername;
	}

	public double getCashBalance() {
		return this.cashBalance == null ? 0 : this.cashBalance;
	}

	public void setCashBalance(double cashBalance) {
		this.cashBalance = cashBalance;
	}

	public double getBonusBalance() {
		return this.bonusBalance == null ? 0 : this.bonusBalance;
	}

	public long getZBalance() {
		return this.zBalance == null ? 0 : this.zBalance;
	}

	public int getUnreadSupportMessageCount() {
		return this.unreadSupportMessageCount == null ? 0 : this.unreadSupportMessageCount;
	}
	
	public void setZBalance(long zBalance) {
		this.zBalance = zBalance;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getFlagUrl() {
		return this.flagUrl;
	}

	public String getEmail() {
		return this.email;
	}

	public boolean isEmailVerified() {
		return this.emailVerified != null && this.emailVerified;
	}

	public boolean shouldShowSupportMessages() {
		return this.showSupportMessages == null ? false : this.showSupportMessages;
	}

	public TicketzInfo getTicketzInfo() {
		return this.ticketz;
	}

	/**
	 * Leaves out the URLs, canUpdateUsername, showSupportMessages, the unread count and ticketz.
	 */
	@Override
	public String toString() {
		return "User{" +
			"id=" + id + "," +
			"username=" + username + "," +
			"cashBalance=" + cashBalance + "," +
			"bonusBalance=" + bonusBalance + "," +
			"zBalance=" + zBalance + "," +
			"email=" + email + "," +
			"emailVerified=" + emailVerified +
		"}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order of writes here defines the parcel layout that User(Parcel) reads back step by
	 * step.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.username);
		dest.writeByte((byte) (this.canUpdateUsername ? 1 : 0));
		dest.writeString(this.avatarUrl);
		dest.writeString(this.flagUrl);
		dest.writeString(this.email);
		// Writes 0 alone for null. Otherwise it writes 1 and then the double, which is the branch
		// the constructor checks before it reads.
		if (this.cashBalance == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeDouble(this.cashBalance);
		}
		if (this.bonusBalance == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeDouble(this.bonusBalance);
		}
		if (this.zBalance == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(this.zBalance);
		}
		if (this.unreadSupportMessageCount == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeInt(this.unreadSupportMessageCount);
		}
		// Null is stored as 2 so it stays distinct from false (0) and true (1).
		if (this.emailVerified == null) {
			dest.writeByte((byte) 2);
		} else {
			dest.writeByte((byte) (this.emailVerified ? 1 : 0));
		}
		if (this.showSupportMessages == null) {
			dest.writeByte((byte) 2);
		} else {
			dest.writeByte((byte) (this.showSupportMessages ? 1 : 0));
		}
		// writeValue accepts null and Parcelable objects, so a User with no ticketz still
		// round-trips.
		dest.writeValue(this.ticketz);
	}

	public static final Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
