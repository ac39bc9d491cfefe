/*
 * Animation that sets the view's layout height on each frame by straight-line interpolation
 * between two pixel heights.
 */
package la.mika.android.tool;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 改变 View 高度的动画
 */
public class HeightAnimation extends Animation {

	private final View view;
	private final int fromHeight;
	private final int toHeight;

	public HeightAnimation(View view, int fromHeight, int toHeight) {
		this.view = view;
		this.fromHeight = fromHeight;
		this.toHeight = toHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Example: from 100 to 300 at interpolatedTime 0.25 gives 150; the view must already have
		// layout params.
		params.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
		view.setLayoutParams(params);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
