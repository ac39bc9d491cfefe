// Stand-in for the Aviary SDK's Cds pack parser: reads one pack description that DialogDownload fetches
// ({"status":"ok","identifier","displayName","iconURL","contentURL","previewURL","items":[{"identifier","displayName","options"}]};
// the URLs are relative to the manifest's assetsBaseURL, options is any JSON value or absent).
package com.aviary.android.feather.cds.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdsContentParser {
	private String status;
	private String identifier;
	private String displayName;
	private String iconURL;
	private String contentURL;
	private String previewURL;
	private final List<ContentItem> items = new ArrayList<ContentItem>();

	/** 0 when the pack's status is "ok"; a missing required key throws. */
	public int parse(JSONObject json) throws JSONException {
		status = json.getString("status");
		if (!"ok".equalsIgnoreCase(status)) {
			return -1;
		}
		identifier = json.getString("identifier");
		displayName = json.getString("displayName");
		iconURL = json.getString("iconURL");
		contentURL = json.getString("contentURL");
		previewURL = json.getString("previewURL");
		items.clear();
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			Object options = item.opt("options");
			items.add(new ContentItem(item.getString("identifier"), item.getString("displayName"),
					options == null || options == JSONObject.NULL ? null : options.toString()));
		}
		return 0;
	}

	public String getStatus() {
		return status;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getIconURL() {
		return iconURL;
	}

	public String getContentURL() {
		return contentURL;
	}

	public String getPreviewURL() {
		return previewURL;
	}

	public List<ContentItem> getItems() {
		return items;
	}

	public static class ContentItem {
		private final String identifier;
		private final String displayName;
		private final String options;

		ContentItem(String identifier, String displayName, String options) {
			this.identifier = identifier;
			this.displayName = displayName;
			this.options = options;
		}

		public String getIdentifier() {
			return identifier;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getOptions() {
			return options;
		}
	}
}
