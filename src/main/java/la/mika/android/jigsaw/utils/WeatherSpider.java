/*
 * Downloads a city's weather JSON from weather.com.cn by numeric city code, copies temperatures,
 * description and icon field into a WeatherInfo, and maps the icon's number to one of seven
 * drawables. getWeatherInfo drives this: readWeatherContent reads the response through getStream,
 * and getNumbers extracts the icon number. The static tempcitycode, shared by all instances,
 * remembers the last city that was mapped so it is not fetched again unless init is 1.
 */
package la.mika.android.jigsaw.utils;

import com.aviary.android.feather.common.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import la.mika.android.R;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class WeatherSpider {
	
	String weatherurl = "http://www.weather.com.cn/data/cityinfo/";
	int code = 0;
	public static int tempcitycode = 0;
	
	/**
	 * Parallel to weatherimage: group i lists the icon numbers that select weatherimage[i], so
	 * both arrays must keep the same length.
	 */
	String[] weathertype = new String[]{"0","1","2","3,6,7,8,9,10,11,12,19,21,22,23,24,25",
			"4,5","13,14,15,16,17,26,27,28","18,20,29,30,31"};
	
	int[] weatherimage = new int[]{R.drawable.sunny,R.drawable.sunnytocloudy,
			R.drawable.cloudy,R.drawable.rain,R.drawable.thunderrain,
			R.drawable.snow,R.drawable.fog};

	public WeatherSpider(int wcode){
		code = wcode;
	}
	
	/*
	 * Get weather infomation from weather service
	 */
	public WeatherInfo getWeatherInfo(int init){
		WeatherInfo wi = null;
		// && binds tighter than ||, so a fetch happens when the code is non-zero and differs from
		// the last mapped one, or whenever init is 1; otherwise null is returned.
		if(tempcitycode != code && code != 0 || (init == 1)){
			try{
				wi = new WeatherInfo();
				
				String wurl = weatherurl + code + ".html";
				String weathercontent = readWeatherContent(wurl);
				JSONObject jo = new JSONObject(weathercontent);
				JSONObject weatherinfo = jo.getJSONObject("weatherinfo");
				
				// Maxtemp
				String status1 = weatherinfo.getString("temp1");
				wi.maxtemp = status1;

				// Mintemp
				String status2 = weatherinfo.getString("temp2");
				wi.mintemp = status2;

				// Weather
				String status3 = weatherinfo.getString("weather");
				wi.weather = status3;
				
				// Weather Type
				String status4 = weatherinfo.getString("img1");
				wi.imgtype = status4;
				
				// For souce image
				String type = getNumbers(wi.imgtype);

				// Judge weather type
				for(int i = 0;i < weathertype.length;i++){
					String[] types = weathertype[i].split(",");
					for(int j = 0;j < types.length;j++){
						// Whole-string comparison: "12" matches only the fourth group, never the
						// "1" of the second.
						if(type.equals(types[j])){
							wi.weatherimage = weatherimage[i];
							tempcitycode = code;
							return wi;
						}
					}
				}
				// No group matched, which includes an empty number, so the first drawable is used
				// and tempcitycode is left as it was, letting the next call fetch again.
				wi.weatherimage = weatherimage[0];

			}catch(Exception e){
				e.printStackTrace();
				wi = null;
			}
		}
		
		return wi;
	}
	
	public String readWeatherContent(String url) {
		String myString = "";
		InputStream is = null;
		try {
			is = getStream(url);
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(100);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			// On any failure, including a null stream from getStream, the result stays "" and the
			// JSONObject parse in getWeatherInfo throws, so that call returns null.
			myString = new String(baf.toByteArray(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeSilently(is);
		}
		return myString;
	}

	public InputStream getStream(String path) {
		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(4000);
			conn.setReadTimeout(4000);
			// Only HTTP 200 yields a stream; connecting and reading may each wait up to 4000 ms.
			if (conn.getResponseCode() == 200)
				return conn.getInputStream();
			conn.disconnect();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/*
	 * 返回内容中的第一串数字,没有则返回空字符串
	 */
	public String getNumbers(String content) {  
        Pattern pattern = Pattern.compile("\\d+");  
        Matcher matcher = pattern.matcher(content);  
        if (matcher.find()) {  
            return matcher.group(0);  
        }  
        return "";  
	}
	
	public class WeatherInfo{
		public String maxtemp;
		public String mintemp;
		public String weather;
		public String imgtype;
		public int weatherimage;
	}
}
