/*
 * Binds a ListView whose rows each show up to three photo thumbnails, reading the keys itemId1..3,
 * url1..3, comment1..3 and recommend1..3 from one HashMap per row in listData. getView reuses row
 * views through a GridHolder kept under a keyed tag. It then sets each cell's visibility, click
 * target, counts and image, and hands each URL to the shared ImageLoader, whose imageLoadListener
 * rescales the finished bitmap to the cell. Tapping a cell opens SnapDetailActivity with that
 * cell's item id. The constructor also installs a scroll listener that starts the supplied
 * runnable on a new thread to load more when scrolling stops at the last row and
 * AlbumActivity.isLoading is false.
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
import la.mika.android.activity.AlbumActivity;
import la.mika.android.activity.SnapDetailActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.Tool;

public class ThumbAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> listData;
	/**
	 * Reassigned on every getView call; it only carries the current row's views from lookup to
	 * binding, so no state lives here between calls.
	 */
	private GridHolder holder;
	private ImageLoader imageLoader;
	private ListView listView;
	/**
	 * Each time the scroll listener finds the list idle at its last row, this is started on a
	 * fresh Thread; it runs off the UI thread, so it must not touch views directly.
	 */
	private Runnable runnable;

	/**
	 * Caches the findViewById results for the three cells of one row, so a reused row view is not
	 * searched again. Each cell has an image, a separate view that takes the clicks, and push and
	 * comment count labels.
	 */
	private class GridHolder {
		LinearLayout layout1;
		ImageView layout1_image;
		View layout1_imageSelect;
		TextView layout1_pushCnt;
		TextView layout1_commentCnt;

		LinearLayout layout2;
		ImageView layout2_image;
		View layout2_imageSelect;
		TextView layout2_pushCnt;
		TextView layout2_commentCnt;

		LinearLayout layout3;
		ImageView layout3_image;
		View layout3_imageSelect;
		TextView layout3_pushCnt;
		TextView layout3_commentCnt;
	}

	public ThumbAdapter(Context context,
			ArrayList<HashMap<String, String>> listData, ListView listView,
			Runnable runnable) {
		this.context = context;
		this.listData = listData;
		this.listView = listView;
		this.runnable = runnable;
		// Field initializers run before this constructor body, so onScrollListener is already set
		// here even though it is declared further down. This call replaces any scroll listener the
		// ListView had.
		listView.setOnScrollListener(onScrollListener);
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
		// A fresh holder is made on every call, but on the reused path it is replaced by the one
		// stored on the view.
		holder = new GridHolder();
		HashMap<String, String> hashmap = listData.get(position);
		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.profile_list_allsnap, null);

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

			// The holder goes under a resource key because the keyless tag is overwritten with the
			// row position just below; with plain setTag the holder would be lost.
			convertView.setTag(R.id.profileListConvertView, holder);
		} else {
			holder = (GridHolder) convertView
					.getTag(R.id.profileListConvertView);
		}

		convertView.setTag(position);

		// Long.valueOf throws NumberFormatException if the id string is not a plain number. The
		// Long stored as the click view's tag is what itemClickListener later reads.
		if (hashmap.get("itemId1") != null) {
			holder.layout1_imageSelect.setTag(Long.valueOf(hashmap
					.get("itemId1")));
			holder.layout1_imageSelect.setClickable(true);
			holder.layout1_imageSelect.setOnClickListener(itemClickListener);
		}

		// INVISIBLE rather than GONE keeps an empty cell's space, so a short last row still lines
		// up with the three columns above it.
		if (hashmap.get("itemId2") != null) {
			holder.layout2.setVisibility(View.VISIBLE);
			holder.layout2_imageSelect.setTag(Long.valueOf(hashmap
					.get("itemId2")));
			holder.layout2_imageSelect.setClickable(true);
			holder.layout2_imageSelect.setOnClickListener(itemClickListener);
		} else {
			holder.layout2.setVisibility(View.INVISIBLE);
		}

		if (hashmap.get("itemId3") != null) {
			holder.layout3.setVisibility(View.VISIBLE);
			holder.layout3_imageSelect.setTag(Long.valueOf(hashmap
					.get("itemId3")));
			holder.layout3_imageSelect.setClickable(true);
			holder.layout3_imageSelect.setOnClickListener(itemClickListener);
		} else {
			holder.layout3.setVisibility(View.INVISIBLE);
		}

		/** 刷评论数 */
		if (hashmap.get("comment1") != null) {
			holder.layout1_commentCnt.setText(hashmap.get("comment1"));
		}
		if (hashmap.get("comment2") != null) {
			holder.layout2_commentCnt.setText(hashmap.get("comment2"));
		}
		if (hashmap.get("comment3") != null) {
			holder.layout3_commentCnt.setText(hashmap.get("comment3"));
		}
		/** 刷给力数 */
		if (hashmap.get("recommend1") != null) {
			holder.layout1_pushCnt.setText(hashmap.get("recommend1"));
		}
		if (hashmap.get("recommend2") != null) {
			holder.layout2_pushCnt.setText(hashmap.get("recommend2"));
		}
		if (hashmap.get("recommend3") != null) {
			holder.layout3_pushCnt.setText(hashmap.get("recommend3"));
		}

		if (hashmap.get("url1") != null) {
			// The cast requires the image to sit in a RelativeLayout in the inflated layout, or it
			// throws ClassCastException.
			RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) holder.layout1_image
					.getLayoutParams();
			// Integer division truncates. For example, with screenWidth 1080 and dp2px returning
			// 36 for 12 and 18 for 6: (1080 - 36) / 3 - 18 = 348 - 18 = 330.
			// ConstantValue.screenWidth must be set before the first row is drawn, or the height
			// comes out negative.
			localLayoutParams.height = (ConstantValue.screenWidth - Tool
					.dp2px(context, 12))
					/ 3 - Tool.dp2px(context, 6);
			holder.layout1_image.setLayoutParams(localLayoutParams);
			// The image and its click view are given the same LayoutParams object, so both get
			// this height and any later change to it affects both.
			holder.layout1_imageSelect.setLayoutParams(localLayoutParams);
			// Clearing the bitmap first stops a reused row from showing the previous row's picture
			// while the new one loads.
			holder.layout1_image.setImageBitmap(null);
			imageLoader.displayImage(hashmap.get("url1"),
					holder.layout1_image, imageLoadListener);
		} else {
			// With no URL, any load still pending for this ImageView from an earlier binding is
			// cancelled, so it cannot land in this cell later.
			imageLoader.cancelDisplayTask(holder.layout1_image);
			holder.layout1_image.setImageBitmap(null);
		}
		/** 第2张图片 */
		if (hashmap.get("url2") != null) {
			RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) holder.layout2_image
					.getLayoutParams();
			localLayoutParams.height = (ConstantValue.screenWidth - Tool
					.dp2px(context, 12))
					/ 3 - Tool.dp2px(context, 6);
			holder.layout2_image.setLayoutParams(localLayoutParams);
			holder.layout2_imageSelect.setLayoutParams(localLayoutParams);

			holder.layout2_image.setImageBitmap(null);
			imageLoader.displayImage(hashmap.get("url2"),
					holder.layout2_image, imageLoadListener);

		} else {
			imageLoader.cancelDisplayTask(holder.layout2_image);
			holder.layout2_image.setImageBitmap(null);
		}

		/** 第3张图片 */
		if (hashmap.get("url3") != null) {
			RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) holder.layout3_image
					.getLayoutParams();
			localLayoutParams.height = (ConstantValue.screenWidth - Tool
					.dp2px(context, 12))
					/ 3 - Tool.dp2px(context, 6);
			holder.layout3_image.setLayoutParams(localLayoutParams);
			holder.layout3_imageSelect.setLayoutParams(localLayoutParams);

			holder.layout3_image.setImageBitmap(null);
			imageLoader.displayImage(hashmap.get("url3"),
					holder.layout3_image, imageLoadListener);

		} else {
			imageLoader.cancelDisplayTask(holder.layout3_image);
			holder.layout3_image.setImageBitmap(null);
		}
		return convertView;
	}

	// 触发动作的监听，监听的View是每一个照片（每个ItemView），也就是说每一次点击触发事件的是每个ItemView
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View clickedView) {

			Intent intent = new Intent(context, SnapDetailActivity.class);
			// Because the argument is a boxed Long, putExtra stores it as a Serializable under the
			// key itemId.
			intent.putExtra("itemId", (Long) clickedView.getTag());
			context.startActivity(intent);
		}
	};
	/** 监听查看所有页面的滑动事件 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			// Only the idle state is acted on, so loading waits until scrolling stops rather than
			// starting during a fling.
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// getCount here is the ListView's, which counts any header or footer views. With
				// 10 rows and none added, the load starts only when the last visible position is
				// 9.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					System.out.println("isLoading=" + AlbumActivity.isLoading);
					// Nothing in this class sets AlbumActivity.isLoading; whatever code changes it
					// decides whether another load thread starts here.
					if (!AlbumActivity.isLoading) {
						new Thread(runnable).start();
					}

				}

				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			default:
				break;
			}
		}
	};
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
				Bitmap bitmap) {
			// Runs after the loader has fetched and shown the bitmap, then replaces what is shown
			// with the result of ImageUtil.zoomImg.
			ImageView vi = ((ImageView) view);
			if (vi != null && bitmap != null) {
				int picWidth = vi.getWidth();
				int picHeight = vi.getHeight();
				// Width or height is 0 before the view has been laid out; then the cell size
				// computed in getView is used for both sides.
				if (picWidth == 0 || picHeight == 0) {
					picWidth = (ConstantValue.screenWidth - Tool.dp2px(context,
							12)) / 3 - Tool.dp2px(context, 6);
					picHeight = (ConstantValue.screenWidth - Tool.dp2px(context,
							12)) / 3 - Tool.dp2px(context, 6);
				}
				Bitmap bitmap1;
				// Portrait bitmaps get the cell width. Landscape and square ones get the width
				// that keeps their aspect ratio at the cell height. For example, an 800 x 600
				// bitmap with picHeight 330 gives scale 0.55 and newWidth 440, after the int cast
				// truncates.
				if (bitmap.getWidth() < bitmap.getHeight()) {
					bitmap1 = ImageUtil.zoomImg(bitmap, picWidth);
				} else {

					float scaleHeight = (float) picHeight / bitmap.getHeight();
					int newWidth = (int) (bitmap.getWidth() * scaleHeight);
					bitmap1 = ImageUtil.zoomImg(bitmap, newWidth);

				}
				vi.setImageBitmap(bitmap1);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

	};
}
