/*
 * Crops an image given by the "path" extra. The image is decoded to fit the screen and shown in a
 * CropImageView, whose crop box CropImage drives in a mode chosen by the calling screen ("from").
 * Buttons switch between 3:4, square and 4:3 or rotate, and a button is highlighted only when
 * ConstantValue.flag reports that ratio. On confirm the crop is saved locally. For
 * SetUserInfoActivity the path is returned at once. For the other known callers it is stored in
 * ConstantUtil.path and opened in FeatherActivity, whose returned uri becomes this screen's
 * result. mHandler, given to CropImage, shows and hides a centered progress bar.
 */
package la.mika.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.common.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import la.mika.android.R;
import la.mika.android.constant.ConstantUtil;
import la.mika.android.constant.ConstantValue;
import la.mika.android.mywidget.CropImage;
import la.mika.android.mywidget.CropImageView;
import la.mika.android.tool.ImageUtil;

/**
 * 闪图裁切页面
 *
 */
public class CropImageActivity extends SuperActivity implements View.OnClickListener{
	
	private ImageView mSave,btnTall,btnSquare,btnWide,btnRotate;
	
	/**
	 * The initial value is replaced by the "path" extra in init.
	 */
	private String mPath = "CropImageActivity";
	private String path;
	private CropImage mCrop;
	/**
	 * Not assigned in this class, so it stays 0 and "0" is the name argument passed to saveToLocal
	 * for uploads.
	 */
	private int image_select;
	
	private String from;
	private String goodsUrl;
    private String goodsName;
    private String goodsPrice;
	
	private String TAG = "";
	private Uri uri;

    /**
     * Filled by getWindowWH before decoding so the bitmap is bounded by the screen size.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    
    /**
     * Message codes for mHandler, which CropImage receives.
     */
    public static final int SHOW_PROGRESS = 2000;
    public static final int REMOVE_PROGRESS = 2001;

	private ProgressBar mProgressBar;
	private CropImageView mImageView;

	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_PROGRESS: {
					mProgressBar.setVisibility(View.VISIBLE);
					break;
				}
				case REMOVE_PROGRESS: {
					// Removing any pending show first keeps a queued SHOW_PROGRESS from making the
					// bar reappear after it was hidden.
					mHandler.removeMessages(SHOW_PROGRESS);
					mProgressBar.setVisibility(View.INVISIBLE);
					break;
				}
			}
		}

	};

	private String mSessionId;
	
	private static final int FLAG_SET_IMAGE = 5;
	private static final String API_SECRET = "YOUR_API_SECRET";
	/**
	 * Subfolder created under the pictures directory for editor output.
	 */
	private static final String FOLDER_NAME = "mika";
	private String mApiKey;
	private File mGalleryFolder;
    /**
     * Where the editor is told to write its output.
     */
    private String mOutputFilePath;
    /**
     * Crop mode passed to CropImage: 4 for ProfleListFragment, 3 for ProfleListFragmentOne, 0 for
     * every other caller.
     */
    private int isFlag ;
    /**
     * Recycled in onDestroy.
     */
    private Bitmap mBitmap;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_trimming);
		init();
		mGalleryFolder = createFolders();
		
	}
	
	
	 public void  onResume() {
	    super.onResume(); 
	    MobclickAgent.onResume(this);
	    }
	    public void  onPause() {
	    super.onPause(); 
	    MobclickAgent.onPause(this);
	    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilds the image and crop box from the intent extras when the screen comes back.
		init();
	}
	
	@Override
	protected void onDestroy() {
		// Recycles only once; a recycled bitmap is left alone.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		System.gc();
		super.onDestroy();
	}
	
	
	
	/**
	 * Reads the extras; when "path" is absent, no views, listeners or bitmap are set up.
	 */
	private void init() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mPath = bundle.getString("path");
		from = bundle.getString("from");
		if (mPath != null) {
			getWindowWH();
			mImageView = (CropImageView)findViewById(R.id.gl_modify_avatar_image);
			mSave = (ImageView) findViewById(R.id.checkBtn);
			btnTall = (ImageView) findViewById(R.id.tallBtn);
			btnSquare = (ImageView) findViewById(R.id.squareBtn);
			btnWide = (ImageView) findViewById(R.id.wideBtn);
			btnRotate = (ImageView) findViewById(R.id.rotateBtn);
			btnSquare .setImageResource(R.drawable.trim_btn_square_off);
			btnTall .setImageResource(R.drawable.trim_btn_horizontal_off);
			btnWide .setImageResource(R.drawable.trim_btn_vertical_off);
			mSave.setOnClickListener(this);
			btnTall.setOnClickListener(this);
			btnSquare.setOnClickListener(this);
			btnWide.setOnClickListener(this);
			btnRotate.setOnClickListener(this);
			try {
				// A null decode or an exception both toast "image not found" and close the screen.
				mBitmap = ImageUtil.createBitmap(mPath,screenWidth, screenHeight);
				if (mBitmap == null) {
					Toast.makeText(this, "没有找到图片", Toast.LENGTH_SHORT).show();
					finish();
				}else{
					resetImageView(mBitmap);
				}
			} catch (Exception e) {
				Toast.makeText(this, "没有找到图片", Toast.LENGTH_SHORT).show();
				finish();
			}
			// The progress bar must exist before CropImage posts SHOW_PROGRESS.
			addProgressbar();
		}
		
	}
	
	private void getWindowWH() {
	     /***获取当前屏幕尺寸***/ 
	     DisplayMetrics dm = new DisplayMetrics();
	     this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	     this.screenWidth =dm.widthPixels;
	     this.screenHeight =dm.heightPixels;
	}

	/**
	 * Clears the view, shows the bitmap and creates a new CropImage bound to mHandler, then starts
	 * cropping in the caller's mode.
	 */
	private void resetImageView(final Bitmap bitmap) {
		mImageView.clear();
        mImageView.setImageBitmap(bitmap);
        mImageView.setImageBitmapResetBase(bitmap, true);
		mCrop = new CropImage(this, mImageView, mHandler);
		
		if(from.equals("ProfleListFragment")){
			isFlag = 4;
			mCrop.crop(bitmap,4);
			// Fixed-mode callers get no ratio buttons.
			btnTall.setVisibility(View.INVISIBLE);
			btnSquare .setVisibility(View.INVISIBLE);
			btnWide .setVisibility(View.INVISIBLE);
		}else if(from.equals("ProfleListFragmentOne")){
			mCrop.crop(bitmap,3);
			isFlag = 3;
			btnTall.setVisibility(View.INVISIBLE);
			btnSquare .setVisibility(View.INVISIBLE);
			btnWide .setVisibility(View.INVISIBLE);
		}else{
			isFlag = 0;
			mCrop.crop(bitmap,0);
			// Integer arithmetic: an 800x600 bitmap gives 800*3/4 = 600, so the wide button is
			// lit; 600x800 gives 600*4/3 = 800, so the tall one is. Any other shape lights square.
			if (bitmap.getHeight() == bitmap.getWidth()*3/4) {
				btnTall .setImageResource(R.drawable.trim_btn_horizontal_off);
				btnSquare .setImageResource(R.drawable.trim_btn_square_off);
				btnWide .setImageResource(R.drawable.trim_btn_vertical_on);
			}
			else if(bitmap.getHeight() == bitmap.getWidth()*4/3) {
				btnWide .setImageResource(R.drawable.trim_btn_vertical_off);
				btnTall .setImageResource(R.drawable.trim_btn_horizontal_on);
				btnSquare .setImageResource(R.drawable.trim_btn_square_off);
			}
			else {
				btnSquare .setImageResource(R.drawable.trim_btn_square_on);
				btnTall .setImageResource(R.drawable.trim_btn_horizontal_off);
				btnWide .setImageResource(R.drawable.trim_btn_vertical_off);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rotateBtn:
			// Passes isFlag so CropImage rotates in the crop mode chosen in resetImageView.
			mCrop.startRotate(90.0f,isFlag);
			break;
		case R.id.tallBtn:
			mCrop.showThreeToFour();
			// ConstantValue.flag is static and set outside this class; the buttons change only
			// when it matches the requested ratio.
			if (ConstantValue.flag == ConstantValue.THREE_TO_FOUR) {
				btnTall .setImageResource(R.drawable.trim_btn_horizontal_on);
				btnSquare .setImageResource(R.drawable.trim_btn_square_off);
				btnWide .setImageResource(R.drawable.trim_btn_vertical_off);
			}
			break;
		case R.id.squareBtn:
			mCrop.showFourToFour();
			if (ConstantValue.flag == ConstantValue.FOUR_TO_FOUR) {
				btnSquare .setImageResource(R.drawable.trim_btn_square_on);
				btnTall .setImageResource(R.drawable.trim_btn_horizontal_off);
				btnWide .setImageResource(R.drawable.trim_btn_vertical_off);
			}
			break;
		case R.id.wideBtn:
			mCrop.showFourToThree();
			if (ConstantValue.flag == ConstantValue.FOUR_TO_THREE) {
				btnWide .setImageResource(R.drawable.trim_btn_vertical_on);
				btnTall .setImageResource(R.drawable.trim_btn_horizontal_off);
				btnSquare .setImageResource(R.drawable.trim_btn_square_off);
			}
			
			break;
		case R.id.checkBtn:
			// The profile-photo caller gets the saved path directly and the editor is skipped.
			if(from.equals("SetUserInfoActivity")){
				path = mCrop.saveToLocal(mCrop.cropAndSave(), "myuser","userphoto");
				Intent intent = new Intent();
				intent.putExtra("path", path);
				setResult(RESULT_OK, intent);
				finish();
			}else if(from.equals("UploadBagActivity")){
				// The path is also kept in the static ConstantUtil.path for later readers. An
				// unknown "from" value does nothing on confirm.
				path = mCrop.saveToLocal(mCrop.cropAndSave(), "upload","" + image_select);
				ConstantUtil.path = path;
				
				Uri uri = Uri.parse(path);
				 startFeather(uri);
			}else if(from.equals("CommentActivity")){
				path = mCrop.saveToLocal(mCrop.cropAndSave(), "upload","" + image_select);
				ConstantUtil.path = path;
				Uri uri = Uri.parse(path);
				startFeather(uri);
			}else if(from.equals("ProfleListFragment")){
				path = mCrop.saveToLocal(mCrop.cropAndSave(), "upload","" + image_select);
				ConstantUtil.path = path;
				Uri uri = Uri.parse(path);
				startFeather(uri);
			}else if(from.equals("ProfleListFragmentOne")){
				path = mCrop.saveToLocal(mCrop.cropAndSave(), "upload","" + image_select);
				ConstantUtil.path = path;
				Uri uri = Uri.parse(path);
				startFeather(uri);
			}
			break;
		default:
			break;			
		}
	}
	
	protected void addProgressbar() {
		mProgressBar = new ProgressBar(this);
		// Added on top of the layout with addContentView, centered and hidden until SHOW_PROGRESS.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addContentView(mProgressBar, params);
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful editor result is handled; its uri is returned under "uri". A cancelled
		// edit leaves this screen open.
		if(requestCode == ACTION_REQUEST_FEATHER && resultCode == RESULT_OK){
			Uri uri = data.getData();
			Intent intent = new Intent();
			Bundle mBundle = new Bundle();
			mBundle.putParcelable("uri", uri);
			intent.putExtras(mBundle);
			setResult(RESULT_OK, intent);
			finish();

		}
		
	}

	private static final int ACTION_REQUEST_FEATHER = 100;
	/**
	 * Opens FeatherActivity on the cropped file when external storage is mounted; otherwise it
	 * only shows a toast.
	 */
	private void startFeather(Uri uri) {
		if (!isExternalStorageAvilable()) {
			Toast.makeText(this, "检测到没有SD卡", Toast.LENGTH_SHORT).show();
		}else{
			File file = getNextFileName();
			if (file!=null) {
				mOutputFilePath = file.getAbsolutePath();
				Intent newIntent = new Intent(this, FeatherActivity.class);
				newIntent.setData(uri);
				newIntent.putExtra("extra-api-key-secret", API_SECRET);
				newIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + mOutputFilePath));
				newIntent.putExtra("output-format",Bitmap.CompressFormat.JPEG.name());
				newIntent.putExtra("output-quality", 90);
				newIntent.putExtra("white-label",true);
				newIntent.putExtra("cropValue", ConstantValue.flag);
				// The caller name is forwarded only for the four known callers.
				if(from.equals("UploadBagActivity")){
				    newIntent.putExtra("from", "UploadBagActivity");
				}else if(from.equals("CommentActivity")){
				    newIntent.putExtra("from", "CommentActivity");
				}else if(from.equals("ProfleListFragment")){
				    newIntent.putExtra("from", "ProfleListFragment");
				}else if(from.equals("ProfleListFragmentOne")){
				    newIntent.putExtra("from", "ProfleListFragmentOne");
				}
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// For example, a 1080x1920 screen gives 1920/1.2 = 1600 as the largest image side.
				int max_size = Math.max(metrics.widthPixels, metrics.heightPixels);
				max_size = (int) (max_size/1.2f);
				newIntent.putExtra("max-image-size", max_size);
		        // SHA-256 of the current time in milliseconds joined with mApiKey.
		        mSessionId = StringUtils.getSha256(System.currentTimeMillis() + mApiKey);
				newIntent.putExtra("output-hires-session-id", mSessionId);
				newIntent.putExtra("save-on-no-changes", true);
				startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
			} else {
				// Reached only when the gallery folder is null or does not exist.
				new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
                .setMessage("Failed to create a new File").show();
			}
		}
	}
	/**
	 * 是否有内存卡
	 */
	private boolean isExternalStorageAvilable() {
		// Only a mounted state counts; read-only and other states return false.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Timestamped name inside the gallery folder, or null when that folder is absent.
	 */
	private File getNextFileName() {
		if (mGalleryFolder != null && mGalleryFolder.exists()) {
			File file = new File(mGalleryFolder, "_mika_" + System.currentTimeMillis() + ".jpg");
			return file;
		}
		return null;
	}
	
	/**
	 * Uses the public Pictures directory on API 8 and later and the storage root before that. The
	 * "mika" subfolder is returned if it exists or can be created, otherwise the storage root.
	 */
	private File createFolders() {
		File baseDir;
		if (Build.VERSION.SDK_INT < 8) {
			baseDir = Environment.getExternalStorageDirectory();
		} else {
			baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}
		if (baseDir==null) return Environment.getExternalStorageDirectory();
		File aviaryFolder = new File(baseDir, FOLDER_NAME);
		
		if (aviaryFolder.exists()) return aviaryFolder;
		if (aviaryFolder.mkdirs()) return aviaryFolder; 
			return Environment.getExternalStorageDirectory(); 
	}
	

}
