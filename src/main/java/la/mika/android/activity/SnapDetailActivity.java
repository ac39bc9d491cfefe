/*
 * Shows one snap item in detail: its picture with positioned labels, the author, title, recent
 * comments, four recommendation buttons, and actions that depend on whether the viewer owns the
 * item. onCreate builds the views and starts a background thread that fetches the item from
 * SnapService and flattens it into the shared hashmap. That thread then posts message 2, so
 * getData binds the map to the views on the main thread. Network actions (report, recommend,
 * cancel recommendation, delete) each run as a Runnable on a new Thread and report back through
 * integer codes sent to myHandler. getData can run again after a recommendation changes,
 * rebuilding the picture area and rebinding listeners from the map.
 */
package la.mika.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetec.service.SnapComment;
import com.quabetec.service.SnapItem;
import com.quabetec.service.SnapItemType;
import com.quabetec.service.SnapLabelPosition;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.AppApplication;
import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.ShareDialog;
import la.mika.android.dialog.ShowSetDialog;
import la.mika.android.mywidget.TagViewLeft;
import la.mika.android.thirdparty.Emotions;
import la.mika.android.tool.ImageFileCache;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

public class SnapDetailActivity extends SuperActivity implements OnClickListener {
	/**
	 * A longer title is cut to TITLE_LENGTH-3 characters plus "...", e.g. a 200-character title
	 * shows 147 characters and the dots, and snapMore appears so the full text can be shown.
	 */
	private static final int TITLE_LENGTH = 150; 
	/**
	 * Request code passed to startActivityForResult for the title editor and matched in
	 * onActivityResult.
	 */
	public static int EDIT_TITIE = 1;
	
	private LinearLayout snap_detail;
	private LinearLayout loadingLay;
	ImageView userImg;
	ImageView userStatus;
	TextView userName;
	TextView time;
	ImageView pictureImg;
	/**
	 * Indexed 0..3 in the order great, cute, yummy, like (see init). Slot index i corresponds to
	 * recommendation id i+1, which is sent to the server and stored in recommendTag.
	 */
	ImageView snapPushImg[]=new ImageView[4];
	ImageView snapPushMark[]=new ImageView[4];
	/**
	 * Five label views are created once in init and handed to the image listener through a view
	 * tag; label i of the item's label list is built on slot i.
	 */
	TagViewLeft label_list[]=new TagViewLeft[5];
	ImageView comment_but;
	ImageView private_letter_but;
	TextView snapTitle;
	TextView snapMore;
	LinearLayout snapPushNotificationLay;
	TextView snapPushNotificationText;
	LinearLayout snapTagLay;
	TextView snapTagText;
	LinearLayout snapCommentLayout;
	LinearLayout commentList;
	ImageButton report_but;
	RelativeLayout img_lay;
	ImageButton share_but;

	private ImageView setting;
	private ImageView pictureFactroy;
	private Intent intent;
	private String from;
	/**
	 * Only the fetch thread reads it; the UI works from hashmap instead.
	 */
	private SnapItem snapItem;
	private long itemId;
	/**
	 * Flattened copy of the fetched item, filled on the fetch thread and read by getData and the
	 * click handlers on the main thread once message 2 arrives. recommendTag is updated in place
	 * after recommending or cancelling, so getData can redraw without refetching. Values are
	 * boxed, so each reader casts to the type the fetch stored (Long, Integer, String, ArrayList).
	 */
	private HashMap<String, Object> hashmap;
	private ImageLoader imageLoader;
	/**
	 * Set on the main thread just before a worker thread starts, and read by that worker; the
	 * report, delete, recommend and cancel runnables all use it as the target item.
	 */
	private long selectedItemId=0;
	/**
	 * Recommendation kind 1..4 for runnable_push, derived as the tapped slot index plus one.
	 */
	private int selectedPushId=0;
	private List<Emotions> emotionsList;
	/**
	 * Icon for a slot that can be tapped, or for the slot holding the user's current
	 * recommendation.
	 */
	private int imageOn[]={
			R.drawable.tl_icon_push_great,
			R.drawable.tl_icon_push_cute,
			R.drawable.tl_icon_push_yummy,
			R.drawable.tl_icon_push_like
	};
	/**
	 * Icons used when recommending is not allowed (recommendTag -1).
	 */
	private int imageNo[]={
			R.drawable.tl_icon_push_off_great,
			R.drawable.tl_icon_push_off_cute,
			R.drawable.tl_icon_push_off_yummy,
			R.drawable.tl_icon_push_off_like
	};
	/**
	 * Icons for the other three slots once one slot has been chosen.
	 */
	private int imageOff[]={
			R.drawable.tl_icon_pushed_great,
			R.drawable.tl_icon_pushed_cute,
			R.drawable.tl_icon_pushed_yummy,
			R.drawable.tl_icon_pushed_like
	};

	private Boolean isLoading=false;
	/**
	 * Single progress dialog shared by codes 9 and 17 and closed by codes 10, 14 and 16.
	 */
	private ProgressDialog mProgressDialogLoading;
	/**
	 * Shared builder with a single OK button, configured in init and reused by handler cases 5 and
	 * 6, which only swap its message.
	 */
	private AlertDialog.Builder builder;
	/**
	 * Bitmap handed from the main thread to runnable_collect; doCollect copies it before that
	 * thread starts.
	 */
	private Bitmap collectBitmap;

	/**
	 * A Handler built without a Looper binds to the thread that constructs the activity (the main
	 * thread), so worker threads post these codes instead of touching views. Codes: 0/1 toggle
	 * loading versus content, 2 binds data, 3 and 15 are error toasts, 5/6 report the result of
	 * cancelling a recommendation, 7/8/18 report delete results, 9/17 open a progress dialog, 10
	 * closes it, 11 means the item is gone, 12/13 report results, and 14/16 report save results.
	 */
	Handler myHandler = new Handler(){  
		public void handleMessage(Message msg) {   
			switch (msg.what) {  
			case 0:
				loadingLay.setVisibility(View.VISIBLE);
				snap_detail.setVisibility(View.INVISIBLE);
				break;
			case 1:
				loadingLay.setVisibility(View.INVISIBLE);
				snap_detail.setVisibility(View.VISIBLE);
				break;
			case 2:
				getData();
				break;
			case 3:
				Toast.makeText(SnapDetailActivity.this, "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				// The cancellation succeeded, so recommendTag becomes 0 (nothing chosen) and
				// getData redraws all four buttons as tappable.
				builder.setMessage("删除成功");
				builder.create().show();
				hashmap.put("recommendTag", 0);//未推荐
				getData();
				break;
			case 6:
				builder.setMessage("删除失败");
				builder.create().show();
				break;
			case 7:
				Toast.makeText(SnapDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				// Once the item is deleted there is nothing left to show, so the screen closes.
				finish();
				break;
			case 8:
				Toast.makeText(SnapDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				break;
			case 9:
				// Any earlier progress dialog is closed and dropped first, so only one is on
				// screen. msg.obj may carry a custom message; otherwise the default text is used.
				if(mProgressDialogLoading!=null)
				{
					if(mProgressDialogLoading.isShowing())
						mProgressDialogLoading.dismiss();
					mProgressDialogLoading=null;
				}
				mProgressDialogLoading = new ProgressDialog(SnapDetailActivity.this, R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage(msg.obj!=null?(String)msg.obj:"正在删除...");
				mProgressDialogLoading.show();
				// Any key press closes the dialog even though setCancelable(false) blocks the
				// usual back-key cancel; returning false leaves the event unconsumed.
				mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener(){
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						dialog.dismiss();
						return false;
					}
				});
				break;
			case 10:
				// Null-checked because the field stays null until case 9 or 17 first runs.
				if(mProgressDialogLoading!=null&&mProgressDialogLoading.isShowing())
					mProgressDialogLoading.dismiss();
				break;
			case 11:
				Toast.makeText(SnapDetailActivity.this, "单品已被删除", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 12:
				Toast.makeText(SnapDetailActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
				break;
			case 13:
				Toast.makeText(SnapDetailActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
				break;
			case 14:
				// The save failed because no drawing-cache copy existed; the saving dialog opened
				// by code 17 is closed as well.
				Toast.makeText(SnapDetailActivity.this, "收藏失败，图片不存在", Toast.LENGTH_SHORT).show();
				if(mProgressDialogLoading!=null&&mProgressDialogLoading.isShowing())
					mProgressDialogLoading.dismiss();
				break;
			case 15:
				Toast.makeText(SnapDetailActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			case 16:
				Toast.makeText(SnapDetailActivity.this, "收藏成功,到蜜咔收藏中查看", Toast.LENGTH_SHORT).show();
				if(mProgressDialogLoading!=null&&mProgressDialogLoading.isShowing())
					mProgressDialogLoading.dismiss();
				break;
			case 17:
				if(mProgressDialogLoading!=null)
				{
					if(mProgressDialogLoading.isShowing())
						mProgressDialogLoading.dismiss();
					mProgressDialogLoading=null;
				}
				// Same rebuild as case 9 but with a fixed saving message; runnable_collect uses
				// it.
				mProgressDialogLoading = new ProgressDialog(SnapDetailActivity.this, R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage("正在保存...");
				mProgressDialogLoading.show();
				mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener(){
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						dialog.dismiss();
						return false;
					}
				});
				break;
			case 18:
				Toast.makeText(SnapDetailActivity.this, "图片被锁定，删除失败，请联系工作人员", Toast.LENGTH_SHORT).show();
				break;
			}  
		}  
	}; 
	/**
	 * Fills the author avatar. The loaded image is center-cropped to a 50dp square with
	 * ThumbnailUtils and then made round; an empty or zero-sized bitmap clears the view instead.
	 */
	ImageLoadingListener listener_user=new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}
		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			
		}
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap mbitmap) {
			ImageView vi=(ImageView)view;
			if(mbitmap!=null&&mbitmap.getWidth()>0&&mbitmap.getHeight()>0)
			{
				Bitmap bitmap=ThumbnailUtils.extractThumbnail(mbitmap, Tool.dp2px(SnapDetailActivity.this, 50), Tool.dp2px(SnapDetailActivity.this, 50));
				bitmap=ImageUtil.toRoundBitmap(bitmap);
				vi.setImageBitmap(bitmap);
			}else{
				vi.setImageBitmap(null);
			}
		}
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}
	};
	/**
	 * Called when the main picture loads. It shows the picture, then lays the item's labels over
	 * it using the layout, label views and label data that getData stored as tags on the picture
	 * view, since this listener only receives the view.
	 */
	ImageLoadingListener listener_image=new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}
		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			
		}
		@Override
		public void onLoadingComplete(String imageUri, View v,
				Bitmap bitmap) {
			ImageView vi=(ImageView)v;
			vi.setImageBitmap(bitmap);
			RelativeLayout labelLay=(RelativeLayout)v.getTag(R.id.labelLay);
			TagViewLeft[] label_list=(TagViewLeft[])v.getTag(R.id.labelViewList);
			@SuppressWarnings("unchecked")
			ArrayList<SnapLabelPosition> labelList = (ArrayList<SnapLabelPosition>)v.getTag(R.id.labelList);
			// With no label list, only the picture is shown.
			if(labelList!=null)
			{
				for (int i=0;i<labelList.size();i++) {
					SnapLabelPosition snapLabelPosition=labelList.get(i);
					String name=snapLabelPosition.getLabelname();
					long id=snapLabelPosition.getLabelid();
					int type=snapLabelPosition.getLabeltype();
					Boolean isLeft;
					// Layout type 0 builds the label as left-facing; any other value builds it
					// with isLeft false.
					if(snapLabelPosition.getLayouttype()==0)
						isLeft=true;
					else
						isLeft=false;
					// x and y are fractions of the displayed picture, so they are scaled by the
					// displayed width and height below.
					double x=snapLabelPosition.getX();
					double y=snapLabelPosition.getY();
					int width = ConstantValue.screenWidth;
					// The displayed height follows the real bitmap's aspect ratio at screen width.
					// For example, a 600x900 bitmap on a 1080-pixel screen gives 900/600*1080 =
					// 1620, and y = 0.5 then places the label 810 pixels down.
					int height = (int)((float)bitmap.getHeight()/(float)bitmap.getWidth()*(float)ConstantValue.screenWidth);
					// Label i is built on pre-created slot i of the five views made in init.
					TagViewLeft label=Tool.buildLabel(SnapDetailActivity.this, label_list[i], name, id, type, isLeft);
					label.setTag(R.id.labelOfficial,snapLabelPosition.isOfficial());//设置official tag
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					// The top-left margins position the label; e.g. x = 0.25 on a 1080-pixel-wide
					// screen places it 270 pixels from the left.
					param.setMargins((int)(width*x), (int)(height*y), 0,0);
					// Labels are added after pictureImg, which getData made child 0 of this
					// layout; the picture's click handler relies on that order by toggling
					// children from index 1.
					labelLay.addView(label,param);
					label.setVisibility(View.VISIBLE);
					label.startAnimation();
					label.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reads the id stored under R.id.labelId on the label and the official
							// flag set above; ids of zero or less do nothing.
							long brandId=(Long) v.getTag(R.id.labelId);
							Boolean isOfficial=(Boolean) v.getTag(R.id.labelOfficial);
							if(brandId>0)
							{
								Intent intent=new Intent();
								// Official labels open the brand page; others open the album
								// screen marked as coming from a brand. Both get the same brandId
								// extra.
								if(isOfficial)
									intent.setClass(SnapDetailActivity.this,BrandDetailActivity.class);//品牌
								else
								{
									intent.setClass(SnapDetailActivity.this,AlbumActivity.class);
									intent.putExtra("from", "Brand");
								}
								intent.putExtra("brandId", brandId);
								startActivity(intent);
							}
						}
					});
				}
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snap_detail);
		// Screen size is kept in shared static fields and measured only if it is not yet known,
		// because the picture and label layout scale by screenWidth.
		if(ConstantValue.screenWidth==0||ConstantValue.screenHeight==0)
		{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			ConstantValue.screenWidth=dm.widthPixels;
			ConstantValue.screenHeight=dm.heightPixels;
			ConstantValue.screenDensity=dm.density;
		}
		intent=getIntent();
		// A missing itemId becomes 0; "from" decides how back navigation behaves.
		itemId=intent.getLongExtra("itemId", 0);
		System.out.println("----itemId="+itemId);
		from=intent.getStringExtra("from");
		System.out.println("------from="+from);
		// The emoticon table is loaded once here and reused for every title and comment render.
		emotionsList=Tool.getEmotion(SnapDetailActivity.this);
		init();
		// init must run first, because the fetch thread's results are bound, via message 2, to the
		// views it looked up.
		new Thread(runnable).start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Looks up each view once and wires the action bar (settings, picture editor and a back area).
	 * It also pre-creates the five label views and the dialog builder used by the handler. No
	 * network call happens here; data arrives later through getData.
	 */
	private void init()
	{
		imageLoader=ImageLoader.getInstance();
		setting=(ImageView)findViewById(R.actionbar.menu3);
		setting.setOnClickListener(this);
		pictureFactroy=(ImageView)findViewById(R.actionbar.menu1);
		pictureFactroy.setOnClickListener(this);
		ImageView homeIcon=(ImageView)findViewById(R.actionbar.homeIcon);
		// Gives the home icon a 25dp left margin before making it visible.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)homeIcon.getLayoutParams();
		params.setMargins(Tool.dp2px(SnapDetailActivity.this,25), 0, 0, 0);
		homeIcon.setLayoutParams(params);
		homeIcon.setVisibility(View.VISIBLE);
		ImageView backArrow=(ImageView)findViewById(R.actionbar.backArrow);
		backArrow.setVisibility(View.VISIBLE);
		RelativeLayout back=(RelativeLayout)findViewById(R.actionbar.home);
		back.setClickable(true);
		back.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
            	// When the screen was opened from a notification, the action-bar back opens the
            	// home page with CLEAR_TOP and SINGLE_TOP; otherwise it just finishes. Unlike
            	// onBackPressed, this path neither closes other activities nor finishes this one.
            	if(from!=null&&from.equals("Notification"))
            	{
            		Intent intent =new Intent(SnapDetailActivity.this,HomePageActivity.class);  
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
                    startActivity(intent);
            	}else
            		finish();	
            }  
        });  
		snap_detail=(LinearLayout)findViewById(R.id.snap_detail);
		loadingLay=(LinearLayout)findViewById(R.id.loadingLay);
		userImg=(ImageView)findViewById(R.id.userImg);
		userStatus=(ImageView)findViewById(R.id.userStatus);
		userName=(TextView)findViewById(R.id.userName);
		time=(TextView)findViewById(R.id.time);
		pictureImg=(ImageView)findViewById(R.id.pictureImg);
		comment_but=(ImageView)findViewById(R.id.comment_but);
		private_letter_but=(ImageView)findViewById(R.id.private_letter_but);
		snapTitle=(TextView)findViewById(R.id.snapTitle);
		snapMore=(TextView)findViewById(R.id.snapMore);
		snapPushNotificationLay=(LinearLayout)findViewById(R.id.snapPushNotificationLay);
		snapPushNotificationText=(TextView)findViewById(R.id.snapPushNotificationText);
		snapTagLay=(LinearLayout)findViewById(R.id.snapTagLayout);
		snapTagText=(TextView)findViewById(R.id.snapTagText);
		snapCommentLayout=(LinearLayout)findViewById(R.id.snapCommentLayout);
		commentList=(LinearLayout)findViewById(R.id.commentList);
		report_but=(ImageButton)findViewById(R.id.report_but);
		img_lay=(RelativeLayout)findViewById(R.id.img_lay);
		share_but=(ImageButton)findViewById(R.id.share_but);
		// One TagViewLeft per label slot; listener_image builds on these same views each time the
		// picture loads.
		for(int i=0;i<5;i++)
		{
			label_list[i]=new TagViewLeft(SnapDetailActivity.this);
		}
		snapPushImg[0]=(ImageView)findViewById(R.id.snapPushGreat);
		snapPushImg[1]=(ImageView)findViewById(R.id.snapPushCute);
		snapPushImg[2]=(ImageView)findViewById(R.id.snapPushYummy);
		snapPushImg[3]=(ImageView)findViewById(R.id.snapPushLike);
		snapPushMark[0]=(ImageView)findViewById(R.id.snapPushGreatMark);
		snapPushMark[1]=(ImageView)findViewById(R.id.snapPushCuteMark);
		snapPushMark[2]=(ImageView)findViewById(R.id.snapPushYummyMark);
		snapPushMark[3]=(ImageView)findViewById(R.id.snapPushLikeMark);
		builder = new AlertDialog.Builder(SnapDetailActivity.this);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
	/**
	 * Fetch worker. It shows the loading view and asks the service for the item as the current
	 * user. It then either stores the item in hashmap and posts 2, or posts 11 when the reply's
	 * item id is 0. Messages 2 and 1 are queued in that order, so the views are bound before the
	 * loading view is hidden.
	 */
	private Runnable runnable = new Runnable(){
		@Override
		public void run() {
			myHandler.sendEmptyMessage(0);//显示loadingLay，隐藏snap_detail
			SnapServiceClient snapclient=new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(SnapDetailActivity.this);
				snapItem=c.getItemByIdS(ConstantValue.snapUser.getUserId(), itemId);
				// An item id of 0 in the reply marks an item that no longer exists, which handler
				// code 11 reports before closing.
				if(snapItem.getItemId()!=0)
				{
					hashmap = new HashMap<String, Object>();
					hashmap.put("itemId", snapItem.getItemId());
					hashmap.put("userId", snapItem.getUserId());
					hashmap.put("itemName", snapItem.getItemName());
					hashmap.put("userName", snapItem.getUserName());
					hashmap.put("headUrl", snapItem.getHeadUrl());
					hashmap.put("identityType", snapItem.getIdentityType());
					hashmap.put("picUrl", snapItem.getPicUrl());
					hashmap.put("picWidth", snapItem.getItemWidth());
					hashmap.put("picHeight", snapItem.getItemHeight());
					hashmap.put("pubTime", snapItem.getPubTime());
					hashmap.put("recommendTag", snapItem.getRecommendTag());//默认为-1,没有推荐 0 推荐该单品 1-4 已推荐该单品
					hashmap.put("recommendCount", snapItem.getRecommendCount());
					hashmap.put("commentCount", snapItem.getCommentCount());
					hashmap.put("address", snapItem.getPubPlace());
					hashmap.put("labelList", snapItem.getLabelList());
					List<SnapComment> temList=snapItem.getSnapComments();
					// Copied into an ArrayList because getData and the comment screen's extras
					// cast this value to ArrayList<SnapComment>.
					ArrayList<SnapComment> commtentList=new ArrayList<SnapComment>();
					for(int j=0;j<temList.size();j++)
					{
						commtentList.add(temList.get(j));
					}
					hashmap.put("commtentList", commtentList);
					List<SnapItemType> temTypeList=snapItem.getItemTags();
					// The category row is filled only when the item has exactly one tag. With none
					// or several, typeName stays absent and getData hides the row.
					if(temTypeList!=null&&temTypeList.size()==1)
					{
						SnapItemType snapItemType=temTypeList.get(0);
						hashmap.put("typeName", snapItemType.getTypeName());
						hashmap.put("typeId", snapItemType.getTypeId());
					}
					myHandler.sendEmptyMessage(2);//getData()
				}else
				{
					myHandler.sendEmptyMessage(11);
				}
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			// Reached after success and after any caught failure, so the client is closed and the
			// loading view hidden either way.
			snapclient.close();
			myHandler.sendEmptyMessage(1);//隐藏loadingLay，显示snap_detail
		}
	};
	/**
	 * Sends a report for selectedItemId under a progress dialog whose custom message travels in
	 * msg.obj with code 9; a 200 status counts as success. Code 10 at the end closes the dialog
	 * whatever the outcome.
	 */
	private Runnable runnable_report=new Runnable(){

		@Override
		public void run() {
			myHandler.sendMessage(myHandler.obtainMessage(9, "正在发送..."));
			SnapServiceClient snapclient=new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(SnapDetailActivity.this);
				if(c.doReport(ConstantValue.snapUser.getUserId(), selectedItemId, 0, null)==200)
				{
					myHandler.sendEmptyMessage(12);  
				}else
				{
					myHandler.sendEmptyMessage(13);
				}
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15); 
			}catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			myHandler.sendEmptyMessage(10);
			
		}
	};
	/**
	 * Writes the picture copied in doCollect through an ImageFileCache built with a fixed folder
	 * name, passing the picture URL. It then calls ImageUtil.scanPhotoGet with the same URL and
	 * reports 14 or 16. It needs no network client.
	 */
	private Runnable runnable_collect=new Runnable(){
		@Override
		public void run() {
			myHandler.sendEmptyMessage(17);
			// The bitmap is a copy of the view's drawing cache, taken on the main thread before
			// this runs, so what is saved is the picture as drawn on screen. It is null when the
			// view has not been drawn yet.
			Bitmap mBitmap=collectBitmap;
			if(mBitmap==null){
				myHandler.sendEmptyMessage(14);  
			}else{
				ImageFileCache mImageFileCache = new ImageFileCache("蜜咔收藏");
				mImageFileCache.saveBmpToSd(mBitmap,(String)hashmap.get("picUrl"));
				ImageUtil.scanPhotoGet(((String)hashmap.get("picUrl")),SnapDetailActivity.this);
				myHandler.sendEmptyMessage(16);   
			}
		}
	};
	
	/**
	 * Sends recommendation selectedPushId for selectedItemId. Its only result messages are error
	 * toasts, because the tap handler has already updated recommendTag and redrawn the buttons;
	 * message 1 ends the run.
	 */
	private Runnable runnable_push=new Runnable(){

		@Override
		public void run() {
			SnapServiceClient snapclient=new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(SnapDetailActivity.this);
				c.doRecommendItemS(ConstantValue.snapUser.getUserId(),ConstantValue.snapUser.getSignature(),selectedItemId, selectedPushId);
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			}catch (Exception e) {
				e.printStackTrace();
				isLoading=false;
				myHandler.sendEmptyMessage(3);//请稍后再试
			}
			snapclient.close();
			isLoading=false;
			myHandler.sendEmptyMessage(1);//隐藏loadingLay，显示snap_detail
		}

	};
	/**
	 * When the screen was launched from a notification, back closes all tracked activities through
	 * the application object, opens the home page and finishes this one; otherwise it only
	 * finishes.
	 */
	@Override
	public void onBackPressed() {
		if(from!=null&&from.equals("Notification"))
		{
			Intent intent =new Intent(SnapDetailActivity.this,HomePageActivity.class);  
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			AppApplication.getInstance().closeAllActivity();
			startActivity(intent);
			SnapDetailActivity.this.finish();
		}else
			SnapDetailActivity.this.finish();
	}
	/**
	 * Cancels the user's recommendation of selectedItemId. Status 200 posts 5, which resets
	 * recommendTag to 0 and redraws; any other status posts 6.
	 */
	private Runnable runnable_push_delete=new Runnable(){

		@Override
		public void run() {
			SnapServiceClient snapclient=new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(SnapDetailActivity.this);
				if(c.cancelRecommendItemS(ConstantValue.snapUser.getUserId(),ConstantValue.snapUser.getSignature(),selectedItemId)==200)
				{
					myHandler.sendEmptyMessage(5);
				}else
					myHandler.sendEmptyMessage(6);
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			}catch (Exception e) {
				e.printStackTrace();
				isLoading=false;
				myHandler.sendEmptyMessage(3);//请稍后再试
			}
			snapclient.close();
			isLoading=false;
			myHandler.sendEmptyMessage(1);//隐藏loadingLay，显示snap_detail
		}

	};
	/**
	 * Deletes the item as its owner. Status 200 closes the screen via 7, 617 reports a locked
	 * picture via 18, and any other status posts 8. The progress dialog opened by 9 is closed by
	 * 10 in every case.
	 */
	private Runnable runnable_delete=new Runnable(){

		@Override
		public void run() {
			myHandler.sendEmptyMessage(9);
			SnapServiceClient snapclient=new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(SnapDetailActivity.this);
				int status=c.doDeleteItemS(ConstantValue.snapUser.getUserId(),ConstantValue.snapUser.getSignature(),selectedItemId);
				if(status==200)
				{
					myHandler.sendEmptyMessage(7);//成功
				}else if(status==617)
					myHandler.sendEmptyMessage(18);//被锁定
				else
					myHandler.sendEmptyMessage(8);//失败
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			}catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			myHandler.sendEmptyMessage(10);
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the title editor is handled. The new title replaces
		// itemName, so later share and edit actions use it.
		if(requestCode==EDIT_TITIE&&resultCode==RESULT_OK)
		{
			String title=data.getStringExtra("title");
			hashmap.put("itemName", title);
			snapTitle.setVisibility(View.VISIBLE);
			snapTitle.setText(Tool.ImgtoText(this,emotionsList , title, 40));
		}
	}
	/**
	 * Binds hashmap to the views and rebinds the item's click listeners. It runs after the fetch,
	 * after a recommendation is cancelled and after a recommendation tap, so each part resets what
	 * it builds: img_lay and commentList are emptied before being refilled.
	 */
	private void getData()
	{
		report_but.setTag(R.id.itemId, (Long)hashmap.get("itemId"));
		report_but.setTag(R.id.userId, (Long)hashmap.get("userId"));
		report_but.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedItemId=(Long) v.getTag(R.id.itemId);
				Long userId=(Long) v.getTag(R.id.userId);
				ShowSetDialog showSetDialog;
				// Owner check: the item's author gets edit, delete and share, and anyone else gets
				// report, save to device and share.
				if(userId==ConstantValue.snapUser.getUserId()){
					showSetDialog=new ShowSetDialog(SnapDetailActivity.this, R.style.myDialogTheme2,3)
					{
						@Override
						public void doEdit() {
							super.doEdit();
							Intent intent=new Intent(SnapDetailActivity.this,EditTitleActivity.class);
							intent.putExtra("from", "SnapDetailActivity");
							intent.putExtra("itemId", selectedItemId);
							intent.putExtra("title", (String)hashmap.get("itemName"));
							// The edited title comes back through onActivityResult under
							// EDIT_TITIE.
							startActivityForResult(intent, EDIT_TITIE);
						}
						@Override
						public void doDelete() {
							super.doDelete();
							AlertDialog.Builder builder=new AlertDialog.Builder(SnapDetailActivity.this);
							builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Deletion starts only after this second confirmation.
									new Thread(runnable_delete).start();
								}
							});
							builder.setNegativeButton("不是", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.setMessage("删除相片，可以吗？");
							builder.create().show();
						}
						@Override
						public void doShare() {
							super.doShare();
							ShareDialog shareDialog=new ShareDialog(SnapDetailActivity.this,R.style.myDialogTheme2);
							shareDialog.setImageUrl((String)hashmap.get("picUrl"));
							shareDialog.setContent((String)hashmap.get("itemName"));
							shareDialog.setWebUrl("http://www.share.example/share?userid="+hashmap.get("userId")+"&bid="+hashmap.get("itemId"));
							shareDialog.setBitmap(pictureImg);
							shareDialog.show();
						}
					};
				}else
				{
					showSetDialog=new ShowSetDialog(SnapDetailActivity.this, R.style.myDialogTheme2,2)
					{
						@Override
						public void doReport()
						{
							super.doReport();
							new Thread(runnable_report).start();
						}
						@Override
						public void doCollect()
						{
							super.doCollect();
							if(Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED))
							{
								// The drawing cache is read on the main thread and copied with
								// createBitmap before caching is switched off, because disabling
								// it discards the cached bitmap the worker would otherwise read.
								pictureImg.setDrawingCacheEnabled(true);
								Bitmap cache=pictureImg.getDrawingCache();
								collectBitmap=cache==null?null:Bitmap.createBitmap(cache);
								pictureImg.setDrawingCacheEnabled(false);
								new Thread(runnable_collect).start();
							}
							else
								Toast.makeText(SnapDetailActivity.this,"请检查SD卡",Toast.LENGTH_SHORT).show();
						}
						@Override
						public void doShare() {
							super.doShare();
							ShareDialog shareDialog=new ShareDialog(SnapDetailActivity.this,R.style.myDialogTheme2);
							shareDialog.setImageUrl((String)hashmap.get("picUrl"));
							shareDialog.setContent((String)hashmap.get("itemName"));
							shareDialog.setWebUrl("http://www.share.example/share?userid="+hashmap.get("userId")+"&bid="+hashmap.get("itemId"));
							shareDialog.setBitmap(pictureImg);
							shareDialog.show();
						}
					};
				}
				showSetDialog.show();
			}
		});
		int identityType=(Integer)hashmap.get("identityType");
		// identityType 1 shows the status badge; any other value hides it but keeps its space
		// (INVISIBLE).
		if(identityType==1)
		{
			userStatus.setVisibility(View.VISIBLE);
		}else
			userStatus.setVisibility(View.INVISIBLE);
		if(hashmap.get("headUrl")!=null)
		{
			// Cleared first so a previous avatar is not shown while the new one loads.
			userImg.setImageBitmap(null);
			imageLoader.displayImage((String)hashmap.get("headUrl"), userImg, listener_user);
		}else{
			userImg.setImageBitmap(null);
		}
		userImg.setClickable(true);
		userImg.setTag(hashmap.get("userId"));
		userImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long userId=(Long)v.getTag();
				Intent intent=new Intent(SnapDetailActivity.this,OtherProfileActivity.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
		});
		// The picture needs its URL and both stored dimensions; otherwise the view is just cleared
		// and no labels are drawn.
		if(hashmap.get("picUrl")!=null&&hashmap.get("picWidth")!=null&&hashmap.get("picHeight")!=null)
		{
			int width=(Integer)hashmap.get("picWidth");
			int height=(Integer)hashmap.get("picHeight");
			System.out.println("width="+width+"height="+height);
			ViewGroup.LayoutParams localLayoutParams = pictureImg.getLayoutParams();
			localLayoutParams.width = ConstantValue.screenWidth;
			// The height keeps the stored aspect ratio at full screen width, e.g. 800x1200 on a
			// 1080-pixel screen gives 1200/800*1080 = 1620 pixels.
			localLayoutParams.height = (int)((float)height/(float)width*(float)ConstantValue.screenWidth);
			// Emptying img_lay drops the labels from the previous bind, and re-adding pictureImg
			// makes it child 0, ahead of the labels listener_image adds.
			img_lay.removeAllViews();
			img_lay.addView(pictureImg,localLayoutParams);
			pictureImg.setBackgroundColor(0xaaaaaaaa);
			// These tags let listener_image, which only receives the view, find the layout, label
			// data and label views.
			pictureImg.setTag(R.id.picUrl, hashmap.get("picUrl"));
			pictureImg.setTag(R.id.labelLay, img_lay);
			pictureImg.setTag(R.id.labelList, hashmap.get("labelList"));
			pictureImg.setTag(R.id.labelViewList, label_list);
			pictureImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					RelativeLayout labelLay=(RelativeLayout)v.getTag(R.id.labelLay);
					// Tapping the picture toggles each label (children from index 1) between
					// visible with its animation running and hidden with the animation stopped.
					if(labelLay.getChildCount()>1){
						for(int i=1;i<labelLay.getChildCount();i++)
						{
							View label=labelLay.getChildAt(i);
							if(label.getVisibility()==View.INVISIBLE)
							{
								label.setVisibility(View.VISIBLE);
								((TagViewLeft) label).startAnimation();
							}else
							{
								((TagViewLeft) label).stopAnimation();
								label.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			});
			pictureImg.setImageBitmap(null);
			imageLoader.displayImage((String)hashmap.get("picUrl"), pictureImg, listener_image);
		}else
		{
			pictureImg.setImageBitmap(null);
		}
		if(hashmap.get("userName")!=null)
			userName.setText((String)hashmap.get("userName"));
		else
			userName.setText("");
		if(hashmap.get("pubTime")!=null)
			time.setText((String)hashmap.get("pubTime"));
		else
			time.setText("");
		// Rebuilt from scratch on every bind so rows are not duplicated.
		commentList.removeAllViews();
		if(hashmap.get("commtentList")!=null&&((List<SnapComment>)(hashmap.get("commtentList"))).size()>0)
		{
			snapCommentLayout.setVisibility(View.VISIBLE);
			int commtentCount=(Integer)hashmap.get("commentCount");
			ArrayList<SnapComment> commtentList=(ArrayList<SnapComment>)hashmap.get("commtentList");
			// With more than three comments, a link to the full list is added at the top and only
			// three rows are shown. The count comes from commentCount, which can differ from the
			// number of comments delivered.
			if(commtentCount>3)
			{
				TextView text=new TextView(SnapDetailActivity.this);
				LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				text.setLayoutParams(p);
				text.setTextColor(getResources().getColor(R.color.text_link));
				text.setText("评价"+hashmap.get("commentCount")+"条查看所有");
				text.setClickable(true);
				text.setTag(R.id.itemId,(Long)hashmap.get("itemId"));
				text.setTag(R.id.userId,(Long)hashmap.get("userId"));
				text.setTag(R.id.headUrl,(String)hashmap.get("headUrl"));
				text.setTag(R.id.picUrl,(String)hashmap.get("picUrl"));
				text.setTag(R.id.userName,(String)hashmap.get("userName"));
				text.setTag(R.id.itemName,(String)hashmap.get("itemName"));
				text.setTag(R.id.pubTime,(String)hashmap.get("pubTime"));
				text.setTag(R.id.commentList,(ArrayList<SnapComment>)hashmap.get("commtentList"));
				text.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(SnapDetailActivity.this,CommentActivity.class);
						intent.putExtra("itemId", (Long)v.getTag(R.id.itemId));
						intent.putExtra("userId", (Long)v.getTag(R.id.userId));
						intent.putExtra("headUrl", (String)v.getTag(R.id.headUrl));
						intent.putExtra("picUrl", (String)v.getTag(R.id.picUrl));
						intent.putExtra("userName", (String)v.getTag(R.id.userName));
						intent.putExtra("itemName", (String)v.getTag(R.id.itemName));
						intent.putExtra("pubTime", (String)v.getTag(R.id.pubTime));
						intent.putExtra("commentList",(ArrayList<SnapComment>)v.getTag(R.id.commentList));
						startActivity(intent);
					}
				});
				commentList.addView(text);
			}
			int n=0;
			if(commtentCount>3)
				n=3;
			else
				n=commtentCount;
			// Also capped by the list size. For example, commentCount 7 with 2 delivered comments
			// shows the link plus 2 rows, and commentCount 2 with 5 delivered shows 2 rows.
			n=Math.min(n, commtentList.size());
			for(int i=0;i<n;i++)
			{
				SnapComment snapComment=commtentList.get(i);
				//commentItemView
				LayoutInflater mInflater = (LayoutInflater) 
						getSystemService(LAYOUT_INFLATER_SERVICE);  
				View commentItemView=mInflater.inflate(R.layout.comment_item_view, null); 
				TextView commentItemViewName = (TextView)commentItemView.findViewById(R.id.commentItemViewName);
				TextView commentItemViewContent = (TextView)commentItemView.findViewById(R.id.commentItemViewContent);
				commentItemViewName.setClickable(true);
				commentItemViewName.setTag(snapComment.getUserId());
				commentItemViewName.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						long userId=(Long)v.getTag();
						Intent intent=new Intent(SnapDetailActivity.this,OtherProfileActivity.class);
						intent.putExtra("userId", userId);
						startActivity(intent);
					}
				});
				commentItemViewName.setText(snapComment.getUserName());
				// Text comments render with emoticons after the author's name. A comment with only
				// an image shows the name and a grey note, and with neither the content view is
				// left as inflated.
				if(snapComment.getContent()!=null)
					commentItemViewContent.setText(Tool.ImgtoText(SnapDetailActivity.this, emotionsList, snapComment.getUserName(), snapComment.getContent(), 40));
				else if(snapComment.getContentUrl()!=null)
					commentItemViewContent.setText(Html.fromHtml(snapComment.getUserName()+"     " +
							"<font color='#aaaaaa'> ( 发布了图片 )" +
							" </font>"));
				commentList.addView(commentItemView);
			}
		}else
		{
			snapCommentLayout.setVisibility(View.GONE);
		}

		// The comment button carries the same snapshot of item fields as the "view all" link, read
		// back from tags when tapped.
		comment_but.setTag(R.id.itemId,(Long)hashmap.get("itemId"));
		comment_but.setTag(R.id.userId,(Long)hashmap.get("userId"));
		comment_but.setTag(R.id.headUrl,(String)hashmap.get("headUrl"));
		comment_but.setTag(R.id.picUrl,(String)hashmap.get("picUrl"));
		comment_but.setTag(R.id.userName,(String)hashmap.get("userName"));
		comment_but.setTag(R.id.itemName,(String)hashmap.get("itemName"));
		comment_but.setTag(R.id.pubTime,(String)hashmap.get("pubTime"));
		comment_but.setTag(R.id.commentList,(ArrayList<SnapComment>)hashmap.get("commtentList"));
		comment_but.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SnapDetailActivity.this,CommentActivity.class);
				intent.putExtra("itemId", (Long)v.getTag(R.id.itemId));
				intent.putExtra("userId", (Long)v.getTag(R.id.userId));
				intent.putExtra("headUrl", (String)v.getTag(R.id.headUrl));
				intent.putExtra("picUrl", (String)v.getTag(R.id.picUrl));
				intent.putExtra("userName", (String)v.getTag(R.id.userName));
				intent.putExtra("itemName", (String)v.getTag(R.id.itemName));
				intent.putExtra("pubTime", (String)v.getTag(R.id.pubTime));
				intent.putExtra("commentList",(ArrayList<SnapComment>)v.getTag(R.id.commentList));
				startActivity(intent);
			}
		});
		private_letter_but.setTag(R.id.userId, (Long)hashmap.get("userId"));
		private_letter_but.setTag(R.id.userName, (String)hashmap.get("userName"));
		private_letter_but.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long userId=(Long)v.getTag(R.id.userId);
				// Messaging oneself is refused with a toast.
				if(userId!=ConstantValue.snapUser.getUserId())
				{
					Intent intent=new Intent(SnapDetailActivity.this,PrivateLetterActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("userName", (String)v.getTag(R.id.userName));
					startActivity(intent);	
				}else{
					Toast.makeText(SnapDetailActivity.this, "啊哦，不能给自己私信，去骚扰其他小伙伴吧", Toast.LENGTH_SHORT).show();
				}
			}
		});
		share_but.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareDialog shareDialog=new ShareDialog(SnapDetailActivity.this,R.style.myDialogTheme2);
				shareDialog.setImageUrl((String)hashmap.get("picUrl"));
				shareDialog.setContent((String)hashmap.get("itemName"));
				shareDialog.setWebUrl("http://www.share.example/share?userid="+hashmap.get("userId")+"&bid="+hashmap.get("itemId"));
				shareDialog.setBitmap(pictureImg);
				shareDialog.show();
			}
		});
		// A missing title hides both the title and the expand link.
		if(hashmap.get("itemName")!=null)
		{
			snapTitle.setVisibility(View.VISIBLE);
			snapTitle.setMovementMethod(LinkMovementMethod.getInstance());
			String s=(String)hashmap.get("itemName");
			if(s.length()<=TITLE_LENGTH)
			{
				snapMore.setVisibility(View.GONE);
				snapTitle.setText(Tool.ImgtoText(SnapDetailActivity.this, emotionsList, s, 40));
			}else
			{
				// The cut text is TITLE_LENGTH-3 characters plus three dots, exactly TITLE_LENGTH
				// long, matching the length filter set here.
				snapTitle.setFilters(new InputFilter[] {new InputFilter.LengthFilter(TITLE_LENGTH)});
				s=s.substring(0, TITLE_LENGTH-3)+"...";
				snapTitle.setText(Tool.ImgtoText(SnapDetailActivity.this, emotionsList,s, 40));
				snapMore.setVisibility(View.VISIBLE);
				snapMore.setTag(R.id.showListConvertView_title, (String)hashmap.get("itemName"));
				snapMore.setTag(R.id.showListConvertView_text, snapTitle);
				snapMore.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Expanding swaps in a 500-character filter, shows the full stored title
						// and hides the link.
						String s=(String)v.getTag(R.id.showListConvertView_title);
						TextView text=(TextView)v.getTag(R.id.showListConvertView_text);
						text.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});
						text.setText(Tool.ImgtoText(SnapDetailActivity.this, emotionsList, s, 40));
						v.setVisibility(View.GONE);
					}
				});
			}
		}else
		{
			snapTitle.setVisibility(View.GONE);
			snapMore.setVisibility(View.GONE);
		}
		// Each mark carries the item id and its own slot index, so one listener shape serves all
		// four.
		for(int i=0;i<4;i++)
		{
			snapPushMark[i].setTag(R.id.showListConvertView_itemid,(Long)hashmap.get("itemId"));
			snapPushMark[i].setTag(R.id.findListConvertView_push, i);
		}
		// getData greys out and disables every button for -1 and makes all four tappable for 0.
		// For 1..4 it highlights slot tag-1 as tappable (to cancel) and greys the other three.
		int tag=(Integer)hashmap.get("recommendTag");
		switch(tag)
		{
			case -1:
				//不可推荐，全部置灰
				for(int i=0;i<4;i++)
				{
					snapPushImg[i].setImageResource(imageNo[i]);
					snapPushMark[i].setClickable(false);
					snapPushMark[i].setVisibility(View.INVISIBLE);
				}
				break;
			case 0:
				//未推荐，全部可点击推荐
				for(int i=0;i<4;i++)
				{
					snapPushImg[i].setImageResource(imageOn[i]);
					snapPushMark[i].setClickable(true);
					snapPushMark[i].setVisibility(View.VISIBLE);
					snapPushMark[i].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping slot i sends recommendation i+1 on a worker thread. Without
							// waiting for the reply, it stores that value in recommendTag and
							// calls getData, which redraws through the default branch.
							int which=(Integer) v.getTag(R.id.findListConvertView_push);
							selectedItemId=(Long) v.getTag(R.id.showListConvertView_itemid);
							selectedPushId=which+1;
							new Thread(runnable_push).start();
							Animation localAnimation = AnimationUtils.loadAnimation(SnapDetailActivity.this, R.anim.tl_push);
							for(int i=0;i<4;i++)
							{
								if(which==i)
								{
									//当前推荐项
									snapPushMark[i].startAnimation(localAnimation);
									hashmap.put("recommendTag",selectedPushId);
									getData();
								}else
								{
									snapPushImg[i].setImageResource(imageOff[i]);
									snapPushMark[i].setClickable(false);
									snapPushMark[i].setVisibility(View.INVISIBLE);
								}
							}
						}
					});
				}
				break;
			default:
				for(int i=0;i<4;i++)
				{
					// For example, recommendTag 3 keeps slot 2 (yummy) active and gives slots 0, 1
					// and 3 the used icons.
					if(tag-1==i)
					{
						//已推荐项，点击可撤销
						snapPushImg[i].setImageResource(imageOn[i]);
						snapPushMark[i].setClickable(true);
						snapPushMark[i].setVisibility(View.VISIBLE);
						snapPushMark[i].setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Cancelling asks for confirmation first; the result comes back as
								// handler code 5 or 6.
								selectedItemId=(Long) v.getTag(R.id.showListConvertView_itemid);
								AlertDialog.Builder builder=new AlertDialog.Builder(SnapDetailActivity.this);
								builder.setMessage("撤销推荐，可以继续吗？");
								builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										new Thread(runnable_push_delete).start();
									}
								});
								builder.setNegativeButton("不是", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();	
									}
								});
								builder.create().show();
							}
						});
					}else{
						snapPushImg[i].setImageResource(imageOff[i]);
						snapPushMark[i].setClickable(false);
						snapPushMark[i].setVisibility(View.INVISIBLE);
					}
				}
				break;
		}
		//推荐人数
		if(((Integer)hashmap.get("recommendCount"))!=0)
		{
			// A zero recommendCount hides the row; tapping the text opens PushActivity with this
			// item's id.
			snapPushNotificationLay.setVisibility(View.VISIBLE);
			snapPushNotificationText.setText(((Integer)hashmap.get("recommendCount"))+"个朋友留下足迹！");
		}else
			snapPushNotificationLay.setVisibility(View.GONE);
		snapPushNotificationText.setTag((Long)hashmap.get("itemId"));
		snapPushNotificationText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Long itemId=(Long)v.getTag();
				Intent intent=new Intent(SnapDetailActivity.this,PushActivity.class);
				intent.putExtra("itemId", itemId);
				startActivity(intent);
			}
		});
		//type
		if(hashmap.get("typeName")!=null)
		{
			// Shown only when the fetch stored a single item type; tapping it opens
			// FindDetailActivity for that type.
			snapTagLay.setVisibility(View.VISIBLE);
			snapTagText.setText((String)hashmap.get("typeName"));
			snapTagText.setTag(R.id.typeId, (Long)hashmap.get("typeId"));
			snapTagText.setTag(R.id.typeName, (String)hashmap.get("typeName"));
			snapTagText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(SnapDetailActivity.this, FindDetailActivity.class);
					intent.putExtra("typeId", (Long)v.getTag(R.id.typeId));
					intent.putExtra("typeName", (String)v.getTag(R.id.typeName));
					startActivity(intent);
				}
			});
		}
		else
			snapTagLay.setVisibility(View.GONE);
	}
	/**
	 * Handles only the two action-bar menu icons registered in init; the other views get their own
	 * listeners.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.actionbar.menu3:
				Intent intent1=new Intent (SnapDetailActivity.this,SettingActivity.class);
				startActivity(intent1);
				break;		
			case R.actionbar.menu1:
				Intent intent2=new Intent (SnapDetailActivity.this,PictureFactroyEnterActivity.class);
				startActivity(intent2);
				break;	
		}
	}
}
