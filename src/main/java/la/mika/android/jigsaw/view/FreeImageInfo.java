/*
 * Plain bean for one free-layout picture's placement; FreeJigsawView reads it to size, centre and
 * rotate its picture, scaling the template values by width / 600.
 */
package la.mika.android.jigsaw.view;

/**
 * 自由拼图中一张图片的摆放：width/height 为画布像素；x、y（图片中心）、maxwh（长边）在
 * 600x800 的模板坐标中；rotate 为角度；path 为画布背景图文件。
 */
public class FreeImageInfo {
	/**
	 * Canvas width in pixels; its ratio to 600 scales x, y and maxwh, e.g. width 1200 doubles
	 * them.
	 */
	private int width;
	private int height;
	private int x;
	private int y;
	private int maxwh;
	/**
	 * Degrees, passed straight to View.setRotation.
	 */
	private int rotate;
	private String path;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getMaxwh() {
		return maxwh;
	}

	public void setMaxwh(int maxwh) {
		this.maxwh = maxwh;
	}

	public int getRotate() {
		return rotate;
	}

	public void setRotate(int rotate) {
		this.rotate = rotate;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
