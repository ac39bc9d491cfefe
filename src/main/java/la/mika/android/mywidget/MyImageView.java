/*
 * An ImageView subclass that adds no behaviour; its three constructors only forward to ImageView,
 * so it can be built from code, from XML inflation, or with a default style.
 */
package la.mika.android.mywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 大图查看用的图片控件（big_image_view 里的 bag_image）。缩放和拖动由 BigImageDialog 的触摸监听改 ImageMatrix 完成。
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
