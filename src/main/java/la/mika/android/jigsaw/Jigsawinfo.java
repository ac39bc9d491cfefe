/*
 * Data holder for a jigsaw template with public fields; only dir, json and type also have getters
 * and setters.
 */
package la.mika.android.jigsaw;

import android.graphics.Bitmap;

/**
 * 拼图模板信息：dir 为模板目录（背景为图片名），json 为模板说明文件名（不含扩展名）。
 * type 0 已下载，1 未下载。
 */
public class Jigsawinfo {
	public String dir;
	public String json;
	public String contentpath;
	public String image;
	public String imageurl;
	public String previewurl;
	public String contentzip;
	/**
	 * A loaded bitmap kept beside the path and URL fields; it is not filled in here.
	 */
	public Bitmap bitimage;
	public int type;

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
