/*
 * Category browsing screen. onCreate inflates the root view once and starts a worker that fetches
 * item types through SnapServiceClient. The worker splits them into banner entries and two-cell
 * rows, then posts LIST_DATA_ADD to myHandler. The first delivery adds the banner header and the
 * adapter. A daemon ticker posts BANNER_NEXT every four seconds to advance the pager. Taps open an
 * activity chosen by channel id. onDestroy stops the ticker and drops queued messages.
 */
package la.mika.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quabetec.service.SnapItemType;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.activity.FindDetailActivity;
import la.mika.android.activity.FindSecondActivity;
import la.mika.android.activity.WebActivity;
import la.mika.android.adapter.BannerAdapter;
import la.mika.android.constant.ConstantValue;
import la.mika.android.mywidget.FontFitTextView;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

/**
 * 分类 列表界面：顶部横幅（BannerAdapter）加一级分类列表，两列一行。
 */
public class FindListFragment extends Fragment {

	private static final String BANNER = "banner";
	/**
	 * what codes for myHandler; the worker and the ticker thread post them and they are handled on
	 * the main thread.
	 */
	private static final int LIST_DATA_ADD = 2;
	private static final int CHANNEL_DATA_FAILED = 3;
	private static final int BANNER_NEXT = 5;
	private static final int NO_NETWORK = 15;
	/** 横幅自动翻页间隔 */
	private static final long BANNER_DELAY = 4000;

	private View mMainView;
	private ListView listView;
	private ViewPager bannerPager;
	private FindAdapter findAdapter;
	private List<SnapItemType> snapItemTypeList;
	private ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listDataBanner = new ArrayList<HashMap<String, String>>();
	/**
	 * Created only when there is more than one distinct banner, and handed to BannerAdapter, which
	 * starts it.
	 */
	private Thread changeThread;
	/**
	 * volatile because the ticker thread reads it while onDestroy writes it on the main thread.
	 */
	private volatile boolean isRun = true;

	/**
	 * Stores num in the arguments bundle so it survives re-creation of the fragment.
	 */
	public static FindListFragment newInstance(int num) {
		FindListFragment f = new FindListFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The pager is passed only for layout params; false keeps the view detached until
		// onCreateView returns it.
		mMainView = inflater.inflate(R.layout.find_list, (ViewGroup) getActivity().findViewById(R.id.pager), false);
		listView = (ListView) mMainView.findViewById(R.id.find_list);
		listView.setDividerHeight(0);
		// The fetch runs once per fragment instance, not each time the view is recreated.
		new Thread(runnable).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mMainView 只创建一次，重建视图时先从旧的父视图取下
		ViewGroup parent = (ViewGroup) mMainView.getParent();
		// Detaches the reused root from the container it was last in, since a view can have only
		// one parent.
		if (parent != null)
			parent.removeAllViewsInLayout();
		return mMainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FindListFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FindListFragment");
	}

	@Override
	public void onDestroy() {
		// The flag ends the loop, interrupt wakes the ticker from sleep at once, and removing
		// queued messages keeps any BANNER_NEXT or result from reaching a destroyed fragment.
		isRun = false;
		if (changeThread != null)
			changeThread.interrupt();
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void showFirst() {
		if (listView != null)
			listView.setSelection(0);
	}

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LIST_DATA_ADD:
				// The worker can finish after the fragment is detached; without an Activity there
				// is nothing to build views with.
				if (getActivity() == null)
					break;
				// On the first delivery the header goes in before setAdapter, because on older
				// platform versions ListView wraps the adapter for headers only at setAdapter
				// time.
				if (listView.getAdapter() == null) {
					if (listDataBanner.size() > 0)
						listView.addHeaderView(getBannerView());
					findAdapter = new FindAdapter(getActivity(), listData);
					listView.setAdapter(findAdapter);
				} else {
					findAdapter.notifyDataSetChanged();
				}
				break;
			case BANNER_NEXT:
				if (bannerPager != null)
					bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1, true);
				break;
			case CHANNEL_DATA_FAILED:
				if (getActivity() != null)
					Toast.makeText(getActivity(), "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case NO_NETWORK:
				if (getActivity() != null)
					Toast.makeText(getActivity(), "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				// Runs on the worker thread; a NoNetWorkException from here is reported as
				// NO_NETWORK.
				SnapService.Client client = snapclient.open(getActivity());
				snapItemTypeList = client.getItemTypesByChannelOne();
				ArrayList<HashMap<String, String>> banners = new ArrayList<HashMap<String, String>>();
				ArrayList<SnapItemType> types = new ArrayList<SnapItemType>();
				for (SnapItemType type : snapItemTypeList) {
					// Constant-first equals also handles a null className, which then counts as an
					// ordinary type.
					if (BANNER.equals(type.getClassName())) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("bannerId", type.getTypeId() + "");
						hashmap.put("bannerName", type.getTypeName());
						hashmap.put("bannerUrl", type.getPicUrl());
						hashmap.put("bannerChannelId", type.getTypeChannelId() + "");
						banners.add(hashmap);
					} else {
						types.add(type);
					}
				}
				// Both lists are filled on the worker before the message is posted, so the handler
				// sees complete data.
				listDataBanner.addAll(banners);
				listData.addAll(pairRows(types));
				myHandler.sendEmptyMessage(LIST_DATA_ADD);
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(NO_NETWORK);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(CHANNEL_DATA_FAILED);
			}
			// Reached after success or either failure; close itself is outside the try.
			snapclient.close();
		}
	};

	/**
	 * 两个一行；className 变化时另起一行，并在该行记下分组名 channel
	 */
	private ArrayList<HashMap<String, String>> pairRows(List<SnapItemType> types) {
		// For example, A("x"), B("x"), C("x"), D("y") give three rows: [channel x: A|B],
		// [C|empty], [channel y: D|empty].
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> row = null;
		String group = null;
		for (SnapItemType type : types) {
			// A null className is treated as "". It still starts a new group but never gets a
			// channel label; the first "" differs from the initial null, yet stays unlabelled.
			String className = type.getClassName() == null ? "" : type.getClassName();
			boolean newGroup = !className.equals(group);
			// A new row is started when there is no row yet, the group changes or the right cell
			// is filled; the type then goes on the left.
			String side = "right";
			if (row == null || newGroup || row.get("rightTypeId") != null) {
				row = new HashMap<String, String>();
				if (newGroup && className.length() > 0)
					row.put("channel", className);
				rows.add(row);
				side = "left";
			}
			group = className;
			row.put(side + "TypeId", type.getTypeId() + "");
			row.put(side + "TypeName", type.getTypeName());
			row.put(side + "PicUrl", type.getPicUrl());
			row.put(side + "Tag", type.getTypeChannelId() + "");
		}
		return rows;
	}

	/**
	 * 横幅：每个横幅一张图片，自动翻页线程交给 BannerAdapter，在第一张图片加载后启动
	 */
	private View getBannerView() {
		// Inflated against the ListView for its layout params, not attached, because addHeaderView
		// attaches it.
		View view = getActivity().getLayoutInflater().inflate(R.layout.find_list_banner, listView, false);
		bannerPager = (ViewPager) view.findViewById(R.id.bannerPager);
		// The banner height is 0.4 of the screen width, for example 432px on a 1080px screen; it
		// is skipped while the width is still 0.
		if (ConstantValue.screenWidth > 0) {
			ViewGroup.LayoutParams lp = bannerPager.getLayoutParams();
			lp.height = (int) (ConstantValue.screenWidth * 0.4f);
			bannerPager.setLayoutParams(lp);
		}
		// BannerAdapter 按 position % 图片数 复用图片，ViewPager 同时挂三页，所以至少要四张；按整轮补齐，顺序不乱
		int count = listDataBanner.size();
		// Pads with whole rounds. One banner becomes [a,a,a,a], three banners become [a,b,c,a,b,c]
		// and five stay five. This is only called with at least one banner, so count is never 0.
		while (listDataBanner.size() < 4 || listDataBanner.size() % count != 0)
			listDataBanner.add(listDataBanner.get(listDataBanner.size() % count));
		List<ImageView> views = new ArrayList<ImageView>();
		for (int i = 0; i < listDataBanner.size(); i++) {
			ImageView image = new ImageView(getActivity());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			views.add(image);
		}
		// With one distinct banner there is no ticker, and BannerAdapter receives null.
		if (count > 1) {
			changeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (isRun) {
						try {
							Thread.sleep(BANNER_DELAY);
						} catch (InterruptedException e) {
							// An interrupt from onDestroy ends the ticker without posting again.
							break;
						}
						myHandler.sendEmptyMessage(BANNER_NEXT);
					}
				}
			});
			// As a daemon it does not keep the process alive.
			changeThread.setDaemon(true);
		}
		bannerPager.setAdapter(new BannerAdapter(getActivity(), views, listDataBanner, changeThread));
		// 从中间开始，左右都能滑
		bannerPager.setCurrentItem(views.size() * 1000);
		return view;
	}

	/**
	 * 一行两格（find_list_item），点击按频道打开：1 详情，2 二级分类，3 网页
	 */
	private class FindAdapter extends BaseAdapter implements View.OnClickListener {

		/**
		 * The list is the fragment's listData itself, so notifyDataSetChanged picks up rows the
		 * worker added.
		 */
		private Context context;
		private ArrayList<HashMap<String, String>> listData;
		private ImageLoader imageLoader;

		public FindAdapter(Context context, ArrayList<HashMap<String, String>> listData) {
			this.context = context;
			this.listData = listData;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			HashMap<String, String> hashmap = listData.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.find_list_item, null);
				holder = new ViewHolder();
				holder.partyName = (TextView) convertView.findViewById(R.id.partyName);
				holder.right = (RelativeLayout) convertView.findViewById(R.id.right);
				holder.leftImage = (ImageView) convertView.findViewById(R.id.leftImage);
				holder.rightImage = (ImageView) convertView.findViewById(R.id.rightImage);
				holder.leftTitle = (FontFitTextView) convertView.findViewById(R.id.leftTitle);
				holder.rightTitle = (FontFitTextView) convertView.findViewById(R.id.rightTitle);
				holder.leftSelect = convertView.findViewById(R.id.leftSelect);
				holder.rightSelect = convertView.findViewById(R.id.rightSelect);
				// 图片高度随列宽（两列，共 30dp 边距）
				float height = 0.7517241f * ((ConstantValue.screenWidth - Tool.dp2px(context, 30.0f)) / 2.0f);
				setHeight(holder.leftImage, (int) height);
				setHeight(holder.rightImage, (int) height);
				setHeight(holder.leftTitle, (int) (height * 0.28f));
				setHeight(holder.rightTitle, (int) (height * 0.28f));
				// Stored under an id key so the view's plain tag stays free.
				convertView.setTag(R.id.findListConvertView, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.findListConvertView);
			}

			// Only the first row of a labelled group carries "channel", so the label appears once
			// per group.
			if (hashmap.get("channel") != null) {
				holder.partyName.setVisibility(View.VISIBLE);
				holder.partyName.setText(hashmap.get("channel"));
			} else {
				holder.partyName.setVisibility(View.GONE);
			}
			bindCell(hashmap, "left", holder.leftImage, holder.leftTitle, holder.leftSelect);
			if (hashmap.get("rightTypeId") != null) {
				holder.right.setVisibility(View.VISIBLE);
				holder.rightSelect.setVisibility(View.VISIBLE);
				bindCell(hashmap, "right", holder.rightImage, holder.rightTitle, holder.rightSelect);
			} else {
				// INVISIBLE rather than GONE keeps the empty slot's space, so a lone left cell
				// stays half width.
				holder.right.setVisibility(View.INVISIBLE);
				holder.rightSelect.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		private void setHeight(View view, int height) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = height;
			view.setLayoutParams(lp);
		}

		private void bindCell(HashMap<String, String> hashmap, String side, ImageView image, TextView title, View select) {
			// Clears the recycled bitmap first so a cell without PicUrl does not show the previous
			// image.
			image.setImageBitmap(null);
			if (hashmap.get(side + "PicUrl") != null)
				imageLoader.displayImage(hashmap.get(side + "PicUrl"), image);
			title.setText(hashmap.get(side + "TypeName"));
			// The click data lives in tags on the select view. TypeId and Tag must be numeric
			// strings, because Long.valueOf and Integer.valueOf throw on null or non-digit text.
			select.setTag(R.id.typeId, Long.valueOf(hashmap.get(side + "TypeId")));
			select.setTag(R.id.typeName, hashmap.get(side + "TypeName"));
			select.setTag(R.id.channelId, Integer.valueOf(hashmap.get(side + "Tag")));
			select.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Channel 1 opens FindDetailActivity, 2 FindSecondActivity and 3 WebActivity; any
			// other value does nothing.
			int channelId = (Integer) v.getTag(R.id.channelId);
			Intent intent;
			if (channelId == 1) {
				intent = new Intent(context, FindDetailActivity.class);
			} else if (channelId == 2) {
				intent = new Intent(context, FindSecondActivity.class);
			} else if (channelId == 3) {
				intent = new Intent(context, WebActivity.class);
			} else {
				return;
			}
			intent.putExtra("typeId", (Long) v.getTag(R.id.typeId));
			intent.putExtra("typeName", (String) v.getTag(R.id.typeName));
			// Calls the enclosing Fragment's startActivity with the id and name taken from the
			// tapped cell's tags.
			startActivity(intent);
		}

		private class ViewHolder {
			RelativeLayout right;
			ImageView leftImage, rightImage;
			View leftSelect, rightSelect;
			FontFitTextView leftTitle, rightTitle;
			TextView partyName;
		}
	}
}
