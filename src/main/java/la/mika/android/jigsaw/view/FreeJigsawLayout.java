/*
 * Builds a free-form collage. The background comes from the image path in infos[0], and each
 * bitmap in Bimp.bitmaps is framed and added as a FreeJigsawView filling the layout. getMainBitmap
 * does the framing by running addRectBitmap and then addBgBitmap, which scales the ibg drawable
 * behind the picture with a margin. Touches are intercepted so that the piece under the finger
 * moves to the top of the stack before the event reaches the children.
 */
package la.mika.android.jigsaw.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.aviary.android.feather.common.utils.IOUtils;

import java.io.InputStream;
import java.util.Map;

import la.mika.android.R;
import la.mika.android.jigsaw.JigsawActivity;
import la.mika.android.jigsaw.utils.FileUtil;
import la.mika.android.photo.Bimp;

public class FreeJigsawLayout extends FrameLayout {
	private Context context;
	private FrameLayout.LayoutParams lp1;
	private FreeImageInfo[] infos;
	private int lwidth;
	private int lheiht;

	public FreeJigsawLayout(Context context, int lwidth, int lheiht, FreeImageInfo[] infos) {
		super(context);
		this.context = context;
		this.lwidth = lwidth;
		this.lheiht = lheiht;
		this.infos = infos;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Children are built here rather than in the constructor, so this work runs each time the
		// layout is attached to a window.
		initData();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@SuppressLint("NewApi")
	public void initData() {
		try {
			Bitmap temp = null;
			// freebgtype 2 calls FileUtil.createImageThumbnail with 600 and 800, 1 decodes the
			// file at full size, and any other value leaves temp null.
			if (JigsawActivity.freebgtype == 2) {
				temp = FileUtil.createImageThumbnail(infos[0].getPath(), 600, 800);				
			} else if (JigsawActivity.freebgtype == 1) {
				temp = BitmapFactory.decodeFile(infos[0].getPath());
			}
			Drawable bgdrawable = new BitmapDrawable(temp);
			setBackground(bgdrawable);

			lp1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			int count = 0;
			for (Map.Entry<String, Bitmap> entry : Bimp.bitmaps.entrySet()) {
				Bitmap bitmap = entry.getValue();
				Bitmap mainbit = getMainBitmap(bitmap);
				// infos is indexed in the map's iteration order, so it needs at least as many
				// entries as Bimp.bitmaps holds.
				FreeJigsawView fview = new FreeJigsawView(context, null, infos[count]);
				fview.setImageBitmap(mainbit);
				addView(fview, lp1);
				count++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/*
	 * 生成带相框的图片
	 */
	public Bitmap getMainBitmap(Bitmap bitmap) {
		// The backing image is decoded from resources on every call, once per piece.
		InputStream is = getResources().openRawResource(R.drawable.ibg);
		Bitmap ibg;
		try {
			ibg = BitmapFactory.decodeStream(is);
		} finally {
			IOUtils.closeSilently(is);
		}
		Bitmap nsrcbimap = addRectBitmap(bitmap);
		Bitmap ibgbimap = addBgBitmap(ibg, nsrcbimap, 0, 0);
		return ibgbimap;
	}
	
	/**
	 * <pre>
	 *  创建相框图片
	 * </pre>
	 */
	public Bitmap montageBitmap(Bitmap frame, Bitmap src, int x, int y) {
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap sizeFrame = Bitmap.createScaledBitmap(frame, w, h, true);
		Bitmap newBM = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBM);
		canvas.drawBitmap(src, x, y, null);
		canvas.drawBitmap(sizeFrame, x, y, null);
		return newBM;
	}
	
	/*
	 * 为图片添加边框,并返回添加后图片的bitmap
	 */
	public Bitmap addRectBitmap(Bitmap src){
		int ow = src.getWidth();
		int oh = src.getHeight();
		// Adds one transparent pixel on each side: a 100x50 source becomes 102x52 and is drawn at
		// (1,1).
		int nw = ow+2;
		int nh = oh+2;
		int sx = (nw - ow)/2;
		int sy = (nh - oh)/2;
		
		Bitmap newBM = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setColor(Color.TRANSPARENT);  
		Canvas canvas = new Canvas(newBM);
		canvas.drawRect(0,0,nw,nh, paint);
		canvas.drawBitmap(src, sx, sy, null);

		return newBM;
	}
	
	/*
	 * 为图片添加底版,并返回添加后图片的bitmap
	 */
	public Bitmap addBgBitmap(Bitmap ibg,Bitmap src, int x, int y) {
	    int ow = src.getWidth();  
	    int oh = src.getHeight(); 
	    int nw;
	    int nh;
	    // The short side grows 15% and the long side 13%, or 12% when it is more than twice the
	    // short side; squares grow 15% both ways. A 300x100 picture has ratio 3, so it gets about
	    // 12% more width and 15% more height, and sx and sy centre it.
	    if(ow > oh){
	    	if((double)ow/(double)oh > 2){
	    		nw = (int)(ow*1.12);
	    	}else{
	    		nw = (int)(ow*1.13);
	    	}
	    	nh = (int)(oh*1.15);
	    }else if(ow == oh){
	    	nw = (int)(ow*1.15);
	    	nh = (int)(oh*1.15);
	    }else{
	    	nw = (int)(ow*1.15);
	    	if((double)oh/(double)ow > 2){
	    		nh = (int)(oh*1.12);
	    	}else{
	    		nh = (int)(oh*1.13);
	    	}
	    }
		int sx = (nw - ow)/2;
		int sy = (nh - oh)/2;
		Bitmap bgFrame = Bitmap.createScaledBitmap(ibg, nw, nh, true);
		Bitmap newBM = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		Canvas canvas = new Canvas(newBM);
		canvas.drawBitmap(bgFrame, 0,0, paint);
		canvas.drawBitmap(src, sx, sy, paint);
		return newBM;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			// Walks the children from last to first, which is top of the drawing order downward,
			// so the topmost piece under the finger wins.
			for (int i = getChildCount() - 1; i > -1; i--) {
				FreeJigsawView temp = (FreeJigsawView) getChildAt(i);

				float tx = event.getX();
				float ty = event.getY();
				float[] dst = new float[2];
				float[] src = new float[]{tx, ty};
				Matrix matrix = new Matrix();
				// Maps the touch into the child's untransformed coordinates so isHitObject can
				// test against its own bounds; if the matrix cannot be inverted, dst stays at
				// (0,0).
				if(temp.getMatrix().invert(matrix)) {    
					matrix.mapPoints(dst, src);    
				} 
				boolean isSelect = false;
				if(temp.isHitObject(dst[0], dst[1])){
					isSelect = true;
				}
				if(isSelect){
					// Removing and re-adding moves the piece to the end of the child list, which
					// draws it above the others.
					removeView(temp);
					addView(temp);

					for (int j = getChildCount() - 1; j > -1; j--) {
						FreeJigsawView child = (FreeJigsawView) getChildAt(j);
						child.invalidate();
					}
					break;
				}
			}
		}else if(MotionEvent.ACTION_MOVE == event.getAction()){
			invalidate();
		}
		// The event is always passed on, so the children still receive it after any reordering.
		return super.dispatchTouchEvent(event);
	}

}
