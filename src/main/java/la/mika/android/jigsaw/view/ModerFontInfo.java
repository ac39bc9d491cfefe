/*
 * Holder with public fields for a text element's position, type, content, size, coordinates and
 * bounds, plus an image name and its width and height.
 */
package la.mika.android.jigsaw.view;

public class ModerFontInfo {
	public String position;
	public String type;
	public String text;
	public int fontheight;
	public int fontwidth;
	public int textSize;
	public int textX;
	public int textY;
	public float textTop;
	public float textLeft;
	public float textRight;
	public float textBottom;
	public String image;
	public int imgwidth;
	public int imgheight;
	
}
