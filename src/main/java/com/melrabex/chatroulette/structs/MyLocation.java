/*
 * Holds an immutable point with optional place names, built from the lc, c, a and i keys of a
 * profile JSON object and carried through parcels for Buddy. The point (-1, -1) serves as the
 * empty location that isEmpty detects.
 */
package com.melrabex.chatroulette.structs;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyLocation implements Parcelable, Serializable {

	public static final long serialVersionUID = 200909207L;
	public final double lat, lon;
	public final String country, adminArea, locality;

	/**
	 * Null place names become empty strings, so fields set here are never null.
	 */
	public MyLocation(double lat, double lon, String country, String adminArea, String locality) {
		this.lat = lat;
		this.lon = lon;
		this.country = country == null ? "" : country;
		this.adminArea = adminArea == null ? "" : adminArea;
		this.locality = locality == null ? "" : locality;
	}
	
	/**
	 * Returns country then locality, skipping empty ones; the admin area is never included.
	 */
	public ArrayList<String> getGroupInfoList(){
		ArrayList<String> list = new ArrayList<String>();
		if(country != null && country.length() > 0){
			list.add(country);
		}
		if(locality != null && locality.length() > 0){
			list.add(locality);
		}
		return list;
	}
	
	/**
	 * Scales to micro-degrees and truncates toward zero, so 12.3456789 gives 12345678.
	 */
	public int getLatE6(){
		return (int)(lat * 1E6);
	}

	public int getLonE6(){
		return (int)(lon * 1E6);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The read order must match the write order in writeToParcel.
	 */
	private MyLocation(Parcel source) {
		this.lat = source.readDouble();
		this.lon = source.readDouble();
		this.country = source.readString();
		this.adminArea = source.readString();
		this.locality = source.readString();
	}
	
	@Override
	public void writeToParcel(Parcel p, int arg1) {
		p.writeDouble(lat);
		p.writeDouble(lon);
		p.writeString(country);
		p.writeString(adminArea);
		p.writeString(locality);
	}
	

	public static final Parcelable.Creator<MyLocation> CREATOR = new Parcelable.Creator<MyLocation>() {

		@Override
		public MyLocation createFromParcel(Parcel source) {

			return new MyLocation(source);
		}

		@Override
		public MyLocation[] newArray(int size) {
			return new MyLocation[size];
		}
	};
	
	public static MyLocation createFromJSON(JSONObject buddyObj) throws Exception{
    	// The lc array holds longitude first, then latitude.
    	JSONArray locationArr = buddyObj.getJSONArray("lc");
    	double lon = locationArr.getDouble(0);
    	double lat = locationArr.getDouble(1);

		String country = "";
		String adminArea = "";
		String locality = "";
    	// Admin area and locality are read only when a country is present.
    	if(buddyObj.has("c")){
			country = buddyObj.getString("c");
	    	if(buddyObj.has("a")){
				adminArea = buddyObj.getString("a");
	    	}
	    	if(buddyObj.has("i")){
				locality = buddyObj.getString("i");
	    	}
    	}
    	return new MyLocation(lat, lon, country, adminArea, locality);
	}
	

	public String toString() {
		return lon + "," + lat;
	}
	/**
	 * Places the second argument before the first, so the output is lat,lon, while the instance
	 * toString gives lon,lat.
	 */
	public static String toString(double lon, double lat) {
		return lat + "," + lon;
	}
	public boolean isEmpty() {
		// Both coordinates within 0.001 of -1 count as the empty placeholder.
		return Math.abs(lat + 1) < 0.001f && Math.abs(lon + 1) < 0.001f;
	}
}
