// Stand-in for the Aviary SDK's Cds manifest parser: reads the pack manifest that DialogDownload fetches
// ({"status":"ok","assetsBaseURL":url,"packs":[{"identifier","packType","status":"enabled"|"deleted"}]}).
package com.aviary.android.feather.cds.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdsManifestParser {
	private String status;
	private String assetsBaseURL;
	private final List<ManifestPackItem> packs = new ArrayList<ManifestPackItem>();

	/** 0 when the manifest's status is "ok"; a missing required key throws. */
	public int parse(JSONObject json) throws JSONException {
		status = json.getString("status");
		if (!"ok".equalsIgnoreCase(status)) {
			return -1;
		}
		assetsBaseURL = json.getString("assetsBaseURL");
		packs.clear();
		JSONArray array = json.getJSONArray("packs");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			packs.add(new ManifestPackItem(item.getString("identifier"), item.getString("packType"), item.optString("status", "enabled")));
		}
		return 0;
	}

	public String getStatus() {
		return status;
	}

	public String getAssetsBaseURL() {
		return assetsBaseURL;
	}

	public List<ManifestPackItem> getDeletedPacks() {
		List<ManifestPackItem> list = new ArrayList<ManifestPackItem>();
		for (ManifestPackItem item : packs) {
			if ("deleted".equals(item.status)) {
				list.add(item);
			}
		}
		return list;
	}

	/** The enabled packs of one type (effects, frames or stickers). */
	public List<ManifestPackItem> getEnabledPacks(String type) {
		List<ManifestPackItem> list = new ArrayList<ManifestPackItem>();
		for (ManifestPackItem item : packs) {
			if ("enabled".equals(item.status) && item.packType.equals(type)) {
				list.add(item);
			}
		}
		return list;
	}

	public static class ManifestPackItem {
		private final String identifier;
		private final String packType;
		private final String status;

		ManifestPackItem(String identifier, String packType, String status) {
			this.identifier = identifier;
			this.packType = packType;
			this.status = status;
		}

		public String getIdentifier() {
			return identifier;
		}
	}
}
