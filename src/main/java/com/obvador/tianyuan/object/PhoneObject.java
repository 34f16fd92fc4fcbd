/*
 * Holds one contact: a first character, a name and a list of phone numbers. It implements
 * Parcelable so it can be passed in a Parcel. writeToParcel and the Parcel constructor must handle
 * the three fields in the same order. CREATOR sends unparceling through that constructor.
 */
package com.obvador.tianyuan.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PhoneObject implements Parcelable {
	String firstChar;
	String contName;
	List<String> contPhone;

	/**
	 * Android requires this static CREATOR to rebuild instances. createFromParcel delegates to the
	 * Parcel constructor, and newArray returns an array of nulls with the requested length.
	 */
	public static final Parcelable.Creator<PhoneObject> CREATOR = new Creator<PhoneObject>() {

		@Override
		public PhoneObject[] newArray(int size) {
			return new PhoneObject[size];
		}

		@Override
		public PhoneObject createFromParcel(Parcel source) {
			return new PhoneObject(source);
		}
	};

	public PhoneObject() {
	}

	public PhoneObject(String firstChar, String contName, List<String> contPhone) {
		super();
		this.firstChar = firstChar;
		this.contName = contName;
		this.contPhone = contPhone;
	}

	public String getFirstChar() {
		return firstChar;
	}

	public void setFirstChar(String firstChar) {
		this.firstChar = firstChar;
	}

	public PhoneObject(Parcel source) {
		// Read in the same order as writeToParcel writes
		this.firstChar = source.readString();
		this.contName = source.readString();
		// Pairs with writeStringList below, so a null list that was written comes back as null
		// rather than as an empty list.
		this.contPhone = source.createStringArrayList();
	}

	public String getContName() {
		return contName;
	}

	public void setContName(String contName) {
		this.contName = contName;
	}

	public List<String> getContPhone() {
		return contPhone;
	}

	public void setContPhone(List<String> contPhone) {
		this.contPhone = contPhone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(firstChar);
		dest.writeString(contName);
		dest.writeStringList(contPhone);
	}
}
