/*
 * Holds one delivery address and writes its eight fields to a Parcel and reads them back, so it
 * can travel between pages in a Bundle.
 */
package com.obvador.tianyuan.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 收货地址，可通过Bundle在页面间传递
 */
public class AddressObject implements Parcelable {
	public int id;
	String consignee;
	String mobile;
	String province;
	String city;
	String district;
	String address;
	/**
	 * Kept as an int, read and written with readInt and writeInt.
	 */
	int is_default;
	/** 列表中的选中状态，只用于界面，不打包 */
	public boolean selected;

	/**
	 * Parcelable requires this static CREATOR, which builds objects through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<AddressObject> CREATOR = new Creator<AddressObject>() {

		@Override
		public AddressObject[] newArray(int size) {
			return new AddressObject[size];
		}

		@Override
		public AddressObject createFromParcel(Parcel source) {
			return new AddressObject(source);
		}
	};

	public AddressObject(int id, String consignee, String mobile, String province, String city,
			String district, String address, int is_default) {
		this.id = id;
		this.consignee = consignee;
		this.mobile = mobile;
		this.province = province;
		this.city = city;
		this.district = district;
		this.address = address;
		this.is_default = is_default;
	}

	/**
	 * selected is not read, so an address rebuilt from a Parcel starts unselected.
	 */
	public AddressObject(Parcel source) {
		// Read in the same order as writeToParcel writes
		this.id = source.readInt();
		this.consignee = source.readString();
		this.mobile = source.readString();
		this.province = source.readString();
		this.city = source.readString();
		this.district = source.readString();
		this.address = source.readString();
		this.is_default = source.readInt();
	}

	public int getId() {
		return id;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getIs_default() {
		return is_default;
	}

	public void setIs_default(int is_default) {
		this.is_default = is_default;
	}

	/**
	 * No file descriptors are written, so no content flags.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the order the Parcel constructor reads; changing one
		// requires changing the other.
		dest.writeInt(id);
		dest.writeString(consignee);
		dest.writeString(mobile);
		dest.writeString(province);
		dest.writeString(city);
		dest.writeString(district);
		dest.writeString(address);
		dest.writeInt(is_default);
	}
}
