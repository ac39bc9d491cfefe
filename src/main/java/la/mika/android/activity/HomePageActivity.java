/*
 * Hosts the main screen: four fragments in a ViewPager kept in step with a TabHost through
 * TabsAdapter, which moves either one when the other changes and restyles the tab indicators.
 * onCreate also fills screen metrics if unset, starts the Aviary service, checks for updates, and
 * registers with Xinge push, uploading the token on a background thread. It also restores the
 * "have new" badge, which HaveNewReceiver shows on broadcast between onStart and onDestroy.
 * Activity results are routed to fragments by request code, and Back must be pressed twice within
 * two seconds to exit.
 */
package la.mika.android.activity;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.common.AviaryIntent;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.tencent.android.tpush.XGCustomPushNotificationBuilder;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import la.mika.android.AppApplication;
import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.fragment.FindListFragment;
import la.mika.android.fragment.NewsListFragment;
import la.mika.android.fragment.ProfileListFragment;
import la.mika.android.fragment.ShowListFragment;
import la.mika.android.tool.Tool;
import la.mika.android.tool.Tools;
import la.mika.android.updata.UpdateManager;

public class HomePageActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Opened on "fbbPreference" in onCreate; only the "haveNew" flag is read here.
	 */
	private SharedPreferences sp;
	// action bar items
	private ImageView homeIcon, haveNewBut;
	private TextView homeText;
	private ImageView setting, pictureFactroy;
	// fragment item
	private ShowListFragment showListFragment;
	private FindListFragment findListFragment;
	private ProfileListFragment profileFragment;
	private NewsListFragment noticesFragment;
	private FragmentManager fragmentManager;
	// haveNew info
	private HaveNewReceiver haveNewReceiver;
	// TabWidget
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private UpdateManager updateManager;
	public static final int SETTING_PROFILE = 1;

	// Aviary API secret
	public static final String API_SECRET = "YOUR_AVIARY_API_SECRET";
	/**
	 * Request codes matched in onActivityResult; the picker, phone and editor codes are handed to
	 * profileFragment.handleData together with the same code.
	 */
	private static final int ACTION_REQUEST_FEATHER = 100;
	private static final int ACTION_REQUEST_COVER_FEATHER = 101;
	private static final int FLAG_CHOOSE_IMG = 5;
	private static final int FLAG_CHOOSE_IMG_KITKAT = 4;
	private static final int FLAG_CHOOSE_PHONE = 6;
	private static final int FLAG_COVER_CHOOSE_IMG = 7;
	private static final int FLAG_CHOOSE_COVER_PHONE = 8;
	private static final int FLAG_COVER_CHOOSE_IMG_KITKAT = 9;
	private static final int EDIT_TITLE = 2;
	/**
	 * Time of the last Back press that showed the exit toast; starting at 0 means the first press
	 * always shows it.
	 */
	private long exitTime = 0;// 点击事件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage);
		// umeng statistics
		MobclickAgent.openActivityDurationTrack(false);
		sp = super.getSharedPreferences("fbbPreference", Context.MODE_PRIVATE);
		// Reads display metrics only while an earlier screen has not already stored them.
		if (ConstantValue.screenWidth == 0 || ConstantValue.screenHeight == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			ConstantValue.screenWidth = dm.widthPixels;
			ConstantValue.screenHeight = dm.heightPixels;
			ConstantValue.screenDensity = dm.density;
		}
		// guide
		Tools.setGuidImageHome(HomePageActivity.this, R.id.homeLinear,
				R.layout.first_guide_camerastart, "fbbPreference");
		// collector all activity
		AppApplication.getInstance().addActivity(this);
		Intent in = AviaryIntent.createCdsInitIntent(getBaseContext(),
				API_SECRET, null);
		startService(in);// 服务还是需要有
		updateManager = new UpdateManager(this);
		updateManager.checkUpdate();
		//Xinge push
		XGPushManager.registerPush(getApplicationContext(),
				ConstantValue.snapUser.getUserId() + "",
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object data, int flag) {
						//upload the xinge token
						new Thread(new Runnable() {
							@Override
							public void run() {
								//open()
								SnapServiceClient snapclient = new SnapServiceClient();
								try {
									SnapService.Client c = snapclient.open(HomePageActivity.this);
									c.doBindingXingeToken(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(),2, data.toString(), "");
								} catch (Exception e) {
									e.printStackTrace();
								}
								//close()
								snapclient.close();
							}
						}).start();
					}

					@Override
					public void onFail(Object data, int errCode, String msg) {
						Log.w("TPush", "+++ register push fail. token:" + data
								+ ", errCode:" + errCode + ",msg:" + msg);
					}
				});
		this.homeIcon = (ImageView) findViewById(R.actionbar.homeIcon);
		this.homeText = (TextView) findViewById(R.actionbar.homeText);
		setting = (ImageView) findViewById(R.actionbar.menu3);
		setting.setOnClickListener(this);
		pictureFactroy = (ImageView) findViewById(R.actionbar.menu1);
		pictureFactroy.setOnClickListener(this);
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Fragments must exist before the adapter is built, because getItem hands back these
		// fields.
		createFragment();
		fragmentManager = getSupportFragmentManager();
		TabsAdapter mTabsAdapter = new TabsAdapter(HomePageActivity.this,
				fragmentManager, mTabHost, mViewPager);
		mViewPager.setAdapter(mTabsAdapter);
		// Tabs are added in the order of the TAB_ICON arrays and the fragment positions, so tab
		// index, page position and icon index are the same number.
		mTabsAdapter.addTab(setIndicator(0, R.string.switch_time_line));
		mTabsAdapter.addTab(setIndicator(1,
				R.string.tab_name_Category));
		mTabsAdapter.addTab(setIndicator(2, R.string.switch_notice_for_you));
		mTabsAdapter.addTab(setIndicator(3, R.string.profile));
		// Must follow all four addTab calls, since it tags and hooks child tab views 0 to 3.
		mTabsAdapter.setOnclickListener();
		// The badge lives in the third tab's view; its visibility is restored from the persisted
		// haveNew flag.
		if (mTabHost.getTabWidget().getTabCount() >= 3) {
			haveNewBut = (ImageView) mTabHost.getTabWidget()
					.getChildTabViewAt(2).findViewById(R.id.haveNewBut);
			if (sp.getBoolean("haveNew", false)) {
				haveNewBut.setVisibility(View.VISIBLE);
			}
		}
		// Opens on the second page; onPageSelected then moves the TabHost there, and onTabChanged
		// restyles the tabs.
		mViewPager.setCurrentItem(1);
		//receive the message of "have new"
		haveNewReceiver = new HaveNewReceiver();
		// custom push notification style
		initCustomPushNotificationBuilder(getApplicationContext());
	}

	public ImageView getHaveNewBut() {
		return haveNewBut;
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
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Read on focus change, once the window is laid out, and kept in ConstantValue.
		ConstantValue.StatusBarHeight = Tool.getStatusBarHeight(this);
	}

	// receive the message of "have new"
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("la.mika.android.setNew");
		registerReceiver(haveNewReceiver, intentFilter);
	};

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(haveNewReceiver);
	};

	/**
	 * refresh the show list when the activity receives a new intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (showListFragment != null) {
			showListFragment.uploadRefresh();
		}
	}

	/*
	 * 通知的基本样式自定义 为信鸽配置通知样式
	 */
	private void initCustomPushNotificationBuilder(Context context) {
		// 1.获取构建类的对象
		XGCustomPushNotificationBuilder build = new XGCustomPushNotificationBuilder();
		// 2.设置通知的默认属性(振动)和标志(点击后自动取消)
		build.setDefaults(Notification.DEFAULT_VIBRATE).setFlags(
				Notification.FLAG_AUTO_CANCEL);
		// 3.设置通知大图标
		build.setNotificationLargeIcon(R.drawable.app_icon_big);
		// 4.将设置好的样式通知给信鸽
		XGPushManager.setPushNotificationBuilder(this, 10, build);
	}

	/**
	 * Builds a tab indicator from tab_widget_view with the unselected icon for that index and the
	 * index as its tag; onTabChanged later swaps icons and colours.
	 */
	private TabHost.TabSpec setIndicator(int index, int resTitle) {
		TabHost.TabSpec tabSpec = null;
		View view = LayoutInflater.from(mTabHost.getContext()).inflate(
				R.layout.tab_widget_view, null);
		TextView tabText = (TextView) view.findViewById(R.id.tabText);
		tabText.setText(resTitle);
		ImageView tabIcon = (ImageView) view.findViewById(R.id.tabIcon);
		tabIcon.setImageResource(TAB_ICON_OFF[index]);
		tabSpec = mTabHost.newTabSpec(String.valueOf(index))
				.setIndicator(view);
		return tabSpec;
	}

	private void createFragment() {
		showListFragment = ShowListFragment.newInstance(0);
		findListFragment = FindListFragment.newInstance(1);
		noticesFragment = NewsListFragment.newInstance(2);
		profileFragment = ProfileListFragment.newInstance(3);
	}

	/**
	 * TabHost needs content for each tab; this supplies an empty zero-size view because the
	 * ViewPager shows the real pages.
	 */
	class DummyTabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}

	/**
	 * Links pager and tabs both ways: a swipe calls onPageSelected, which sets the tab, and a tab
	 * change calls onTabChanged, which sets the page; the second setter reaches the position
	 * already current, so the exchange stops there.
	 */
	public class TabsAdapter extends FragmentPagerAdapter implements
			TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, View.OnClickListener {
		private final Context context;
		private final ViewPager viewPager;

		public TabsAdapter(Context context, FragmentManager fm,
				TabHost tabHost, ViewPager viewPager) {
			super(fm);
			this.context = context;
			this.viewPager = viewPager;
			viewPager.setAdapter(this);
			viewPager.setOnPageChangeListener(this);
			tabHost.setOnTabChangedListener(this);
		}

		public void addTab(TabHost.TabSpec tabSpec) {
			tabSpec.setContent(new DummyTabFactory(context));
			mTabHost.addTab(tabSpec);
			notifyDataSetChanged();
		}

		/**
		 * Fixed at four to match the four fragments and tabs; getItem returns null for any other
		 * position.
		 */
		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = showListFragment;
				break;
			case 1:
				fragment = findListFragment;
				break;
			case 2:
				fragment = noticesFragment;
				break;
			case 3:
				fragment = profileFragment;
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter can return a fragment already held by the FragmentManager
			// instead of calling getItem, so the fields are reset to the instances actually shown;
			// onClick and onActivityResult rely on them.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			switch (position) {
			case 0:
				showListFragment = (ShowListFragment) fragment;
				break;
			case 1:
				findListFragment = (FindListFragment) fragment;
				break;
			case 2:
				noticesFragment = (NewsListFragment) fragment;
				break;
			case 3:
				profileFragment = (ProfileListFragment) fragment;
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public void onClick(View v) {
			// The tag is the tab index set in setOnclickListener; tapping the tab already shown
			// calls that fragment's showFirst instead of switching.
			int position = (Integer) v.getTag();
			if (mTabHost.getCurrentTab() != position) {
				mTabHost.setCurrentTab(position);
			} else {
				switch (position) {
				case 0:
					showListFragment.showFirst();
					break;
				case 1:
					findListFragment.showFirst();
					break;
				case 2:
					noticesFragment.showFirst();
					break;
				case 3:
					profileFragment.showFirst();
					break;
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, final float arg1,
				int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			mTabHost.setCurrentTab(position);
		}

		@Override
		public void onTabChanged(String tabName) {
			// The profile tab, index 3, shows the user's nominal ID in place of the home icon when
			// one is set.
			int currrenttTab = mTabHost.getCurrentTab();
			viewPager.setCurrentItem(currrenttTab);
			if (currrenttTab == 3
					&& ConstantValue.snapUser.getNominalId()!= null) {
				homeText.setVisibility(View.VISIBLE);
				homeText.setText(" ID : "
						+ ConstantValue.snapUser.getNominalId());
				homeIcon.setVisibility(View.GONE);
			} else {
				homeText.setVisibility(View.GONE);
				homeIcon.setVisibility(View.VISIBLE);
			}

			// Selected tab gets the on icon, the highlight colour and a 5 dp underbar; every other
			// tab gets the off icon, grey text and a 2 dp underbar.
			for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
				View view = mTabHost.getTabWidget().getChildTabViewAt(i);
				ImageView tabIcon = (ImageView) view.findViewById(R.id.tabIcon);
				TextView tabText = (TextView) view
						.findViewById(R.id.tabText);
				ImageView tabUnderBar = (ImageView) view.findViewById(R.id.tabUnderBar);
				ViewGroup.LayoutParams layoutParams = tabUnderBar.getLayoutParams();
				if (currrenttTab == i) {
					int imgId = TAB_ICON_ON[i];
					layoutParams.height = Tool
							.dp2px(context, 5.0F);
					tabIcon.setImageResource(imgId);
					tabText.setTextColor(0xFFF12538);
					tabUnderBar.setLayoutParams(layoutParams);
				} else {
					int imgId = TAB_ICON_OFF[i];
					layoutParams.height = Tool
							.dp2px(context, 2.0F);
					tabIcon.setImageResource(imgId);
					tabText.setTextColor(0xFF696969);
					tabUnderBar.setLayoutParams(layoutParams);
				}
			}
		}

		public void setOnclickListener() {
			for (int i = 0; i < 4; i++) {
				View view1 = mTabHost.getTabWidget().getChildTabViewAt(i);
				view1.setTag(i);
				view1.setOnClickListener(this);
			}
		}
	}

	private class HaveNewReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only shows the badge; nothing here hides it or writes the haveNew preference.
			haveNewBut.setVisibility(View.VISIBLE);

		}
	}

	// tab icons
	public static final int[] TAB_ICON_ON = {
		R.drawable.main_tab_timeline_on,
		R.drawable.main_tab_category_on,
		R.drawable.main_tab_news_on,
		R.drawable.main_tab_profile_on
	};

	/**
	 * Indexed by tab position 0 to 3, in the order the tabs are added; TAB_ICON_ON above holds the
	 * selected icons in the same order.
	 */
	public static final int[] TAB_ICON_OFF = {
		R.drawable.main_tab_timeline_off,
		R.drawable.main_tab_category_off,
		R.drawable.main_tab_news_off,
		R.drawable.main_tab_profile_off
	};

	// handle results returned to this activity
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code decides which fragment takes the result, and every case acts only on
		// RESULT_OK.
		switch (requestCode) {
		// SettingActivity-->profile
		case SETTING_PROFILE:
			if (resultCode == RESULT_OK) {
				profileFragment.setUserData();
			}
			break;
		// ShowDetailView EditTitle
		case EDIT_TITLE:
			if (resultCode == RESULT_OK) {
				// The edited title replaces itemName at the returned position, 0 if none was sent;
				// the list is redrawn only while the fragment is visible.
				String title = data.getStringExtra("title");
				int position = data.getIntExtra("position", 0);
				showListFragment.listData.get(position).put("itemName", title);
				if (showListFragment.isVisible()) {
					showListFragment.showAdapter.notifyDataSetChanged();
				}
			}
			break;
		// Avatar4.4
		case FLAG_CHOOSE_IMG_KITKAT:
			// The avatar gallery and editor cases also require non-null data; the other cases pass
			// data on as received.
			if (resultCode == RESULT_OK && data != null) {
				profileFragment.handleData(data, FLAG_CHOOSE_IMG_KITKAT);
			}
			break;
		// Avatar
		case FLAG_CHOOSE_IMG:
			if (resultCode == RESULT_OK && data != null) {
				profileFragment.handleData(data, FLAG_CHOOSE_IMG);
			}
			break;
		case ACTION_REQUEST_FEATHER:
			// SAVE AVATAR
			if (resultCode == RESULT_OK && data != null) {
				profileFragment.handleData(data, ACTION_REQUEST_FEATHER);
			}
			break;
		case FLAG_CHOOSE_PHONE:
			if (resultCode == RESULT_OK) {
				profileFragment.handleData(data, FLAG_CHOOSE_PHONE);
			}
			break;
		//  UpdataBg
		case FLAG_COVER_CHOOSE_IMG:
			if (resultCode == RESULT_OK) {
				profileFragment.handleData(data, FLAG_COVER_CHOOSE_IMG);
			}
			break;
		// 4.4UpdateBg
		case FLAG_COVER_CHOOSE_IMG_KITKAT:
			if (resultCode == RESULT_OK) {
				profileFragment.handleData(data, FLAG_COVER_CHOOSE_IMG_KITKAT);
			}
			break;
		// UpdateBg
		case FLAG_CHOOSE_COVER_PHONE:
			if (resultCode == RESULT_OK) {
				profileFragment.handleData(data, FLAG_CHOOSE_COVER_PHONE);
			}
			break;
		// SAVE Bg
		case ACTION_REQUEST_COVER_FEATHER:
			if (resultCode == RESULT_OK) {
				profileFragment.handleData(data, ACTION_REQUEST_COVER_FEATHER);
			}
			break;
		}
	}

	// 点击返回键两次退出当前APP
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Example: a press at 10000 ms shows the toast and sets exitTime; a press at 11500 ms
			// is 1500 ms later and exits, while one at 12500 ms shows the toast again. Back is
			// consumed either way.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(this.getApplicationContext(),
						"再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Finishes this activity, then asks the application to close the activities it
				// collected through addActivity.
				finish();
				AppApplication.getInstance().exit();
			}
			onKeyDown = true;
		} else {
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		return onKeyDown;
	}

	@Override
	public void onClick(View v) {
		// menu3 opens settings and menu1 the picture factory screen; any other view using this
		// listener does nothing.
		switch (v.getId()) {
		case R.actionbar.menu3:
			Intent settingIntent = new Intent(HomePageActivity.this,
					SettingActivity.class);
			startActivity(settingIntent);
			break;
		// pictureFactroy
		case R.actionbar.menu1:
			Intent intent = new Intent(HomePageActivity.this,
					PictureFactroyEnterActivity.class);
			startActivity(intent);
			break;
		}

	}
}
