/*
 * Shows a paged list of users: followed users, followers or friends of a user (chosen by type), or
 * the followers of a brand when a "from" extra is present. The runnable fetches one page of 50 on
 * a background thread through SnapServiceClient and turns each SmallSnapUser into a string map. It
 * reports progress to myHandler with numbered messages. The handler swaps the loading layout for
 * the list on the first fetch, creates or refreshes the CareAdapter over listData, shows the end
 * marker after a short page, and toasts errors. The runnable is also handed to the adapter.
 */
package la.mika.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetec.service.SmallSnapUser;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.adapter.CareAdapter;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.NoNetWorkException;

public class CareActivity extends  SuperListActivity implements View.OnClickListener {

	private Intent intent;

	private ImageView pictureFactroy;
	private ImageView setting;
	private int type;
	private String from;
	/**
	 * Holds only the page most recently returned by the service; each fetch replaces it.
	 */
	private List<SmallSnapUser> smallSnapUserList;
	/**
	 * Accumulates rows from every page; the adapter is built over this same list, so appending and
	 * notifying shows new rows.
	 */
	private ArrayList<HashMap<String, String>> listData;
	private HashMap<String, String> hashmap;
	private CareAdapter careAdapter;
	private long brandId;
	private long userId;
	
	private ListView listView;
	private ImageView pageEnd;
	private ProgressBar pageFooterLoad;
	private LinearLayout loadingLay;
	/**
	 * Page size; a page with fewer rows than this is treated as the last one.
	 */
	private static int ITEMNUM = 50;
	/**
	 * Only the first fetch hides the list behind the full-screen loading layout; later fetches
	 * leave the list visible.
	 */
	private Boolean firstLoading = true;
	/**
	 * Page numbers start at 1.
	 */
	private int currentPage = 1;
	/**
	 * Static, so it is shared by every instance; true only while a fetch runs.
	 */
	public static Boolean isLoading = false;
	
	private long itemId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_list);
		//得到Intent中传来的数据，判断加载哪种列表
		intent = this.getIntent();
		this.from = intent.getStringExtra("from");
		// Without "from", type picks which list to show and userId says whose list it is. With
		// "from", brandId says whose followers to show; type still names the title.
		this.type  = intent.getIntExtra("type",  1);
		if(from == null){
			
			// A missing extra leaves the id at 0.
			userId = intent.getLongExtra("userId", 0);

		}else {
			brandId = intent.getLongExtra("brandId", 0);
			
		}
		// init reads type for the title, so it must run after the extras are read.
		init();
		// Created before the thread starts because the fetch thread's posted runnable appends to
		// it and the adapter reads it.
		listData = new ArrayList<HashMap<String,String>>();
		new Thread(runnable).start();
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
	public void onDestroy() {
		super.onDestroy();
		// Drops queued status messages and posted row additions so none of them touch views after
		// the activity is gone.
		myHandler.removeCallbacksAndMessages(null);
	}
	
	
	/**
	 * Sets up the action bar: hides the home icon, shows the back arrow, and picks the title by
	 * type (1 following, 2 fans, anything else friends). It wires back to finish, connects the two
	 * menu buttons, and styles the list.
	 */
	private void init() {
		((ImageView) findViewById(R.actionbar.homeIcon)).setVisibility(View.GONE);
		ImageView backArrow = (ImageView) findViewById(R.actionbar.backArrow);
		backArrow.setVisibility(View.VISIBLE);

		TextView homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setVisibility(View.VISIBLE);
		if(type == 1){
			homeText.setText("关注");
		}else if(type == 2){
			homeText.setText("粉丝");
		}else {
			homeText.setText("好友");
		}
		homeText.setCompoundDrawables(null, null, null, null);

		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setClickable(true);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		
		setting = (ImageView) findViewById(R.actionbar.menu3);
		setting.setOnClickListener(this);
		pictureFactroy = (ImageView) findViewById(R.actionbar.menu1);
		pictureFactroy.setOnClickListener(this);

		listView = getListView();
		listView.setDivider(getResources().getDrawable(R.drawable.com_facebook_list_divider));
		listView.setDividerHeight(2);
		// The footer is added here while the adapter is still unset; the adapter is attached later
		// in handler case 2.
		listView.addFooterView(getFooterView());
		loadingLay = (LinearLayout) findViewById(R.id.loadingLay);
		  
	}
	
	
	/**
	 * Keeps references to the end image and the spinner so handler case 4 can swap one for the
	 * other.
	 */
	private View getFooterView(){

	     LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	     View view = inflater.inflate(R.layout.snap_list_footer, null);
	     pageEnd = (ImageView) view.findViewById(R.id.pageEnd);
	     pageFooterLoad = (ProgressBar) view.findViewById(R.id.pageFooterLoad);
	     view.setClickable(false);
	     return view;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.actionbar.menu3:
			Intent intent = new Intent(CareActivity.this,SettingActivity.class);
			startActivity(intent);
			break;
		case R.actionbar.menu1:
			Intent intent1 = new Intent(CareActivity.this,PictureFactroyEnterActivity.class);
			startActivity(intent1);
			break;
		}
	}
	
	
	/**
	 * Fetches the next page, appends it and reports each stage to myHandler.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			isLoading = true;
			myHandler.sendEmptyMessage(0);
			
			SnapServiceClient snapclient = new SnapServiceClient();  
			try {
				
				SnapService.Client client = snapclient.open(CareActivity.this);
				// The current page is sent and advanced only after a successful fetch, so calls ask for
				// pages 1, 2, 3 and so on. The current user's own list and another user's list use
				// different service calls.
				if(from == null){
					if(userId == ConstantValue.snapUser.getUserId()){
						smallSnapUserList = client.getRelationShipListS(ConstantValue.snapUser.getUserId(), type, ITEMNUM, currentPage);
					}else{
						smallSnapUserList = client.getTaRelationShipListS(ConstantValue.snapUser.getUserId(),userId, type, ITEMNUM, currentPage);
					}
				}else{
					smallSnapUserList = client.getLabelAttentionListS(ConstantValue.snapUser.getUserId(),brandId, ITEMNUM, currentPage);
				}
				// Reached only when the call did not throw, so a failed page is asked for again
				// with the same number next time.
				currentPage++;
				// Rows are built in a local list off the main thread and handed over whole.
				final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
				for (SmallSnapUser smallSnapUser : smallSnapUserList){
					hashmap = new HashMap<String, String>();
					hashmap.put("userId", smallSnapUser.getUserId()+"");
					hashmap.put("userName", smallSnapUser.getUserName());
					hashmap.put("headUrl", smallSnapUser.getHeadUrl());
					hashmap.put("attentionType", smallSnapUser.getAttentionType()+"");
					hashmap.put("pubTime", smallSnapUser.getPubTime()+"");
					hashmap.put("identityType", smallSnapUser.getIdentityType()+"");
					rows.add(hashmap);
				}
				// The append is queued on the main looper before message 2, so the rows are
				// already in listData when the adapter is notified.
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						listData.addAll(rows);
					}
				});
				// For example, 50 rows leave the footer spinner in place; 37 rows, or none, send 4
				// to show the end image.
				if(smallSnapUserList.size() < ITEMNUM){
					myHandler.sendEmptyMessage(4);
				}
				myHandler.sendEmptyMessage(2);
			} catch (NoNetWorkException e) {
				// Network failures toast a network message and other failures a generic one;
				// neither advances currentPage.
				myHandler.sendEmptyMessage(15);
			}catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			} 
			// Runs after success or a caught failure alike, so the first-load layout is always
			// hidden.
			snapclient.close();
			myHandler.sendEmptyMessage(1);
			isLoading = false;
		}
	};
	Handler myHandler = new Handler() {  
		public void handleMessage(Message msg) {   
			switch (msg.what) {  
		    case 0:{//开始加载,第一次时显示loading动画
		    	if(firstLoading){
		    		loadingLay.setVisibility(View.VISIBLE);
			        listView.setVisibility(View.INVISIBLE);
		    	}
		        break;
		    }
		    case 1:{//加载完成,loading动画消失
		    	if(firstLoading){
		    		loadingLay.setVisibility(View.INVISIBLE);
		    		listView.setVisibility(View.VISIBLE);
		    		firstLoading = false;
		    	}
		        break;
		    }
		    case 2:{//成功返回，设置或刷新列表
		    	// The adapter is created once, on the first successful page; later pages only
		    	// notify it.
		    	if(listView.getAdapter() == null ){
		    		careAdapter = new CareAdapter(CareActivity.this, listData,listView,runnable);
		    		listView.setAdapter(careAdapter);
		    	}else{
		    		careAdapter.notifyDataSetChanged();	
		    	}
		        break;
		    }
		    
		    case 3:
		    	Toast.makeText(CareActivity.this, "蜜咖堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
		    	break;
		    case 4:
		    	pageEnd.setVisibility(View.VISIBLE);
				pageFooterLoad.setVisibility(View.GONE);
		    	break;
		    case 15:
		        //网络异常
		        Toast.makeText(CareActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
		        break;
			}  
		}
	};
}
