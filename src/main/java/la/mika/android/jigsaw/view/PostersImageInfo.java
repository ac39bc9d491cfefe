/*
 * Plain bean for one poster template: background and foreground image files, template size, and
 * one point map per picture outline.
 */
package la.mika.android.jigsaw.view;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 海报模板：背景、前景图文件，模板宽高，以及各图片轮廓点（模板坐标，每个为
 * LinkedHashMap<Integer, PathParam>）。
 */
public class PostersImageInfo {
	private String background;
	private String foreground;
	/**
	 * Template size that the outline points are given in.
	 */
	private int bgwidth;
	private int bgheight;
	/**
	 * Raw maps, so key and value types are not checked at compile time and readers must cast.
	 */
	private List<LinkedHashMap> points;

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getForeground() {
		return foreground;
	}

	public void setForeground(String foreground) {
		this.foreground = foreground;
	}

	public int getBgwidth() {
		return bgwidth;
	}

	public void setBgwidth(int bgwidth) {
		this.bgwidth = bgwidth;
	}

	public int getBgheight() {
		return bgheight;
	}

	public void setBgheight(int bgheight) {
		this.bgheight = bgheight;
	}

	public List<LinkedHashMap> getPoints() {
		return points;
	}

	public void setPoints(List<LinkedHashMap> points) {
		this.points = points;
	}
}
