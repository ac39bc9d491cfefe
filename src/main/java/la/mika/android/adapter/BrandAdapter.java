/*
 * Feeds a ListView whose rows each show up to three thumbnail cells, built from one HashMap per
 * row whose keys end in 1, 2 or 3 to pick the cell (itemId, brandId, url, name, comment,
 * recommend). getView binds a new or recycled row through a GridHolder kept on the row view, sizes
 * each image from the screen width, and passes the URL to the shared ImageLoader. The loader's
 * listener rescales the loaded bitmap before showing it. Tapping a cell opens the snap detail
 * screen when the cell has an item id, and the brand detail screen otherwise. The scroll listener
 * set in the constructor starts the supplied runnable on a new thread to fetch more rows once the
 * list stops on its last row.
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
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.activity.SnapDetailActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.fragment.ProfileListFragment;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.Tool;

/**
 * 个人中心所有快照
 */
public class BrandAdapter extends BaseAdapter {

	/**
	 * Used to inflate rows, start the detail screens and convert dp sizes; its type also decides
	 * which loading flag the scroll listener checks.
	 */
	private Context context;
	/**
	 * One map per row, so its size is the row count; the adapter keeps the caller's list by
	 * reference rather than a copy of it.
	 */
	private ArrayList<HashMap<String, String>> listData;
	/**
	 * Reassigned on every getView call; it only points at the holder of the row being bound at
	 * that moment.
	 */
	private GridHolder holder;
	private ListView listView;
	/**
	 * Loader for the next page, started by the scroll listener; setListData can swap it for
	 * another.
	 */
	private Runnable runnable;
	private ImageLoader imageLoader;
	/**
	 * Registering the scroll listener here replaces any listener the ListView already had.
	 * ImageLoader.getInstance returns the library's singleton, which must be initialised with init
	 * before displayImage is called.
	 */
	public BrandAdapter(Context context,
			ArrayList<HashMap<String, String>> listData, ListView listView,
			Runnable runnable) {
		super();
		this.context = context;
		this.listData = listData;
		this.listView = listView;
		this.runnable = runnable;
		this.listView.setOnScrollListener(this.onScrollListener);
		this.imageLoader = ImageLoader.getInstance();
	}
	
	/**
	 * 动态修改show list的数据
	 * @param listData
	 * @param mRunnable
	 */
    public void setListData(ArrayList<HashMap<String, String>> listData,Runnable mRunnable){
    	// Only swaps the references and does not refresh the list, so the caller must call
    	// notifyDataSetChanged; the next stop on the last row starts the new runnable.
    	this.listData = listData;
    	this.runnable = mRunnable;
    }

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int arg0) {
		return listData.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Uses the row position as the id, so ids are stable only while the list order stays the
		// same.
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh holder is built on every call; when the row is recycled it is dropped and the
		// stored one is used instead.
		holder = new GridHolder();
		final HashMap<String, String> hashmap = listData.get(position);
		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.profile_list_allsnap, null);
			// 三个列表
			holder.layout1 = (LinearLayout) convertView
					.findViewById(R.thumbnail.layout1);
			holder.layout2 = (LinearLayout) convertView
					.findViewById(R.thumbnail.layout2);
			holder.layout3 = (LinearLayout) convertView
					.findViewById(R.thumbnail.layout3);
			// 三个图片
			holder.layout1_image = (ImageView) convertView
					.findViewById(R.thumbnail.layout1_image);
			holder.layout2_image = (ImageView) convertView
					.findViewById(R.thumbnail.layout2_image);
			holder.layout3_image = (ImageView) convertView
					.findViewById(R.thumbnail.layout3_image);

			// 图片部分
			holder.layout1_imageSelect = (View) convertView
					.findViewById(R.thumbnail.layout1_imageSelect);
			holder.layout2_imageSelect = (View) convertView
					.findViewById(R.thumbnail.layout2_imageSelect);
			holder.layout3_imageSelect = (View) convertView
					.findViewById(R.thumbnail.layout3_imageSelect);

			// 推荐数
			holder.layout1_pushCnt = (TextView) convertView
					.findViewById(R.thumbnail.layout1_pushCnt);
			holder.layout2_pushCnt = (TextView) convertView
					.findViewById(R.thumbnail.layout2_pushCnt);
			holder.layout3_pushCnt = (TextView) convertView
					.findViewById(R.thumbnail.layout3_pushCnt);
			// 评论部分
			holder.layout1_commentCnt = (TextView) convertView
					.findViewById(R.thumbnail.layout1_commentCnt);
			holder.layout2_commentCnt = (TextView) convertView
					.findViewById(R.thumbnail.layout2_commentCnt);
			holder.layout3_commentCnt = (TextView) convertView
					.findViewById(R.thumbnail.layout3_commentCnt);

			// 详细信息部分
			holder.detail_layout1 = (LinearLayout) convertView
					.findViewById(R.thumbnail.detail_layout1);
			holder.detail_layout2 = (LinearLayout) convertView
					.findViewById(R.thumbnail.detail_layout2);
			holder.detail_layout3 = (LinearLayout) convertView
					.findViewById(R.thumbnail.detail_layout3);

			// The holder is stored under a key so that the plain tag set from the position below
			// does not replace it.
			convertView.setTag(R.id.profileListConvertView, holder);
		} else {
			holder = (GridHolder) convertView
					.getTag(R.id.profileListConvertView);
		}

		// The plain tag carries the row index this view shows now and is rewritten on each bind.
		convertView.setTag(position);
		// A cell counts as filled when it has either id. When it has both, the tap opens the snap
		// screen, because the item id is checked first.
		if (hashmap.get("itemId1") != null||hashmap.get("brandId1")!=null) {
			
			holder.layout1_imageSelect.setTag(R.id.itemId, hashmap.get("itemId1"));
			holder.layout1_imageSelect.setTag(R.id.brandId, hashmap.get("brandId1"));
			holder.layout1_imageSelect.setClickable(true);
			// The listener reads the ids back from the overlay's tags at tap time. Each id must be
			// a decimal string, since Long.valueOf throws NumberFormatException otherwise.
			holder.layout1_imageSelect.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent;
							if ((String) v.getTag(R.id.itemId) != null) {
								String itemId = (String) v.getTag(R.id.itemId);
								intent = new Intent(context,
										SnapDetailActivity.class);
								intent.putExtra("itemId", Long.valueOf(itemId));
							} else {
								String brandId = (String) v.getTag(R.id.brandId);
								intent = new Intent(context,BrandDetailActivity.class);
								intent.putExtra("brandId", Long.valueOf(brandId));
							}
							context.startActivity(intent);
						}
					});
		}
		if (hashmap.get("itemId2") != null||hashmap.get("brandId2")!=null) {
			// A recycled row may have left this cell invisible.
			holder.layout2.setVisibility(View.VISIBLE);
			holder.layout2_imageSelect.setTag(R.id.itemId, hashmap.get("itemId2"));
			holder.layout2_imageSelect.setTag(R.id.brandId, hashmap.get("brandId2"));
			holder.layout2_imageSelect.setClickable(true);
			holder.layout2_imageSelect.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent;
							if ((String) v.getTag(R.id.itemId) != null) {
								String itemId = (String) v.getTag(R.id.itemId);
								intent = new Intent(context,SnapDetailActivity.class);
								intent.putExtra("itemId", Long.valueOf(itemId));
							} else {
								String brandId = (String) v.getTag(R.id.brandId);
								intent = new Intent(context,BrandDetailActivity.class);
								intent.putExtra("brandId", Long.valueOf(brandId));
							}
							context.startActivity(intent);
						}
					});
		} else {
			// INVISIBLE rather than GONE keeps the empty cell's space, so the cells before it keep
			// their place and width.
			holder.layout2.setVisibility(View.INVISIBLE);
		}
		if (hashmap.get("itemId3") != null||hashmap.get("brandId3")!=null) {
			holder.layout3.setVisibility(View.VISIBLE);
			holder.layout3_imageSelect.setTag(R.id.itemId, hashmap.get("itemId3"));
			holder.layout3_imageSelect.setTag(R.id.brandId, hashmap.get("brandId3"));
			holder.layout3_imageSelect.setClickable(true);
			holder.layout3_imageSelect
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent;
							if ((String) v.getTag(R.id.itemId) != null) {
								String itemId = (String) v.getTag(R.id.itemId);
								intent = new Intent(context,SnapDetailActivity.class);
								intent.putExtra("itemId", Long.valueOf(itemId));
							} else {
								String brandId = (String) v.getTag(R.id.brandId);
								intent = new Intent(context,BrandDetailActivity.class);
								intent.putExtra("brandId", Long.valueOf(brandId));
							}
							context.startActivity(intent);
						}
					});
		} else {
			holder.layout3.setVisibility(View.INVISIBLE);
		}
		// 图片一
		if (hashmap.get("name1") == null) {
			holder.detail_layout1.setVisibility(View.VISIBLE);
			// Each count text is set only when the row supplies that count.
			if (hashmap.get("comment1") != null) {
				holder.layout1_commentCnt.setText(hashmap.get("comment1"));
			}
			if (hashmap.get("recommend1") != null) {
				holder.layout1_pushCnt.setText(hashmap.get("recommend1"));
			}
		} else {
			holder.detail_layout1.setVisibility(View.GONE);
			
		}
		// 图片二
		if (hashmap.get("name2") == null) {
			holder.detail_layout2.setVisibility(View.VISIBLE);
			if (hashmap.get("comment2") != null) {
				holder.layout2_commentCnt.setText(hashmap.get("comment2"));
			}
			if (hashmap.get("recommend2") != null) {
				holder.layout2_pushCnt.setText(hashmap.get("recommend2"));
			}
		} else {
			holder.detail_layout2.setVisibility(View.GONE);
		}
		// 图片三
		if (hashmap.get("name3") == null) {
			holder.detail_layout3.setVisibility(View.VISIBLE);
			if (hashmap.get("comment3") != null) {
				holder.layout3_commentCnt.setText(hashmap.get("comment3"));
			}
			if (hashmap.get("recommend3") != null) {
				holder.layout3_pushCnt.setText(hashmap.get("recommend3"));
			}
		} else {
			holder.detail_layout3.setVisibility(View.GONE);
		}

		// The height is a third of the screen width less 12 dp, minus 6 dp, using integer
		// division. For example, a width of 1080 with dp2px giving 36 and 18 yields (1080 - 36) /
		// 3 - 18 = 348 - 18 = 330.
		if (hashmap.get("url1") != null) {
			// The cast needs the image's parent to be a RelativeLayout; any other parent throws
			// ClassCastException.
			RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) holder.layout1_image
					.getLayoutParams();
			localLayoutParams.height = (ConstantValue.screenWidth - Tool
					.dp2px(context, 12)) / 3 - Tool.dp2px(context, 6);
			holder.layout1_image.setLayoutParams(localLayoutParams);
			// The same params object goes on the image and its overlay, so the tappable area
			// matches the image height.
			holder.layout1_imageSelect.setLayoutParams(localLayoutParams);
			// The result arrives in the shared listener below, which scales the bitmap before it
			// is shown.
			imageLoader.displayImage(listData.get(position).get("url1"),
					holder.layout1_image, listener);
		} else {
			// Cancelling drops a load still pending for the row this view showed before, so a late
			// image cannot land in an empty cell.
			imageLoader.cancelDisplayTask(holder.layout1_image);
			holder.layout1_image.setImageBitmap(null);
		}

		if (hashmap.get("url2") != null) {
			RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) holder.layout2_image
					.getLayoutParams();
			localLayoutParams.height = (ConstantValue.screenWidth - Tool
					.dp2px(context, 12)) / 3 - Tool.dp2px(context, 6);
			holder.layout2_image.setLayoutParams(localLayoutParams);
			holder.layout2_imageSelect.setLayoutParams(localLayoutParams);
			imageLoader.displayImage(listData.get(position).get("url2"),
					holder.layout2_image, listener);
		} else {
			imageLoader.cancelDisplayTask(holder.layout2_image);
			holder.layout2_image.setImageBitmap(null);
		}

		if (hashmap.get("url3") != null) {
			RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) holder.layout3_image
					.getLayoutParams();
			localLayoutParams.height = (ConstantValue.screenWidth - Tool
					.dp2px(context, 12)) / 3 - Tool.dp2px(context, 6);
			holder.layout3_image.setLayoutParams(localLayoutParams);
			holder.layout3_imageSelect.setLayoutParams(localLayoutParams);
			imageLoader.displayImage(listData.get(position).get("url3"),
					holder.layout3_image, listener);
		} else {
			imageLoader.cancelDisplayTask(holder.layout3_image);
			holder.layout3_image.setImageBitmap(null);
		}

		return convertView;
	}

	/**
	 * 缓存所有控件
	 */
	private class GridHolder {
		/**
		 * Three parallel sets of views, one per cell, matched by the digit in each name.
		 */
		LinearLayout layout1, layout2, layout3;
		ImageView layout1_image, layout2_image, layout3_image;
		View layout1_imageSelect, layout2_imageSelect, layout3_imageSelect;
		TextView layout1_pushCnt, layout1_commentCnt;
		TextView layout2_pushCnt, layout2_commentCnt;
		TextView layout3_pushCnt, layout3_commentCnt;

		LinearLayout detail_layout1, detail_layout2, detail_layout3;
	}
	
	/**
	 * One listener serves every cell; the view it receives is the ImageView given to displayImage.
	 */
	ImageLoadingListener listener = new ImageLoadingListener() {

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {

			ImageView myview = (ImageView)view;
			int pic_width = myview.getWidth();
			int pic_height = myview.getHeight();
				
			// Before layout the view measures 0, so the cell size from getView's formula is used
			// for both sides.
			if (pic_width == 0 || pic_height == 0)  {
				pic_width = (ConstantValue.screenWidth - Tool
						.dp2px(context, 12)) / 3 - Tool.dp2px(context, 6);
				pic_height = pic_width;
			}
			if(loadedImage != null){
				
				Bitmap zoomBitmap;
				// A portrait bitmap is passed the cell width; a landscape or square one gets a
				// width worked out from the cell height.
				if(loadedImage.getWidth()<loadedImage.getHeight()){
					zoomBitmap = ImageUtil.zoomImg(loadedImage, pic_width);
				}else{
					float pro = (float)pic_height/loadedImage.getHeight();
					// The width is scaled by the ratio of cell height to bitmap height. For
					// example, an 800x600 bitmap in a 330 px cell gives pro 0.55 and width 440.
					int width = (int)(loadedImage.getWidth()*pro);
					zoomBitmap = ImageUtil.zoomImg(loadedImage, width);
				}
			myview.setImageBitmap(zoomBitmap);
			}else{
				// With no bitmap the cell is cleared instead of keeping an older image.
				myview.setImageBitmap(null);
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

	};
	
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// More rows load only when scrolling has stopped with the last row visible and no load
			// is running. The runnable starts on a new thread, not the UI thread. The adapter
			// never sets isLoading; the screen behind the runnable sets its own flag.
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// With 20 rows, loading starts only when the last visible position is 19. The flag
				// is read from OtherProfileActivity when that screen is the context, and from
				// ProfileListFragment otherwise.
				if ((view.getLastVisiblePosition() == view.getCount() - 1)
						&& !(context instanceof OtherProfileActivity ? OtherProfileActivity.isLoading : ProfileListFragment.isLoading)) {
					// Each qualifying stop starts a fresh thread running the current runnable.
					new Thread(runnable).start();
				}
				break;

			default:
				break;
			}
		}
	};
}
