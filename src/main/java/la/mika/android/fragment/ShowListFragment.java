/*
 * Shows a paged feed of picture posts from the snap service, lets the user recommend, comment on,
 * share, save, report, edit or delete each post, and caches the first page in SharedPreferences
 * for the next start. Network calls run on plain threads started with the runnable fields, or in
 * GetDataTask. The threads report back through numbered messages to myHandler, which updates views
 * on the main thread. The fragment and ShowAdapter share listData, currentPage, isLoading and the
 * selected item, position and push fields. Click handlers set the selected fields first, then
 * start the runnable that reads them.
 */
package la.mika.android.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.activity.AlbumActivity;
import la.mika.android.activity.BrandDetailActivity;
import la.mika.android.activity.CommentActivity;
import la.mika.android.activity.EditTitleActivity;
import la.mika.android.activity.FindDetailActivity;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.activity.PrivateLetterActivity;
import la.mika.android.activity.PushActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.ShareDialog;
import la.mika.android.dialog.ShowSetDialog;
import la.mika.android.mywidget.TagViewLeft;
import la.mika.android.thirdparty.Emotions;
import la.mika.android.tool.ImageFileCache;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NetWorkUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;
import la.mika.android.view.PullToRefreshBase;
import la.mika.android.view.PullToRefreshListView;

public class ShowListFragment extends ListFragment {
	/**
	 * Page size sent to the service; a page that comes back with fewer than 20 items is treated as
	 * the last one, and message 4 shows the end marker in the footer.
	 */
	private static final int ITEMNUM = 20;
	private View mMainView;
	/**
	 * Rows of the feed, one map per post keyed by names such as itemId, picUrl and recommendTag.
	 * ShowAdapter keeps this same list instance, so once the adapter exists the list is only
	 * changed in place (addAll, remove, clear) and never reassigned. onCreate may replace it from
	 * the cache only because that happens before any adapter is made.
	 */
	public ArrayList<HashMap<String, Object>> listData;
	private SharedPreferences sharedpreferences;
	private PullToRefreshListView mRefreshable_view;
	private LinearLayout loadingLay;
	/**
	 * One-based number of the next page the scroll loader asks for. The runnable bumps it after
	 * each request, and GetDataTask and the cache path both set it to 2 because they leave page 1
	 * in listData.
	 */
	private int currentPage = 1;
	/**
	 * Scratch map reused by the row-building loops; each iteration assigns a fresh map before
	 * filling it, so rows never share one.
	 */
	private HashMap<String, Object> hashmap;
	/**
	 * Last list returned by the service, written by both the runnable thread and GetDataTask's
	 * background thread.
	 */
	private List<SnapItem> snapItemList;
	private ListView listView;
	public ShowAdapter showAdapter;
	private ImageView pageEnd;
	private ProgressBar pageFooterLoad;
	/**
	 * Set while the runnable is fetching; the scroll listener checks and sets it on the main
	 * thread, so stopping at the bottom starts no second load while one is running.
	 */
	private Boolean isLoading = false;
	/**
	 * Taken from the num argument in onCreate, or 1 when the fragment has no arguments.
	 */
	int mNum = 4;
	private Boolean isShowFoot = false;
	/**
	 * True until the first load ends; only while it is true do messages 0 and 1 swap the
	 * full-screen loading layout and the list. The cache path clears it at once because the cached
	 * rows are shown immediately.
	 */
	private Boolean firstLoading = true;
	/**
	 * Shared alert builder reused by messages 5 and 6; each use sets a new message and creates a
	 * new dialog, while the OK button set in onCreate stays.
	 */
	private AlertDialog.Builder builder;
	private List<Emotions> emotionsList;
	/**
	 * Item the last row action targets; a click handler sets it before it starts the push, unpush,
	 * delete or report runnable that reads it.
	 */
	private long selectedItemId = 0;
	/**
	 * Recommendation choice sent by runnable_push, 1 to 4, computed as the tapped mark's index
	 * plus one.
	 */
	private int selectedPushId = 0;
	/**
	 * Progress dialog opened by messages 9 and 16 and closed by 10, 13 and 14; the field holds at
	 * most one dialog at a time.
	 */
	private ProgressDialog mProgressDialogLoading;
	private static TextView comment;
	/**
	 * Index into listData of the row last acted on. It also equals the Integer tag that getView
	 * puts on that row's view, which is how runnable_collect and the share handlers find the row
	 * on screen.
	 */
	private int selectedposition = 0;
	/**
	 * Request code for EditTitleActivity; the request is started from the activity, so the result
	 * arrives at the activity rather than at this fragment.
	 */
	private static int EDIT_TITLE = 2;

	/**
	 * Stores num in the arguments bundle, which the framework keeps across recreation, so onCreate
	 * can read it back.
	 */
	public static ShowListFragment newInstance(int num) {
		ShowListFragment f = new ShowListFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}

	/**
	 * Builds the whole content view here instead of in onCreateView, so the same view and list
	 * survive a view teardown. With a cached first page it shows the cache at once, then refreshes
	 * page 1 with GetDataTask when online or shows the no-network toast. Without a cache it shows
	 * the loading layout and loads page 1 on a thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;

		listData = new ArrayList<HashMap<String, Object>>();
		emotionsList = Tool.getEmotion(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated against the pager only for its layout params; attachToRoot is false, and
		// onCreateView later hands this view to the framework.
		mMainView = (View) inflater.inflate(R.layout.snap_list,
				(ViewGroup) getActivity().findViewById(R.id.pager), false);

		loadingLay = (LinearLayout) mMainView.findViewById(R.id.loadingLay);

		mRefreshable_view = (PullToRefreshListView) mMainView
				.findViewById(R.id.pull_refresh_list);
		listView = mRefreshable_view.getRefreshableView();

		// Show the cached first page right away, then refresh it from the server
		sharedpreferences = getActivity().getSharedPreferences("fbbPreference",
				Context.MODE_PRIVATE);
		// The value is a Base64 string of a serialized listData, written by bufferMemory.
		String productBase64 = sharedpreferences.getString("fanBagList", null);
		if (productBase64 != null) {
			try {
				byte[] base64Bytes = Base64.decode(productBase64.getBytes(),
						Base64.DEFAULT);
				ByteArrayInputStream bais = new ByteArrayInputStream(
						base64Bytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				// Replaces the empty list made above; this works only because no adapter exists
				// yet to hold the old list.
				listData = (ArrayList<HashMap<String, Object>>) ois
						.readObject();

				firstLoading = false;
				// The cache holds page 1, so scrolling continues with page 2.
				currentPage = 2;
				// Message 2 without an object adds nothing and only attaches an adapter to the
				// cached rows; since currentPage is 2, it also rewrites the cache with the same
				// rows.
				myHandler.sendEmptyMessage(2);
				// Example: a cached list of 12 rows is below 20, so page 1 was the last page and
				// the end marker is shown.
				if (listData != null && listData.size() < ITEMNUM)
					myHandler.sendEmptyMessage(4);

				// The network check only chooses between a silent refresh and message 15; the
				// cached rows stay visible either way.
				if (NetWorkUtil.isConnect(getActivity()))
					new GetDataTask().execute();
				else
					myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				// A cache that fails to decode is only logged here; this branch starts no load.
				e.printStackTrace();
			}
		} else {
			loadingLay.setVisibility(View.VISIBLE);
			// runnable sends message 0 itself, which raises the loading layout and hides the list
			// while firstLoading is true.
			new Thread(runnable).start();
		}

		builder = new AlertDialog.Builder(getActivity());
		// The OK button only dismisses; messages 5 and 6 reuse this builder with their own text.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Returns the view made in onCreate every time. If an earlier container still holds it, that
	 * container's children are removed first, because a view that already has a parent cannot be
	 * added to another.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup p = (ViewGroup) mMainView.getParent();
		if (p != null) {
			p.removeAllViewsInLayout();
		}
		return mMainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ShowListFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ShowListFragment");
	}

	/**
	 * Runs after onCreate has built the view. The footer is added only once because the same
	 * ListView outlives view recreation. Pull to refresh always reloads page 1 through
	 * GetDataTask.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView.setDividerHeight(0);
		listView.setBackgroundColor(getActivity().getResources().getColor(
				R.color.tl_bg));

		if (isShowFoot == false) {
			// getFooterView also stores pageEnd and pageFooterLoad, which message 4 and
			// GetDataTask change, so it must run before either of them does.
			listView.addFooterView(getFooterView());
			isShowFoot = true;
		}

		mRefreshable_view
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						new GetDataTask().execute();
					}
				});
	}

	/**
	 * Scrolls the list back to its first row.
	 */
	public void showFirst() {
		if (this.getListView() != null) {
			this.getListView().setSelection(0);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops queued messages so none of them touch views after the view is gone; threads
		// already running can still post new ones.
		myHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Same clearing as in onDestroyView; stopping also discards pending toasts and list
		// updates.
		myHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		myHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Loads page currentPage on a background thread. Rows are built here and handed to message 2,
	 * and a page shorter than ITEMNUM also sends message 4. Failures send 15 (no network) or 3
	 * (anything else). The run then closes the client, clears isLoading and sends 1.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			isLoading = true;
			// Message 0 raises the loading layout only during the first load; later pages rely on
			// the footer spinner.
			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(getActivity());
				// Asks for ITEMNUM items of page currentPage for the signed-in user.
				snapItemList = c.getItemsByTimeS(ConstantValue.snapUser.getUserId(),
						ITEMNUM, currentPage);
				// Advanced right after the request, before the result is checked. Example: page 2
				// returns 20 items, currentPage becomes 3, and message 2 then sees 3, so this page
				// is not cached.
				currentPage++;
				if (snapItemList != null && snapItemList.size() != 0) {
					// The page is built here and added to listData by message 2 on the main thread,
					// so the list never sees its adapter change between layouts.
					ArrayList<HashMap<String, Object>> page = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < snapItemList.size(); i++) {
						hashmap = new HashMap<String, Object>();
						hashmap.put("itemId", snapItemList.get(i).getItemId());
						hashmap.put("userId", snapItemList.get(i).getUserId());
						hashmap.put("itemName", snapItemList.get(i)
								.getItemName());
						hashmap.put("userName", snapItemList.get(i)
								.getUserName());
						hashmap.put("headUrl", snapItemList.get(i).getHeadUrl());
						hashmap.put("identityType", snapItemList.get(i)
								.getIdentityType());
						hashmap.put("picUrl", snapItemList.get(i).getPicUrl());
						hashmap.put("picWidth", snapItemList.get(i)
								.getItemWidth());
						hashmap.put("picHeight", snapItemList.get(i)
								.getItemHeight());
						hashmap.put("pubTime", snapItemList.get(i).getPubTime());
						hashmap.put("recommendTag", snapItemList.get(i)
								.getRecommendTag());
						hashmap.put("recommendCount", snapItemList.get(i)
								.getRecommendCount());

						hashmap.put("commentCount", snapItemList.get(i)
								.getCommentCount());
						hashmap.put("address", snapItemList.get(i).getPubPlace());

						hashmap.put("labelList", snapItemList.get(i).getLabelList());

						// Comments are copied into an ArrayList because the adapter casts the
						// stored value to ArrayList and passes it as an Intent extra.
						List<SnapComment> temList = snapItemList.get(i)
								.getSnapComments();
						ArrayList<SnapComment> commtentList = new ArrayList<SnapComment>();
						for (int j = 0; j < temList.size(); j++) {
							commtentList.add(temList.get(j));
						}
						hashmap.put("commtentList", commtentList);

						List<SnapItemType> temTypeList = snapItemList.get(i)
								.getItemTags();
						// The type tag is kept only when the post has exactly one; with none or
						// several, typeName stays absent and getView hides the tag row.
						if (temTypeList != null && temTypeList.size() == 1) {
							SnapItemType snapItemType = temTypeList.get(0);
							hashmap.put("typeName", snapItemType.getTypeName());
							hashmap.put("typeId", snapItemType.getTypeId());
						}
						page.add(hashmap);
					}
					// Sends the built page as the message object, so listData itself is only
					// changed on the main thread.
					myHandler.obtainMessage(2, page).sendToTarget();
				}
				
				// A short page, including an empty one, marks the end of the feed.
				if (snapItemList.size() < ITEMNUM)
					myHandler.sendEmptyMessage(4);
			} catch (NoNetWorkException e) {
				isLoading = false;
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				myHandler.sendEmptyMessage(3);
			}
			// Closes the client after both success and a caught failure, since the catch blocks do
			// not return.
			snapclient.close();
			isLoading = false;
			// Message 1 ends the first-load state; on later pages it does nothing.
			myHandler.sendEmptyMessage(1);
		}
	};

	/**
	 * Sends the recommendation chosen in the mark listener, using selectedItemId and
	 * selectedPushId. No result message is posted, because the row was already updated on screen
	 * before this thread started.
	 */
	private Runnable runnable_push = new Runnable() {
		@Override
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(getActivity());
				c.doRecommendItemS(ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), selectedItemId, selectedPushId);
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			isLoading = false;
			myHandler.sendEmptyMessage(1);
		}
	};

	/**
	 * Cancels the user's recommendation of selectedItemId. Status 200 sends message 5, which
	 * resets the row's recommendTag to 0 so all four choices come back; any other status sends 6.
	 */
	private Runnable runnable_push_delete = new Runnable() {
		@Override
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(getActivity());
				int status = c.cancelRecommendItemS(
						ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(),
						selectedItemId);
				if (status == 200)
					myHandler.sendEmptyMessage(5);
				else
					myHandler.sendEmptyMessage(6);
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			isLoading = false;
			myHandler.sendEmptyMessage(1);
		}
	};

	/**
	 * Deletes selectedItemId. Message 9 opens the progress dialog before the call and message 10
	 * closes it afterwards, whatever the outcome. Status 200 sends 7, which removes the row; 617
	 * sends 17, which has its own toast; any other status sends 8.
	 */
	private Runnable runnable_delete = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(9);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(getActivity());
				int status = c.doDeleteItemS(ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), selectedItemId);
				if (status == 200)
					myHandler.sendEmptyMessage(7);
				else if (status == 617)
					myHandler.sendEmptyMessage(17);
				else
					myHandler.sendEmptyMessage(8);
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			myHandler.sendEmptyMessage(10);
		}
	};

	/**
	 * Reports selectedItemId with the fixed arguments 0 and null, reusing the progress dialog of
	 * messages 9 and 10; status 200 sends 11 and anything else sends 12.
	 */
	private Runnable runnable_report = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(9);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(getActivity());
				int status = c.doReport(ConstantValue.snapUser.getUserId(),
						selectedItemId, 0, null);
				if (status == 200)
					myHandler.sendEmptyMessage(11);
				else
					myHandler.sendEmptyMessage(12);
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			myHandler.sendEmptyMessage(10);
		}
	};

	/**
	 * Saves the on-screen picture of row selectedposition. It is posted to myHandler rather than
	 * run on a thread because it reads views and their drawing cache, which belong to the main
	 * thread. Message 16 is queued behind this run, so its dialog appears first, and message 13 or
	 * 14, queued after it, then closes it.
	 */
	private Runnable runnable_collect = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(16);

			// Rows are tagged with their position in getView. A row scrolled off screen has no
			// view, so the lookup returns null and the save fails with message 13.
			View row = listView.findViewWithTag(selectedposition);
			ImageView vi = row != null ? (ImageView) row.findViewById(R.id.pictureImg) : null;

			if (vi != null) {
				// The drawing cache is switched on only to read the rendered bitmap, and switched
				// off again in both branches.
				vi.setDrawingCacheEnabled(true);
				Bitmap mBitmap = vi.getDrawingCache();

				if (mBitmap == null) {
					myHandler.sendEmptyMessage(13);
					vi.setDrawingCacheEnabled(false);
				} else {
					// Passes the bitmap and the post's picUrl to ImageFileCache.saveBmpToSd, then
					// passes the same url to ImageUtil.scanPhotoGet.
					ImageFileCache mImageFileCache = new ImageFileCache("蜜咔收藏");
					mImageFileCache.saveBmpToSd(mBitmap, (String) listData
							.get(selectedposition).get("picUrl"));
					ImageUtil.scanPhotoGet((String) listData.get(
							selectedposition).get("picUrl"), getActivity());
					vi.setDrawingCacheEnabled(false);
					myHandler.sendEmptyMessage(14);
				}
			} else {
				myHandler.sendEmptyMessage(13);
			}
		}
	};

	/**
	 * Created with no looper argument while the fragment is built, so it is bound to the main
	 * thread and every case runs there. Each case number is a signal from the runnables,
	 * GetDataTask or onCreate. Several cases check getActivity before a toast, because a thread
	 * may finish after the fragment is detached.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Start of a load: during the first load only, hides the list behind the loading
			// layout.
			case 0:
				if (firstLoading) {
					loadingLay.setVisibility(View.VISIBLE);
					listView.setVisibility(View.INVISIBLE);
				}
				break;
			// End of a load, successful or not: reverses case 0 once and clears firstLoading.
			case 1:
				if (firstLoading) {
					loadingLay.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
					firstLoading = false;
				}
				break;
			// Appends a page from runnable, or, with a null object, just attaches the adapter to
			// the rows already in listData. The adapter is made on first use with this same list.
			case 2:
				if (msg.obj != null)
					listData.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
				if (listView.getAdapter() == null) {
					showAdapter = new ShowAdapter(getActivity(), listData, listView);
					setListAdapter(showAdapter);
				} else
					showAdapter.notifyDataSetChanged();

				// Only the first page is cached. runnable has already advanced currentPage, so 2
				// here means page 1 was just added; pages 2 and later leave the cache as it is.
				if (currentPage == 2)
					bufferMemory();
				break;
			// General failure toast; skipped when the fragment is no longer attached.
			case 3:
				if (getActivity() != null)
					Toast.makeText(getActivity(), "蜜咔堵车鸟，请稍后再试",
							Toast.LENGTH_SHORT).show();
				break;
			// End of feed: the footer swaps its spinner for the end image.
			case 4:
				pageEnd.setVisibility(View.VISIBLE);
				pageFooterLoad.setVisibility(View.INVISIBLE);
				break;
			// Unrecommend succeeded: recommendTag 0 makes getView show all four marks as tappable
			// again.
			case 5:
				builder.setMessage("删除成功");
				builder.create().show();

				listData.get(selectedposition).put("recommendTag", 0);
				showAdapter.notifyDataSetChanged();
				break;
			// Unrecommend failed: the row is only redrawn and keeps its current recommendTag.
			case 6:
				builder.setMessage("删除失败");
				builder.create().show();

				showAdapter.notifyDataSetChanged();
				break;
			// Delete succeeded: the row leaves listData and every later row moves up one index;
			// their position tags are reset when getView runs again.
			case 7:
				if (getActivity() != null)
					Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT)
							.show();
				listData.remove(selectedposition);
				showAdapter.notifyDataSetChanged();
				break;
			case 8:
				if (getActivity() != null)
					Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT)
							.show();
				break;
			// Opens a fresh non-cancelable progress dialog for delete and report. Any earlier
			// dialog is dismissed and dropped first, so the field holds only the current one.
			case 9:
				if (mProgressDialogLoading != null) {
					if (mProgressDialogLoading.isShowing())
						mProgressDialogLoading.dismiss();

					mProgressDialogLoading = null;
				}

				mProgressDialogLoading = new ProgressDialog(getActivity(),
						R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage("正在删除...");
				mProgressDialogLoading.show();
				// Any key, including back, dismisses the dialog even though it is not cancelable;
				// returning false lets the key event continue to be handled.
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
			// Closes whichever progress dialog is current; delete and report send this after their
			// result message.
			case 10:
				if (mProgressDialogLoading != null
						&& mProgressDialogLoading.isShowing()) {
					mProgressDialogLoading.dismiss();
				}
				break;
			case 11:
				if (getActivity() != null)
					Toast.makeText(getActivity(), "发送成功", Toast.LENGTH_SHORT)
							.show();
				break;
			case 12:
				if (getActivity() != null)
					Toast.makeText(getActivity(), "发送失败", Toast.LENGTH_SHORT)
							.show();
				break;
			// Save failed; also closes the saving dialog opened by case 16.
			case 13:
				Toast.makeText(getActivity(), "收藏失败，图片不存在",
						Toast.LENGTH_SHORT).show();
				if (mProgressDialogLoading != null
						&& mProgressDialogLoading.isShowing())
					mProgressDialogLoading.dismiss();
				break;
			// Save succeeded; closes the saving dialog opened by case 16.
			case 14:
				Toast.makeText(getActivity(), "收藏成功,到蜜咔收藏中查看",
						Toast.LENGTH_SHORT).show();
				if (mProgressDialogLoading != null
						&& mProgressDialogLoading.isShowing())
					mProgressDialogLoading.dismiss();
				break;
			case 15:
				if (getActivity() != null)
					Toast.makeText(getActivity(), "网络不可用，请检查网络",
							Toast.LENGTH_SHORT).show();
				break;
			// Same as case 9 but with the saving text; queued by runnable_collect.
			case 16:
				if (mProgressDialogLoading != null) {
					if (mProgressDialogLoading.isShowing())
						mProgressDialogLoading.dismiss();

					mProgressDialogLoading = null;
				}

				mProgressDialogLoading = new ProgressDialog(getActivity(),
						R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage("正在保存...");
				mProgressDialogLoading.show();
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
			// Sent when delete returns status 617.
			case 17:
				if (getActivity() != null)
					Toast.makeText(getActivity(), "图片被锁定，删除失败，请联系工作人员",
							Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Binds listData rows to snap_list_item views and turns taps into actions. A tap either opens
	 * an activity directly, or sets the fragment's selected fields and starts one of its
	 * runnables. The adapter also owns the scroll listener that loads more pages.
	 */
	public class ShowAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		private ImageLoader imageLoader;

		/**
		 * Holder of the row being bound. It is reassigned on every getView call, so click
		 * listeners read their data from view tags rather than from this field.
		 */
		private GridHolder holder;
		/**
		 * Titles longer than this are cut to 147 characters plus three dots.
		 */
		private static final int TITLE_LENGTH = 150;
		private ArrayList<HashMap<String, Object>> listData;
		private ListView listView;
		/**
		 * Push mark images by choice, indexed 0 to 3 in the same order as snapPushImg (great,
		 * cute, yummy, like). imageOn is used for choices that can be tapped, imageNo for rows
		 * whose recommendTag is -1, and imageOff for choices greyed out after another was picked.
		 */
		private int[] imageOn = {
				R.drawable.tl_icon_push_great,
				R.drawable.tl_icon_push_cute,
				R.drawable.tl_icon_push_yummy,
				R.drawable.tl_icon_push_like 
				};
		private int[] imageNo = {
				R.drawable.tl_icon_push_off_great,
				R.drawable.tl_icon_push_off_cute,
				R.drawable.tl_icon_push_off_yummy,
				R.drawable.tl_icon_push_off_like 
				};
		private int[] imageOff = {
				R.drawable.tl_icon_pushed_great,
				R.drawable.tl_icon_pushed_cute,
				R.drawable.tl_icon_pushed_yummy,
				R.drawable.tl_icon_pushed_like,
				};

		/**
		 * Keeps the caller's list by reference, so changes the fragment makes to listData appear
		 * after notifyDataSetChanged. The scroll listener is installed here, so paging starts only
		 * once an adapter exists.
		 */
		public ShowAdapter(Context context, ArrayList<HashMap<String, Object>> listData, ListView listView) {
			this.context = context;
			this.listData = listData;

			this.listView = listView;
			this.listView.setOnScrollListener(onScrollListener);

			imageLoader = ImageLoader.getInstance();
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Views of one row, stored on the row under the showListConvertView key because the plain
		 * tag holds the row position.
		 */
		private class GridHolder {
			ImageView userImg;
			ImageView userStatus;
			TextView userName;
			TextView time;
			ImageView pictureImg;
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

			/**
			 * Four push images and their clickable marks; index i means choice i plus one.
			 */
			ImageView[] snapPushImg = new ImageView[4];
			ImageView[] snapPushMark = new ImageView[4];
			
			/**
			 * Five reusable label views, which listener_image fills from the post's labels.
			 */
			TagViewLeft[] label_list = new TagViewLeft[5];
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		/**
		 * The id is the position, so it changes when earlier rows are removed.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds or reuses a row and rebinds every part of it from listData.get(position): header,
		 * picture with labels, comments, buttons, title, push marks, recommend count and type tag.
		 * Each part is reset in both branches of its condition, because convertView may still show
		 * an earlier post.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			holder = new GridHolder();

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.snap_list_item, null);

				holder.userImg = (ImageView) convertView
						.findViewById(R.id.userImg);
				holder.userStatus = (ImageView) convertView
						.findViewById(R.id.userStatus);
				holder.userName = (TextView) convertView
						.findViewById(R.id.userName);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.pictureImg = (ImageView) convertView
						.findViewById(R.id.pictureImg);
				holder.comment_but = (ImageView) convertView
						.findViewById(R.id.comment_but);
				holder.private_letter_but = (ImageView) convertView
						.findViewById(R.id.private_letter_but);

				holder.snapTitle = (TextView) convertView
						.findViewById(R.id.snapTitle);
				holder.snapMore = (TextView) convertView
						.findViewById(R.id.snapMore);

				holder.snapPushNotificationLay = (LinearLayout) convertView
						.findViewById(R.id.snapPushNotificationLay);
				holder.snapPushNotificationText = (TextView) convertView
						.findViewById(R.id.snapPushNotificationText);

				holder.snapTagLay = (LinearLayout) convertView
						.findViewById(R.id.snapTagLayout);
				holder.snapTagText = (TextView) convertView
						.findViewById(R.id.snapTagText);

				holder.snapCommentLayout = (LinearLayout) convertView
						.findViewById(R.id.snapCommentLayout);
				holder.commentList = (LinearLayout) convertView
						.findViewById(R.id.commentList);

				holder.report_but = (ImageButton) convertView
						.findViewById(R.id.report_but);

				holder.img_lay = (RelativeLayout) convertView
						.findViewById(R.id.img_lay);

				holder.share_but = (ImageButton) convertView
						.findViewById(R.id.share_but);

				// Label views are made once per inflated row and reused on later binds of that
				// row.
				for (int i = 0; i < 5; i++) {
					holder.label_list[i] = new TagViewLeft(context);
				}
				
				holder.snapPushImg[0] = (ImageView) convertView
						.findViewById(R.id.snapPushGreat);
				holder.snapPushImg[1] = (ImageView) convertView
						.findViewById(R.id.snapPushCute);
				holder.snapPushImg[2] = (ImageView) convertView
						.findViewById(R.id.snapPushYummy);
				holder.snapPushImg[3] = (ImageView) convertView
						.findViewById(R.id.snapPushLike);
				
				holder.snapPushMark[0] = (ImageView) convertView
						.findViewById(R.id.snapPushGreatMark);
				holder.snapPushMark[1] = (ImageView) convertView
						.findViewById(R.id.snapPushCuteMark);
				holder.snapPushMark[2] = (ImageView) convertView
						.findViewById(R.id.snapPushYummyMark);
				holder.snapPushMark[3] = (ImageView) convertView
						.findViewById(R.id.snapPushLikeMark);
				
				// The holder goes under a keyed tag so that the plain tag stays free for the
				// position set below.
				convertView.setTag(R.id.showListConvertView, holder);
			} else {
				holder = (GridHolder) convertView.getTag(R.id.showListConvertView);
			}

			// The row is found again later through its position tag
			convertView.setTag(position);

			// The report button carries the item, owner and position, so its listener does not
			// depend on which post the recycled row shows later.
			holder.report_but.setTag(R.id.itemId, (Long) listData.get(position).get("itemId"));
			holder.report_but.setTag(R.id.userId, (Long) listData.get(position).get("userId"));
			holder.report_but.setTag(R.id.position, position);

			holder.report_but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The selected fields are set before any dialog choice starts a runnable that
					// reads them.
					selectedItemId = (Long) v.getTag(R.id.itemId);
					selectedposition = (Integer) v.getTag(R.id.position);
					Long userId = (Long) v.getTag(R.id.userId);

					ShowSetDialog showSetDialog = null;

					// The owner of the post gets dialog mode 3, with edit, delete and share;
					// anyone else gets mode 2, with report, save and share.
					if (userId == ConstantValue.snapUser
							.getUserId()) {
						showSetDialog = new ShowSetDialog(getActivity(),
								R.style.myDialogTheme2, 3) {
							@Override
							public void doEdit() {
								super.doEdit();
								Intent intent = new Intent(getActivity(), EditTitleActivity.class);
								intent.putExtra("itemId", selectedItemId);
								intent.putExtra("position", selectedposition);
								intent.putExtra("title", (String) listData.get(selectedposition).get("itemName"));
								// Started from the activity with EDIT_TITLE, so the new title
								// comes back to the activity's onActivityResult.
								getActivity().startActivityForResult(intent,EDIT_TITLE);
							}

							@Override
							public void doDelete() {
								super.doDelete();

								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setPositiveButton("是的",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();

												// The delete thread starts only after confirmation;
												// it reads the selectedItemId and selectedposition
												// that were set when the menu opened.
												new Thread(runnable_delete).start();
											}
										});
								builder.setNegativeButton("不是",
										new DialogInterface.OnClickListener() {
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

								// The share dialog gets the picture url, the title, a web link
								// built from the post's userId and itemId, and the on-screen
								// picture view.
								ShareDialog shareDialog = new ShareDialog(getActivity(),
										R.style.myDialogTheme2);
								shareDialog.setImageUrl((String) listData.get(selectedposition).get("picUrl"));
								shareDialog.setContent((String) listData.get(selectedposition).get("itemName"));
								shareDialog.setWebUrl(
										"http://www.photoapp.example/share?userid="+listData.get(selectedposition).get("userId") +
										"&bid="+listData.get(selectedposition).get("itemId")
											);
								
								View view = listView
										.findViewWithTag(selectedposition);

								// The row view is found by its position tag and is null when the
								// row is off screen, in which case sharing stops with a toast.
								if (view == null) {
									Toast.makeText(context, "获取视图失败，请刷新后尝试",
											Toast.LENGTH_SHORT).show();
								} else {
									ImageView vi = (ImageView) view.findViewById(R.id.pictureImg);
									shareDialog.setBitmap(vi);
									shareDialog.show();

								}

							}
						};

					} else {
						showSetDialog = new ShowSetDialog(getActivity(),
								R.style.myDialogTheme2, 2) {
							@Override
							public void doReport() {
								super.doReport();

								new Thread(runnable_report).start();
							}

							@Override
							public void doCollect() {
								super.doCollect();

								// Saving needs mounted external storage; otherwise only a toast is
								// shown.
								if (Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {
									// Posted rather than started on a thread, so runnable_collect
									// runs on the main thread.
									myHandler.post(runnable_collect);
								} else {
									Toast.makeText(context, "请检查SD卡",
											Toast.LENGTH_SHORT).show();
								}

							}

							@Override
							public void doShare() {
								super.doShare();

								ShareDialog shareDialog = new ShareDialog(getActivity(),
										R.style.myDialogTheme2);
								shareDialog.setImageUrl((String) listData.get(selectedposition).get("picUrl"));
								shareDialog.setContent((String) listData.get(selectedposition).get("itemName"));
								shareDialog.setWebUrl(
										"http://www.photoapp.example/share?userid="+listData.get(selectedposition).get("userId") +
										"&bid="+listData.get(selectedposition).get("itemId")	);
								
								
								View view = listView.findViewWithTag(selectedposition);

								if (view == null) {
									Toast.makeText(context, "获取视图失败，请刷新后尝试",
											Toast.LENGTH_SHORT).show();
								} else {
									ImageView vi = (ImageView) view.findViewById(R.id.pictureImg);
									shareDialog.setBitmap(vi);
									shareDialog.show();

								}
							}
						};
					}

					showSetDialog.show();
				}
			});

			// identityType 1 shows the status badge beside the user; any other value hides it.
			int identityType = (Integer) listData.get(position).get("identityType");
			if (identityType == 1) {
				holder.userStatus.setVisibility(View.VISIBLE);
			} else {
				holder.userStatus.setVisibility(View.INVISIBLE);
			}

			// The old bitmap is cleared before loading, so a recycled row never shows the previous
			// avatar. With no url, any pending load for this view is cancelled.
			if (listData.get(position).get("headUrl") != null) {
				holder.userImg.setImageBitmap(null);
				imageLoader.displayImage(
						(String) listData.get(position).get("headUrl"),
						holder.userImg, listener_user);
			} else {
				imageLoader.cancelDisplayTask(holder.userImg);
				holder.userImg.setImageBitmap(null);
			}

			holder.userImg.setClickable(true);
			// The user id tag lets the avatar listener open the profile without holding on to the
			// row's position.
			holder.userImg.setTag(listData.get(position).get("userId"));
			holder.userImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long userId = (Long) v.getTag();

					Intent intent = new Intent(context, OtherProfileActivity.class);
					intent.putExtra("userId", userId);
					startActivity(intent);
				}
			});

			// The picture is shown only when the url, width and height are all present.
			if (listData.get(position).get("picUrl") != null
					&& listData.get(position).get("picWidth") != null
					&& listData.get(position).get("picHeight") != null) {

				int width = (Integer) listData.get(position).get("picWidth");
				int height = (Integer) listData.get(position).get("picHeight");

				ViewGroup.LayoutParams localLayoutParams = holder.pictureImg
						.getLayoutParams();
				localLayoutParams.width = ConstantValue.screenWidth;

				// The height keeps the picture's aspect ratio at screen width. Example: a 600 by
				// 800 picture on a 1080-wide screen gets 800 / 600 × 1080 = 1440.
				localLayoutParams.height = (int) (((float) height / (float) width) * ConstantValue.screenWidth);
				// Clearing img_lay also drops labels added by an earlier bind. Re-adding the
				// picture keeps it as child 0, which the tap toggle and label placement rely on.
				holder.img_lay.removeAllViews();
				holder.img_lay.addView(holder.pictureImg, localLayoutParams);
				holder.pictureImg.setBackgroundColor(0xaaaaaaaa);
				// listener_image reads these four tags when the bitmap arrives, in order to place
				// the labels.
				holder.pictureImg.setTag(R.id.picUrl,
						listData.get(position).get("picUrl"));
				holder.pictureImg.setTag(R.id.labelLay, holder.img_lay);
				holder.pictureImg.setTag(R.id.labelList, listData.get(position).get("labelList"));
				holder.pictureImg.setTag(R.id.labelViewList, holder.label_list);

				// Tapping the picture toggles its labels (child 0 is the picture itself)
				holder.pictureImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						RelativeLayout labelLay = (RelativeLayout) v
								.getTag(R.id.labelLay);
						// Each label flips on its own: after one tap every shown label hides with
						// its animation stopped, and a second tap brings them back animated.
						if (labelLay.getChildCount() > 1) {
							for (int i = 1; i < labelLay.getChildCount(); i++) {
								View label = labelLay.getChildAt(i);
								if (label.getVisibility() == View.INVISIBLE) {
									label.setVisibility(View.VISIBLE);
									((TagViewLeft) label).startAnimation();
								} else {
									((TagViewLeft) label).stopAnimation();
									label.setVisibility(View.INVISIBLE);

								}
							}

						}
					}
				});

				holder.pictureImg.setImageBitmap(null);
				imageLoader.displayImage(
						(String) listData.get(position).get("picUrl"),
						holder.pictureImg, listener_image);
			} else {
				// Without size data, any pending picture load is cancelled and the view is left
				// empty.
				imageLoader.cancelDisplayTask(holder.pictureImg);
				holder.pictureImg.setImageBitmap(null);
			}

			if (listData.get(position).get("userName") != null) {
				holder.userName
						.setText((String) listData.get(position).get("userName"));
			} else {
				holder.userName.setText("");
			}

			if (listData.get(position).get("pubTime") != null) {
				holder.time.setText((String) listData.get(position).get(
						"pubTime"));
			} else {
				holder.time.setText("");
			}

			// Comment views are rebuilt on every bind because a recycled row still holds the old
			// ones.
			holder.commentList.removeAllViews();

			// The comment area shows only when the stored list holds at least one comment.
			if (listData.get(position).get("commtentList") != null
					&& ((ArrayList<SnapComment>) listData.get(position).get(
							"commtentList")).size() > 0) {
				holder.snapCommentLayout.setVisibility(View.VISIBLE);

				int commtentCount = ((Integer) (listData.get(position).get(
						"commentCount"))).intValue();
				ArrayList<SnapComment> commtentList = (ArrayList<SnapComment>) listData.get(position).get("commtentList");

				// With more than three comments, a link to CommentActivity comes first, showing
				// the total taken from commentCount.
				if (commtentCount > 3) {
					TextView text = new TextView(context);
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					text.setLayoutParams(p);
					text.setTextColor(context.getResources().getColor(
							R.color.text_link));
					text.setText("评价" + listData.get(position).get("commentCount")
							+ "条查看所有");
					text.setClickable(true);

					// Everything CommentActivity needs is stored on the link, so the listener does
					// not depend on which post the row shows later.
					text.setTag(R.id.itemId,
							(Long) listData.get(position).get("itemId"));
					text.setTag(R.id.userId,
							(Long) listData.get(position).get("userId"));
					text.setTag(R.id.headUrl,
							(String) listData.get(position).get("headUrl"));
					text.setTag(R.id.picUrl,
							(String) listData.get(position).get("picUrl"));
					text.setTag(R.id.userName,
							(String) listData.get(position).get("userName"));
					text.setTag(R.id.itemName,
							(String) listData.get(position).get("itemName"));
					text.setTag(R.id.pubTime,
							(String) listData.get(position).get("pubTime"));
					text.setTag(
							R.id.commentList,
							(ArrayList<SnapComment>) listData.get(position)
									.get("commtentList"));

					text.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), CommentActivity.class);
							intent.putExtra("itemId", (Long) v.getTag(R.id.itemId));
							intent.putExtra("userId", (Long) v.getTag(R.id.userId));
							intent.putExtra("headUrl", (String) v.getTag(R.id.headUrl));
							intent.putExtra("picUrl", (String) v.getTag(R.id.picUrl));
							intent.putExtra("userName", (String) v.getTag(R.id.userName));
							intent.putExtra("itemName", (String) v.getTag(R.id.itemName));
							intent.putExtra("pubTime", (String) v.getTag(R.id.pubTime));
							intent.putExtra("commentList", (ArrayList<SnapComment>) v.getTag(R.id.commentList));
							startActivity(intent);
						}
					});

					holder.commentList.addView(text);

				}

				// Shows the smaller of commentCount and 3. Example: a count of 7 gives the link
				// plus three comments; a count of 2 gives two comments and no link.
				int n = 0;
				if (commtentCount > 3)
					n = 3;
				else
					n = commtentCount;

				for (int i = 0; i < n; i++) {
					final SnapComment snapComment = commtentList.get(i);

					View commentItemView = mInflater.inflate(R.layout.comment_item_view, null);

					TextView commentItemViewName = (TextView) commentItemView
							.findViewById(R.id.commentItemViewName);
					TextView commentItemViewContent = (TextView) commentItemView
							.findViewById(R.id.commentItemViewContent);

					commentItemViewName.setText(snapComment.getUserName());
					commentItemViewName.setClickable(true);
					// Tapping a commenter's name opens that commenter's profile, using the id
					// stored here.
					commentItemViewName.setTag(snapComment.getUserId());
					commentItemViewName.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							long userId = (Long) v.getTag();

							Intent intent = new Intent(context, OtherProfileActivity.class);
							intent.putExtra("userId", userId);
							startActivity(intent);
						}
					});

					// Text comments go through Tool.ImgtoText with the emotion list, and
					// picture-only comments show the name with a grey note. A comment with neither
					// keeps the layout's default text.
					if (snapComment.getContent() != null) {
						commentItemViewContent.setText(Tool.ImgtoText(context, emotionsList,
										snapComment.getUserName(), snapComment.getContent(), (40)));
					} else if (snapComment.getContentUrl() != null) {
						commentItemViewContent.setText(Html.fromHtml(snapComment.getUserName()
										+ "     <font color='#aaaaaa'> ( 发布了图片 ) </font>"));
					}

					holder.commentList.addView(commentItemView);

				}

			} else {
				holder.snapCommentLayout.setVisibility(View.GONE);
			}

			// The comment button gets the same extras as the view-all link, so both open
			// CommentActivity the same way.
			holder.comment_but.setTag(R.id.itemId,
					(Long) listData.get(position).get("itemId"));
			holder.comment_but.setTag(R.id.userId,
					(Long) listData.get(position).get("userId"));
			holder.comment_but.setTag(R.id.headUrl,
					(String) listData.get(position).get("headUrl"));
			holder.comment_but.setTag(R.id.picUrl,
					(String) listData.get(position).get("picUrl"));
			holder.comment_but.setTag(R.id.userName,
					(String) listData.get(position).get("userName"));
			holder.comment_but.setTag(R.id.itemName,
					(String) listData.get(position).get("itemName"));
			holder.comment_but.setTag(R.id.pubTime,
					(String) listData.get(position).get("pubTime"));
			holder.comment_but.setTag(R.id.commentList,
					(ArrayList<SnapComment>) listData.get(position).get(
							"commtentList"));

			holder.comment_but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(getActivity(), CommentActivity.class);
					intent.putExtra("itemId", (Long) v.getTag(R.id.itemId));
					intent.putExtra("userId", (Long) v.getTag(R.id.userId));
					intent.putExtra("headUrl", (String) v.getTag(R.id.headUrl));
					intent.putExtra("picUrl", (String) v.getTag(R.id.picUrl));
					intent.putExtra("userName", (String) v.getTag(R.id.userName));
					intent.putExtra("itemName", (String) v.getTag(R.id.itemName));
					intent.putExtra("pubTime", (String) v.getTag(R.id.pubTime));
					intent.putExtra("commentList", (ArrayList<SnapComment>) v.getTag(R.id.commentList));
					startActivity(intent);
				}
			});

			holder.private_letter_but.setTag(R.id.userId,
					(Long) listData.get(position).get("userId"));
			holder.private_letter_but.setTag(R.id.userName,
					(String) listData.get(position).get("userName"));

			holder.private_letter_but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					long userId = (Long) v.getTag(R.id.userId);

					// A private letter to oneself is refused with a toast.
					if (userId != ConstantValue.snapUser.getUserId()) {
						Intent intent = new Intent(getActivity(), PrivateLetterActivity.class);
						intent.putExtra("userId", userId);
						intent.putExtra("userName", (String) v.getTag(R.id.userName));
						startActivity(intent);
					} else {
						Toast.makeText(context, "啊哦，不能给自己私信，去骚扰其他小伙伴吧",
								Toast.LENGTH_SHORT).show();
					}

				}
			});

			// Only the position is stored; the listener reads the rest from listData at tap time.
			holder.share_but.setTag(R.id.position, position);

			holder.share_but.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// selectedposition is updated, so the share handler and later actions refer to
					// this row.
					selectedposition = (Integer) v.getTag(R.id.position);
					
					
					ShareDialog shareDialog = new ShareDialog(getActivity(),
							R.style.myDialogTheme2);
					shareDialog.setImageUrl((String) listData.get(
							selectedposition).get("picUrl"));
					shareDialog.setContent((String) listData.get(
							selectedposition).get("itemName"));
					shareDialog.setWebUrl(
							"http://www.photoapp.example/share?userid="+listData.get(selectedposition).get("userId") +
							"&bid="+listData.get(selectedposition).get("itemId")
								);
					View view = listView.findViewWithTag(selectedposition);
					if (view == null) {
						Toast.makeText(context, "获取视图失败，请刷新后尝试",
								Toast.LENGTH_SHORT).show();
					} else {
						ImageView vi = (ImageView) view.findViewById(R.id.pictureImg);
						shareDialog.setBitmap(vi);
						shareDialog.show();

					}
				}
			});

			// Titles pass through Tool.ImgtoText, and LinkMovementMethod makes links inside them
			// tappable.
			if (listData.get(position).get("itemName") != null) {
				holder.snapTitle.setVisibility(View.VISIBLE);
				holder.snapTitle.setMovementMethod(LinkMovementMethod.getInstance());
				String s = (String) listData.get(position).get("itemName");

				// A title of up to 150 characters is shown whole, and the more link is hidden.
				if (s.length() <= TITLE_LENGTH) {
					holder.snapMore.setVisibility(View.GONE);

					holder.snapTitle.setText(Tool.ImgtoText(context, emotionsList, s,
							(40)));

				} else {
					// Longer titles are cut to 147 characters plus three dots, 150 in all, under a
					// 200-character filter. The more link keeps the full title and the title view
					// in its tags. Example: a 180-character title shows only its first 147
					// characters.
					holder.snapTitle
							.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
									200) });
					s = s.substring(0, TITLE_LENGTH - 3) + "...";
					holder.snapTitle.setText(Tool.ImgtoText(context, emotionsList, s,
							(40)));

					holder.snapMore.setVisibility(View.VISIBLE);
					holder.snapMore
							.setTag(R.id.showListConvertView_title,
									(String) listData.get(position).get(
											"itemName"));
					holder.snapMore.setTag(R.id.showListConvertView_text,
							holder.snapTitle);

					holder.snapMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String s = (String) v.getTag(R.id.showListConvertView_title);
							TextView text = (TextView) v.getTag(R.id.showListConvertView_text);
							
							// Raising the filter to 500 lets the full title through when it is
							// set, and then the more link hides itself.
							text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
							text.setText(Tool.ImgtoText(context, emotionsList, s, (40)));
							
							v.setVisibility(View.GONE);
						}
					});
				}
			} else {
				holder.snapTitle.setVisibility(View.GONE);
				holder.snapMore.setVisibility(View.GONE);
			}
			
			// Each mark carries its row position, item id, choice index and holder. Its listener
			// needs these because the holder field is replaced on the next bind.
			for (int i = 0; i < 4; i++) {
				holder.snapPushMark[i].setTag(R.id.showListConvertView_position, position);
				holder.snapPushMark[i].setTag(R.id.showListConvertView_itemid,
						(Long) listData.get(position).get("itemId"));
				holder.snapPushMark[i].setTag(R.id.findListConvertView_push, i);
				holder.snapPushMark[i].setTag(R.id.findListConvertView_mark, holder);
			}

			// recommendTag -1 disables all four choices, 0 means nothing is chosen yet, and 1 to 4
			// names the chosen one.
			int tag = (Integer) listData.get(position).get("recommendTag");
			

			switch (tag) {
			case -1:
				// All four show the imageNo set and cannot be tapped.
				for (int i = 0; i < 4; i++) {
					holder.snapPushImg[i].setImageResource(imageNo[i]);
					holder.snapPushMark[i].setClickable(false);
					holder.snapPushMark[i].setVisibility(View.INVISIBLE);
				}
				
				break;
			default:
				for (int i = 0; i < 4; i++) {
					// Nothing chosen: all four choices are shown and can be tapped.
					if(tag==0){
						holder.snapPushImg[i].setImageResource(imageOn[i]);
						holder.snapPushMark[i].setClickable(true);
						holder.snapPushMark[i].setVisibility(View.VISIBLE);
					}else if (tag - 1 == i) {
						holder.snapPushImg[i].setImageResource(imageOn[i]);
						holder.snapPushMark[i].setClickable(true);
						holder.snapPushMark[i].setVisibility(View.VISIBLE);
					} else {
						holder.snapPushImg[i].setImageResource(imageOff[i]);
						holder.snapPushMark[i].setClickable(false);
						holder.snapPushMark[i].setVisibility(View.INVISIBLE);
					}
					
					// Setting a click listener makes a view clickable again, so the marks that
					// were set unclickable above are kept from taps only by being invisible.
					holder.snapPushMark[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							final int which = (Integer) v.getTag(R.id.findListConvertView_push);
							selectedItemId = (Long) v.getTag(R.id.showListConvertView_itemid);
							selectedposition = (Integer) v.getTag(R.id.showListConvertView_position);
							// The current tag is read from listData at tap time rather than at
							// bind time, so a choice made since the last bind is seen.
							int tag = (Integer) listData.get(selectedposition).get("recommendTag");

							if (tag == 0) {
								// The choice index plus one is both the value sent to the service
								// and the new recommendTag.
								selectedPushId = which + 1;
								new Thread(runnable_push).start();

								// The reminder popup shows while the push thread runs.
								reminder();

								Animation localAnimation = AnimationUtils.loadAnimation(context, R.anim.tl_push);

								GridHolder holder = (GridHolder) v.getTag(R.id.findListConvertView_mark);

								// The row is updated on screen at once: the tapped mark animates
								// and the others turn grey and hidden, matching what getView draws
								// for the new tag.
								for (int i = 0; i < 4; i++) {
									if (which == i) {
										holder.snapPushMark[i].startAnimation(localAnimation);
										int position = (Integer) v.getTag(R.id.showListConvertView_position);
										// The new tag is stored before any answer from the
										// service, so a redraw keeps the choice.
										listData.get(position).put("recommendTag",selectedPushId);
										v.setTag(R.id.findListConvertView_push,selectedPushId);
									} else {
										holder.snapPushImg[i].setImageResource(imageOff[i]);
										holder.snapPushMark[i].setClickable(false);
										holder.snapPushMark[i].setVisibility(View.INVISIBLE);
									}
								}
							} else {
								// Tapping a choice that is already made asks whether to cancel it;
								// on confirmation runnable_push_delete runs, and message 5 or 6
								// redraws the row.
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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

						}
					});
				}
				break;
				
			}
			
			

			// A non-zero recommendCount shows how many friends recommended the post; tapping that
			// text opens PushActivity for the item.
			if ((Integer) listData.get(position).get("recommendCount") != 0) {
				holder.snapPushNotificationLay.setVisibility(View.VISIBLE);
				holder.snapPushNotificationText.setText((Integer) listData
						.get(position).get("recommendCount")
						+ "个朋友留下足迹！");
			} else {
				holder.snapPushNotificationLay.setVisibility(View.GONE);
			}

			holder.snapPushNotificationText.setTag(
					(Long) listData.get(position).get("itemId"));
			holder.snapPushNotificationText
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							Long itemId = (Long) v.getTag();

							Intent intent = new Intent(getActivity(), PushActivity.class);
							intent.putExtra("itemId", itemId);
							startActivity(intent);
						}
					});

			// The type tag row shows only for posts that had exactly one type; tapping it opens
			// FindDetailActivity for that type.
			if (listData.get(position).get("typeName") != null) {
				holder.snapTagLay.setVisibility(View.VISIBLE);
				holder.snapTagText.setText((String) listData.get(position).get(
						"typeName"));

				holder.snapTagText.setTag(R.id.typeId,
						(Long) listData.get(position).get("typeId"));
				holder.snapTagText.setTag(R.id.typeName,
						(String) listData.get(position).get("typeName"));

				holder.snapTagText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent(getActivity(),
								FindDetailActivity.class);
						intent.putExtra("typeId",
								(Long) v.getTag(R.id.typeId));
						intent.putExtra("typeName",
								(String) v.getTag(R.id.typeName));
						startActivity(intent);
					}
				});
			} else {
				holder.snapTagLay.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Crops the loaded avatar to a centered 50 dp square, rounds it and sets it; a missing or
		 * empty bitmap clears the view.
		 */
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
				if (mbitmap == null || mbitmap.getWidth() <= 0
						|| mbitmap.getHeight() <= 0)
					vi.setImageBitmap(null);
				else {
					Bitmap bitmap = ThumbnailUtils.extractThumbnail(mbitmap,
							Tool.dp2px(context, 50), Tool.dp2px(context, 50));
					bitmap = ImageUtil.toRoundBitmap(bitmap);
					vi.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			}
		};

		/**
		 * Sets the loaded picture, then places the post's labels on img_lay, using the tags set in
		 * getView.
		 */
		ImageLoadingListener listener_image = new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			}

			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			}

			@Override
			public void onLoadingComplete(String arg0, View v, Bitmap bitmap) {

				ImageView vi = (ImageView) v;
				vi.setImageBitmap(bitmap);

				RelativeLayout labelLay = (RelativeLayout) v.getTag(R.id.labelLay);
				
				TagViewLeft[] label_list =  (TagViewLeft[]) v.getTag(R.id.labelViewList);
				
				@SuppressWarnings("unchecked")
				ArrayList<SnapLabelPosition> labelList = (ArrayList<SnapLabelPosition>) v.getTag(R.id.labelList);

				// Labels are drawn only for lists of at most five, matching the five reusable
				// views; a longer list draws none.
				if (labelList != null && labelList.size() <= 5) {
					for (int i = 0; i < labelList.size(); i++) {
						SnapLabelPosition snapLabelPosition = labelList.get(i);

						String name = snapLabelPosition.getLabelname();

						long id = snapLabelPosition.getLabelid();
						int type = snapLabelPosition.getLabeltype();
						// isLeft is true only for layout type 0.
						Boolean isLeft = (snapLabelPosition.getLayouttype() == 0 ? true	: false);
						
						double x = snapLabelPosition.getX();
						double y = snapLabelPosition.getY();

						// Label positions are relative to the picture scaled to screen width
						int width = ConstantValue.screenWidth;
						// The height is computed the same way getView sized the picture, but from
						// the loaded bitmap's own width and height.
						int height = (int) (((float) bitmap.getHeight() / (float) bitmap.getWidth()) * ConstantValue.screenWidth);
						
						TagViewLeft label = Tool.buildLabel(context, label_list[i], name, id,
								type, isLeft);

						label.setTag(R.id.labelOfficial, snapLabelPosition.isOfficial());
						RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						// x and y are fractions of the scaled picture. Example: x 0.25 and y 0.5
						// on a 1080 by 1440 picture put the label's top left at 270, 720.
						param.setMargins((int) (width * x), (int) (height * y), 0, 0);

						// Labels are added after the picture, so they are children 1 and up, which
						// are the ones the picture tap toggles.
						labelLay.addView(label, param);
						label.setVisibility(View.VISIBLE);
						
						label.startAnimation();

						label.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// brandId comes from the label's labelId tag, and only a positive
								// id opens anything. Official labels go to BrandDetailActivity;
								// the rest go to AlbumActivity with from set to Brand.
								long brandId = (Long) v.getTag(R.id.labelId);
								Boolean isOfficial = (Boolean) v.getTag(R.id.labelOfficial);

								if (brandId > 0) {
									Intent intent = new Intent();
									if (isOfficial)
										intent.setClass(context, BrandDetailActivity.class);
									else {
										intent.setClass(context, AlbumActivity.class);
										intent.putExtra("from", "Brand");
									}
									
									intent.putExtra("brandId", brandId);
									ShowListFragment.this
											.startActivity(intent);
								}
							}
						});
					}

				}
			}

			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			}
		};

		// Loads the next page when scrolling stops at the bottom
		AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_IDLE:
					// getCount includes the footer, so this fires when scrolling stops with the
					// footer row in view.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						// The check and the set both happen on the main thread, so only one
						// runnable is started until that runnable clears the flag.
						if (!isLoading) {
							isLoading = true;
							new Thread(runnable).start();
						}
					}
				// The idle case falls through to this break; fling needs no work.
				case SCROLL_STATE_FLING:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		};
	}

	/**
	 * Reloads page 1 for pull to refresh and uploadRefresh. The background part only fetches.
	 * onPostExecute then, on the main thread, rebuilds listData in place, resets paging and the
	 * footer, rewrites the cache and ends the refresh indicator.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<SnapItem>> {

		@Override
		protected List<SnapItem> doInBackground(Void... params) {

			List<SnapItem> result = null;
			SnapServiceClient snapclient = new SnapServiceClient();

			try {
				// Waits one second before sending the request.
				Thread.sleep(1000);

				SnapService.Client c = snapclient.open(getActivity());
				// Always asks for page 1, whatever currentPage holds.
				snapItemList = c.getItemsByTimeS(ConstantValue.snapUser.getUserId(), ITEMNUM, 1);

				// An empty or failed result stays null, which onPostExecute treats as nothing to
				// change.
				if (null != snapItemList && snapItemList.size() != 0) {
					result = snapItemList;
				}

			} catch (NoNetWorkException e) {

				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
			}
			snapclient.close();

			return result;
		}

		@Override
		protected void onPostExecute(List<SnapItem> snapItemList) {

			try {
				if (snapItemList != null) {
					// Cleared in place rather than replaced, so the adapter still sees the same
					// list.
					listData.clear();
					for (int i = 0; i < snapItemList.size(); i++) {
						hashmap = new HashMap<String, Object>();
						hashmap.put("itemId", snapItemList.get(i).getItemId());
						hashmap.put("userId", snapItemList.get(i).getUserId());
						hashmap.put("itemName", snapItemList.get(i)
								.getItemName());
						hashmap.put("userName", snapItemList.get(i)
								.getUserName());
						hashmap.put("headUrl", snapItemList.get(i).getHeadUrl());
						hashmap.put("identityType", snapItemList.get(i)
								.getIdentityType());
						hashmap.put("picUrl", snapItemList.get(i).getPicUrl());
						hashmap.put("picWidth", snapItemList.get(i)
								.getItemWidth());
						hashmap.put("picHeight", snapItemList.get(i)
								.getItemHeight());
						hashmap.put("pubTime", snapItemList.get(i).getPubTime());
						hashmap.put("recommendTag", snapItemList.get(i)
								.getRecommendTag());
						hashmap.put("recommendCount", snapItemList.get(i)
								.getRecommendCount());

						hashmap.put("commentCount", snapItemList.get(i)
								.getCommentCount());
						hashmap.put("address", snapItemList.get(i).getPubPlace());
						
						hashmap.put("labelList", snapItemList.get(i).getLabelList());

						List<SnapComment> temList = snapItemList.get(i)
								.getSnapComments();
						ArrayList<SnapComment> commtentList = new ArrayList<SnapComment>();
						for (int j = 0; j < temList.size(); j++) {
							commtentList.add(temList.get(j));
						}
						hashmap.put("commtentList", commtentList);

						List<SnapItemType> temTypeList = snapItemList.get(i)
								.getItemTags();
						if (temTypeList != null && temTypeList.size() == 1) {
							SnapItemType snapItemType = temTypeList.get(0);
							hashmap.put("typeName", snapItemType.getTypeName());
							hashmap.put("typeId", snapItemType.getTypeId());
						}
						listData.add(hashmap);

					}
					
					if (listView.getAdapter() == null) {
						showAdapter = new ShowAdapter(getActivity(), listData, listView);
						setListAdapter(showAdapter);
					} else {
						showAdapter.notifyDataSetChanged();
					}
					// Page 1 is now loaded, so the next scroll load asks for page 2.
					currentPage = 2;
					// The end marker of an earlier last page goes unless page 1 is itself short
					pageEnd.setVisibility(snapItemList.size() < ITEMNUM ? View.VISIBLE : View.INVISIBLE);
					// Example: 20 items keep the spinner for more pages; 8 items show the end
					// image instead.
					pageFooterLoad.setVisibility(snapItemList.size() < ITEMNUM ? View.INVISIBLE : View.VISIBLE);
					// Only page 1 is in listData here, so the cache again holds just the first
					// page.
					bufferMemory();
					if (mRefreshable_view != null)
						mRefreshable_view.onRefreshComplete();
				} else {
					if (mRefreshable_view != null)
						mRefreshable_view.onRefreshComplete();
				}

			} catch (Exception e) {
				// Any failure while rebuilding still stops the refresh indicator.
				if (mRefreshable_view != null)
					mRefreshable_view.onRefreshComplete();
			}
		}

	}

	/**
	 * Inflates the list footer and keeps its end image and spinner in fields for message 4 and
	 * GetDataTask.
	 */
	private View getFooterView() {

		View localView = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.snap_list_footer, null);
		pageEnd = (ImageView) localView.findViewById(R.id.pageEnd);
		pageFooterLoad = (ProgressBar) localView
				.findViewById(R.id.pageFooterLoad);
		localView.setClickable(false);
		return localView;
	}

	/**
	 * Public entry for reloading page 1 from outside the fragment; takes the same path as pull to
	 * refresh.
	 */
	public void uploadRefresh() {
		new GetDataTask().execute();
	}

	/**
	 * Shows the reminder popup at the right edge, a quarter of the screen height above center, and
	 * dismisses it 2000 ms later. Example: on a 1920-pixel-tall screen the y offset is -480.
	 */
	private void reminder() {
		final PopupWindow mPopupWindow = new PopupWindow(
				getActivity().getLayoutInflater().inflate(
						R.layout.reminder, null),
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);

		mPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
		mPopupWindow.showAtLocation(
				mMainView, 
				Gravity.RIGHT | Gravity.CENTER_VERTICAL, 
				0,
				-ConstantValue.screenHeight/4
		);

		 // A new Handler bound to the main thread runs the dismissal. It is not myHandler, so
		 // clearing myHandler leaves this dismissal queued.
		 new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				mPopupWindow.dismiss();
				
			}
			 
		 }, 2000);

	}

	// Caches the list in preferences so it can be shown on the next start
	private void bufferMemory() {
		// Serializes the whole listData, Base64-encodes it and stores it under fanBagList, the key
		// onCreate reads. A failure, such as an element that cannot be serialized, is only logged
		// and leaves the old cache in place.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(listData);
			byte[] bytes = baos.toByteArray();
			String productBase64 = new String(Base64.encode(bytes,
					Base64.DEFAULT));

			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putString("fanBagList", productBase64);
			// commit writes synchronously on the calling thread; both callers of this method run
			// on the main thread.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
