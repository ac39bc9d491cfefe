/*
 * Shows a paged feed of photo items, either one user's items or the items under one label, as a
 * detailed list or as a grid of three thumbnails per row. The list starts in thumbnail mode when a
 * "from" extra is present. Worker threads and one AsyncTask call the service client and report
 * back through numbered messages to myHandler, which updates views on the main thread. listData is
 * the shared model, one map per item, and thumbData is rebuilt from it whenever rows change. Row
 * click handlers store the chosen item in the selected* fields before starting the runnable that
 * reads them.
 */
package la.mika.android.activity;

import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetec.service.SnapComment;
import com.quabetec.service.SnapItem;
import com.quabetec.service.SnapItemType;
import com.quabetec.service.SnapLabelPosition;
import com.quabetec.service.SnapService.Client;
import com.quabetec.service.SnapServiceClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.adapter.ThumbAdapter;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.ShareDialog;
import la.mika.android.dialog.ShowSetDialog;
import la.mika.android.mywidget.TagViewLeft;
import la.mika.android.thirdparty.Emotions;
import la.mika.android.tool.ImageFileCache;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;
import la.mika.android.view.PullToRefreshBase;
import la.mika.android.view.PullToRefreshListView;

public class AlbumActivity extends SuperListActivity implements OnClickListener {
	/**
	 * Static, so it is shared by every instance of this screen. The page loader sets it to true
	 * while it runs, and the scroll listener starts a new page load only while it is false. The
	 * recommend runnables also set it back to false when they finish.
	 */
	public static Boolean isLoading = false;
	/**
	 * Page size sent with every page request; a page that returns fewer items than this is treated
	 * as the end of the feed.
	 */
	private static int ITEMNUM = 21;
	/**
	 * Request code for the title editor; onActivityResult only acts on results that carry this
	 * code.
	 */
	private static int EDIT_TITLE = 1;
	/**
	 * Messages 0 and 1 toggle the loading layout only while this is true, so later page loads show
	 * only the footer spinner; message 1 clears it after the first load.
	 */
	private Boolean firstLoading = true;
	/**
	 * Next page number to request. The pull-to-refresh task resets it to 2 after it reloads page
	 * 1.
	 */
	private int currentPage = 1;
	private View mView;
	private List<SnapItem> snapItemList;
	private List<Emotions> emotionsList;
	private LinearLayout loadingLay;
	private ProgressBar pageFooterLoad;
	private ImageView pageEnd;
	/**
	 * One map per item with keys such as itemId, picUrl, recommendTag and commtentList. It is
	 * changed only on the main thread, and ShowAdapter reads it through the same reference.
	 */
	private ArrayList<HashMap<String, Object>> listData;
	/**
	 * Grid rows derived from listData, three items per row under keys suffixed 1, 2 and 3;
	 * deliveryImageData appends to it, so it is cleared before every rebuild.
	 */
	private ArrayList<HashMap<String, String>> thumbData;
	/**
	 * Scratch map that only the refresh task's onPostExecute uses while it builds rows.
	 */
	private HashMap<String, Object> hashmap;
	private PullToRefreshListView mRefreshListView;
	private ListView listView;
	private ThumbAdapter thumbAdapter;
	private ShowAdapter showAdapter;
	/**
	 * Item targeted by the recommend, cancel, delete and report runnables; row click handlers set
	 * it before those threads start, and the threads read it when they run.
	 */
	private long selectedItemId = 0;
	/**
	 * Recommend icon chosen by the user, 1 to 4, which is the icon index plus one; runnable_push
	 * sends it to the server.
	 */
	private int selectedPushId = 0;
	/**
	 * Row index in listData of the last clicked row; message 5, message 7, the collect runnable
	 * and the share and edit actions all index listData with it.
	 */
	private int selectedposition = 0;
	/**
	 * 1 selects the detailed list (ShowAdapter), 2 the thumbnail grid (ThumbAdapter); the handler
	 * and the refresh task pick the adapter to update from this value.
	 */
	private int type = 1;
	private ImageView setting;
	private ImageView pictureFactroy;
	private RadioButton right;
	private RadioButton left;
	private ProgressDialog mProgressDialogLoading;
	/**
	 * Read only when "from" is present, in which case the label feed is requested instead of the
	 * user feed.
	 */
	private long brandId;
	private Intent intent;
	private String from;
	private long userId;
	/**
	 * Shared alert builder with only an OK button; messages 5 and 6 set its message and create a
	 * new dialog from it each time.
	 */
	private Builder builder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflated root is kept in mView because reminder() anchors its popup window to it.
		mView = getLayoutInflater().inflate(R.layout.album, null);
		setContentView(mView);
		emotionsList = Tool.getEmotion(AlbumActivity.this);
		intent = getIntent();
		// A non-null "from" selects the label feed by brandId and the grid tab; when it is null,
		// the feed of userId is shown as a list.
		from = intent.getStringExtra("from");
		if (from != null) {
			brandId = intent.getLongExtra("brandId", 0);
		} else {
			userId = intent.getLongExtra("userId", 0);
		}
		init();
		// Both lists must exist before the loader thread starts, because the append it posts and
		// message 2 both use them.
		listData = new ArrayList<HashMap<String, Object>>();
		thumbData = new ArrayList<HashMap<String, String>>();
		// Starts the first page load; currentPage is 1 at this point, so page 1 is fetched.
		new Thread(runnable).start();
		builder = new Builder(this);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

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
		// Drops queued messages and posted runnables so they are not handled after the views are
		// gone.
		myHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Created while the activity is built on the main thread, so it runs on the main looper and
	 * every case here may touch views. Codes: 0 and 1 show and hide the first-load spinner, 2
	 * rebuilds rows, 3 and 15 report errors, 4 marks the end, 5 and 6 report a recommend cancel,
	 * 7, 8 and 17 report a delete, 9 and 16 open a progress dialog, 10 closes it, 11 and 12 report
	 * a report call, 13 and 14 report a save.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				// Only the first load hides the list behind the loading layout; later loads keep
				// the list visible and rely on the footer.
				if (firstLoading) {
					loadingLay.setVisibility(LinearLayout.VISIBLE);
					listView.setVisibility(View.INVISIBLE);
				}
			}
				break;
			case 1: {
				if (firstLoading) {
					loadingLay.setVisibility(LinearLayout.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
					firstLoading = false;
				}
			}
				break;
			case 2:
				// deliveryImageData only appends, so the old rows must be cleared first or every
				// item would appear twice in the grid.
				thumbData.clear();
				deliveryImageData(listData);
				// The adapter matching the current mode is created the first time data arrives and
				// only notified afterwards; both adapters hold references to listData or
				// thumbData, so notifying is enough to show the appended rows.
				if (type == 1) {
					// 通知ListView数据传递 更新
					if (listView.getAdapter() == null) {
						showAdapter = new ShowAdapter(AlbumActivity.this,
								listData, listView);
						listView.setAdapter(showAdapter);
					} else {
						showAdapter.notifyDataSetChanged();
					}
				} else {
					if (listView.getAdapter() == null) {
						thumbAdapter = new ThumbAdapter(AlbumActivity.this,
								thumbData, listView, runnable);
						listView.setAdapter(thumbAdapter);
					} else {
						thumbAdapter.notifyDataSetChanged();// 数据传递
					}
				}
				break;
			case 3: {
				Toast.makeText(AlbumActivity.this, "蜜咔堵车鸟，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
				break;
			case 4: {
				// Swaps the footer spinner for the end marker once a short page has been received.
				pageEnd.setVisibility(ImageView.VISIBLE);
				pageFooterLoad.setVisibility(ProgressBar.INVISIBLE);
			}
				break;
			case 5: {
				builder.setMessage("删除成功");
				builder.create().show();
				// Setting recommendTag to 0 puts the row back into the state where all four
				// recommend icons can be clicked, as getView draws tag 0.
				listData.get(selectedposition).put("recommendTag", 0);
				showAdapter.notifyDataSetChanged();
			}
				break;
			case 6: {
				builder.setMessage("删除失败");
				builder.create().show();
				// Redraws the row from listData, which was not changed, so the previous recommend
				// state is shown again.
				showAdapter.notifyDataSetChanged();
			}
				break;
			case 7: {
				Toast.makeText(AlbumActivity.this, "删除成功", Toast.LENGTH_SHORT)
						.show();
				// Removes the row at selectedposition, so it must still be the position set by the
				// row's menu click. The grid rows are rebuilt from the remaining items.
				listData.remove(selectedposition);
				thumbData.clear();
				deliveryImageData(listData);
				showAdapter.notifyDataSetChanged();
			}
				break;
			case 8: {
				Toast.makeText(AlbumActivity.this, "删除失败", Toast.LENGTH_SHORT)
						.show();
			}
				break;
			case 9: {
				// Any earlier progress dialog is closed and dropped first, so
				// mProgressDialogLoading only ever refers to the dialog now on screen.
				if (mProgressDialogLoading != null) {
					if (mProgressDialogLoading.isShowing()) {
						mProgressDialogLoading.dismiss();
					}
					mProgressDialogLoading = null;
				}
				mProgressDialogLoading = new ProgressDialog(AlbumActivity.this,
						R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				// Cancelling is turned off, yet the key listener below dismisses the dialog on any
				// key event and returns false so the key is still handled normally.
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage("正在删除...");
				mProgressDialogLoading.show();
				mProgressDialogLoading
						.setOnKeyListener(new OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								dialog.dismiss();
								return false;
							}
						});

			}
				break;
			case 10: {
				// Closes the dialog but keeps the reference; messages 9 and 16 replace it the next
				// time one is needed.
				if (mProgressDialogLoading != null
						&& mProgressDialogLoading.isShowing()) {
					mProgressDialogLoading.dismiss();
				}
			}
				break;
			case 11: {
				Toast.makeText(AlbumActivity.this, "发送成功", Toast.LENGTH_SHORT)
						.show();
			}
				break;
			case 12: {
				Toast.makeText(AlbumActivity.this, "发送失败", Toast.LENGTH_SHORT)
						.show();
			}
				break;
			case 13: {
				Toast.makeText(AlbumActivity.this, "收藏失败，图片不存在",
						Toast.LENGTH_SHORT).show();
				// Messages 13 and 14 end the save started by message 16, closing its dialog as
				// well as showing the result toast.
				if (mProgressDialogLoading != null
						&& mProgressDialogLoading.isShowing()) {
					mProgressDialogLoading.dismiss();
				}
			}
				break;
			case 14: {
				Toast.makeText(AlbumActivity.this, "收藏成功,到蜜咔收藏中查看",
						Toast.LENGTH_SHORT).show();
				if (mProgressDialogLoading != null
						&& mProgressDialogLoading.isShowing()) {
					mProgressDialogLoading.dismiss();
				}
			}
				break;
			case 15: {
				Toast.makeText(AlbumActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
			}
				break;
			case 16: {
				if (mProgressDialogLoading != null) {
					if (mProgressDialogLoading.isShowing()) {
						mProgressDialogLoading.dismiss();
					}
					mProgressDialogLoading = null;
				}
				// Same dialog handling as message 9, with the text shown while a picture is saved.
				mProgressDialogLoading = new ProgressDialog(AlbumActivity.this,
						R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage("正在保存...");
				mProgressDialogLoading.show();
				mProgressDialogLoading
						.setOnKeyListener(new OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								dialog.dismiss();
								return false;
							}
						});
			}
				break;
			case 17:
				Toast.makeText(AlbumActivity.this, "图片被锁定，删除失败，请联系工作人员",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Fetches the next page on a background thread and appends it to listData on the UI thread. It reports to the UI only through
	 * myHandler: 0 shows the first-load spinner, 2 rebuilds the views, 4 marks the end of the
	 * list, 1 hides the spinner, 3 and 15 report errors. isLoading stays true while the page is
	 * fetched, so scrolling cannot start a second load at the same time.
	 */
	private Runnable runnable = new Runnable() {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			isLoading = true;// 标识正在加载更多
			myHandler.sendEmptyMessage(0);
			// A new client is opened for each call and closed after the try block on both the
			// success and the error paths.
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				Client c = snapclient.open(AlbumActivity.this);
				if (from == null) {
					// The current page is passed, and the counter advances once the call returns.
					// Page 1 is requested first and the counter is left at 2.
					snapItemList = c.getItemsByHostIdByPageS(
							ConstantValue.snapUser.getUserId(), userId,
							ITEMNUM, currentPage);
				} else {
					snapItemList = c.getItemsByLabelIdByPageS(
							ConstantValue.snapUser.getUserId(), brandId,
							ITEMNUM, currentPage);
				}
				// Incremented whether or not the page had items, so a second scroll to the bottom
				// after the end asks for the following page again.
				currentPage++;
				// An empty page appends nothing and sends no message 2; the end check below still
				// marks the list end.
				if (snapItemList == null || snapItemList.size() == 0) {
				} else {
					// The maps are built on the worker thread into a local list, so listData
					// itself is only touched on the main thread.
					final ArrayList<HashMap<String, Object>> pageData = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < snapItemList.size(); i++) {
						HashMap<String, Object> hashmap = new HashMap<String, Object>();
						hashmap.put("itemId", snapItemList.get(i).getItemId());
						hashmap.put("userId", snapItemList.get(i).getUserId());
						hashmap.put("itemName",
								snapItemList.get(i).getItemName());
						hashmap.put("userName",
								snapItemList.get(i).getUserName());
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
								.getCommentCount()); // 评论数量
						hashmap.put("address", snapItemList.get(i).getPubPlace()); // 发布地点
						hashmap.put("labelList", snapItemList.get(i)
								.getLabelList()); // 品牌列表

						// commtentList
						List<SnapComment> temList = snapItemList.get(i)
								.getSnapComments();
						ArrayList<SnapComment> commtentList = new ArrayList<SnapComment>();
						// The comments are copied into an ArrayList because getView and the
						// comment screens cast this value to ArrayList.
						for (int j = 0; j < temList.size(); j++) {
							commtentList.add(temList.get(j));
						}
						hashmap.put("commtentList", commtentList);

						// 填充itemTag
						List<SnapItemType> temTypeList = snapItemList.get(i)
								.getItemTags();
						// typeName and typeId are stored only when the item has exactly one tag;
						// with zero or several tags the keys are absent and getView hides the tag
						// row.
						if (temTypeList != null && temTypeList.size() == 1) {
							SnapItemType snapItemType = temTypeList.get(0);
							hashmap.put("typeName", snapItemType.getTypeName());
							hashmap.put("typeId", snapItemType.getTypeId());
						}
						pageData.add(hashmap);
					}
					// The page is appended on the UI thread, just before message 2 rebuilds the views.
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							listData.addAll(pageData);
						}
					});
					// The handler queue keeps order, so this rebuild runs after the posted append
					// and sees the new rows.
					myHandler.sendEmptyMessage(2);
				}
				// A page shorter than ITEMNUM ends the feed: 13 items shows the end marker, 21
				// does not. A null result counts as the end as well.
				if (snapItemList == null || snapItemList.size() < ITEMNUM) {
					myHandler.sendEmptyMessage(4);// 页面已经到底
				}
			} catch (NoNetWorkException e) {
				// Errors report once (15 for no network, 3 otherwise) and still fall through to
				// close the client and send message 1.
				isLoading = false;
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			isLoading = false;
			// Hides the first-load spinner whether the load worked or not, so the screen does not
			// stay on the loading layout after an error.
			myHandler.sendEmptyMessage(1);
		}
	};

	/**
	 * Sends the chosen recommend for selectedItemId. No success message is sent because the click
	 * handler has already updated the row in listData before this thread runs.
	 */
	private Runnable runnable_push = new Runnable() {
		@Override
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				Client c = snapclient.open(AlbumActivity.this);
				c.doRecommendItemS(ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), selectedItemId,
						selectedPushId);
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
	private Runnable runnable_push_delete = new Runnable() {
		@Override
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				Client c = snapclient.open(AlbumActivity.this);
				// Status 200 leads to message 5, which resets the row's recommendTag to 0; any
				// other status leads to message 6 and the row keeps its tag.
				if (c.cancelRecommendItemS(ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), selectedItemId) == 200) {
					myHandler.sendEmptyMessage(5);
				} else {
					myHandler.sendEmptyMessage(6);
				}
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
	private Runnable runnable_delete = new Runnable() {
		@Override
		public void run() {
			// Shows the progress dialog before the network call; message 10 at the end closes it
			// on every path that reaches it.
			myHandler.sendEmptyMessage(9);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				Client c = snapclient.open(AlbumActivity.this);
				int status = c.doDeleteItemS(
						ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), selectedItemId);
				// 200 removes the row through message 7, 617 shows the separate toast of message
				// 17, and any other status shows the failure toast of message 8.
				if (status == 200) {
					myHandler.sendEmptyMessage(7);
				} else if (status == 617) {
					myHandler.sendEmptyMessage(17);
				} else {
					myHandler.sendEmptyMessage(8);
				}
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
	 * Reports selectedItemId with 0 and null as the last two arguments. It reuses message 9 for
	 * its progress dialog, and 200 leads to message 11, any other status to message 12.
	 */
	private Runnable runnable_report = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(9);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				Client c = snapclient.open(AlbumActivity.this);
				if (c.doReport(ConstantValue.snapUser.getUserId(),
						selectedItemId, 0, null) == 200) {
					myHandler.sendEmptyMessage(11);
				} else {
					myHandler.sendEmptyMessage(12);
				}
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
	 * Posted to myHandler rather than run on a new thread, so it runs on the main thread and may
	 * read views. Message 16 is queued, so it is handled only after this run ends, just ahead of
	 * 13 or 14.
	 */
	private Runnable runnable_collect = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(16);
			// getView tags each row with its position, so this finds the row only while it is on
			// screen; a scrolled-off row gives null and the save fails with message 13.
			View view = listView.findViewWithTag(selectedposition);
			ImageView vi = view != null ? (ImageView) view.findViewById(R.id.pictureImg) : null;
			if (vi != null) {
				vi.setDrawingCacheEnabled(true);
				// The bitmap comes from the image view's drawing cache, the picture as displayed;
				// the cache is turned off again on both branches.
				Bitmap mBitmap = vi.getDrawingCache();
				if (mBitmap == null) {
					myHandler.sendEmptyMessage(13);
					vi.setDrawingCacheEnabled(false);
				} else {
					// The bitmap is saved under its picUrl, and that same URL is then handed to
					// ImageUtil.scanPhotoGet with this activity.
					ImageFileCache mImageFileCache = new ImageFileCache("蜜咔收藏");
					mImageFileCache
							.saveBmpToSd(
									mBitmap,
									(String) listData.get(selectedposition).get(
											"picUrl"));
					ImageUtil.scanPhotoGet((String) listData.get(
							selectedposition).get("picUrl"), AlbumActivity.this);
					vi.setDrawingCacheEnabled(false);
					myHandler.sendEmptyMessage(14);
				}
			} else {
				myHandler.sendEmptyMessage(13);
			}
		}
	};

	/**
	 * Wires the action bar buttons, the pull-to-refresh list with its footer, and the two tabs
	 * that switch between list and grid mode.
	 */
	private void init() {
		// 设置 相机 返回 等标题栏容器
		setting = (ImageView) findViewById(R.actionbar.menu3);
		setting.setOnClickListener(this);
		pictureFactroy = (ImageView) findViewById(R.actionbar.menu1);
		pictureFactroy.setOnClickListener(this);
		ImageView ss = (ImageView) findViewById(R.actionbar.homeIcon);
		ss.setVisibility(View.GONE);
		ImageView backArrow = (ImageView) findViewById(R.actionbar.backArrow);
		backArrow.setVisibility(View.VISIBLE);
		TextView homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setVisibility(View.VISIBLE);
		homeText.setText("我的相片");
		homeText.setCompoundDrawables(null, null, null, null);

		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setClickable(true);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlbumActivity.this.finish();
			}
		});
		// 列表展示容器
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// The inner ListView is what the adapters, the footer and findViewWithTag work on; the
		// wrapper only handles the pull gesture.
		listView = mRefreshListView.getRefreshableView();
		listView.setBackgroundResource(R.color.tl_bg);
		listView.setDividerHeight(0);
		// The footer is added here, before any adapter is set; its views become pageEnd and
		// pageFooterLoad.
		listView.addFooterView(getFooterView());
		// 下拉刷新
		mRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					// Each pull starts a new GetDataTask, which reloads page 1 and ends the
					// refresh in onPostExecute.
					@Override
					public void onRefresh() {
						// 在此中设置下拉刷新的监听器，通过onRefreshComplete告知组件刷新完毕
						new GetDataTask().execute(); // 自定义AsyncTask实现更新
					}
				});

		loadingLay = (LinearLayout) findViewById(R.id.loadingLay);
		RadioGroup rb_group = (RadioGroup) findViewById(R.switchtab.rb_group);
		left = (RadioButton) findViewById(R.switchtab.left);
		right = (RadioButton) findViewById(R.switchtab.right);
		left.setTextColor(Color.WHITE);
		right.setTextColor(Color.rgb(99, 99, 99));
		// The right tab is checked before the listener is attached at the next step, so this check
		// does not fire it; type is set to 2 by hand here instead.
		if (from != null) {
			rb_group.check(right.getId());
			type = 2;
			left.setTextColor(Color.rgb(99, 99, 99));
			right.setTextColor(Color.WHITE);
		}
		rb_group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == left.getId()) {
					left.setTextColor(Color.WHITE);
					right.setTextColor(Color.rgb(99, 99, 99));
					type = 1;
					// Each tab switch detaches the adapter and builds a new one over the current
					// data. Only ShowAdapter installs the scroll listener that loads more pages.
					listView.setAdapter(null);
					showAdapter = new ShowAdapter(AlbumActivity.this, listData,
							listView);
					listView.setAdapter(showAdapter);
				} else {
					left.setTextColor(Color.rgb(99, 99, 99));
					right.setTextColor(Color.WHITE);
					type = 2;
					listView.setAdapter(null);
					thumbAdapter = new ThumbAdapter(AlbumActivity.this,
							thumbData, listView, runnable);
					listView.setAdapter(thumbAdapter);
				}
			}
		});
	}

	/**
	 * 将逐条的图片数据按每行三张组织为缩略图数据
	 * 
	 * @param listData
	 *            逐条的图片数据
	 */
	private void deliveryImageData(ArrayList<HashMap<String, Object>> listData) {
		// Groups items three per row. With 7 items: items 1 to 3 fill row one at i=3, items 4 to 6
		// fill row two at i=6, and item 7 is flushed alone at i=7. Values are turned into strings
		// by concatenation, so a null becomes the text "null".
		HashMap<String, String> thumbHashmap = new HashMap<String, String>();
		for (int i = 1; i <= listData.size(); i++) {
			HashMap<String, Object> hashmap = listData.get(i - 1);
			// i counts from 1, so i % 3 gives the slot: 1 is the first column, 2 the second, 0 the
			// third, which completes the row.
			switch (i % 3) {
			case 0:
				thumbHashmap.put("itemId3", hashmap.get("itemId") + "");
				thumbHashmap.put("url3", hashmap.get("picUrl") + "");
				thumbHashmap.put("comment3", hashmap.get("commentCount") + "");
				thumbHashmap
						.put("recommend3", hashmap.get("recommendCount") + "");
				thumbData.add(thumbHashmap);
				thumbHashmap = new HashMap<String, String>();
				break;
			case 1:
				thumbHashmap.put("itemId1", hashmap.get("itemId") + "");
				thumbHashmap.put("url1", hashmap.get("picUrl") + "");
				thumbHashmap.put("comment1", hashmap.get("commentCount") + "");
				thumbHashmap
						.put("recommend1", hashmap.get("recommendCount") + "");
				// Flushes a last row holding one item, e.g. 10 items, where i=10 leaves 10 % 3 ==
				// 1.
				if (listData.size() % 3 == 1 && i == listData.size()) {
					thumbData.add(thumbHashmap);
					thumbHashmap = new HashMap<String, String>();
				}
				break;
			case 2:
				thumbHashmap.put("itemId2", hashmap.get("itemId") + "");
				thumbHashmap.put("url2", hashmap.get("picUrl") + "");
				thumbHashmap.put("comment2", hashmap.get("commentCount") + "");
				thumbHashmap
						.put("recommend2", hashmap.get("recommendCount") + "");
				// Flushes a last row holding two items, e.g. 8 items, where i=8 leaves 8 % 3 == 2.
				if (listData.size() % 3 == 2 && i == listData.size()) {
					thumbData.add(thumbHashmap);
					thumbHashmap = new HashMap<String, String>();
				}
				break;
			}
		}

	}

	// 下拉刷新
	private class GetDataTask extends AsyncTask<Void, Void, List<SnapItem>> {
		/**
		 * Waits 2000 ms, then fetches page 1 of the same feed. It returns null for an empty page
		 * or any error, and no network also sends message 15; the client is closed in finally.
		 */
		@Override
		protected List<SnapItem> doInBackground(Void... params) {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				Thread.sleep(2000);
				Client c = snapclient.open(AlbumActivity.this);
				if (from == null) {
					snapItemList = c.getItemsByHostIdByPageS(
							ConstantValue.snapUser.getUserId(), userId,
							ITEMNUM, 1);
				} else {
					snapItemList = c.getItemsByLabelIdByPageS(
							ConstantValue.snapUser.getUserId(), brandId,
							ITEMNUM, 1);
				}
				return (snapItemList == null || snapItemList.size() == 0) ? null
						: snapItemList;
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				snapclient.close();
			}
			return null;
		}

		/**
		 * Runs on the main thread. A non-empty page replaces listData wholesale and rebuilds the
		 * grid rows; a null result keeps the old rows and only ends the pull.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(List<SnapItem> snapItemList) {
			if (snapItemList != null) {
				// Later pages are dropped here, so after a refresh the list holds only page 1.
				listData.clear();
				for (int i = 0; i < snapItemList.size(); i++) {
					hashmap = new HashMap<String, Object>();
					hashmap.put("itemId", snapItemList.get(i).getItemId());
					hashmap.put("userId", snapItemList.get(i).getUserId());
					hashmap.put("itemName", snapItemList.get(i).getItemName());
					hashmap.put("userName", snapItemList.get(i).getUserName());
					hashmap.put("headUrl", snapItemList.get(i).getHeadUrl());
					hashmap.put("identityType", snapItemList.get(i)
							.getIdentityType());
					hashmap.put("picUrl", snapItemList.get(i).getPicUrl());
					hashmap.put("picWidth", snapItemList.get(i).getItemWidth());
					hashmap.put("picHeight",
							snapItemList.get(i).getItemHeight());
					hashmap.put("pubTime", snapItemList.get(i).getPubTime());
					hashmap.put("recommendTag", snapItemList.get(i)
							.getRecommendTag());
					hashmap.put("recommendCount", snapItemList.get(i)
							.getRecommendCount());
					hashmap.put("commentCount", snapItemList.get(i)
							.getCommentCount()); // 评论数量
					hashmap.put("address", snapItemList.get(i).getPubPlace()); // 发布地点
					hashmap.put("labelList", snapItemList.get(i).getLabelList()); // 品牌列表

					// commtentList
					List<SnapComment> temList = snapItemList.get(i)
							.getSnapComments();
					ArrayList<SnapComment> commtentList = new ArrayList<SnapComment>();
					for (int j = 0; j < temList.size(); j++) {
						commtentList.add(temList.get(j));
					}
					hashmap.put("commtentList", commtentList);

					// 填充itemTag
					List<SnapItemType> temTypeList = snapItemList.get(i)
							.getItemTags();
					if (temTypeList != null && temTypeList.size() == 1) {
						SnapItemType snapItemType = temTypeList.get(0);
						hashmap.put("typeName", snapItemType.getTypeName());
						hashmap.put("typeId", snapItemType.getTypeId());
					}
					listData.add(hashmap);
				}
				thumbData.clear();
				deliveryImageData(listData);
				if (type == 1) {
					if (listView.getAdapter() == null) {
						showAdapter = new ShowAdapter(AlbumActivity.this,
								listData, listView);
						listView.setAdapter(showAdapter);
					} else {
						showAdapter.notifyDataSetChanged(); // 数据传递
					}
				} else {
					if (listView.getAdapter() == null) {
						thumbAdapter = new ThumbAdapter(AlbumActivity.this,
								thumbData, listView, runnable);
						listView.setAdapter(thumbAdapter);
					} else {
						System.out.println("thumbData.size()=" + thumbData.size());
						thumbAdapter.notifyDataSetChanged();// 数据传递
					}
				}
				// Page 1 is now loaded, so the next scroll-triggered load asks for page 2.
				currentPage = 2;
				mRefreshListView.onRefreshComplete();
			} else {
				mRefreshListView.onRefreshComplete();
			}
		}
	}

	/**
	 * Adapter for the detailed list. Each row shows the avatar, a picture sized to the screen
	 * width with its labels, the title, up to three comments, the four recommend icons and the
	 * action buttons. Row data travels to click listeners through view tags.
	 */
	public class ShowAdapter extends BaseAdapter {
		/**
		 * Titles longer than this are cut to 147 characters plus "...", which is exactly this
		 * length.
		 */
		private static final int TITLE_LENGTH = 150;// 标题最长字符长度
		private ListView listView;
		private Context context;
		private ArrayList<HashMap<String, Object>> listData;
		/**
		 * Indexed 0 to 3 to match recommend ids 1 to 4: imageOn for icons that can be clicked or
		 * were chosen, imageNo when recommending is not allowed, imageOff for icons not chosen.
		 */
		private int[] imageOn = { R.drawable.tl_icon_push_great,
				R.drawable.tl_icon_push_cute, R.drawable.tl_icon_push_yummy,
				R.drawable.tl_icon_push_like };
		private int[] imageNo = { R.drawable.tl_icon_push_off_great,
				R.drawable.tl_icon_push_off_cute,
				R.drawable.tl_icon_push_off_yummy,
				R.drawable.tl_icon_push_off_like };
		private int[] imageOff = { R.drawable.tl_icon_pushed_great,
				R.drawable.tl_icon_pushed_cute, R.drawable.tl_icon_pushed_yummy,
				R.drawable.tl_icon_pushed_like };

		/**
		 * Caches one row's views. It is stored under the R.id.showListConvertView key because the
		 * row's plain tag holds its position.
		 */
		private class GridHolder {
			ImageView userImg;
			ImageView userStatus; // 用户V标
			TextView userName;
			TextView time;
			ImageView pictureImg;
			ImageView comment_but;
			ImageView private_letter_but;
			RelativeLayout img_lay;
			LinearLayout snapCommentLayout;
			TextView snapTitle;
			TextView snapMore;// 全文
			LinearLayout commentList;// 评论
			ImageButton report_but;// 举报
			ImageButton share_but;// 分享
			LinearLayout snapPushNotificationLay;
			TextView snapPushNotificationText;
			LinearLayout snapTagLay;
			TextView snapTagText;
			/**
			 * One slot per recommend icon; snapPushImg holds the pictures, snapPushMark the click
			 * targets over them.
			 */
			ImageView[] snapPushImg = new ImageView[4];
			ImageView[] snapPushMark = new ImageView[4];
			/**
			 * Five label views are made once per inflated row and reused by listener_image, which
			 * takes them in the order of the item's labels.
			 */
			TagViewLeft[] label_list = new TagViewLeft[5]; // 品牌名称
		}

		/**
		 * Reassigned on every getView call, so listeners must use the holder stored in their own
		 * view's tags rather than this field.
		 */
		private GridHolder holder;

		private ImageLoader imageLoader;

		public ShowAdapter(Context context,
				ArrayList<HashMap<String, Object>> listData, ListView listView) {
			this.context = context;
			this.listData = listData;
			this.listView = listView;
			// Installing the scroll listener here means page loads on scroll exist only while this
			// adapter has been created.
			this.listView.setOnScrollListener(onScrollListener);
			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row index is used as the id, so ids shift when a row is removed.
			return position;
		}

		/**
		 * Binds one row. Recycled rows take their holder from the convertView tag, and every view
		 * is reset on both paths so values from a previous row do not remain.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is made each call; for a recycled row it is replaced by the stored
			// one a few steps below.
			holder = new GridHolder();
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
				// Stored under a key so it does not clash with the plain position tag set just
				// below.
				convertView.setTag(R.id.showListConvertView, holder);
			} else {
				holder = (GridHolder) convertView
						.getTag(R.id.showListConvertView);
			}

			// This plain tag lets findViewWithTag(selectedposition) find the row for share and
			// collect; it is rewritten on every bind because rows are recycled.
			convertView.setTag(position);
			// The button carries the item id, owner id and position, so the click reads them from
			// the button, not from a captured position.
			holder.report_but.setTag(R.id.itemId, (Long) listData.get(position)
					.get("itemId"));
			holder.report_but.setTag(R.id.userId, (Long) listData.get(position)
					.get("userId"));
			holder.report_but.setTag(R.id.position, position);
			holder.report_but.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedItemId = (Long) v.getTag(R.id.itemId);
					selectedposition = (Integer) v.getTag(R.id.position);
					Long userId = (Long) v.getTag(R.id.userId);
					ShowSetDialog showSetDialog;
					// The menu dialog offers edit, delete and share for the user's own items (mode
					// 3), and report, collect and share for others' items (mode 2).
					if (userId == ConstantValue.snapUser.getUserId()) {
						showSetDialog = new ShowSetDialog(AlbumActivity.this, R.style.myDialogTheme2, 3) {
							@Override
							public void doEdit() {
								super.doEdit();
								Intent intent = new Intent(AlbumActivity.this, EditTitleActivity.class);
								intent.putExtra("itemId", selectedItemId);
								intent.putExtra("position", selectedposition);
								intent.putExtra("title", (String) listData.get(selectedposition).get("itemName"));
								// The editor receives the position and hands it back;
								// onActivityResult uses it to update that row's itemName.
								startActivityForResult(intent, EDIT_TITLE);
							}

							@Override
							public void doDelete() {
								super.doDelete();
								Builder builder = new Builder(AlbumActivity.this);
								builder.setPositiveButton("是的",new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												// Deletion starts only after the user confirms in
												// this second dialog.
												new Thread(runnable_delete).start();
											}
										});
								builder.setNegativeButton("不是",new DialogInterface.OnClickListener() {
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
								ShareDialog shareDialog = new ShareDialog(AlbumActivity.this, R.style.myDialogTheme2);
								shareDialog.setImageUrl((String) listData.get(selectedposition).get("picUrl"));
								shareDialog.setContent((String) listData.get(selectedposition).get("itemName"));
								shareDialog.setWebUrl("http://www.snapshare.example/share?userid="+listData.get(selectedposition).get("userId")+"&bid="+listData.get(selectedposition).get("itemId"));
								View view = listView.findViewWithTag(selectedposition);
								if (view == null) {
									Toast.makeText(ShowAdapter.this.context,"获取视图失败，请刷新后尝试",Toast.LENGTH_SHORT).show();
								} else {
									ImageView vi = (ImageView) view.findViewById(R.id.pictureImg);
									shareDialog.setBitmap(vi);
									shareDialog.show();
								}
							}
						};
					} else {
						showSetDialog = new ShowSetDialog(AlbumActivity.this,R.style.myDialogTheme2, 2) {
							@Override
							public void doReport() {
								super.doReport();
								new Thread(runnable_report).start();
							}

							@Override
							public void doCollect() {
								super.doCollect();
								String state = Environment.getExternalStorageState();
								// Saving is attempted only while external storage is mounted;
								// runnable_collect is posted to the handler rather than run on a
								// new thread.
								if (state.equals(Environment.MEDIA_MOUNTED)) {
									myHandler.post(runnable_collect);
								} else {
									Toast.makeText(ShowAdapter.this.context, "请检查SD卡", Toast.LENGTH_SHORT).show();
								}

							}

							@Override
							public void doShare() {
								super.doShare();
								ShareDialog shareDialog = new ShareDialog(AlbumActivity.this, R.style.myDialogTheme2);
								shareDialog.setImageUrl((String) listData.get(selectedposition).get("picUrl"));
								shareDialog.setContent((String) listData.get(selectedposition).get("itemName"));
								shareDialog.setWebUrl("http://www.snapshare.example/share?userid="+listData.get(selectedposition).get("userId")+"&bid="+listData.get(selectedposition).get("itemId"));
								View view = listView.findViewWithTag(selectedposition);
								if (view == null) {
									Toast.makeText(ShowAdapter.this.context,"获取视图失败，请刷新后尝试",Toast.LENGTH_SHORT).show();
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

			// handle userIdentity(userStatus)
			int identityType = (Integer) listData.get(position).get(
					"identityType");
			// identityType 1 shows the badge next to the user name; any other value hides it while
			// keeping its space.
			if (identityType == 1) {
				holder.userStatus.setVisibility(View.VISIBLE);
			} else {
				holder.userStatus.setVisibility(View.INVISIBLE);
			}

			// The old bitmap is cleared before loading so a recycled row does not briefly show the
			// previous avatar; without a URL the pending load for this view is cancelled.
			if (listData.get(position).get("headUrl") != null) {
				holder.userImg.setImageBitmap(null);
				imageLoader.displayImage(
						(String) listData.get(position).get("headUrl"),
						holder.userImg, listener_user);
			} else {
				imageLoader.cancelDisplayTask(holder.userImg);
				holder.userImg.setImageBitmap(null);
			}

			// The picture is sized only when its URL and both dimensions are present; otherwise
			// any pending load is cancelled and the image cleared.
			if (listData.get(position).get("picUrl") != null
					&& listData.get(position).get("picWidth") != null
					&& listData.get(position).get("picHeight") != null) {
				int width = (Integer) listData.get(position).get("picWidth");
				int height = (Integer) listData.get(position).get("picHeight");
				ViewGroup.LayoutParams localLayoutParams = holder.pictureImg
						.getLayoutParams();
				localLayoutParams.width = ConstantValue.screenWidth;
				// Height keeps the picture's aspect ratio at full screen width, e.g. a 1000x1500
				// picture on a 720 px screen gets 720 * 1.5 = 1080 px.
				localLayoutParams.height = (int) (ConstantValue.screenWidth * ((float) height / (float) width));
				// Removing all children drops the labels of the previous row and leaves the
				// picture as child 0, so labels added later start at index 1, as the click handler
				// expects.
				holder.img_lay.removeAllViews();
				holder.img_lay.addView(holder.pictureImg, localLayoutParams);
				holder.pictureImg.setBackgroundColor(0xaaaaaaaa);
				// These tags hand the label container, the label data and the reusable label views
				// to listener_image, which only receives the view.
				holder.pictureImg.setTag(R.id.picUrl, listData.get(position)
						.get("picUrl"));
				holder.pictureImg.setTag(R.id.labelLay, holder.img_lay);
				holder.pictureImg.setTag(R.id.labelList, listData.get(position)
						.get("labelList"));
				holder.pictureImg
						.setTag(R.id.labelViewList, holder.label_list);
				holder.pictureImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						RelativeLayout labelLay = (RelativeLayout) v
								.getTag(R.id.labelLay);
						// Every child from index 1 on is a label; each click hides the visible
						// labels and shows the hidden ones, stopping or starting their animation.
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
				imageLoader.displayImage((String) listData.get(position).get(
						"picUrl"), holder.pictureImg, listener_image);
			} else {
				imageLoader.cancelDisplayTask(holder.pictureImg);
				holder.pictureImg.setImageBitmap(null);
			}

			if (listData.get(position).get("userName") != null) {
				holder.userName.setText((String) listData.get(position).get(
						"userName"));
			} else {
				holder.userName.setText("");
			}

			if (listData.get(position).get("pubTime") != null) {
				holder.time.setText((String) listData.get(position).get(
						"pubTime"));
			} else {
				holder.time.setText("");
			}

			// commentList(自己的评论列表)
			holder.commentList.removeAllViews();
			// The comment area is shown only when the item has at least one stored comment; the
			// old comment views are removed first for recycled rows.
			if (listData.get(position).get("commtentList") != null
					&& ((ArrayList<SnapComment>) listData.get(position).get(
							"commtentList")).size() > 0) {
				holder.snapCommentLayout.setVisibility(View.VISIBLE);
				int commtentCount = (Integer) listData.get(position).get(
						"commentCount");
				ArrayList<SnapComment> commtentList = (ArrayList<SnapComment>) listData
						.get(position).get("commtentList");
				// With more than three comments a link to the full list comes first, e.g. a count
				// of 7 shows the link with 7 and then three comments.
				if (commtentCount > 3) {
					// 切换到自己的评论列表
					TextView text = new TextView(context);
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					text.setLayoutParams(p);
					text.setTextColor(context.getResources().getColor(
							R.color.text_link));
					text.setText("评价"
							+ listData.get(position).get("commentCount")
							+ "条查看所有");
					text.setClickable(true);
					text.setTag(R.id.itemId, (Long) listData.get(position).get(
							"itemId"));
					text.setTag(R.id.userId, (Long) listData.get(position).get(
							"userId"));
					text.setTag(R.id.headUrl, (String) listData.get(position)
							.get("headUrl"));
					text.setTag(R.id.picUrl, (String) listData.get(position)
							.get("picUrl"));
					text.setTag(R.id.userName, (String) listData.get(position)
							.get("userName"));
					text.setTag(R.id.itemName, (String) listData.get(position)
							.get("itemName"));
					text.setTag(R.id.pubTime, (String) listData.get(position)
							.get("pubTime"));
					text.setTag(R.id.commentList,
							(ArrayList<SnapComment>) listData.get(position)
									.get("commtentList"));
					text.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									CommentActivity.class);
							intent.putExtra("itemId",
									(Long) v.getTag(R.id.itemId));
							intent.putExtra("userId",
									(Long) v.getTag(R.id.userId));
							intent.putExtra("headUrl",
									(String) v.getTag(R.id.headUrl));
							intent.putExtra("picUrl",
									(String) v.getTag(R.id.picUrl));
							intent.putExtra("userName",
									(String) v.getTag(R.id.userName));
							intent.putExtra("itemName",
									(String) v.getTag(R.id.itemName));
							intent.putExtra("pubTime",
									(String) v.getTag(R.id.pubTime));
							intent.putExtra("commentList",
									(ArrayList<SnapComment>) v
											.getTag(R.id.commentList));

							startActivity(intent);
						}
					});
					holder.commentList.addView(text);
				}
				// n is the smaller of commentCount and 3; it is taken from the count field, while
				// the comments are read from the stored list.
				int n;
				if (commtentCount > 3) {
					n = 3;
				} else {
					n = commtentCount;
				}
				for (int i = 0; i < n; i++) {
					SnapComment snapComment = commtentList.get(i);
					View commentItemView = mInflater.inflate(R.layout.comment_item_view, null);
					TextView commentItemViewName = (TextView) commentItemView.findViewById(R.id.commentItemViewName);
					TextView commentItemViewContent = (TextView) commentItemView.findViewById(R.id.commentItemViewContent);
					commentItemViewName.setText(snapComment.getUserName());// 设置用户名
					// 设置昵称监听器
					commentItemViewName.setClickable(true);
					commentItemViewName.setTag(snapComment.getUserId());
					commentItemViewName.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							long userId = (Long) v.getTag();
							Intent intent = new Intent(context,OtherProfileActivity.class);
							intent.putExtra("userId", userId);
							startActivity(intent);
						}
					});
					// Text comments go through Tool.ImgtoText with emotionsList; a comment with
					// only contentUrl shows the user name followed by a grey note.
					if (snapComment.getContent() != null) {
						commentItemViewContent.setText(Tool.ImgtoText(context,
								emotionsList, snapComment.getUserName(),
								snapComment.getContent(), 40));
					} else if (snapComment.getContentUrl() != null) {
						commentItemViewContent
								.setText(Html
										.fromHtml(snapComment.getUserName()
												+ "     <font color='#aaaaaa'> ( 发布了图片 ) </font>"));
					}
					holder.commentList.addView(commentItemView);
				}
			} else {
				holder.snapCommentLayout.setVisibility(View.GONE);
			}
			// 设置评论监听器
			holder.comment_but.setTag(R.id.itemId,
					(Long) listData.get(position).get("itemId"));
			// The comment button carries the same item fields as the "view all" link, so both open
			// CommentActivity with identical extras.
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
			holder.comment_but.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, CommentActivity.class);
					intent.putExtra("itemId", (Long) v.getTag(R.id.itemId));
					intent.putExtra("userId", (Long) v.getTag(R.id.userId));
					intent.putExtra("headUrl", (String) v.getTag(R.id.headUrl));
					intent.putExtra("picUrl", (String) v.getTag(R.id.picUrl));
					intent.putExtra("userName",
							(String) v.getTag(R.id.userName));
					intent.putExtra("itemName",
							(String) v.getTag(R.id.itemName));
					intent.putExtra("pubTime", (String) v.getTag(R.id.pubTime));
					intent.putExtra("commentList",
							(ArrayList<SnapComment>) v
									.getTag(R.id.commentList));
					startActivity(intent);
				}
			});

			// 给他(TA)留言 私信
			holder.private_letter_but.setTag(R.id.userId,
					(Long) listData.get(position).get("userId"));
			holder.private_letter_but.setTag(R.id.userName,
					(String) listData.get(position).get("userName"));
			holder.private_letter_but.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					long userId = (Long) v.getTag(R.id.userId);
					// Opening a private letter to one's own account is refused with a toast.
					if (userId != ConstantValue.snapUser.getUserId()) {
						Intent intent = new Intent(context,
								PrivateLetterActivity.class);
						intent.putExtra("userId", userId);
						intent.putExtra("userName",
								(String) v.getTag(R.id.userName));
						startActivity(intent);
					} else {
						Toast.makeText(context, "啊哦，不能给自己私信，去骚扰其他小伙伴吧", Toast.LENGTH_SHORT)
								.show();
					}
				}
			});

			// 分享
			holder.share_but.setTag(R.id.position, position);
			// Sharing reads the row through its position tag and needs the row on screen to take
			// the bitmap from its picture view.
			holder.share_but.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedposition = (Integer) v.getTag(R.id.position);
					ShareDialog shareDialog = new ShareDialog(context,R.style.myDialogTheme2);
					shareDialog.setImageUrl((String) listData.get(
							selectedposition).get("picUrl"));
					shareDialog.setContent((String) listData.get(
							selectedposition).get("itemName"));
					shareDialog.setWebUrl("http://www.snapshare.example/share?userid="
							+ listData.get(selectedposition).get("userId")
							+ "&bid="
							+ listData.get(selectedposition).get("itemId"));
					View view = listView.findViewWithTag(selectedposition);
					if (view == null) {
						Toast.makeText(context, "获取视图失败，请刷新后尝试",Toast.LENGTH_SHORT).show();
					} else {
						ImageView vi = (ImageView) view.findViewById(R.id.pictureImg);
						shareDialog.setBitmap(vi);
						shareDialog.show();
					}
				}
			});

			// 处理标题，过长时截断并显示全文按钮
			if (listData.get(position).get("itemName") != null) {
				// LinkMovementMethod lets links inside the converted title text be clicked.
				holder.snapTitle.setVisibility(View.VISIBLE);
				holder.snapTitle
						.setMovementMethod(LinkMovementMethod.getInstance());
				String s = ((String) listData.get(position).get("itemName"));// 原文本
				// Titles up to 150 characters are shown whole; a 200-character title shows its
				// first 147 characters plus "..." and a "more" link.
				if (s.length() <= TITLE_LENGTH) {
					holder.snapMore.setVisibility(View.GONE);
					holder.snapTitle.setText(Tool.ImgtoText(context,
							emotionsList, s, 40));
				} else {
					holder.snapTitle
							.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
									TITLE_LENGTH) });
					s = s.substring(0, TITLE_LENGTH - 3);
					s += "...";
					holder.snapTitle.setText(Tool.ImgtoText(context,
							emotionsList, s, 40));
					holder.snapMore.setVisibility(View.VISIBLE);
					holder.snapMore.setTag(R.id.showListConvertView_title,
							(String) listData.get(position).get("itemName"));
					holder.snapMore.setTag(R.id.showListConvertView_text,
							holder.snapTitle);
					holder.snapMore.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String s = (String) v
									.getTag(R.id.showListConvertView_title);
							TextView text = (TextView) v
									.getTag(R.id.showListConvertView_text);
							// The length filter is raised to 500 so the full title is no longer
							// cut at 150 characters; the "more" link then hides itself.
							text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
									500) });
							text.setText(Tool.ImgtoText(context, emotionsList, s, 40));
							v.setVisibility(View.GONE);
						}
					});
				}
			} else {
				holder.snapTitle.setVisibility(View.GONE);
				holder.snapMore.setVisibility(View.GONE);
			}

			// 推荐处理
			for (int i = 0; i < 4; i++) {
				// Each mark carries its row position, item id, its icon index 0 to 3 and the row
				// holder, so the shared listener knows which icon of which row was clicked.
				holder.snapPushMark[i].setTag(
						R.id.showListConvertView_position, position);
				holder.snapPushMark[i].setTag(
						R.id.showListConvertView_itemid,
						(Long) listData.get(position).get("itemId"));
				holder.snapPushMark[i].setTag(R.id.findListConvertView_push, i);
				holder.snapPushMark[i].setTag(R.id.findListConvertView_mark,
						holder);
			}
			// recommendTag encodes the recommend state. -1 means recommending is not allowed. 0
			// means the user may recommend. 1 to 4 means the item was already recommended with
			// icon tag - 1.
			int tag = ((Integer) listData.get(position).get("recommendTag"));
			// Tag -1 disables all four icons; any other value goes to the default branch.
			switch (tag) {
			case -1:
				// 不允许推荐
				for (int i = 0; i < 4; i++) {
					holder.snapPushImg[i].setImageResource(imageNo[i]);
					holder.snapPushMark[i].setClickable(false);
					holder.snapPushMark[i].setVisibility(View.INVISIBLE);
				}
				break;
			default:
				// 允许推荐
				for (int i = 0; i < 4; i++) {
					// Tag 0 leaves all four icons clickable; tag k leaves only icon k - 1 active,
					// e.g. tag 3 keeps index 2 and greys out the other three.
					if (tag == 0) { // 可以推荐
						holder.snapPushImg[i].setImageResource(imageOn[i]);
						holder.snapPushMark[i].setClickable(true);
						holder.snapPushMark[i].setVisibility(View.VISIBLE);
					} else if ((tag - 1) == i) { // 已经推荐了
						holder.snapPushImg[i].setImageResource(imageOn[i]);
						holder.snapPushMark[i].setClickable(true);
						holder.snapPushMark[i].setVisibility(View.VISIBLE);
					} else {
						holder.snapPushImg[i].setImageResource(imageOff[i]);
						holder.snapPushMark[i].setClickable(false);
						holder.snapPushMark[i].setVisibility(View.INVISIBLE);
					}

					holder.snapPushMark[i]
							.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									int which = (Integer) v
											.getTag(R.id.findListConvertView_push);
									selectedItemId = (Long) v
											.getTag(R.id.showListConvertView_itemid);
									selectedposition = (Integer) v
											.getTag(R.id.showListConvertView_position);
									// recommendTag is read from listData at click time, so a row
									// recommended a moment ago takes the cancel branch on its next
									// click.
									if (((Integer) listData.get(
											selectedposition).get(
											"recommendTag")).intValue() == 0) {
										// Icon index 2 gives selectedPushId 3, the value the tag
										// encoding uses for that icon.
										selectedPushId = which + 1;
										new Thread(runnable_push).start();
										// The popup and the animation run right away, without
										// waiting for the server call started just above.
										AlbumActivity.this.reminder();
										Animation localAnimation = AnimationUtils
												.loadAnimation(context,
														R.anim.tl_push);
										GridHolder holder = (GridHolder) v
												.getTag(R.id.findListConvertView_mark);
										for (int k = 0; k < 4; k++) {
											if (which == k) {
												holder.snapPushMark[k].startAnimation(localAnimation);
												int position = (Integer) v.getTag(R.id.showListConvertView_position);
												// The row's tag is changed in listData before the
												// server answers, so a later redraw shows the chosen
												// icon even if the call failed.
												listData.get(position).put("recommendTag",selectedPushId);
												v.setTag(R.id.findListConvertView_push,selectedPushId);
											} else {
												holder.snapPushImg[k].setImageResource(imageOff[k]);
												holder.snapPushMark[k].setClickable(false);
												holder.snapPushMark[k].setVisibility(View.INVISIBLE);
											}
										}
									} else {
										// Asks for confirmation and then starts
										// runnable_push_delete, whose result comes back as message
										// 5 or 6.
										Builder builder = new Builder(AlbumActivity.this);
										builder.setMessage("撤销推荐，可以继续吗？");
										builder.setPositiveButton("是的",new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														new Thread(runnable_push_delete).start();
													}
												});
										builder.setNegativeButton("不是",new DialogInterface.OnClickListener() {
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

			// The footprint line shows only when recommendCount is non-zero; clicking its text
			// opens the list for this item's id.
			if ((Integer) listData.get(position).get("recommendCount") != 0) {
				holder.snapPushNotificationLay.setVisibility(View.VISIBLE);
				holder.snapPushNotificationText.setText((Integer) listData
						.get(position).get("recommendCount")
						+ "个朋友留下足迹！");
			} else {
				holder.snapPushNotificationLay.setVisibility(View.GONE);
			}
			holder.snapPushNotificationText.setTag((Long) listData.get(position).get("itemId"));
			holder.snapPushNotificationText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Long itemId = (Long) v.getTag();
					Intent intent = new Intent(context, PushActivity.class);
					intent.putExtra("itemId", itemId);
					startActivity(intent);
				}
			});

			// 填充标签
			if (listData.get(position).get("typeName") != null) {
				// The tag row appears only for items whose single type tag was stored, and
				// clicking it opens the detail screen for that typeId.
				holder.snapTagLay.setVisibility(View.VISIBLE);
				holder.snapTagText.setText((String) listData.get(position).get(
						"typeName"));
				holder.snapTagText.setTag(R.id.typeId, (Long) listData.get(
						position).get("typeId"));
				holder.snapTagText.setTag(R.id.typeName, (String) listData.get(
						position).get("typeName"));
				holder.snapTagText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(AlbumActivity.this,
								FindDetailActivity.class);
						intent.putExtra("typeId", (Long) v.getTag(R.id.typeId));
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
		 * Turns a loaded avatar into a 50 dp square thumbnail and rounds it; a null or empty
		 * bitmap clears the view instead.
		 */
		ImageLoadingListener listener_user = new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap mbitmap) {
				ImageView vi = ((ImageView) view);
				if (mbitmap == null || mbitmap.getWidth() <= 0
						|| mbitmap.getHeight() <= 0) {
					vi.setImageBitmap(null);
				} else {
					Bitmap bitmap = ThumbnailUtils.extractThumbnail(mbitmap,
							Tool.dp2px(context, 50), Tool.dp2px(context, 50));
					bitmap = ImageUtil.toRoundBitmap(bitmap);
					vi.setImageBitmap(bitmap);
				}
			}
		};
		/**
		 * After the picture loads, places each label over it using the tags set in getView. Label
		 * positions are fractions of the displayed width and height.
		 */
		ImageLoadingListener listener_image = new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingCancelled(String picUrl, View view) {
			}

			@Override
			public void onLoadingFailed(String picUrl, View view,
					FailReason failReason) {
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onLoadingComplete(String picUrl, View view, Bitmap bitmap) {
				ImageView vi = ((ImageView) view);
				vi.setImageBitmap(bitmap);
				RelativeLayout labelLay = (RelativeLayout) view.getTag(R.id.labelLay);
				TagViewLeft[] label_list = (TagViewLeft[]) view.getTag(R.id.labelViewList);
				ArrayList<SnapLabelPosition> labelList = (ArrayList<SnapLabelPosition>) view.getTag(R.id.labelList);
				if (labelList != null) {
					for (int i = 0; i < labelList.size(); i++) {
						SnapLabelPosition snapLabelPosition = labelList.get(i);
						String name = snapLabelPosition.getLabelname();
						long id = snapLabelPosition.getLabelid();
						int type = snapLabelPosition.getLabeltype();
						Boolean isLeft = snapLabelPosition.getLayouttype() == 0 ? true
								: false;
						double x = snapLabelPosition.getX();
						double y = snapLabelPosition.getY();
						int width = ConstantValue.screenWidth;
						// The displayed height is worked out again from the bitmap's own aspect
						// ratio, as getView did from the item's stored size.
						int height = (int) (ConstantValue.screenWidth * ((float) bitmap.getHeight() / (float) bitmap.getWidth()));
						// The i-th reusable label view of the row is filled by Tool.buildLabel;
						// labels are added after the picture, at index 1 and up.
						TagViewLeft label = Tool.buildLabel(context,label_list[i], name, id, type, isLeft);
						label.setTag(R.id.labelOfficial,snapLabelPosition.isOfficial());
						RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						// x and y are fractions: on a 720 px screen, x = 0.25 puts the label 180
						// px from the left, and y is scaled the same way by the displayed height.
						param.setMargins((int) (x * width), (int) (y * height),0,0);
						
						labelLay.addView(label, param);
						label.setVisibility(View.VISIBLE);
						label.startAnimation();
						label.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The id is read from the R.id.labelId tag and only positive ids
								// react. Official labels open the brand detail screen; others open
								// this screen again with "from" set, which shows that label's feed
								// in grid mode.
								long brandId = (Long) v.getTag(R.id.labelId);
								Boolean isOfficial = (Boolean) v.getTag(R.id.labelOfficial);
								if (brandId > 0) {
									Intent intent = new Intent();
									if(isOfficial){
										intent.setClass(context, BrandDetailActivity.class);
									}else{
										intent.setClass(context, AlbumActivity.class);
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
		};
		/**
		 * Loads the next page when scrolling stops at the bottom and no load is running.
		 */
		AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// SCROLL_STATE_FLING:当用户在之前按下触摸屏并快速拖动后开始滚动
				// SCROLL_STATE_IDLE:视图已经停止滚动
				// SCROLL_STATE_TOUCH_SCROLL:视图正在滚动
				case SCROLL_STATE_IDLE:
					// getCount includes the footer, so the last visible position equals getCount()
					// - 1 only when the footer is in view.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {// 移动到最最下面了
						if (!isLoading) {
							new Thread(runnable).start();
						}
					}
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
	 * Builds the list footer and keeps its end marker and spinner in fields, which message 4 later
	 * toggles.
	 */
	private View getFooterView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View localView = inflater.inflate(R.layout.snap_list_footer, null);
		pageEnd = (ImageView) localView.findViewById(R.id.pageEnd);
		pageFooterLoad = (ProgressBar) localView.findViewById(R.id.pageFooterLoad);
		localView.setClickable(false);
		return localView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful title edit updates the row; the position comes back from the editor
		// with 0 as its default.
		if (requestCode == EDIT_TITLE && resultCode == RESULT_OK) {
			String title = data.getStringExtra("title");
			int position = data.getIntExtra("position", 0);
			listData.get(position).put("itemName", title);
			showAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handles the two action bar icons: menu3 opens settings, menu1 opens the picture editor entry
	 * screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.actionbar.menu3: {
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
		}
			break;
		case R.actionbar.menu1: {
			Intent intent = new Intent(this, PictureFactroyEnterActivity.class);
			startActivity(intent);
		}
		default:
			break;
		}
	}

	// 推荐成功后的提示弹窗，2秒后关闭
	private void reminder() {
		PopupWindow mPopupWindow;
		View popupWindow = (View) getLayoutInflater().inflate(
				R.layout.reminder, null);
		mPopupWindow = new PopupWindow(popupWindow,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// 设置窗口进出场动画
		mPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
		// Shown at the right edge, vertically centred, then moved up by a quarter of the screen
		// height; the handler below dismisses it after 2000 ms.
		mPopupWindow.showAtLocation(mView, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0,
				-ConstantValue.screenHeight / 4);
		final PopupWindow mPopupWindowF = mPopupWindow;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPopupWindowF.dismiss();
			}
		}, 2000);
	}
}
