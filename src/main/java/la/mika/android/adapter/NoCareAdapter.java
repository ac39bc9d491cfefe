/*
 * Binds a list of string-keyed maps, one per user row, to inflated row views in a ListView. Each
 * row shows an avatar, name, text content and time, and may show a reply button. getView reuses a
 * cached view holder, loads the avatar through the shared ImageLoader and wires clicks to open the
 * profile or private-letter screen. When a load completes, the shared load listener rescales the
 * bitmap to a fixed 57 dp box. The constructor also attaches the adapter's scroll listener to the
 * given ListView.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.activity.PrivateLetterActivity;
import la.mika.android.thirdparty.Emotions;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.Tool;

public class NoCareAdapter extends BaseAdapter {

	/**
	 * Rows are read by the keys headUrl, userId, name, content and pubTime; the adapter holds the
	 * caller's list, so changes to it show after the next redraw.
	 */
	private ArrayList<HashMap<String, String>> listData;
	private Context context;
	private GridHolder holder;
	private Runnable runnable;
	private ImageLoader imageLoader;
	/**
	 * Mode flag passed in by the caller; the value 6 hides the reply area and background in every
	 * row.
	 */
	private int type;
	private List<Emotions> emotionList;

	private ListView listView;

	public NoCareAdapter(Context context,
			ArrayList<HashMap<String, String>> listData, ListView listView,
			Runnable runnable, int type, List<Emotions> emotionList) {
		this.context = context;
		this.listData = listData;
		this.listView = listView;
		this.runnable = runnable;
		this.emotionList = emotionList;
		// ListView keeps a single scroll listener, so this replaces any listener set on the view
		// before the adapter was built.
		this.listView.setOnScrollListener(onScrollListener);
		this.type = type;
		imageLoader = ImageLoader.getInstance();
	}

	public int getCount() {
		return listData.size();
	}

	public Object getItem(int position) {
		return listData.get(position);
	}

	public long getItemId(int position) {
		// Ids are plain positions, so they move when rows are inserted or removed.
		return position;
	}

	/**
	 * A view passed back by the ListView already carries its holder as its tag, so only new views
	 * are inflated and looked up.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = new GridHolder();
		HashMap<String, String> hashmap = listData.get(position);
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.no_care_private_item, null);
			holder.userImage = (ImageView) convertView
					.findViewById(R.id.userImage);
			holder.no_care_name = (TextView) convertView
					.findViewById(R.id.no_care_name);
			holder.no_care_reply = (Button) convertView
					.findViewById(R.id.no_care_reply);
			holder.no_care_img = (ImageView) convertView
					.findViewById(R.id.no_care_img);
			holder.no_care_chatcontent = (TextView) convertView
					.findViewById(R.id.no_care_chatcontent);
			holder.no_care_item_time = (TextView) convertView
					.findViewById(R.id.no_care_item_time);
			holder.reply_lay = (LinearLayout) convertView
					.findViewById(R.id.reply_lay);
			holder.no_care_bg = (ImageView) convertView
					.findViewById(R.id.no_care_bg);
			convertView.setTag(holder);
		} else
			holder = (GridHolder) convertView.getTag();
		// With no avatar URL, any pending load for this recycled ImageView is cancelled before
		// clearing it, so an earlier row's avatar cannot arrive later.
		if (hashmap.get("headUrl") != null)
			imageLoader.displayImage(hashmap.get("headUrl"),
					holder.userImage, imageLoadListener);
		else {
			imageLoader.cancelDisplayTask(holder.userImage);
			holder.userImage.setImageBitmap(null);
		}
		// The user id is kept as a string tag and parsed to a long only on click.
		holder.userImage.setTag(hashmap.get("userId"));
		holder.userImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long userId = Long.valueOf((String) v.getTag());
				Intent intent = new Intent(context, OtherProfileActivity.class);
				intent.putExtra("userId", userId);
				context.startActivity(intent);
			}
		});
		// In the else branch only reply_lay is made visible again, and no_care_bg is left as it
		// is.
		if (type == 6) {
			holder.reply_lay.setVisibility(View.GONE);
			holder.no_care_bg.setVisibility(View.GONE);
		} else
			holder.reply_lay.setVisibility(View.VISIBLE);
		if (listData.get(position).get("name") != null)
			holder.no_care_name.setText(listData.get(position).get("name"));
		else
			holder.no_care_name.setText("");
		// The reply button gets its id and name as keyed tags only when a name exists; otherwise
		// its listener is cleared, so a recycled row cannot keep the previous user's action.
		if (listData.get(position).get("name") != null) {
			long userId = Long.valueOf(hashmap.get("userId"));
			holder.no_care_reply.setTag(R.id.userId, userId);
			holder.no_care_reply.setTag(R.id.userName, listData.get(position)
					.get("name"));
			holder.no_care_reply.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent priviteLetter = new Intent(context,
							PrivateLetterActivity.class);
					priviteLetter.putExtra("userName",
							(String) v.getTag(R.id.userName));
					priviteLetter.putExtra("userId",
							(Long) v.getTag(R.id.userId));
					context.startActivity(priviteLetter);
				}
			});
		} else
			holder.no_care_reply.setOnClickListener(null);
		// Content goes through Tool.ImgtoText with the emotion list and the argument 40 before
		// display.
		if (listData.get(position).get("content") != null)

			holder.no_care_chatcontent.setText(Tool.ImgtoText(context,
					emotionList, listData.get(position).get("content"), 40));
		else
			holder.no_care_chatcontent.setText("");
		if (listData.get(position).get("content") != null) {

		}
		holder.no_care_item_time.setText(listData.get(position).get("pubTime"));
		return convertView;
	}

	/**
	 * Caches child views of one row so lookups happen once per inflated view.
	 */
	private class GridHolder {
		ImageView userImage;
		TextView no_care_name;
		TextView no_care_chatcontent;
		ImageView no_care_img;
		TextView no_care_item_time;
		Button no_care_reply;
		LinearLayout reply_lay;
		ImageView no_care_bg;
	}

	/**
	 * Shared by every avatar load; only completion does any work, and it replaces the loaded
	 * bitmap with a rescaled copy.
	 */
	ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
		public void onLoadingStarted(String imageUri, View view) {

		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			ImageView mView = (ImageView) view;
			if (null != mView) {
				if (loadedImage != null) {
					Bitmap bitmap = null;
					// Both sides of the target box are 57 dp converted to pixels for the current
					// context.
					int zoomViewWidth = Tool.dp2px(context, 57f);
					int zoomViewHeight = Tool.dp2px(context, 57f);
					if (loadedImage != null && loadedImage.getWidth() > 0
							&& loadedImage.getHeight() > 0) {
						int imageWidth = loadedImage.getWidth();
						int imageHeight = loadedImage.getHeight();
						// Wider images pass the box width straight to zoomImg. Taller or square
						// ones get a width that keeps their ratio at the box height: with a box of
						// 114 px, a 100x200 image gives valueScale 0.57 and width 57, and a square
						// image gives 114.
						if (imageWidth > imageHeight)
							bitmap = ImageUtil.zoomImg(loadedImage,
									zoomViewWidth);
						else {
							float valueScale = zoomViewHeight
									/ (float) imageHeight;
							int width = (int) (imageWidth * valueScale);
							bitmap = ImageUtil.zoomImg(loadedImage, width);
						}
						mView.setImageBitmap(bitmap);
					} else
						mView.setImageBitmap(null);
				}
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	};

	/**
	 * Registered on the ListView in the constructor; neither callback changes any state.
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView listview, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

				break;
			}
		}

	};
}
