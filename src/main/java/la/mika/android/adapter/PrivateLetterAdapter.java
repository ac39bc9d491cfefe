/*
 * Lays out a private-letter conversation in a ListView, one string-keyed map per message. getView
 * puts a message on the right side when its userId equals the current user's id in
 * ConstantValue.snapUser, and on the left side otherwise. It hides the other side and fills the
 * visible side's avatar, profile click and text. The time row is shown only for non-empty times.
 * Avatars load through the shared ImageLoader, and its completion callback rescales them to a 50
 * dp box.
 */
package la.mika.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.thirdparty.Emotions;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.Tool;

public class PrivateLetterAdapter extends BaseAdapter {

	/**
	 * Messages use the keys userId, headUrl, content and pubTime; the list is the caller's own and
	 * is read directly on each bind.
	 */
	private ArrayList<HashMap<String, String>> listData;
	private Context context;
	private GridHolder holder;
	private ImageLoader imageLoader;
	/**
	 * Passed to Tool.ImgtoText so message text can carry emotion images.
	 */
	private List<Emotions> emotionList;

	public PrivateLetterAdapter(Context context,
			ArrayList<HashMap<String, String>> listData,
			List<Emotions> emotionList) {
		this.context = context;
		this.listData = listData;
		this.emotionList = emotionList;
		imageLoader = ImageLoader.getInstance();
	}

	public int getCount() {
		return listData.size();
	}

	public Object getItem(int position) {
		return listData.get(position);
	}

	/**
	 * Returns the position, so ids are not stable across list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Both sides exist in every inflated row, and each bind picks one side and hides the other.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = new GridHolder();
		HashMap<String, String> hashmap = listData.get(position);
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.private_letter_chat_item, null);
			holder.left_lay = (RelativeLayout) convertView
					.findViewById(R.id.left_lay);
			holder.right_lay = (RelativeLayout) convertView
					.findViewById(R.id.right_lay);
			holder.private_letter_item_date = (TextView) convertView
					.findViewById(R.id.private_letter_item_date);
			holder.private_lettert_photo_left = (ImageView) convertView
					.findViewById(R.id.private_lettert_photo_bg_left);
			holder.chat_img_left = (ImageView) convertView
					.findViewById(R.id.chat_img_left);
			holder.tv_chatcontent_left = (TextView) convertView
					.findViewById(R.id.tv_chatcontent_left);
			holder.private_lettert_photo_right = (ImageView) convertView
					.findViewById(R.id.private_lettert_photo_bg_right);
			holder.chat_img_right = (ImageView) convertView
					.findViewById(R.id.chat_img_right);
			holder.tv_chatcontent_right = (TextView) convertView
					.findViewById(R.id.tv_chatcontent_right);
			// The holder is stored under a keyed tag, so the untagged slot stays free for other
			// use.
			convertView.setTag(R.id.showListConvertView, holder);
		} else
			holder = (GridHolder) convertView
					.getTag(R.id.showListConvertView);
		// The current user's numeric id is turned into a string by appending "" so it can be
		// compared with the map's string value; a missing userId always falls to the left side.
		if ((hashmap.get("userId") != null)
				&& hashmap.get("userId").equals(
						ConstantValue.snapUser.getUserId() + "")) {
			holder.left_lay.setVisibility(View.GONE);
			holder.right_lay.setVisibility(View.VISIBLE);
			// With no avatar URL, a pending load on this reused ImageView is cancelled and the
			// image cleared, so an older message's avatar cannot appear.
			if (hashmap.get("headUrl") != null)
				imageLoader.displayImage(hashmap.get("headUrl"),
						holder.private_lettert_photo_right, imageLoadListener);
			else {
				imageLoader.cancelDisplayTask(holder.private_lettert_photo_right);
				holder.private_lettert_photo_right.setImageBitmap(null);
			}
			// The sender id is stored as a string tag and parsed to a long when the avatar is
			// tapped to open that profile.
			holder.private_lettert_photo_right.setTag(hashmap.get("userId"));
			holder.private_lettert_photo_right
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							long userId = Long.valueOf((String) v.getTag());
							Intent intent = new Intent(context,
									OtherProfileActivity.class);
							intent.putExtra("userId", userId);
							context.startActivity(intent);
						}
					});

			// Text is cleared first, so a recycled row with no content shows nothing instead of
			// the previous message.
			holder.tv_chatcontent_right.setText("");
			if (hashmap.get("content") != null){
				holder.tv_chatcontent_right.setText(Tool.ImgtoText(context,
						emotionList, hashmap.get("content"), 40));
			} 
		} else {
			holder.left_lay.setVisibility(View.VISIBLE);
			holder.right_lay.setVisibility(View.GONE);
			if (hashmap.get("headUrl") != null)
				imageLoader.displayImage(hashmap.get("headUrl"),
						holder.private_lettert_photo_left, imageLoadListener);
			else {
				imageLoader.cancelDisplayTask(holder.private_lettert_photo_left);
				holder.private_lettert_photo_left.setImageBitmap(null);
			}
			// The left avatar opens the other user's profile the same way, using the id tagged on
			// the view.
			holder.private_lettert_photo_left.setTag(hashmap.get("userId"));
			holder.private_lettert_photo_left
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							long userId = Long.valueOf((String) v.getTag());
							Intent intent = new Intent(context,
									OtherProfileActivity.class);
							intent.putExtra("userId", userId);
							context.startActivity(intent);
						}
					});
			if (hashmap.get("content") != null)
				holder.tv_chatcontent_left.setText(Tool.ImgtoText(context,
						emotionList, hashmap.get("content"), 40));
			else
				holder.tv_chatcontent_left.setText("");
		}
		// The date row collapses when pubTime is null or an empty string, so messages without a
		// time leave no gap.
		if ((hashmap.get("pubTime") != null)
				&& hashmap.get("pubTime").length() > 0) {
			holder.private_letter_item_date.setVisibility(View.VISIBLE);
			holder.private_letter_item_date.setText(hashmap.get("pubTime"));
		} else
			holder.private_letter_item_date.setVisibility(View.GONE);
		return convertView;
	}

	/**
	 * Holds both sides' views for one row; chat_img_left and chat_img_right are looked up but not
	 * set during binding.
	 */
	private class GridHolder {
		RelativeLayout right_lay;
		RelativeLayout left_lay;
		TextView private_letter_item_date;
		ImageView private_lettert_photo_left;
		ImageView chat_img_left;
		TextView tv_chatcontent_left;
		ImageView private_lettert_photo_right;
		ImageView chat_img_right;
		TextView tv_chatcontent_right;
	}

	/**
	 * One listener serves every avatar load; only completion acts on the result.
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
					// The target box is 50 dp on each side, converted to pixels.
					int zoomViewWidth = Tool.dp2px(context, 50f);
					int zoomViewHeight = Tool.dp2px(context, 50f);
					if (loadedImage != null && loadedImage.getWidth() > 0
							&& loadedImage.getHeight() > 0) {
						int imageWidth = loadedImage.getWidth();
						int imageHeight = loadedImage.getHeight();
						// Landscape images take the box width directly. Otherwise the width is
						// scaled to fit the box height: with a 100 px box, an 80x160 image gives
						// valueScale 0.625 and width 50.
						if (imageWidth > imageHeight)
							bitmap = ImageUtil.zoomImg(loadedImage,
									zoomViewWidth);
						else {
							float valueScale = zoomViewHeight
									/ (float) imageHeight;
							int width = (int) (imageWidth * valueScale);
							bitmap = ImageUtil.zoomImg(loadedImage, width);
						}
						// The rescaled copy replaces the bitmap the loader delivered.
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
}
