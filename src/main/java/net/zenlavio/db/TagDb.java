/*
 * Holds one tag row's id and text and can be passed inside a Parcel. writeToParcel and the Parcel
 * constructor must keep the same order, id then tag, or a read fills the wrong fields.
 */
package net.zenlavio.db;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag row. A new tag has id -1 until it is stored.
 */
public class TagDb implements Parcelable {

	public long id = -1;
	public String tag;

	/**
	 * Android finds this static CREATOR field by name to rebuild TagDb objects from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public TagDb createFromParcel(Parcel in) {
			return new TagDb(in);
		}

		public TagDb[] newArray(int size) {
			return new TagDb[size];
		}
	};

	public TagDb() {
	}

	public TagDb(String tag) {
		this.tag = tag;
	}

	public TagDb(Parcel parcel) {
		id = parcel.readLong();
		tag = parcel.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(tag);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
