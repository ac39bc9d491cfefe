package la.mika.android.mywidget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontFitTextView extends TextView {

	   private static final float MIN_TEXT_SIZE = 10f;
	 
	   public FontFitTextView(Context context) {
	    super(context);
	   }
	 
	   public FontFitTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	   }
	 
	   //TODO config change, recalculate
	   @Override
	   protected void onLayout(boolean changed, int left, int top, int right,
	     int bottom) {
	    super.onLayout(changed, left, top, right, bottom);
	 
	    //TODO when the size fixed, do not need to recalculate
	    resize();
	   }
	 
	   /**
	    * Lowers the pixel text size 1px at a time until the text fits the width. It never goes
	    * below MIN_TEXT_SIZE, e.g. 20px text too wide at 14px or less is tried at 19, 18 and so on
	    * down to 14.
	    */
	   public void resize() {
	    Paint paint = new Paint();
	 
	    int width = getWidth();
	 
	    // calculate the min text size although the scale of width/paintWidth 
	    // would  get the min size float 
	    // but after setting this TextView will get the int value of 
	    // the float size, so just be overflow-safety
	    float size = getTextSize();
	    paint.setTextSize(size);
	    float paintWidth = paint.measureText(getText().toString());
	 
	    // A zero width shrinks any non-empty text all the way to MIN_TEXT_SIZE.
	    while (width < paintWidth) {
	     if (size < MIN_TEXT_SIZE) {
	      size = MIN_TEXT_SIZE;
	      break;
	     }
	     // TODO a more general approach 
	     size--;
	     paint.setTextSize(size);
	     paintWidth = paint.measureText(getText().toString());
	    }

	    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	   }
	  
}
