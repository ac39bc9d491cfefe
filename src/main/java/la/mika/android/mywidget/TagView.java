/*
 * Draws three concentric ovals centered in this layout and plays a fixed chain of animations over
 * them. The constructor adds the views, loads six animations into one array and gives each
 * animation an end listener that resets it and starts the next one, so the array order is the play
 * order. startAnimation() clears the round counter and starts index 0. The listener on index 5
 * counts finished rounds and restarts index 0 until two rounds have played.
 */
package la.mika.android.mywidget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import la.mika.android.R;

/**
 * 标签设置页上标签的定位点（label_detail_left2 / label_detail_right2 里的 label_spot）：白点外套两圈黑环。
 * startAnimation() 按 TagViewLeft 的顺序闪两轮：白点 white_anim1~3，再 white_anim4 与外圈 black_anim4 同时，
 * 然后最外圈 black_anim5。闪完定位点仍然显示，标签还要在这里拖动、翻转。
 */
public class TagView extends RelativeLayout {

	private final ImageView icon_brand;
	private final ImageView blackIcon1;
	private final ImageView blackIcon2;

	/**
	 * Indexed in play order 0..5, and the listeners refer to these slots by index, so reordering
	 * the ids below changes which animation follows which.
	 */
	private final Animation[] animations = new Animation[6];

	/**
	 * Completed rounds; it goes up when animation 5 ends and is set back to 0 by startAnimation().
	 */
	private int num = 0;

	public TagView(Context context) {
		this(context, null);
	}

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The views are added largest first so each smaller one draws above the last: 18, 13 and 8
		// dp, which is 36, 26 and 16 px at density 2.
		blackIcon2 = addSpot(context, (int) (18 * density), 0x55000000);
		blackIcon1 = addSpot(context, (int) (13 * density), 0x99000000);
		icon_brand = addSpot(context, (int) (8 * density), 0xFFFFFFFF);

		int[] ids = { R.anim.white_anim1, R.anim.white_anim2, R.anim.white_anim3, R.anim.white_anim4,
				R.anim.black_anim4, R.anim.black_anim5 };
		for (int i = 0; i < ids.length; i++) {
			animations[i] = AnimationUtils.loadAnimation(context, ids[i]);
		}
		// 1 -> 2 -> 3 -> (4 + 5) -> 6，6 结束算一轮
		chain(0, icon_brand, 1);
		chain(1, icon_brand, 2);
		// Index 2 fans out: when it ends, index 3 starts on the dot and index 4 starts on the
		// inner ring at the same moment.
		animations[2].setAnimationListener(new Listener(2) {
			@Override
			public void onAnimationEnd(Animation animation) {
				animations[2].reset();
				icon_brand.startAnimation(animations[3]);
				blackIcon1.startAnimation(animations[4]);
			}
		});
		// Index 3 ends the dot's part of the round, so it only resets; the round goes on through 4
		// and then 5.
		animations[3].setAnimationListener(new Listener(3));
		chain(4, blackIcon2, 5);
		animations[5].setAnimationListener(new Listener(5) {
			@Override
			public void onAnimationEnd(Animation animation) {
				animations[5].reset();
				// Example: after the first round num becomes 1 and index 0 restarts; after the
				// second round it becomes 2 and nothing restarts.
				num++;
				if (num < 2) {
					icon_brand.startAnimation(animations[0]);
				}
			}
		});
	}

	/** 从头闪两轮 */
	public void startAnimation() {
		num = 0;
		// Only animations that have started are reset, so a call made partway through a run begins
		// again from index 0.
		for (Animation animation : animations) {
			if (animation.hasStarted())
				animation.reset();
		}
		icon_brand.startAnimation(animations[0]);
	}

	/**
	 * Builds one filled oval of the given pixel size and color, stretched by FIT_XY over a square
	 * view centered in this layout, and adds it as a child.
	 */
	private ImageView addSpot(Context context, int size, int color) {
		ShapeDrawable dot = new ShapeDrawable(new OvalShape());
		dot.getPaint().setColor(color);
		ImageView view = new ImageView(context);
		view.setImageDrawable(dot);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		LayoutParams params = new LayoutParams(size, size);
		params.addRule(CENTER_IN_PARENT, TRUE);
		addView(view, params);
		return view;
	}

	/** 第 from 个动画结束后在 next 上播第 to 个 */
	private void chain(final int from, final ImageView next, final int to) {
		// Each index gets exactly one listener, set once in the constructor; setting another would
		// replace this one.
		animations[from].setAnimationListener(new Listener(from) {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The reset comes before the next start so this animation can play again in the
				// next round.
				animations[from].reset();
				next.startAnimation(animations[to]);
			}
		});
	}

	/** 结束时复位，以便下一轮再播 */
	private class Listener implements Animation.AnimationListener {
		/**
		 * Slot in animations that this listener resets when its animation ends.
		 */
		private final int index;

		Listener(int index) {
			this.index = index;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animations[index].reset();
		}
	}
}
