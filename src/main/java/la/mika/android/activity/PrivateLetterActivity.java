/*
 * Shows a one-to-one private message conversation with the user whose id arrives in the launching
 * intent, and lets the signed-in user send text with emoji, pin the conversation, blacklist the
 * partner or clear its history. Network calls run on plain threads or AsyncTasks that each open
 * and close a SnapServiceClient, and they report back by sending integer codes to myHandler, which
 * updates the views on the main thread. Messages are kept as string maps in listData, which is
 * shared by the adapter, the two paging loaders and the broadcast receiver that appends incoming
 * letters. Picking an image goes from the gallery or camera to CropImageActivity, and
 * onActivityResult then reads the cropped file into imageBuffer while DownloadAsync shows a
 * thumbnail. A left padding of zero on postImage is the marker that an image is attached.
 */
package la.mika.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageSizes;
import com.quabetec.service.SnapMessage;
import com.quabetec.service.SnapMessageInterFace;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.adapter.PrivateLetterAdapter;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.CommentPictureDialog;
import la.mika.android.dialog.PrivateSettingDialog;
import la.mika.android.mywidget.MyProgressDialog;
import la.mika.android.thirdparty.Emotions;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;
import la.mika.android.view.PullToRefreshBase;
import la.mika.android.view.PullToRefreshListView;

public class PrivateLetterActivity extends SuperActivity implements View.OnClickListener{

	/**
	 * Holds the launching intent at first, but pictureDialog reassigns it to the gallery and
	 * camera request intents.
	 */
	private Intent intent;
	
	private ListView listView;
	private PullToRefreshListView mRefreshableView;
	private MyProgressDialog mProgressDialogLoading;
	private PrivateLetterAdapter privateLetterAdapter;
	/**
	 * Rows shown by the adapter, each a map with keys such as messageId, userId, toId, headUrl,
	 * content and pubTime; onCreate creates it before the first load thread starts, so that
	 * thread's posted addAll has a list to fill.
	 */
	private ArrayList<HashMap<String, String>> listData;
	
	/**
	 * Scratch map for the row being built on the main thread; the first-page loader builds its own
	 * local maps instead.
	 */
	private HashMap<String, String> hashmap;
	
	private List<SnapMessage> snapMessageList;
	/**
	 * Reply from the last send, written by runnable_submit and read by handler case 4 to build the
	 * new row.
	 */
	private SnapMessage snapMessageGet;
	
	/**
	 * Page size passed to getMessageInterFace.
	 */
	private static final int ITEM_NUM = 15;
	/**
	 * Next page to request; each load sends the current value and then increments it, and a failed
	 * load decrements it again so the same page is retried. With 15 per page, the first load asks
	 * for page 1 and leaves 2 for the next pull-to-refresh.
	 */
	private int currentPage = 1;
	//表情列表
	private List<Emotions> emotionList = new ArrayList<Emotions>();
	
	private long userId;
	private String userName;
	/**
	 * True until the first load finishes; loadingLay is shown and hidden only while this is true,
	 * so later refreshes rely on the pull header instead.
	 */
	private Boolean firstLoading = true;
	
	private LinearLayout loadingLay;//显示和隐藏控制
	
	private LinearLayout mFooter;//底部输入bar原始界面
	private EditText postText;//输入框
	private ImageView menuBut;//右上角设置 
	private ImageView postFace;//底部输入bar表情
	private ImageView postImage;//底部输入bar图片
	private String content;
	
	private GridView face_gridView;//表情
	private Boolean isFaceShow = false;//底部输入bar表情界面展示状态
	private Boolean isAddShow = false;//底部输入bar添加内容界面显示状态
	private LinearLayout comment_add_lay;//底部输入bar添加内容界面
	private ImageView comment_add_but;//底部输入bar添加内容
	private ImageView comment_ant_add;
	
	/**
	 * Whole bytes of the cropped image, read in onActivityResult; clearInput sets it back to null
	 * when it resets the attached thumbnail.
	 */
	private ByteBuffer imageBuffer;
	
	//Action to process the message received.
	private static final String ACTION_GET_MESSAGE = "la.mika.android.privateletter";
	/**
	 * Request code for the CropImageActivity result, which carries the cropped image's uri in the
	 * "uri" extra.
	 */
	private final static int ACTION_REQUEST_FEATHER = 100;
	//选择图片类型消息
	private static final int FLAG_CHOOSE_IMG_KITKAT = 4;
	/**
	 * Gallery requests use this code or FLAG_CHOOSE_IMG_KITKAT depending on SDK level, because
	 * from API 19 the picker may return document URIs that need a different path lookup.
	 */
	private static final int FLAG_CHOOSE_IMG = 5;
	//选择照相类型消息
	private static final int FLAG_CHOOSE_PHONE = 6;
	/**
	 * Static and saved in onSaveInstanceState, so the camera result can rebuild the photo path
	 * even if the activity is recreated while the camera app is open.
	 */
	private static String localTempImageFileName = "";
	
	/**
	 * isTop and isBlacklist start from the intent extras and are flipped by the settings dialog
	 * before the matching server thread runs.
	 */
	private Boolean isTop = false;
	private Boolean isBlacklist = false;
	private PrivateSettingDialog privateSettingDialog;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("localTempImageFileName", localTempImageFileName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before anything else runs, so a camera result arriving after recreation finds
		// the file name.
		if (savedInstanceState != null && savedInstanceState.containsKey("localTempImageFileName")) {
			localTempImageFileName = savedInstanceState.getString("localTempImageFileName");
		}
		setContentView(R.layout.comment);
		//XG
		// 1.获取设备Token
		if(!Tool.isServiceRun(this, "com.tencent.android.tpush.service.XGPushService")){//首先判断xg是否在运行，如果已经在运行就不登录了
			XGPushManager.registerPush(getApplicationContext(), ""+ConstantValue.snapUser.getUserId(),
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object data, int flag) {// token在设备上的注册ID
						// Binding the token is network work, so it runs on a new thread; the
						// client is closed whether or not the call throws.
						new Thread(new Runnable() {
						      public void run() {
						    	SnapServiceClient snapclient = new SnapServiceClient();
						  		try{
						  			SnapService.Client c = snapclient.open(PrivateLetterActivity.this);
						  			c.doBindingXingeToken(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(),2, data.toString(), "");
						  		} catch (Exception e) {e.printStackTrace();}
						  	    snapclient.close();
						      }
						    }).start();
					}
					@Override
					public void onFail(Object data, int errCode, String msg) {
						Log.w("TPush", "+++ register push fail. token:" + data+ ", errCode:" + errCode + ",msg:" + msg);
					}
			 });
		}
		
		intent = this.getIntent();
		// The partner id defaults to 0 when the extra is missing; the receiver and every server
		// call compare against or send this value.
		userId = intent.getLongExtra("userId", 0);
		userName = intent.getStringExtra("userName");
		isTop = intent.getBooleanExtra("isTop", false);
		// The blacklist state arrives under the key isForbit.
		isBlacklist = intent.getBooleanExtra("isForbit", false);

		// Publishes which conversation is open for other screens; onDestroy sets it back to 0.
		ConstantValue.IsClearId = userId;//判断通知列表刷新
		init();//初始化
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_GET_MESSAGE);
		// Highest priority, so this receiver is offered ordered broadcasts of the action before
		// lower-priority receivers.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(myReceiver, filter);
		
		listData = new ArrayList<HashMap<String, String>>();
		// Loads the first page in the background; results reach the views through myHandler.
		new Thread(runnable).start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; marking the conversation as read then runs on
		// its own thread because the screen is already going away.
		unregisterReceiver(myReceiver);
		new Thread(runnable_num_clear).start();
		ConstantValue.IsClearId = 0L;//判断通知列表刷新
	}

	// 控件初始化
	private void init() {
        // init wires the action bar, the list, the input bar and the emoji panel; it reads
        // userName, so onCreate calls it only after the extras are read.
        TextView homeText = (TextView) this.findViewById(R.actionbar.homeText);
        homeText.setText(userName);
        homeText.setCompoundDrawables(null, null, null, null);
        
		RelativeLayout back = (RelativeLayout) this.findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		ImageView menuBut = (ImageView) this.findViewById(R.actionbar.menuBut);
		menuBut.setImageResource(R.drawable.news_set);
		menuBut.setVisibility(View.VISIBLE);
		int i = Tool.dp2px(PrivateLetterActivity.this, 8);
		menuBut.setPadding(i, i, i, i);
		menuBut.setOnClickListener(this);
		//列表初始化
		mRefreshableView = (PullToRefreshListView) this.findViewById(R.comment.pull_refresh_list);
		mRefreshableView.setPullLabel(getString(R.string.pull_to_load_pull_label));
        mRefreshableView.setReleaseLabel(getString(R.string.pull_to_load_release_label));
        mRefreshableView.setRefreshingLabel(getString(R.string.pull_to_load_refreshing_label));
		// The adapter attaches to this inner ListView, while pulling the wrapper loads older pages
		// through GetDataTask.
		listView = mRefreshableView.getRefreshableView();
		listView.setBackgroundResource(R.color.tl_pull_bg);
		listView.setDivider(getResources().getDrawable(R.drawable.com_facebook_list_divider));
		listView.setDividerHeight(0);
		listView.setSelector(new ColorDrawable(0));
		mRefreshableView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
        		new GetDataTask().execute();
            }
        });
		
		postText = (EditText) this.findViewById(R.comment.postText);
		postText.setHint("私信");
		mFooter = (LinearLayout) this.findViewById(R.comment.footer);
		// Focusing the input expands the footer and hides the emoji panel, so the keyboard and the
		// panel do not share the space.
		postText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					changeHeight();
					face_gridView.setVisibility(View.GONE);//============控制表情是否展示=========
					isFaceShow = false;//控制表情是否展示
				}
			}
		});
		// Returning false lets the EditText still handle the touch itself; the panel is hidden
		// only when Tool.showSoftkeybord returns true.
		postText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					boolean bool = Tool.showSoftkeybord(PrivateLetterActivity.this,postText);
					if(bool){
						face_gridView.setVisibility(View.GONE);//============控制表情是否展示=========
						isFaceShow = false;//控制表情是否展示
					}
				}
				return false;
			}
		});
		
		comment_add_but = (ImageView) this.findViewById(R.comment.comment_add_but);
		comment_add_but.setOnClickListener(this);
		comment_add_but.setVisibility(View.GONE);
		
		postFace = (ImageView) this.findViewById(R.comment.postFace);
		postFace.setOnClickListener(this);
		comment_ant_add = (ImageView) this.findViewById(R.comment.comment_ant_add);
		comment_ant_add.setOnClickListener(this);
		
		postImage = (ImageView) this.findViewById(R.comment.postImage);
		postImage.setOnClickListener(this);
		
		Button sendBtn = (Button) this.findViewById(R.comment.sendBtn);
		sendBtn.setOnClickListener(this);
		comment_add_lay = (LinearLayout) this.findViewById(R.comment.comment_add_lay);
		loadingLay = (LinearLayout) this.findViewById(R.id.loadingLay);//==============显示和隐藏控制
		//表情
		face_gridView = (GridView) this.findViewById(R.comment.face_gridView);//==============控制表情是否展示
		emotionList = Tool.getEmotion(this);//获取表情
		Tool.addexpression(this,emotionList, face_gridView);//将表情添加给表情面板
		//表情点击事件
		face_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				// The last grid item acts as backspace; every other item inserts its phrase at the
				// cursor, rendered by Tool.txtToImg at size 45.
				Emotions emtions = emotionList.get(position);
				int cursor = postText.getSelectionStart();// 取得光标位置
				// A cursor at 0 first gets a leading space and moves to 1, so the code below never
				// works on an empty prefix.
				if (cursor == 0)
				{
					postText.getText().insert(cursor, " ");
					cursor = 1;
				}
				if (position == emotionList.size()-1)
				{
					// Backspace: if the text before the cursor ends with a whole phrase that
					// starts at the last "[", the whole phrase is removed at once. Example: with
					// text " hi[ab]", the cursor at 7 and a phrase "[ab]" in the list, lastIndexOf
					// gives 3, the slice "[ab]" matches, and characters 3 to 7 are deleted.
					String tempStr = postText.getText().toString().substring(0,cursor);
					int i = tempStr.lastIndexOf("[");// 取得字符串中最后一个“[”
					if (i != -1)
					{
						CharSequence cs = tempStr.subSequence(i, cursor);
						for (int index = 0; index < emotionList.size(); index++)
						{
							String face = emotionList.get(index).getPhrase();
							if (cs.equals(face))// 如果表情符和最后一个“[”及后面的字符相等，则删除表情符
							{
								postText.getEditableText().delete(i, cursor);
								return;
							}
						}
						
					}
					// No "[" or no matching phrase: only the single character before the cursor is
					// deleted.
					postText.getText().delete(cursor-1, cursor);

				}else
				{
					postText.getText().insert(cursor, Tool.txtToImg(PrivateLetterActivity.this,emotionList,emtions.getPhrase(),
									45));
				}
			}
		});
	}
	
	//清空输入框，换行
	public void clearInput(){
		// clearInput returns the footer to its collapsed 35dp, one-line state after a send, moves
		// focus off the input and hides the keyboard.
		postText.setText("");
		mFooter.requestFocus();
		mFooter.requestFocusFromTouch();
		LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams) mFooter
				.getLayoutParams();
		localLayoutParams.height = Tool.dp2px(this, 35);
		mFooter.setLayoutParams(localLayoutParams);
		mFooter.setPadding(0, 0, 0, 0);
		postText.setMinLines(1);
		postText.setPadding(Tool.dp2px(this, 10), 0, 0, 0);
		// A left padding of 0 means DownloadAsync has put a thumbnail in postImage; restoring 1dp
		// padding and the default icon and dropping imageBuffer removes the attachment.
		if(postImage.getPaddingLeft()==0){
			int i = Tool.dp2px(this, 1);
			postImage.setPadding(i, i, i, i);
			postImage.setImageResource(R.drawable.tl_icon_snapcomment);
			imageBuffer = null;
		}
		Tool.hideSoftkeybord(this, postText);
	}
	
	//按行编辑不自动换行，自动弹出软件盘
	public void changeHeight(){
		// changeHeight does the opposite of clearInput: at least two lines, the footer wraps its
		// content with 10dp padding, and the keyboard is shown.
		this.postText.setMinLines(2);
		postText.setPadding(0, 0, 0, 0);
		ViewGroup.LayoutParams localLayoutParams = mFooter.getLayoutParams();
		localLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mFooter.setLayoutParams(localLayoutParams);
		int i = Tool.dp2px(this, 10);
		mFooter.setPadding(i, i, i, i);
		Tool.showSoftkeybord(this,postText);
	}
	
	/**
	 * Confirms removal of the attached image; restoring a nonzero padding makes the next postImage
	 * click open the picker again.
	 */
	protected void deletedialog(){  
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setMessage("删除该图片吗?");  
		
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
		       @Override  
		       public void onClick(DialogInterface dialog, int which) {  
		    	   dialog.dismiss();  
		    	   int i = Tool.dp2px(PrivateLetterActivity.this, 1);
				   postImage.setPadding(i, i, i, i);
		           postImage.setImageResource(R.drawable.picture_add_bg);
		       }  
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
		       @Override  
		       public void onClick(DialogInterface dialog, int which) {  
		          dialog.dismiss();  
		       }  
		 });
		
		builder.create().show();
	}
	
	//图片对话框弹出
	protected void pictureDialog() {
		// The anonymous subclass fills in the two choices the dialog offers, gallery and camera.
		CommentPictureDialog commentPictureDialog = new CommentPictureDialog(this, R.style.myDialogTheme2) {
			@Override
			public void goGallery() {
				super.goGallery();
				intent = new Intent(); 
				intent.setAction(Intent.ACTION_GET_CONTENT);//选择的图片是SD卡的
				intent.setType("image/*");//图片类型
				// 19 is KitKat; the request code tells onActivityResult which path lookup to use.
				if (Build.VERSION.SDK_INT >= 19) {  
					startActivityForResult(intent, FLAG_CHOOSE_IMG_KITKAT);
			    } else {
			    	startActivityForResult(intent, FLAG_CHOOSE_IMG);
			    }
			}
			@Override
			public void goCamera() {
				super.goCamera();
				//弹出照相
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))//判断内存卡是否插入
				{
		            // Reached only when external storage is mounted; otherwise the camera choice
		            // does nothing.
		            try {
		            	localTempImageFileName = "";
			        	// The name is the current time in milliseconds plus ".png", kept in the
			        	// static field so onActivityResult can find the file.
			        	localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";
		        		File filePath = ConstantValue.FILE_PIC_SCREENSHOT;
		        		if (!filePath.exists()) {
		        			filePath.mkdirs();//创建照片的存储目录
		        		}
		        		intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   //"android.media.action.IMAGE_CAPTURE"
		        		File f = new File(filePath, localTempImageFileName);
					    Uri u = Uri.fromFile(f);
		        		intent.putExtra("orientation", 0);
		        		// EXTRA_OUTPUT makes the camera write the full image to this file rather
		        		// than returning a small bitmap in the result.
		        		intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
		        		startActivityForResult(intent, FLAG_CHOOSE_PHONE);
		            }catch (ActivityNotFoundException e) { e.printStackTrace();  }
				}
			}
		};
		commentPictureDialog.show();
	}
	
	//提交消息弹出界面
	protected void dialog() {  
		   // Confirmation before sending; only the confirm button starts runnable_submit.
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		   builder.setMessage("发布私信?");  
		   
		   builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
		      @Override  
		      public void onClick(DialogInterface dialog, int which) {
		    	     dialog.dismiss(); 
		    	     new Thread(runnable_submit).start();
		      }
		   });
		
		   builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
		      @Override  
		      public void onClick(DialogInterface dialog, int which) {
		         dialog.dismiss();  
		      }  
		   });
		
		   builder.create().show();
	}
	
	/** 
	* Scans the file so that it is added to the media store.
	*/ 
	private void updateMedia(String filepath) 
	{ 
	  // No callback is given, so the scan may finish after this call returns.
	  MediaScannerConnection.scanFile(this.getApplicationContext(), new String[] {filepath}, null, null); 
	}
	
	/**
	 * First-page loader started from onCreate; message 0 before the request and message 1 after it
	 * bracket the first-load indicator.
	 */
	private Runnable runnable = new Runnable() {
	    public void run() {
	    	myHandler.sendEmptyMessage(0);
	    	SnapServiceClient snapclient = new SnapServiceClient();
	  		try{
	  			SnapService.Client c = snapclient.open(PrivateLetterActivity.this);
	  			// currentPage++ sends the current page and advances it for the next
	  			// pull-to-refresh.
	  			SnapMessageInterFace smi = c.getMessageInterFace(ConstantValue.snapUser.getUserId(), userId, ITEM_NUM, currentPage++);
	  			snapMessageList = smi.getSnapMessages();
	  			// Rows are built into a local list off the main thread; the post puts addAll on
	  			// the main thread, and because the handler runs posts and messages in order, it
	  			// finishes before message 2 rebinds the adapter.
	  			final ArrayList<HashMap<String, String>> loaded = new ArrayList<HashMap<String, String>>();
	  		    for (SnapMessage b:snapMessageList) {
	  		    	HashMap<String, String> hashmap = new HashMap<String, String>();
	  		    	hashmap.put("messageId", ""+b.getMessageId());
		  		    hashmap.put("userId", ""+b.getUserid());
		  		    hashmap.put("toId", ""+b.getToid());
		  		    hashmap.put("headUrl", b.getHeadUrl());
		  		    hashmap.put("content", b.getContent());
		  		    hashmap.put("pubTime", b.getPubTime());
		  		    loaded.add(hashmap);
	  		    }
	  		    myHandler.post(new Runnable() {
	  		    	public void run() {
	  		    		listData.addAll(loaded);
	  		    	}
	  		    });
	  		    myHandler.sendEmptyMessage(2);
	  	  	}catch (NoNetWorkException e) {
	            // NoNetWorkException shows its own toast (15) and leaves currentPage advanced,
	            // unlike other failures.
	            myHandler.sendEmptyMessage(15); 
	  		} catch (Exception e) {
				e.printStackTrace();
				// Other failures roll the page back so the same page is fetched next time, and
				// they show the network toast.
				currentPage--;
				myHandler.sendEmptyMessage(3);
			}
	  		snapclient.close();
    		// Sent after both success and caught failures, once the client is closed, so the
    		// first-load indicator is hidden either way.
    		myHandler.sendEmptyMessage(1);
	    }
	};
	
	//提交消息线程
	private Runnable runnable_submit = new Runnable() {
	    // Sends the input text to the partner. Status 200 adds the row (4), 620 and 621 show
	    // refusal toasts (8, 9), and any other status shows nothing beyond message 7 closing the
	    // progress dialog.
	    public void run() {
	    	myHandler.sendEmptyMessage(6);
	    	SnapServiceClient snapclient = new SnapServiceClient();
	  		try{
	  			SnapService.Client c = snapclient.open(PrivateLetterActivity.this);
	  			// The text is read here, on the worker thread, at the moment of sending.
	  			content = postText.getText().toString();
	  			SnapMessage snapMessage = new SnapMessage();
	  			snapMessage.setUserid(ConstantValue.snapUser.getUserId());
	  			snapMessage.setContent(content);
	  			snapMessage.setToid(userId);
	  			snapMessageGet = c.doSendSnapMessage(snapMessage);
	  			int result = snapMessageGet.getStatus();
	    		if(result == 200){
	    			myHandler.sendEmptyMessage(4);
	    		}else if(result == 620){
	    			myHandler.sendEmptyMessage(8);
	    		}else if(result == 621){
	    			myHandler.sendEmptyMessage(9);
	    		}
	  		} catch (Exception e) {
	  			e.printStackTrace();
	  			myHandler.sendEmptyMessage(3);
	  		}
	  		snapclient.close();
    		myHandler.sendEmptyMessage(7);
	    }
	};
	
	/**
	 * Marks the conversation with userId as read on the server; started from onDestroy.
	 */
	private Runnable runnable_num_clear = new Runnable() {
	    public void run() {
	    	SnapServiceClient snapclient = new SnapServiceClient();
	  		try{
	  			SnapService.Client c = snapclient.open(PrivateLetterActivity.this);
	    		c.updateReadStatus(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), userId);
	  		} catch (Exception e) {e.printStackTrace();}
	  	    snapclient.close();
	    }
	};
	
	/**
	 * Deletes the conversation on the server and then blanks the content of the shared entry
	 * ConstantValue.fobitSetmap; the dialog has already cleared the local list.
	 */
	private Runnable runnable_content_delete = new Runnable() {
	    public void run() {
	    	SnapServiceClient snapclient = new SnapServiceClient();
	  		try{
	    		SnapService.Client c = snapclient.open(PrivateLetterActivity.this);
	    		c.clearMsg(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), userId, true);
	    		ConstantValue.fobitSetmap.put("content", "");
	  		} catch (Exception e) {e.printStackTrace();}
	  	    snapclient.close();
	    }
	};
	
	/**
	 * cansend encodes both flags: 0 for neither, 1 for blacklisted, 2 for pinned and 3 for both,
	 * as the branches here, in runnable_blacklist_remove and in runnable_top set it.
	 */
	private Runnable runnable_blacklist_add = new Runnable() {
	    public void run() {
	    	SnapServiceClient snapclient = new SnapServiceClient();
	  		try{
	    		SnapService.Client c = snapclient.open(PrivateLetterActivity.this);
	    		c.addMsgBlackUser(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), userId);
	    		if(isTop){
	    			ConstantValue.fobitSetmap.put("cansend", "3");
	    		}else{
	    			ConstantValue.fobitSetmap.put("cansend", "1");
	    		}
	  		} catch (Exception e) {
	  			e.printStackTrace();
	  			// isBlacklist was flipped before this thread started, so a failure flips it back
	  			// and shows the network toast.
	  			isBlacklist = false;
	  			myHandler.sendEmptyMessage(3);
	  		}
	  	    snapclient.close();
	    }
	};
	
	private Runnable runnable_blacklist_remove = new Runnable() {
	    public void run() {
	    	SnapServiceClient snapclient = new SnapServiceClient();
	  		try{
	    		SnapService.Client c = snapclient.open(PrivateLetterActivity.this);
	    		c.delMsgBlackUser(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), userId);
	    		if(isTop){
	    			ConstantValue.fobitSetmap.put("cansend", "2");
	    		}else{
	    			ConstantValue.fobitSetmap.put("cansend", "0");
	    		}
	  		} catch (Exception e) {
	  			e.printStackTrace();
	  			// A failed removal restores the blacklisted flag and shows the network toast.
	  			isBlacklist = true;
	  			myHandler.sendEmptyMessage(3);
	  		}
	  	    snapclient.close();
	    }
	};
	
	/**
	 * isTop has already been toggled by goSettingOne. Pinning remembers the entry's index in
	 * position and moves it to index 5 of ConstantValue.listData; unpinning moves it back.
	 * Example: an entry at index 12 is stored as position 12 and moved to 5, and unpinning puts it
	 * back at 12.
	 */
	private Runnable runnable_top = new Runnable() {
	    public void run() {
	    	SnapServiceClient snapclient = new SnapServiceClient();
	  		try{
	    		SnapService.Client c = snapclient.open(PrivateLetterActivity.this);
	    		c.setMsgTopSet(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), userId, isTop);
	    		if(isTop){
	    			ConstantValue.fobitSetmap.put("cansend", isBlacklist ? "3" : "2");
	    			position = ConstantValue.listData.indexOf(ConstantValue.fobitSetmap);
	    			ConstantValue.listData.remove(ConstantValue.fobitSetmap);//移除掉
	    			ConstantValue.listData.add(5, ConstantValue.fobitSetmap);//放到下标5的位置
	    		}else{
	    			ConstantValue.fobitSetmap.put("cansend", isBlacklist ? "1" : "0");
	    			// A position of 0 means no earlier index was recorded, so the entry stays
	    			// where it is.
	    			if(position != 0){
	    				ConstantValue.listData.remove(ConstantValue.fobitSetmap);//移除掉
	    		    	ConstantValue.listData.add(position, ConstantValue.fobitSetmap);//放回原来的位置
	    			}
	    		    
	    		}
	  		} catch (Exception e) {e.printStackTrace();}
	  	    snapclient.close();
	    }
	};
	
	/**
	 * Index the shared entry had in ConstantValue.listData before pinning; stays 0 until
	 * runnable_top pins.
	 */
	private int position = 0;

	/**
	 * Worker threads request every view update through these codes; the handler is created with
	 * the activity, so they run on the main thread.
	 */
	Handler myHandler = new Handler() {
	      public void handleMessage(Message msg) {
	      switch (msg.what) {
	      case 0:
	    	// Code 0: show the loading layout, but only for the first load.
	    	if(firstLoading){
	    	    loadingLay.setVisibility(View.VISIBLE);
	    	}
	    	break;
	      // No break: after hiding the first-load indicator, execution continues into case 2 and
	      // refreshes the list.
	      case 1:
		    if(firstLoading){
		    	loadingLay.setVisibility(View.INVISIBLE);
		    	firstLoading = false;
		    }
	      case 2:
		    	// The first refresh creates and sets the adapter; later ones notify it and jump to
		    	// the last row, where the newest message sits.
		    	if(listView.getAdapter()==null){// 解析数据，并展示 
			    	privateLetterAdapter = new PrivateLetterAdapter(PrivateLetterActivity.this, listData,emotionList);
			    	listView.setAdapter(privateLetterAdapter);		
			    }else{
			    	privateLetterAdapter.notifyDataSetChanged();//告诉adapter数据源更新
			    	listView.setSelection(listData.size() - 1);//listView默认定位在最后一行
		        }
	    	break;
		  case 3:
				Toast.makeText(PrivateLetterActivity.this,PrivateLetterActivity.this.getText(R.string.dialog_network),Toast.LENGTH_SHORT).show();
				break;
		  // Successful send: the server's reply becomes a new row at the end, the list scrolls to
		  // it, and the input and emoji panel are reset.
		  case 4:
			  	hashmap = new HashMap<String, String>();
			    hashmap.put("messageId", ""+snapMessageGet.getMessageId());
			    hashmap.put("userId", ""+snapMessageGet.getUserid());
			    hashmap.put("toId", ""+snapMessageGet.getToid());
			    hashmap.put("headUrl", snapMessageGet.getHeadUrl());
			    hashmap.put("content", snapMessageGet.getContent());
			    hashmap.put("pubTime", snapMessageGet.getPubTime());
			    listData.add(hashmap);
			  	listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		    	privateLetterAdapter.notifyDataSetChanged();//告诉adapter数据源更新
		    	listView.setSelection(listData.size() - 1);//listView默认定位在最后一行
				Toast.makeText(PrivateLetterActivity.this,PrivateLetterActivity.this.getText(R.string.dialog_success),Toast.LENGTH_SHORT).show();
				clearInput();//清空输入框
				face_gridView.setVisibility(View.GONE);//============控制表情是否展示=========
	    		isFaceShow = false;//控制表情是否展示
				break;
		case 5:
			Toast.makeText(PrivateLetterActivity.this,PrivateLetterActivity.this.getText(R.string.dialog_fail),Toast.LENGTH_SHORT).show();
			clearInput();//清空输入框
			break;	
		// Progress dialog for the send; any earlier one is dismissed first so only one is open,
		// and although it can't be cancelled, any key press dismisses it.
		case 6:
			if (mProgressDialogLoading != null) {
				if (mProgressDialogLoading.isShowing()) {
					mProgressDialogLoading.dismiss();
				}
				mProgressDialogLoading = null;
			}
			mProgressDialogLoading = new MyProgressDialog(PrivateLetterActivity.this, R.style.myDialogTheme2);
			mProgressDialogLoading.setIndeterminate(true);
			mProgressDialogLoading.setCancelable(false);// not_cancel
			mProgressDialogLoading.show();
			mProgressDialogLoading.setLoadingText("正在发送...");
			mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
					dialog.dismiss();
					return false;
				}
			});
			break;
		// Sent after each send attempt, whether it succeeded or failed.
		case 7:
			if (mProgressDialogLoading != null && mProgressDialogLoading.isShowing()) {
				mProgressDialogLoading.dismiss();
			}
			break;
		// 620 and 621 refusals both reset the input the same way a successful send does, but add
		// no row.
		case 8:
			Toast.makeText(PrivateLetterActivity.this,"发送失败，对方不接受陌生人私信",Toast.LENGTH_SHORT).show();
			clearInput();//清空输入框
			face_gridView.setVisibility(View.GONE);//============控制表情是否展示=========
    		isFaceShow = false;//控制表情是否展示
			break;
		case 9:
			Toast.makeText(PrivateLetterActivity.this,"发送失败，你已被加入黑名单",Toast.LENGTH_SHORT).show();
			clearInput();//清空输入框
			face_gridView.setVisibility(View.GONE);//============控制表情是否展示=========
    		isFaceShow = false;//控制表情是否展示
			break;
		// Shown when a loader catches NoNetWorkException.
		case 15:
			Toast.makeText(PrivateLetterActivity.this,"网络不可用，请检查网络?",Toast.LENGTH_SHORT).show();
			break;
		}
      }
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pre-KitKat gallery: resolves the content URI to a file path through the DATA column and
		// sends that path to CropImageActivity, whose result comes back under
		// ACTION_REQUEST_FEATHER. A URI with no authority, a missing column or an empty cursor
		// gives the not-found toast.
		if (requestCode == FLAG_CHOOSE_IMG && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					if (!TextUtils.isEmpty(uri.getAuthority())) {
						Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
						if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
							if (cursor != null)
								cursor.close();
							Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
						} else {
							String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
							cursor.close();
							Intent intent = new Intent(this, CropImageActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("path", path);
							bundle.putString("from", "CommentActivity");
							intent.putExtras(bundle);
							startActivityForResult(intent,ACTION_REQUEST_FEATHER);
						}
					} else {
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}else if (requestCode == FLAG_CHOOSE_IMG_KITKAT && resultCode == Activity.RESULT_OK) {
		  // KitKat and later: document URIs go through PictureFactroyEnterActivity.getPath, while
		  // other URIs use the same DATA lookup as the older branch.
		  Uri uri = data.getData();
		  if (uri != null) {
			  if (DocumentsContract.isDocumentUri(getBaseContext(), uri)) {
					String path = PictureFactroyEnterActivity.getPath(getBaseContext(), uri);
					System.out.println("CommentActivity img_path_kitkat : " + path);
					
					Intent intent = new Intent(this, CropImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					bundle.putString("from", "CommentActivity");
					intent.putExtras(bundle);
					startActivityForResult(intent,ACTION_REQUEST_FEATHER);
			  }else if (!TextUtils.isEmpty(uri.getAuthority())) {
				  Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				  if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
					  if (cursor != null)
						  cursor.close();
					  Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
				  } else {
					  String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					  cursor.close();
					  Intent intent = new Intent(this, CropImageActivity.class);
					  Bundle bundle = new Bundle();
					  bundle.putString("path", path);
					  bundle.putString("from", "CommentActivity");
					  intent.putExtras(bundle);
					  startActivityForResult(intent,ACTION_REQUEST_FEATHER);
				  }
			  } else {
				  Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
			  }
		    }
		}else if(requestCode == FLAG_CHOOSE_PHONE && resultCode == Activity.RESULT_OK) {
		    // Camera: the photo path is rebuilt from the saved file name, since the camera was
		    // told to write there.
		    File f = new File(ConstantValue.FILE_PIC_SCREENSHOT, localTempImageFileName);
		    Uri u = Uri.fromFile(f);
		    Intent intent = new Intent(this, CropImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("path", u.getPath());
			bundle.putString("from", "CommentActivity");
			intent.putExtras(bundle);
			startActivityForResult(intent,ACTION_REQUEST_FEATHER);
		} else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			if (uri != null) {
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
					if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
						if (cursor != null)
							cursor.close();
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
					} else {
						String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
						System.out.println("路径"+path);
					}
				} else {
					Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
				}
			}
		}else if (requestCode == ACTION_REQUEST_FEATHER && resultCode == Activity.RESULT_OK && data != null) {
			// Cropped image: the returned uri is scanned into the media store, then the whole file
			// is read into imageBuffer and a thumbnail is decoded for postImage.
			Uri uri = (Uri) data.getExtras().getParcelable("uri");
			String path = uri.getPath();
			updateMedia(path);
			//内存控制
			FeatherActivity.bitmapClear();
			try {  
				FileInputStream fis = new FileInputStream(path); 
				FileChannel fc = fis.getChannel(); 
				// The buffer is sized to the file length, and the flip that follows sets the limit
				// to the bytes read and the position to 0, ready for reading. Example: a
				// 20000-byte file gives a limit of 20000 and a position of 0.
				imageBuffer = ByteBuffer.allocate((int) fc.size());
				fc.read(imageBuffer);
				((Buffer) imageBuffer).flip();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			// The thumbnail is decoded from the uri separately from imageBuffer.
			DownloadAsync task = new DownloadAsync();
			task.execute(uri);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.actionbar.home:
			Tool.hideSoftkeybord(PrivateLetterActivity.this, postText);
			finish();
			break;
		case R.actionbar.menuBut:
			// Settings dialog: option one toggles pinning, option two toggles the blacklist and
			// option three clears the conversation; each toggle flips its flag before starting its
			// thread, and the blacklist threads flip it back if the call fails.
			privateSettingDialog = new PrivateSettingDialog(this, R.style.myDialogTheme2) {
				@Override
				public void goSettingOne() {
					super.goSettingOne();
					isTop = !isTop;
					new Thread(runnable_top).start();
				}
				@Override
				public void goSettingTwo() {
					super.goSettingTwo();
					isBlacklist = !isBlacklist;
					if(isBlacklist){
						new Thread(runnable_blacklist_add).start();
					}else{
						new Thread(runnable_blacklist_remove).start();
					}
				}
				@Override
				public void goSettingThree() {
					AlertDialog.Builder builder = new AlertDialog.Builder(PrivateLetterActivity.this);
					builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	    dialog.dismiss();
			        	    privateSettingDialog.dismiss();
			        	    //清空
			        	    listData.clear();
			    		    privateLetterAdapter.notifyDataSetChanged();
		        		    new Thread(runnable_content_delete).start();
			           }
				    });
				    builder.setNegativeButton("不是", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  dialog.dismiss();
					  }
				    });
				    builder.setMessage("清空消息内容，可以吗？");
				    builder.create().show();
				}
			};
			privateSettingDialog.show();
			// Labels are set after show and chosen from the current flags, so each option reads as
			// the action it would perform.
			if(isTop){
				privateSettingDialog.setOneText(getResources().getString(R.string.private_letter_top_cancel));
			}else{
				privateSettingDialog.setOneText(getResources().getString(R.string.private_letter_top));
			}
			if(isBlacklist){
				privateSettingDialog.setTwoText(getResources().getString(R.string.private_letter_blacklist_cancel));
			}else{
				privateSettingDialog.setTwoText(getResources().getString(R.string.private_letter_blacklist));
			}
			privateSettingDialog.setThreeText(getResources().getString(R.string.private_letter_clear));
			break;
	    case R.comment.postImage:
	    	// A nonzero padding means no image is attached, so the picker opens; zero means one is
	    	// attached, so the delete prompt opens.
	    	if(postImage.getPaddingLeft()!=0){
	    		pictureDialog();
	    	}else{
	    		deletedialog();//选择是否删除界面
	    	}
			break;
	    case R.comment.sendBtn:
	    	// Only empty text is refused; text made only of spaces passes.
	    	if(postText.getText().toString().length()>0){
	    		dialog();//提交对话框
	    	}else{
	    		Toast.makeText(this,"内容不能为空",Toast.LENGTH_SHORT).show();
	    	}
	    	break;
	    case R.comment.postFace:
	    	// Opening the emoji panel hides the keyboard and the add panel; a second tap only
	    	// hides the emoji panel.
	    	if(!isFaceShow){
	    		Tool.hideSoftkeybord(PrivateLetterActivity.this, postText);//键盘消失
	    		face_gridView.setVisibility(View.VISIBLE);//让表情展示
	    		isFaceShow = true;
	    		isAddShow = false;
	    		comment_add_lay.setVisibility(View.GONE);//让内容添加面板消失
	    	}else{
	    		face_gridView.setVisibility(View.GONE);
	    		isFaceShow = false;
	    	}
	    	break;
	    case R.comment.comment_add_but:
	    	// Toggles the add panel; showing it hides the emoji panel.
	    	if(isAddShow){
	    		isAddShow = false;
	    		comment_add_lay.setVisibility(View.GONE);
	    	}else{
	    		isAddShow = true;
	    		comment_add_lay.setVisibility(View.VISIBLE);
	    		face_gridView.setVisibility(View.GONE);//============控制表情是否展示=========
	    		isFaceShow = false;//控制表情是否展示
	    	}
			break;
		}
	}

	//refresh,刷新
	private class GetDataTask extends AsyncTask<Void, Void, List<SnapMessage>> {
		/**
		 * Pull-to-refresh loader for older messages: it fetches the next page and puts it at the
		 * top of the list.
		 */
		@Override
		protected List<SnapMessage> doInBackground(Void... params) {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				// A one-second pause before the request.
				Thread.sleep(1000);
		  		SnapService.Client c = snapclient.open(PrivateLetterActivity.this);
	  			SnapMessageInterFace smi = c.getMessageInterFace(ConstantValue.snapUser.getUserId(), userId, ITEM_NUM, currentPage++);
		  		snapMessageList = smi.getSnapMessages();
		  	    // Returns the server's list as it came, so null stays null.
		  	    return snapMessageList!=null?snapMessageList:null;
			}catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15); 
	  		} catch (Exception e) {
	  			e.printStackTrace();
	  			// Failure rolls the page back like the first loader does; NoNetWorkException does
	  			// not.
	  			currentPage--;
	  		} finally {
	  			// finally closes the client on every path, including the early return above.
	  			snapclient.close();
	  		}
			return null;
		}

		@Override
		protected void onPostExecute(List<SnapMessage> snapMessageList) {
			if(snapMessageList!=null){
				// Inserting at index i keeps the fetched order and places the whole page before
				// the existing rows. Example: existing [a, b] and fetched [x, y] give [x, a, b]
				// and then [x, y, a, b].
				for (int i =0;i<snapMessageList.size();i++) {
					SnapMessage b = snapMessageList.get(i);
			  		hashmap = new HashMap<String, String>();
			  		hashmap.put("messageId", ""+b.getMessageId());
				    hashmap.put("userId", ""+b.getUserid());
				    hashmap.put("toId", ""+b.getToid());
				    hashmap.put("headUrl", b.getHeadUrl());
				    hashmap.put("content", b.getContent());
				    hashmap.put("pubTime", b.getPubTime());
				    listData.add(i,hashmap);
		  		}
				if(listView.getAdapter()==null){// 解析数据，并展示 
			    	privateLetterAdapter = new PrivateLetterAdapter(PrivateLetterActivity.this, listData,emotionList);
			    	listView.setAdapter(privateLetterAdapter);	
			    }else{
			    	privateLetterAdapter.notifyDataSetChanged();//告诉adapter数据源更新
		        }
				// Called on both branches so the pull header resets whether or not data arrived.
				mRefreshableView.onRefreshComplete();
			}else{
				mRefreshableView.onRefreshComplete();
			}
		}
	}
	
	//压缩，读取大位图
	class DownloadAsync extends AsyncTask<Uri, Void, Bitmap> implements DialogInterface.OnCancelListener {
		/**
		 * Uri being decoded, kept so the failure toast can name it.
		 */
		private Uri mUri;

		@Override
		protected Bitmap doInBackground(Uri... params) {
			mUri = params[0];
			ImageSizes sizes = new ImageSizes();
			// Decodes the cropped image scaled to postImage's current width and height.
			return DecodeUtils.decode(PrivateLetterActivity.this, mUri, postImage.getWidth(), postImage.getHeight(), sizes);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				// Padding 0 is the attached-image marker that onClick and clearInput test.
				postImage.setPadding(0, 0, 0, 0);
				postImage.setImageBitmap(result);
			} else {
				Toast.makeText(PrivateLetterActivity.this, "Failed to load image " + mUri, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// As a dialog cancel listener, it cancels the task and allows the worker thread to be
			// interrupted.
			cancel(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
     * Receives new private letters and appends those from the current chat partner.
     */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context arg0, Intent intent) {
            // Rows built here carry only userId, content and headUrl, with no messageId or
            // pubTime; message 2 then refreshes the list and scrolls to the end.
            if (intent.getAction().equals(ACTION_GET_MESSAGE)) {
                Bundle bundle = intent.getExtras();
    	   		// Letters from other senders are ignored.
    	   		if(bundle.getLong("userId")==userId){
    	   			hashmap = new HashMap<String, String>();
    	   			hashmap.put("userId", ""+userId);
    		    	hashmap.put("content", bundle.getString("content"));
    		    	hashmap.put("headUrl", bundle.getString("headUrl"));
    		    	listData.add(hashmap);
    		    	myHandler.sendEmptyMessage(2);
    	   		}
            }  
        }  
    };
}
