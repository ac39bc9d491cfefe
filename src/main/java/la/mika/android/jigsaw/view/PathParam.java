/*
 * Holds a cell's rectangle in layout pixels, with x and y as left and top.
 */
package la.mika.android.jigsaw.view;

public class PathParam {
	public int x;
	public int y;
	public int right;
	public int bottom;
	@Override
	public String toString() {
		return "x : " + x + "-  y : " + y;
	}
}
