/*
 * Plain bean for one block of a module layout; ModerJigsawView takes its rectangle, colour,
 * rounding, type, font entries and weather data.
 */
package la.mika.android.jigsaw.view;

import java.util.List;

import la.mika.android.jigsaw.utils.WeatherSpider;

/**
 * 模块拼图的一块：left/top/right/bottom 为模板坐标（bgwidth x bgheight）；type 1 图片块，
 * 2 信息块（颜色、文字样式、天气）；angel 为圆角大小。
 */
public class ModerImageInfo {
	private int left;
	private int top;
	private int right;
	private int bottom;
	/**
	 * Template width and height that left/top/right/bottom are measured in.
	 */
	private int bgwidth;
	private int bgheight;
	private int type;
	/**
	 * Colour string for Color.parseColor; ModerJigsawView falls back to a fixed blue when parsing
	 * fails.
	 */
	private String color;
	private String background;
	/**
	 * Text and icon entries, drawn only on type 2 blocks.
	 */
	private List<ModerFontInfo> fontinfo;
	/**
	 * Percentage of the block's shorter side, e.g. 50 on a 200x100 block gives corner radius 50.
	 */
	private int angel;
	/**
	 * Supplies the min/max temperature text and the weather icon resource.
	 */
	private WeatherSpider.WeatherInfo winfo;

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getRight() {
		return right;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public int getBottom() {
		return bottom;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/** 画布背景图文件；未设置时画布为白色。 */
	public String getBackground() {
		return background;
	}

	public List<ModerFontInfo> getFontinfo() {
		return fontinfo;
	}

	public void setFontinfo(List<ModerFontInfo> fontinfo) {
		this.fontinfo = fontinfo;
	}

	public int getAngel() {
		return angel;
	}

	public void setAngel(int angel) {
		this.angel = angel;
	}

	public WeatherSpider.WeatherInfo getWinfo() {
		return winfo;
	}

	public void setWinfo(WeatherSpider.WeatherInfo winfo) {
		this.winfo = winfo;
	}
}
