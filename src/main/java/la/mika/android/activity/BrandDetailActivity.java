/*
 * Shows a brand's profile page: a header with the brand's details and a follow button, above a
 * pull-to-refresh list of the brand's items laid out three per row. onCreate starts two worker
 * threads, one for the brand details and one for the first page of items. Workers report back by
 * sending numbered messages to myHandler, which updates the views on the main thread. The page
 * counter and the row list are shared by the page worker, the handler and the refresh task, and
 * the same row list is handed to the adapter. Following or unfollowing updates the header at once,
 * and a failed request sets it back.
 */
package la.mika.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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

import com.quabetec.service.SnapItem;
import com.quabetec.service.SnapLabelDetail;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.adapter.ProfileAdapter;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NetWorkUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;
import la.mika.android.view.PullToRefreshBase;
import la.mika.android.view.PullToRefreshListView;

/**
 * 品牌资料
 * 
 */
public class BrandDetailActivity extends SuperActivity implements
		View.OnClickListener {

	/**
	 * Reused for each outgoing navigation intent after onCreate has read the brand id from it.
	 */
	private Intent intent;
	private PullToRefreshListView mRefreshListView;
	private ListView listView;

	/**
	 * True while the page worker runs. It is static, so every instance of this activity shares it.
	 */
	public static Boolean isLoading = false;

	private long brandId;

	/**
	 * Page size requested from the service. A page shorter than this is treated as the last one.
	 */
	private static final int ITEM_NUM = 15;

	private ImageView userImage;
	private TextView followCare;
	private TextView followerCare;
	private TextView snapCare;
	private TextView followBtn;
	private TextView userProfileText;
	private View userProfileTextHide;
	private RelativeLayout readMore;
	private TextView userName;
	private ImageView setting;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Rows of up to three items, with keys suffixed 1 to 3 for the column. The adapter is given
	 * this same list, so appending rows and calling notifyDataSetChanged is enough to show them.
	 */
	private ArrayList<HashMap<String, String>> listData;

	/**
	 * Row being filled by deliveryImageData. It is carried across loop iterations until three
	 * items or the last item close it.
	 */
	private HashMap<String, String> hashmap;

	/**
	 * One-based number of the next page to request. The page worker advances it, and a refresh
	 * resets it.
	 */
	private int currentPage = 1;

	/**
	 * Written only by the refresh task.
	 */
	private List<SnapItem> snapItemList;

	/**
	 * Empty-state view inside the header, shown only when the first page has no items.
	 */
	private RelativeLayout profilefoot;

	private ProfileAdapter profileAdapter;

	/**
	 * Footer holding the end marker and the loading spinner. It is removed when there are no items
	 * at all.
	 */
	private View foot;

	private ImageView pageEnd;

	private ProgressBar pageFooterLoad;

	private RelativeLayout userProfileTextParent;

	private LinearLayout labelTab;

	private ImageView labelArrow;

	private ImageView allSnapArrow;

	private LinearLayout allSnapTab;

	private LinearLayout snapCareLayout;

	private LinearLayout followCareLayout;

	private LinearLayout followerCareLayout;

	private ImageView otherBtn;

	private LinearLayout loginInfoLayout;

	private ImageView userImageSelect;

	private ImageView coverImage;

	private ImageView pictureFactroy;

	/**
	 * Null until the first details fetch succeeds. setUserData dereferences it, so it runs only
	 * after a fetch has set it.
	 */
	private SnapLabelDetail snapLabelDetail;
	
	/**
	 * Created during field setup on the main thread, so messages are handled there. Codes sent in
	 * this file: 2 details ready, 3 request failed, 8 last page reached, 9 first page empty, 10 a
	 * page of items in obj, 15 no network.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				setUserData();
				break;
			case 3:
				Toast.makeText(BrandDetailActivity.this, "蜜咖堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				loginInfoLayout.setVisibility(View.GONE);
				break;
			case 5:
				Toast.makeText(BrandDetailActivity.this, "账户已存在，请重新尝试",
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(BrandDetailActivity.this, "账户已被绑定，请使用修改功能",
						Toast.LENGTH_SHORT).show();
			case 7:
				Toast.makeText(BrandDetailActivity.this, "信息有误，请重新尝试",
						Toast.LENGTH_SHORT).show();
				break;
			case 8:
				// Last page: the end marker takes the spinner's place.
				pageEnd.setVisibility(View.VISIBLE);
				pageFooterLoad.setVisibility(View.INVISIBLE);
				break;
			case 9:
				// No items at all: the footer goes and the empty-state view inside the header
				// shows.
				listView.removeFooterView(foot);
				profilefoot.setVisibility(View.VISIBLE);
				break;
			case 10:
				// Each page arrives in msg.obj, so a later load cannot replace it before it is read.
				if (msg.obj != null) {
					deliveryImageData((List<SnapItem>) msg.obj);
				}
				// The first page builds the adapter. Later pages only append to listData and
				// notify.
				if (listView.getAdapter() != null && profileAdapter != null) {
					profileAdapter.notifyDataSetChanged();
				} else {
					profileAdapter = new ProfileAdapter(BrandDetailActivity.this,
							listData, listView, runnable);
					listView.setAdapter(profileAdapter);
				}
				break;
			case 14:
				Toast.makeText(BrandDetailActivity.this, "用户不存在",
						Toast.LENGTH_SHORT).show();
				break;
			case 15:
				Toast.makeText(BrandDetailActivity.this, "网络不可用，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Fetches the brand details for the signed-in user and posts code 2 on success. The client is
	 * closed after either outcome.
	 */
	private Runnable runnable_user = new Runnable() {
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client service = snapclient
						.open(BrandDetailActivity.this);
				snapLabelDetail = service.getSnapLabelDetail(
						ConstantValue.snapUser.getUserId(), brandId);
				myHandler.sendEmptyMessage(2);
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
		}
	};
	private Runnable runnable = new Runnable() {
		public void run() {
			// Set before the request, and cleared on every exit path below.
			isLoading = true;
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client service = snapclient
						.open(BrandDetailActivity.this);
				// The current page is requested, and the counter advances once the call returns. So
				// currentPage equals 2 right after page 1 was fetched, which is what the
				// empty-first-page check below relies on.
				List<SnapItem> snapItemList = service.getItemsThumbByLabelIdByPageS(
						ConstantValue.snapUser.getUserId(), brandId, ITEM_NUM,
						currentPage);
				currentPage++;
				// A non-empty page goes to the handler in obj. An empty page sends code 9 only
				// when it was page 1.
				if (snapItemList.size() > 0) {
					myHandler.obtainMessage(10, snapItemList).sendToTarget();
				} else {
					if (currentPage == 2) {
						myHandler.sendEmptyMessage(9);
					}
				}
				// Any short page ends paging. For example, 7 items is less than 15, so code 8
				// shows the end marker. An empty first page sends both 9 and 8.
				if (snapItemList.size() < ITEM_NUM) {
					myHandler.sendEmptyMessage(8);
				}
			} catch (NoNetWorkException e) {
				isLoading = false;
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			isLoading = false;
		}
	};
	/**
	 * Follows the brand. The header was already switched to the followed state before this thread
	 * started, so only failure needs handling. The revert is posted to the main thread because it
	 * redraws views.
	 */
	private Runnable runnable_submit = new Runnable() {
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client service = snapclient
						.open(BrandDetailActivity.this);
				// On error the button is set back and a toast is shown.
				service.doAttentionLabelS(ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), brandId);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.post(new Runnable() {
					public void run() {
						snapLabelDetail.setAttention(false);
						setUserData();
					}
				});
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
		}
	};
	/**
	 * Unfollows the brand. It mirrors runnable_submit: on failure it restores the followed state
	 * and shows the error toast.
	 */
	private Runnable runnable_cancle = new Runnable() {
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client service = snapclient
						.open(BrandDetailActivity.this);
				service.disAttentionLabelS(ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), brandId);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.post(new Runnable() {
					public void run() {
						snapLabelDetail.setAttention(true);
						setUserData();
					}
				});
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_other);
		intent = getIntent();
		// Falls back to 0 when the caller passed no brand id.
		brandId = intent.getLongExtra("brandId", 0);
		init();
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		listView = mRefreshListView.getRefreshableView();
		listView.setBackgroundResource(R.color.tl_bg);
		listView.setDividerHeight(0);// 设置Item之间的分割线宽度

		// Header and footer are added before any adapter is set, as ListView on older platform
		// versions requires.
		listView.addHeaderView(getHeadView());

		foot = getFooterView();
		listView.addFooterView(foot);

		// Starts without an item adapter. The first non-empty page installs one.
		listView.setAdapter(null);

		// Must exist before the page thread starts below, because the handler appends to it.
		listData = new ArrayList<HashMap<String, String>>();
		// Set a listener to be invoked when the list should be refreshed.
		mRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					public void onRefresh() {
						new GetDataTask().execute();
					}
				});
		// Both requests run in parallel, and either may finish first. The header and the list are
		// filled independently.
		new Thread(runnable_user).start();
		new Thread(runnable).start();
	}

	/**
	 * Initialize the actionbar
	 */
	private void init() {
		setting = (ImageView) findViewById(R.actionbar.menu3);
		setting.setOnClickListener(this);

		pictureFactroy = (ImageView) findViewById(R.actionbar.menu1);
		pictureFactroy.setOnClickListener(this);
		
		ImageView home = (ImageView) findViewById(R.actionbar.homeIcon);
		home.setVisibility(View.GONE);

		ImageView backArrow = (ImageView) findViewById(R.actionbar.backArrow);
		backArrow.setVisibility(View.VISIBLE);

		TextView homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setVisibility(View.VISIBLE);
		homeText.setText("品牌资料");
		homeText.setCompoundDrawables(null, null, null, null);

		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setClickable(true);
		back.setOnClickListener(this);
	}

	/**
	 * Get the head view of the listview
	 * 
	 * @return view
	 */
	public View getHeadView() {
		View headView = getLayoutInflater().inflate(
				R.layout.profile_otherpage, null);

		coverImage = (ImageView) headView.findViewById(R.profile.coverImage);

		// Cover height is computed by Tool.getHeight from the screen width, so the banner scales
		// with the device.
		int i = Tool.getHeight(3, ConstantValue.screenWidth);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverImage
				.getLayoutParams();
		layoutParams.height = i;
		coverImage.setLayoutParams(layoutParams);

		coverImage.setClickable(false);

		userImage = (ImageView) headView.findViewById(R.profile.userImage);
		// Placeholder shown until the brand logo loads, or kept if it never does.
		userImage.setImageResource(R.drawable.user_image_noimage);

		userImageSelect = (ImageView) headView
				.findViewById(R.profile.userImageSelect);
		userImageSelect.setClickable(true);
		userImageSelect.setOnClickListener(this);

		userName = (TextView) headView.findViewById(R.profile.userName);

		otherBtn = (ImageView) headView.findViewById(R.profile.otherBtn);
		otherBtn.setVisibility(View.GONE);

		followCareLayout = (LinearLayout) headView
				.findViewById(R.profile.followCareLayout);
		followCareLayout.setVisibility(View.GONE);

		followerCareLayout = (LinearLayout) headView
				.findViewById(R.profile.followerCareLayout);
		followerCareLayout.setOnClickListener(this);

		snapCareLayout = (LinearLayout) headView
				.findViewById(R.profile.snapCareLayout);
		snapCareLayout.setOnClickListener(this);

		followCare = (TextView) headView.findViewById(R.profile.followCare);
		followerCare = (TextView) headView.findViewById(R.profile.followerCare);
		snapCare = (TextView) headView.findViewById(R.profile.snapCare);

		followBtn = (TextView) headView.findViewById(R.profile.followBtn);
		userProfileText = (TextView) headView
				.findViewById(R.profile.userProfileText);
		userProfileTextHide = (View) headView
				.findViewById(R.profile.userProfileTextHide);
		userProfileTextParent = (RelativeLayout) headView
				.findViewById(R.profile.userProfileTextParent);
		readMore = (RelativeLayout) headView.findViewById(R.profile.readMore);
		readMore.setClickable(true);
		profilefoot = (RelativeLayout) headView
				.findViewById(R.profile.profilefoot);
		// Hidden until a page reports no items.
		profilefoot.setVisibility(View.GONE);

		labelTab = (LinearLayout) headView.findViewById(R.profile.labelTab);
		labelTab.setVisibility(View.GONE);
		labelArrow = (ImageView) headView.findViewById(R.profile.labelArrow);
		labelArrow.setVisibility(View.GONE);
		return headView;
	}

	/**
	 * Get the foot view of the listview
	 * 
	 * @return view
	 */
	private View getFooterView() {
		LayoutInflater li = (LayoutInflater) BrandDetailActivity.this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View footView = li.inflate(R.layout.snap_list_footer, null);
		pageEnd = (ImageView) footView.findViewById(R.id.pageEnd);
		pageFooterLoad = (ProgressBar) footView
				.findViewById(R.id.pageFooterLoad);
		footView.setClickable(false);
		return footView;
	}

	/**
	 * 填充数据
	 */
	public void setUserData() {
		// Rebinds the whole header from snapLabelDetail. Each follow toggle calls it again to swap
		// the button's label, background and listener. Counts are turned into text by
		// concatenating them with an empty string.
		userName.setText(snapLabelDetail.getLablename());
		followCare.setText("" + snapLabelDetail.getFanscount());
		followerCare.setText("" + snapLabelDetail.getFanscount());
		snapCare.setText("" + snapLabelDetail.getItemcount());
		// The logo goes through imageLoadListener, which scales and rounds it. The background is
		// displayed as delivered.
		if (snapLabelDetail.getLogo()!= null) {
			imageLoader.displayImage(snapLabelDetail.getLogo(),
					userImage, imageLoadListener);
		}
		if (snapLabelDetail.getBackground() != null) {
			imageLoader.displayImage(snapLabelDetail.getBackground(),
					coverImage);
		}
		followBtn.setClickable(true);
		followBtn.setOnClickListener(this);
		// Each branch installs a listener that starts the request, flips the local flag and
		// redraws the header. One tap therefore swaps the button to the opposite action.
		if (snapLabelDetail.isAttention()) {
			followBtn.setBackgroundResource(R.drawable.unfollow_btn_bg);
			followBtn.setText("取消关注");
			followBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// When offline, only a toast is shown and the follow state stays as it is.
					if (!NetWorkUtil.isConnect(BrandDetailActivity.this)) {
						Toast.makeText(BrandDetailActivity.this, "网络不可用，请检查网络",
								Toast.LENGTH_SHORT).show();
					} else {
						new Thread(runnable_cancle).start();
						// The flag is flipped locally right after the request thread starts.
						// setUserData then redraws the button with the opposite label and
						// listener. A failed request sets it back.
						snapLabelDetail.setAttention(false);
						setUserData();
					}
				}
			});
		} else {
			followBtn.setBackgroundResource(R.drawable.follow_btn_bg);
			followBtn.setText("关注");
			followBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!NetWorkUtil.isConnect(BrandDetailActivity.this)) {
						Toast.makeText(BrandDetailActivity.this, "网络不可用，请检查网络",
								Toast.LENGTH_SHORT).show();
					} else {
						new Thread(runnable_submit).start();
						snapLabelDetail.setAttention(true);
						setUserData();
					}
				}
			});
		}
		if (snapLabelDetail.getIntroduction() != null
				&& snapLabelDetail.getIntroduction().length() > 0) {
			userProfileText.setText(snapLabelDetail.getIntroduction());

			// The empty background step only delays the height check to a later main-thread
			// callback, instead of reading the height in this same call, where it could still
			// reflect the previous text.
			new AsyncTask<Integer, Void, Void>() {
				@Override
				protected Void doInBackground(Integer... params) {
					return null;
				}

				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// Text under 70dp tall lets the parent wrap its content. Taller text fixes
					// the parent at 70dp and shows the overlay.
					if (userProfileText.getHeight() < Tool.dp2px(
							BrandDetailActivity.this, 70)) {
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) userProfileTextParent
								.getLayoutParams();
						layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
						userProfileTextParent.setLayoutParams(layoutParams);

						userProfileTextHide.setVisibility(View.INVISIBLE);
						readMore.setVisibility(View.GONE);
					} else {
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) userProfileTextParent
								.getLayoutParams();
						layoutParams.height = Tool.dp2px(
								BrandDetailActivity.this, 70);
						userProfileTextParent.setLayoutParams(layoutParams);

						userProfileTextHide.setVisibility(View.VISIBLE);
						readMore.setVisibility(View.VISIBLE);
						readMore.setOnClickListener(BrandDetailActivity.this);
					}
				}
			}.execute();
		}
		// Header counters become tappable only once details are shown.
		followCareLayout.setClickable(true);
		followerCareLayout.setClickable(true);
		snapCareLayout.setClickable(true);
	}

	/**
	 * 传入数据，填充集合
	 */
	private void deliveryImageData(List<SnapItem> snapItemList) {
		// Packs items into rows of three. i is 1-based, so i % 3 gives 1 for column 1, 2 for
		// column 2 and 0 for column 3, which closes the row. Each call starts a fresh row. For 7
		// items: rows {1,2,3}, {4,5,6} and {7}, where the last row is closed by the size % 3 == 1
		// check.
		hashmap = new HashMap<String, String>();
		for (int i = 1; i <= snapItemList.size(); i++) {
			SnapItem item = snapItemList.get(i - 1);
			switch (i % 3) {
			case 0:
				hashmap.put("itemId3", item.getItemId() + "");
				hashmap.put("url3", item.getPicUrl() + "");
				hashmap.put("comment3", item.getCommentCount() + "");
				hashmap.put("recommend3", item.getRecommendCount() + "");
				listData.add(hashmap);
				hashmap = new HashMap<String, String>();
				break;
			case 1:
				hashmap.put("itemId1", item.getItemId() + "");
				hashmap.put("url1", item.getPicUrl() + "");
				hashmap.put("comment1", item.getCommentCount() + "");
				hashmap.put("recommend1", item.getRecommendCount() + "");
				// Closes a trailing row holding one item. Without this, the last item of a page
				// like 7 or 10 would never be added.
				if (snapItemList.size() % 3 == 1 && i == snapItemList.size()) {
					listData.add(hashmap);
					hashmap = new HashMap<String, String>();
				}
				break;
			case 2:
				hashmap.put("itemId2", item.getItemId() + "");
				hashmap.put("url2", item.getPicUrl() + "");
				hashmap.put("comment2", item.getCommentCount() + "");
				hashmap.put("recommend2", item.getRecommendCount() + "");
				// Closes a trailing row holding two items, as for 8 items.
				if (snapItemList.size() % 3 == 2 && i == snapItemList.size()) {
					listData.add(hashmap);
					hashmap = new HashMap<String, String>();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Dispatches clicks by view id. The follow button is handled by the listeners that setUserData
	 * installs, not here.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		// 退出该界面
		case R.actionbar.home:
			finish();
			break;
		case R.actionbar.menu3:
			intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.actionbar.menu1:
			intent = new Intent(this, PictureFactroyEnterActivity.class);
			startActivity(intent);
			break;
		// Expands the introduction to its full height and removes the fade overlay and the
		// read-more button.
		case R.profile.readMore:
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) userProfileTextParent
					.getLayoutParams();
			layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			userProfileTextParent.setLayoutParams(layoutParams);

			userProfileTextHide.setVisibility(View.INVISIBLE);
			readMore.setVisibility(View.GONE);
			break;
		// Opens the followers list for this brand, with type 2 and a source marker of "Brand".
		case R.profile.followerCareLayout:
			intent = new Intent(this, CareActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("brandId", brandId);
			intent.putExtra("from", "Brand");
			startActivity(intent);
			break;
		// Opens the brand's item album.
		case R.profile.snapCareLayout:
			intent = new Intent(this, AlbumActivity.class);
			intent.putExtra("brandId", brandId);
			intent.putExtra("from", "Brand");
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * AsyncTask that need to execute during refresh
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<SnapItem>> {

		@Override
		protected List<SnapItem> doInBackground(Void... params) {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				Thread.sleep(1000);
				currentPage = 1;
				SnapService.Client service = snapclient
						.open(BrandDetailActivity.this);
				snapItemList = service.getItemsThumbByLabelIdByPageS(
						ConstantValue.snapUser.getUserId(), brandId, ITEM_NUM,
						currentPage++);
				// Details are fetched again so counts and follow state reflect the refresh.
				snapLabelDetail = service.getSnapLabelDetail(ConstantValue.snapUser.getUserId(), brandId);
				
				return snapItemList.size() > 0 ? snapItemList : null;
					
			} catch (NoNetWorkException e1) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				snapclient.close();
			}
			return null;
		}

		/**
		 * 刷新页面
		 */
		@Override
		protected void onPostExecute(List<SnapItem> snapItemList) {
			// The header is redrawn before the list, whether or not items came back (once the
			// brand's details have arrived at all).
			if (snapLabelDetail != null)
				setUserData();
			if (snapItemList != null) {
				// Previous rows are dropped, so the list shows only page 1 after a refresh.
				listData.clear();
				deliveryImageData(snapItemList);
				if (listView.getAdapter() != null && profileAdapter != null) {
					profileAdapter.notifyDataSetChanged();
				} else {
					profileAdapter = new ProfileAdapter(BrandDetailActivity.this,
							listData, listView, runnable);
					listView.setAdapter(profileAdapter);
				}
				// A non-empty result hides any empty-state view left from before.
				profilefoot.setVisibility(View.GONE);
				// A short first page is already the last; otherwise an earlier end marker goes.
				pageEnd.setVisibility(snapItemList.size() < ITEM_NUM ? View.VISIBLE : View.INVISIBLE);
				pageFooterLoad.setVisibility(snapItemList.size() < ITEM_NUM ? View.INVISIBLE : View.VISIBLE);
				mRefreshListView.onRefreshComplete();
			} else {
				// Empty or failed refresh: the list is detached (the next page builds a new
				// adapter), the loading footer is removed and the empty-state view is shown.
				listView.setAdapter(null);
				profileAdapter = null;
				mRefreshListView.onRefreshComplete();
				listView.removeFooterView(foot);
				profilefoot.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * When the logo finishes loading, it is scaled to userImage's size and made round. If the view
	 * has not been measured yet, so width or height is 0, the bitmap is shown as delivered. On a
	 * failed load, nothing is done and the placeholder stays.
	 */
	ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				int picWidth = userImage.getWidth();
				int picHeight = userImage.getHeight();
				if (picWidth > 0 && picHeight > 0) {
					loadedImage = new ImageUtil().zoomImg(loadedImage,
							picWidth, picHeight);
					loadedImage = new ImageUtil().toRoundBitmap(loadedImage);
				}
				userImage.setImageBitmap(loadedImage);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

	};
}
