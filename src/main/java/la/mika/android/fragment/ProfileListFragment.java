/*
 * Runs the current user's profile screen. A header holds the cover image, avatar, counters and two
 * tabs, and below it a list shows either the user's photos or followed brands, three per row,
 * fetched fifteen at a time. Worker threads call the snap service and report back only through
 * myHandler message codes, which update views on the main thread. The page counters, finish flags,
 * selected tab and upload buffer bf are the state those threads and the handler share. Changing
 * the avatar or cover goes dialog, gallery or camera, crop activity, handleData reading the
 * cropped file into bf, an upload runnable, then a local decode that shows the new picture.
 */
package la.mika.android.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.common.utils.IOUtils;
import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageSizes;
import com.quabetec.service.SnapItem;
import com.quabetec.service.SnapLabelDetail;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.quabetec.service.SnapUserDetail;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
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
import la.mika.android.activity.AlbumActivity;
import la.mika.android.activity.CareActivity;
import la.mika.android.activity.CropImageActivity;
import la.mika.android.activity.PictureFactroyEnterActivity;
import la.mika.android.activity.SettingProfileActivity;
import la.mika.android.adapter.BrandAdapter;
import la.mika.android.constant.ConstantUtil;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.CommentPictureDialog;
import la.mika.android.dialog.CoverImageDialog;
import la.mika.android.dialog.SettingIdPassDialog;
import la.mika.android.dialog.UserPictureDialog;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;
import la.mika.android.view.PullToRefreshBase;
import la.mika.android.view.PullToRefreshListView;

/**
 * 我的 列表界面
 * 
 */
public class ProfileListFragment extends ListFragment implements View.OnClickListener {
	private Intent intent;
	/**
	 * Preferences file where the avatar URL is written after an upload or delete succeeds.
	 */
	private SharedPreferences sp;

	private PullToRefreshListView refreshable_view;
	private ListView listView;
	/**
	 * Each entry is one list row holding up to three photos, keyed by field name plus slot suffix
	 * 1, 2 or 3.
	 */
	private ArrayList<HashMap<String, String>> listData;// 照片列表
	/**
	 * Stays null until the brand tab is first opened or a refresh runs; doLabel uses the null
	 * check to decide whether to start the first brand fetch.
	 */
	private ArrayList<HashMap<String, String>> listData2;// 品牌列表
	/**
	 * Row map being filled by deliveryImageData or deliveryLabelData; each call starts with a
	 * fresh map, so a partial row from one page never receives items from the next page.
	 */
	private HashMap<String, String> hashmap;
	private BrandAdapter profileAdapter;

	private View mMainView;
	/**
	 * Last photo page returned by the paging runnable or by a refresh.
	 */
	private List<SnapItem> snapItemList;
	/**
	 * Last brand page fetched; message 16 and deliveryLabelData read this field directly rather
	 * than a message payload.
	 */
	private List<SnapLabelDetail> snapLabelDetail;

	private ImageLoader imageLoader;

	// UI components
	private ImageView coverImage;
	private ImageView hasItemBtn;
	private LinearLayout loginInfoLayout;
	private ImageView userStatus;
	private ImageView userImage;
	private ImageView userImageSelect;
	private TextView userName;
	private ImageView otherBtn;
	private LinearLayout followCareLayout;
	private LinearLayout friendsLayout;
	private LinearLayout followerCareLayout;
	private LinearLayout snapCareLayout;
	private TextView followCare;
	private TextView friends;
	private TextView followerCare;
	private TextView snapCare;
	private TextView profileEditBtn;
	private TextView userProfileText;

	private View foot;
	private ImageView pageEnd;
	private ImageView allSnapArrow;
	private ImageView labelArrow;
	private LinearLayout allSnapTab;
	private LinearLayout labelTab;
	private ProgressBar pageFooterLoad;

	private RelativeLayout profilefoot;
	private ImageView footerNodataImage;
	private TextView footerNodataText;

	/**
	 * Set true for the duration of a paging runnable; being static, it is one flag for every
	 * instance of this class.
	 */
	public static Boolean isLoading = false;
	/**
	 * Page size sent to the service; a page shorter than this marks the end of that list.
	 */
	private static final int ITEM_NUM = 15;
	/**
	 * Next photo page to request: starts at 1, is incremented after each fetch, and is reset to 2
	 * by a refresh, which has just loaded page 1.
	 */
	private int currentPage = 1;
	private int currentPage_label = 1;
	/**
	 * doPhoto reads this to choose between the loading spinner, the end marker and the no-data
	 * view.
	 */
	private int isPhotofinish = 0;// 0默认状态 1已加载完所有Item 2没有发布图片
	/**
	 * Same three states as isPhotofinish, for the brand list.
	 */
	private int isLabelfinish = 0;
	/**
	 * 1 while the photo tab is shown and 2 for the brand tab; message 9 uses it to pick the
	 * empty-list text and image, and a refresh uses it to re-apply the right tab.
	 */
	private int selected = 1;

	/**
	 * When true, the next onResume refills the header from the global user and clears the flag;
	 * nothing in this class sets it true.
	 */
	public static Boolean isFresh = false;
	/**
	 * mMainView outlives view recreation, so this guard keeps the header, footer and adapter from
	 * being added more than once.
	 */
	private Boolean isShowHead = false;

	private LinearLayout scoreLay;
	/**
	 * The score badge stays hidden until the cover image load ends, either way.
	 */
	private TextView score;
	
	/** 调校处理 */
	private static final int ACTION_REQUEST_FEATHER = 100;
	
	/**
	 * File path of the cropped avatar, read into bf before upload.
	 */
	private String pathOne;
	private static final int ACTION_REQUEST_COVER_FEATHER = 101;

	private String mOutputFilePath;
	/**
	 * Cropped avatar URI, kept so DownloadAsync can decode the local file once the upload
	 * succeeds.
	 */
	private Uri uri;
	/**
	 * Cropped cover URI, used the same way by CoverDownLoadAsync.
	 */
	private Uri coverUri;
	/**
	 * Holds a whole image file, flipped for reading; the main thread fills it before starting an
	 * upload or delete thread, and that thread sends it.
	 */
	private ByteBuffer bf;

	/** 相机处理 */
	private static final int FLAG_CHOOSE_IMG = 5;// 相册
	/**
	 * Name of the file the camera writes to; saved in onSaveInstanceState and restored in onCreate
	 * so handleData can rebuild the path after the fragment is recreated.
	 */
	private static String localTempImageFileName = "";
	private static final int FLAG_CHOOSE_PHONE = 6;// 相机

	private static final int FLAG_COVER_CHOOSE_IMG = 7;// 封面相册
	private static final int FLAG_CHOOSE_COVER_PHONE = 8;// 封面相机

	/**
	 * API 19 and up get their own request codes because the gallery may return document URIs,
	 * which handleData resolves differently.
	 */
	private static final int FLAG_CHOOSE_IMG_KITKAT = 4;// 相册 4.4及以上
	private static final int FLAG_COVER_CHOOSE_IMG_KITKAT = 9;// 封面相册 4.4及以上

	/**
	 * Created by message 0 and dismissed by message 1, so every upload or delete runnable brackets
	 * its work with those two codes.
	 */
	private ProgressDialog mProgressDialogLoading;

	public static ProfileListFragment newInstance(int num) {
		ProfileListFragment f = new ProfileListFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending camera file name across recreation.
		outState.putString("localTempImageFileName", localTempImageFileName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey("localTempImageFileName")) {
			// Restores the camera file name that the FLAG_CHOOSE_PHONE and FLAG_CHOOSE_COVER_PHONE
			// branches of handleData need.
			localTempImageFileName = savedInstanceState.getString("localTempImageFileName");
		}

		sp = getActivity().getSharedPreferences("fbbPreference", Context.MODE_PRIVATE);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated once, here rather than in onCreateView, and returned by onCreateView each time;
		// the pager is passed only for layout parameters, with attachment off.
		mMainView = inflater.inflate(R.layout.snap_list, (ViewGroup) getActivity().findViewById(R.id.pager), false);

		refreshable_view = (PullToRefreshListView) mMainView.findViewById(R.id.pull_refresh_list);
		// The inner ListView; header, footer and adapter go on this, not on the pull-to-refresh
		// wrapper.
		listView = refreshable_view.getRefreshableView();
		listView.setVerticalScrollBarEnabled(false);
		listData = new ArrayList<HashMap<String, String>>();

		imageLoader = ImageLoader.getInstance();

		// Built now so onActivityCreated can add it, and so pageEnd and pageFooterLoad exist
		// before any handler message touches them.
		foot = getFooterView();

		refreshable_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull reloads page 1 of both lists and the user info in GetDataTask.
				new GetDataTask().execute();
			}

		});

		// User info and the first photo page load in parallel; each reports through myHandler, and
		// setUserData checks that the header views exist before writing to them.
		new Thread(runnable_user).start();
		new Thread(runnable).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup p = (ViewGroup) mMainView.getParent();
		if (p != null) {
			// On recreation mMainView is still attached to its old container; detaching it first
			// avoids the platform error about a child that already has a parent.
			p.removeAllViewsInLayout();
		}
		return mMainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the page-end call in onPause for analytics.
		MobclickAgent.onPageStart("ProfileListFragment");
		if (isFresh) {
			isFresh = false;
			// Refreshes the header from the global user after other screens have changed it.
			setUserData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ProfileListFragment");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView.setDividerHeight(0);

		// The header and footer are added before setAdapter, which older platform versions
		// require.
		if (!isShowHead) {
			listView.addHeaderView(getHeadView());
			listView.addFooterView(foot);
			// The adapter starts on the photo list and is handed the runnable that loads further
			// photo pages.
			profileAdapter = new BrandAdapter(getActivity(), listData, listView, runnable);
			listView.setAdapter(profileAdapter);
			isShowHead = true;
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops queued messages so pending view updates from worker threads are discarded; the
		// same call repeats in onStop and onDestroy, and messages posted after it still arrive.
		myHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onStop() // 中止
	{
		super.onStop();
		myHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroy() { // 销毁
		super.onDestroy();
		myHandler.removeCallbacksAndMessages(null);
	}

	/** 封面资源 */
	ImageLoadingListener listener_cover = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, View arg1) {

		}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			// A failed cover load still reveals the score badge with the same animation as a
			// successful one.
			final Animation localAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.sorce_anim);
			scoreLay.setVisibility(View.VISIBLE);
			scoreLay.startAnimation(localAnimation);
		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap mbitmap) {
			ImageView vi = (ImageView) arg1;
			// The loaded cover is set by hand, since this listener takes over completion.
			vi.setImageBitmap(mbitmap);
			final Animation localAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.sorce_anim);
			scoreLay.setVisibility(View.VISIBLE);
			scoreLay.startAnimation(localAnimation);
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {

		}

	};

	/** 用户头像资源 */
	ImageLoadingListener listener_user = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, View arg1) {

		}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap mbitmap) {
			ImageView vi = (ImageView) arg1;

			// The thumbnail target is the view's current size.
			int picWidth = vi.getWidth();
			int picHeight = vi.getHeight();

			if (mbitmap != null && mbitmap.getWidth() > 0 && mbitmap.getHeight() > 0) {
				// Each axis is shrunk by 3 dp in pixels, so at 2 px per dp a 90x90 view gets an
				// 84x84 center crop, which is then made round.
				Bitmap bitmap = ThumbnailUtils.extractThumbnail(mbitmap, picWidth - Tool.dp2px(getActivity(), 3), picHeight - Tool.dp2px(getActivity(), 3));
				bitmap = ImageUtil.toRoundBitmap(bitmap);
				vi.setImageBitmap(bitmap);
			} else {
				// An empty or zero-sized bitmap clears the avatar instead of drawing it.
				vi.setImageBitmap(null);
			}
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {

		}

	};

	public void showFirst() {
		if (getListView() != null) {
			// The header is position 0, so this scrolls back to the top of the profile.
			getListView().setSelection(0);
		}
	}

	/**
	 * 头部资源
	 */
	public View getHeadView() {

		// Inflated without a parent because ListView.addHeaderView attaches it.
		View localView = getActivity().getLayoutInflater().inflate(R.layout.profile_mypage, null);

		// 封面图片
		coverImage = (ImageView) localView.findViewById(R.profile.coverImage);

		/**
		 * 按屏幕宽度设置封面高度
		 */
		int i = Tool.getHeight(3, ConstantValue.screenWidth);
		RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
		localLayoutParams.height = i;
		coverImage.setLayoutParams(localLayoutParams);

		hasItemBtn = (ImageView) localView.findViewById(R.profile.hasItemBtn);
		// The login info, edit and other buttons get their listeners later in setUserData, and
		// only when they are shown.
		hasItemBtn.setOnClickListener(this);

		loginInfoLayout = (LinearLayout) localView.findViewById(R.profile.loginInfoLayout);
		userStatus = (ImageView) localView.findViewById(R.profile.userStatus);
		userImage = (ImageView) localView.findViewById(R.profile.userImage);
		userImage.setImageResource(R.drawable.user_image_noimage);
		userImageSelect = (ImageView) localView.findViewById(R.profile.userImageSelect);
		userImageSelect.setClickable(true);
		userImageSelect.setOnClickListener(this);
		coverImage.setOnClickListener(this);
		userName = (TextView) localView.findViewById(R.profile.userName);
		otherBtn = (ImageView) localView.findViewById(R.profile.otherBtn);

		followCareLayout = (LinearLayout) localView.findViewById(R.profile.followCareLayout);
		followCareLayout.setOnClickListener(this);
		followerCareLayout = (LinearLayout) localView.findViewById(R.profile.followerCareLayout);
		followerCareLayout.setOnClickListener(this);
		friendsLayout = (LinearLayout) localView.findViewById(R.profile.friendsLayout);
		friendsLayout.setOnClickListener(this);
		snapCareLayout = (LinearLayout) localView.findViewById(R.profile.snapCareLayout);
		snapCareLayout.setOnClickListener(this);

		followCare = (TextView) localView.findViewById(R.profile.followCare);
		followerCare = (TextView) localView.findViewById(R.profile.followerCare);
		snapCare = (TextView) localView.findViewById(R.profile.snapCare);
		friends = (TextView) localView.findViewById(R.profile.friends);

		profileEditBtn = (TextView) localView.findViewById(R.profile.profileEditBtn);
		userProfileText = (TextView) localView.findViewById(R.profile.userProfileText);

		profilefoot = (RelativeLayout) localView.findViewById(R.profile.profilefoot);
		footerNodataImage = (ImageView) localView.findViewById(R.profile.footerNodataImage);
		footerNodataText = (TextView) localView.findViewById(R.profile.footerNodataText);
		// The no-data area stays hidden until message 9, or a tab switch finds a finish flag of 2.
		profilefoot.setVisibility(View.GONE);

		allSnapTab = (LinearLayout) localView.findViewById(R.profile.allSnapTab);
		allSnapTab.setOnClickListener(this);
		labelTab = (LinearLayout) localView.findViewById(R.profile.labelTab);
		labelTab.setOnClickListener(this);

		allSnapArrow = (ImageView) localView.findViewById(R.profile.allSnapArrow);
		labelArrow = (ImageView) localView.findViewById(R.profile.labelArrow);
		// The photo tab starts selected, so only its arrow shows.
		labelArrow.setVisibility(View.INVISIBLE);

		score = (TextView) localView.findViewById(R.profile.score);
		scoreLay = (LinearLayout) localView.findViewById(R.profile.scoreLay);

		return localView;
	}

	/**
	 * 获取用户信息
	 */
	private Runnable runnable_user = new Runnable() {
		public void run() {
			// A new client per run, closed at the end whatever the outcome.
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(getActivity());
				// 查询用户详细信息
				ConstantValue.snapUser = c.getUserInfoByIdS(ConstantValue.snapUser.getUserId());
				// Guarantees a non-null detail object for code that reads it later.
				if (ConstantValue.snapUser.getSnapUserDetail() == null) {
					ConstantValue.snapUser.setSnapUserDetail(new SnapUserDetail());
				}
				System.out.println("-----头像" + ConstantValue.snapUser.getHeadUrl());
				// Code 2 makes the main thread redraw the header; 15 reports no network and 3 any
				// other failure.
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

	/**
	 * 分页获取图片列表数据
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			// Marks a page load as running.
			isLoading = true;
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(getActivity());
				// 查询所有图片资源
				snapItemList = c.getItemsThumbByHostIdByPageS(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getUserId(), ITEM_NUM, currentPage);
				// Incremented before the checks, so currentPage == 2 below means page 1 was just
				// fetched.
				currentPage++;
				if (snapItemList.size() > 0) {
					// The list travels as the message object and is appended as rows by message
					// 10.
					myHandler.obtainMessage(10, snapItemList).sendToTarget();// NetWork正常，有数据
				} else {
					// An empty first page sets state 2 and shows the no-data view; an empty later
					// page skips this and falls through to the end-of-list check below.
					if (currentPage == 2) {// 这是第一次取，且结果是0
						// 该用户没有发布任何图片
						isPhotofinish = 2;
						myHandler.sendEmptyMessage(9);
					}
				}
				// With 20 photos, page 1 returns 15 and is only appended; page 2 returns 5, is
				// appended, then sets state 1 and shows the end marker through message 8.
				if (snapItemList.size() < ITEM_NUM && isPhotofinish != 2) {
					isPhotofinish = 1;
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
			// Cleared on every path, including after the catch blocks.
			isLoading = false;
		}
	};

	/**
	 * 分页获取品牌数据
	 */
	private Runnable runnable_label = new Runnable() {
		public void run() {
			isLoading = true;
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(getActivity());
				// 查询关注的品牌
				snapLabelDetail = c.getUserAttentionLabel(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getUserId(), ITEM_NUM, currentPage_label);
				currentPage_label++;
				if (snapLabelDetail.size() > 0) {
					// Code 16 appends from the snapLabelDetail field and switches the adapter to
					// the brand list.
					myHandler.sendEmptyMessage(16);// NetWork正常，有数据
				} else {
					if (currentPage_label == 2) {// 这是第一次取，且结果是0
						// 该用户没有关注任何品牌
						isLabelfinish = 2;
						myHandler.sendEmptyMessage(9);
					}
				}
				if (snapLabelDetail.size() < ITEM_NUM && isLabelfinish != 2) {
					isLabelfinish = 1;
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

	/*
	 * 设定UI界面上用户的信息
	 */
	public void setUserData() {
		// userName is null until getHeadView has run, so an early message 2 changes nothing.
		if (userName != null) {
			userName.setText(ConstantValue.snapUser.getNickName());
			followCare.setText(ConstantValue.snapUser.getAttentionCount());
			// Concatenating with "" turns the friend count into a String before setText.
			friends.setText(ConstantValue.snapUser.getFriendCount() + "");
			followerCare.setText(ConstantValue.snapUser.getFansCount());
			snapCare.setText(ConstantValue.snapUser.getPicCount());
			score.setText(ConstantValue.snapUser.getScore() + "");

			// Identity type 1 shows the status badge; INVISIBLE keeps its space in the layout.
			if (ConstantValue.snapUser.getIdentityType() == 1) {
				userStatus.setVisibility(View.VISIBLE);
			} else {
				userStatus.setVisibility(View.INVISIBLE);
			}

			// Without a nominal ID the login info layout is shown and clickable; onClick opens
			// SettingIdPassDialog for it.
			if (ConstantValue.snapUser.getNominalId() != null) {
				loginInfoLayout.setVisibility(View.GONE);
			} else {
				loginInfoLayout.setVisibility(View.VISIBLE);
				loginInfoLayout.setClickable(true);
				loginInfoLayout.setOnClickListener(this);
			}

			if (ConstantValue.snapUser.getHeadUrl() != null) {
				// The avatar goes through listener_user, which crops and rounds it; a null URL
				// shows the default image.
				imageLoader.displayImage(ConstantValue.snapUser.getHeadUrl(), userImage, listener_user);
			} else {
				userImage.setImageResource(R.drawable.user_image_noimage);
			}
			// The cover load goes through listener_cover, which also reveals the score badge; with
			// no URL the badge stays hidden.
			if (ConstantValue.snapUser.getBgPicUrl() != null) {
				imageLoader.displayImage(ConstantValue.snapUser.getBgPicUrl(), coverImage, listener_cover);
			}
			// A non-empty signature is shown with otherBtn as the edit entry; otherwise
			// profileEditBtn takes that role and the text is cleared.
			if (ConstantValue.snapUser.getPersonalSign() != null && ConstantValue.snapUser.getPersonalSign().length() > 0) {
				profileEditBtn.setVisibility(View.GONE);
				userProfileText.setVisibility(View.VISIBLE);
				userProfileText.setText("个人签名：" + ConstantValue.snapUser.getPersonalSign());
				otherBtn.setVisibility(View.VISIBLE);
				otherBtn.setClickable(true);
				otherBtn.setOnClickListener(this);
			} else {
				userProfileText.setVisibility(View.GONE);
				profileEditBtn.setVisibility(View.VISIBLE);
				profileEditBtn.setClickable(true);
				profileEditBtn.setOnClickListener(this);
				userProfileText.setText("");
				otherBtn.setVisibility(View.GONE);
			}
			// The counter layouts get their listeners in getHeadView and are made clickable here.
			followCareLayout.setClickable(true);
			followerCareLayout.setClickable(true);
			snapCareLayout.setClickable(true);
		}
	}

	/**
	 * 消息传递类
	 */
	Handler myHandler = new Handler() {
		// Runs on the main thread. Worker threads and dialogs send these codes because they cannot
		// touch views themselves.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 开启加载
				if (mProgressDialogLoading != null) {
					if (mProgressDialogLoading.isShowing()) {
						mProgressDialogLoading.dismiss();
					}
					mProgressDialogLoading = null;
				}
				mProgressDialogLoading = new ProgressDialog(getActivity(), R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage("正在加载...");
				mProgressDialogLoading.show();
				// The dialog is not cancelable, but any key dismisses it; returning false lets the
				// key event continue.
				mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						dialog.dismiss();
						return false;
					}
				});
				break;
			case 1:
				// 关闭加载
				if (mProgressDialogLoading != null) {
					if (mProgressDialogLoading.isShowing()) {
						mProgressDialogLoading.dismiss();
					}
				}
				break;
			case 2:
				setUserData();
				break;
			case 3:
				// The fragment may have detached while a worker ran, so the toast needs the
				// activity check.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
				}
				break;
			case 4: {
				// myHandler is passed to SettingIdPassDialog, so its code lands here: the login
				// prompt is hidden and the host action bar shows the new nominal ID in place of
				// the home icon.
				loginInfoLayout.setVisibility(View.GONE);
				ImageView homeIcon = (ImageView) getActivity().findViewById(R.actionbar.homeIcon);
				TextView homeText = (TextView) getActivity().findViewById(R.actionbar.homeText);

				homeText.setVisibility(View.VISIBLE);
				homeText.setText(" ID : " + ConstantValue.snapUser.getNominalId());
				homeIcon.setVisibility(View.GONE);
				break;
			}
			case 5:
				Toast.makeText(getActivity(), "账户已存在，请重新尝试", Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(getActivity(), "账户已被绑定，请使用修改功能", Toast.LENGTH_SHORT).show();
				break;
			case 7:
				Toast.makeText(getActivity(), "信息有误，请重新尝试", Toast.LENGTH_SHORT).show();
				break;
			case 8: {
				// End of list: the footer swaps the spinner for the end marker.
				pageEnd.setVisibility(View.VISIBLE);
				pageFooterLoad.setVisibility(View.INVISIBLE);
				break;
			}
			case 9: {
				// Empty list: the footer comes off and the no-data view is shown, with text and
				// image chosen by the tab selected when the message arrives.
				listView.removeFooterView(foot);
				profilefoot.setVisibility(View.VISIBLE);
				if (selected == 1) {
					footerNodataText.setText(R.string.profile_nodata_snap);
					footerNodataImage.setImageResource(R.drawable.profile_nodata_snap);
				} else {
					footerNodataText.setText(R.string.profile_nodata_brand);
					footerNodataImage.setImageResource(R.drawable.profile_nodata_brand);
				}
				break;
			}
			case 10:
				// Appends the fetched photos as rows of three.
				if (msg.obj != null)
					deliveryImageData((List<SnapItem>) msg.obj);
				// Each append message also switches the adapter to its own list and paging
				// runnable; the photo rows only while the photo tab is selected.
				if (selected == 1)
					profileAdapter.setListData(listData, runnable);
				profileAdapter.notifyDataSetChanged();
				break;
			case 11: {
				// Upload or delete failed on the service side.
				Toast.makeText(getActivity(), "上传失败", Toast.LENGTH_SHORT).show();
				break;
			}
			case 12: {
				// The avatar URL becomes null so later setUserData calls show the default image.
				userImage.setImageResource(R.drawable.user_image_noimage);
				ConstantValue.snapUser.setHeadUrl(null);
				break;
			}
			case 13: {
				// Loads the cover URL that coverDeletePicture stored, with no listener.
				imageLoader.displayImage(ConstantValue.snapUser.getBgPicUrl(), coverImage);
				break;
			}
			case 15:
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
				}
				break;
			case 16:
				// Appends the fetched brands and always rebinds the adapter to the brand list with
				// its paging runnable.
				if (snapLabelDetail != null)
					deliveryLabelData(snapLabelDetail);
				profileAdapter.setListData(listData2, runnable_label);
				profileAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Packs photos three to a row map and appends full rows to listData; the last row may hold one
	 * or two.
	 */
	private void deliveryImageData(List<SnapItem> snapItemList) {
		hashmap = new HashMap<String, String>();
		// The loop counts from 1 so that i % 3 gives slots 1, 2, 0, with 0 meaning slot 3 and a
		// finished row.
		for (int i = 1; i <= snapItemList.size(); i++) {
			SnapItem item = snapItemList.get(i - 1);
			// With 7 items, rows close at i = 3 and i = 6; i = 7 fills slot 1 only and is added
			// because 7 % 3 == 1 and it is the last item.
			switch (i % 3) { // 按数目信息放到每一行的每个位置，位置动态
			case 0:
				// Values are concatenated with "", so a null field becomes the text "null".
				hashmap.put("itemId" + 3, item.getItemId() + "");
				hashmap.put("url" + 3, item.getPicUrl() + "");
				hashmap.put("comment" + 3, item.getCommentCount() + "");
				hashmap.put("recommend" + 3, item.getRecommendCount() + "");
				listData.add(hashmap);
				hashmap = new HashMap<String, String>();
				break;
			case 1:
				hashmap.put("itemId" + 1, item.getItemId() + "");
				hashmap.put("url" + 1, item.getPicUrl() + "");
				hashmap.put("comment" + 1, item.getCommentCount() + "");
				hashmap.put("recommend" + 1, item.getRecommendCount() + "");
				// The final item closes a row of one only when the page size leaves a remainder of
				// 1.
				if (snapItemList.size() % 3 == 1 && i == snapItemList.size()) {
					listData.add(hashmap);
					hashmap = new HashMap<String, String>();
				}
				break;
			case 2:
				hashmap.put("itemId" + 2, item.getItemId() + "");
				hashmap.put("url" + 2, item.getPicUrl() + "");
				hashmap.put("comment" + 2, item.getCommentCount() + "");
				hashmap.put("recommend" + 2, item.getRecommendCount() + "");
				// The final item closes a row of two only when the page size leaves a remainder of
				// 2.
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
	 * Same row packing as deliveryImageData, with brand id, logo, fan count, item count and name
	 * under the slot keys.
	 */
	private void deliveryLabelData(List<SnapLabelDetail> snapItemList) {
		hashmap = new HashMap<String, String>();
		for (int i = 1; i <= snapItemList.size(); i++) {
			// Items are read from the snapLabelDetail field while the loop runs to the parameter's
			// size; both callers pass that same field.
			SnapLabelDetail item = snapLabelDetail.get(i - 1);
			switch (i % 3) { // 按数目信息放到每一行的每个位置，位置动态
			case 0:
				hashmap.put("brandId" + 3, item.getLabelid() + "");
				hashmap.put("url" + 3, item.getLogo() + "");
				hashmap.put("comment" + 3, item.getFanscount() + "");
				hashmap.put("recommend" + 3, item.getItemcount() + "");
				hashmap.put("name" + 3, item.getLablename() + "");
				listData2.add(hashmap);
				hashmap = new HashMap<String, String>();
				break;
			case 1:
				hashmap.put("brandId" + 1, item.getLabelid() + "");
				hashmap.put("url" + 1, item.getLogo() + "");
				hashmap.put("comment" + 1, item.getFanscount() + "");
				hashmap.put("recommend" + 1, item.getItemcount() + "");
				hashmap.put("name" + 1, item.getLablename() + "");
				if (snapItemList.size() % 3 == 1 && i == snapItemList.size()) {
					listData2.add(hashmap);
					hashmap = new HashMap<String, String>();
				}
				break;
			case 2:
				hashmap.put("brandId" + 2, item.getLabelid() + "");
				hashmap.put("url" + 2, item.getLogo() + "");
				hashmap.put("comment" + 2, item.getFanscount() + "");
				hashmap.put("recommend" + 2, item.getItemcount() + "");
				hashmap.put("name" + 2, item.getLablename() + "");
				if (snapItemList.size() % 3 == 2 && i == snapItemList.size()) {
					listData2.add(hashmap);
					hashmap = new HashMap<String, String>();
				}
				break;
			default:
				break;
			}
		}
	}

	private View getFooterView() {
		// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
		View localView = ((LayoutInflater) getActivity().getSystemService("layout_inflater")).inflate(R.layout.snap_list_footer, null);
		pageEnd = ((ImageView) localView.findViewById(R.id.pageEnd));
		pageFooterLoad = ((ProgressBar) localView.findViewById(R.id.pageFooterLoad));
		// Not clickable, so taps on the footer are not treated as list item clicks.
		localView.setClickable(false);
		return localView;
	}

	@Override
	public void onClick(View v) {
		// Each header control maps to a dialog, a tab switch or another activity.
		switch (v.getId()) {
		case R.profile.loginInfoLayout:
			SettingIdPassDialog setting = new SettingIdPassDialog(getActivity(), R.style.myDialogTheme, myHandler);
			setting.show();
			break;
		case R.profile.profileEditBtn:
			intent = new Intent(getActivity(), SettingProfileActivity.class);
			// Started on the host activity with request code 1.
			getActivity().startActivityForResult(intent, 1);
			break;
		case R.profile.hasItemBtn:
			Toast.makeText(getActivity(), "暂不开放，敬请期待", Toast.LENGTH_SHORT).show();
			break;
		case R.profile.allSnapTab:
			doPhoto();
			break;
		case R.profile.coverImage:
			// Takes the file name between the last slash and the last dot of the cover URL, slash
			// included.
			int a = ConstantValue.snapUser.getBgPicUrl() == null ? -1 : ConstantValue.snapUser.getBgPicUrl().lastIndexOf("/");
			int b = ConstantValue.snapUser.getBgPicUrl() == null ? -1 : ConstantValue.snapUser.getBgPicUrl().lastIndexOf(".");
			String str = (a >= 0 && b > a) ? ConstantValue.snapUser.getBgPicUrl().substring(a, b) : "";
			// A URL ending "/1234567890.jpg" gives "/1234567890", 11 characters, and opens the
			// dialog that also offers delete; "/abc.jpg" gives 4 characters, and a missing or
			// dot-less URL gives "", so both open the gallery-and-camera dialog.
			if (str.length() > 8) {
				coverPictureDialog();
			} else {
				coverPictureDialogNodata();
			}
			break;
		case R.profile.userImageSelect:
			setDilog();
			break;
		case R.profile.otherBtn:
			intent = new Intent(getActivity(), SettingProfileActivity.class);
			getActivity().startActivityForResult(intent, 1);
			break;
		case R.profile.followCareLayout:
			intent = new Intent(getActivity(), CareActivity.class);
			// CareActivity gets the list type (1, 2 or 3) and the user whose list it shows.
			intent.putExtra("type", 1);
			intent.putExtra("userId", ConstantValue.snapUser.getUserId());
			startActivity(intent);
			break;
		case R.profile.followerCareLayout:
			intent = new Intent(getActivity(), CareActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("userId", ConstantValue.snapUser.getUserId());
			startActivity(intent);
			break;
		case R.profile.snapCareLayout:
			intent = new Intent(getActivity(), AlbumActivity.class);
			intent.putExtra("userId", ConstantValue.snapUser.getUserId());
			startActivity(intent);
			break;
		case R.profile.labelTab:
			doLabel();
			break;
		case R.profile.friendsLayout:
			intent = new Intent(getActivity(), CareActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("userId", ConstantValue.snapUser.getUserId());
			startActivity(intent);
			break;
		}
	}

	private void doLabel() {
		// Switches to the brand tab and moves the tab arrow.
		selected = 2;
		allSnapArrow.setVisibility(View.INVISIBLE);
		labelArrow.setVisibility(View.VISIBLE);
		// The first switch creates the empty brand list, binds it and starts page 1; later
		// switches only rebind what was loaded.
		if (listData2 == null) {
			listData2 = new ArrayList<HashMap<String, String>>();
			profileAdapter.setListData(listData2, runnable_label);
			profileAdapter.notifyDataSetChanged();
			new Thread(runnable_label).start();
		} else {
			profileAdapter.setListData(listData2, runnable_label);
			profileAdapter.notifyDataSetChanged();
		}

		// 看看有没有foot显示
		if (isLabelfinish == 1) {
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(foot);
			}
			pageEnd.setVisibility(View.VISIBLE);
			pageFooterLoad.setVisibility(View.INVISIBLE);
			profilefoot.setVisibility(View.GONE);
		} else if (isLabelfinish == 0) {
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(foot);
			}
			pageEnd.setVisibility(View.INVISIBLE);
			pageFooterLoad.setVisibility(View.VISIBLE);
			profilefoot.setVisibility(View.GONE);
		} else {
			listView.removeFooterView(foot);
			profilefoot.setVisibility(View.VISIBLE);
		}
	}

	private void doPhoto() {
		// Unlike doLabel this never starts a fetch, since onCreate already loads the first photo
		// page.
		selected = 1;
		allSnapArrow.setVisibility(View.VISIBLE);
		labelArrow.setVisibility(View.INVISIBLE);
		profileAdapter.setListData(listData, runnable);
		profileAdapter.notifyDataSetChanged();

		// 看看有没有foot显示
		if (isPhotofinish == 1) {
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(foot);
			}
			pageEnd.setVisibility(View.VISIBLE);
			pageFooterLoad.setVisibility(View.INVISIBLE);
			profilefoot.setVisibility(View.GONE);
		} else if (isPhotofinish == 0) {
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(foot);
			}
			pageEnd.setVisibility(View.INVISIBLE);
			pageFooterLoad.setVisibility(View.VISIBLE);
			profilefoot.setVisibility(View.GONE);
		} else {
			listView.removeFooterView(foot);
			profilefoot.setVisibility(View.VISIBLE);
		}
	}

	public void setDilog() {
		// The dialog offers delete or change for the avatar.
		final UserPictureDialog userPictureDialog = new UserPictureDialog(getActivity(), R.style.myDialogTheme2) {

			@Override
			public void goDelete() {
				super.goDelete();
				FileInputStream fis = null;
				try {
					// The delete request also sends bf, so it is filled from the file at
					// ConstantUtil.path first; a read error is only printed, and the request still
					// goes out with whatever bf holds.
					fis = new FileInputStream(ConstantUtil.path);// 文件路径
					FileChannel fc = fis.getChannel();
					bf = ByteBuffer.allocate((int) fc.size());
					fc.read(bf);
					bf.flip();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					IOUtils.closeSilently(fis);
				}
				// The delete runs off the main thread and reports through myHandler.
				new Thread(deleteUserPicture).start();
			}

			@Override
			public void goChange() {
				super.goChange();
				// Opens the gallery-or-camera chooser for a new avatar.
				userPictureDialog();
			}
		};
		userPictureDialog.show();
	}

	/** 调用系统相机和相册 */
	private void userPictureDialog() {
		// Shared chooser for a new avatar; results come back through handleData.
		final CommentPictureDialog commentPictureDialog = new CommentPictureDialog(getActivity(), R.style.myDialogTheme2) {

			@Override
			public void goGallery() {
				super.goGallery();
				intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);// 隐式启动Action
				intent.setType("image/*");

				// Started on the activity, not the fragment, so the result goes to the host
				// activity; the request code tells handleData which branch to take.
				if (Build.VERSION.SDK_INT >= 19) {
					getActivity().startActivityForResult(intent, FLAG_CHOOSE_IMG_KITKAT);
				} else {
					getActivity().startActivityForResult(intent, FLAG_CHOOSE_IMG);
				}
			}

			@Override
			public void goCamera() {
				super.goCamera();
				// 首先判断SD是否插入了
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					try {
						localTempImageFileName = "";
						// A new name from the current time in milliseconds; it is static and saved
						// with the instance state, so handleData can find the photo later.
						localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";
						File filePath = ConstantValue.FILE_PIC_SCREENSHOT;
						if (!filePath.exists()) {
							filePath.mkdirs();
						}
						intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File f = new File(filePath, localTempImageFileName);
						Uri u = Uri.fromFile(f);
						intent.putExtra("orientation", 0);
						// EXTRA_OUTPUT makes the camera write the full image to that file, not a
						// thumbnail in the result.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
						getActivity().startActivityForResult(intent, FLAG_CHOOSE_PHONE);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		};
		commentPictureDialog.show();
	}

	/** 封面头像选择 */
	private void coverPictureDialog() {
		// Cover chooser with a delete option, used when the cover URL's file name is longer than
		// eight characters.
		final CoverImageDialog coverImageDialog = new CoverImageDialog(getActivity(), R.style.myDialogTheme2) {

			@Override
			public void goGallery() {
				super.goGallery();
				intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);// 隐式启动Action
				intent.setType("image/*");

				if (Build.VERSION.SDK_INT >= 19) {
					getActivity().startActivityForResult(intent, FLAG_COVER_CHOOSE_IMG_KITKAT);
				} else {
					getActivity().startActivityForResult(intent, FLAG_COVER_CHOOSE_IMG);
				}
			}

			@Override
			public void doDelete() {
				super.doDelete();
				// Deleting the cover needs no image bytes, so no file is read first.
				new Thread(coverDeletePicture).start();
			}

			@Override
			public void goCamera() {
				super.goCamera();
				// 首先判断SD是否插入了
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					try {
						localTempImageFileName = "";
						localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";
						File filePath = ConstantValue.FILE_PIC_SCREENSHOT;
						if (!filePath.exists()) {
							filePath.mkdirs();
						}
						intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File f = new File(filePath, localTempImageFileName);
						Uri u = Uri.fromFile(f);
						intent.putExtra("orientation", 0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
						// FLAG_CHOOSE_COVER_PHONE sends the photo to the cover crop path instead
						// of the avatar path.
						getActivity().startActivityForResult(intent, FLAG_CHOOSE_COVER_PHONE);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		};
		coverImageDialog.show();
	}

	/** 封面头像没有数据 */
	private void coverPictureDialogNodata() {
		// Cover chooser without delete, for a short, missing or odd cover URL.
		final CommentPictureDialog commentPictureDialog = new CommentPictureDialog(getActivity(), R.style.myDialogTheme2) {

			@Override
			public void goGallery() {
				super.goGallery();
				intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);// 隐式启动Action
				intent.setType("image/*");

				if (Build.VERSION.SDK_INT >= 19) {
					getActivity().startActivityForResult(intent, FLAG_COVER_CHOOSE_IMG_KITKAT);
				} else {
					getActivity().startActivityForResult(intent, FLAG_COVER_CHOOSE_IMG);
				}
			}

			@Override
			public void goCamera() {
				super.goCamera();
				// 首先判断SD是否插入了
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					try {
						localTempImageFileName = "";
						localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";
						File filePath = ConstantValue.FILE_PIC_SCREENSHOT;
						if (!filePath.exists()) {
							filePath.mkdirs();
						}
						intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File f = new File(filePath, localTempImageFileName);
						Uri u = Uri.fromFile(f);
						intent.putExtra("orientation", 0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
						getActivity().startActivityForResult(intent, FLAG_CHOOSE_COVER_PHONE);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		};
		commentPictureDialog.show();
	}

	/**
	 * 相册及相机跳回到APP
	 */
	@SuppressLint("NewApi")
	public void handleData(Intent data, int flag) {
		// Takes a picker, camera or crop result by request code: picked or shot images go to
		// CropImageActivity, and crop results are read into bf and uploaded. The "from" extra
		// tells the crop screen whether this is the avatar or the cover.
		if (flag == FLAG_CHOOSE_IMG) {// 相册 用户头像
			Uri uri = data.getData();// 原始Uri
			if (uri == null) {
				return;
			}
			// Only content URIs with an authority are queried; others end in the not-found toast.
			if (!TextUtils.isEmpty(uri.getAuthority())) {
				// 查询选择图片
				Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				// 返回 没找到选择图片
				if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
					if (cursor != null)
						cursor.close();
					Toast.makeText(getActivity(), "图片没找到", Toast.LENGTH_SHORT).show();
				} else {// 选择了图片
					// 获取图片的路径：
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();

					Intent intent = new Intent(getActivity(), CropImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					// This marker picks the avatar flow; the cover branches send
					// "ProfleListFragmentOne".
					bundle.putString("from", "ProfleListFragment");
					intent.putExtras(bundle);
					getActivity().startActivityForResult(intent, ACTION_REQUEST_FEATHER);
				}
			} else {
				Toast.makeText(getActivity(), "图片没找到", Toast.LENGTH_SHORT).show();
			}
		} else if (flag == FLAG_CHOOSE_IMG_KITKAT) {// 相册 4.4及以上
			Uri uri = data.getData();
			if (uri == null) {
				return;
			}
			// Document URIs from the API 19+ picker have no DATA column to query, so
			// PictureFactroyEnterActivity.getPath resolves them.
			if (DocumentsContract.isDocumentUri(getActivity(), uri)) {
				// document类型的Uri
				String path = PictureFactroyEnterActivity.getPath(getActivity(), uri);
				System.out.println("ProfleListFragment img_path_kitkat : " + path);

				Intent intent = new Intent(getActivity(), CropImageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				bundle.putString("from", "ProfleListFragment");
				intent.putExtras(bundle);
				getActivity().startActivityForResult(intent, ACTION_REQUEST_FEATHER);
			} else if (!TextUtils.isEmpty(uri.getAuthority())) {
				// 查询选择图片
				Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				// 返回 没找到选择图片
				if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
					if (cursor != null)
						cursor.close();
					Toast.makeText(getActivity(), "图片没找到", Toast.LENGTH_SHORT).show();
					return;
				}
				// 选择了图片
				// 获取图片的路径：
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();

				Intent intent = new Intent(getActivity(), CropImageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				bundle.putString("from", "ProfleListFragment");
				intent.putExtras(bundle);
				getActivity().startActivityForResult(intent, ACTION_REQUEST_FEATHER);
			} else {
				Toast.makeText(getActivity(), "图片没找到", Toast.LENGTH_SHORT).show();
			}
		} else if (flag == ACTION_REQUEST_FEATHER) {// 图片截取回调--用户头像

			// 获取截取后的图片路径
			uri = data.getExtras().getParcelable("uri");
			pathOne = uri.getPath();
			// 刷新系统相册
			updateMedia(pathOne);
			FeatherActivity.bitmapClear();
			// 读取截取后的图片文件
			FileInputStream fis = null;
			try {
				// Reads the whole file: allocate its size, read, then flip so bf starts at 0 with
				// its limit at the bytes read.
				fis = new FileInputStream(pathOne);// 文件路径
				FileChannel fc = fis.getChannel();
				bf = ByteBuffer.allocate((int) fc.size());
				fc.read(bf);
				bf.flip();
			} catch (Exception e) {
				e.printStackTrace();
				// On a read failure no upload starts; code 11 shows the failure toast.
				myHandler.sendEmptyMessage(11);
				return;
			} finally {
				IOUtils.closeSilently(fis);
			}
			// Uploads bf off the main thread.
			new Thread(saveUserpicture).start();

		} else if (flag == FLAG_CHOOSE_PHONE) {
			// Rebuilds the path from the saved name, because the camera result carries none when
			// EXTRA_OUTPUT is set.
			File f = new File(ConstantValue.FILE_PIC_SCREENSHOT, localTempImageFileName);
			Uri u = Uri.fromFile(f);

			Intent intent = new Intent(getActivity(), CropImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("path", u.getPath());
			bundle.putString("from", "ProfleListFragment");
			intent.putExtras(bundle);
			getActivity().startActivityForResult(intent, ACTION_REQUEST_FEATHER);
		} else if (flag == FLAG_CHOOSE_COVER_PHONE) {
			File f = new File(ConstantValue.FILE_PIC_SCREENSHOT, localTempImageFileName);
			Uri u = Uri.fromFile(f);

			Intent intent = new Intent(getActivity(), CropImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("path", u.getPath());
			bundle.putString("from", "ProfleListFragmentOne");
			intent.putExtras(bundle);
			// The cover crop returns under ACTION_REQUEST_COVER_FEATHER and is handled at the end
			// of this method.
			getActivity().startActivityForResult(intent, ACTION_REQUEST_COVER_FEATHER);
		} else if (flag == FLAG_COVER_CHOOSE_IMG) {
			Uri uri = data.getData();// 原始Uri
			if (uri == null) {
				return;
			}
			if (!TextUtils.isEmpty(uri.getAuthority())) {
				// 查询选择图片
				Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				// 返回 没找到选择图片
				if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
					if (cursor != null)
						cursor.close();
					Toast.makeText(getActivity(), "图片没找到", Toast.LENGTH_SHORT).show();
				} else {// 选择了图片
					// 获取图片的路径：
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();

					Intent intent = new Intent(getActivity(), CropImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					bundle.putString("from", "ProfleListFragmentOne");
					intent.putExtras(bundle);
					getActivity().startActivityForResult(intent, ACTION_REQUEST_COVER_FEATHER);
				}
			} else {
				Toast.makeText(getActivity(), "图片没找到", Toast.LENGTH_SHORT).show();
			}
		} else if (flag == FLAG_COVER_CHOOSE_IMG_KITKAT) {
			Uri uri = data.getData();
			if (uri == null) {
				return;
			}
			if (DocumentsContract.isDocumentUri(getActivity(), uri)) {
				// document类型的Uri
				String path = PictureFactroyEnterActivity.getPath(getActivity(), uri);
				System.out.println("ProfleListFragment img_path_kitkat : " + path);

				Intent intent = new Intent(getActivity(), CropImageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				bundle.putString("from", "ProfleListFragmentOne");
				intent.putExtras(bundle);
				getActivity().startActivityForResult(intent, ACTION_REQUEST_COVER_FEATHER);
			} else if (!TextUtils.isEmpty(uri.getAuthority())) {
				// 查询选择图片
				Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				// 返回 没找到选择图片
				if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
					if (cursor != null)
						cursor.close();
					Toast.makeText(getActivity(), "图片没找到", Toast.LENGTH_SHORT).show();
					return;
				}
				// 选择了图片
				// 获取图片的路径：
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();

				Intent intent = new Intent(getActivity(), CropImageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				bundle.putString("from", "ProfleListFragmentOne");
				intent.putExtras(bundle);
				getActivity().startActivityForResult(intent, ACTION_REQUEST_COVER_FEATHER);
			} else {
				Toast.makeText(getActivity(), "图片没找到", Toast.LENGTH_SHORT).show();
			}
		} else if (flag == ACTION_REQUEST_COVER_FEATHER) {// 图片截取回调--封面头像

			// 获取截取后的图片路径
			coverUri = data.getExtras().getParcelable("uri");
			String path = coverUri.getPath();
			// 刷新系统相册
			updateMedia(path);
			FeatherActivity.bitmapClear();
			// 读取截取后的图片文件
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(path);// 文件路径
				FileChannel fc = fis.getChannel();
				bf = ByteBuffer.allocate((int) fc.size());
				fc.read(bf);
				bf.flip();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeSilently(fis);
			}
			new Thread(coverPicture).start();

		}
	}

	/**
	 * 刷新相册
	 */
	private void updateMedia(final String filepath) {
		// Null MIME types and callback: the scanner infers the type and nothing waits for it.
		MediaScannerConnection.scanFile(getActivity(), new String[] { filepath }, null, null);
	}

	/**
	 * 保存并修改用户头像
	 */
	private Runnable saveUserpicture = new Runnable() {
		public void run() {
			// Code 0 shows the progress dialog first; code 1 at the end hides it whatever the
			// outcome.
			myHandler.sendEmptyMessage(0);
			SnapServiceClient serviceClient = new SnapServiceClient();

			try {
				SnapService.Client client = serviceClient.open(getActivity());
				// Mode 1 is the upload; deleteUserPicture calls the same method with mode 2.
				String status = client.doEditHeadUrlS(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), bf, 1);

				// A non-empty reply is the new avatar URL, stored in the global user and in
				// preferences.
				if (status != null && status.length() > 0) {
					ConstantValue.snapUser.setHeadUrl(status);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("headUrl", status);
					edit.commit();
					// The new avatar is shown by decoding the local cropped file, not by
					// downloading from the returned URL.
					DownloadAsync task = new DownloadAsync();
					task.execute(uri);
				} else {
					myHandler.sendEmptyMessage(11);
				}
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			myHandler.sendEmptyMessage(1);
			serviceClient.close();
		}
	};

	/**
	 * 删除用户头像
	 */
	private Runnable deleteUserPicture = new Runnable() {
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient serviceClient = new SnapServiceClient();

			try {
				SnapService.Client client = serviceClient.open(getActivity());
				// Mode 2 of the same service call removes the avatar.
				String status = client.doEditHeadUrlS(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), bf, 2);

				if (status != null && status.length() > 0) {
					// The empty URL is stored first; message 12 then sets it to null on the main
					// thread and shows the default image.
					ConstantValue.snapUser.setHeadUrl("");
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("headUrl", "");
					edit.commit();
					myHandler.sendEmptyMessage(12);
				} else {
					myHandler.sendEmptyMessage(11);
				}
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			serviceClient.close();
			myHandler.sendEmptyMessage(1);
		}
	};

	/**
	 * 保存并修改封面头像
	 */
	public Runnable coverPicture = new Runnable() {
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient serviceClient = new SnapServiceClient();

			try {
				SnapService.Client client = serviceClient.open(getActivity());
				// Sends bf as the new background; a non-empty reply is the new cover URL.
				String status = client.doEditBackground(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), bf);

				if (!status.equals("")) {
					ConstantValue.snapUser.setBgPicUrl(status);
					// Shows the new cover from the local cropped file at coverUri.
					CoverDownLoadAsync task = new CoverDownLoadAsync();
					task.execute(coverUri);
				} else {
					myHandler.sendEmptyMessage(11);
				}
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			myHandler.sendEmptyMessage(1);
			serviceClient.close();
		}
	};

	/**
	 * 删除封面头像
	 */
	private Runnable coverDeletePicture = new Runnable() {
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient serviceClient = new SnapServiceClient();

			try {
				SnapService.Client client = serviceClient.open(getActivity());
				// The returned string becomes the cover URL, and message 13 loads it into the
				// header.
				String status = client.doDeleteBackGround(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature());

				if (!status.equals("")) {
					ConstantValue.snapUser.setBgPicUrl(status);
					myHandler.sendEmptyMessage(13);
				} else {
					myHandler.sendEmptyMessage(11);
				}
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			myHandler.sendEmptyMessage(1);
			serviceClient.close();
		}
	};

	/**
	 * 图像异步操作--用户头像
	 */
	class DownloadAsync extends AsyncTask<Uri, Void, Bitmap> implements DialogInterface.OnCancelListener {

		private Uri mUri;

		@Override
		protected Bitmap doInBackground(Uri... params) {
			mUri = params[0];
			ImageSizes sizes = new ImageSizes();
			// Decodes the local file at the avatar view's current size.
			return DecodeUtils.decode(getActivity(), mUri, userImage.getWidth(), userImage.getHeight(), sizes);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			if (result != null) {
				// 3 dp of padding on each side leaves a ring around the round bitmap.
				userImage.setPadding(Tool.dp2px(getActivity(), 3), Tool.dp2px(getActivity(), 3), Tool.dp2px(getActivity(), 3), Tool.dp2px(getActivity(), 3));
				userImage.setImageBitmap(ImageUtil.toRoundBitmap(result));
			} else {
				// A failed decode shows a toast naming the URI.
				Toast.makeText(getActivity(), "Failed to load image " + mUri, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Lets a dialog's cancel stop the task.
			cancel(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * 图像异步操作--封面头像
	 */
	class CoverDownLoadAsync extends AsyncTask<Uri, Void, Bitmap> implements DialogInterface.OnCancelListener {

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
			// Decodes at most at screen size.
			return DecodeUtils.decode(getActivity(), mUri, ConstantValue.screenWidth, ConstantValue.screenHeight, sizes);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			if (result != null) {// 显示图片
				float width = result.getWidth();
				float height = result.getHeight();

				// Only images narrower than the screen are scaled, up to screen width with the
				// aspect kept: 540x300 on a 1080-wide screen gives 1080 / 540 * 300 = 600, so
				// 1080x600.
				if (ConstantValue.screenWidth > width) {
					int newheight = (int) ((float) ConstantValue.screenWidth / width * height);
					result = ImageUtil.zoomImage(result, ConstantValue.screenWidth, newheight);
				}
				coverImage.setImageBitmap(result);
			} else {
				Toast.makeText(getActivity(), "Failed to load image " + mUri, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 下拉刷新取第一页的数据
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<SnapItem>> {
		@Override
		protected List<SnapItem> doInBackground(Void... params) {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(getActivity());
				// 用户列表
				snapItemList = c.getItemsByHostIdByPageS(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getUserId(), ITEM_NUM, 1);
				snapLabelDetail = c.getUserAttentionLabel(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getUserId(), ITEM_NUM, 1);
				ConstantValue.snapUser = c.getUserInfoByIdS(ConstantValue.snapUser.getUserId());
				if (ConstantValue.snapUser.getSnapUserDetail() == null) {
					ConstantValue.snapUser.setSnapUserDetail(new SnapUserDetail());
				}
				return snapItemList;
			} catch (NoNetWorkException e) {
				// No network shows its toast from here, and the null result below also triggers
				// the generic toast.
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				snapclient.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<SnapItem> snapItemList) {
			// Both lists must have arrived; otherwise the old data stays on screen.
			if (snapItemList == null || snapLabelDetail == null) {
				myHandler.sendEmptyMessage(3);
			} else {
				isPhotofinish = 0;
				isLabelfinish = 0;
				// Page 1 has just loaded, so paging resumes at page 2.
				currentPage = 2;
				currentPage_label = 2;

				setUserData();

				// Both lists are cleared and rebuilt in place, so the adapter keeps the same list
				// objects.
				listData.clear();
				deliveryImageData(snapItemList);

				if (listData2 != null) {
					listData2.clear();// 清空数据
				} else {
					listData2 = new ArrayList<HashMap<String, String>>();
				}
				deliveryLabelData(snapLabelDetail);

				// Finish states are recomputed the way the paging runnables set them: empty gives
				// 2, a short page gives 1.
				if (listData.size() == 0) {
					isPhotofinish = 2;
				}
				if (snapItemList.size() < ITEM_NUM && isPhotofinish != 2) {
					isPhotofinish = 1;
				}
				if (listData2.size() == 0) {
					isLabelfinish = 2;
				}
				if (snapLabelDetail.size() < ITEM_NUM && isLabelfinish != 2) {
					isLabelfinish = 1;
				}

				// Re-applies the current tab, which rebinds the adapter and sets the footer for
				// the new states.
				if (selected == 1) {
					doPhoto();
				} else {
					doLabel();
				}
			}
			// Ends the pull animation on success and failure alike.
			refreshable_view.onRefreshComplete();
		}
	}
}
