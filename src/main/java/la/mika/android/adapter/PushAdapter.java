/*
 * Backs a ListView of recommendation entries. Each row shows a user's round avatar, the user's
 * name, a recommendation kind picked by recommendTag, the publish time, and a follow button driven
 * by attentionType. Tapping the avatar opens OtherProfileActivity. Tapping the button while the
 * network is up flips attentionType in the row map at once and redraws, then runs attentionTask on
 * a new thread to call SnapService; if that call throws, the flip is reverted on the UI thread.
 * When scrolling stops on the last row while PushActivity.isLoading is false, the caller's
 * load-more runnable starts on a new thread.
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
import android.widget.Toast;

import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import la.mika.android.R;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.activity.PushActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NetWorkUtil;

public class PushAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> listData;
	private Context context;
	private GridHolder holder;
	private ListView listView;
	private ImageLoader imageLoader;

	private Runnable runnable;

	/**
	 * Values of a row's attentionType: SELF hides the button, NO_CARE shows a follow button, and
	 * ALREADY_CARE shows an unfollow button.
	 */
	private final static int SELF = -1;
	private final static int NO_CARE = 0;
	private final static int ALREADY_CARE = 1;

	/**
	 * recommendTag values; value n selects index n-1 in imagePush and textPush. Any other value
	 * leaves the icon and text as the reused row had them.
	 */
	private final static int PUSH_GREAT = 1;
	private final static int PUSH_KAWAII = 2;
	private final static int PUSH_YUMMY = 3;
	private final static int PUSH_LIKE = 4;

	/**
	 * Parallel arrays: the same index gives the icon and the label of one recommendation kind.
	 */
	private int[] imagePush = new int[] {
			R.drawable.tl_icon_push_great_small,
			R.drawable.tl_icon_push_kawaii_small,
			R.drawable.tl_icon_push_yummy_small,
			R.drawable.tl_icon_push_like_small };
	private int[] textPush = new int[] { R.string.push_great,
			R.string.push_kawaii, R.string.push_yummy, R.string.push_like };

	/**
	 * Follows (or unfollows) userId off the UI thread. The row was already marked before the call;
	 * on failure it is set back.
	 */
	private Runnable attentionTask(final long userId,
			final HashMap<String, String> row, final boolean follow) {
		return new Runnable() {
			@Override
			public void run() {
				// A new client is opened for each request. The signed-in user's id and signature
				// from ConstantValue.snapUser are sent together with the target userId.
				SnapServiceClient snapclient = new SnapServiceClient();
				try {
					SnapService.Client c = snapclient.open(context);
					if (follow) {
						c.doAttentionS(ConstantValue.snapUser.getUserId(),
								ConstantValue.snapUser.getSignature(), userId);
					} else {
						c.disAttentionS(ConstantValue.snapUser.getUserId(),
								ConstantValue.snapUser.getSignature(), userId);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The revert is posted to the ListView so that the map write and
					// notifyDataSetChanged run on the UI thread. A failed follow restores NO_CARE
					// and a failed unfollow restores ALREADY_CARE.
					listView.post(new Runnable() {
						@Override
						public void run() {
							row.put("attentionType", String.valueOf(follow ? NO_CARE : ALREADY_CARE));
							notifyDataSetChanged();
						}
					});
				}
				// Reached after both success and failure, since the catch block does not return.
				snapclient.close();
			}
		};
	}

	/**
	 * Avatar loads: the bitmap is scaled to the view's measured size when the view has one, then
	 * made round.
	 */
	ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, View arg1) {
		}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
			ImageView image = (ImageView) arg1;
			if (image != null && arg2 != null) {
				int picWidth = image.getWidth();
				int picHeight = image.getHeight();

				// A view that has not been laid out yet reports 0, so the bitmap is only rounded,
				// without scaling.
				if(picWidth>0&&picHeight>0){
					ImageUtil imageUtil = new ImageUtil();
					arg2 = imageUtil.zoomImg(arg2, picWidth, picHeight);
					imageUtil = null;
					arg2 = ImageUtil.toRoundBitmap(arg2);
					image.setImageBitmap(arg2);
				}else{
					arg2 = ImageUtil.toRoundBitmap(arg2);
					image.setImageBitmap(arg2);
				}
			}
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {
		}
	};

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Fires only when the final row is visible at rest. The flag read is
				// PushActivity's static isLoading, which is not set here.
				if (view.getLastVisiblePosition() == view.getCount() - 1
						&& !PushActivity.isLoading) {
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

	public PushAdapter(Context context,
			ArrayList<HashMap<String, String>> listData, ListView listView,
			Runnable runnable) {
		super();
		this.context = context;
		this.listData = listData;
		this.listView = listView;
		// Replaces any scroll listener the ListView already had.
		this.listView.setOnScrollListener(onScrollListener);
		this.runnable = runnable;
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
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.push_list_item, null);

			holder.userImage = (ImageView) convertView
					.findViewById(R.id.userImage);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.followBtn = (Button) convertView.findViewById(R.id.followBtn);
			convertView.setTag(R.id.pushListConvertView, holder);
		} else {
			holder = (GridHolder) convertView
					.getTag(R.id.pushListConvertView);
		}

		holder.userImage.setTag(position);
		holder.userName.setText(listData.get(position).get("userName"));

		if (listData.get(position).get("headUrl") != null) {
			// Cleared before the request so a recycled row does not show the previous user's
			// avatar while the new one loads.
			holder.userImage.setImageBitmap(null);
			imageLoader.displayImage(listData.get(position).get("headUrl"),
					holder.userImage, imageLoadListener);
		} else {
			// Cancels any load still pending for this recycled view, so it cannot land in a row
			// without a headUrl.
			imageLoader.cancelDisplayTask(holder.userImage);
			holder.userImage.setImageBitmap(null);
		}
		holder.userImage.setClickable(true);
		// userId must be a numeric string, or Long.valueOf throws; Integer.valueOf likewise throws
		// below when recommendTag or attentionType is missing or not numeric.
		holder.userImage.setTag(
				R.id.pushListConvertView_position,
				Long.valueOf(listData.get(position).get("userId")));
		holder.userImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long userId = (Long) v
						.getTag(R.id.pushListConvertView_position);
				Intent intent = new Intent(context, OtherProfileActivity.class);
				intent.putExtra("userId", userId);
				context.startActivity(intent);
			}
		});

		int recommentTag = Integer.valueOf(listData.get(position).get(
				"recommendTag"));
		// The width is recomputed from the icon's layout height at a 48:44 ratio. For example, a
		// height of 44 gives a width of 48, and a height of 66 gives 72.
		LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams) holder.icon.getLayoutParams();
		localLayoutParams.width = (int) (localLayoutParams.height*48/44f);
		holder.icon.setLayoutParams(localLayoutParams);
		switch (recommentTag) {

		// 最赞
		case PUSH_GREAT:
			holder.icon.setBackgroundResource(imagePush[0]);
			holder.text.setText(textPush[0]);
			break;

		// 可爱
		case PUSH_KAWAII:
			holder.icon.setBackgroundResource(imagePush[1]);
			holder.text.setText(textPush[1]);
			break;

		// 好吃
		case PUSH_YUMMY:
			holder.icon.setBackgroundResource(imagePush[2]);
			holder.text.setText(textPush[2]);
			break;

		// 喜欢
		case PUSH_LIKE:
			holder.icon.setBackgroundResource(imagePush[3]);
			holder.text.setText(textPush[3]);
			break;
		}

		holder.time.setText(listData.get(position).get("pubTime"));
		int attentionType = Integer.valueOf(listData.get(position).get(
				"attentionType"));

		// Keyed tags let the click handler read the user and the position from the clicked button
		// itself rather than from this getView call.
		holder.followBtn.setTag(R.id.userId, Long.valueOf(listData.get(position).get("userId")));
		holder.followBtn.setTag(R.id.position, position);
		// An attentionType outside SELF, NO_CARE and ALREADY_CARE leaves the button as the
		// recycled view had it.
		switch (attentionType) {
		case SELF:
			holder.followBtn.setVisibility(View.INVISIBLE);
			break;
		case NO_CARE:
			holder.followBtn.setVisibility(View.VISIBLE);
			holder.followBtn.setBackgroundResource(R.drawable.follow_btn_bg);
			holder.followBtn.setText("关注");
			holder.followBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no connection only a toast is shown and the row is left unchanged.
					if (!NetWorkUtil.isConnect(context)) {
						Toast.makeText(context, "网络不可用，请检查网络",
								Toast.LENGTH_SHORT).show();
					} else {
						int position = (Integer) v.getTag(R.id.position);
						// The row is marked as followed before the request so the button flips at
						// once; attentionTask posts a revert if the remote call fails.
						listData.get(position).put("attentionType",
								String.valueOf(ALREADY_CARE));
						new Thread(attentionTask((Long) v.getTag(R.id.userId), listData.get(position), true)).start();
						notifyDataSetChanged();
					}
				}
			});
			break;
		case ALREADY_CARE:
			holder.followBtn.setVisibility(View.VISIBLE);
			holder.followBtn.setBackgroundResource(R.drawable.unfollow_btn_bg);
			holder.followBtn.setText("取消关注");
			holder.followBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!NetWorkUtil.isConnect(context)) {
						Toast.makeText(context, "网络不可用，请检查网络",
								Toast.LENGTH_SHORT).show();
					} else {
						int position = (Integer) v.getTag(R.id.position);
						// The unfollow path mirrors the follow path: the row is marked at once and
						// the task reverts it on failure.
						listData.get(position).put("attentionType",
								String.valueOf(NO_CARE));
						new Thread(attentionTask((Long) v.getTag(R.id.userId), listData.get(position), false)).start();
						notifyDataSetChanged();
					}
				}
			});
			break;
		}
		return convertView;
	}

	/**
	 * Cached child views of one push row, stored on the row under a keyed tag.
	 */
	private class GridHolder {
		ImageView userImage; // 用户头像
		TextView userName; // 用户名
		TextView text; // 推荐内容
		ImageView icon;
		TextView time; // 发布时间
		Button followBtn; // 关注标志

		LinearLayout item_lay;
	}
}
