/*
 * Shows one ModerJigsawView per bitmap in Bimp.moderbmp, each placed in a rectangle taken from the
 * matching ModerImageInfo and scaled from the template background's size to this layout's size. It
 * also lets the user drag one photo cell onto another to swap their pictures. initData runs on the
 * first attach and fills pathlists, bitmaplist and the children in the same order. A touch-down
 * raises the hit cell to the end of all three. For type 1 cells, moves show a half-size ghost
 * under the finger and highlight the cell below it, and the next other action ends the drag and
 * swaps the two bitmaps.
 */
package la.mika.android.jigsaw.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import la.mika.android.photo.Bimp;

public class ModerJigsawLayout extends FrameLayout {
	private Bitmap tempbitmap, tbitmap, swapbitmap;
	private ImageView tempview;
	private FrameLayout.LayoutParams lp1, lp2;
	private ModerJigsawView hideview, swapview;
	private boolean isdown = false, ismove = false, isout = false;
	/**
	 * positions[0] holds the dragged cell's index and positions[1] the target's, both in
	 * bitmaplist order; tempviewWH keeps the ghost's size so it can be centred on the finger.
	 */
	private int[] positions = new int[2], tempviewWH = new int[2];
	/**
	 * The cell rectangles are kept in the same order as the children and bitmaplist, so one index
	 * names the same cell in all three lists.
	 */
	private List<List<PathParam>> pathlists = new ArrayList<List<PathParam>>();
	private List<Bitmap> bitmaplist = new ArrayList<Bitmap>();
	private List<View> views = new ArrayList<View>();
	List<PathParam>[] pathlist;
	private ModerImageInfo[] infos;
	private Context context;
	private int indexs, lwidth, lheiht;
	int type;
	private Activity act;
	public ModerJigsawLayout(Activity act, int lwidth, int lheiht, ModerImageInfo[] infos) {
		super(act);
		this.act = act;
		this.lwidth = lwidth;
		this.lheiht = lheiht;
		this.infos = infos;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-attaching the layout would otherwise build and add a second set of cell views.
		if (views.isEmpty()) {
			initData();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@SuppressLint("NewApi")
	public void initData() {
		// Template coordinates are scaled to layout pixels, e.g. lwidth 1080 over a background
		// width of 720 gives 1.5, so a left of 100 becomes 150.
		float roatioX = lwidth / (infos[0].getBgwidth() * 1.0f);
		float roatioY = lheiht / (infos[0].getBgheight() * 1.0f);
		tempview = new ImageView(act);
		if(infos[0].getBackground() != null && !"".equalsIgnoreCase(infos[0].getBackground())){
			Bitmap bgbitmap = BitmapFactory.decodeFile(infos[0].getBackground());
			Drawable bgdrawable = new BitmapDrawable(bgbitmap);
			setBackground(bgdrawable);
		}else{
			setBackgroundColor(Color.WHITE);
		}
		pathlist = new ArrayList[infos.length];
		int i;
		for (i = 0; i < Bimp.moderbmp.size(); i++) {
			pathlist[i] = new ArrayList<PathParam>();
			Bitmap value = Bimp.moderbmp.get(i);
			int left = (int) (infos[i].getLeft() * roatioX);
			int top = (int) (infos[i].getTop() * roatioY);
			int right = (int) (infos[i].getRight() * roatioX);
			int bottom = (int) (infos[i].getBottom() * roatioY);
			PathParam pp = new PathParam();
			pp.x = left;
			pp.y = top;
			pp.right = right;
			pp.bottom = bottom;
			pathlist[i].add(pp);
			pathlists.add(pathlist[i]);
			ModerJigsawView mimage = null;
			// Type 2 cells get their own winfo and font list, while type 1 cells take the winfo of
			// the last info entry and no fonts.
			if(infos[i].getType() == 2){
				List<ModerFontInfo> lmfi = infos[i].getFontinfo();
				mimage = new ModerJigsawView(act, null, left, top, right,
						bottom, infos[i].getColor(), infos[i].getAngel(), infos[i].getType(), infos[i].getWinfo(), lmfi, lwidth, lheiht);
			}else if(infos[i].getType() == 1){
				mimage = new ModerJigsawView(act, null, left, top, right,
						bottom, infos[i].getColor(), infos[i].getAngel(), infos[i].getType(), infos[infos.length-1].getWinfo(), null,lwidth, lheiht);
			}
			mimage.setImageBitmap(value);
			bitmaplist.add(value);
			views.add(mimage);
		}
		// Each cell view fills the whole layout and draws itself inside its own rectangle; the
		// ghost uses wrap-content and is moved with setX/setY.
		lp1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		for (i = 0; i < views.size(); i++) {
			addView(views.get(i),lp1);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The last index is the top-most child, and the first rectangle containing the point
			// wins.
			int size = pathlists.size() - 1;
			for (int i = 0; i < pathlists.size(); i++) {
				List<PathParam> lpp = pathlists.get(i);
				PathParam pp = lpp.get(0);
				RectF vrect = new RectF(pp.x, pp.y, pp.right, pp.bottom);
				if (vrect.contains((int) event.getX(), (int) event.getY())) {
					// Raising a lower cell moves its child, rectangle and bitmap to the end
					// together so the indices stay in step.
					if (i != size) {
						View v = getChildAt(i);
						Bitmap bit = bitmaplist.get(i);
						removeView(v);
						addView(v, lp1);
						pathlists.remove(lpp);
						pathlists.add(lpp);
						bitmaplist.remove(bit);
						bitmaplist.add(bit);
						ModerJigsawView mv = (ModerJigsawView) v;
						type = mv.type;
						if(type == 1){
							
						}
					}
					break;
				}
			}
		} else if (MotionEvent.ACTION_MOVE == event.getAction()) {
			// The drag only runs when the cell raised on touch-down is type 1.
			if(type == 1){
				int size = pathlists.size() - 1;
				for (int i = 0; i < pathlists.size(); i++) {
					List<PathParam> lpp = pathlists.get(i);
					PathParam pp = lpp.get(0);
					RectF vrect = new RectF(pp.x, pp.y, pp.right, pp.bottom);
					if (vrect.contains((int) event.getX(), (int) event.getY())) {
						// A hit on a lower cell makes it the swap target, and the previous
						// target's highlight is cleared first.
						if (i != size) {
							if (swapview != null){
								swapview.setShowChoice(false);
								swapview.invalidate();
							}
							positions[1] = i;
							swapbitmap = bitmaplist.get(i);
							swapview = (ModerJigsawView) getChildAt(i);
							if(swapview.type == 1){
								// The ghost is created once per drag from tempbitmap, and hideview
								// must already be set by the branch below, which runs while the
								// finger is still over the top cell.
								if (!ismove) {
									if (tempbitmap != null) {
										tbitmap = ZoomBitmap(tempbitmap);
										tempview.setImageBitmap(tbitmap);
										tempview.setAlpha(80);
										addView(tempview, lp2);
										tempviewWH[0] = tbitmap.getWidth();
										tempviewWH[1] = tbitmap.getHeight();
									}
									hideview.setVisible(false);
									ismove = true;
								}
								swapview.setShowChoice(true);
								swapview.invalidate();
								isdown = true;
							}else{
								isdown = false;
							}
							
						} else {
							// The finger over the top cell marks it as the dragged cell and its
							// bitmap as the one to move.
							positions[0] = i;
							tempbitmap = bitmaplist.get(i);
							hideview = (ModerJigsawView) getChildAt(i);
							if (swapview != null){
								swapview.setShowChoice(false);
								swapview.invalidate();
							}
							isdown = false;
						}
					}
						else {
						isout = true;
					}
				}
				if (!isout) {
					System.out.println("out of ...");
				}
				if (ismove) {
					tempview.setX(event.getX() - tempviewWH[0] / 2);
					tempview.setY(event.getY() - indexs - tempviewWH[1] / 2);
				}
			
			}
		} else {
			if(type == 1){
				// isdown is true only when the last target hit was a type 1 cell; otherwise the
				// drag is cancelled without a swap.
				if (isdown) {
					if (ismove) {
						removeView(tempview);
						hideview.setVisible(true);
						// Only the bitmaps are exchanged, so the views keep their rectangles and
						// pathlists needs no change, while bitmaplist is swapped to match.
						if (tempbitmap != null && swapbitmap != null
								&& !swapbitmap.equals(tempbitmap)) {
							hideview.setImageBitmap(swapbitmap);
							swapview.setImageBitmap(tempbitmap);
							swapview.initBitmap();
							Collections.swap(bitmaplist, positions[0], positions[1]);
						}
						hideview.initBitmap();
						if (tbitmap != null && !tbitmap.isRecycled()) {
							tbitmap.recycle();
							tbitmap = null;
						}
						if(swapview != null){
							swapview.setShowChoice(false);
							swapview.invalidate();
						}
						ismove = false;
						isdown = false;
					}
				} else {
					if (ismove) {
						removeView(tempview);
						hideview.setVisible(true);
						hideview.initBitmap();
						hideview.invalidate();
						if (tbitmap != null && !tbitmap.isRecycled()) {
							tbitmap.recycle();
							tbitmap = null;
						}
						if(swapview != null){
							swapview.setShowChoice(false);
							swapview.invalidate();
						}
						ismove = false;
						isdown = false;
					}
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}
	/**
	 * Halves each side with filtering, using integer division, e.g. 401x300 becomes 200x150.
	 */
	public Bitmap ZoomBitmap(Bitmap bitmap) {
		Bitmap sizeFrame = Bitmap.createScaledBitmap(bitmap,
				bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
		return sizeFrame;
	}

}
