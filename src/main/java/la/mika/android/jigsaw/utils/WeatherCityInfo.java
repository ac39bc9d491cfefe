/*
 * Plain holder that pairs a city name with its numeric code, in the form WeatherDao writes to and
 * reads from the weather_city table.
 */
package la.mika.android.jigsaw.utils;

public class WeatherCityInfo {

	// 城市名称
	public String cityname;
	// 城市编码
	public int citycode;
}
