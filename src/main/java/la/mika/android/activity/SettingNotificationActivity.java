/*
 * Notification-settings screen that shows seven checkboxes and keeps them in step with the remote
 * SnapService and a local SharedPreferences cache. On create, if the cache flag "noticeSeeting" is
 * set, the boxes are filled straight from preferences. If it is not set, a worker thread fetches
 * the setting, and handler message 2 fills the boxes and writes the cache. The check button starts
 * a second worker that builds a SnapNoticeSetting from the boxes and submits it; on status 200,
 * message 4 caches it and closes the screen. Both workers touch the UI only through myHandler
 * codes (0 show dialog, 1 dismiss, 3 error, 15 no network), and they share snapNoticeSetting and
 * isSetting with it.
 */
package la.mika.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetec.service.SnapNoticeSetting;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.umeng.analytics.MobclickAgent;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

/***
 * 设置 - 提示设置
 */
public class SettingNotificationActivity extends SuperActivity implements View.OnClickListener {
	private CheckBox notificationPushSnapeeeCheckbox,//推送-小精灵消息
					 notificationPushFollowedCheckbox,//推送-粉丝消息
					 notificationPushReccomendedCheckbox,//推送-推荐消息
					 notificationPushCommentedCheckbox,//推送-点评消息
					 
					 notificationNewsFollowedCheckbox,//波波消息-粉丝消息
					 notificationNewsCommentedCheckbox,//波波消息-点评消息
					 notificationNewsReccomendedCheckbox;//波波消息-推荐消息

	/**
	 * Written on a worker thread, either from the fetch or as the new object built for submit. It
	 * is read on the UI thread by handler case 2 and by settingNotice, which both run only after a
	 * worker has assigned it.
	 */
	private SnapNoticeSetting snapNoticeSetting;//通知信息
	/**
	 * Set by each worker before it sends message 0, and read only in case 0 to choose the dialog
	 * text: false gives the loading text, true gives the setting text.
	 */
	private Boolean isSetting=false;//是否在设置
	private ProgressDialog mProgressDialogLoading;//进度对话框
	
	/**
	 * Opened in onCreate before any read; the keys it holds are the ones written in settingNotice.
	 */
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_notification);
		sp = super.getSharedPreferences("fbbPreference",
				Context.MODE_PRIVATE);//偏好设置
		init();
		// The flag becomes true only once settingNotice has run, so the first visit always goes to
		// the server. When the flag is set but a key is missing, that box defaults to checked.
		if(sp.getBoolean("noticeSeeting", false)){
			notificationPushSnapeeeCheckbox.setChecked(sp.getBoolean("systemNotice", true));//小精灵消息
			notificationPushFollowedCheckbox.setChecked(sp.getBoolean("fansNotice", true));
			notificationPushReccomendedCheckbox.setChecked(sp.getBoolean("recommendNotice",true));
			notificationPushCommentedCheckbox.setChecked(sp.getBoolean("commentNotice",true));
			notificationNewsFollowedCheckbox.setChecked(sp.getBoolean("pushFansNotice", true));
			notificationNewsReccomendedCheckbox.setChecked(sp.getBoolean("pushRecommendNotice", true));
			notificationNewsCommentedCheckbox.setChecked(sp.getBoolean("pushCommentNotice",true));
		}else{
			// The boxes keep their layout state until handler case 2 arrives; if the fetch fails,
			// nothing is cached and the next visit fetches again.
			new Thread(runnable).start();
		}
	}
	
	  public void onResume() {
		    super.onResume();
		    MobclickAgent.onResume(this);
		}
		
		  public void onPause() {
		    super.onPause();
		    MobclickAgent.onPause(this);
		}
		
	/**
	 * 初始化
	 */
	private void init(){
		//标题栏
		RelativeLayout back=(RelativeLayout)findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		TextView homeText=(TextView)findViewById(R.actionbar.homeText);
		homeText.setText("提示设置");
		homeText.setCompoundDrawables(null, null, null, null);
		ImageView menuBut=(ImageView)findViewById(R.actionbar.menuBut);
		menuBut.setBackgroundResource(R.drawable.header_menu_strong_bg);
		menuBut.setImageResource(R.drawable.header_btn_check);
		int padding=Tool.dp2px(this, 8);
		menuBut.setPadding(padding, padding, padding, padding);
		menuBut.setOnClickListener(this);
		
		//主体部分
		notificationPushSnapeeeCheckbox=(CheckBox)findViewById(R.setting.notificationPushSnapeeeCheckbox);//推送-小精灵消息
		notificationPushFollowedCheckbox=(CheckBox)findViewById(R.setting.notificationPushFollowedCheckbox);//推送-粉丝消息
		notificationPushReccomendedCheckbox=(CheckBox)findViewById(R.setting.notificationPushReccomendedCheckbox);//推送-推荐消息
		notificationPushCommentedCheckbox=(CheckBox)findViewById(R.setting.notificationPushCommentedCheckbox);//推送-点评消息
		notificationNewsFollowedCheckbox=(CheckBox)findViewById(R.setting.notificationNewsFollowedCheckbox);//波波消息-粉丝消息
		notificationNewsCommentedCheckbox=(CheckBox)findViewById(R.setting.notificationNewsCommentedCheckbox);//波波消息-点评消息
		notificationNewsReccomendedCheckbox=(CheckBox)findViewById(R.setting.notificationNewsReccomendedCheckbox);//波波消息-推荐消息
	}
	/**
	 * Copies snapNoticeSetting into preferences and sets the flag so later visits skip the
	 * network; it must not run while that field is null. The isAllow* values go to the "push…"
	 * keys, which onCreate reads back into the News boxes, and the isShow* values go to the other
	 * keys, which feed the Push boxes. commit() writes synchronously on the UI thread.
	 */
	private void settingNotice(){
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("noticeSeeting", true);
		edit.putBoolean("pushFansNotice",snapNoticeSetting.isAllowFans());
		edit.putBoolean("pushRecommendNotice",snapNoticeSetting.isAllowRecommend());
		edit.putBoolean("pushCommentNotice",snapNoticeSetting.isAllowComment());
		edit.putBoolean("systemNotice",snapNoticeSetting.isShowSysMessage());
		edit.putBoolean("fansNotice",snapNoticeSetting.isShowFansMessage());
		edit.putBoolean("recommendNotice",snapNoticeSetting.isShowRecommend());
		edit.putBoolean("commentNotice",snapNoticeSetting.isShowComment());
		edit.commit();
	}
	
	/**
	 * 菜单、返回键响应
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			//返回按钮
			case R.actionbar.home:
				finish();
				break;
			//提交按钮
			case R.actionbar.menuBut:
				// The network call runs off the UI thread; the checkbox states are read inside the
				// thread when it runs.
				new Thread(runnable_submit).start();
				break;
		}
	}
	
	/**
	 * handler
	 */
    Handler myHandler = new Handler() {  
        // Runs on the thread that created the Handler, which is the main thread because the field
        // is set while the activity is built. The workers send messages in order, and the result
        // code always comes before 1, so the result is handled before the dialog closes.
        public void handleMessage(Message msg) {
             switch (msg.what) {
             	case 0:
             		// Any earlier dialog is dismissed and dropped first, so a repeated submit
             		// replaces the dialog instead of stacking a second one.
             		if (mProgressDialogLoading != null) {
            			if (mProgressDialogLoading.isShowing()) {
            				mProgressDialogLoading.dismiss();
            			}
            			mProgressDialogLoading = null;
            		}
            		mProgressDialogLoading = new ProgressDialog(SettingNotificationActivity.this, R.style.myDialogTheme2);
            		mProgressDialogLoading.setIndeterminate(true);
            		mProgressDialogLoading.setCancelable(false);
            		if(!isSetting){
            			mProgressDialogLoading.setMessage("正在加载...");
            		}else{
            			mProgressDialogLoading.setMessage("正在设置...");
            		}
            		mProgressDialogLoading.show();
            		// setCancelable(false) is bypassed here: any key event, including back,
            		// dismisses the dialog. Returning false lets the activity still receive the
            		// key, and the worker thread keeps running.
            		mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    			@Override
		    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    				dialog.dismiss();
		    				return false;
		    			}
		    		});
            		break;
             	// Dismisses but keeps the reference; the next case 0 clears and replaces it.
             	case 1:
             		if (mProgressDialogLoading != null) {
                        if (mProgressDialogLoading.isShowing()) {
                            mProgressDialogLoading.dismiss();
                        }
             		}
             		break;
            	// Push boxes take the isShow* values and News boxes take the isAllow* values, the
            	// same pairing that settingNotice and runnable_submit use, so a fetch-then-submit
            	// round trip keeps each box on its own field.
            	case 2:
            		//初始化信息
            		notificationPushSnapeeeCheckbox.setChecked(snapNoticeSetting.isShowSysMessage());
        			notificationPushFollowedCheckbox.setChecked(snapNoticeSetting.isShowFansMessage());
        			notificationPushReccomendedCheckbox.setChecked(snapNoticeSetting.isShowRecommend());
        			notificationPushCommentedCheckbox.setChecked(snapNoticeSetting.isShowComment());
        			notificationNewsFollowedCheckbox.setChecked(snapNoticeSetting.isAllowFans());
        			notificationNewsReccomendedCheckbox.setChecked(snapNoticeSetting.isAllowRecommend());
        			notificationNewsCommentedCheckbox.setChecked(snapNoticeSetting.isAllowComment());
            		settingNotice();
            		break;
            	case 3:
            		Toast.makeText(SettingNotificationActivity.this, "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
            		break;
            	// snapNoticeSetting now holds the submitted checkbox state, so the cache matches
            	// what the server accepted before the screen closes.
            	case 4:
            		settingNotice();
            		Toast.makeText(SettingNotificationActivity.this, "通知的设置已经更改完毕", Toast.LENGTH_SHORT).show();
            		finish();
            		break;
            	case 15:
            		Toast.makeText(SettingNotificationActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
            		break;
            }  
        }  
   };
   
   /**
    * 从服务器获取通知信息
    */
   private Runnable runnable = new Runnable(){
    	@Override
		public void run() {
    		isSetting=false;
    		myHandler.sendEmptyMessage(0);//加载进度条
			
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client service = snapclient.open(SettingNotificationActivity.this);
				snapNoticeSetting=service.getNoticeSettingS(ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature());
				// When the service returns null, only message 1 follows: the boxes are left as
				// they are and nothing is cached.
				if(snapNoticeSetting != null){
					myHandler.sendEmptyMessage(2);
					}
			} catch (NoNetWorkException e){
				myHandler.sendEmptyMessage(15);
			}
			catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			// Reached after either the success path or a caught exception, so the client is closed
			// before the dismiss message is sent.
			snapclient.close();
			
			myHandler.sendEmptyMessage(1);//关闭进度条
		}
   };
   
   /**
    * 提交设置消息
    */
   private Runnable runnable_submit = new Runnable(){

	@Override
	public void run() {
		isSetting=true;
		myHandler.sendEmptyMessage(0);//加载进度条
		 
		SnapServiceClient snapclient = new SnapServiceClient();
		try {
			SnapService.Client service = snapclient.open(SettingNotificationActivity.this);
			// A new object replaces whatever was fetched, carrying the current user's id and
			// signature together with the seven checkbox states.
			snapNoticeSetting = new SnapNoticeSetting();
			snapNoticeSetting.setUserId(ConstantValue.snapUser.getUserId());
			snapNoticeSetting.setSignature(ConstantValue.snapUser.getSignature());
			snapNoticeSetting.setAllowFans(notificationNewsFollowedCheckbox.isChecked());
			snapNoticeSetting.setAllowRecommend(notificationNewsReccomendedCheckbox.isChecked());
			snapNoticeSetting.setAllowComment(notificationNewsCommentedCheckbox.isChecked());
			snapNoticeSetting.setShowSysMessage(notificationPushSnapeeeCheckbox.isChecked());
			snapNoticeSetting.setShowFansMessage(notificationPushFollowedCheckbox.isChecked());
			snapNoticeSetting.setShowRecommend(notificationPushReccomendedCheckbox.isChecked());
			snapNoticeSetting.setShowComment(notificationPushCommentedCheckbox.isChecked());
			// Only status 200 counts as success. For example, a return of 500 sends message 3: a
			// toast shows, the screen stays open, and the cache is not touched.
			if(service.noticeSettingS(snapNoticeSetting) == 200)
			{
				myHandler.sendEmptyMessage(4);
			}
			else
			{
				myHandler.sendEmptyMessage(3);
			}
			
		} catch (NoNetWorkException e){
			myHandler.sendEmptyMessage(15);
		}
		catch (Exception e) {
			e.printStackTrace();
			myHandler.sendEmptyMessage(3);
		}
		snapclient.close();
		
		myHandler.sendEmptyMessage(1);//关闭进度条
	}
   };
}
