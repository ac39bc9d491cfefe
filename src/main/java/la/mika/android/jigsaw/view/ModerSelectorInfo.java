/*
 * One grid entry: a colour string, or a preview bitmap with its file path.
 */
package la.mika.android.jigsaw.view;

import android.graphics.Bitmap;

public class ModerSelectorInfo {
	
	public String color,path;
	public Bitmap bitmap;

}
