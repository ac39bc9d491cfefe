/*
 * Shows one type of notice, taken from the launching intent, as a paged list with pull-to-refresh.
 * A worker thread fetches pages of 50 in order and turns each notice into a map of strings. It
 * passes the rows to myHandler, which builds or refreshes the adapter on the main thread and shows
 * the end marker when a page comes back short. Pull-to-refresh reloads page 1 through GetDataTask,
 * replaces the list and sets the next page to 2. The same runnable is also handed to the adapter.
 */
package la.mika.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetec.service.SnapNotice;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.adapter.NewsAdapter;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;
import la.mika.android.view.PullToRefreshBase;
import la.mika.android.view.PullToRefreshListView;

public class NewsActivity extends SuperActivity implements View.OnClickListener {
	private List<SnapNotice> snapNoticeList;
	/**
	 * Reused by GetDataTask for each row it builds; the worker thread uses its own local map.
	 */
	private HashMap<String, String> hashmap;
	private ListView listView;	
	private NewsAdapter newsAdapter;
    private Intent intent;
    private int type;
    /**
     * Static and public; the worker sets it true at start and false when it ends, whatever the
     * outcome.
     */
    public static Boolean isLoading = false;  
    /**
     * Page size sent to the server; a page with fewer items than this marks the end of the list.
     */
    private static final int ITEM_NUM = 50;
	/**
	 * Next page to fetch; starts at 1, advances after each successful worker fetch, and is set to
	 * 2 by a refresh.
	 */
	private int currentPage;
	private ProgressBar pageFooterLoad;
	private ImageView pageEnd;
	private LinearLayout loadingLay;
	private PullToRefreshListView mRefreshListView;
	private ArrayList<HashMap<String, String>> listData;
	private RelativeLayout mRelativeLayout;
	/**
	 * True until the first load ends; only then do codes 0 and 1 swap the loading view and the
	 * list, so later page loads leave the view alone.
	 */
	private Boolean firstLoading = true;
	// 系统通知
	private final static int SYSTEM_NOTICES = 1;
	// 关注通知
	private final static int CARE_YOU = 2;
	// 蚂蚁活动
	private final static int ANT_YOU = 5;
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.news_list);
		
	    intent=getIntent();
	    // 0 when the intent carries no type; it is passed straight to the server query.
	    type=intent.getIntExtra("type", 0);
	    currentPage= 1;
	    String title=intent.getStringExtra("title");	    
	   
	    RelativeLayout backView=(RelativeLayout)findViewById(R.actionbar.home); 
	    backView.setOnClickListener(NewsActivity.this);
	    // A given title replaces the bar text and drops its compound drawables.
	    if (title!=null){
	    	TextView hometext=(TextView)findViewById(R.actionbar.homeText);
	    	hometext.setText(title);
	    	hometext.setCompoundDrawables(null, null, null, null);
	    }
	    ImageView menuBut=(ImageView)findViewById(R.actionbar.menuBut);
	    menuBut.setImageResource(R.drawable.news_set);
	    int padding=Tool.dp2px(NewsActivity.this, 8);
	    menuBut.setPadding(padding,padding,padding,padding);	
		menuBut.setOnClickListener(NewsActivity.this);
		menuBut.setVisibility(View.GONE);
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		loadingLay = (LinearLayout) findViewById(R.id.loadingLay);
		mRelativeLayout =  (RelativeLayout) findViewById(R.id.realtive_back);
		listData = new ArrayList<HashMap<String, String>>();
	    listView = mRefreshListView.getRefreshableView();	   
	    // Starts the first page fetch; its rows reach the list only through myHandler on the main
	    // thread.
	    new Thread(runnable).start();
	    listView.setBackgroundResource(R.color.tl_bg);
	    listView.setDivider(this.getResources().getDrawable(R.drawable.com_facebook_list_divider));
	    listView.setDividerHeight(2);    
	    listView.setSelector(R.color.transparent);
	    listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the pull-to-refresh header takes position 0
				int index = position - 1;
				// Tapping the first notice gives position 1 and index 0; the footer sits at
				// position size+1, so its index equals listData.size() and fails this check.
				if (index < listData.size()) {
					// Type 1 shows the content in a dialog, type 2 opens the profile of aimId, and
					// any other type, 5 included, opens item aimId in the detail screen.
					int type = Integer.valueOf(listData.get(index).get("noticeType"));
					long aimId = Long.valueOf(listData.get(index).get("aimId"));
					switch(type) {
					case SYSTEM_NOTICES: {
						AlertDialog.Builder builder = new AlertDialog.Builder(NewsActivity.this);
						builder.setMessage(listData.get(index).get("content"));
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				        builder.create().show();
				        break;
					}
					case CARE_YOU: {
						Intent intent = new Intent(NewsActivity.this, OtherProfileActivity.class);
						intent.putExtra("userId", aimId);
						startActivity(intent);
						break;
					}
					default: {
						Intent intent = new Intent(NewsActivity.this, SnapDetailActivity.class);
						intent.putExtra("itemId", aimId);
						startActivity(intent);
						break;
					}
					}
				}
			}
	    });

	    mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Each pull runs a new task that reloads page 1.
				new GetDataTask().execute();
			}
	    });
 }
	
	 /**
	  * Main-thread side of both loaders: 0 and 1 swap the first-load placeholder, 2 builds the
	  * adapter and footer on first data or refreshes them later, 3 and 15 show server-busy and
	  * no-network toasts, 4 shows the end marker.
	  */
	 Handler myHandler = new Handler() {
	    	public void handleMessage(Message msg) {   
	    		 switch (msg.what) {
	    		 	case 0:
	    		 		if (firstLoading) {
				 			loadingLay.setVisibility(View.VISIBLE);
				 			listView.setVisibility(View.INVISIBLE);
				 			mRelativeLayout.setBackgroundResource(R.color.tl_bg);
						}
	    		 		break;
		    		case 1:
		    			 if (firstLoading) {
			    				loadingLay.setVisibility(View.INVISIBLE);
			    				listView.setVisibility(View.VISIBLE);
			    				mRelativeLayout.setBackgroundResource(R.color.tl_pull_bg);
			    				firstLoading = false;
						 }
		    		    break;
					case 2:
						if (listView.getAdapter()==null) {
							newsAdapter = new NewsAdapter(NewsActivity.this, listData, listView, runnable);	
							// The footer is added before setAdapter, and this also creates pageEnd
							// and pageFooterLoad, which code 4 uses.
							listView.addFooterView(getFooterView());
							listView.setAdapter(newsAdapter);			
						}else{
							newsAdapter.notifyDataSetChanged();	
						}
						break;
					case 3:
			        	 if (NewsActivity.this != null) {
			        		 Toast.makeText(NewsActivity.this, "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
						}
						break;
					case 4:
						// The worker sends 4 only after 2 in the same run, so queue order means
						// the footer views already exist here.
						pageEnd.setVisibility(View.VISIBLE);
						pageFooterLoad.setVisibility(View.INVISIBLE);
						break;
					case 15:
						if (NewsActivity.this != null) {
							Toast.makeText(NewsActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
						}
						break; 
	    		 }
	    	}		
	    };
	    /**
	     * Inflates the footer and keeps its end marker and spinner in fields for code 4.
	     */
	    private View getFooterView() {
			View view = getLayoutInflater().inflate(R.layout.snap_list_footer, null);
			pageEnd = (ImageView) view.findViewById(R.id.pageEnd);
			pageFooterLoad = (ProgressBar) view.findViewById(R.id.pageFooterLoad);
			view.setClickable(false);
			return view;
		}
	    
	    /**
	     * Each run fetches currentPage for the signed-in user and this type, maps every notice to
	     * strings, then queues the append and code 2. A page with fewer than 50 items, say 37,
	     * also queues code 4.
	     */
	    private Runnable runnable = new Runnable() {  
		    @Override  
		    public void run() {  
		    	isLoading = true;	 
				myHandler.sendEmptyMessage(0);	 
		    	SnapServiceClient snapclient = new SnapServiceClient();
				SnapService.Client service;
				try {
					service = snapclient.open(NewsActivity.this);		
					// The current page is requested, and the counter advances only once the call
					// returns, for example page 1 then page 2.
					snapNoticeList = service.getNoticeByTypeChannelOne(ConstantValue.snapUser.getUserId(),type ,ITEM_NUM, currentPage);
					currentPage ++;
					final ArrayList<HashMap<String, String>> pageData = new ArrayList<HashMap<String, String>>();
					for (SnapNotice notice : snapNoticeList) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("noticeId",""+notice.getNoticeId());
						hashmap.put("headUrl",notice.getHeadUrl());
						hashmap.put("titleContent",notice.getTitleContent());
						hashmap.put("content",notice.getContent());
						hashmap.put("pubTime",notice.getPubTime());
						hashmap.put("aimId",""+notice.getAimId());
						hashmap.put("noticeType",""+notice.getNoticeType());
						hashmap.put("recommendTag",""+notice.getRecommendTag());
						pageData.add(hashmap);
					}
					// The append is posted so listData changes only on the main thread. It is
					// queued ahead of code 2, so the adapter already holds the new rows when it is
					// notified.
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							listData.addAll(pageData);
						}
					});
					myHandler.sendEmptyMessage(2);					
					if (snapNoticeList.size()<ITEM_NUM){
						myHandler.sendEmptyMessage(4);
					}
				} catch (NoNetWorkException e1) {
					myHandler.sendEmptyMessage(15);
					isLoading = false;
				} catch (Exception e) {
					e.printStackTrace();
					isLoading = false;
					myHandler.sendEmptyMessage(3);
				}				
				// Runs after success and after either failure, so the client closes, isLoading
				// clears and code 1 ends the first-load view.
				snapclient.close();
				isLoading = false;
				myHandler.sendEmptyMessage(1);
		    }		
	    };
	/**
	 * Waits one second, then reloads page 1; returns the notices, or null when the page is empty
	 * or the call fails.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<SnapNotice>> {

		@Override
		protected List<SnapNotice> doInBackground(Void... arg0) {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
                Thread.sleep(1000);
				SnapService.Client service;
				service = snapclient.open(NewsActivity.this);		
				List<SnapNotice> snapNoticeList = service.getNoticeByTypeChannelOne(ConstantValue.snapUser.getUserId(),type ,ITEM_NUM, 1);
				if (snapNoticeList!=null && snapNoticeList.size()!=0){
					return snapNoticeList;
				} else return null;
			} catch (NoNetWorkException e) {
				// Only the no-network case tells the user; other failures just end the refresh.
				myHandler.sendEmptyMessage(15);
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				// The client is closed whether the call returned or threw.
				snapclient.close();
			}
			return null;
		}
		@Override
		protected void onPostExecute(List<SnapNotice> snapNoticeList) {	
			// Null leaves the current rows as they are; the refresh indicator is still stopped
			// below.
			if (snapNoticeList != null) {
				listData.clear();
				for (SnapNotice notice : snapNoticeList) {
					hashmap = new HashMap<String, String>();
					hashmap.put("noticeId",""+notice.getNoticeId());
					hashmap.put("headUrl",notice.getHeadUrl());
					hashmap.put("titleContent",notice.getTitleContent());
					hashmap.put("content",notice.getContent());
					hashmap.put("pubTime",notice.getPubTime());
					hashmap.put("aimId",""+notice.getAimId());
					hashmap.put("noticeType",""+notice.getNoticeType());
					hashmap.put("recommendTag",""+notice.getRecommendTag());
					listData.add(hashmap);
				}
				if (listView.getAdapter() == null) {
					newsAdapter = new NewsAdapter(NewsActivity.this, listData, listView, runnable);
					listView.addFooterView(getFooterView());
					listView.setAdapter(newsAdapter);
				} else {
					newsAdapter.notifyDataSetChanged();
				}
				// Page 1 has just been loaded, so the next worker fetch asks for page 2.
				currentPage = 2;
			}
			// Called on every outcome so the pull header always returns to rest.
			mRefreshListView.onRefreshComplete();
		}
    }
   
	@Override
	public void onClick(View v) {
		// Only the home area is handled; it closes the screen.
		switch (v.getId()) {
			case R.actionbar.home:
				finish();
				break;
			default:
			    break;
		}
	}
}
