/*
 * Shows a paged list of recommended users for the itemId passed in the intent. runnable requests
 * one page of ITEMNUM users on a worker thread, turns each user into a map row and posts the rows
 * to myHandler. The handler appends them to listData and binds or refreshes PushAdapter. A short
 * page switches the list footer to its end marker. The adapter receives runnable so it can fetch
 * later pages. The action bar buttons open other activities, and onDestroy drops queued handler
 * messages.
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
import la.mika.android.adapter.PushAdapter;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.NoNetWorkException;

public class PushActivity extends SuperListActivity implements View.OnClickListener {

	private ListView listView;
	private PushAdapter pushAdapter;
	private LinearLayout loadingLay;
	private Intent intent;
	private ProgressBar pageFooterLoad;
	private ImageView pageEnd;
	private HashMap<String, String> hashmap;
	private List<SmallSnapUser> smallSnapUserList;
	/**
	 * Page size and end-of-list threshold: a page with fewer than 50 users means no more pages.
	 */
	private static int ITEMNUM = 50;
	/**
	 * Item whose recommendations are listed; 0 when the intent has no "itemId" extra.
	 */
	private long itemId;
	private ArrayList<HashMap<String, String>> listData;
	// 判断是否是第一次加载
	private Boolean firstLoading = true;
	/**
	 * Advanced on the worker thread as soon as a request returns, before its rows reach the
	 * handler.
	 */
	private int currentPage = 1;
	// 正在加载？
	public static Boolean isLoading = false;
	private ImageView setting, pictureFactroy;

	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 设置加载页面为显示
				if (firstLoading) {
					loadingLay.setVisibility(View.VISIBLE);
					listView.setVisibility(View.INVISIBLE);
				}
				break;
			case 1:// 设置加载页面为隐藏
				if (firstLoading) {
					loadingLay.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
					firstLoading = false;
				}
				break;
			case 2:// 加数据
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, String>> rows = (ArrayList<HashMap<String, String>>) msg.obj;
				// Rows are appended with no page check, so messages are applied in the order the
				// worker sends them.
				listData.addAll(rows);
				if (listView.getAdapter() == null) {
					pushAdapter = new PushAdapter(PushActivity.this, listData,
							listView, runnable);
					listView.setAdapter(pushAdapter);
				} else {// 适配数据刷新
					pushAdapter.notifyDataSetChanged();
				}
				break;
			case 3:// 蜜咔堵车鸟，请稍后再试
				Toast.makeText(PushActivity.this, "蜜咔堵车鸟，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				// Swaps the footer spinner for the end marker; nothing in this class switches it
				// back.
				pageEnd.setVisibility(View.VISIBLE);
				pageFooterLoad.setVisibility(View.GONE);
				break;
			case 15:
				Toast.makeText(PushActivity.this, "网络不可用，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			isLoading = true;
			myHandler.sendEmptyMessage(0);
			// 耗时操作
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(PushActivity.this);
				// If this call throws, currentPage is not advanced, so the next run requests the
				// same page again.
				smallSnapUserList = c.getRecommentdListById(
						ConstantValue.snapUser.getUserId(), itemId, ITEMNUM,
						currentPage);
				// For example, the first run requests page 1 and leaves currentPage at 2 for the
				// adapter's next call.
				currentPage++;
				ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
				// A null list here throws a NullPointerException, which the generic catch reports
				// as toast 3.
				for (SmallSnapUser b : smallSnapUserList) {
					hashmap = new HashMap<String, String>();
					hashmap.put("userId", "" + b.getUserId());
					hashmap.put("userName", b.getUserName());
					hashmap.put("headUrl", b.getHeadUrl());
					hashmap.put("attentionType", "" + b.getAttentionType());
					hashmap.put("recommendTag", "" + b.getRecommendTag());
					hashmap.put("pubTime", "" + b.getPubTime());
					rows.add(hashmap);
				}

				// For example, 37 users gives 37 < 50, so message 4 is queued before the rows and
				// the end marker appears first; a full page of 50 leaves the spinner.
				if (smallSnapUserList.size() < ITEMNUM) {
					myHandler.sendEmptyMessage(4);
				}
				myHandler.obtainMessage(2, rows).sendToTarget();
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			// Sent after both success and failure so the first-load overlay is always hidden;
			// isLoading is cleared only afterwards.
			myHandler.sendEmptyMessage(1);
			isLoading = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_list);
		// 初始化UI
		init();
		// init() must run first, because handler cases 0 and 1 use loadingLay and listView.
		intent = getIntent();
		itemId = intent.getLongExtra("itemId", 0);

		// Created before the thread starts, since handler case 2 appends to listData.
		listData = new ArrayList<HashMap<String, String>>();
		// 进入时，从网络获取数据
		new Thread(runnable).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics pairs this call with onPause to measure time spent on the screen.
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only messages already queued are dropped; a worker thread still running is not stopped.
		myHandler.removeCallbacksAndMessages(null);
	}

	@SuppressWarnings("deprecation")
	private void init() {
		// 初始化ActionBar
		setting = (ImageView) findViewById(R.actionbar.menu3);
		setting.setOnClickListener(this);
		pictureFactroy = (ImageView) findViewById(R.actionbar.menu1);
		pictureFactroy.setOnClickListener(this);

		ImageView homeIcon = (ImageView) findViewById(R.actionbar.homeIcon);
		homeIcon.setVisibility(View.GONE);
		ImageView backArrow = (ImageView) findViewById(R.actionbar.backArrow);
		backArrow.setVisibility(View.VISIBLE);
		TextView homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setVisibility(View.VISIBLE);
		homeText.setText("大家的推荐");
		homeText.setCompoundDrawables(null, null, null, null);
		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setClickable(true);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PushActivity.this.finish();
			}
		});

		listView = getListView();
		listView.setDivider(getResources().getDrawable(
				R.drawable.com_facebook_list_divider));
		// 设置分割线高度
		listView.setDividerHeight(2);
		// The footer is added here, before handler case 2 sets the adapter.
		listView.addFooterView(getFooterView());
		loadingLay = (LinearLayout) findViewById(R.id.loadingLay);
	}

	// 获取底部加载界面的视图
	private View getFooterView() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; pageEnd and pageFooterLoad are kept for handler case 4.
		View localView = inflater.inflate(R.layout.snap_list_footer, null);
		pageEnd = (ImageView) localView.findViewById(R.id.pageEnd);
		pageFooterLoad = (ProgressBar) localView
				.findViewById(R.id.pageFooterLoad);

		// Makes the footer not clickable.
		localView.setClickable(false);

		return localView;
	}

	@Override
	public void onClick(View v) {
		// Only the two action bar menu buttons are handled here; the back area has its own
		// listener in init().
		switch (v.getId()) {
		case R.actionbar.menu3:
			Intent intent = new Intent(PushActivity.this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.actionbar.menu1:
			Intent intent1 = new Intent(PushActivity.this,
					PictureFactroyEnterActivity.class);
			startActivity(intent1);
			break;
		default:
			break;
		}
	}

}
