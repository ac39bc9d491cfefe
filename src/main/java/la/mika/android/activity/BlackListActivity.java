/*
 * Shows the current user's message blacklist in a list. onCreate sets up the action bar and list
 * footer through init, then starts a background thread that runs runnable. That thread fetches the
 * blacklisted users through the snap service client, turns each user into a string map appended to
 * listData, and posts numbered messages to myHandler. On the main thread, the handler switches the
 * loading layout, creates or refreshes the adapter, or shows an error toast. The action bar menu
 * icons open the settings or picture screens.
 */
package la.mika.android.activity;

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
import la.mika.android.adapter.BlackListAdapter;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.NoNetWorkException;

public class BlackListActivity extends SuperListActivity implements
		View.OnClickListener {

	private ListView listView;
	private LinearLayout loadingLay;
	/**
	 * Static, so it is shared by every instance; it is set true when a fetch starts and false
	 * after it ends, whether or not the fetch succeeded.
	 */
	public static Boolean isLoading = false;

	/**
	 * Stays true only until the first message 1, so the full-screen loading layout is used for the
	 * first fetch alone.
	 */
	private Boolean firstLoading = true;

	private ImageView setting;
	private ImageView pictureFactroy;
	private ImageView pageEnd;
	private ProgressBar pageFooterLoad;

	private static int ITEMNUM = 50;

	private Intent intent;
	private String from;

	private long userId;
	private long brandId;
	private long itemId;
	private int type;

	private int currentPage = 1;

	/**
	 * Rows read by BlackListAdapter; the background thread fills them before sending message 2, so
	 * the adapter only reads them after that.
	 */
	private ArrayList<HashMap<String, String>> listData;

	private List<SmallSnapUser> smallSnapUserList;

	private BlackListAdapter blackListAdapter;
	private HashMap<String, String> hashmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.push_list);

		this.init();

		// Must exist before the thread starts, because runnable appends to it.
		listData = new ArrayList<HashMap<String, String>>();

		new Thread(runnable).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending messages so a fetch that finishes after destruction does not touch the
		// views.
		this.myHandler.removeCallbacksAndMessages(null);
	}

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 0 fetch started, 1 fetch finished, 2 data ready, 3 general failure,
			// 15 no network.
			switch (msg.what) {
			case 0:
				if (firstLoading) {
					loadingLay.setVisibility(View.VISIBLE);
					listView.setVisibility(View.INVISIBLE);
				}
				break;
			case 1:
				if (firstLoading) {
					loadingLay.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
					firstLoading = false;
				}
				break;

			case 2:
				// The first data message creates and sets the adapter; any later one only tells
				// the existing adapter to refresh.
				if (listView.getAdapter() == null) {
					blackListAdapter = new BlackListAdapter(
							BlackListActivity.this, listData);
					listView.setAdapter(blackListAdapter);
				} else {
					blackListAdapter.notifyDataSetChanged();
				}
				// 显示 翻到底部
				pageEnd.setVisibility(View.VISIBLE);
				// The whole list arrives in one service call, so the footer switches straight from
				// the spinner to the end marker.
				pageFooterLoad.setVisibility(View.GONE);
				break;

			case 3:
				Toast.makeText(BlackListActivity.this, "蜜咔堵车鸟，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 15:
				Toast.makeText(BlackListActivity.this, "网络不可用，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	private Runnable runnable = new Runnable() {

		public void run() {
			isLoading = true;
			myHandler.sendEmptyMessage(0);

			SnapServiceClient snapclient = new SnapServiceClient();

			try {
				// 拿到客户端代理对象
				SnapService.Client snapService = snapclient
						.open(BlackListActivity.this);

				// Calls the service with the stored user id and signature of the signed-in user.
				smallSnapUserList = snapService.getMsgBlackUserList(
						ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature());

				for (SmallSnapUser snapUser : smallSnapUserList) {
					hashmap = new HashMap<String, String>();
					hashmap.put("userId", "" + snapUser.getUserId());
					hashmap.put("userName", snapUser.getUserName());
					hashmap.put("headUrl", snapUser.getHeadUrl());
					// Every row is marked with blacklist type "1"; numeric fields become strings
					// by concatenation, for example a user id of 42 becomes "42".
					hashmap.put("blackListType", "1");
					hashmap.put("pubTime", "" + snapUser.getPubTime());
					hashmap.put("identityType", "" + snapUser.getIdentityType());
					listData.add(hashmap);
				}

				myHandler.sendEmptyMessage(2);
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}

			// Runs after success or after either caught exception, so message 1 still hides the
			// loading layout and isLoading is reset.
			snapclient.close();
			myHandler.sendEmptyMessage(1);
			isLoading = false;
		}
	};

	private void init() {

		ImageView icon = (ImageView) this.findViewById(R.actionbar.homeIcon);
		icon.setVisibility(View.GONE);

		ImageView backArrow = (ImageView) this.findViewById(R.actionbar.backArrow);
		backArrow.setVisibility(View.VISIBLE);

		TextView title = (TextView) this.findViewById(R.actionbar.homeText);
		title.setVisibility(View.VISIBLE);
		title.setText("黑名单");
		title.setCompoundDrawables(null, null, null, null);

		RelativeLayout myBack = (RelativeLayout) findViewById(R.actionbar.home);
		myBack.setClickable(true);
		myBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setting = (ImageView) findViewById(R.actionbar.menu3);
		setting.setOnClickListener(this);

		pictureFactroy = (ImageView) findViewById(R.actionbar.menu1);
		pictureFactroy.setOnClickListener(this);

		// Uses the list view supplied by SuperListActivity.
		listView = getListView();
		listView.setDivider(this.getResources().getDrawable(
				R.drawable.com_facebook_list_divider));
		listView.setDividerHeight(2);

		// The footer is added here, before any adapter is set in the handler, as older Android
		// list views require.
		listView.addFooterView(getFooterView());
		loadingLay = (LinearLayout) this.findViewById(R.id.loadingLay);

	}

	// 这是ListView的脚
	private View getFooterView() {
		// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
		View localView = ((LayoutInflater) this
				.getSystemService("layout_inflater")).inflate(
				R.layout.snap_list_footer, null);

		pageEnd = (ImageView) localView.findViewById(R.id.pageEnd);
		pageFooterLoad = (ProgressBar) localView
				.findViewById(R.id.pageFooterLoad);
		// Not clickable, so taps on the footer row do nothing.
		localView.setClickable(false);
		return localView;
	}

	@Override
	public void onClick(View v) {
		// These ids are the menu icons whose listeners were set to this activity in init.
		switch (v.getId()) {
		case R.actionbar.menu3: {
			Intent intent = new Intent(BlackListActivity.this, SettingActivity.class);
			this.startActivity(intent);
			break;
		}
		case R.actionbar.menu1: {
			Intent intent = new Intent(BlackListActivity.this,
					PictureFactroyEnterActivity.class);
			this.startActivity(intent);
			break;
		}
		default:
			break;
		}

	}
}
