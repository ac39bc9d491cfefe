/*
 * Fills news_list_item rows from string maps. Each row gets an avatar loaded through the Universal
 * Image Loader singleton, a layout chosen by noticeType, an optional badge and caption chosen by
 * recommendTag, and content and pubTime text. The constructor hooks a scroll listener onto the
 * given ListView. When scrolling stops with the last row visible and NewsListFragment.isLoading is
 * false, that listener runs the supplied runnable on a new thread. Loaded avatars pass through a
 * listener that rescales them against a 60 dp target before display.
 */
package la.mika.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import la.mika.android.R;
import la.mika.android.fragment.NewsListFragment;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.Tool;

public class NewsAdapter extends BaseAdapter {

	private class GridHolder {
		TextView txt_message;
		TextView txt_pass_time;
		FrameLayout fl_back;
		TextView txt_message_title;
		ImageView userImage; // 用户头像
		ImageView img_patch; // 补丁
		ImageView img_patch_event; // 补丁
	}

	private GridHolder holder;
	/**
	 * These are the noticeType values handled by getView. Value 3 has no constant in this group
	 * and is matched by the PUSH_YOU case.
	 */
	private final static int SYSTEM_NOTICES = 1;
	private final static int CARE_YOU = 2;
	private final static int COMMENT_YOU = 4;
	private final static int ANT_YOU = 5;

	/**
	 * These are the recommendTag values. PUSH_YUMMY and PUSH_YOU are both 3; PUSH_YUMMY is used in
	 * the recommendTag switch and PUSH_YOU in the noticeType switch.
	 */
	private final static int PUSH_GREAT = 1;
	private final static int PUSH_KAWAII = 2;
	private final static int PUSH_YUMMY = 3;
	private final static int PUSH_YOU = 3;
	private final static int PUSH_LIKE = 4;

	/**
	 * Indexed by recommendTag minus one, so tag 1 uses entry 0 and tag 4 uses entry 3.
	 */
	private int[] imagePush = { R.drawable.tl_icon_push_great_small,
			R.drawable.tl_icon_push_kawaii_small,
			R.drawable.tl_icon_push_yummy_small,
			R.drawable.tl_icon_push_like_small };

	private ArrayList<HashMap<String, String>> listData;
	private Context context;
	private ListView listView;
	/**
	 * Started on a fresh thread each time the scroll listener finds the list at its bottom.
	 */
	private Runnable runnable;
	private ImageLoader imageLoader;

	public NewsAdapter(Context context,
			ArrayList<HashMap<String, String>> listData, ListView _listview,
			Runnable _runnable) {
		this.context = context;
		this.listData = listData;
		this.listView = _listview;
		this.runnable = _runnable;
		// Replaces any scroll listener already set on this ListView.
		this.listView.setOnScrollListener(this.onScrollListener);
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
		holder = new GridHolder();
		HashMap<String, String> hashmap = listData.get(position);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.news_list_item, null);

			holder.userImage = (ImageView) convertView
					.findViewById(R.news_main.img_thumb1);
			holder.img_patch = (ImageView) convertView
					.findViewById(R.news_main.img_patch);
			holder.img_patch_event = (ImageView) convertView
					.findViewById(R.news_main.img_patch_event);
			holder.txt_message_title = (TextView) convertView
					.findViewById(R.news_main.txt_message_title);
			holder.txt_message = (TextView) convertView
					.findViewById(R.news_main.txt_message);
			holder.txt_pass_time = (TextView) convertView
					.findViewById(R.news_main.txt_pass_time);
			holder.fl_back = (FrameLayout) convertView
					.findViewById(R.news_main.fl_back);

			convertView.setTag(holder);
		} else {
			holder = (GridHolder) convertView.getTag();
		}
		holder.userImage.setTag(position);
		if (hashmap.get("headUrl") != null) {
			imageLoader.displayImage(hashmap.get("headUrl"), holder.userImage,
					imageLoadListener);
		} else {
			// Without a URL, the pending load bound to this recycled view is cancelled and the
			// image cleared, so an avatar from an earlier row cannot land here.
			imageLoader.cancelDisplayTask(holder.userImage);
			holder.userImage.setImageBitmap(null);
		}
		// noticeType must hold a decimal integer. Values outside 1 to 5 match no case and leave
		// the visibility and background from the view's previous use.
		int noticeType = Integer.valueOf(hashmap.get("noticeType"));

		// 根据消息类型做不同的显示
		switch (noticeType) {
		// 系统消息
		case SYSTEM_NOTICES:
			holder.img_patch.setVisibility(View.GONE);
			holder.img_patch_event.setVisibility(View.GONE);
			holder.txt_message_title.setVisibility(View.VISIBLE);
			holder.fl_back.setBackgroundColor(Color.TRANSPARENT);
			break;
		// 关注你
		case CARE_YOU:
			holder.img_patch.setVisibility(View.GONE);
			holder.img_patch_event.setVisibility(View.GONE);
			holder.txt_message_title.setVisibility(View.GONE);
			holder.fl_back.setBackgroundColor(Color.TRANSPARENT);
			break;
		// 推荐你
		case PUSH_YOU:
			holder.img_patch.setVisibility(View.VISIBLE);
			holder.img_patch_event.setVisibility(View.GONE);
			holder.txt_message_title.setVisibility(View.VISIBLE);
			holder.fl_back.setBackgroundResource(R.drawable.bg_photo_thumb);
			break;
		// 评论你
		case COMMENT_YOU:
			holder.img_patch.setVisibility(View.GONE);
			holder.img_patch_event.setVisibility(View.VISIBLE);
			holder.txt_message_title.setVisibility(View.VISIBLE);
			holder.fl_back.setBackgroundResource(R.drawable.bg_photo_thumb);
			break;
		case ANT_YOU:
			holder.img_patch.setVisibility(View.GONE);
			holder.img_patch_event.setVisibility(View.GONE);
			holder.txt_message_title.setVisibility(View.GONE);
			holder.fl_back.setBackgroundColor(Color.TRANSPARENT);
			break;

		}

		if (hashmap.get("titleContent") != null) {
			holder.txt_message_title.setText(hashmap.get("titleContent"));
		}

		// 根据标签组织不同的display
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.img_patch
				.getLayoutParams();
		// Keeps the badge at a 48:44 width-to-height ratio; for example, a height of 88 px gives a
		// width of 96.
		params.width = (int) (params.height * 48.f / 44.f);
		holder.img_patch.setLayoutParams(params);

		// An empty recommendTag skips the badge. A tag from 1 to 4 sets the badge image and
		// replaces the title text set from titleContent above.
		if (!hashmap.get("recommendTag").equals("")) {
			int pushTag = Integer.valueOf(hashmap.get("recommendTag"));
			switch (pushTag) {
			case PUSH_GREAT:
				holder.img_patch.setBackgroundResource(imagePush[0]);
				holder.txt_message_title.setText("够酷!");
				break;
			case PUSH_KAWAII:
				holder.img_patch.setBackgroundResource(imagePush[1]);
				holder.txt_message_title.setText("可爱!");
				break;
			case PUSH_YUMMY:
				holder.img_patch.setBackgroundResource(imagePush[2]);
				holder.txt_message_title.setText("口水!");
				break;
			case PUSH_LIKE:
				holder.img_patch.setBackgroundResource(imagePush[3]);
				holder.txt_message_title.setText("赞!");
				break;
			}
		}

		// 通用
		holder.txt_message.setText(listData.get(position).get("content"));
		holder.txt_pass_time.setText(listData.get(position).get("pubTime"));

		return convertView;
	}

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// 当不滚动时

			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// The last visible position equals the last index only when the bottom row is on
				// screen. Checking isLoading keeps a second load thread from starting while the
				// flag is set.
				if (view.getLastVisiblePosition() == view.getCount() - 1
						&& !NewsListFragment.isLoading) {
					Thread thread = new Thread(runnable);
					thread.start();
				}

				break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, View arg1) {
		}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {

			ImageView imgView = (ImageView) arg1;

			if (imgView == null || arg2 == null) {
				return;
			}

			// Converts the 60 dp target to pixels for the current screen density.
			int picWidth = Tool.dp2px(context, 60);
			int picHeight = Tool.dp2px(context, 60);

			if (arg2 != null && arg2.getWidth() > 0 && arg2.getHeight() > 0) {
				Bitmap bitmap;
				// Wide images pass the full target width to zoomImg. Tall or square ones pass the
				// width that keeps their aspect ratio at the target height; for example, a 100x200
				// bitmap with a 120 px target gives a scale of 0.6 and a width of 60.
				if (arg2.getWidth() > arg2.getHeight()) {
					bitmap = ImageUtil.zoomImg(arg2, picWidth);
				} else {
					float scaleHeight = (float) picHeight / arg2.getHeight();
					int widthInScaleHeight = (int) (arg2.getWidth() * scaleHeight);
					bitmap = ImageUtil.zoomImg(arg2, widthInScaleHeight);
				}

				imgView.setImageBitmap(bitmap);
			} else {
				imgView.setImageBitmap(null);
			}
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {

		}

	};
}
