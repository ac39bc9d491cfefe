/*
 * Builds a poster collage and lets the user swap its pieces by dragging. When first attached, it
 * scales each template polygon from the first info's background size to the layout size. It then
 * adds one PostersJigsawView per polygon, each filling the parent, over a background and
 * foreground decoded from files. A down touch raises the first piece hit; move events take the top
 * piece as source and another hit piece as target, with a half-size translucent copy following the
 * finger; release swaps the two images. Child order, pathlists and bitmaplist share one index, so
 * every reorder updates all three.
 */
package la.mika.android.jigsaw.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import la.mika.android.photo.Bimp;

public class PostersJigsawLayout extends FrameLayout {
	
	/**
	 * Drag source: the topmost piece, hidden while its preview follows the finger.
	 */
	private PostersJigsawView hideview;
	/**
	 * Piece under the finger that would receive the source image; it shows the choice highlight.
	 */
	private PostersJigsawView swapview;
	/**
	 * True when the last move ended over a piece other than the source, so release performs a
	 * swap.
	 */
	private boolean isdown = false;
	/**
	 * True while the drag preview is added and the source is hidden.
	 */
	private boolean ismove = false;
	private boolean isout = false;
	/**
	 * Index 0 holds the source index and index 1 the target index; both are used to swap
	 * bitmaplist entries.
	 */
	private int[] positions = new int[2];
	private Bitmap tempbitmap;
	private Bitmap swapbitmap;
	private Bitmap tbitmap; 
	private ImageView tempview;
	/**
	 * Preview width and height, used to center it on the finger.
	 */
	private int[] tempviewWH = new int[2];
	List<PathParam>[] pathlist;
	/**
	 * Scaled closed polygon per piece, in child order, used for hit testing.
	 */
	private List<List<PathParam>> pathlists = new ArrayList<>();
	private Context context;
	private int lwidth;
	private int lheiht;
	/**
	 * Bitmap currently shown by each piece, in child order.
	 */
	private List<Bitmap> bitmaplist = new ArrayList<Bitmap>();
	private List<View> views = new ArrayList<>();
	private LayoutParams lp1;
	private LayoutParams lp2;
	private PostersImageInfo[] infos;
	/**
	 * Subtracted from touch Y before hit testing and before placing the preview.
	 */
	private int indexs;
	
	public PostersJigsawLayout(Context context, int lwidth, int lheiht,
			PostersImageInfo[] infos) {
		super(context);
		this.context = context;
		this.lwidth = lwidth;
		this.lheiht = lheiht;
		this.infos = infos;
	}

	/**
	 * Pieces are built only on the first attach; a later attach keeps the existing children
	 * because views is no longer empty.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (views.isEmpty()) {
			initData();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@SuppressLint("NewApi")
	public void initData(){
		
		//得到模板缩放比例
		float roatioX = lwidth / (infos[0].getBgwidth()*1.0f);
		// Template-to-layout scale per axis; e.g. a 750-wide template in a 375-pixel layout gives
		// 0.5, so a point at x 200 lands at 100.
		float roatioY = lheiht / (infos[0].getBgheight()*1.0f);
		
		tempview = new ImageView(context);
		
		//设置背景后景
		Bitmap bgbitmap = BitmapFactory.decodeFile(infos[0].getBackground());
		Drawable bgdrawable = new BitmapDrawable(bgbitmap);
		Bitmap fgbitmap = BitmapFactory.decodeFile(infos[0].getForeground());
		Drawable fgdrawable = new BitmapDrawable(fgbitmap);
		setBackground(bgdrawable);
		setForeground(fgdrawable);
		
		pathlist = new ArrayList[Bimp.bitmaps.size()];
		int count = 0;
		
		//bitmap添加矩形框
		for (Map.Entry<String,Bitmap> entry : Bimp.bitmaps.entrySet()) {
			
			// Each source bitmap gets a transparent border, and every polygon of this entry's info
			// shows that same bordered bitmap.
			Bitmap value = addRectBitmap(entry.getValue());
			// infos is indexed by entry position, so it needs at least as many entries as
			// Bimp.bitmaps.
			List<LinkedHashMap> lpoints = infos[count].getPoints();
			pathlist = new ArrayList[lpoints.size()];
			for (int i = 0; i < lpoints.size(); i++) {
				pathlist[i] = new ArrayList<>();
				LinkedHashMap<Integer, PathParam> points = lpoints.get(i);
				boolean isinit = false;
				int tempx = 0;
				int tempy = 0;
				for (Map.Entry<Integer, PathParam> pts : points.entrySet()) {
					
					PathParam pps = pts.getValue();
					// Keeps the first point so it can be appended again after the loop.
					if (!isinit) {
						tempx = pps.x;
						tempy = pps.y;
						isinit = true;
					}
					
					PathParam pp = new PathParam();
					pp.x = (int) (pps.x * roatioX);
					pp.y = (int) (pps.y * roatioY);
					pathlist[i].add(pp);
				}
				// Repeating the first point closes the path; ViewCollsion.isCollsion skips this
				// last point and joins the last real vertex to the first.
				PathParam pp = new PathParam();
				pp.x = (int) (tempx * roatioX);
				pp.y = (int) (tempy * roatioY);
				pathlist[i].add(pp);
				
				// Path, view and bitmap are appended together, giving them the same index.
				pathlists.add(pathlist[i]);
				PostersJigsawView mimage = new PostersJigsawView(context, null, pathlist[i]);
				mimage.setImageBitmap(value);
				bitmaplist.add(value);
				views.add(mimage);
			}
			
			count++;
		}
		
		lp1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Children are added in list order, so child index i matches index i in pathlists and
		// bitmaplist.
		for (int i = 0; i < views.size(); i++) {
			addView(views.get(i), lp1);
		}
		
	 }
	
	/**
	 * 为bitmap添加矩形框
	 * @param src
	 * @return
	 */
	public Bitmap addRectBitmap(Bitmap src) {
        
        int ow = src.getWidth();
        int oh = src.getHeight();
        
		// One extra pixel on each side: a 100x80 bitmap becomes 102x82 and is drawn at (1, 1),
		// leaving a 1-pixel frame.
		int nw = ow + 2;
		int nh = oh + 2;
		int sx = (nw - ow)/2;
		int sy = (nh - oh)/2;
		
        Bitmap newBM = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
        
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // Drawing transparent onto a new ARGB_8888 bitmap leaves the frame fully transparent.
        paint.setColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(newBM);
        canvas.drawRect(0, 0, nw, nh, paint);
        canvas.drawBitmap(src, sx, sy , null); //在 sx，sy坐标开始画入src
       
        // A new bitmap is returned; src is left as it is.
        return newBM;
  }

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		if ( MotionEvent.ACTION_DOWN == ev.getAction() ) {
			// The last index is the topmost child.
			int size = pathlists.size()-1;
			
			for (int i = 0; i < pathlists.size(); i++) {
				List<PathParam> lpp = pathlists.get(i);
				// The loop stops at the first polygon containing the point, which is the
				// lowest-drawn matching piece.
				if ( ViewCollsion.isCollsion((int)ev.getX(), (int)ev.getY() - indexs, lpp) ) {
					
					// A piece already on top needs no reorder.
					if (i != size) {
						//点击非最后位置更改位置点
						View v = getChildAt(i);
						Bitmap bit = bitmaplist.get(i);
						// Removing and re-adding appends the child at the end, drawing it on top;
						// its path and bitmap move to the end too, so the indexes stay aligned.
						removeView(v);
						
						addView(v, lp1);
						pathlists.remove(lpp);
						pathlists.add(lpp);
						
						// Removed by index i, which still points at this bitmap because bitmaplist
						// has not changed yet.
						bitmaplist.remove(i);
						bitmaplist.add(bit);
					}
					break;
				}
			}
			
		}else if ( MotionEvent.ACTION_MOVE == ev.getAction() ) {
			
			// Every polygon is scanned without stopping, so when several pieces are hit, the last
			// matching one becomes the target.
			int size = pathlists.size()-1;
			
			for (int i = 0; i < pathlists.size(); i++) {
				List<PathParam> lpp = pathlists.get(i);
				
				if ( ViewCollsion.isCollsion((int)ev.getX(), (int)ev.getY() - indexs, lpp) ) {
					
					// The finger is over the top piece, the one raised on down, so it becomes the
					// drag source.
					if (i == size) {
						//点击的是原始图片
						positions[0] = i;
						tempbitmap = bitmaplist.get(i);
						hideview = (PostersJigsawView) getChildAt(positions[0]);
						
						if (swapview != null) {
							//对尚未移动，但是已经点击的图片恢复初始状态
							swapview.setShowChoice(false);
							swapview.invalidate();
						}
						
						// Back over the source, so release will not swap.
						isdown = false;
					}else{
						
						if (swapview != null) {
							//恢复上一个显示块
							swapview.setShowChoice(false);
							swapview.invalidate();
						}
						
						positions[1] = i;
						swapbitmap = bitmaplist.get(i);
						swapview = (PostersJigsawView) getChildAt(positions[1]);
						
						// Runs only on the first move onto another piece, so the preview is shown
						// and the source hidden once per drag.
						if (!ismove && hideview != null) {
							
							if (tempbitmap != null) {
								// Half-size copy drawn at alpha 80 out of 255 and added at
								// wrap-content size.
								tbitmap = ZoomBitmap(tempbitmap);
								tempview.setImageBitmap(tbitmap);
								tempview.setAlpha(80);
								
								addView(tempview,lp2);
								
								tempviewWH[0] = tbitmap.getWidth();
								tempviewWH[1] = tbitmap.getHeight();
							}
							
							hideview.setVisible(false);
							
							ismove = true;
						}
						
						//显示当前被选中图片
						swapview.setShowChoice(true);
						swapview.invalidate();
						
						// Release now swaps with this piece unless the finger returns to the
						// source.
						isdown = true;
					}
				}else{
					isout = true;
				}
			}
			
			//超出屏幕区域
			if (!isout) {
				System.out.println("out of ...");
			}
			
			if (ismove) {
				// Centers the preview on the finger: with x 300 and a preview 120 wide, it is
				// placed at 240.
				tempview.setX(ev.getX() - tempviewWH[0]/2);
				tempview.setY(ev.getY() - indexs - tempviewWH[1]/2);
			}
			
		}else{
			
			// Any action other than down or move, such as up or cancel, ends the drag.
			if (isdown) {
				
				if (ismove) {
					removeView(tempview);
					hideview.setVisible(true);
					//将点击的图片与当前位置图片交换显示
					if (tempbitmap != null && swapbitmap != null && !swapbitmap.equals(tempbitmap)) {
						//重画
						hideview.setImageBitmap(swapbitmap);
						swapview.setImageBitmap(tempbitmap);
						
						//交换之后，重新计算图片位置
						swapview.initBitmap();
						
						// Keeps bitmaplist matching what each child shows; pathlists is unchanged
						// because the pieces keep their shapes.
						Collections.swap(bitmaplist, positions[0], positions[1]);
					}
					//重画更改之后的选中状态
					hideview.initBitmap();
					
					//回收
					if (tbitmap != null && !tbitmap.isRecycled()) {
						// The half-size preview is owned here, so it is recycled once removed.
						tbitmap.recycle();
						tbitmap = null;
					}
					
					if (swapview != null) {
						//恢复当前恢复状态
						swapview.setShowChoice(false);
						swapview.invalidate();
					}
					
					ismove = false;
					isdown = false;
				}
				
			}else{
				
				// Released over the source or with no target: the source is shown again with its
				// own image.
				if (ismove) {
					
					removeView(tempview);
					hideview.setVisible(true);
					
					hideview.initBitmap();
					hideview.invalidate();
					
					//回收
					if (tbitmap != null && !tbitmap.isRecycled()) {
						tbitmap.recycle();
						tbitmap = null;
					}
					
					if (swapview != null) {
						//恢复当前恢复状态
						swapview.setShowChoice(false);
						swapview.invalidate();
					}
					
					ismove = false;
					isdown = false;
					
				}
			}
			
		}
		
		// Children still receive every event after this bookkeeping.
		return super.dispatchTouchEvent(ev);
	}
	
	
	/**
	 * 缩放图片
	 * 
	 * @param bitmap
	 * @return
	 */
	public Bitmap ZoomBitmap(Bitmap bitmap) {
		// Integer halving: 401x301 becomes 200x150, with filtering on; the caller recycles the
		// result.
		Bitmap sizeFrame = Bitmap.createScaledBitmap(bitmap,
				(int) (bitmap.getWidth() / 2), (int) (bitmap.getHeight() / 2),
				true);
		
		return sizeFrame;
	}

	
}
