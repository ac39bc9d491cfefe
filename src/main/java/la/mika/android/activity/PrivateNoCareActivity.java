/*
 * Shows a paged list of messages of one type, fetched from SnapService. runnable fetches the next
 * page on a worker thread and passes rows to myHandler, which appends them to listData on the main
 * thread and binds or refreshes NoCareAdapter. Pull-to-refresh runs GetDataTask, which replaces
 * listData with page 1 and resets currentPage to 2. The settings dialog flips isForbit and sends
 * it to the server through runnable_forbit, or clears the list locally and on the server through
 * runnable_delete. listData, currentPage and isForbit are shared between these paths.
 */
package la.mika.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetec.service.SnapMessage;
import com.quabetec.service.SnapMessageInterFace;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.adapter.NoCareAdapter;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.NoCarePrivateSettingDialog;
import la.mika.android.thirdparty.Emotions;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;
import la.mika.android.view.PullToRefreshBase;
import la.mika.android.view.PullToRefreshListView;

public class PrivateNoCareActivity extends Activity implements
		View.OnClickListener {
	private ListView listView;
	private PullToRefreshListView mRefreshListView;
	private NoCareAdapter newsAdapter;
	private LinearLayout loadingLay;
	private Intent intent;
	private ProgressBar pageFooterLoad;
	private ImageView pageEnd;
	private HashMap<String, String> hashmap;
	private List<SnapMessage> snapMessageList;
	private ArrayList<HashMap<String, String>> listData;
	private NoCarePrivateSettingDialog privateSettingDialog;
	private Boolean firstLoading = true;
	private int type;
	private RelativeLayout mRelativeLayout;
	/**
	 * Next page to request, starting at 1; only handler case 2 advances it and only GetDataTask
	 * resets it (to 2).
	 */
	private int currentPage = 1;
	/**
	 * Page size sent with every request, both from runnable and from GetDataTask.
	 */
	private static final int ITEM_NUM = 50;
	private List<Emotions> emotionList = new ArrayList<Emotions>();
	/**
	 * Starts from the intent extra and is flipped before the server call, then flipped back if
	 * that call fails; it also picks the first dialog button's text.
	 */
	private Boolean isForbit = false;
	/**
	 * Public and static, so every instance of this activity shares one flag; runnable sets it for
	 * the duration of a fetch.
	 */
	public static Boolean isLoading = false;

	/**
	 * Created on the main thread, so these cases can touch views. Cases 0 and 1 act only until the
	 * first load completes. Case 2 appends a page, then binds or refreshes the adapter. Cases 3 and 15 show error
	 * toasts.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 显示加载页面
				if (firstLoading) {
					loadingLay.setVisibility(View.VISIBLE);
					listView.setVisibility(View.INVISIBLE);
					mRelativeLayout.setBackgroundResource(R.color.tl_bg);
				}
				break;
			case 1:// 隐藏加载页面
				if (firstLoading) {
					loadingLay.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
					mRelativeLayout.setBackgroundResource(R.color.tl_pull_bg);
					firstLoading = false;
				}
				break;
			case 2:// 加数据
				// Appends the page only if it is still the next one expected.
				if (msg.arg1 == currentPage) {
					// msg.obj is the rows list built by runnable, so the unchecked cast matches
					// what is sent.
					listData.addAll((List<HashMap<String, String>>) msg.obj);
					currentPage++;
				}
				// The adapter is created on the first delivered page; it receives runnable,
				// listData and emotionList, so those must be set before this runs.
				if (listView.getAdapter() == null) {
					newsAdapter = new NoCareAdapter(PrivateNoCareActivity.this,
							listData, listView, runnable, type, emotionList);
					listView.setAdapter(newsAdapter);
				} else {
					newsAdapter.notifyDataSetChanged();
				}
				listView.setSelection(listData.size() - 1);
				break;
			case 3:
				if (PrivateNoCareActivity.this != null) {
					Toast.makeText(PrivateNoCareActivity.this, "蜜咔堵车鸟，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 15:
				if (PrivateNoCareActivity.this != null) {
					Toast.makeText(PrivateNoCareActivity.this, "网络不可用，请检查网络",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Runs on a worker thread. It fetches the next page for listData and is also passed to the
	 * adapter, which can start it again.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			isLoading = true;
			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient
						.open(PrivateNoCareActivity.this);
				// The page number advances only once the page is appended on the main thread.
				// The first run requests page 1 and leaves 2 for the next.
				final int page = currentPage;
				SnapMessageInterFace smi = c.getNoticeByTypChanneleTwo(
						ConstantValue.snapUser.getUserId(), type, ITEM_NUM,
						page);
				List<SnapMessage> snapMessageList = smi.getSnapMessages();
				ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
				// If getSnapMessages returns null, this loop throws a NullPointerException, which
				// the generic catch turns into toast 3.
				for (SnapMessage b : snapMessageList) {
					HashMap<String, String> hashmap = new HashMap<String, String>();
					hashmap.put("messageId", "" + b.getMessageId());
					hashmap.put("userId", "" + b.getUserid());
					hashmap.put("name", b.getUsername());
					hashmap.put("toId", "" + b.getToid());
					hashmap.put("headUrl", b.getHeadUrl());
					hashmap.put("content", b.getContent());
					hashmap.put("pubTime", b.getPubTime());
					rows.add(hashmap);
				}

				// Sent only after every row of the page has been built.
				myHandler.obtainMessage(2, page, 0, rows).sendToTarget();
			} catch (NoNetWorkException e) {
				// No message 2 is posted on failure, but control still falls through to close and
				// message 1 below.
				myHandler.sendEmptyMessage(15);
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				myHandler.sendEmptyMessage(3);
			}
			// Reached after success and after either catch, since neither catch returns.
			snapclient.close();
			isLoading = false;
			// Sent even after a failed fetch, so the first-load overlay is always hidden and
			// firstLoading becomes false.
			myHandler.sendEmptyMessage(1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);
		intent = getIntent();
		// type selects which notices are requested and is passed to the adapter; 0 when the extra
		// is absent.
		type = intent.getIntExtra("type", 0);
		isForbit = intent.getBooleanExtra("isForbit", false);
		String title = intent.getStringExtra("title");
		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		if (title != null) {
			TextView homeText = (TextView) findViewById(R.actionbar.homeText);
			homeText.setText(title);
			homeText.setCompoundDrawables(null, null, null, null);

		}
		// 设置按钮
		ImageView menuBut = (ImageView) findViewById(R.actionbar.menuBut);
		menuBut.setImageResource(R.drawable.news_set);
		menuBut.setVisibility(View.VISIBLE);
		// The 8dp padding is converted to pixels for this device's density.
		int i = Tool.dp2px(this, 8.0F);
		menuBut.setPadding(i, i, i, i);

		menuBut.setOnClickListener(this);
		// Type 6 hides the settings button, so its dialog cannot be opened for that list.
		if (type == 6) {
			menuBut.setVisibility(View.INVISIBLE);
		}

		this.mRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		loadingLay = (LinearLayout) findViewById(R.id.loadingLay);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.realtive_back);
		listData = new ArrayList<HashMap<String, String>>();

		listView = this.mRefreshListView.getRefreshableView();
		listView.setBackgroundResource(R.color.tl_bg);
		listView.setDivider(getResources().getDrawable(
				R.drawable.com_facebook_list_divider));

		listView.setDividerHeight(0);
		listView.setSelector(R.color.transparent);

		// Loaded before the fetch thread starts, because handler case 2 hands emotionList to the
		// adapter.
		emotionList = Tool.getEmotion(this);

		// 进入时，从网络获取数据
		new Thread(runnable).start();

		// 下拉刷新时重新获取第一页
		this.mRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						new GetDataTask().execute();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.actionbar.home:
			finish();
			break;
		case R.actionbar.menuBut:
			// The anonymous subclass supplies the two dialog actions; a new dialog is built on
			// every click.
			privateSettingDialog = new NoCarePrivateSettingDialog(this,
					R.style.myDialogTheme2) {
				public void goSettingOne() {
					super.goSettingOne();
					// Flipped before the thread starts, so runnable_forbit sends the new value.
					isForbit = !isForbit;
					new Thread(runnable_forbit).start();
				}

				public void goSettingTwo() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PrivateNoCareActivity.this);
					builder.setPositiveButton("是的",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									privateSettingDialog.dismiss();
									// The local list is emptied and redrawn before the server
									// call; if runnable_delete fails, the list stays empty until
									// the next load.
									listData.clear();
									if (newsAdapter != null)
										newsAdapter.notifyDataSetChanged();
									new Thread(runnable_delete).start();
								}
							});
					builder.setNegativeButton("不是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setMessage("清空消息内容，可以吗？");
					builder.create().show();
				}

			};
			privateSettingDialog.show();
			// Set after show(): when already forbidden the button offers "allow", otherwise
			// "forbid".
			if (isForbit) {
				privateSettingDialog.setOneText(getResources().getString(
						R.string.no_care_allow));
			} else {
				privateSettingDialog.setOneText(getResources().getString(
						R.string.no_care_forbid));
			}
			privateSettingDialog.setTwoText(getResources().getString(
					R.string.private_letter_clear));
			break;
		default:
			break;
		}

	}

	/**
	 * Reloads page 1 for pull-to-refresh and replaces, rather than appends to, listData.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<SnapMessage>> {

		@Override
		protected List<SnapMessage> doInBackground(Void... param) {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				// Waits one second on the background thread before the request.
				Thread.sleep(1000);
				SnapService.Client c = snapclient
						.open(PrivateNoCareActivity.this);
				SnapMessageInterFace smi = c.getNoticeByTypChanneleTwo(
						ConstantValue.snapUser.getUserId(), type, ITEM_NUM, 1);
				snapMessageList = smi.getSnapMessages();
				if (snapMessageList != null) {
					return snapMessageList;
				} else {
					return null;
				}
			} catch (NoNetWorkException e) {
				// Only a missing network posts a toast; other exceptions are printed and null is
				// returned.
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block closes the client on every path, including the returns inside
				// try.
				snapclient.close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(List<SnapMessage> snapNoticeList) {
			// A null result leaves the list untouched, but the refresh indicator is still stopped
			// below.
			if (snapNoticeList != null) {
				listData.clear();
				for (SnapMessage b : snapNoticeList) {
					hashmap = new HashMap<String, String>();
					hashmap.put("messageId", "" + b.getMessageId());
					hashmap.put("userId", "" + b.getUserid());
					hashmap.put("toId", "" + b.getToid());
					hashmap.put("headUrl", b.getHeadUrl());
					hashmap.put("name", b.getUsername());
					hashmap.put("content", b.getContent());
					hashmap.put("pubTime", b.getPubTime());
					listData.add(hashmap);
				}
				if (listView.getAdapter() == null) {
					newsAdapter = new NoCareAdapter(PrivateNoCareActivity.this,
							listData, listView, runnable, type, emotionList);
					listView.setAdapter(newsAdapter);
				} else
					newsAdapter.notifyDataSetChanged();
				// Page 1 is now shown, so the next runnable request asks for page 2. A page-1
				// result still in flight then carries arg1 = 1, which does not match 2, and is not
				// appended.
				currentPage = 2;
			}
			// Called on every outcome so the pull-to-refresh indicator always stops.
			mRefreshListView.onRefreshComplete();
		}

	}

	/**
	 * Sends the current isForbit to the server and records it in ConstantValue.fobitSetmap.
	 */
	private Runnable runnable_forbit = new Runnable() {

		@Override
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient
						.open(PrivateNoCareActivity.this);
				c.setMsgStrangerSetting(ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), isForbit);
				// isForbit true stores "1" under "cansend", false stores "0"; the map is only
				// updated after the server call returns.
				if (isForbit) {
					ConstantValue.fobitSetmap.put("cansend", "1");
				} else {
					ConstantValue.fobitSetmap.put("cansend", "0");
				}
			} catch (NoNetWorkException e) {
				// Reverts the earlier toggle so isForbit again matches the server and the next
				// dialog shows the right text.
				isForbit = !isForbit;
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				isForbit = !isForbit;
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();

		}
	};

	/**
	 * Asks the server to clear the messages; listData was already cleared on the main thread, and
	 * success posts no message.
	 */
	private Runnable runnable_delete = new Runnable() {

		@Override
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient
						.open(PrivateNoCareActivity.this);
				c.clearStrangerMsg(ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature());
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();

		}
	};
}
