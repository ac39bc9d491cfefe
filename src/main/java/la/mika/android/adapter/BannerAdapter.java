/*
 * Feeds a ViewPager with banner images that wrap around endlessly. A fixed list of ImageViews is
 * reused, indexed by page position modulo its size, and paired with the matching entry in
 * listDataBanner. A click on a page opens one of three activities, chosen by the banner's channel
 * id. The first image that finishes loading starts the thread passed to the constructor, once.
 */
package la.mika.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.activity.FindDetailActivity;
import la.mika.android.activity.FindSecondActivity;
import la.mika.android.activity.WebActivity;

public class BannerAdapter extends PagerAdapter{
	
	private Context context;
	private List<ImageView> mListViews;
	private ImageLoader mImageLoader;
	private ArrayList<HashMap<String, String>> listDataBanner;
	private Thread changeThread;
	
	/**
	 * Guards changeThread.start(), which a Thread allows only once. It is cleared on the first
	 * completed load.
	 */
	private Boolean isStart = true;
	
	public BannerAdapter(Context context,List<ImageView> mListViews,ArrayList<HashMap<String, String>> listDataBanner,Thread changeThread){
		this.context = context;
		this.mListViews = mListViews;
		this.listDataBanner = listDataBanner;
		this.changeThread = changeThread;
		mImageLoader = ImageLoader.getInstance();
	}
	
	@Override
	public int getCount() {
		// A near-endless count lets the user keep swiping, and positions map onto real items by
		// modulo. For example, with 3 views, page 7 uses view 7 % 3 = 1.
		return Integer.MAX_VALUE;
	}
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
	
	/**
	 * Left empty because the same ImageViews are reused. instantiateItem detaches a view before
	 * adding it again.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		((ViewPager)container).removeView(mListViews.get(position % mListViews.size()));
		((ViewPager)container).addView(mListViews.get(position % mListViews.size()));
		
		// Precondition: mListViews is non-empty, since a modulo by zero throws. listDataBanner
		// must have at least as many entries, because both lists use the same index. The values go
		// into tags so the click listener reads the banner currently shown.
		mListViews.get(position % mListViews.size()).setTag(R.id.typeId, Long.valueOf(listDataBanner.get(position % mListViews.size()).get("bannerId")));
		mListViews.get(position % mListViews.size()).setTag(R.id.typeName, listDataBanner.get(position % mListViews.size()).get("bannerName"));
		mListViews.get(position % mListViews.size()).setTag(R.id.channelId, Integer.valueOf(listDataBanner.get(position % mListViews.size()).get("bannerChannelId")));
		mListViews.get(position% mListViews.size()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int channelId = (Integer) v.getTag(R.id.channelId);
				// Channel 1 opens FindDetailActivity, 2 opens FindSecondActivity and 3 opens
				// WebActivity, each with the same typeId and typeName extras. Any other channel id
				// does nothing.
				if(channelId==1){
					Intent intent = new Intent(context, FindDetailActivity.class);
					intent.putExtra("typeId",  (Long) v.getTag(R.id.typeId));
					intent.putExtra("typeName",  (String) v.getTag(R.id.typeName));
					context.startActivity(intent);
				}else if(channelId==2){
					Intent intent = new Intent(context, FindSecondActivity.class);
					intent.putExtra("typeId",  (Long) v.getTag(R.id.typeId));
					intent.putExtra("typeName",  (String) v.getTag(R.id.typeName));
					context.startActivity(intent);
				}else if(channelId==3){
					Intent intent = new Intent(context, WebActivity.class);
					intent.putExtra("typeId",  (Long) v.getTag(R.id.typeId));
					intent.putExtra("typeName",  (String) v.getTag(R.id.typeName));
					context.startActivity(intent);
				}
			}
		});
		
		
		
		mImageLoader.displayImage(listDataBanner.get(position % mListViews.size()).get("bannerUrl"),mListViews.get(position % mListViews.size()) ,imageLoadListener);
		return mListViews.get(position % mListViews.size());
	}
	
	ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			
			ImageView img = (ImageView)view;
			img.setImageBitmap(bitmap);
			
			// Only the first completed load starts changeThread, and only if one was passed in.
			if(isStart && changeThread!=null){
				isStart = false;
				changeThread.start();	
			}
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};
}
