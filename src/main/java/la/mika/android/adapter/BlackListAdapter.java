/*
 * Lists users from maps keyed by userName, headUrl, identityType, userId and blackListType. Each
 * row has a round avatar, a status badge and a button that adds the user to the message blacklist
 * or removes them from it. A button tap updates the row's map and redraws the list at once, then
 * calls the SnapService on a new thread with the signed-in user's id and signature from
 * ConstantValue. Avatars are loaded through the shared ImageLoader and rounded in a listener.
 */
package la.mika.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NetWorkUtil;

public class BlackListAdapter extends BaseAdapter {
	private Context context;
	private GridHolder holder;
	private ArrayList<HashMap<String,String>> listData;
	private ImageLoader imageLoader;
	/**
	 * Values of blackListType: 0 means not blacklisted and 1 means blacklisted.
	 */
	private static final int NO_CARE = 0;
	private static final int ALREADY_CARE = 1;
	
	public BlackListAdapter(Context context, ArrayList<HashMap<String,String>> listData){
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		// For a recycled row, this holder is replaced by the one stored in the view's tag.
		holder = new GridHolder();
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.care_list_item,null);
			
			holder.userImage = (ImageView) convertView.findViewById(R.id.userImage);
			holder.userStatus = (ImageView) convertView.findViewById(R.id.userStatus);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.followBtn = (Button) convertView.findViewById(R.id.followBtn);
			
			convertView.setTag(holder);
		} else {
			holder = (GridHolder) convertView.getTag();
		}

		holder.userImage.setTag(Integer.valueOf(position));
		
		holder.userName.setText(listData.get(position).get("userName"));

		// The image is cleared before loading, so a recycled row does not briefly show the
		// previous user's avatar. Without a URL, any pending load into this view is cancelled so
		// it cannot fill in later.
		if(listData.get(position).get("headUrl")!=null){
			holder.userImage.setImageBitmap(null);
			imageLoader.displayImage(listData.get(position).get("headUrl"),holder.userImage ,imageLoadListener);
		}else{
			imageLoader.cancelDisplayTask(holder.userImage);
			holder.userImage.setImageBitmap(null);
		}
		
		// identityType 1 shows the status badge. INVISIBLE, unlike GONE, keeps the badge's space
		// in the row.
		int identityType = Integer.valueOf(listData.get(position).get("identityType"));
		if(identityType==1){
			holder.userStatus.setVisibility(View.VISIBLE);
		}else{
			holder.userStatus.setVisibility(View.INVISIBLE);
		}
		
		holder.userImage.setClickable(true);
		holder.userImage.setTag(R.id.pushListConvertView_position, Long.valueOf(listData.get(position).get("userId")));
		holder.userImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				long userId = (Long) v.getTag(R.id.pushListConvertView_position);
				Intent intent 	= new Intent(context,OtherProfileActivity.class);
				intent.putExtra("userId", userId);
				context.startActivity(intent);
			}
		});
		
		// userId and position are stored in the button's tags, so its listener reads them from the
		// view that was tapped.
		int attentionType = Integer.valueOf(listData.get(position).get("blackListType"));
		holder.followBtn.setTag(R.id.userId, Long.valueOf(listData.get(position).get("userId")));
		holder.followBtn.setTag(R.id.position, Integer.valueOf(position));
		
		switch (attentionType) {
		case NO_CARE:
			holder.followBtn.setVisibility(View.VISIBLE);
			holder.followBtn.setBackgroundResource(R.drawable.follow_btn_bg);
			holder.followBtn.setText("加入黑名单");
			holder.followBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a network, the toast is shown and the list stays unchanged.
					if(!NetWorkUtil.isConnect(context)){
						Toast.makeText(context, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
						return;
					}
					int position = (Integer) v.getTag(R.id.position);
					// The map is updated and the list redrawn before the server answers. If the
					// call fails, the exception is only printed and the row still shows the new
					// state.
					listData.get(position).put("blackListType", "1");
					final long userId = (Long) v.getTag(R.id.userId);
					new Thread(new Runnable() {
						public void run() {
							addBlackUser(userId);
						}
					}).start();
					notifyDataSetChanged();
				}
			});
			break;
		case ALREADY_CARE:
			holder.followBtn.setVisibility(View.VISIBLE);
			holder.followBtn.setBackgroundResource(R.drawable.unfollow_btn_bg);
			holder.followBtn.setText("取消黑名单");
			holder.followBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!NetWorkUtil.isConnect(context)){
						Toast.makeText(context, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
						return;
					}
					int position = (Integer) v.getTag(R.id.position);
					// Same flow as adding, but the row flips back to 0 and the user is removed
					// from the blacklist.
					listData.get(position).put("blackListType", "0");
					final long userId = (Long) v.getTag(R.id.userId);
					new Thread(new Runnable() {
						public void run() {
							delBlackUser(userId);
						}
					}).start();
					notifyDataSetChanged();
				}
			});
			break;
		}
		
		return convertView;
	}

	private class GridHolder {
		ImageView userImage;
		ImageView userStatus;
		TextView userName;
		Button followBtn;
	}
	
	ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			ImageView img = (ImageView)view;
			// Skips a load that yields no bitmap or no view.
			if(img!=null&&loadedImage!=null){
				
				int picWidth = img.getWidth();
				int picHeight = img.getHeight();
				
				// Width and height are zero before the view is laid out. In that case the bitmap
				// is rounded at its loaded size instead of being scaled to the view.
				if(picWidth>0&&picHeight>0){
					Bitmap resizeBitmap = new ImageUtil().zoomImg(loadedImage,picWidth,picHeight);
					Bitmap rounderBitmap = ImageUtil.toRoundBitmap(resizeBitmap);
					img.setImageBitmap(rounderBitmap);	
				}else{
					Bitmap rounderBitmap = ImageUtil.toRoundBitmap(loadedImage);
					img.setImageBitmap(rounderBitmap);
				}
				
			}
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};
	
	/**
	 * Blocking service call, run only on the worker threads started by the button listeners.
	 * Errors are printed, and the client is closed in either case.
	 */
	private void addBlackUser(long userId) {
		SnapServiceClient snapclient= new SnapServiceClient();
		try {
			SnapService.Client c = snapclient.open(context);
			c.addMsgBlackUser(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		snapclient.close();
	}
	
	/**
	 * Mirror of addBlackUser that removes userId from the signed-in user's blacklist.
	 */
	private void delBlackUser(long userId) {
		SnapServiceClient snapclient= new SnapServiceClient();
		try {
			SnapService.Client c = snapclient.open(context);
			c.delMsgBlackUser(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		snapclient.close();
	}
}
