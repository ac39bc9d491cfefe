/*
 * Fills news_item_classify rows from string maps. Each row gets an avatar loaded through the
 * Universal Image Loader singleton, an unread-count badge from nrCount, and a name and message
 * whose styling depends on whether titleContent is present. The constructor installs a scroll
 * listener on the given ListView. That listener starts the supplied runnable on a new thread when
 * scrolling stops at the last row and NewsListFragment.isLoading is false. Loaded avatars are
 * rescaled against a 60 dp target by the image listener before display.
 */
package la.mika.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

public class NewsClassifyAdapter extends BaseAdapter {

	private class GridHolder {
		TextView txt_message;
		FrameLayout fl_back;
		TextView txt_name;
		ImageView userImage; // 用户头像
		TextView left_num;
		ImageView left_arraw;
	}
	private GridHolder holder;
	private ArrayList<HashMap<String, String>> listData;
	private Context context;
	private ListView listView;
	private Runnable runnable;
	private ImageLoader imageLoader;
	public NewsClassifyAdapter(Context context, ArrayList<HashMap<String, String>> listData,ListView _listview ,Runnable _runnable) {
		this.context = context;
		this.listData = listData;
		this.listView = _listview;
		this.runnable = _runnable;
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
		// Allocated on every call, but replaced by the tagged holder when convertView is recycled,
		// so only newly inflated views keep this instance.
		holder = new GridHolder();
	    HashMap<String, String> hashmap = listData.get(position); 
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.news_item_classify, null);
			
			holder.userImage = (ImageView) convertView
					.findViewById(R.news_main.img_thumb1);
			holder.txt_message = (TextView) convertView
					.findViewById(R.news_main.txt_message);
			holder.left_arraw =  (ImageView) convertView
					.findViewById(R.news_main.left_arraw);
			holder.left_num =  (TextView) convertView
					.findViewById(R.news_main.left_num);
			holder.fl_back =  (FrameLayout) convertView
					.findViewById(R.news_main.fl_back);
			holder.txt_name  = (TextView) convertView
			.findViewById(R.news_main.txt_name);
		
			convertView.setTag(holder);
		}else{
			holder  = (GridHolder)convertView.getTag();
		}
		holder.userImage.setTag(position);
		
		// A missing URL cancels any pending load bound to this recycled view and clears it, so no
		// earlier row's avatar appears here.
		if (hashmap.get("headUrl") != null){
			imageLoader.displayImage(hashmap.get("headUrl"), holder.userImage, imageLoadListener);
		}else{
			imageLoader.cancelDisplayTask(holder.userImage);
			holder.userImage.setImageBitmap(null);
		}		
		
		// nrCount must be a decimal integer string. A nonzero count shows the number (3 shows
		// "3"), while zero hides the badge. The arrow is hidden in both branches.
		int noticeType =  Integer.valueOf(hashmap.get("nrCount"));
		if (noticeType != 0){
			holder.left_arraw.setVisibility(View.GONE);
			holder.left_num.setVisibility(View.VISIBLE);
			holder.left_num.setText(""+noticeType);
		}else{
			holder.left_num.setText("0");
			holder.left_arraw.setVisibility(View.GONE);
			holder.left_num.setVisibility(View.GONE);
		}
		
		// Both branches set visibility, size and color, so a recycled row does not keep its
		// previous styling. With a name, the message drops to 14 sp gray under a 17 sp name;
		// without one, it is 18 sp black.
		if (hashmap.get("titleContent") != null && hashmap.get("titleContent").length() > 0){
			holder.txt_name.setVisibility(View.VISIBLE);
			holder.txt_name.setText(hashmap.get("titleContent"));
			holder.txt_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			holder.txt_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.txt_message.setTextColor(Color.GRAY);
		}else{
			holder.txt_name.setVisibility(View.GONE);
			holder.txt_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.txt_message.setTextColor(Color.BLACK);
		}
		
        
	
		holder.txt_message.setText(listData.get(position).get("content"));

		return convertView;
	}
	
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		 public void onScrollStateChanged(AbsListView view, int scrollState) { 
			 switch (scrollState) {
	           // 当不滚动时 
			 
	            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	                // A load thread starts only when the bottom row is visible and the fragment's
	                // isLoading flag is clear, so no second thread is launched while the flag is
	                // set.
	                if(view.getLastVisiblePosition() == view.getCount() - 1 && 
	                		!NewsListFragment.isLoading){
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
			
			if (imgView ==null || arg2 == null) {
				return;
			}
			
			// Converts 60 dp to pixels for the current density and uses it as the target for both
			// dimensions.
			int picWidth = Tool.dp2px(context,60);
			int picHeight =  Tool.dp2px(context,60);
			
			if (arg2 != null && arg2.getWidth() > 0 && arg2.getHeight() > 0) {
				Bitmap bitmap;
				// Wider-than-tall images pass the full target width to zoomImg. Others pass the
				// width that would bring their height to the target; for example, a 100x200 bitmap
				// with a 120 px target gives a scale of 0.6 and a width of 60.
				if (arg2.getWidth() > arg2.getHeight()) {
					bitmap = ImageUtil.zoomImg(arg2, picWidth);
				} else {
					float scaleHeight = (float) picHeight / (float) arg2.getHeight();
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
