// Stand-in for the Baidu location SDK: request options; the stand-in uses the number of places (poiNumber).
package com.baidu.location;

public class LocationClientOption {
	boolean openGps, poiExtraInfo;
	String coorType;
	float poiDistance;
	int poiNumber = 10;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
		this.poiExtraInfo = poiExtraInfo;
	}

	public void setPoiDistance(float poiDistance) {
		this.poiDistance = poiDistance;
	}

	public void setPoiNumber(int poiNumber) {
		this.poiNumber = poiNumber;
	}
}
