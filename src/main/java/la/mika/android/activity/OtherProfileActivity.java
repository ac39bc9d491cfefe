/*
 * Shows one user's profile, either the signed-in user's own or someone else's, as a header above a
 * list of rows with three cells each. The list holds either that user's photos or the labels they
 * follow, and each is fetched in pages on background threads. Those threads never touch views.
 * They post integer codes to myHandler, which does all UI work on the main thread. Shared state is
 * userId, byName, isMe, the page counters, the two finish flags and the two row lists. For the own
 * profile, the avatar and cover can be replaced: a picked or captured image goes through
 * CropImageActivity, is read into imageBuffer and uploaded on a thread, then decoded locally into
 * the view.
 */
package la.mika.android.activity;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageSizes;
import com.quabetec.service.SnapItem;
import com.quabetec.service.SnapLabelDetail;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.quabetec.service.SnapUser;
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

import la.mika.android.AppApplication;
import la.mika.android.R;
import la.mika.android.adapter.BrandAdapter;
import la.mika.android.constant.ConstantUtil;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.BigImageDialog;
import la.mika.android.dialog.CommentPictureDialog;
import la.mika.android.dialog.CoverImageDialog;
import la.mika.android.dialog.SettingIdPassDialog;
import la.mika.android.dialog.UserPictureDialog;
import la.mika.android.fragment.ProfileListFragment;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NetWorkUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;
import la.mika.android.view.PullToRefreshBase;
import la.mika.android.view.PullToRefreshListView;

public class OtherProfileActivity extends SuperListActivity implements OnClickListener {

	/**
	 * Read from the "userId" extra, defaulting to 0. runnable_user overwrites it with the
	 * signed-in id on the own-profile path and with the server's id after a lookup by nickname.
	 */
	private long userId;
	/**
	 * Boxed and unboxed inside the handler and the runnables, so it must be assigned before any
	 * thread starts. onCreate assigns it, and only then starts the threads.
	 */
	private Boolean isMe;
	private String name;
	/**
	 * True when the intent carries a "name" extra. It switches every page fetch to the by-nickname
	 * service calls.
	 */
	private Boolean byName;

	/**
	 * Static and written to the saved-instance bundle because the camera app writes to this file
	 * while this activity may be destroyed. The result handler rebuilds the same path from the
	 * restored name.
	 */
	private static String localTempImageFileName = "";

	/**
	 * Gallery and camera request codes. Each source and each target (avatar or cover) has its own
	 * code, so onActivityResult can tell how to resolve the picked image and which crop code to
	 * use next.
	 */
	private final static int FLAG_CHOOSE_IMG = 5;
	private final static int FLAG_CHOOSE_IMG_KITKAT = 4;
	private final static int FLAG_CHOOSE_PHONE = 6;
	private final static int FLAG_COVER_CHOOSE_IMG = 7;
	private final static int FLAG_CHOOSE_COVER_PHONE = 8;
	private final static int FLAG_COVER_CHOOSE_IMG_KITKAT = 9;
	private String mOutputFilePath;
	/**
	 * Request codes for the crop step. The avatar result goes to saveUserpicture and the cover
	 * result goes to coverPicture.
	 */
	private static final int ACTION_REQUEST_FEATHER = 100;
	private static final int ACTION_REQUEST_COVER_FEATHER = 101;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageView setting;

	private LinearLayout labelTab, allSnapTab;
	private ImageView allSnapArrow, labelArrow;

	private ProgressBar pageFooterLoad;
	private ImageView pageEnd;
	private View foot;

	/**
	 * Public and static, so the value is shared by every instance. Both page runnables set it for
	 * the whole duration of a fetch and clear it on each exit path.
	 */
	public static Boolean isLoading = false;

	/**
	 * Filled by background threads. Photos reach the main thread as the message object; labels are
	 * read back from this field when message 16 arrives.
	 */
	private List<SnapItem> snapItemList;
	private List<SnapLabelDetail> snapLabelDetail;

	/**
	 * Each row map holds up to three cells, keyed by suffix 1, 2 or 3. listData backs the photo
	 * tab. listData2 backs the label tab and is created only on the first doLabel call or on a
	 * refresh.
	 */
	private ArrayList<HashMap<String, String>> listData;
	private ArrayList<HashMap<String, String>> listData2;
	/**
	 * Working row shared by both delivery methods. Each call resets it at the start, and a
	 * finished row is added to a list and then replaced with a fresh map.
	 */
	private HashMap<String, String> hashmap;
	private ListView listView;
	private ImageView userImage, userImageSelect, coverImage, otherBtn;
	private TextView userName, followBtn, userProfileText,
			profileEditBtn;
	private Button privateBtn;
	private TextView followCare, followerCare, snapCare, friends;
	private LinearLayout followCareLayout, followerCareLayout, snapCareLayout,
			friendsLayout;

	private View userProfileTextHide;
	private RelativeLayout readMore, userProfileTextParent;
	private SnapUser snapUser;
	private LinearLayout loginInfoLayout;
	private TextView score;
	private LinearLayout scoreLay;
	private BrandAdapter profileAdapter;
	/**
	 * Next page number to request; 1-based. The runnable increments it after each call, and
	 * GetDataTask resets it to 2 after reloading page 1.
	 */
	private int currentPage = 1;
	private int currentPage_label = 1;
	private PullToRefreshListView mRefreshListView;
	private ProgressDialog mProgressDialogLoading;
	/**
	 * Finish states for each tab. 0 means more pages may follow (spinner footer), 1 means the last
	 * page arrived (end-marker footer), and 2 means the first page was empty (footer removed,
	 * placeholder shown).
	 */
	private int isPhotofinish = 0;
	private int isLabelfinish = 0;
	/**
	 * 1 is the photo tab and 2 is the label tab. It decides which placeholder message 9 shows and
	 * whether message 10 rebinds the adapter.
	 */
	private int selected = 1;
	private RelativeLayout profilefoot;
	private ImageView footerNodataImage;
	private TextView footerNodataText;
	private ImageView pictureFactroy;

	private SharedPreferences sharedPreferences;

	private Intent intent;

	private String from;

	/**
	 * Holds the bytes of the image to send. It is filled on the main thread just before an upload
	 * or delete thread starts, and all four image runnables read it.
	 */
	private ByteBuffer imageBuffer;

	private String pathOne;

	/**
	 * Content URI of the cropped avatar. It is kept so DownloadAsync can decode the local file
	 * after the upload succeeds; coverUri plays the same role for the cover.
	 */
	private Uri uri;

	private Uri coverUri;

	/**
	 * Created during construction on the main thread, so a no-argument Handler delivers to the
	 * main looper. Codes: 0/1 show and hide the progress dialog, 2 binds the header, 8 shows the
	 * end marker, 9 shows the empty placeholder, 10/16 append a photo or label page, 12/13 reset
	 * the avatar or reload the cover, and the rest show toasts.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Any earlier dialog is dismissed and dropped first, so two overlapping operations
				// cannot leave an orphaned dialog on screen.
				if (mProgressDialogLoading != null) {
					if (mProgressDialogLoading.isShowing()) {
						mProgressDialogLoading.dismiss();
					}

					mProgressDialogLoading = null;
				}
				mProgressDialogLoading = new ProgressDialog(
						OtherProfileActivity.this, R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage("正在加载...");
				mProgressDialogLoading.show();
				// The dialog is not cancelable, so this listener lets any key event close it.
				// Returning false leaves the event unconsumed.
				mProgressDialogLoading
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								dialog.dismiss();
								return false;
							}
						});

				break;
			case 1:
				// Only dismisses and keeps the reference; the next code 0 replaces the dialog.
				if (mProgressDialogLoading != null
						&& mProgressDialogLoading.isShowing()) {
					mProgressDialogLoading.dismiss();
				}
				break;
			case 2:
				// The own profile is bound from ConstantValue.snapUser and another user from the
				// snapUser field, matching what runnable_user filled.
				if (isMe)
					setMyData();
				else
					setUserData();
				break;
			case 3:
				Toast.makeText(OtherProfileActivity.this, "蜜咔堵车鸟，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				loginInfoLayout.setVisibility(View.GONE);
				break;
			case 5:
				Toast.makeText(OtherProfileActivity.this, "账户已存在，请重新尝试",
						Toast.LENGTH_SHORT).show();
				break;

			case 6:
				Toast.makeText(OtherProfileActivity.this, "账户已被绑定，请使用修改功能",
						Toast.LENGTH_SHORT).show();
				break;

			case 7:
				Toast.makeText(OtherProfileActivity.this, "信息有误，请重新尝试",
						Toast.LENGTH_SHORT).show();
				break;
			case 8:
				// Swaps the footer spinner for the end image once a short page shows no more data
				// will come.
				pageEnd.setVisibility(ImageView.VISIBLE);
				pageFooterLoad.setVisibility(ProgressBar.INVISIBLE);
				break;
			case 9:
				// Removes the list footer and reveals the placeholder inside the header. The text
				// and image follow the tab that is selected when the message arrives.
				listView.removeFooterView(foot);
				profilefoot.setVisibility(View.VISIBLE);
				if (selected == 1) {
					footerNodataText.setText(R.string.profile_nodata_snap);
					footerNodataImage
							.setImageResource(R.drawable.profile_nodata_snap);

				} else {
					footerNodataText.setText(R.string.profile_nodata_brand);
					footerNodataImage
							.setImageResource(R.drawable.profile_nodata_brand);
				}

				break;

			case 10:
				// The object is the page list from the photo runnable, appended as rows. The
				// adapter is rebound to listData only while the photo tab is shown; the notify
				// runs either way.
				if (msg.obj != null)
					deliveryImageData((List<SnapItem>) msg.obj);
				if (selected == 1)
					profileAdapter.setListData(listData, runnable);
				profileAdapter.notifyDataSetChanged();
				break;
			case 11:
				Toast.makeText(OtherProfileActivity.this, "上传失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 12:
				userImage.setImageResource(R.drawable.user_image_noimage);
				break;

			case 13:
				imageLoader.displayImage(ConstantValue.snapUser.getBgPicUrl(),
						coverImage);
				break;
			case 14:
				Toast.makeText(OtherProfileActivity.this, "用户不存在",
						Toast.LENGTH_SHORT).show();
				break;
			case 15:
				Toast.makeText(OtherProfileActivity.this, "网络不可用，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			case 16:
				// Unlike code 10 this carries no object, so it reads the snapLabelDetail field and
				// rebinds the adapter to the label rows.
				if (snapLabelDetail != null)
					deliveryLabelData(snapLabelDetail);
				profileAdapter.setListData(listData2, runnable_label);
				profileAdapter.notifyDataSetChanged();
				break;

			}

		}
	};

	/**
	 * Follows the shown user with the signed-in user's id and signature. The button has already
	 * flipped, so on failure the flag is set back and the header is redrawn.
	 */
	private Runnable runnable_submit = new Runnable() {

		@Override
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client client = snapclient
						.open(OtherProfileActivity.this);
				client.doAttentionS(ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), userId);
			} catch (Exception e) {
				e.printStackTrace();
				// Posted to the handler because setUserData touches views and this runs on a
				// worker thread.
				myHandler.post(new Runnable() {
					public void run() {
						snapUser.isMyAttention = false;
						setUserData();
					}
				});
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
		}
	};

	/**
	 * Unfollow counterpart of runnable_submit. A failed request sets isMyAttention back to true.
	 */
	private Runnable runnable_cancle = new Runnable() {

		@Override
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client client = snapclient
						.open(OtherProfileActivity.this);
				client.disAttentionS(ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), userId);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.post(new Runnable() {
					public void run() {
						snapUser.isMyAttention = true;
						setUserData();
					}
				});
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
		}
	};

	/**
	 * Loads the profile header. For the signed-in user it refreshes ConstantValue.snapUser and
	 * userId and leaves the snapUser field null. For a lookup by nickname, userId is replaced with the
	 * server's id, so later CareActivity intents and GetDataTask use the real id.
	 */
	private Runnable runnable_user = new Runnable() {

		@Override
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client client = snapclient
						.open(OtherProfileActivity.this);
				if (isMe) {
					ConstantValue.snapUser = client
							.getUserInfoByIdS(ConstantValue.snapUser
									.getUserId());
					userId = ConstantValue.snapUser.getUserId();
				} else {
					if (byName) {
						snapUser = client.getTaUserInfoByNameS(
								ConstantValue.snapUser.getUserId(), name);
						userId = snapUser.getUserId();
					} else {
						snapUser = client.getTaUserInfoByIdS(
								ConstantValue.snapUser.getUserId(), userId);
					}
					System.out.println("snapUser =" + snapUser);
				}
				// An action result of 613 on the looked-up user shows toast 14 and leaves the
				// header unbound. Any other result binds through message 2, including the
				// own-profile path, where snapUser stays null.
				if(snapUser!=null&&snapUser.getActionResult()==613)myHandler.sendEmptyMessage(14);
				else		    myHandler.sendEmptyMessage(2);
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			// Reached after success and after either caught failure, so the client is closed on
			// each of these paths.
			snapclient.close();
		}
	};

	/**
	 * Page size. A full page fills five rows of three, and any page shorter than this is treated
	 * as the last.
	 */
	private static final int ITEM_NUM = 15;
	/**
	 * Fetches the next photo page. The current page is requested and advanced once the call
	 * returns, so after the first call currentPage is 2. That is why "currentPage == 2" with an empty result
	 * means the very first page was empty (state 2, message 9). An empty or short later page falls
	 * through to state 1 and message 8. For example, 7 items on page 1 send message 10 and then
	 * message 8.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Raised before the request and lowered in both catch blocks and again after close.
			isLoading = true;
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client client = snapclient
						.open(OtherProfileActivity.this);

				if (byName) {
					snapItemList = client
							.getItemsThumbByNameByPageS(ConstantValue.snapUser
									.getUserId(), name, ITEM_NUM,
									currentPage);
				} else {
					snapItemList = client.getItemsThumbByHostIdByPageS(
							ConstantValue.snapUser.getUserId(), userId,
							ITEM_NUM, currentPage);
				}
				currentPage++;
				// The list travels as the message object, so the handler appends exactly the items
				// this call returned.
				if (snapItemList.size() > 0)
					myHandler.obtainMessage(10, snapItemList).sendToTarget();
				else if (currentPage == 2) {
					isPhotofinish = 2;
					myHandler.sendEmptyMessage(9);
				}
				// Example: page 1 returns 15 items, so only message 10 is sent and the flag stays
				// 0. Page 2 then returns 0: currentPage becomes 3, not 2, so message 9 is skipped,
				// and the short size sets the flag to 1 and sends message 8.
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
			isLoading = false;
		}
	};

	/**
	 * Label-tab twin of the photo runnable. It keeps its own page counter and flag, so switching
	 * tabs never mixes the two paginations.
	 */
	private Runnable runnable_label = new Runnable() {

		@Override
		public void run() {
			isLoading = true;
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client client = snapclient
						.open(OtherProfileActivity.this);
				if (byName) {
					snapLabelDetail = client
							.getUserAttentionLabelByNameByPageS(ConstantValue.snapUser
									.getUserId(), name, ITEM_NUM,
									currentPage_label);
				} else {
					snapLabelDetail = client.getUserAttentionLabel(
							ConstantValue.snapUser.getUserId(), userId,
							ITEM_NUM, currentPage_label);
				}
				currentPage_label++;

				System.out.println("----snapLabelDetail="+snapLabelDetail);
				
				// Message 16 carries no payload; the handler reads snapLabelDetail, which this
				// thread has just assigned.
				if (snapLabelDetail.size() > 0) {
					myHandler.sendEmptyMessage(16);
				} else if (currentPage_label == 2) {
					isLabelfinish = 2;
					myHandler.sendEmptyMessage(9);
				}

				// Same rules as the photo runnable: an empty first page sets state 2 and message
				// 9, and a short later page sets state 1 and message 8.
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

	// 上传照片
	private Runnable saveUserpicture = new Runnable() {
		@Override
		public void run() {
			// Message 0 opens the blocking progress dialog. Message 1 at the end closes it whether
			// the upload succeeded or not.
			myHandler.sendEmptyMessage(0);

			SnapServiceClient serviceClient = new SnapServiceClient();
			try {
				SnapService.Client client = serviceClient
						.open(OtherProfileActivity.this);
				// Mode 1 sends the cropped image bytes. A non-empty reply is taken as the new
				// avatar URL and saved both in memory and under the "headUrl" preference.
				String status = client.doEditHeadUrlS(
						ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), imageBuffer, 1);
				if (status != null && status.length() > 0) {
					// Raises the fragment's refresh flag so the avatar is reloaded there too.
					ProfileListFragment.isFresh = true;
					ConstantValue.snapUser.setHeadUrl(status);
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putString("headUrl", status);
					edit.commit();
					// The avatar view is filled from the local cropped file rather than from the
					// returned URL.
					DownloadAsync task = new DownloadAsync();
					task.execute(uri);

				} else {
					// A null or empty reply means the server rejected the upload.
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

	// 删除头像
	private Runnable deleteUserPicture = new Runnable() {
		@Override
		public void run() {
			// Calls the same service method with mode 2. goDelete loads imageBuffer from
			// ConstantUtil.path before this thread starts.
			myHandler.sendEmptyMessage(0);
			SnapServiceClient serviceClient = new SnapServiceClient();
			try {
				SnapService.Client client = serviceClient
						.open(OtherProfileActivity.this);
				String status = client.doEditHeadUrlS(
						ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), imageBuffer, 2);
				// On success, the avatar URL is cleared in memory and in the preference, and
				// message 12 restores the default image.
				if (status != null && status.length() > 0) {
					ProfileListFragment.isFresh = true;
					ConstantValue.snapUser.setHeadUrl("");
					SharedPreferences.Editor edit = sharedPreferences.edit();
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

	// 上传封面
	public Runnable coverPicture = new Runnable() {

		@Override
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient serviceClient = new SnapServiceClient();
			try {
				SnapService.Client client = serviceClient
						.open(OtherProfileActivity.this);
				String status = client.doEditBackground(
						ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), imageBuffer);
				if (!status.equals("")) {
					ConstantValue.snapUser.setBgPicUrl(status);
					// The cover view is filled by decoding the cropped local file held in
					// coverUri.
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

	// 删除封面
	private Runnable coverDeletePicture = new Runnable() {

		@Override
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient serviceClient = new SnapServiceClient();
			try {
				SnapService.Client client = serviceClient
						.open(OtherProfileActivity.this);
				String status = client.doDeleteBackGround(
						ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature());
				if (!status.equals("")) {
					ConstantValue.snapUser.setBgPicUrl(status);
					myHandler.sendEmptyMessage(13);
				} else {
					myHandler.sendEmptyMessage(11);
				}
			}catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			}catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			myHandler.sendEmptyMessage(1);
			serviceClient.close();

		}

	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("localTempImageFileName", localTempImageFileName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("------推送入口");
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey("localTempImageFileName")) {
			localTempImageFileName = savedInstanceState.getString("localTempImageFileName");
		}
		setContentView(R.layout.profile_other);

		// Screen size is cached globally the first time. Cover height and the cover decode size
		// depend on it.
		if (ConstantValue.screenWidth == 0 || ConstantValue.screenHeight == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			ConstantValue.screenWidth = dm.widthPixels;
			ConstantValue.screenHeight = dm.heightPixels;
			ConstantValue.screenDensity = dm.density;
		}

		sharedPreferences = super.getSharedPreferences("fbbPreference",
				Context.MODE_PRIVATE);
		intent = getIntent();
		name = intent.getStringExtra("name");
		userId = intent.getLongExtra("userId", 0);

		from = intent.getStringExtra("from");

		// By name, the profile is "mine" when the name equals the signed-in nickname. By id it is
		// mine when the id matches. A missing userId extra reads as 0.
		if (name != null) {
			byName = true;
			if (name.equals(ConstantValue.snapUser.getNickName()))
				isMe = true;
			else
				isMe = false;
		} else {
			byName = false;
			if (userId == ConstantValue.snapUser.getUserId())
				isMe = true;
			else
				isMe = false;
		}

		init();


		listData = new ArrayList<HashMap<String, String>>();
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		listView = ((ListView) mRefreshListView.getRefreshableView());
	   listView.setBackgroundResource(R.color.tl_bg);
		listView.setDividerHeight(0);
		listView.setVerticalScrollBarEnabled(false);
		// The header and footer must be added before setAdapter; on older ListView versions,
		// adding them afterwards throws.
		if (isMe)
			listView.addHeaderView(getMyHeadView());
        else {
        	listView.addHeaderView(getHeadView());
        }
		foot = getFooterView();
		listView.addFooterView(foot);

		// The photo runnable goes to the adapter together with the rows. setListData later swaps
		// both as a pair when the tab changes.
		profileAdapter = new BrandAdapter(this, listData, listView, runnable);
		listView.setAdapter(profileAdapter);

		mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				GetDataTask task = new GetDataTask();
				task.execute();
			}
		});
		
		// The two threads run independently, so the header and the first photo page can arrive in
		// either order.
		new Thread(runnable_user).start();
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
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("------推送出口");
	}

	/**
	 * Wires the action bar: settings and the picture entry go through onClick, the home icon is
	 * hidden, and a back arrow and title are shown.
	 */
	private void init() {
		setting = (ImageView) findViewById(R.actionbar.menu3);
		setting.setOnClickListener(this);
		pictureFactroy = (ImageView) findViewById(R.actionbar.menu1);
		pictureFactroy.setOnClickListener(this);
		ImageView homeImage = (ImageView) findViewById(R.actionbar.homeIcon);
		homeImage.setVisibility(View.GONE);
		ImageView back = (ImageView) findViewById(R.actionbar.backArrow);
		back.setVisibility(View.VISIBLE);
		TextView textView = (TextView) findViewById(R.actionbar.homeText);
		textView.setVisibility(View.VISIBLE);
		textView.setText("我的资料");
		textView.setCompoundDrawables(null, null, null, null);

		RelativeLayout back1 = (RelativeLayout) findViewById(R.actionbar.home);
		back1.setClickable(true);
		back1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When opened from a notification, the home area returns to HomePageActivity with
				// CLEAR_TOP and SINGLE_TOP instead of finishing.
				if (from != null && from.equals("Notification")) {
					Intent intent = new Intent(OtherProfileActivity.this,
							HomePageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else
					finish();
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Same routing as the home area. On the notification path it also calls closeAllActivity
		// before starting the home screen.
		if (from != null && from.equals("Notification")) {
			Intent intent = new Intent(OtherProfileActivity.this,
					HomePageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			AppApplication.getInstance().closeAllActivity();
			startActivity(intent);
		} else
			finish();

	}

	/**
	 * Builds the header for another user's profile. Only this layout binds the friends count,
	 * follow button, private message button and read-more views. loginInfoLayout and
	 * profileEditBtn stay unbound, and setMyData is reached only when isMe is true.
	 */
	public View getHeadView() {

		View view = getLayoutInflater().inflate(
				R.layout.profile_otherpage, null);
		coverImage = (ImageView) view.findViewById(R.profile.coverImage);

		// Cover height comes from Tool.getHeight and the cached screen width, so the metrics set
		// in onCreate must already be there.
		int height = Tool.getHeight(3, ConstantValue.screenWidth);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverImage
				.getLayoutParams();
		layoutParams.height = height;
		coverImage.setLayoutParams(layoutParams);
		// Another user's cover is not clickable, so it cannot open the cover dialogs.
		coverImage.setClickable(false);

		userImage = (ImageView) view.findViewById(R.profile.userImage);
		userImage.setImageResource(R.drawable.user_image_noimage);
		userImageSelect = (ImageView) view
				.findViewById(R.profile.userImageSelect);
		userImageSelect.setClickable(true);
		userImageSelect.setOnClickListener(this);
		userName = (TextView) view.findViewById(R.profile.userName);
		otherBtn = (ImageView) view.findViewById(R.profile.otherBtn);
		otherBtn.setVisibility(View.GONE);

		followCareLayout = (LinearLayout) view
				.findViewById(R.profile.followCareLayout);
		followCareLayout.setOnClickListener(this);
		friendsLayout = (LinearLayout) view
				.findViewById(R.profile.friendsLayout);
		friendsLayout.setOnClickListener(this);
		followerCareLayout = (LinearLayout) view
				.findViewById(R.profile.followerCareLayout);
		followerCareLayout.setOnClickListener(this);
		snapCareLayout = (LinearLayout) view
				.findViewById(R.profile.snapCareLayout);
		snapCareLayout.setOnClickListener(this);

		followCare = (TextView) view.findViewById(R.profile.followCare);
		followerCare = (TextView) view.findViewById(R.profile.followerCare);
		friends = (TextView) view.findViewById(R.profile.friends);
		snapCare = (TextView) view.findViewById(R.profile.snapCare);
		followBtn = (TextView) view.findViewById(R.profile.followBtn);
		userProfileText = (TextView) view
				.findViewById(R.profile.userProfileText);
		userProfileTextHide = (View) view
				.findViewById(R.profile.userProfileTextHide);
		userProfileTextParent = (RelativeLayout) view
				.findViewById(R.profile.userProfileTextParent);
		readMore = (RelativeLayout) view.findViewById(R.profile.readMore);
		readMore.setClickable(true);

		profilefoot = (RelativeLayout) view.findViewById(R.profile.profilefoot);
		footerNodataImage = (ImageView) view
				.findViewById(R.profile.footerNodataImage);
		footerNodataText = (TextView) view
				.findViewById(R.profile.footerNodataText);
		// The placeholder stays hidden until message 9, or a tab switch, finds an empty list.
		profilefoot.setVisibility(View.GONE);

		privateBtn = (Button) view.findViewById(R.profile.privateBtn);

		score = (TextView) view.findViewById(R.profile.score);
		scoreLay = (LinearLayout) view.findViewById(R.profile.scoreLay);

		allSnapTab = (LinearLayout) view.findViewById(R.profile.allSnapTab);
		allSnapTab.setOnClickListener(this);
		labelTab = (LinearLayout) view.findViewById(R.profile.labelTab);
		labelTab.setOnClickListener(this);
		allSnapArrow = (ImageView) view.findViewById(R.profile.allSnapArrow);
		labelArrow = (ImageView) view.findViewById(R.profile.labelArrow);
		// Matches the initial selected value of 1: the photo arrow shows and the label arrow is
		// hidden.
		labelArrow.setVisibility(View.INVISIBLE);
		return view;
	}

	/**
	 * Builds the own-profile header. The cover is clickable to change it, and loginInfoLayout and
	 * profileEditBtn are bound here. The friends count, follow button and read-more views are not.
	 */
	public View getMyHeadView() {

		View view = getLayoutInflater().inflate(R.layout.profile_mypage, null);

		coverImage = (ImageView) view.findViewById(R.profile.coverImage);

		int height = Tool.getHeight(3, ConstantValue.screenWidth);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverImage
				.getLayoutParams();
		layoutParams.height = height;
		coverImage.setLayoutParams(layoutParams);
		coverImage.setClickable(true);

		loginInfoLayout = (LinearLayout) view
				.findViewById(R.profile.loginInfoLayout);
		userImage = (ImageView) view.findViewById(R.profile.userImage);
		userImage.setImageResource(R.drawable.user_image_noimage);
		userImageSelect = (ImageView) view
				.findViewById(R.profile.userImageSelect);
		userImageSelect.setClickable(true);
		userImageSelect.setOnClickListener(this);
		coverImage.setOnClickListener(this);
		userName = (TextView) view.findViewById(R.profile.userName);
		otherBtn = (ImageView) view.findViewById(R.profile.otherBtn);
		followCareLayout = (LinearLayout) view
				.findViewById(R.profile.followCareLayout);
		followCareLayout.setOnClickListener(this);
		followerCareLayout = (LinearLayout) view
				.findViewById(R.profile.followerCareLayout);
		followerCareLayout.setOnClickListener(this);
		snapCareLayout = (LinearLayout) view
				.findViewById(R.profile.snapCareLayout);
		snapCareLayout.setOnClickListener(this);

		followCare = (TextView) view.findViewById(R.profile.followCare);
		followerCare = (TextView) view.findViewById(R.profile.followerCare);
		snapCare = (TextView) view.findViewById(R.profile.snapCare);
		profileEditBtn = (TextView) view.findViewById(R.profile.profileEditBtn);

		userProfileText = (TextView) view
				.findViewById(R.profile.userProfileText);

		profilefoot = (RelativeLayout) view.findViewById(R.profile.profilefoot);
		footerNodataImage = (ImageView) view.findViewById(R.profile.footerNodataImage);
		footerNodataText = (TextView) view.findViewById(R.profile.footerNodataText);
		profilefoot.setVisibility(View.GONE);

		score = (TextView) view.findViewById(R.profile.score);
		scoreLay = (LinearLayout) view.findViewById(R.profile.scoreLay);

		allSnapTab = (LinearLayout) view.findViewById(R.profile.allSnapTab);
		allSnapTab.setOnClickListener(this);
		labelTab = (LinearLayout) view.findViewById(R.profile.labelTab);
		labelTab.setOnClickListener(this);
		allSnapArrow = (ImageView) view.findViewById(R.profile.allSnapArrow);
		labelArrow = (ImageView) view.findViewById(R.profile.labelArrow);
		labelArrow.setVisibility(View.INVISIBLE);
		return view;
	}

	/**
	 * One footer holding a spinner and an end image. It is reused by both tabs and removed or
	 * re-added by doPhoto and doLabel.
	 */
	private View getFooterView() {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View footLayout = mInflater.inflate(R.layout.snap_list_footer, null);
		pageEnd = (ImageView) footLayout.findViewById(R.id.pageEnd);
		pageFooterLoad = (ProgressBar) footLayout
				.findViewById(R.id.pageFooterLoad);
		footLayout.setClickable(false);

		return footLayout;
	}

	/**
	 * Binds the header from the snapUser field on the main thread. Callers are message 2, the
	 * follow buttons, the failure revert in the follow runnables, and GetDataTask.
	 */
	public void setUserData() {

		userName.setText(snapUser.getNickName());
		followCare.setText(snapUser.getAttentionCount());
		followerCare.setText(snapUser.getFansCount());
		friends.setText(""+snapUser.getFriendCount());
		snapCare.setText(snapUser.getPicCount());

		privateBtn.setVisibility(View.VISIBLE);
		privateBtn.setOnClickListener(this);
		score.setText("" + snapUser.getScore());
		// A null URL skips the load and leaves the default avatar or cover in place.
		if (snapUser.getHeadUrl() != null) {
			imageLoader.displayImage(snapUser.getHeadUrl(), userImage,imageLoadListener);
		}
		if (snapUser.getBgPicUrl() != null) {
			imageLoader.displayImage(snapUser.getBgPicUrl(), coverImage,listener_cover);
		}
		// Rebinding the listener on each call keeps the button's action in step with the flag
		// drawn on it.
		followBtn.setClickable(true);
		followBtn.setOnClickListener(this);
		// Following and unfollowing are optimistic. The request thread is started, the flag is
		// flipped, and setUserData runs again to restyle the button and rebind its listener. The
		// server reply is not checked; a failed request sets the flag back.
		if (snapUser.isMyAttention) {
			followBtn.setBackgroundResource(R.drawable.unfollow_btn_bg);
			followBtn.setText("取消关注");
			followBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!NetWorkUtil.isConnect(OtherProfileActivity.this))
						Toast.makeText(OtherProfileActivity.this, "网络不可用，请检查网络",
								Toast.LENGTH_SHORT).show();
					else {
						new Thread(runnable_cancle).start();
						snapUser.isMyAttention = false;
						setUserData();
					}

				}
			});
		} else {
			followBtn.setBackgroundResource(R.drawable.follow_btn_bg);
			followBtn.setText("关注");
			followBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!NetWorkUtil.isConnect(OtherProfileActivity.this))
						Toast.makeText(OtherProfileActivity.this, "网络不可用，请检查网络",
								Toast.LENGTH_SHORT).show();
					else {
						new Thread(runnable_submit).start();
						snapUser.isMyAttention = true;
						setUserData();
					}
				}
			});

		}

		if (snapUser.getPersonalSign() != null
				&& snapUser.getPersonalSign().length() > 0) {
			userProfileText.setText(snapUser.getPersonalSign());
			// The background step does nothing. onPostExecute runs on the main thread after this
			// call returns, so the text view can be measured with the new text before its height
			// is compared.
			new AsyncTask<Integer, Void, Void>() {

				@Override
				protected Void doInBackground(Integer... params) {
					return null;
				}

				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// The overlay and read-more control appear only when the measured height
					// equals exactly 70dp.
					if (userProfileText.getHeight() == Tool.dp2px(
							OtherProfileActivity.this, 70)) {
						// 先隐藏内容
						userProfileTextHide.setVisibility(View.VISIBLE);
						readMore.setVisibility(View.VISIBLE);
						readMore.setOnClickListener(OtherProfileActivity.this);
					}
				}
			}.execute();

		}
		
		followCareLayout.setClickable(true);
		followerCareLayout.setClickable(true);
		snapCareLayout.setClickable(true);
		

	}

	/**
	 * Binds the own profile from ConstantValue.snapUser. This must only run with the own-profile
	 * header, since loginInfoLayout and profileEditBtn are bound only there.
	 */
	public void setMyData() {

		userName.setText(ConstantValue.snapUser.getNickName());
		followCare.setText(ConstantValue.snapUser.getAttentionCount());
		followerCare.setText(ConstantValue.snapUser.getFansCount());
		snapCare.setText(ConstantValue.snapUser.getPicCount());
		score.setText("" + ConstantValue.snapUser.getScore());

		// The account-setup row shows only when the user has no nominal id. Tapping it opens
		// SettingIdPassDialog, which is given myHandler.
		if (ConstantValue.snapUser.getNominalId() != null)
			loginInfoLayout.setVisibility(View.GONE);
		else {
			loginInfoLayout.setVisibility(View.VISIBLE);
			loginInfoLayout.setClickable(true);
			loginInfoLayout.setOnClickListener(this);
		}

		if (ConstantValue.snapUser.getHeadUrl() != null) {
			imageLoader.displayImage(ConstantValue.snapUser.getHeadUrl(),
					userImage,imageLoadListener);
		}
		if (ConstantValue.snapUser.getBgPicUrl() != null) {
			imageLoader.displayImage(ConstantValue.snapUser.getBgPicUrl(),coverImage,listener_cover);
		}
		// With a signature, the text and the other edit button are shown. Without one, an edit
		// prompt takes the text's place.
		if (ConstantValue.snapUser.getPersonalSign() != null
				&& ConstantValue.snapUser.getPersonalSign().length() > 0) {
			profileEditBtn.setVisibility(View.GONE);
			userProfileText.setVisibility(View.VISIBLE);
			userProfileText.setText("个人签名："
					+ ConstantValue.snapUser.getPersonalSign());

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

		

		followCareLayout.setClickable(true);
		followerCareLayout.setClickable(true);
		snapCareLayout.setClickable(true);
	}

	/**
	 * Appends photos as rows of three. Position i starts at 1, and i % 3 picks cell 1, 2 or 3. A
	 * row is closed when cell 3 is filled, or at the last item when the count is not a multiple of
	 * 3. Example: 7 items give rows (1,2,3), (4,5,6) and (7); the last row has only "1" keys. An
	 * empty list adds nothing.
	 */
	private void deliveryImageData(List<SnapItem> snapItemList) {

		hashmap = new HashMap<String, String>();

		for (int i = 1; i <= snapItemList.size(); i++) {
			SnapItem item = snapItemList.get(i - 1);
			switch (i % 3) {
			case 1:
				// Values are stringified by concatenation, so a null field is stored as the text
				// "null" rather than left out.
				hashmap.put("itemId1", item.getItemId() + "");
				hashmap.put("url1", item.getPicUrl() + "");
				hashmap.put("comment1", item.getCommentCount() + "");
				hashmap.put("recommend1", item.getRecommendCount() + "");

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
				if (snapItemList.size() % 3 == 2 && i == snapItemList.size()) {
					listData.add(hashmap);
					hashmap = new HashMap<String, String>();
				}
				break;
			case 0:
				hashmap.put("itemId3", item.getItemId() + "");
				hashmap.put("url3", item.getPicUrl() + "");
				hashmap.put("comment3", item.getCommentCount() + "");
				hashmap.put("recommend3", item.getRecommendCount() + "");
				listData.add(hashmap);
				hashmap = new HashMap<String, String>();
				break;

			}

		}
	}

	/**
	 * Label version of deliveryImageData, writing to listData2 and adding brandId and name keys.
	 * Both callers pass the snapLabelDetail field itself.
	 */
	private void deliveryLabelData(List<SnapLabelDetail> snapItemList) {

		hashmap = new HashMap<String, String>();

		for (int i = 1; i <= snapItemList.size(); i++) {
			SnapLabelDetail item = snapLabelDetail.get(i - 1);
			switch (i % 3) {
			case 1:
				hashmap.put("brandId1", item.getLabelid() + "");
				hashmap.put("url1", item.getLogo() + "");
				hashmap.put("comment1", item.getFanscount() + "");
				hashmap.put("recommend1", item.getItemcount() + "");
				hashmap.put("name1", item.getLablename() + "");

				// Closes a final partial row. Example: 5 labels give a full row (1,2,3) and a row
				// holding cells 1 and 2.
				if (snapItemList.size() % 3 == 1 && i == snapItemList.size()) {
					listData2.add(hashmap);
					hashmap = new HashMap<String, String>();
				}
				break;
			case 2:
				hashmap.put("brandId2", item.getLabelid() + "");
				hashmap.put("url2", item.getLogo() + "");
				hashmap.put("comment2", item.getFanscount() + "");
				hashmap.put("recommend2", item.getItemcount() + "");
				hashmap.put("name2", item.getLablename() + "");
				if (snapItemList.size() % 3 == 2 && i == snapItemList.size()) {
					listData2.add(hashmap);
					hashmap = new HashMap<String, String>();
				}
				break;
			case 0:
				hashmap.put("brandId3", item.getLabelid() + "");
				hashmap.put("url3", item.getLogo() + "");
				hashmap.put("comment3", item.getFanscount() + "");
				hashmap.put("recommend3", item.getItemcount() + "");
				hashmap.put("name3", item.getLablename() + "");
				listData2.add(hashmap);
				hashmap = new HashMap<String, String>();
				break;

			}

		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id. Several cases assume views that exist in only one of the two
		// header layouts.
		switch (v.getId()) {
		case R.actionbar.menu3:
		    intent = new Intent(OtherProfileActivity.this,SettingActivity.class);
		    startActivity(intent);
			break;
		case R.actionbar.menu1:
		   intent = new Intent(OtherProfileActivity.this,PictureFactroyEnterActivity.class);
		   startActivity(intent);
			break;
		case R.profile.loginInfoLayout:
			SettingIdPassDialog setting = new SettingIdPassDialog(OtherProfileActivity.this, R.style.myDialogTheme, myHandler);
		    setting.show();
			break;
		case R.profile.profileEditBtn:
			intent = new Intent(OtherProfileActivity.this, SettingProfileActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.profile.allSnapTab:
			doPhoto();
			break;
			
		case R.profile.readMore:
			// Expanding is one-way: the parent wraps its content and the overlay and control are
			// hidden for the rest of the activity's life.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) userProfileTextParent.getLayoutParams();
			layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			userProfileTextParent.setLayoutParams(layoutParams);
			userProfileTextHide.setVisibility(View.INVISIBLE);
			readMore.setVisibility(View.GONE);
			break;
		   case R.profile.coverImage:
			// Takes the URL part from the last "/" (included) up to the last "." and uses its
			// length to choose a dialog. Example: ".../abc.jpg" gives "/abc", length 4, which
			// opens the dialog without a delete action.
			int max = ConstantValue.snapUser.getBgPicUrl().lastIndexOf("/");
			int dot = ConstantValue.snapUser.getBgPicUrl().lastIndexOf(".");
			String picId= ConstantValue.snapUser.getBgPicUrl().substring(max, dot);
			if (picId.length()>8) {
				coverPictureDialog();
			}else {
				coverPictureDialogNodata();	
		   }
			break;
		case R.profile.userImageSelect:
			// The own avatar opens the change dialog. Another user's avatar opens a full-size
			// view, and only when a head URL is known.
			if(isMe) setDilog();
			else {
			     String path = snapUser != null ? snapUser.getHeadUrl() : null;
			     if (path != null) {
			     	BigImageDialog mBigImageDialog = new BigImageDialog(this, R.style.myDialogTheme3, path, userImage);
			     	mBigImageDialog.setCanceledOnTouchOutside(true);
			     	mBigImageDialog.setCancelable(true);
			     	mBigImageDialog.setIsHead(true);
			     	mBigImageDialog.show();
			     }
			}
			break;
		case R.profile.otherBtn:
			intent = new Intent(OtherProfileActivity.this, SettingProfileActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.profile.followCareLayout:
			// CareActivity receives a type (1 here, 2 and 3 for the other two counters) plus
			// userId, which by now holds the server id even for a lookup by name.
			intent = new Intent(this, CareActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("userId", userId);
			startActivity(intent);
			break;
		case R.profile.followerCareLayout:
			intent = new Intent(this, CareActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("userId", userId);
			startActivity(intent);
			break;
		case R.profile.snapCareLayout:
			intent = new Intent(this, AlbumActivity.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
			break;
		case R.profile.privateBtn:
			// This listener is set only in setUserData, so snapUser is non-null whenever this case
			// runs.
			intent = new Intent(this, PrivateLetterActivity.class);
			intent.putExtra("userId", snapUser.getUserId());
			intent.putExtra("userName", snapUser.getNickName());
			startActivity(intent);
			break;
		case R.profile.labelTab:
			doLabel();
			break;
		case R.profile.friendsLayout:
			intent = new Intent(this, CareActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("userId", userId);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	/**
	 * Switches to the label tab. The first visit creates listData2, binds it empty and starts page
	 * 1 on a thread; later visits only rebind. The footer is then set from isLabelfinish.
	 */
	private void doLabel() {
		selected = 2;
		allSnapArrow.setVisibility(View.INVISIBLE);
		labelArrow.setVisibility(View.VISIBLE);

		
		if (listData2 == null) {
			listData2 = new ArrayList<HashMap<String, String>>();
			profileAdapter.setListData(listData2,runnable_label);
			profileAdapter.notifyDataSetChanged();
			new Thread(runnable_label).start();
		} else {
			profileAdapter.setListData(listData2,runnable_label);
			profileAdapter.notifyDataSetChanged();

		}
		
		if (isLabelfinish == 1) {
			// The footer may have been removed by the other tab's empty state. The count check
			// re-adds it and never adds it twice.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(foot);
			}
			pageEnd.setVisibility(ImageView.VISIBLE);
			pageFooterLoad.setVisibility(ProgressBar.INVISIBLE);
			profilefoot.setVisibility(View.GONE);
		} else {
			if (isLabelfinish == 0) {
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(foot);
				}

				pageEnd.setVisibility(ImageView.INVISIBLE);
				pageFooterLoad.setVisibility(ProgressBar.VISIBLE);
				profilefoot.setVisibility(View.GONE);
			} else {
				// State 2: no labels at all, so the footer goes and the placeholder shows.
				listView.removeFooterView(foot);
				profilefoot.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Switches back to the photo tab. No fetch is started because photo page 1 is always requested
	 * in onCreate.
	 */
	private void doPhoto() {
		selected = 1;
		allSnapArrow.setVisibility(View.VISIBLE);
		labelArrow.setVisibility(View.INVISIBLE);
		profileAdapter.setListData(listData,runnable);
		profileAdapter.notifyDataSetChanged();

		if (isPhotofinish == 1) {
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(foot);
			}
			pageEnd.setVisibility(ImageView.VISIBLE);
			pageFooterLoad.setVisibility(ProgressBar.INVISIBLE);
			profilefoot.setVisibility(View.GONE);
		} else {
			if (isPhotofinish == 0) {
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(foot);
				}

				pageEnd.setVisibility(ImageView.INVISIBLE);
				pageFooterLoad.setVisibility(ProgressBar.VISIBLE);
				profilefoot.setVisibility(View.GONE);
			} else {
				listView.removeFooterView(foot);
				profilefoot.setVisibility(View.VISIBLE);

			}
		}
	}

	// 切换头像
	public void setDilog() {
		UserPictureDialog userPictureDialog = new UserPictureDialog(this,
				R.style.myDialogTheme2) {

			@Override
			public void goDelete() {
				super.goDelete();

				try {
					FileInputStream fis = new FileInputStream(
							ConstantUtil.path);
					FileChannel fc = fis.getChannel();
					// The buffer is sized to the file length, and flip moves the position back to
					// 0 so the service reads the bytes from the start.
					imageBuffer = ByteBuffer.allocate((int) fc.size());
					fc.read(imageBuffer);
					imageBuffer.flip();
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				new Thread(deleteUserPicture).start();
			}

			@Override
			public void goChange() {
				super.goChange();
				userPictureDialog();
			}

		};

		userPictureDialog.show();
	}

	/**
	 * Source picker for the avatar. Gallery and camera results each come back under their own
	 * request code.
	 */
	private void userPictureDialog() {
		CommentPictureDialog commentPictureDialog = new CommentPictureDialog(
				this, R.style.myDialogTheme2) {
			@Override
			public void goGallery() {
				super.goGallery();

				intent = new Intent();

				// The intent is the same on every version. Only the request code differs, so the
				// result on API 19+ can be resolved as a document URI.
				if (Build.VERSION.SDK_INT < 19) {
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, FLAG_CHOOSE_IMG);
				} else {
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, FLAG_CHOOSE_IMG_KITKAT);
				}

			}

			@Override
			public void goCamera() {
				super.goCamera();
				/*
				 * 直接使用相机进行编辑 必须判断储存卡是否存在。
				 */
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					try {

						localTempImageFileName = "";
						// The file name is the current time in milliseconds plus ".png". It is
						// stored in the static field so the result can find the file.
						localTempImageFileName = String.valueOf((new Date())
								.getTime())
								+ ".png";

						// 目录
						File filePath = ConstantValue.FILE_PIC_SCREENSHOT;
						if (!filePath.exists()) {
							filePath.mkdirs();
						}

						intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);

						File f = new File(filePath, localTempImageFileName);
						Uri u = Uri.fromFile(f);
						intent.putExtra("orientation", 0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
						startActivityForResult(intent, FLAG_CHOOSE_PHONE);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		};
		commentPictureDialog.show();
	}

	/**
	 * Cover picker with a delete action, used when the cover URL passes the length test in
	 * onClick. Results come back under the cover request codes.
	 */
	private void coverPictureDialog() {
		CoverImageDialog coverImageDialog = new CoverImageDialog(this,
				R.style.myDialogTheme2) {
			@Override
			public void goGallery() {
				super.goGallery();

				intent = new Intent();

				if (Build.VERSION.SDK_INT < 19) {
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, FLAG_COVER_CHOOSE_IMG);
				} else {
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent,
							FLAG_COVER_CHOOSE_IMG_KITKAT);
				}

			}

			@Override
			public void doDelete() {
				super.doDelete();
				new Thread(coverDeletePicture).start();
			}

			@Override
			public void goCamera() {
				super.goCamera();
				/*
				 * 直接使用相机进行编辑 必须判断储存卡是否存在。
				 */
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					try {

						localTempImageFileName = "";
						localTempImageFileName = String.valueOf((new Date())
								.getTime())
								+ ".png";

						// 目录
						File filePath = ConstantValue.FILE_PIC_SCREENSHOT;
						if (!filePath.exists()) {
							filePath.mkdirs();
						}

						intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);

						File f = new File(filePath, localTempImageFileName);
						Uri u = Uri.fromFile(f);
						intent.putExtra("orientation", 0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
						startActivityForResult(intent,
								FLAG_CHOOSE_COVER_PHONE);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		};
		coverImageDialog.show();
	}
	
	/**
	 * Cover picker without delete, built on the avatar's dialog type but using the cover request
	 * codes.
	 */
	private void coverPictureDialogNodata() {
		CommentPictureDialog commentPictureDialog = new CommentPictureDialog(
				this, R.style.myDialogTheme2) {
			@Override
			public void goGallery() {
				super.goGallery();

				intent = new Intent();

				if (Build.VERSION.SDK_INT < 19) {
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, FLAG_COVER_CHOOSE_IMG);
				} else {
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent,
							FLAG_COVER_CHOOSE_IMG_KITKAT);
				}

			}

			@Override
			public void goCamera() {
				super.goCamera();
				/*
				 * 直接使用相机进行编辑 必须判断储存卡是否存在。
				 */
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					try {

						localTempImageFileName = "";
						localTempImageFileName = String.valueOf((new Date())
								.getTime())
								+ ".png";

						// 目录
						File filePath = ConstantValue.FILE_PIC_SCREENSHOT;
						if (!filePath.exists()) {
							filePath.mkdirs();
						}

						intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);

						File f = new File(filePath, localTempImageFileName);
						Uri u = Uri.fromFile(f);
						intent.putExtra("orientation", 0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
						startActivityForResult(intent,
								FLAG_CHOOSE_COVER_PHONE);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		};
		commentPictureDialog.show();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Every pick path hands a file path to CropImageActivity. The crop result returns under
		// ACTION_REQUEST_FEATHER for the avatar or ACTION_REQUEST_COVER_FEATHER for the cover. The
		// "from" values are kept as spelled.
		if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
			Uri uri = imageReturnedIntent.getData();
			if (uri != null) {

				// A URI with an authority is resolved through the media provider's DATA column. A
				// missing cursor, an empty cursor or an absent column shows a toast and stops. A
				// URI without an authority only shows the toast.
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = getContentResolver().query(uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
						if (cursor != null)
							cursor.close();
						Toast.makeText(OtherProfileActivity.this, "图片没找到",Toast.LENGTH_SHORT).show();
						return;
					}
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
					Intent intent = new Intent(this, CropImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					bundle.putString("from", "ProfleListFragment");
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTION_REQUEST_FEATHER);
					return;
				}
				Toast.makeText(OtherProfileActivity.this, "图片没找到", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == FLAG_CHOOSE_IMG_KITKAT
				&& resultCode == RESULT_OK) {

			Uri uri = imageReturnedIntent.getData();
			if (uri != null) {
				// On API 19+, document URIs are resolved through
				// PictureFactroyEnterActivity.getPath, and the URI is also passed to the crop
				// screen.
				if (DocumentsContract.isDocumentUri(getBaseContext(), uri)) {
					String img_path_kitkat = PictureFactroyEnterActivity.getPath(
							getBaseContext(), uri);
					System.out
							.println("ProfleListFragment img_path_kitkat : "
									+ img_path_kitkat);
					Intent intent = new Intent(this, CropImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", img_path_kitkat);
					bundle.putString("from", "ProfleListFragment");	
					bundle.putParcelable("uri", uri);
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTION_REQUEST_FEATHER);
				} else {
					if (!TextUtils.isEmpty(uri.getAuthority())) {

						Cursor cursor = getContentResolver().query(
								uri,
								new String[] { MediaStore.Images.Media.DATA },
								null, null, null);
						if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
							if (cursor != null)
								cursor.close();
							Toast.makeText(OtherProfileActivity.this, "图片没找到",
									Toast.LENGTH_SHORT).show();
							return;
						}
						String path = cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
						Intent intent = new Intent(this, CropImageActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("path", path);
						bundle.putString("from", "ProfleListFragment");
						intent.putExtras(bundle);
						startActivityForResult(intent, ACTION_REQUEST_FEATHER);
						return;
					}
					Toast.makeText(OtherProfileActivity.this, "图片没找到", Toast.LENGTH_SHORT).show();
				}
			}

		} else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK) {

			// Rebuilds the capture path from the saved file name, which relies on the camera
			// having written the photo there.
			File f = new File(ConstantValue.FILE_PIC_SCREENSHOT, localTempImageFileName);
			Uri u = Uri.fromFile(f);

			Intent intent = new Intent(this, CropImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("path", u.getPath());
			bundle.putString("from", "ProfleListFragment");
			intent.putExtras(bundle);
			startActivityForResult(intent, ACTION_REQUEST_FEATHER);

		} else if (requestCode == ACTION_REQUEST_FEATHER
				&& resultCode == RESULT_OK) {

			Intent t = imageReturnedIntent;
			// The crop screen returns the result file as a "uri" extra. It is kept in the field
			// for DownloadAsync, and its path is read here.
			uri = (Uri) t.getExtras().getParcelable("uri");
			pathOne = uri.getPath();
			updateMedia(pathOne);
			FeatherActivity.bitmapClear();
			// The file is read on the main thread. The upload thread starts only after imageBuffer
			// holds the whole image.
			try {
				FileInputStream fis = new FileInputStream(pathOne);
				FileChannel fc = fis.getChannel();
				imageBuffer = ByteBuffer.allocate((int) fc.size());
				fc.read(imageBuffer);
				imageBuffer.flip();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			new Thread(saveUserpicture).start();
		}

		else if (requestCode == FLAG_COVER_CHOOSE_IMG && resultCode == RESULT_OK) {
			Uri uri = imageReturnedIntent.getData();
			if (uri != null) {

				if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = getContentResolver().query(uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
						if (cursor != null)
							cursor.close();
						Toast.makeText(OtherProfileActivity.this, "图片没找到",Toast.LENGTH_SHORT)
								.show();
						return;
					}
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
					Intent intent = new Intent(this, CropImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					bundle.putString("from", "ProfleListFragmentOne");
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTION_REQUEST_COVER_FEATHER);
					return;
				}
				Toast.makeText(OtherProfileActivity.this, "图片没找到",Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == FLAG_COVER_CHOOSE_IMG_KITKAT&& resultCode == RESULT_OK) {

			Uri uri = imageReturnedIntent.getData();
			if (uri != null) {

				if (DocumentsContract.isDocumentUri(getBaseContext(), uri)) {
					String img_path_kitkat = PictureFactroyEnterActivity.getPath(
							getBaseContext(), uri);
					System.out.println("ProfleListFragmentOne img_path_kitkat : "+ img_path_kitkat);
					Intent intent = new Intent(this, CropImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", img_path_kitkat);
					bundle.putString("from", "ProfleListFragmentOne");
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTION_REQUEST_COVER_FEATHER);
				} else if (!TextUtils.isEmpty(uri.getAuthority())) {

					Cursor cursor = getContentResolver().query(uri,new String[] { MediaStore.Images.Media.DATA },null, null, null);
					if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
						if (cursor != null)
							cursor.close();
						Toast.makeText(OtherProfileActivity.this, "图片没找到",Toast.LENGTH_SHORT).show();
						return;
					}
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();

					Intent intent = new Intent(this, CropImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					bundle.putString("from", "ProfleListFragmentOne");
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTION_REQUEST_COVER_FEATHER);
					return;
				}
				Toast.makeText(OtherProfileActivity.this, "图片没找到",Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == FLAG_CHOOSE_COVER_PHONE
				&& resultCode == RESULT_OK) {

			File f = new File(ConstantValue.FILE_PIC_SCREENSHOT,
					localTempImageFileName);
			Uri u = Uri.fromFile(f);

			Intent intent = new Intent(this, CropImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("path", u.getPath());
			bundle.putString("from", "ProfleListFragmentOne");

			intent.putExtras(bundle);
			startActivityForResult(intent, ACTION_REQUEST_COVER_FEATHER);

		} else if (requestCode == ACTION_REQUEST_COVER_FEATHER&& resultCode == RESULT_OK) {
			Intent t = imageReturnedIntent;
			coverUri = (Uri) t.getExtras().getParcelable("uri");
			// This local shadows the pathOne field, so the cover path never overwrites the avatar
			// path.
			String pathOne = coverUri.getPath();
			updateMedia(pathOne);
			FeatherActivity.bitmapClear();
			try {
				FileInputStream fis = new FileInputStream(pathOne);
				FileChannel fc = fis.getChannel();
				imageBuffer = ByteBuffer.allocate((int) fc.size());
				fc.read(imageBuffer);
				imageBuffer.flip();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			new Thread(coverPicture).start();

		}
	}

	/**
	 * Asks the media scanner to index the new file, without a completion callback.
	 */
	private void updateMedia(String filepath) {
		MediaScannerConnection.scanFile(this, new String[] { filepath },
				null, null);
	}

	/**
	 * Decodes the cropped avatar from its local URI at the avatar view's current size, then rounds
	 * it. A null result shows a failure toast that includes the URI.
	 */
	class DownloadAsync extends AsyncTask<Uri, Void, Bitmap> implements
			DialogInterface.OnCancelListener {
		private Uri mUri;

		@Override
		protected Bitmap doInBackground(Uri... params) {
			mUri = params[0];

			ImageSizes sizes = new ImageSizes();
			Bitmap result = DecodeUtils.decode(OtherProfileActivity.this, mUri,
					userImage.getWidth(), userImage.getHeight(),
					sizes);

			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			if (result != null) {
				userImage.setPadding(0, 0, 0, 0);
				userImage.setImageBitmap(ImageUtil.toRoundBitmap(result));
			} else {
				Toast.makeText(OtherProfileActivity.this,
						"Failed to load image " + mUri, Toast.LENGTH_SHORT)
						.show();
			}

		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Decodes the cropped cover at screen size. If the result is narrower than the screen, it is
	 * scaled up to full width with the aspect ratio kept.
	 */
	class CoverDownLoadAsync extends AsyncTask<Uri, Void, Bitmap> implements
			DialogInterface.OnCancelListener {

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
			Bitmap result = DecodeUtils.decode(OtherProfileActivity.this, mUri,
					ConstantValue.screenWidth, ConstantValue.screenHeight,
					sizes);

			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {

				float width = result.getWidth();
				float height = result.getHeight();

				if (ConstantValue.screenWidth > width) {
					// Example: on a 1080-pixel-wide screen, a 720x480 bitmap gives newheight =
					// 1080/720*480 = 720, so it is scaled to 1080x720.
					int newheight = (int) (((float) ConstantValue.screenWidth / width) * height);
					result = ImageUtil.zoomImage(result,
					ConstantValue.screenWidth, newheight);
				}

				coverImage.setImageBitmap(result);
			} else {
				Toast.makeText(OtherProfileActivity.this,
						"Failed to load image " + mUri, Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	/**
	 * Pull-to-refresh reload. Page 1 of both lists and the header are fetched over one connection,
	 * and the lists are rebuilt on the main thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<SnapItem>> {

		@Override
		protected List<SnapItem> doInBackground(Void... params) {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client client = snapclient
						.open(OtherProfileActivity.this);

				if (byName) {

					snapItemList = client.getItemsThumbByNameByPageS(
							ConstantValue.snapUser.getUserId(), name, ITEM_NUM,
							1);
				} else {
					snapItemList = client.getItemsThumbByHostIdByPageS(
							ConstantValue.snapUser.getUserId(), userId,
							ITEM_NUM, 1);
				}

				if (byName) {
					snapLabelDetail = client
							.getUserAttentionLabelByNameByPageS(
									ConstantValue.snapUser.getUserId(), name,
									ITEM_NUM, 1);
				} else {
					snapLabelDetail = client.getUserAttentionLabel(
							ConstantValue.snapUser.getUserId(), userId,
							ITEM_NUM, 1);
				}

				if (isMe) {
					ConstantValue.snapUser = client
							.getUserInfoByIdS(ConstantValue.snapUser
									.getUserId());

				}
				else {
					snapUser = client.getTaUserInfoByIdS(
							ConstantValue.snapUser.getUserId(), userId);
					
				}
				// Only the photo list is returned. The label list and the header reach
				// onPostExecute through fields.
				return snapItemList;

			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				// The finally block closes the client on the success path as well as on both
				// failure paths.
				snapclient.close();
			}
			return null;

		}

		@Override
		protected void onPostExecute(List<SnapItem> snapItemList) {
			// The header is rebound first. Another user's header is skipped if the lookup left
			// snapUser null.
			if (isMe)
				setMyData();
			else if (snapUser != null)
				setUserData();
			// Both lists are needed to rebuild. Counters jump to 2 because page 1 was just loaded,
			// and flags become 2 with no rows, 1 with a short page, or 0 otherwise. Example: 4
			// photos give 2 rows and state 1.
			if (snapItemList != null && snapLabelDetail != null) {
				isPhotofinish = 0;
				isLabelfinish = 0;
				currentPage = 2;
				currentPage_label = 2;

				listData.clear();
				deliveryImageData(snapItemList);
				if (listData2 != null)
					listData2.clear();
				else
					listData2 = new ArrayList<HashMap<String, String>>();
				deliveryLabelData(snapLabelDetail);
				if (listData.size() == 0) {	isPhotofinish = 2;}
				if (snapItemList.size() < ITEM_NUM && isPhotofinish != 2) {isPhotofinish = 1;}
				if (listData2.size() == 0) {isLabelfinish = 2;}
				if (snapLabelDetail.size() < ITEM_NUM&& isLabelfinish != 2) {isLabelfinish = 1;	}

				// Refreshes the visible tab's footer and adapter binding. doLabel starts no thread
				// here because listData2 now exists.
				if (selected == 1)
					doPhoto();
				else
					doLabel();

			} else {
				myHandler.sendEmptyMessage(3);
			}
			// Always called, so the pull indicator stops after success or failure.
			mRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * Avatar listener. Once the view is measured, the bitmap is scaled to the view's size and
	 * rounded. A bitmap arriving before layout, with zero width or height, is shown as loaded.
	 */
	ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			if (bitmap != null) {
				int picWidth = userImage.getWidth();
				int picHeight = userImage.getHeight();
				if (picWidth > 0 && picHeight > 0) {
					bitmap = new ImageUtil().zoomImg(bitmap, picWidth, picHeight);
					Bitmap crop = ImageUtil.toRoundBitmap(bitmap);
					bitmap = crop;
				}
				userImage.setImageBitmap(bitmap);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	};

	/**
	 * Cover listener. The score badge is revealed with its animation after the cover either loads
	 * or fails, so it appears only once a cover load has been tried.
	 */
	ImageLoadingListener listener_cover = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			Animation animation = AnimationUtils.loadAnimation(OtherProfileActivity.this, R.anim.sorce_anim);
			scoreLay.setVisibility(View.VISIBLE);
			scoreLay.startAnimation(animation);

		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			ImageView imageView = (ImageView) view;
			imageView.setImageBitmap(bitmap);
			Animation animation = AnimationUtils.loadAnimation(OtherProfileActivity.this, R.anim.sorce_anim);
			scoreLay.setVisibility(View.VISIBLE);
			scoreLay.startAnimation(animation);

		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

	};

}
