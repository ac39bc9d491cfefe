/*
 * Shows a second-level category screen. It reads a type id and title from the launching Intent,
 * fetches that type's child item types from SnapService on a worker thread, and lists them two per
 * row. The worker thread only stores the result in snapItemTypeList and posts message codes to
 * myHandler, which runs on the main thread. Code 10 packs the items into row maps in listData and
 * then posts code 2, which attaches or refreshes FindAdapter; the adapter holds the same listData
 * instance, so refilling it and notifying is enough to redraw. Tapping a cell opens either a
 * detail screen or another instance of this screen, depending on the item's channel id.
 */
package la.mika.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetec.service.SnapItemType;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.mywidget.FontFitTextView;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

public class FindSecondActivity extends SuperActivity implements View.OnClickListener {
	private long typeId;
	private String typeName;
	private Intent intent;
	private ArrayList<HashMap<String, String>> listData;
	private List<SnapItemType> snapItemTypeList;
	private ImageView setting;
	private ImageView pictureFactroy;
	private ListView listView;
	/**
	 * Row under construction while case 10 packs items; it is replaced by a fresh map each time a
	 * row is added to listData, so rows already added are not written again.
	 */
	private HashMap<String, String> hashmap = new HashMap<String, String>();
	/**
	 * Class name of the group currently being packed; each item's class name is compared with it
	 * to detect where a new group begins, and it is reset to empty after packing.
	 */
	private String datedata = "";
	private FindAdapter findAdapter;
	/**
	 * True when the next item goes into the left slot of a new row, false when the current row
	 * still has an empty right slot.
	 */
	private Boolean isSingle = true;
	private Boolean isShowFoot = false;
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views; the worker thread reaches the UI only through these message codes.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Attaches the adapter the first time; later passes only refresh it, since the adapter
			// reads the same listData instance that case 10 refills.
			case 2:
				if (listView != null) {
					if (listView.getAdapter() == null) {
						findAdapter = new FindAdapter(FindSecondActivity.this,
								listData, listView);
						listView.setAdapter(findAdapter);
					} else {
						findAdapter.notifyDataSetChanged();
						findAdapter.loadImage();
					}
				}
				break;
			case 3:
				Toast.makeText(FindSecondActivity.this, "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(FindSecondActivity.this, "当前最后一页", Toast.LENGTH_SHORT).show();
				break;
			case 10:
				// Pair items into rows of two, starting a new row whenever the class name changes
				listData.clear();
				// Example with class names A, A, A, B: item 0 opens row 1 with channel A and item
				// 1 fills its right slot. Item 2 opens row 2, but the next item is B, so row 2 is
				// added with only a left cell. Item 3 opens row 3 with channel B and, being last,
				// is added alone. Only the first row of each group carries the channel key.
				for (int i = 0; i < snapItemTypeList.size(); i++) {
					String data = snapItemTypeList.get(i).getClassName();
					// A null class name never starts a new group, so such items keep pairing with
					// their neighbours.
					if (data != null) {
						if (!datedata.equals(data)) {
							hashmap.put("channel", data);
							isSingle = true;
							datedata = data;
						}
					}

					if (isSingle) {
						hashmap.put("leftTypeId",
								snapItemTypeList.get(i).getTypeId() + "");
						hashmap.put("leftTypeName", snapItemTypeList.get(i)
								.getTypeName());
						hashmap.put("leftPicUrl", snapItemTypeList.get(i)
								.getPicUrl());
						hashmap.put("leftTag",
								snapItemTypeList.get(i).getTypeChannelId() + "");
						isSingle = false;
						// A left cell is added alone when it is the last item or the next item
						// begins a different group; otherwise the row stays open for a right cell.
						if (i < snapItemTypeList.size() - 1) {
							String nextData = snapItemTypeList.get(i + 1)
									.getClassName();
							if (nextData != null && !datedata.equals(nextData)) {

								listData.add(hashmap);
								hashmap = new HashMap<String, String>();
							}
						} else {
							listData.add(hashmap);
							hashmap = new HashMap<String, String>();
						}
					} else {
						hashmap.put("rightTypeId",
								snapItemTypeList.get(i).getTypeId() + "");
						hashmap.put("rightTypeName", snapItemTypeList.get(i)
								.getTypeName());
						hashmap.put("rightPicUrl", snapItemTypeList.get(i)
								.getPicUrl());
						hashmap.put("rightTag",
								snapItemTypeList.get(i).getTypeChannelId() + "");
						listData.add(hashmap);
						hashmap = new HashMap<String, String>();
						isSingle = true;
					}

				}
				// Reset so that a later pass treats its first class name as the start of a new
				// group.
				datedata = "";
				myHandler.sendEmptyMessage(2);
				break;
			case 15:

				Toast.makeText(FindSecondActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Performs the network call off the main thread and reports back only through myHandler. An
	 * empty result posts nothing, so the list is left as it was.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {

			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client client = snapclient.open(FindSecondActivity.this);
				snapItemTypeList = client
						.getItemTypesByChannelTwo((int) typeId);
				if (snapItemTypeList.size() > 0) {
					myHandler.sendEmptyMessage(10);
				}
			} catch (NoNetWorkException e) {
				// Code 15 shows the no-network toast; code 3 covers any other failure, including a
				// null result, whose size() call throws and is caught below.
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {

				e.printStackTrace();

				myHandler.sendEmptyMessage(3);
			}
			// Reached after success or after either catch, since every Exception is caught above.
			snapclient.close();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_second);

		intent = getIntent();
		// Defaults to 0 when the launching Intent carries no such extra.
		typeId = intent.getLongExtra("typeId", 0);
		typeName = intent.getStringExtra("typeName");
		listData = new ArrayList<HashMap<String, String>>();
		init();
	}

	private void init() {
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
		homeText.setText(typeName);
		homeText.setCompoundDrawables(null, null, null, null);
		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setClickable(true);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FindSecondActivity.this.finish();

			}
		});
		listView = (ListView) findViewById(R.id.find_second_list);
		listView.setDividerHeight(0);
		// The fetch starts once per onCreate; nothing in this class fetches again on resume.
		new Thread(runnable).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking; the onResume and onPause calls are paired for each activity.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Binds one row map per list item to a two-cell layout. Each cell's picture is loaded through
	 * the shared ImageLoader, and cell taps are routed by channel id.
	 */
	public class FindAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<HashMap<String, String>> listData;
		private ViewHolder holder;
		private ListView listView;
		/**
		 * On a completed load with a non-empty bitmap, shows it with a 300 ms fade-in; a null or
		 * zero-sized bitmap clears the view. Start, failure and cancel leave the view as getView
		 * left it, already cleared.
		 */
		ImageLoadingListener imageLoadListener_left = new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String url, View view, Bitmap bitmap) {

				ImageView vi = (ImageView) view;
				if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
					vi.setImageBitmap(bitmap);
					AlphaAnimation alphaAnimation = new AlphaAnimation(0,
							1);
					alphaAnimation.setDuration(300);
					vi.startAnimation(alphaAnimation);
				} else
					vi.setImageBitmap(null);

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		};
		/**
		 * Same behaviour as the left listener, applied to right cells.
		 */
		ImageLoadingListener imageLoadListener_right = new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String url, View view, Bitmap bitmap) {

				ImageView vi = (ImageView) view;
				if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {

					vi.setImageBitmap(bitmap);
					AlphaAnimation alphaAnimation = new AlphaAnimation(0,
							1);
					alphaAnimation.setDuration(300);
					vi.startAnimation(alphaAnimation);
				} else
					vi.setImageBitmap(null);

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		};
		private ImageLoader imageLoader;

		public FindAdapter(Context context,
				ArrayList<HashMap<String, String>> listData,
				ListView listView) {

			this.context = context;
			this.listData = listData;
			this.listView = listView;
			// Constructing the adapter also installs its scroll listener on the list.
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

			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A fresh holder is created on every call but is filled only when a new view is
			// inflated; for a recycled view it is replaced by the holder stored on that view.
			holder = new ViewHolder();
			final HashMap<String, String> hashmap = (HashMap<String, String>) getItem(position);
			if (null == convertView) {
				convertView = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.find_list_item, null);

				holder.partyName = (TextView) convertView
						.findViewById(R.id.partyName);
				holder.left = (RelativeLayout) convertView
						.findViewById(R.id.left);
				holder.leftImage = (ImageView) convertView
						.findViewById(R.id.leftImage);
				holder.leftTitle = (FontFitTextView) convertView
						.findViewById(R.id.leftTitle);
				holder.leftSelect = convertView.findViewById(R.id.leftSelect);

				holder.right = (RelativeLayout) convertView
						.findViewById(R.id.right);
				holder.rightImage = (ImageView) convertView
						.findViewById(R.id.rightImage);
				holder.rightTitle = (FontFitTextView) convertView
						.findViewById(R.id.rightTitle);
				holder.rightSelect = convertView.findViewById(R.id.rightSelect);
				// Image height follows the column width (two columns with 30dp margins)
				float height = 0.7517241f * ((ConstantValue.screenWidth - Tool.dp2px(context, 30.0f)) / 2.0f);
				RelativeLayout.LayoutParams leftLayoutParams = (RelativeLayout.LayoutParams) holder.leftImage
						.getLayoutParams();
				leftLayoutParams.height = (int) height;
				holder.leftImage.setLayoutParams(leftLayoutParams);

				RelativeLayout.LayoutParams rightLayoutParams = (RelativeLayout.LayoutParams) holder.rightImage
						.getLayoutParams();
				rightLayoutParams.height = (int) height;
				holder.rightImage.setLayoutParams(rightLayoutParams);
				float titleHeight = height * 0.28f;
				RelativeLayout.LayoutParams leftTitleLayoutParams = (RelativeLayout.LayoutParams) holder.leftTitle
						.getLayoutParams();
				leftTitleLayoutParams.height = (int) titleHeight;
				holder.leftTitle.setLayoutParams(leftTitleLayoutParams);

				RelativeLayout.LayoutParams rightTitleLayoutParams = (RelativeLayout.LayoutParams) holder.rightTitle
						.getLayoutParams();
				rightTitleLayoutParams.height = (int) titleHeight;
				holder.rightTitle.setLayoutParams(rightTitleLayoutParams);
				// The holder goes under a keyed tag so that the plain tag set below for the
				// position does not overwrite it.
				convertView.setTag(R.id.findListConvertView, holder);
			} else {
				holder = (ViewHolder) convertView
						.getTag(R.id.findListConvertView);
			}
			convertView.setTag(position);

			// Clearing before displayImage stops a recycled view from showing the previous row's
			// picture. With no URL, any pending load for this view is cancelled so that a late
			// result cannot land here.
			if (hashmap.get("leftPicUrl") != null) {
				holder.leftImage.setImageBitmap(null);
				imageLoader.displayImage(hashmap.get("leftPicUrl"),
						holder.leftImage, imageLoadListener_left);
			} else {
				imageLoader.cancelDisplayTask(holder.leftImage);
				holder.leftImage.setImageBitmap(null);
			}

			if (hashmap.get("rightPicUrl") != null) {
				holder.rightImage.setImageBitmap(null);
				imageLoader.displayImage(hashmap.get("rightPicUrl"),
						holder.rightImage, imageLoadListener_right);
			} else {
				imageLoader.cancelDisplayTask(holder.rightImage);
				holder.rightImage.setImageBitmap(null);
			}
			if (hashmap.get("channel") != null) {
				holder.partyName.setVisibility(View.VISIBLE);
				holder.partyName.setText(hashmap.get("channel"));
				holder.partyName.setVisibility(View.GONE);
			} else {
				holder.partyName.setVisibility(View.GONE);
			}
			if (hashmap.get("leftTypeName") != null) {
				holder.leftTitle.setText(hashmap.get("leftTypeName"));
				holder.leftTitle.setTextSize(16);

			}
			// INVISIBLE rather than GONE keeps the right cell's space in the layout when a row has
			// only a left item.
			if (hashmap.get("rightTypeName") != null) {
				holder.right.setVisibility(View.VISIBLE);
				holder.rightTitle.setText(hashmap.get("rightTypeName"));
				holder.rightTitle.setTextSize(16);
			} else {
				holder.right.setVisibility(View.INVISIBLE);
			}

			// The ids are stored as view tags so that the click listener reads the values of
			// whichever row the recycled view currently shows, not those captured when the
			// listener was created.
			holder.leftSelect.setTag(R.id.typeId,
					Long.valueOf(hashmap.get("leftTypeId")));
			holder.leftSelect.setTag(R.id.typeName, hashmap.get("leftTypeName"));
			holder.leftSelect.setTag(R.id.channelId,
					Integer.valueOf(hashmap.get("leftTag")));
			// Channel 1 opens the detail screen and channel 2 opens this screen again one level
			// down; any other channel id does nothing.
			holder.leftSelect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int channelId = (Integer) v.getTag(R.id.channelId);
					if (channelId == 1) {
						Intent intent = new Intent(context,
								FindDetailActivity.class);
						intent.putExtra("typeId", (Long) v.getTag(R.id.typeId));
						intent.putExtra("typeName",
								(String) v.getTag(R.id.typeName));
						FindSecondActivity.this.startActivity(intent);
					} else if (channelId == 2) {
						Intent intent = new Intent(context,
								FindSecondActivity.class);
						intent.putExtra("typeId", (Long) v.getTag(R.id.typeId));
						intent.putExtra("typeName",
								(String) v.getTag(R.id.typeName));
						FindSecondActivity.this.startActivity(intent);
					}
				}

			});
			// The right cell is tappable only when both its id and its name are present; otherwise
			// its overlay is hidden.
			if (hashmap.get("rightTypeId") != null
					&& hashmap.get("rightTypeName") != null) {

				holder.rightSelect.setVisibility(View.VISIBLE);
				holder.rightSelect.setTag(R.id.typeId,
						Long.valueOf(hashmap.get("rightTypeId")));
				holder.rightSelect.setTag(R.id.typeName,
						hashmap.get("rightTypeName"));
				holder.rightSelect.setTag(R.id.channelId,
						Integer.valueOf(hashmap.get("rightTag")));
				holder.rightSelect
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								int channelId = (Integer) v
										.getTag(R.id.channelId);
								if (channelId == 1) {
									Intent intent = new Intent(context,
											FindDetailActivity.class);
									intent.putExtra("typeId", (Long) v
											.getTag(R.id.typeId));
									intent.putExtra("typeName", (String) v
											.getTag(R.id.typeName));

									FindSecondActivity.this
											.startActivity(intent);
								} else if (channelId == 2) {
									Intent intent = new Intent(context,
											FindSecondActivity.class);
									intent.putExtra("typeId", (Long) v
											.getTag(R.id.typeId));
									intent.putExtra("typeName", (String) v
											.getTag(R.id.typeName));
									FindSecondActivity.this
											.startActivity(intent);
								}
							}

						});
			} else {
				holder.rightSelect.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		/**
		 * Views of one inflated row, cached on the row view under R.id.findListConvertView.
		 */
		private class ViewHolder {

			RelativeLayout right, left;
			ImageView leftImage, rightImage;
			View leftSelect, rightSelect;
			FontFitTextView leftTitle, rightTitle;
			TextView partyName;
		}

		/**
		 * Each callback only branches and returns, so scrolling does not start or pause any image
		 * loading.
		 */
		AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {

				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		};

		/**
		 * Called after each refresh in case 2; its body is empty, so images are requested only
		 * from getView.
		 */
		public void loadImage() {

		}

	}

	@Override
	public void onClick(View v) {

		// intent is declared in the first case; Java scopes it to the whole switch block, so the
		// second case assigns it without redeclaring it.
		switch (v.getId()) {
		case R.actionbar.menu3:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.actionbar.menu1:
			intent = new Intent(this, PictureFactroyEnterActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a list footer that shows the page-end image with the loading spinner hidden, and
	 * makes the footer non-clickable.
	 */
	private View getFooterView() {
		LayoutInflater inflater = (LayoutInflater) (this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		View view = inflater.inflate(R.layout.snap_list_footer, null);
		ImageView pageEnd = ((ImageView) view.findViewById(R.id.pageEnd));

		pageEnd.setVisibility(View.VISIBLE);
		((ProgressBar) view.findViewById(R.id.pageFooterLoad))
				.setVisibility(View.INVISIBLE);
		view.setClickable(false);

		return view;
	}

}
