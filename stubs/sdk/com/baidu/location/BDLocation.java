package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the location service's fix. Location type 161 is a network fix with an address, 61 a
 * GPS fix, 62/63/167 failures. The no-argument fix is a network fix in Guangzhou (广东省 广州市); tests
 * may build another with the setters and hand it to LocationClient.setFix.
 */
public class BDLocation {
	private String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	private int locType = 161;
	private double latitude = 23.1291;
	private double longitude = 113.2644;
	private float radius = 40f;
	private float speed;
	private int satelliteNumber;
	private double altitude;
	private String province = "广东省";
	private String city = "广州市";
	private String district = "天河区";
	private String addrStr = "广东省广州市天河区";

	public String getTime() {
		return time;
	}

	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public float getSpeed() {
		return speed;
	}

	public int getSatelliteNumber() {
		return satelliteNumber;
	}

	public double getAltitude() {
		return altitude;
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

	public String getAddrStr() {
		return addrStr;
	}

	public boolean isCellChangeFlag() {
		return false;
	}

	public boolean hasPoi() {
		return false;
	}

	public String getPoi() {
		return null;
	}
}
