package la.mika.android.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quabetec.service.SnapNotice;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.activity.HomePageActivity;
import la.mika.android.activity.NewsActivity;
import la.mika.android.activity.PrivateLetterActivity;
import la.mika.android.activity.PrivateNoCareActivity;
import la.mika.android.adapter.NewsClassifyAdapter;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.view.PullToRefreshBase;
import la.mika.android.view.PullToRefreshListView;

public class NewsListFragment extends ListFragment {

	private long noticeId;
	private int selected;
	private HashMap<String, String> selectedItem;
	private static final int ITEM_NUM = 50;
	private List<SnapNotice> snapNoticeList;
    private static final String ISFORBIT="1";
    private static final String ISTOP="2";
    private static final String ISFORBITANDTOP="3";
    private static final String ACTION_GET_MESSAGE = "la.mika.android.privateletter";
	public static Boolean isLoading = false;
	private Boolean firstLoading = true;
	private static final int CHANNEL_ONE=1;
	private static final int CHANNEL_TWO=2;
	private static final int CHANNEL_THREE=3;
	private int currentPage = 1;
	private HashMap<String, String> hashmap;
	private ArrayList<HashMap<String, String>> listData;
	private ListView listView;
	private NewsClassifyAdapter newsAdapter;
	private RelativeLayout mRelativeLayout;
	private LinearLayout loadingLay;
	private ImageView pageEnd;
	private ProgressBar pageFooterLoad;
	private SharedPreferences sp;
	private View mMainView;
	private ImageView haveNewBut;
	private PullToRefreshListView mRefreshListView;

	public static NewsListFragment newInstance(int num) {
		NewsListFragment f = new NewsListFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getActivity().getSharedPreferences("fbbPreference",Context.MODE_PRIVATE);
		LayoutInflater inflaterMain = getActivity().getLayoutInflater();
		mMainView = inflaterMain.inflate(R.layout.news_list,(ViewGroup) getActivity().findViewById(R.id.pager),false);
		mRefreshListView = (PullToRefreshListView) mMainView.findViewById(R.id.pull_refresh_list);
		loadingLay = (LinearLayout) mMainView.findViewById(R.id.loadingLay);
		mRelativeLayout = (RelativeLayout) mMainView.findViewById(R.id.realtive_back);
		LinearLayout  title_btn_lay = (LinearLayout)mMainView.findViewById(R.actionbar.content);
		title_btn_lay.setVisibility(View.GONE);
		listData = new ArrayList<HashMap<String, String>>();
		listView = mRefreshListView.getRefreshableView();
		haveNewBut = ((HomePageActivity)getActivity()).getHaveNewBut();
		new Thread(runnable).start();
		sp.edit().putBoolean("haveNew", false).commit();
		if(haveNewBut != null)
			haveNewBut.setVisibility(View.GONE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_GET_MESSAGE);
		filter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(myReceiver, filter);
	}


	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("NewsListFragment"); //统计页面
		if (listView.getAdapter() != null)
			newsAdapter.notifyDataSetChanged();
		if(sp.getBoolean("haveNew", false))
			new GetDataTask().execute();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("NewsListFragment"); 
	}
	
	private View getFooterView() {
		View localView = getActivity().getLayoutInflater().inflate(R.layout.snap_list_footer, null);
		pageEnd = (ImageView) localView.findViewById(R.id.pageEnd);
		pageFooterLoad = (ProgressBar)localView.findViewById(R.id.pageFooterLoad);
		localView.setClickable(false);
		return localView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup parent = (ViewGroup) mMainView.getParent();
		if (parent != null)
			parent.removeAllViewsInLayout();
		return mMainView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView.setBackgroundResource(R.color.tl_bg);
		listView.setDivider(getResources().getDrawable(R.drawable.com_facebook_list_divider));
		listView.setDividerHeight(2);
		listView.setSelector(R.color.transparent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
				int position2 = position-1;
				if (position2 < listData.size()) {
					
					listData.get(position2).put("nrCount", "0");
					newsAdapter.notifyDataSetChanged();

					Boolean isForbit = false;
					Boolean isTop = false;
					int channelType = Integer.valueOf(listData.get(position2).get("channelType"));
					int type = Integer.valueOf(listData.get(position2).get("noticeId"));
					String userName = listData.get(position2).get("titleContent");
					String title = listData.get(position2).get("content");
					
					String cansend = listData.get(position2).get("cansend");
		 			if(ISFORBIT.equals(cansend)){
	 					isForbit = true;
	 					isTop = false;
		 			}else if(ISTOP.equals(cansend)){
	 					isForbit = false;
	 					isTop = true;
		 			}else if(ISFORBITANDTOP.equals(cansend)){
	 					isForbit = true;
	 					isTop = true;
		 			}
					
					long userId = Long.valueOf(listData.get(position2).get("aimId"));
					
					switch(channelType){
					case CHANNEL_ONE:
						Intent intent = new Intent(getActivity(),NewsActivity.class);
						intent.putExtra("type", type);
						intent.putExtra("title", title);
						startActivity(intent);
						break;
					case CHANNEL_TWO:
						ConstantValue.fobitSetmap = (HashMap<String, String>)listData.get(position2);
						Intent intent2 = new Intent(getActivity(),PrivateNoCareActivity.class);
						intent2.putExtra("type", type);
						intent2.putExtra("title", title);
						intent2.putExtra("isForbit", isForbit);
						startActivity(intent2);
						break;
					case CHANNEL_THREE:
						ConstantValue.fobitSetmap = (HashMap<String, String>)listData.get(position2);
						ConstantValue.listData = listData;
						Intent intent3 = new Intent(getActivity(),PrivateLetterActivity.class);
						intent3.putExtra("userName", userName);
						intent3.putExtra("userId", userId);
						intent3.putExtra("isForbit", isForbit);
						intent3.putExtra("isTop", isTop);
						startActivity(intent3);
						break;
					}		
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				int position2 = position-1;
				if (position2 < listData.size()) {
					noticeId = Long.valueOf(listData.get(position2).get("noticeId"));
					selected = position2;
					selectedItem = listData.get(position2);
					if(noticeId==0){
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						 builder.setMessage("删除私信?");
						 builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) {
								 dialog.dismiss();
								 new Thread(runnable_delete).start();
							 }
						 });
						 builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) {
								 dialog.dismiss();
							 }
						 });
						 builder.create().show();
					}
				}
				return true;
			}
		});
		mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		myHandler.removeCallbacksAndMessages(null);
	}
	

	public void showFirst() {
		if (getListView() != null)
			getListView().setSelection(0);
	}

	@Override
	public void onDestroy() {
		ConstantValue.fobitSetmap = null;
		ConstantValue.listData = null;
		myHandler.removeCallbacksAndMessages(null);
		getActivity().unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	private static final int CHANNEL_DATA_FAILED = 3;
	private static final int LOADING_SHOW = 0;
	private static final int LOADING_DISMISS = 1;
	private static final int LIST_DATA_ADD = 2;
	private static final int NO_MORE_DATA = 4;
	private static final int DELETE_FAIL = 6;
	private static final int DELETE_SUCCESS = 5;
	private static final int NO_NETWORK = 15;
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case LOADING_SHOW:
					if (firstLoading) {
						loadingLay.setVisibility(View.VISIBLE);
						listView.setVisibility(View.INVISIBLE);
						mRelativeLayout.setBackgroundResource(R.color.tl_bg);
					}
					break;
				case LOADING_DISMISS:
					if (firstLoading) {
						loadingLay.setVisibility(View.INVISIBLE);
						listView.setVisibility(View.VISIBLE);
						mRelativeLayout.setBackgroundResource(R.color.tl_pull_bg);
						firstLoading = false;
					}
					break;
				case LIST_DATA_ADD:
					if (msg.obj != null)
						listData.addAll((List<HashMap<String, String>>) msg.obj);
					if (listView.getAdapter() == null) {
						newsAdapter = new NewsClassifyAdapter(getActivity(), listData, listView, runnable);
						listView.addFooterView(getFooterView());
						listView.setAdapter(newsAdapter);
					} else {
						newsAdapter.notifyDataSetChanged();
					}
					break;
				case NO_MORE_DATA:
					pageEnd.setVisibility(View.VISIBLE);
					pageFooterLoad.setVisibility(View.INVISIBLE);
					break;
				case CHANNEL_DATA_FAILED:
					if(getActivity()!=null)
					Toast.makeText(getActivity(), "\u871c\u5494\u5835\u8f66\u9e1f\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_SHORT).show();
					break;
				case NO_NETWORK:
					if(getActivity()!=null)
					Toast.makeText(getActivity(), "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
					break;
				case DELETE_SUCCESS:
					listData.remove(msg.obj);
					newsAdapter.notifyDataSetChanged();
					Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
					break;
				case DELETE_FAIL:
					Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();	
					break;
			}
		}
	};

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			isLoading = true;
			myHandler.sendEmptyMessage(LOADING_SHOW);
				SnapServiceClient snapclient = new SnapServiceClient();
				try {
					
					SnapService.Client client = snapclient.open(getActivity());
			
					snapNoticeList = client.getNoticeByIdNewS(ConstantValue.snapUser.getUserId(), ITEM_NUM,currentPage);
					currentPage++;
					ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
					for (SnapNotice notice : snapNoticeList) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("noticeId", notice.getNoticeId() + "");
						hashmap.put("headUrl", notice.getHeadUrl());
						hashmap.put("titleContent", notice.getTitleContent());
						hashmap.put("content", notice.getContent());
						hashmap.put("channelType", notice.getChannelType() + "");
						hashmap.put("nrCount", notice.getNrCount()+"");
						hashmap.put("aimId", notice.getAimId()+"");
						hashmap.put("cansend", notice.getRecommendTag() + "");
						rows.add(hashmap);
					}
					myHandler.obtainMessage(LIST_DATA_ADD, rows).sendToTarget();
					if (snapNoticeList.size() < ITEM_NUM)
						myHandler.sendEmptyMessage(NO_MORE_DATA);
				}catch (NoNetWorkException e) {
					myHandler.sendEmptyMessage(NO_NETWORK);
					isLoading = false;
				}catch (Exception e) {
					e.printStackTrace();
					isLoading = false;
					myHandler.sendEmptyMessage(CHANNEL_DATA_FAILED);
				}
				snapclient.close();
			isLoading = false;
			myHandler.sendEmptyMessage(LOADING_DISMISS);
		}
	};
	
	private Runnable runnable_delete = new Runnable() {
		@Override
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client client = snapclient.open(getActivity());
				int ret = 0;
				
				
				HashMap<String, String> item = selectedItem;
				ret = client.clearMsg(ConstantValue.snapUser.getUserId(), ConstantValue.snapUser.getSignature(),Long.valueOf(item.get("aimId")), false);
				if(200==ret){
					myHandler.obtainMessage(DELETE_SUCCESS, item).sendToTarget();
				}else{
					myHandler.sendEmptyMessage(DELETE_FAIL);
				}
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(DELETE_FAIL);
			}
			snapclient.close();
		}
	};
	
	private class GetDataTask extends AsyncTask<Void, Void, List<SnapNotice>> {
		@Override
		protected List<SnapNotice> doInBackground(Void... params) {
			List<SnapNotice> data = null;
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				Thread.sleep(1000);
				SnapService.Client client = snapclient.open(getActivity());
				
				
				snapNoticeList = client.getNoticeByIdNewS(ConstantValue.snapUser.getUserId(), ITEM_NUM,1);

				if(snapNoticeList!=null && snapNoticeList.size()!=0){
					data = snapNoticeList;
				}
				
			}catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(NO_NETWORK);
			}catch (Exception e) {
				e.printStackTrace();
			}
			snapclient.close();
			return data;
		}

		@Override
		protected void onPostExecute(List<SnapNotice> snapNoticeList2) {
			if (snapNoticeList2 != null) {
				listData.clear();
					for (SnapNotice notice : snapNoticeList2) {
						hashmap = new HashMap<String, String>();
						hashmap.put("noticeId", notice.getNoticeId() + "");
						hashmap.put("headUrl", notice.getHeadUrl());
						hashmap.put("titleContent", notice.getTitleContent());
						hashmap.put("content", notice.getContent());
						hashmap.put("channelType", notice.getChannelType() + "");
						hashmap.put("nrCount", notice.getNrCount()+"");
						hashmap.put("aimId", notice.getAimId()+"");
						hashmap.put("cansend", notice.getRecommendTag() + "");
						listData.add(hashmap);
					}
				if (listView.getAdapter() == null) {
					newsAdapter = new NewsClassifyAdapter(getActivity(), listData, listView, runnable);
					listView.addFooterView(getFooterView());
					listView.setAdapter(newsAdapter);
				} else {
					newsAdapter.notifyDataSetChanged();
				}
				currentPage = 2;
				mRefreshListView.onRefreshComplete();
				sp.edit().putBoolean("haveNew", false).commit();
				if(haveNewBut != null)
					haveNewBut.setVisibility(View.GONE);
			}else{
				mRefreshListView.onRefreshComplete();
			}
		}
	}
	
	 
    private BroadcastReceiver myReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(ACTION_GET_MESSAGE)) {
				Bundle bundle =  intent.getExtras();
				long fromId = bundle.getLong("userId");
				String body = bundle.getString("content");
				for(int i=0;i<listData.size();i++){
					if(listData.get(i).get("aimId")!=null){
						
						if((listData.get(i).get("aimId")).equals(fromId+"")){
							int num = Integer.valueOf((String)listData.get(i).get("nrCount"));
							if(ConstantValue.IsClearId!=fromId){
								listData.get(i).put("nrCount", (num+1)+"");
								listData.get(i).put("content", body);
							}else{
								listData.get(i).put("content", body);
							}
							
						}
					}
				}
				// the adapter only exists once the first page has been loaded
				if (newsAdapter != null)
					newsAdapter.notifyDataSetChanged();
			}
		}
	};
}
