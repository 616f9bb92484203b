/*
 * Parcelable creator for MapData. createFromParcel builds one through the MapData Parcel
 * constructor, and newArray returns a typed MapData array of the given size.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

class MapDataCreator implements Parcelable.Creator
{
	public MapData readFromParcel(Parcel source) {  
        return new MapData(source);
    }  
  
    public MapData[] newMapDataArray(int size) { 
        return new MapData[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return readFromParcel(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newMapDataArray(size);
	}
}
