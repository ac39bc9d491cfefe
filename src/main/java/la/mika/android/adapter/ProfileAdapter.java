/*
 * Backs a ListView whose rows each show up to three snap thumbnails. Each row comes from one
 * HashMap whose keys carry the suffixes 1 to 3 (itemId, url, comment, recommend). getView inflates
 * or reuses a row, binds the counts and sets click targets that open SnapDetailActivity with the
 * item id. It then asks the shared ImageLoader to fetch each url into a fixed-height ImageView,
 * and the loading listener rescales the downloaded bitmap to that cell. The constructor installs a
 * scroll listener: when scrolling stops on the last row while BrandDetailActivity.isLoading is
 * false, it runs the caller's runnable on a new thread.
 */
package la.mika.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import la.mika.android.R;
import la.mika.android.activity.BrandDetailActivity;
import la.mika.android.activity.SnapDetailActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.Tool;

public class ProfileAdapter extends BaseAdapter {
	/**
	 * One map per row, read directly by getCount and getView, so rows added to this same list show
	 * up after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> listData;
	private Context context;
	/**
	 * Holds the holder of the row currently being bound; every getView call overwrites it, so it
	 * only means something inside one getView.
	 */
	private GridHolder holder;
	/**
	 * Load-more task from the caller; the scroll listener starts it on a fresh thread, not on the
	 * UI thread.
	 */
	private Runnable runnable;
	private ListView listView;
	private ImageLoader imageLoader;

	public ProfileAdapter(Context context,
			ArrayList<HashMap<String, String>> listData, ListView listView,
			Runnable runnable) {
		super();
		this.context = context;
		this.listData = listData;
		this.listView = listView;
		this.runnable = runnable;
		// setOnScrollListener replaces any listener the ListView already had, so paging depends on
		// this adapter's listener staying installed.
		this.listView.setOnScrollListener(onScrollListener);
		// getInstance returns the process-wide loader instance.
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Called back by the ImageLoader for urls passed in getView; only completion does work, so
	 * after a failure or cancel the view keeps what getView left in it.
	 */
	ImageLoadingListener listener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, View arg1) {
		}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
			ImageView vi = (ImageView) arg1;
			int picWidth = vi.getWidth();
			int picHeight = vi.getHeight();
			// Before its first layout pass the view can report 0, so the cell size getView uses is
			// recomputed here. Example: if dp2px returns 36 for 12 and 18 for 6, a 1080-pixel
			// screen gives (1080-36)/3-18 = 330.
			if(picWidth==0||picHeight==0){
				picWidth=picHeight=(ConstantValue.screenWidth
						- Tool.dp2px(context, 12)) / 3
						- Tool.dp2px(context, 6);
			}
			Bitmap bm;
			if(arg2!=null){
				// Bitmaps narrower than tall are passed to zoomImg with the cell width. All
				// others, including square ones, get a width derived from the cell height so their
				// aspect ratio is kept.
				if(arg2.getWidth()<arg2.getHeight()){
					//竖图
					bm=ImageUtil.zoomImg(arg2, picWidth);
				}else{
					//横图
					float picScale=(float)picHeight/arg2.getHeight();
					// Example: a cell height of 330 and an 800x600 bitmap give a scale of 0.55 and
					// a new width of 440. A 600x600 bitmap gives 330.
					int picNewWidth=(int) (arg2.getWidth()*picScale);
					
					bm=ImageUtil.zoomImg(arg2, picNewWidth);
				}

				vi.setImageBitmap(bm);
			}else{
				// A null bitmap clears the view rather than leaving a recycled row's earlier
				// picture.
				vi.setImageBitmap(null);
			}
			
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {
		}
	};

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only the change to idle does anything; fling and touch scrolling are ignored, so a
			// load can start once per stop rather than on every scroll frame.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// getCount()-1 is the index of the final row, so this fires only when that row is
				// on screen. The flag read is BrandDetailActivity's static isLoading, and nothing
				// in this class sets it.
				if (view.getLastVisiblePosition() == view.getCount() - 1
						&& !BrandDetailActivity.isLoading) {
					new Thread(runnable).start();
				}
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	// 获取item数量
	@Override
	public int getCount() {
		return listData.size();
	}

	// 通过position获取item
	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	// 获取item的id
	@Override
	public long getItemId(int position) {
		// Rows have no id of their own, so the position itself serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is made on each call, but when convertView is reused it is replaced at
		// once by the one stored on that view.
		holder = new GridHolder();

		final HashMap<String, String> hashmap = listData.get(position);

		// Child views are looked up only when a row is inflated; reused rows take them from the
		// keyed tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.profile_list_allsnap,
					null);

			holder.layout1 = (LinearLayout) convertView
					.findViewById(R.thumbnail.layout1);
			holder.layout2 = (LinearLayout) convertView
					.findViewById(R.thumbnail.layout2);
			holder.layout3 = (LinearLayout) convertView
					.findViewById(R.thumbnail.layout3);
			holder.layout1_image = (ImageView) convertView
					.findViewById(R.thumbnail.layout1_image);
			holder.layout2_image = (ImageView) convertView
					.findViewById(R.thumbnail.layout2_image);
			holder.layout3_image = (ImageView) convertView
					.findViewById(R.thumbnail.layout3_image);
			holder.layout1_imageSelect = convertView
					.findViewById(R.thumbnail.layout1_imageSelect);
			holder.layout2_imageSelect = convertView
					.findViewById(R.thumbnail.layout2_imageSelect);
			holder.layout3_imageSelect = convertView
					.findViewById(R.thumbnail.layout3_imageSelect);
			holder.layout1_pushCnt = (TextView) convertView
					.findViewById(R.thumbnail.layout1_pushCnt);
			holder.layout2_pushCnt = (TextView) convertView
					.findViewById(R.thumbnail.layout2_pushCnt);
			holder.layout3_pushCnt = (TextView) convertView
					.findViewById(R.thumbnail.layout3_pushCnt);
			holder.layout1_commentCnt = (TextView) convertView
					.findViewById(R.thumbnail.layout1_commentCnt);
			holder.layout2_commentCnt = (TextView) convertView
					.findViewById(R.thumbnail.layout2_commentCnt);
			holder.layout3_commentCnt = (TextView) convertView
					.findViewById(R.thumbnail.layout3_commentCnt);

			// Stored under a resource key so that the plain tag set just below, which holds the
			// position, does not overwrite it.
			convertView.setTag(R.id.profileListConvertView, holder);
		} else {
			holder = (GridHolder) convertView
					.getTag(R.id.profileListConvertView);
		}
		convertView.setTag(position);

		// 加载数据
		if (hashmap.get("itemId1") != null) {
			// Long.valueOf throws unless itemId1 is a decimal number string. The click handler
			// reads the id back from the clicked view's tag.
			holder.layout1_imageSelect.setTag(Long.valueOf(hashmap
					.get("itemId1")));
			holder.layout1_imageSelect.setClickable(true);
			holder.layout1_imageSelect
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							long value = (Long) v.getTag();
							Intent toDetailIntent = new Intent(context,
									SnapDetailActivity.class);
							toDetailIntent.putExtra("itemId", value);
							context.startActivity(toDetailIntent);
						}
					});
		}

		// Cells 2 and 3 are hidden with INVISIBLE rather than GONE, so a short last row keeps its
		// three-column spacing.
		if (hashmap.get("itemId2") != null) {
			holder.layout2.setVisibility(View.VISIBLE);
			holder.layout2_imageSelect.setTag(Long.valueOf(hashmap
					.get("itemId2")));
			holder.layout2_imageSelect.setClickable(true);
			holder.layout2_imageSelect
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							long value = (Long) v.getTag();
							Intent toDetailIntent = new Intent(context,
									SnapDetailActivity.class);
							toDetailIntent.putExtra("itemId", value);
							context.startActivity(toDetailIntent);
						}
					});
		} else {
			holder.layout2.setVisibility(View.INVISIBLE);
		}

		if (hashmap.get("itemId3") != null) {
			holder.layout3.setVisibility(View.VISIBLE);
			holder.layout3_imageSelect.setTag(Long.valueOf(hashmap
					.get("itemId3")));
			holder.layout3_imageSelect.setClickable(true);
			holder.layout3_imageSelect
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							long value = (Long) v.getTag();
							Intent toDetailIntent = new Intent(context,
									SnapDetailActivity.class);
							toDetailIntent.putExtra("itemId", value);
							context.startActivity(toDetailIntent);
						}
					});
		} else {
			holder.layout3.setVisibility(View.INVISIBLE);
		}

		// Counts are shown as the raw strings from the map; no number formatting happens here.
		if (hashmap.get("comment1") != null) {
			holder.layout1_commentCnt.setText(hashmap.get("comment1"));
		}

		if (hashmap.get("comment2") != null) {
			holder.layout2_commentCnt.setText(hashmap.get("comment2"));
		}

		if (hashmap.get("comment3") != null) {
			holder.layout3_commentCnt.setText(hashmap.get("comment3"));
		}

		if (hashmap.get("recommend1") != null) {
			holder.layout1_pushCnt.setText(hashmap.get("recommend1"));
		}

		if (hashmap.get("recommend2") != null) {
			holder.layout2_pushCnt.setText(hashmap.get("recommend2"));
		}

		if (hashmap.get("recommend3") != null) {
			holder.layout3_pushCnt.setText(hashmap.get("recommend3"));
		}

		// 获取图片
		if (hashmap.get("url1") != null) {
			// 设置图片大小
			RelativeLayout.LayoutParams localLayoutParams1 = (RelativeLayout.LayoutParams) holder.layout1_image
					.getLayoutParams();
			// Only the height is set; the width comes from the row layout. It uses the same
			// formula as the listener's fallback, so both agree on the cell size.
			int height = (ConstantValue.screenWidth - Tool.dp2px(context, 12))
					/ 3 - Tool.dp2px(context, 6);
			localLayoutParams1.height = height;
			holder.layout1_image.setLayoutParams(localLayoutParams1);
			// The same LayoutParams object is given to the select view, so the click overlay
			// matches the image height.
			holder.layout1_imageSelect.setLayoutParams(localLayoutParams1);

			// Asynchronous: the bitmap arrives later through the loading listener, which rescales
			// it before display.
			imageLoader.displayImage(listData.get(position).get("url1"),
					holder.layout1_image, listener);
		} else {
			// Cancelling stops a load started while this recycled ImageView showed another row
			// from landing in a row that has no url1.
			imageLoader.cancelDisplayTask(holder.layout1_image);
			holder.layout1_image.setImageBitmap(null);
		}

		if (hashmap.get("url2") != null) {
			// 设置图片大小
			RelativeLayout.LayoutParams localLayoutParams2 = (RelativeLayout.LayoutParams) holder.layout2_image
					.getLayoutParams();
			int height = (ConstantValue.screenWidth - Tool.dp2px(context, 12))
					/ 3 - Tool.dp2px(context, 6);
			localLayoutParams2.height = height;
			holder.layout2_image.setLayoutParams(localLayoutParams2);
			holder.layout2_imageSelect.setLayoutParams(localLayoutParams2);

			imageLoader.displayImage(listData.get(position).get("url2"),
					holder.layout2_image, listener);
		} else {
			imageLoader.cancelDisplayTask(holder.layout2_image);
			holder.layout2_image.setImageBitmap(null);
		}

		if (hashmap.get("url3") != null) {
			// 设置图片大小
			RelativeLayout.LayoutParams localLayoutParams3 = (RelativeLayout.LayoutParams) holder.layout3_image
					.getLayoutParams();
			int height = (ConstantValue.screenWidth - Tool.dp2px(context, 12))
					/ 3 - Tool.dp2px(context, 6);
			localLayoutParams3.height = height;
			holder.layout3_image.setLayoutParams(localLayoutParams3);
			holder.layout3_imageSelect.setLayoutParams(localLayoutParams3);

			imageLoader.displayImage(listData.get(position).get("url3"),
					holder.layout3_image, listener);
		} else {
			imageLoader.cancelDisplayTask(holder.layout3_image);
			holder.layout3_image.setImageBitmap(null);
		}

		return convertView;
	}

	/**
	 * Cached child views of one row, with three slots per field matching the three cells.
	 */
	private class GridHolder {

		LinearLayout layout1;
		LinearLayout layout2;
		LinearLayout layout3;

		ImageView layout1_image;
		ImageView layout2_image;
		ImageView layout3_image;

		// 选择按钮
		View layout1_imageSelect;
		View layout2_imageSelect;
		View layout3_imageSelect;

		// 推荐数
		TextView layout1_pushCnt;
		TextView layout2_pushCnt;
		TextView layout3_pushCnt;

		// 评论数
		TextView layout1_commentCnt;
		TextView layout2_commentCnt;
		TextView layout3_commentCnt;
	}
}
