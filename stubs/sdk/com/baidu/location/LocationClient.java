// Stand-in for the Baidu location SDK (no device or map service is rebuilt): once started, requestPoi answers the
// registered listeners on the main thread with the nearby places listed in poi.txt beside this class.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	/** 0 when the request is taken, 1 when the client is not started. */
	public int requestPoi() {
		if (!started) {
			return 1;
		}
		final BDLocation location = new BDLocation(readPoi());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : listeners) {
					listener.onReceivePoi(location);
				}
			}
		});
		return 0;
	}

	/** The first poiNumber names of poi.txt (one a line, # starts a comment) as {"p":[{"name":…},…]}; null if unreadable. */
	private String readPoi() {
		InputStream in = getClass().getResourceAsStream("poi.txt");
		if (in == null) {
			return null;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			JSONArray places = new JSONArray();
			String line;
			while ((line = reader.readLine()) != null && places.length() < option.poiNumber) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					places.put(new JSONObject().put("name", line));
				}
			}
			return new JSONObject().put("p", places).toString();
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
