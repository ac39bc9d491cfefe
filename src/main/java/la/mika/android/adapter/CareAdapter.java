/*
 * Binds a list of users, one HashMap of strings per row, to rows showing an avatar, a name, a
 * badge for identityType 1 and a follow or unfollow button chosen by attentionType. A button tap
 * changes the row's attentionType at once and redraws the list. startAttention then runs the
 * matching remote call on a new thread, and if the call throws, revertAttention restores the old
 * value on the UI thread. attentionId is the state those threads share, and the adapter's lock
 * keeps each call paired with its own id. Tapping an avatar opens that user's profile, and the
 * scroll listener starts the page loader once the list rests on its last row.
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
import la.mika.android.activity.CareActivity;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NetWorkUtil;

public class CareAdapter extends BaseAdapter{
	/**
	 * These are the values of a row's attentionType string after Integer.valueOf; SELF hides the
	 * button.
	 */
	private static final int NO_CARE = 0; //未关注
	private static final int ALREADY_CARE = 1; //已关注
	private static final int SELF = -1; //是自己
	private Context context;
	/**
	 * Every row must carry userId, identityType and attentionType as decimal strings, because
	 * getView and revertAttention parse them with valueOf, which throws NumberFormatException on
	 * null or non-numeric text.
	 */
	private ArrayList<HashMap<String, String>> listData;
	/**
	 * Reassigned on every getView call; it points only at the holder of the row being bound.
	 */
	private GridHolder holder;
	/**
	 * This is the user id the follow and unfollow runnables send. startAttention sets it on the
	 * worker thread, under the adapter's lock, just before the runnable runs.
	 */
	private long attentionId = 0; //传入的id
	private ListView listView;
	/**
	 * Page loader started by the scroll listener on a new thread.
	 */
	private Runnable runnable;
	private ImageLoader imageLoader; 
	
	/**
	 * Sends a follow for attentionId, so it must run inside startAttention, which sets that id
	 * first; a failure sets the row back to "0", not followed.
	 */
	private Runnable runnable_submit = new Runnable() {
		@Override
		public void run() {
			// This runs on a worker thread. On failure the row's state, already changed by the
			// click, is set back; close runs whether or not the call threw.
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c  = snapclient.open(context);
				// The caller is identified by the signed-in user's id and signature from
				// ConstantValue.snapUser, and the target is the id set by startAttention.
				c.doAttentionS(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), attentionId);
			} catch (Exception e) {
				e.printStackTrace();
				revertAttention(attentionId, "0");
			}
			snapclient.close();
			
		}
	};
	
	/**
	 * Sends an unfollow for attentionId under the same rules; a failure sets the row back to "1",
	 * followed.
	 */
	private Runnable runnable_cancle = new Runnable() {
		@Override
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c  = snapclient.open(context);
				c.disAttentionS(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(), attentionId);
			} catch (Exception e) {
				e.printStackTrace();
				revertAttention(attentionId, "1");
			}
			snapclient.close();
			
		}
	};
	
	/**
	 * Each tap gets its own thread. The threads wait on the adapter's monitor, so remote calls run
	 * one at a time, and no other tap can change attentionId between the assignment and the call
	 * or its revert. Threads that are waiting run in no set order.
	 */
	private void startAttention(final Runnable task, final long userId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (CareAdapter.this) {
					attentionId = userId;
					task.run();
				}
			}
		}).start();
	}
	
	private void revertAttention(final long userId, final String attentionType) {
		// post moves the work to the UI thread, which is where listData is changed and
		// notifyDataSetChanged is called.
		listView.post(new Runnable() {
			@Override
			public void run() {
				// Every row whose userId matches is reverted, including duplicates of the same
				// user.
				for (HashMap<String, String> row : listData) {
					if (Long.valueOf(row.get("userId")).longValue() == userId) {
						row.put("attentionType", attentionType);
					}
				}
				notifyDataSetChanged();
			}
		});
	}

	
    public CareAdapter(Context context,ArrayList<HashMap<String, String>> listData,ListView listView,Runnable mRunnable){
    	this.context = context;
    	this.listData = listData;
    	this.listView = listView;
    	// The ListView's previous scroll listener is replaced as soon as the adapter is built.
    	this.listView.setOnScrollListener(this.onScrollListener);
        this.runnable = mRunnable;
        this.imageLoader = ImageLoader.getInstance();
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
		// Position doubles as the id, so it follows the list order.
		return arg0;
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = new GridHolder();
		if(convertView == null){
			convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.care_list_item, null);
			holder.userImage = (ImageView)convertView.findViewById(R.id.userImage);
			holder.userStatus = (ImageView)convertView.findViewById(R.id.userStatus);
			holder.userName = (TextView)convertView.findViewById(R.id.userName);
			holder.followBtn = (Button)convertView.findViewById(R.id.followBtn);
			// The holder is the plain tag; per-row values go under keyed tags so they do not
			// replace it.
			convertView.setTag(holder);
		}else{
			holder = (GridHolder)convertView.getTag();
		}
		holder.userImage.setTag(position);
		holder.userName.setText(listData.get(position).get("userName"));
		
		if (listData.get(position).get("headUrl") != null) {
			// The old bitmap is cleared first so a recycled row does not show the previous user's
			// avatar while the new one loads.
			holder.userImage.setImageBitmap(null);
			imageLoader.displayImage(listData.get(position).get("headUrl"),
					holder.userImage, imageLoadListener);
		} else {
			// Cancelling stops a load still pending for this view's previous row, so it cannot
			// fill a row that has no avatar.
			imageLoader.cancelDisplayTask(holder.userImage);
			holder.userImage.setImageBitmap(null);
		}
		
		int identyType = Integer.valueOf(listData.get(position).get("identityType"));
		if(identyType == 1){
			holder.userStatus.setVisibility(View.VISIBLE);
		}else{
			holder.userStatus.setVisibility(View.INVISIBLE);
		}
		holder.userImage.setClickable(true);
		// The userId is stored as a Long under its own key, separate from the position tag set
		// above, and the click reads it back.
		holder.userImage.setTag(R.id.pushListConvertView_position, Long.valueOf(listData.get(position).get("userId")));
		holder.userImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long toUserId = (Long)v.getTag(R.id.pushListConvertView_position);
				Intent intent = new Intent(context,OtherProfileActivity.class);
				intent.putExtra("userId",toUserId);
				context.startActivity(intent);
			}

		});
    	
		final int attentionType = Integer.valueOf(listData.get(position).get("attentionType"));
		// Both tags are rewritten on every bind, so the listener, which reads them at tap time,
		// always acts on the row now shown.
		holder.followBtn.setTag(R.id.userId, Long.valueOf(listData.get(position).get("userId")));
		holder.followBtn.setTag(R.id.position, position);
		
		switch (attentionType) {
		case SELF:
			holder.followBtn.setVisibility(View.INVISIBLE);
			break;
		case ALREADY_CARE:
			holder.followBtn.setVisibility(View.VISIBLE);
			holder.followBtn.setBackgroundResource(R.drawable.unfollow_btn_bg);
			holder.followBtn.setText("取消关注");
			holder.followBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("监听事件");
					if(!NetWorkUtil.isConnect(context))
		    		{
		    			Toast.makeText(context, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();  
		    		}else{
		    			int position = (Integer)v.getTag(R.id.position);
		    			// For example, tapping unfollow on a followed row sets "0" and redraws it
		    			// as 关注 before the network call. If that call throws, revertAttention puts
		    			// back "1".
		    			listData.get(position).put("attentionType", "0");
		    			startAttention(runnable_cancle, (Long)v.getTag(R.id.userId));
						notifyDataSetChanged();
		    		}
				}
			});
			break;
		case NO_CARE:
			holder.followBtn.setVisibility(View.VISIBLE);
			holder.followBtn.setBackgroundResource(R.drawable.follow_btn_bg);
			holder.followBtn.setText("关注");
			holder.followBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(!NetWorkUtil.isConnect(context))
		    		{
		    			Toast.makeText(context, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();  
		    		}else{
		    			int position = (Integer)v.getTag(R.id.position);
		    			listData.get(position).put("attentionType", "1");
		    			startAttention(runnable_submit, (Long)v.getTag(R.id.userId));
						notifyDataSetChanged();
		    		}
				}

			});
			break;

		default:
			break;
		}
    	
			
		return convertView;
	}
	
	private class GridHolder{
		ImageView userImage;
		ImageView userStatus;
		TextView userName;
		Button followBtn;
	}
	/**
	 * When the view has been laid out, the avatar is scaled to the view's size; before that it is
	 * used unscaled. Either way it is then made round.
	 */
	ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			ImageView myview = (ImageView) view;
			if (myview != null && loadedImage != null) {
				int pic_width = myview.getWidth();
				int pic_height = myview.getHeight();
				Bitmap zoomBitmap;
				if (pic_width > 0 && pic_height > 0) {
					ImageUtil imgUtil = new ImageUtil();
					zoomBitmap = imgUtil.zoomImg(loadedImage, pic_width,
							pic_height);
				} else {
					zoomBitmap = loadedImage;
				}
				zoomBitmap = ImageUtil.toRoundBitmap(zoomBitmap);
				myview.setImageBitmap(zoomBitmap);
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
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Loads more only when scrolling stops on the last row and CareActivity is not
				// already loading; each such stop starts a new thread.
				if ((view.getLastVisiblePosition() == view.getCount() - 1)
						&& !CareActivity.isLoading) {
					new Thread(runnable).start();
				}
				break;

			default:
				break;
			}
		}
	};
	
}
