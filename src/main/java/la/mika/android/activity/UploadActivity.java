/*
 * Shows a picture passed in as the launching intent's URI and lets the user add a title, a
 * category and labels before publishing it to the remote snap service. onCreate decodes the
 * picture with DownloadAsync and starts a worker thread that loads the category list for the event
 * dialog. The post button runs UploadCheckDialog. If the user has no head image yet, the button
 * can first route through a camera/gallery chooser, a crop screen and an avatar upload. The
 * picture upload itself runs in UploadDataTask. Background threads and tasks report only through
 * numbered messages to myHandler, which does all UI work on the main thread, and they share the
 * fields bf, snapItem, path and labelList.
 */
package la.mika.android.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageSizes;
import com.quabetec.service.SnapItem;
import com.quabetec.service.SnapItemType;
import com.quabetec.service.SnapLabelPosition;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.CommentPictureDialog;
import la.mika.android.dialog.SettingIconDialog;
import la.mika.android.dialog.UploadCheckDialog;
import la.mika.android.dialog.UploadEventDialog;
import la.mika.android.dialog.UploadTitleDialog;
import la.mika.android.fragment.ProfileListFragment;
import la.mika.android.thirdparty.Emotions;
import la.mika.android.tool.HeightAnimation;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;
import la.mika.android.tool.Tools;

public class UploadActivity extends SuperActivity implements View.OnClickListener
{
	/**
	 * Root view inflated in onCreate, kept so reminder() has an anchor for its popup window.
	 */
	private View mView;
	
	private RelativeLayout postImageLayout;
	private ImageView mImage;
	private Bitmap mBitmap;
	
	private TextView titleEdit; //标题文本
	private UploadTitleDialog uploadTitleDialog; //标题对话框
	/**
	 * Set by goCamera to the current time in milliseconds plus ".png". It is read again in the
	 * FLAG_CHOOSE_PHONE result branch to rebuild the photo's file, because the camera result
	 * intent's data is not used.
	 */
	private String localTempImageFileName = "";
	
	private TextView eventName;
	private LinearLayout eventAddress;
	private TextView eventAddressGet;
	private UploadEventDialog uploadEventDialog;
	
	/**
	 * Category rows filled on the worker thread in runnable, each map holding typeId, picUrl and
	 * typeName. The list is handed to uploadEventDialog when message 5 arrives.
	 */
	private ArrayList<HashMap<String, String>> listData;
	
	private SettingIconDialog settingIconDialog;
	
	private ImageView userIcon;
	
	/**
	 * Cropped avatar URI from the ACTION_REQUEST_FEATHER result, decoded into userIcon by
	 * DownloadIconAsyn once message 6 arrives.
	 */
	private Uri uri;
	
	private String pathOne;
	/**
	 * Local file path of the picture being published, taken from the intent data in onCreate and
	 * read as a file by the upload code.
	 */
	private String path;
	private Uri pictrueUri;
	private SnapItem snapItem;
	/**
	 * Upload buffer shared by the avatar upload and the picture upload; each writer refills it
	 * with a whole file and flips it just before use.
	 */
	private ByteBuffer bf;
	
	/**
	 * True when the user already has a head image URL; it decides whether publishing may start
	 * directly or must pass through SettingIconDialog first.
	 */
	private Boolean isSetHead = false;
	private SharedPreferences sp;
	
	private List<SnapItemType> snapItemTypeList;
	
	private Intent intent;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the gallery, camera, crop,
	 * name and label results apart by these values.
	 */
	private static final int FLAG_CHOOSE_IMG_KITKAT = 4;
	
	private static final int FLAG_CHOOSE_IMG = 5;
	
	private static final int FLAG_CHOOSE_PHONE = 6;
	
	private static final int FLAG_ANT_GET = 7;
	
	private static final int FLAG_ANT_GET2 = 8;
	
	private static final int GET_LABEL = 200;
	
	private final static int ACTION_REQUEST_FEATHER = 100;
	/**
	 * Tracks whether the preview is currently expanded; it is flipped on every tap, so each tap
	 * reverses the previous animation.
	 */
	private Boolean mIsImageScaleup = false; // 图片是否已放大，默认缩小
	
	private List<Emotions> emotionList = new ArrayList<Emotions>(); // 表情包
	
	private ProgressDialog dialog = null;
	
	private ProgressDialog mProgressDialogLoading;
	
	/**
	 * Labels returned by LabelSetActivity; they are sent back to that screen when it is reopened
	 * and attached to the published item.
	 */
	private ArrayList<SnapLabelPosition> labelList; //标签列表，每个包含像素坐标位置，和标签内容
	/**
	 * Size of the bitmap actually shown, after any upscaling in DownloadAsync, so LabelSetActivity
	 * gets coordinates in the same pixel space as the labels.
	 */
	private int picWidth; 
	private int picHeight; 
	
    /**
     * Passed to the client opened in runnable_submit; UploadDataTask builds its own listener
     * instead.
     */
    private ProgressListener listener;
    
	/**
	 * Text shown in the popup after a successful publish; reminder() switches it from "+5" to
	 * "+10" when a category has been chosen.
	 */
	private String reminder = "+5";
    
    /**
     * Runs only on the main thread, from message 2. It shows a popup with the reminder text and
     * closes the upload progress dialog. The popup closes itself after 1400 ms, and closing it
     * starts HomePageActivity. CLEAR_TOP together with SINGLE_TOP reuses an existing
     * HomePageActivity and removes the activities above it from the stack.
     */
    private void reminder() {
   	 View view =  getLayoutInflater().inflate(R.layout.reminder, null);	 
   	 TextView event = (TextView)findViewById(R.post.eventName);
   	 // Any category text other than the 没有选择 placeholder counts as a chosen category.
   	 if(!event.getText().equals("没有选择")) {
   		reminder = "+10";
   	 }
		TextView  integral = (TextView) view.findViewById(R.id.integral);
		integral.setText(reminder);
		
		final PopupWindow mPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// dialog is null when no UploadDataTask has run; the NullPointerException, or any
		// dismissal error, is swallowed so the popup still appears.
		try
		{
			dialog.dismiss();
		}
		catch (Exception e)
		{
		}

		mPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
		// With CENTER_VERTICAL a negative y offset moves the popup upward. For example, a
		// 1920-pixel-high screen gives -480, placing it a quarter of the screen above center.
		mPopupWindow.showAtLocation(mView, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, -ConstantValue.screenHeight / 4);

		// Created on the main thread, so the delayed dismiss also runs there.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mPopupWindow.dismiss();
			}
		}, 1400);

		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Intent intent = new Intent(UploadActivity.this, HomePageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Callback for upload progress. UploadDataTask forwards num to publishProgress, and
	 * onProgressUpdate treats it as bytes sent, comparing it with the file size.
	 */
	public interface ProgressListener{  
        /** 
         * 获取文件传输的进度 
         */  
        void transferred(long num);  
    }  
    
	/**
	 * Created on the main thread during field initialization, so every message is handled there.
	 * Codes: 0 show loading, 1 hide loading, 2 published, 3 service busy, 4 publish failed, 5
	 * categories loaded, 6 avatar saved, 7 avatar failed, 8 no avatar, 9 duplicate submit, 15 no
	 * network.
	 */
	Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 2: // 发布成功
			{
				Toast.makeText(UploadActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
				reminder();
				break;
			}

			case 3: // 服务繁忙
			{	
				Toast.makeText(UploadActivity.this, "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
			
			case 15: // 网络不可用
			{
				Toast.makeText(UploadActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
			case 8: // 未设置头像
			{
				Toast.makeText(UploadActivity.this, "请先设置头像", Toast.LENGTH_SHORT).show();
				break;
			}
			case 9: // 重复提交
			{
				Toast.makeText(UploadActivity.this, "已提交，一分钟之内不能重复提交", Toast.LENGTH_SHORT).show();
				
				// dialog here is the horizontal upload progress dialog created by UploadDataTask,
				// closed so the user can retry.
				if(dialog!=null&&dialog.isShowing()) {
		        	dialog.dismiss();
		        }
				
				break;
			}
			
			case 5: // 分类加载完成
			{
				// The event dialog is built in init() before the loading thread starts, so the
				// list normally has a target by the time this message arrives.
				if (uploadEventDialog != null)
				{
					uploadEventDialog.setListData(listData);
				}
				break;
			}

			case 4: // 发布失败
			{
				Toast.makeText(UploadActivity.this, "发布失败,请重新尝试", Toast.LENGTH_SHORT).show();
				
				if(dialog!=null&&dialog.isShowing()) {
		        	dialog.dismiss();
		        }
				
				break;
			}
			case 6: // 头像设置成功
			{
				if (settingIconDialog != null)
				{
					// SettingIconDialog was shown as non-cancelable; once the avatar is saved, a
					// touch outside may close it.
					settingIconDialog.setCanceledOnTouchOutside(true);
					View view = settingIconDialog.getCustomView();
					// userIcon must be assigned before the task executes, because DownloadIconAsyn
					// reads its width and height as decode bounds.
					userIcon = (ImageView) view.findViewById(R.popup.userIcon);
					DownloadIconAsyn dAsyn = new DownloadIconAsyn();
					dAsyn.execute(uri);
					// With this set, a later doSubmit publishes instead of sending message 8.
					isSetHead = true;
				}

				break;
			}
			
			case 0: // 显示加载框
			{
				// Any earlier loading dialog is dismissed and dropped first, so repeated 0
				// messages leave only one on screen.
				if(mProgressDialogLoading!=null) {
					if (mProgressDialogLoading.isShowing()) {   
						mProgressDialogLoading.dismiss();  
		            }  
					mProgressDialogLoading = null;
				}
		
				mProgressDialogLoading = new ProgressDialog(UploadActivity.this, R.style.myDialogTheme2);   
		  
				mProgressDialogLoading.setIndeterminate(true);  
				mProgressDialogLoading.setCancelable(false); 
				mProgressDialogLoading.setMessage("正在加载...");  
		  
				mProgressDialogLoading.show(); 
				
				// Although setCancelable(false) blocks the back button's default cancel, this
				// listener dismisses the dialog on any key event. Returning false lets the key
				// continue to be handled normally.
				mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() { 
		            @Override   
		            public boolean onKey(DialogInterface dialog, int keyCode, 
		                    KeyEvent event) { 
		            	dialog.dismiss();
		                return false; 
		            } 
		        });  
		  
				break;
			}

			case 1: // 关闭加载框
			{
				if (mProgressDialogLoading != null) {   
					if (mProgressDialogLoading.isShowing()) { 
						mProgressDialogLoading.dismiss();  
		            }  
		        }
				
				break;
			}
			
			case 7: // 头像设置失败
			{
				Toast.makeText(UploadActivity.this, "头像设置失败，请重新尝试", Toast.LENGTH_SHORT).show();
				break;
			}
			

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mView =  getLayoutInflater().inflate(R.layout.upload, null);
		setContentView(mView);

		// Screen metrics are cached in shared static fields; a zero width or height means they
		// have not been measured yet.
		if(ConstantValue.screenWidth==0||ConstantValue.screenHeight==0) {
			// 获取屏幕高度宽度
			DisplayMetrics dm = new DisplayMetrics();   
			getWindowManager().getDefaultDisplay().getMetrics(dm); 
			ConstantValue.screenWidth = dm.widthPixels;
			ConstantValue.screenHeight = dm.heightPixels;
			ConstantValue.screenDensity = dm.density;
		}

		// Shows the first-use guide overlay, tracked in the same preference file that sp opens
		// below.
		Tools.setGuidImage(UploadActivity.this, R.id.relative, R.layout.first_guide_snappost, "fbbPreference");
		
		init();
		
		sp = super.getSharedPreferences("fbbPreference", Context.MODE_PRIVATE);
		
		// The launching intent must carry the picture URI as its data. Its path component is later
		// opened with FileInputStream, so it has to be a local file path.
		Intent intent = getIntent();
		pictrueUri = intent.getData();
		path = pictrueUri.getPath();
		
		// Asks the media scanner to index the picture file.
		updateMedia(path);
		
		DownloadAsync task = new DownloadAsync();
		task.execute(pictrueUri);
		
		// The list must exist before the thread that appends to it is started on the next line.
		listData = new ArrayList<HashMap<String, String>>();
		
		new Thread(runnable).start();
		
		// A non-empty head URL on the shared user object means an avatar is already set.
		if(ConstantValue.snapUser.getHeadUrl()!=null&&ConstantValue.snapUser.getHeadUrl().length()>0) {
			isSetHead = true;
		}else {
			isSetHead = false;
		}
		
	}
	
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		
	}
	
	public void onDestroy() {
        super.onDestroy();
        // Drops pending handler messages so no toast or dialog is shown for an activity that is
        // gone.
        myHandler.removeCallbacksAndMessages(null);
		if (settingIconDialog != null)
			settingIconDialog.dismiss();
		if (uploadTitleDialog != null)
			uploadTitleDialog.dismiss();
		if (uploadEventDialog != null)
			uploadEventDialog.dismiss();
	}
	
	private void init()
	{
		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		
		TextView homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setText("开始发布");
		homeText.setCompoundDrawables(null, null, null, null);

		ImageView menuBut = (ImageView) findViewById(R.actionbar.menuBut);
		menuBut.setBackgroundResource(R.drawable.header_menu_strong_bg);
		menuBut.setImageResource(R.drawable.header_btn_post);
		// 8 dp is converted to pixels so the post button keeps the same padding on every screen
		// density.
		int padding = Tool.dp2px(this, 8);
        menuBut.setPadding(padding, padding, padding, padding);
		menuBut.setOnClickListener(this);
		
		titleEdit = (TextView) findViewById(R.post.titleEdit);
		titleEdit.setOnClickListener(this);
		
		eventName = (TextView) findViewById(R.post.eventName);
		
		eventAddressGet = (TextView) findViewById(R.post.eventAddressGet);
		
		postImageLayout = (RelativeLayout)findViewById(R.post.postImageLayout);
		
		mImage = (ImageView) findViewById(R.post.postImage);
		mImage.setOnClickListener(this);
		
		// Each dialog receives the TextView it edits and writes the user's choice back into it.
		uploadTitleDialog = new UploadTitleDialog(this, R.style.myDialogTheme2, titleEdit);

		uploadEventDialog = new UploadEventDialog(this, R.style.myDialogTheme2, eventName);
		
        // The emotion list is used to convert the title text when the title dialog opens.
        emotionList = Tool.getEmotion(this);
        
		LinearLayout event = (LinearLayout) findViewById(R.post.event);
		event.setOnClickListener(this);
		
		eventAddress = (LinearLayout) findViewById(R.post.eventAddress);
		eventAddress.setOnClickListener(this);
	}

	private void updateMedia(String filepath)
    {  
        // Null MIME types and a null callback let the scanner infer the type and report nothing
        // back.
        MediaScannerConnection.scanFile(this.getApplicationContext(),  
                new String[] {filepath}, null, null);  
    }
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.actionbar.home:
		{
			finish();	
			break;
		}

		case R.actionbar.menuBut:
		{
			// startUpload branches on isSetHead. If the user has an avatar, UploadDataTask starts
			// at once. Otherwise SettingIconDialog offers three outcomes: doSet opens the picture
			// source chooser, doSubmit publishes only after an avatar has been saved and otherwise
			// sends message 8, and doCancel publishes without an avatar.
			UploadCheckDialog uploadCheckDialog = new UploadCheckDialog(this, R.style.myDialogTheme2) {
				@Override
				public void startUpload() {
					super.startUpload();
					
					if(isSetHead) {
						UploadDataTask uploadDataTask = new UploadDataTask();
						uploadDataTask.execute();
					}else {
						settingIconDialog = new SettingIconDialog(UploadActivity.this, R.style.myDialogTheme2){
							@Override
							public void doSet() {
								super.doSet();
								//采集完成，清理内存
								FeatherActivity.bitmapClear();
								setIconDialog();
							}
							
							@Override
							public void doSubmit() {
								
								if(isSetHead) {
									
									UploadDataTask uploadDataTask = new UploadDataTask();
									uploadDataTask.execute();
								}else {
									myHandler.sendEmptyMessage(8);
								}
							}
							
							@Override
							public void doCancel() {
								super.doCancel();
								UploadDataTask uploadDataTask = new UploadDataTask();
								uploadDataTask.execute();
							}
						};
						// Non-cancelable, so the user must pick one of the dialog's actions;
						// message 6 relaxes this for outside touches.
						settingIconDialog.setCancelable(false);
						settingIconDialog.show();
					}
					
				}
			};
			uploadCheckDialog.show();
			
			break;
		}

		case R.post.postImage: //缩放动画
		{
			// Collapsed preview height is fixed at 210 dp, converted to pixels for the current
			// density.
			int collapsedHeight = Tool.dp2px(this, 210); // 缩小后高度
			if (mBitmap == null)
				break;
			// Integer division truncates the ratio before the multiply. A 1080-pixel screen and a
			// 1080×1440 bitmap give 1×1440 = 1440, while a bitmap 1200 wide gives 0×height.
			int expandedHeight = (ConstantValue.screenWidth / mBitmap.getWidth()) * mBitmap.getHeight(); // 放开后高度
			HeightAnimation localHeightAnimation = null;
			if (mIsImageScaleup)
			{
				localHeightAnimation = new HeightAnimation(postImageLayout, expandedHeight, collapsedHeight);
			}
			else
			{
				localHeightAnimation = new HeightAnimation(postImageLayout, collapsedHeight, expandedHeight);
			}
			localHeightAnimation.setDuration(500L);
			// fillAfter keeps the layout at the animation's end height instead of snapping back.
			localHeightAnimation.setFillAfter(true);
			postImageLayout.startAnimation(localHeightAnimation);
			mIsImageScaleup = !mIsImageScaleup;
			break;
		}

		case R.post.titleEdit:
		{
			uploadTitleDialog.show();
			// The current title is passed through Tool.ImgtoText with the emotion list before the
			// dialog edits it.
			uploadTitleDialog.setText(Tool.ImgtoText(this, emotionList,
					titleEdit.getText().toString(), 45));
			// Forces the soft keyboard open as the title dialog appears.
			uploadTitleDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			break;
		}

		case R.post.event:
		{
			if (uploadEventDialog != null)
				uploadEventDialog.show();

			break;
		}

		case R.post.eventAddress:
		{
			//把图片的宽高提取出来，界面就不用再查询图片了
			Intent intent = new Intent(this,LabelSetActivity.class);
			intent.setData(pictrueUri);
			// Labels and the cached picture size are sent only when labels exist; the first visit
			// gets only the picture URI.
			if(labelList!=null&&labelList.size()>0) {
				intent.putExtra("labelList",labelList);
				intent.putExtra("width", picWidth);
				intent.putExtra("height", picHeight);
			}
			
			// The returned labels arrive in the GET_LABEL branch of onActivityResult.
			startActivityForResult(intent, GET_LABEL);
			break;
		}
	}
	}
	
	/**
	 * Offers camera or gallery as the avatar source. Every route returns through onActivityResult
	 * and ends at CropImageActivity with ACTION_REQUEST_FEATHER, whose result triggers the avatar
	 * upload.
	 */
	private void setIconDialog() {
		CommentPictureDialog commentPictureDialog = new CommentPictureDialog(UploadActivity.this, R.style.myDialogTheme2) {
			@Override
			public void goCamera() {
				super.goCamera();

				// Without mounted external storage the camera is not launched and nothing else
				// happens.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					localTempImageFileName = "";
					// The name is built from the current time in milliseconds, so each capture
					// writes a new file under FILE_PIC_SCREENSHOT.
					localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";
					File filePath = ConstantValue.FILE_PIC_SCREENSHOT;
					if (!filePath.exists())
					{
						filePath.mkdirs();
					}
					intent = new Intent("android.media.action.IMAGE_CAPTURE");
					File f = new File(filePath, localTempImageFileName);
					Uri u = Uri.fromFile(f);
					intent.putExtra("orientation", 0);
					// EXTRA_OUTPUT makes the camera write the full image to this file, which the
					// FLAG_CHOOSE_PHONE branch reopens by name.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
					startActivityForResult(intent, FLAG_CHOOSE_PHONE);
				}
			}

			@Override
			public void goGallery() {
				super.goGallery();
				
				intent = new Intent();
				/* 开启Pictures画面Type设定为image */ 
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");

				// 判断系统是否是KitKat  
				if (Build.VERSION.SDK_INT >= 19)   
				{  
				    // KitKat及以上返回的可能是文档Uri，使用单独的请求码处理  
				    startActivityForResult(intent, FLAG_CHOOSE_IMG_KITKAT);  
				}   
				else   
				{  
				    startActivityForResult(intent, FLAG_CHOOSE_IMG);  
				}
			}
		};
		commentPictureDialog.show();
	}
	
	@SuppressLint("NewApi") @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Resolves a gallery content URI to a file path through the MediaStore DATA column. A null
		// cursor, an empty result or a missing column shows a toast and stops; a URI without an
		// authority is ignored with no message.
		if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			
			if (uri != null && !TextUtils.isEmpty(uri.getAuthority()))
			{
				Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
				if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
					if (cursor != null)
						cursor.close();
					Toast.makeText(this, "图片没有找到", Toast.LENGTH_SHORT).show();
					return;
				}
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();
				Intent intent = new Intent(UploadActivity.this, CropImageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				// The cropper receives the source file path plus a fixed "from" tag.
				bundle.putString("from", "ProfleListFragment");
				intent.putExtras(bundle);
				startActivityForResult(intent, ACTION_REQUEST_FEATHER);
			}
		} else if (requestCode == FLAG_CHOOSE_IMG_KITKAT && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			if (uri != null) {
				// Document URIs are resolved with PictureFactroyEnterActivity.getPath, and the URI
				// itself is also passed to the cropper. Other URIs follow the same MediaStore
				// lookup as the pre-KitKat branch.
				if(DocumentsContract.isDocumentUri(getBaseContext(), uri)) {
					String path = PictureFactroyEnterActivity.getPath(getBaseContext(), uri);
					System.out.println("ProfleListFragment img_path_kitkat : " + path);
					Intent intent = new Intent(UploadActivity.this, CropImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					bundle.putString("from", "ProfleListFragment");
					bundle.putParcelable("uri", uri);
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTION_REQUEST_FEATHER);
				}else {
					if (uri != null && !TextUtils.isEmpty(uri.getAuthority()))
					{
						Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
						if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
							if (cursor != null)
								cursor.close();
							Toast.makeText(this, "图片没有找到", Toast.LENGTH_SHORT).show();
							return;
						}
						String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
						Intent intent = new Intent(UploadActivity.this, CropImageActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("path", path);
						bundle.putString("from", "ProfleListFragment");
						intent.putExtras(bundle);
						startActivityForResult(intent, ACTION_REQUEST_FEATHER);
					}
				}
			}
		}	else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK) {
			// The camera wrote to the file named in goCamera, so its path is rebuilt from
			// localTempImageFileName rather than read from data.
			File f=new File(ConstantValue.FILE_PIC_SCREENSHOT,localTempImageFileName);
			Uri u=Uri.fromFile(f);
			
			Intent intent = new Intent(UploadActivity.this, CropImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("path", u.getPath());
			bundle.putString("from", "ProfleListFragment");
			intent.putExtras(bundle);
			startActivityForResult(intent, ACTION_REQUEST_FEATHER);
			
		} else if (requestCode == ACTION_REQUEST_FEATHER && resultCode == RESULT_OK) {
		
			// The cropper returns the cropped image as a Parcelable URI under "uri"; its path is
			// treated as a local file.
			uri = data.getExtras().getParcelable("uri");
			pathOne = uri.getPath();
			updateMedia(pathOne);
			
			try
	        {
	        	// Reads the whole file into bf by allocating the channel size (cast to int) and
	        	// reading once. flip() sets the limit to the bytes read and rewinds to 0 so the
	        	// upload sees exactly the file content.
	        	FileInputStream fis = new FileInputStream(pathOne);   
	            FileChannel fc = fis.getChannel();   
	            bf = ByteBuffer.allocate ((int) fc.size());   
	            fc.read(bf);   
	            bf.flip(); 
	            fis.close();
	        }catch(Exception e) {
	        	e.printStackTrace();
	        }
			
			// Network work for the avatar runs off the main thread; results come back as handler
			// messages.
			new Thread(saveUserpicture).start();
			
		}else if(requestCode == FLAG_ANT_GET && resultCode == RESULT_OK) {
			// Inserts the returned name into the title dialog; the FLAG_ANT_GET2 variant passes an
			// extra argument of 0.
			uploadTitleDialog.antInsert(data.getExtras().getString("name"));
		}
		else if(requestCode == FLAG_ANT_GET2 && resultCode == RESULT_OK) {
				
			uploadTitleDialog.antInsert(data.getExtras().getString("name"), 0);
		}
		else if(requestCode == GET_LABEL && resultCode == RESULT_OK) {
			if(data.getExtras()!=null) {
				// Replaces any earlier labels with the returned list, and the status text then
				// reflects whether the list is non-empty.
				labelList = (ArrayList<SnapLabelPosition>) data.getExtras().getSerializable("labelList");
				
				if(labelList!=null&&labelList.size()>0) {
					eventAddressGet.setText("标签已设置");
				}else {
					eventAddressGet.setText("点击获取标签");
				}
			}
		}
	}

	
	/**
	 * Runs on a worker thread. It uploads the cropped avatar in bf, and a non-empty reply is taken
	 * as the new head URL. That URL is stored on the shared user and in the "headUrl" preference,
	 * and ProfileListFragment is flagged to refresh. Message 1 is sent after every outcome so the
	 * loading dialog closes, and the client is closed last.
	 */
	private Runnable saveUserpicture = new Runnable()
	{
		public void run()
		{
			myHandler.sendEmptyMessage(0);
			
			SnapServiceClient serviceClient = new SnapServiceClient();
			try
			{
				SnapService.Client client = serviceClient.open(UploadActivity.this);
				String status = client.doEditHeadUrlS(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), bf, 1);
				if(status!=null&&status.length()>0) {
					ProfileListFragment.isFresh = true;
					ConstantValue.snapUser.setHeadUrl(status);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("headUrl", status);
					// commit() writes synchronously, which is acceptable here because this runs on
					// a worker thread.
					edit.commit();
					myHandler.sendEmptyMessage(6);
				}else {
					myHandler.sendEmptyMessage(7);
				}
				
			}
			catch (NoNetWorkException e)
			{
				myHandler.sendEmptyMessage(15);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				myHandler.sendEmptyMessage(7);
			}

			myHandler.sendEmptyMessage(1);
			
			serviceClient.close();
		}
	};
	
	/**
	 * Decodes the saved avatar at the size of userIcon and shows it in the icon dialog; cancelling
	 * a dialog it listens to cancels the task.
	 */
	class DownloadIconAsyn extends AsyncTask<Uri, Void, Bitmap> implements DialogInterface.OnCancelListener {

		private Uri mUri;

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Bitmap doInBackground(Uri... params) {
			mUri = params[0];
			ImageSizes sizes = new ImageSizes();
			// Reads userIcon's measured width and height as decode bounds; a view not yet laid out
			// reports 0 for both.
			return DecodeUtils.decode(UploadActivity.this, mUri, userIcon.getWidth(), userIcon.getHeight(), sizes);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			if (result != null) {
				// Padding is cleared so the avatar fills the whole icon view.
				userIcon.setPadding(0, 0, 0, 0);
				userIcon.setImageBitmap(result);
			} else {
				Toast.makeText(UploadActivity.this, "Failed to load image " + mUri, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Decodes the picture to publish within screen-size bounds while a cancelable progress dialog
	 * is shown; cancelling that dialog cancels the task.
	 */
	class DownloadAsync extends AsyncTask<Uri, Void, Bitmap> implements DialogInterface.OnCancelListener
	{

		ProgressDialog mProgress;
		private Uri mUri;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mProgress = new ProgressDialog(UploadActivity.this);
			mProgress.setIndeterminate(true);
			mProgress.setCancelable(true);
			mProgress.setMessage("Loading image...");
			mProgress.setOnCancelListener(this);
			mProgress.show();
		}

		/**
		 * Background task to decode the URI
		 */
		@Override
		protected Bitmap doInBackground(Uri... params)
		{
			mUri = params[0];
			ImageSizes sizes = new ImageSizes();
			return DecodeUtils.decode(UploadActivity.this, mUri, ConstantValue.screenWidth, ConstantValue.screenHeight, sizes);
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			super.onPostExecute(result);
			// Dismisses only when the progress dialog still has a window.
			if (mProgress.getWindow() != null)
			{
				mProgress.dismiss();
			}
			if (result != null)
			{
				// 判断图片大小是否小于宽度
				float width = result.getWidth();
				float height = result.getHeight();
				// Narrower bitmaps are scaled up to screen width, keeping the aspect ratio in
				// float math. For example, a 1080-wide screen and a 540×720 bitmap give
				// 1080/540×720 = 1440, so picWidth = 1080 and picHeight = 1440.
				if (ConstantValue.screenWidth > width)
				{
					int newheight = (int) (ConstantValue.screenWidth/ width * height);
					result = ImageUtil.zoomImage(result, ConstantValue.screenWidth, newheight);
					picWidth = ConstantValue.screenWidth;
					picHeight = newheight;
				}else {
					picWidth = (int) width;
					picHeight = (int) height;
				}
				// mBitmap is what the tap-to-expand code measures, so it must be the scaled bitmap
				// that is displayed.
				mBitmap = result;
				mImage.setImageBitmap(result);
			}
			else
			{
				Toast.makeText(UploadActivity.this, "Failed to load image " + mUri, Toast.LENGTH_SHORT).show();
			}
		}

		public void onCancel(DialogInterface dialog)
		{
			cancel(true);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}

	/**
	 * Runs once per onCreate on a worker thread. It fetches the category types, turns each into a
	 * map (typeId as text) and sends message 5 only when the list is non-null. A network error
	 * sends 15 and any other exception sends 3; the client is closed afterwards in every case.
	 */
	private Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			SnapServiceClient snapclient = new SnapServiceClient();
			try
			{
				SnapService.Client client = snapclient.open(UploadActivity.this);

				snapItemTypeList = client.getItemSmallTypes();

				if (snapItemTypeList != null)
				{
					// Rows are appended without clearing, and the dialog receives the same list
					// object on message 5.
					for (SnapItemType itemType : snapItemTypeList)
					{
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("typeId", "" + itemType.getTypeId());
						hashmap.put("picUrl", itemType.getPicUrl());
						hashmap.put("typeName", itemType.getTypeName());
						listData.add(hashmap);
					}

					myHandler.sendEmptyMessage(5);
				}
			}
			catch (NoNetWorkException e)
			{
				myHandler.sendEmptyMessage(15);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}

			snapclient.close();
		}
	};
	
	/**
	 * Publishes from a plain thread, framed by loading messages 0 and 1. It rereads the picture
	 * into bf, sets the title and at most one category, and treats status 200 as success (message
	 * 2) and any other status as failure (message 4).
	 */
	private Runnable runnable_submit = new Runnable()
	{

		@Override
		public void run()
		{
			myHandler.sendEmptyMessage(0);
			
			SnapServiceClient snapclient = new SnapServiceClient();
			try
			{
				SnapService.Client client = snapclient.open(UploadActivity.this, listener);
				snapItem = new SnapItem();
				try
				{
		        	FileInputStream fis = new FileInputStream(path);   
		            FileChannel fc = fis.getChannel();   
		            bf = ByteBuffer.allocate ((int) fc.size());   
		            fc.read(bf);   
		            bf.flip(); 
		            fis.close();
		        }catch(Exception e) {
		        	e.printStackTrace();
		        }
				
				snapItem.setUploadPicBin(bf);

				snapItem.setUserId(ConstantValue.snapUser.getUserId());

				if (titleEdit.getText().toString().length() > 0)
				{
					snapItem.setItemName(titleEdit.getText().toString());
				}

				// The chosen category id is read from eventName's tag and cast to Long; with no
				// tag, no category is sent.
				if (eventName.getTag() != null)
				{
					SnapItemType type = new SnapItemType();
					type.setTypeId((Long)eventName.getTag());
					System.out.println("name=" + eventName.getText().toString());
					type.setTypeName(eventName.getText().toString());
					List<SnapItemType> snapItemTypeList = new ArrayList<SnapItemType>();
					snapItemTypeList.add(type);
					snapItem.setItemTags(snapItemTypeList);
				}

				int status = client.doPubItemS(snapItem, ConstantValue.snapUser.getSignature());
				
				if (status == 200)
				{
					myHandler.sendEmptyMessage(2);
					//发布成功，清理内存
					FeatherActivity.bitmapClear();
				}else {
					myHandler.sendEmptyMessage(4);
				}
			}
			catch (NoNetWorkException e)
			{
				myHandler.sendEmptyMessage(15);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}

			snapclient.close();
			myHandler.sendEmptyMessage(1);
		}
	};
	
	/**
	 * Publishing path used by the post button. onPreExecute runs on the main thread: it loads the
	 * picture into bf, records its size and shows a horizontal progress dialog. doInBackground
	 * builds and sends the item with progress callbacks. onPostExecute turns the returned status
	 * into a handler message.
	 */
	private class UploadDataTask extends AsyncTask<Void, Integer , Integer>
	{
		int totalSize;
		
		/**
		 * doInBackground执行之前调用此方法 可以取得需要的数据
		 */
		@Override
		protected void onPreExecute()
		{
			try {
					FileInputStream fis = new FileInputStream(path);   
		    	    FileChannel fc = fis.getChannel();
		    	    // totalSize is the file size in bytes, cast to int. The message shows
		    	    // kilobytes as bytes/1000, so a 2,500,000-byte file reads "0k/2500k".
		    	    totalSize = (int) fc.size();
		    	    bf = ByteBuffer.allocate((int) fc.size());   
		    	    fc.read(bf);   
		    	    bf.flip(); 
		    	    fis.close();
		    	    dialog = new ProgressDialog(UploadActivity.this);
		    		dialog.setTitle("发布图片");
		    		dialog.setMessage("0k/"+totalSize/1000+"k");
		    		dialog.setIndeterminate(false);
		    		dialog.setCanceledOnTouchOutside(false);
		    		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    		dialog.setProgress(0);
		    		dialog.show();
			} catch (Exception e) {
					e.printStackTrace();
			}
		}
		/**
		* 这里的Integer参数对应AsyncTask中的第二个参数 在doBackground中调用 更新UI
		* 在doBackground方法中 调用publishProgress方法才会执行
		*/
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Percent complete from the bytes reported so far. For example, 1,250,000 of 2,500,000
			// gives 50. At exactly 100 the text switches to waiting for the server.
			int progress = (int) (((float)values[0]/totalSize)*100);
			if(progress!=100){
				dialog.setMessage(values[0]/1000+"k/"+totalSize/1000+"k");
			}else{
				dialog.setMessage("上传完成，等待服务端处理");
			}
			dialog.setProgress(progress);
			}
		
		/**
		 * 此方法为耗时操作 ，运行在子线程中 可以完成相关的数据加载，例如网络访问等操作。
		 * 此方法中调用 publishProgress 方法更新UI
		 */
		@Override
		protected Integer doInBackground(Void... arg0)
		{
			SnapServiceClient snapclient = new SnapServiceClient();
			try
			{
				// The listener relays each transfer count through publishProgress, so
				// onProgressUpdate runs on the main thread; the long is cast to int.
				SnapService.Client client = snapclient.open(UploadActivity.this, new ProgressListener() {
					@Override
					public void transferred(long num) {
						publishProgress((int) num);
					}
				});
				snapItem = new SnapItem();
				// bf was filled in onPreExecute; if that read threw, the exception was only
				// printed and bf keeps whatever it held before.
				snapItem.setUploadPicBin(bf);
				snapItem.setUserId(ConstantValue.snapUser.getUserId());
				if (titleEdit.getText().toString().length() > 0)
				{
					snapItem.setItemName(titleEdit.getText().toString());
				}

				if (eventName.getTag() != null)
				{
					SnapItemType type = new SnapItemType();
					type.setTypeId((Long)eventName.getTag());
					System.out.println("name=" + eventName.getText().toString());
					type.setTypeName(eventName.getText().toString());
					List<SnapItemType> snapItemTypeList = new ArrayList<SnapItemType>();
					snapItemTypeList.add(type);
					snapItem.setItemTags(snapItemTypeList);
				}
				
				// Labels are attached only when LabelSetActivity has returned a list.
				if(labelList!=null) {
					snapItem.setLabelList(labelList);
				}
				System.out.println("-----labelList="+labelList);
				
				int status = client.doPubItemS(snapItem, ConstantValue.snapUser.getSignature());
				snapclient.tclose();
				return status;
			}
			catch (NoNetWorkException e)
			{
				myHandler.sendEmptyMessage(15);
			}
			catch (Exception e)
			{
				System.out.println("-------e="+e.getMessage());
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
				snapclient.tclose();
			}
			// Any exception path returns 0, so onPostExecute also sends message 4 after the 3 or
			// 15 already sent here.
			return 0;
		}

		/**
		 * 在doBackground方法执行结束时再执行此方法
		 */
		@Override
		protected void onPostExecute(Integer result)
		{
			// Status 200 means published, 616 means a repeated submission (message 9), and any
			// other value, including the 0 from a failure, means failed.
			if (result == 200)
			{
				myHandler.sendEmptyMessage(2);
				FeatherActivity.bitmapClear();
			}else if(result==616) {
				myHandler.sendEmptyMessage(9);
			}else {
				myHandler.sendEmptyMessage(4);
			}
			
		}
	}
	
}
