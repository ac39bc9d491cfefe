/*
 * Shows one picture full-screen in a dialog where the user can drag it, pinch-zoom it, tap to
 * close it and long-press to save it to external storage. The picture comes from a bitmap given to
 * a constructor (directly or from a view's drawing cache). When isHead is set, or no usable bitmap
 * was given, it is loaded from path by ImageLoader instead, and the listener scales it and centres
 * it vertically. Touch handling shares the mode field and two matrices, and every move rebuilds
 * the transform from the matrix saved when the gesture began. A long press is a delayed runnable
 * on myHandler that asks to confirm the save. The save then runs runnable_collect on a worker
 * thread, which reports back to myHandler with messages 16 and 14.
 */
package la.mika.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.mywidget.MyImageView;
import la.mika.android.tool.ImageFileCache;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.Tool;

public class BigImageDialog extends Dialog{

	private LayoutInflater factory;
	private ImageLoader imageLoader;
	private String path;
	private Bitmap bitmap;
	private View view;
	private Context context;
	
	/**
	 * When true, onCreate always loads path through ImageLoader and ignores any constructor
	 * bitmap; setIsHead has to be called before onCreate runs for this to take effect.
	 */
	private Boolean isHead = false;

	public BigImageDialog(Context context, int theme, String path) {
		super(context, theme);
		this.factory = LayoutInflater.from(context);
		this.imageLoader = ImageLoader.getInstance();
		this.path=path;
		this.context=context;
		// The cast requires context to be an Activity, otherwise this throws ClassCastException;
		// the status bar height is later used to centre a passed-in bitmap.
		this.statusBarHeight=Tool.getStatusBarHeight((Activity)context);
	}

	public BigImageDialog(Context context, int theme, String path, Bitmap bitmap, View view) {
		super(context, theme);
		this.factory = LayoutInflater.from(context);
		this.imageLoader = ImageLoader.getInstance();
		this.bitmap = bitmap;
		this.path=path;
		this.view=view;
		this.context=context;
		this.statusBarHeight=Tool.getStatusBarHeight((Activity)context);
	}
	
	public BigImageDialog(Context context, int theme, String path, View view) {
		super(context, theme);
		this.factory = LayoutInflater.from(context);
		this.imageLoader = ImageLoader.getInstance();
		// Enabling the drawing cache lets getDrawingCache return a snapshot of the view's pixels;
		// dismiss switches it off again.
		view.setDrawingCacheEnabled(true); 
		this.bitmap = view.getDrawingCache(); 
		this.path=path;
		this.view=view;
		this.context=context;
		this.statusBarHeight=Tool.getStatusBarHeight((Activity)context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(factory.inflate(R.layout.big_image_view, null));

		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.width = ConstantValue.screenWidth;
		lp.height = ConstantValue.screenHeight;
		lp.dimAmount = 1.0f;
		getWindow().setAttributes(lp);
		
		// ACTION_DOWN posts this after the system long-press timeout; a second finger, movement
		// beyond TOUCH_SLOP or ACTION_UP cancels it. If it does run, mode becomes LONGCLICK so the
		// following ACTION_UP is not taken as a tap that closes the dialog.
		mLongPressRunnable = new Runnable() {
			public void run() {
				mode = LONGCLICK;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
						// The save only starts when external storage is mounted; otherwise message
						// 15 makes the handler show a toast instead.
						if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
							new Thread(runnable_collect).start();
						} else {
							myHandler.sendEmptyMessage(15);
						}
					}
				});
				builder.setNegativeButton("不是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setMessage("保存图片到文件夹，可以吗？");
				AlertDialog mDialog = builder.create();
				mDialog.show();

			}
		};

		MyImageView bag_image = (MyImageView) findViewById(R.id.bag_image);
		bag_image.setScaleType(ImageView.ScaleType.MATRIX);

		bag_image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				
				// Masking drops the pointer index bits so that second-finger events match
				// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:// 单点touch
						
						lastX = event.getX();
						lastY = event.getY();
						
						// Each ACTION_MOVE restarts from this snapshot, so a drag applies the
						// total offset from start rather than adding up per-event deltas.
						savedMatrix.set(matrix);
						start.set(event.getX(), event.getY());
						mode = DRAG;
						
						myHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						myHandler.removeCallbacks(mLongPressRunnable);
						oldDist = spacing(event);
						// With fingers 10 px or less apart, no zoom starts and mode stays as it
						// was, which also keeps the later newDist / oldDist away from a tiny
						// divisor.
						if (oldDist > 10f) {
							savedMatrix.set(matrix);
							midPoint(mid, event);
							mode = ZOOM;
						}
						break;
					case MotionEvent.ACTION_POINTER_UP:
						mode = NONE;
						// Zooming below the original size is undone on release. Example: a 720x400
						// image pinched to scale 0.5 gives temp 360x200, so postScale(2, 2) around
						// mid restores 720x400. isFirst is only true after a zoom move actually
						// applied a scale.
						if(isFirst) {
							tempWidth *= scale;
							tempHeight *= scale;
							if(tempWidth < imageWidth || tempHeight < imageHeight) {
								matrix.postScale(imageWidth / tempWidth, imageHeight / tempHeight, mid.x, mid.y);
								tempWidth = imageWidth;
								tempHeight = imageHeight;
							}
						}
						isFirst = false;
						break;
					case MotionEvent.ACTION_UP:
						// Once the long press has fired, the release cancels nothing and is not
						// treated as a tap.
						if(mode != LONGCLICK) {
							myHandler.removeCallbacks(mLongPressRunnable);
							// The offsets are measured from the ACTION_DOWN position.
							int dx = (int) (event.getX() - lastX);
							int dy = (int) (event.getY() - lastY);
							
							// a tap without movement closes the dialog
							if (mode == DRAG && Math.abs(dx) < 10 && Math.abs(dy) < 10) {
								dismiss();
							}
						} 
						mode = NONE;
						break;
					case MotionEvent.ACTION_MOVE:
						if (mode == DRAG) {
							matrix.set(savedMatrix);
							matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
							// Movement of more than 20 px on either axis cancels the pending long
							// press; smaller wobble still lets it fire.
							if(Math.abs(event.getX() - start.x) > TOUCH_SLOP || Math.abs(event.getY() - start.y) > TOUCH_SLOP) {
								myHandler.removeCallbacks(mLongPressRunnable);
							}
						} else if (mode == ZOOM) {
							float newDist = spacing(event);
							if (newDist > 10f) {
								matrix.set(savedMatrix);
								// The ratio is taken against the distance at gesture start, e.g.
								// fingers 100 px apart moving to 150 px give 1.5, applied to
								// savedMatrix around the midpoint.
								scale = (newDist / oldDist);
								
								System.out.println("scale : 缩放大小：" + scale);
								
								matrix.postScale(scale, scale, mid.x, mid.y);
								isFirst = true;
							}
						}
						break;
				}
				view.setImageMatrix(matrix);
				
				// Consuming every event keeps the MOVE and UP events of the gesture coming to this
				// listener.
				return true;
			}

			/** 获取两点间的距离 */
			private float spacing(MotionEvent event) {
				// Only pointers 0 and 1 are measured, so any further fingers are ignored.
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return FloatMath.sqrt(x * x + y * y);
			}

			/** 获取中点 */
			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
		});

		if(isHead){
			imageLoader.displayImage(path, bag_image, listener);
		} else {
			// With no bitmap, or one of zero width, the picture is loaded from path instead.
			if (bitmap != null && bitmap.getWidth() > 0) {
				bag_image.setImageBitmap(bitmap);
				imageWidth = tempWidth = bitmap.getWidth();
				imageHeight = tempHeight = bitmap.getHeight();
				
				// Centres vertically with integer division, e.g. screen 1280, bitmap 600, status
				// bar 50 gives (1280 - 600 - 50) / 2 = 315 px down; there is no horizontal offset.
				matrix.postTranslate(0f, (ConstantValue.screenHeight - bitmap.getHeight() - statusBarHeight)/ 2);
				bag_image.setImageMatrix(matrix);
			} else {
				imageLoader.displayImage(path, bag_image, listener);
			}
		}
	}

	private static final int TOUCH_SLOP = 20;
	private static final int LONGCLICK = 3;
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private float imageWidth;
	private float imageHeight;
	private int statusBarHeight;
	private int width;
	private int height;
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Holds one of NONE, DRAG, ZOOM or LONGCLICK and is shared by the touch listener and the
	 * long-press runnable.
	 */
	private int mode = NONE;
	private Runnable mLongPressRunnable;
	private float lastX;
	private float lastY;
	private Matrix matrix = new Matrix();
	private float oldDist;
	private float scale;

	public void setIsHead(Boolean isHead) {
		this.isHead = isHead;
	}
	
	private boolean isFirst = false;
	private float tempWidth;
	private float tempHeight;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the dialog, so the
	 * worker thread posts UI work here. Message 14 reports success and closes the progress dialog,
	 * 15 reports missing storage, and 16 replaces any earlier progress dialog with a new one.
	 */
	private Handler myHandler=new Handler()
	{
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 14:
					Toast.makeText(context, "收藏成功,到蜜咔收藏中查看", Toast.LENGTH_SHORT).show();
					if(mProgressDialogLoading!=null&&mProgressDialogLoading.isShowing()){
						mProgressDialogLoading.dismiss();
					}
					break;
				case 15:
					Toast.makeText(context, "SD卡不存在", Toast.LENGTH_SHORT).show();
					break;
				case 16:
					if(mProgressDialogLoading!=null){
						if(mProgressDialogLoading.isShowing()){
							mProgressDialogLoading.dismiss();
						}
						mProgressDialogLoading=null;
					}
					mProgressDialogLoading=new ProgressDialog(context,R.style.myDialogTheme2);
					mProgressDialogLoading.setIndeterminate(true);
					mProgressDialogLoading.setCancelable(false);
					mProgressDialogLoading.setMessage("正在保存...");		
					mProgressDialogLoading.show();
					// Any key event closes the progress dialog even though it is not cancelable;
					// returning false lets the key go on to normal handling.
					mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
						
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							dialog.dismiss();
							return false;
						}
					});
					break;
				}
			}
	};
	
	private ProgressDialog mProgressDialogLoading;
	
	private Runnable runnable_collect=new Runnable()
	{
		@Override
		public void run() {			
			// The progress dialog is requested before the file is written and closed by message 14
			// only after the media scan, all off the main thread.
			myHandler.sendEmptyMessage(16);
			ImageFileCache mImageFileCache=new ImageFileCache("蜜咔收藏");
			mImageFileCache.saveBmpToSd(bitmap, path);
			ImageUtil.scanPhotoGet(path,context);
			myHandler.sendEmptyMessage(14);
		}
	};

	@Override
	public void dismiss() {
		// Turns off the drawing cache that the view constructor enabled.
		if(view!=null){
			view.setDrawingCacheEnabled(false); 	
		}
		super.dismiss();
	}

	ImageLoadingListener listener=new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,Bitmap mbitmap) {
			ImageView vi = (ImageView) view;
			if (mbitmap != null && mbitmap.getWidth() > 0 && mbitmap.getHeight() > 0) {
				BigImageDialog.this.bitmap = mbitmap; // the long-press save keeps the picture shown
				// The resized bitmap, not mbitmap, is shown, and its size sets imageWidth and
				// tempWidth, the floor used when a pinch ends.
				Bitmap bitmap = ImageUtil.zoomImg(mbitmap,ConstantValue.screenWidth);
				vi.setImageBitmap(bitmap);
				imageWidth = tempWidth = bitmap.getWidth();
				imageHeight = tempHeight = bitmap.getHeight();
				// This centring uses ConstantValue.StatusBarHeight rather than the statusBarHeight
				// field, with the same integer halving as in onCreate.
				matrix.postTranslate(0f, (ConstantValue.screenHeight - bitmap.getHeight() - ConstantValue.StatusBarHeight)/ 2);
				vi.setImageMatrix(matrix);
			} else {
				// A missing or empty result leaves the view with no picture.
				vi.setImageBitmap(null);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};
}
