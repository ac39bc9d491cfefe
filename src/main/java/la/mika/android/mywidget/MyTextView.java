/*
 * TextView that draws its own text one character at a time. It wraps lines at the display width
 * minus the left and right padding, then sets its height from the number of lines drawn. Size and
 * padding come from integer attributes in a custom namespace converted with Tool.dp2px. The
 * context must be an Activity because the display width is read through it.
 */
package la.mika.android.mywidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import la.mika.android.tool.Tool;

public class MyTextView extends TextView {
	
	private String text;
	private float textSize;
	private int textColor;
	private float paddingLeft;
	private float paddingRight;
	private float textShowWidth;
	private final String namespace = "http://edu.bit.zb";
	private Paint paint = new Paint();
	private Context context; 

	// 在xml文件中使用时调用该构造器
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		// onDraw draws this field, not TextView's own text.
		text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		textSize = Tool.dp2px(context, attrs.getAttributeIntValue(namespace, "textSize", 15));
		textColor = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textColor", Color.WHITE);
		paddingLeft = Tool.dp2px(context, attrs.getAttributeIntValue(namespace, "paddingLeft", 0));
		paddingRight = Tool.dp2px(context, attrs.getAttributeIntValue(namespace, "paddingRight", 0));
		
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setAntiAlias(true);
		// The available width follows the whole display, not the view's measured width.
		textShowWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth() - paddingLeft - paddingRight;
	}

	public MyTextView(Context context) {
		super(context);
		this.context = context;
		textSize = 15;
		paint.setTextSize(textSize);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		textShowWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float drawedWidth = 0;// 已经画过的宽度
		int lineCount = 0;// 总共行数
		char[] textCharArray = text.toCharArray();

		for (int i = 0; i < textCharArray.length; i++) {
			// 返回字节数组的多个字符的宽度的总和。
			float charWidth = paint.measureText(textCharArray, i, 1);

			// Wraps when the rest of the line can't fit the next character: with 300 available,
			// 295 used and a character 10 wide, drawing moves to the next line.
			if (textShowWidth - drawedWidth < charWidth) {
				lineCount++;
				drawedWidth = 0;// 重置
			}
			canvas.drawText(textCharArray, i, 1, paddingLeft + drawedWidth, textSize * (lineCount + 1),
					paint);// 循环调用，写字
			drawedWidth += charWidth;

		}

		// 设置空间的高
		setHeight((lineCount + 1) * (int) textSize + 5);
	}

	// 设置显示的文字
	public void setText(String text) {
		// Only stores the text; it appears on the next onDraw.
		this.text = text;
	}
	
	/**
	 * Left and right are taken in dp; top and bottom are ignored.
	 */
	public void setPadding(float left,int top, float right,int bottom){
		paddingLeft = Tool.dp2px(context, left);
		paddingRight = Tool.dp2px(context, right);
		textShowWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth() - paddingLeft - paddingRight;
	}

	@Override
	public void setTextColor(int textColor) {
		this.paint.setColor(textColor);
	}

	@Override
	public void setTextSize(float size) {
		// Size is taken in dp here, while the one-argument constructor sets 15 pixels directly.
		this.textSize = Tool.dp2px(context, size);
		this.paint.setTextSize(textSize);
	}

}
