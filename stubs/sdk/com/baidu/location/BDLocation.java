// Stand-in for the Baidu location SDK: a location answer; getPoi() is the nearby places as JSON {"p":[{"name":…},…]}.
package com.baidu.location;

public class BDLocation {
	private final String poi;

	BDLocation(String poi) {
		this.poi = poi;
	}

	public String getPoi() {
		return poi;
	}
}
