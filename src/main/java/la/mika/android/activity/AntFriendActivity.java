/*
 * Shows the user's contacts as a list grouped by first letter, with a side letter index and a
 * search box, and returns the tapped name to the activity named in the "from" extra. Contacts come
 * from a cached serialized list in preferences. When no cache exists, a background thread fetches
 * them from SnapService instead and reports back through myHandler message codes. Message 2 caches
 * the raw list, and getListData then sorts it by pinyin and inserts header rows, filling list2
 * with the shown rows and list3 with the index letters. The fetching flag stops the reload buttons
 * from starting a second fetch while one is running.
 */
package la.mika.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetec.service.SmallSnapUser;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import la.mika.android.R;
import la.mika.android.adapter.AntFriendAdapter;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.InviteFriendBean;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.PinyinConv;
import la.mika.android.tool.Tool;

/**
 * 蚁友列表
 * @ClassName AntFriendActivity
 */
public class AntFriendActivity extends SuperActivity implements View.OnClickListener {
	/**
	 * Raw contacts as fetched or loaded. After getListData it holds the sort keys, meaning pinyin
	 * or '|'-prefixed names plus header keys, in the same order as list2.
	 */
	private ArrayList<InviteFriendBean> list = new ArrayList<InviteFriendBean>();
	/**
	 * Rows shown by the contact list: the original contact beans plus header beans whose only set
	 * field is the index letter.
	 */
	private ArrayList<InviteFriendBean> list2 = new ArrayList<InviteFriendBean>();
	/**
	 * Header letters in the order they are first met; these feed the side index.
	 */
	private ArrayList<String> list3 = new ArrayList<String>();
	private TextView homeText;
	private ListView listView;
	private LinearLayout nothingLayout;
	private ProgressDialog mProgressDialogLoading;
	private InviteFriendBean inviteBean;
	private SharedPreferences sharedpreferences;
	private EditText edit_txt;
	private FrameLayout search_edit_lay;
	private int position = 0;
	private Intent intent;
	private String from;
	private ListView  index_list;
	/**
	 * True from the start of a fetch until message 1 arrives; the reload buttons check it before
	 * starting another thread.
	 */
	private boolean fetching = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_invite_friend_list);
		intent = getIntent();
		from = intent.getStringExtra("from");
		init();
		sharedpreferences = getSharedPreferences("fbbPreference", MODE_PRIVATE);
		// The cache is a Base64 string of a Java-serialized ArrayList written by bufferMemory.
		// When it exists, no network fetch runs; only the update button refetches. If decoding
		// fails, the error is printed and the list is fetched from the network.
		String productBase64 = sharedpreferences.getString("antFriendList", null);
		if (productBase64 != null) {
			try {
				byte[] base64Bytes = Base64.decode(productBase64.getBytes(), 0);
				ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				list = (ArrayList<InviteFriendBean>) ois.readObject();
				// Cached data takes the same message-2 path as freshly fetched data, so both are
				// re-cached, sorted and shown the same way.
				myHandler.sendEmptyMessage(2);
			} catch (Exception e) {
				e.printStackTrace();
				fetching = true;
				new Thread(runnable).start();
			}
		} else {
			fetching = true;
			new Thread(runnable).start();
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String name=list2.get(arg2).getName();
				Intent intent = new Intent();
				// Only the three listed callers get a result. For any other "from" value the tap
				// is ignored and the activity stays open.
				if(from.equals("UploadActivity")){
					intent.setClass(AntFriendActivity.this, UploadActivity.class);
				}else if(from.equals("EditTitleActivity")){
					intent.setClass(AntFriendActivity.this, EditTitleActivity.class);
				}else if(from.equals("CommentActivity")){
					intent.setClass(AntFriendActivity.this, CommentActivity.class);
				}else{
					return;
				}
				Bundle b = new Bundle();
				b.putString("name", name);
				intent.putExtras(b);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		index_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Scrolls the contact list to the row whose index equals the tapped letter. Only
				// header rows have an index set, so the match is that letter's header.
				String  index=list3.get(arg2);
				for(int i=0;i<list2.size();i++){
					if(index.equals(list2.get(i).getIndex())){
						listView.setSelection(i);
						break;
					}
				}
			}
		});


	}

	private void init() {
		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setText("联系人");
		homeText.setCompoundDrawables(null, null, null, null);
		ImageView menuBut = (ImageView) findViewById(R.actionbar.menuBut);
		menuBut.setImageResource(R.drawable.ant_update);
		int i = Tool.dp2px(this, 8);
		menuBut.setPadding(i, i, i, i);
		menuBut.setOnClickListener(this);
		menuBut.setVisibility(View.VISIBLE);

		nothingLayout = (LinearLayout) findViewById(R.timeline.linear);
		nothingLayout.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.invite_list);
		listView.setDivider(getResources().getDrawable(R.drawable.com_facebook_list_divider));
		listView.setDividerHeight(2);
		index_list= (ListView) findViewById(R.id.index_list);
		index_list.setVisibility(View.VISIBLE);
		index_list.setDividerHeight(0);

		LinearLayout tapReloadBtn = (LinearLayout) findViewById(R.timeline.tapReloadBtn);
		tapReloadBtn.setOnClickListener(this);

		search_edit_lay=(FrameLayout)findViewById(R.id.search_edit_lay);
		search_edit_lay.setVisibility(View.VISIBLE);
		edit_txt=(EditText)findViewById(R.recommeduser.edit_txt);

		edit_txt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				String indexName=s.toString();
				int k;
				// A single Latin letter is upper-cased so it can match a header's index, since
				// headers hold upper-case letters. Longer text is matched as typed against name
				// prefixes, case-sensitively.
				if(indexName.length()==1){
					char first=indexName.charAt(0);
					int code=(int)first;
					if(code>64&&code<91||(code>96&&code<123)){
						indexName=(""+first).toUpperCase();
					}
					k=seekPosition(indexName);

				}else{
					k=seekPosition(indexName);
				}

				// A result of 0 means either no match or a match on the first row; both cases
				// scroll to the top.
				if(k!=0){
					position=k;
				}else{
					position=0;
				}
				listView.setSelection(position);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Returns the first row of list2 whose name starts with indexName, or, for one-character
	 * input, whose index starts with it. Returns 0 when nothing matches or the input is null.
	 * Example with rows [A-header, Amy, B-header, bob]: for "B", Amy's name does not start with
	 * "B", so the scan returns 2 at the B header.
	 */
	private int seekPosition(String indexName){
		if(indexName==null||list2==null){
			return 0;
		}
		int size=indexName.length();
		for(int i=0;i<list2.size();i++){
			if(list2.get(i).getName()!=null&&(size<=list2.get(i).getName().length())&&indexName.equals(list2.get(i).getName().substring(0,size))){
				return i;
			}else if(list2.get(i).getIndex()!=null&&size==1&&indexName.equals(list2.get(i).getIndex().substring(0,1))){
				return i;
			}
		}
		return 0;
	}

	/**
	 * Runs on the main thread and handles these codes: 0 shows a non-cancelable progress dialog, 1
	 * hides it and ends fetching, 2 caches, sorts and shows the list, 3 and 15 show error toasts,
	 * and 4 shows the empty view.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mProgressDialogLoading != null) {
					if (mProgressDialogLoading.isShowing()) {
						mProgressDialogLoading.dismiss();
					}
					mProgressDialogLoading = null;
				}
				mProgressDialogLoading = new ProgressDialog(AntFriendActivity.this,R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage("正在更新...");
				mProgressDialogLoading.show();
				mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Any key press, including back, dismisses the dialog even though it is
						// set non-cancelable.
						dialog.dismiss();
						return false;
					}
				});
				break;
			case 1:
				if (mProgressDialogLoading != null && mProgressDialogLoading.isShowing()) {
					mProgressDialogLoading.dismiss();
				}
				fetching = false;
				break;
			case 2:
				// Caching must come before getListData, which replaces list with sort keys and
				// header entries. Caching afterwards would store those keys in place of the
				// fetched names.
				bufferMemory(); // 缓存数据
				getListData();// 获取
				nothingLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				AntFriendAdapter adapter = new AntFriendAdapter(AntFriendActivity.this, list2, listView);
				listView.setAdapter(adapter);

				//设置拼音旁导航条
				IndexAdapter indexAdapter=new IndexAdapter (AntFriendActivity.this,list3);
				index_list.setAdapter(indexAdapter);
				break;
			case 3:
				Toast.makeText(AntFriendActivity.this, "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				nothingLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				break;
			case 15:
				Toast.makeText(AntFriendActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * Runs on a worker thread. It shows progress, appends each returned user to list as a bean,
	 * and posts 2 for a non-empty result or 4 otherwise. Failures post 15 when there is no network
	 * and 3 for any other error. Message 1 is posted after the client is closed, which clears
	 * fetching.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient= new SnapServiceClient();
			try {
				SnapService.Client c=snapclient.open(AntFriendActivity.this);
				List<SmallSnapUser> listAnt = c.getMyRelationAllListS(ConstantValue.snapUser.getUserId());
				if (listAnt != null && listAnt.size() > 0) {
					for (int i = 0; i < listAnt.size(); i++) {
						SmallSnapUser s = listAnt.get(i);
						inviteBean = new InviteFriendBean();
						inviteBean.setName(s.getUserName());
						inviteBean.setHeadUrl(s.getHeadUrl());
						// list is only appended to here; the reload button clears it first, so a
						// refetch does not duplicate entries.
						list.add(inviteBean);
					}
					myHandler.sendEmptyMessage(2);
				} else {
					myHandler.sendEmptyMessage(4);
				}
			}catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			}catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			myHandler.sendEmptyMessage(1);
		}
	};

	// 分类
	private void getListData() {
		// Aliasing list2 to list means the first sort permutes the original beans inside list2,
		// while list becomes a new list of sort keys, so both end up in the same order.
		list2 = list;
		list = listCnSort(list, list2);
		boolean isAdd=false;
		String _firstchar = null;
		int dataNum = list.size();
		// Only the entries present before the loop are scanned, not the headers appended during
		// it. A letter header is added whenever the first letter changes, ignoring case, and a
		// single '#' header covers every key that does not start with a Latin letter. Example with
		// fetched names bob, Amy, 9x: the first sort gives keys [amy, bob, |9x] and list2 [Amy,
		// bob, 9x], and this loop appends headers A, B and # (list3 = [A, B, #]). The second sort
		// then yields list2 [A-header, Amy, B-header, bob, #-header, 9x].
		for (int i = 0; i < dataNum; i++) {
			// 取得首字母
			String startStr = String.valueOf(list.get(i).getName().charAt(0));
			char first=list.get(i).getName().charAt(0);
			int code=(int)first;
			if(code>64&&code<91||(code>96&&code<123)){//字母
				if (!startStr.equalsIgnoreCase(_firstchar)) {
					_firstchar = startStr;
					InviteFriendBean inFriendBean1 = new InviteFriendBean();
					inFriendBean1.setName(_firstchar.toUpperCase());
					InviteFriendBean inFriendBean2 = new InviteFriendBean();
					inFriendBean2.setIndex(_firstchar.toUpperCase());
					list.add(inFriendBean1);
					list2.add(inFriendBean2);
					list3.add(_firstchar.toUpperCase());
				}
			}else{//数字和文字的统一标示#
				if(!isAdd){
					InviteFriendBean inBean = new InviteFriendBean();
					inBean.setName("#");
					InviteFriendBean inBean2 = new InviteFriendBean();
					inBean2.setIndex("#");
					list.add(inBean);
					list2.add(inBean2);
					list3.add("#");
					isAdd=true;
				}
			}
		}
		// 二次排序
		list = listCnSort(list, list2);
	}

	// 排序
	private ArrayList<InviteFriendBean> listCnSort(ArrayList<InviteFriendBean> arr1, ArrayList<InviteFriendBean> arr2) {
		// Builds new beans that hold only sort keys. Null names become "匿名", names starting with a
		// Chinese character go through PinyinConv.cn2py, and keys not starting with a Latin letter
		// get a '|' prefix. The keys are then insertion-sorted by lower-cased value, and every
		// move is mirrored on arr2, so arr2 must be at least as long as arr1 and in the same
		// order.
		ArrayList<InviteFriendBean> arrlist = new ArrayList<InviteFriendBean>();
		InviteFriendBean invBean;
		for (int i = 0; i < arr1.size(); i++) {
			String s = ((InviteFriendBean) arr1.get(i)).getName();
			if (s == null) {
				s = "匿名";
			}
			char ch = s.charAt(0);
			boolean chStatus = PinyinConv.isChinese(ch);
			if (chStatus) {
				s = PinyinConv.cn2py(s);
			}
			ch = s.charAt(0);
			if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {

			} else {
				s = "|" + s;
			}
			invBean = new InviteFriendBean();
			invBean.setName(s);
			arrlist.add(invBean);
		}
		// scompareTo is true when the key is less than or equal to the one on its left. So an
		// entry also moves past equal keys, and a header key such as "a" ends up before "amy".
		for (int i = 1; i < arrlist.size(); i++) {
			InviteFriendBean inviteList1 = (InviteFriendBean) arrlist.get(i);
			// Read before the inner loop, because the swaps below overwrite position i.
			InviteFriendBean inviteList2 = (InviteFriendBean) arr2.get(i);
			for (int j = i - 1; (j >= 0)
					&& (scompareTo(inviteList1.getName().toLowerCase(), ((InviteFriendBean) arrlist.get(j)).getName()
							.toLowerCase())); j--) {
				arrlist.set(j + 1, (InviteFriendBean) arrlist.get(j));
				arrlist.set(j, inviteList1);
				arr2.set(j + 1, (InviteFriendBean) arr2.get(j));
				arr2.set(j, inviteList2);
			}
		}

		return arrlist;
	}

	/**
	 * Serializes list with Java serialization, Base64-encodes it and stores it under
	 * "antFriendList", the key that onCreate reads. Any failure is printed and the stored cache is
	 * left unchanged.
	 */
	private void bufferMemory() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(list);
			byte[] bytes = baos.toByteArray();
			String productBase64 = new String(Base64.encode(bytes, 0));
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putString("antFriendList", productBase64);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when s1 sorts before or equal to s2 by String.compareTo, which compares UTF-16 code
	 * units. Because '|' comes after 'z', prefixed keys sort after all lettered keys.
	 */
	private Boolean scompareTo(String s1, String s2) {
		int i = s1.compareTo(s2);
		if (i > 0) {
			return false;
		} else {
			return true;
		}
	}



	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.actionbar.home:
			finish();
			break;
		case R.timeline.tapReloadBtn:
		case R.actionbar.menuBut:
			// Ignored while a fetch is running.
			if (fetching) {
				break;
			}
			fetching = true;
			// The lists are cleared in place because the adapters hold list2 and list3. Notifying
			// those adapters empties the visible list and index until message 2 installs new ones.
			list.clear();
			list2.clear();
			list3.clear();
			// No adapter exists before the first successful load, so there is nothing to notify.
			if (listView.getAdapter() != null) {
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
				((BaseAdapter) index_list.getAdapter()).notifyDataSetChanged();
			}
			new Thread(runnable).start();
			break;
		}
	}

	/**
	 * Adapter for the side letter index. Each entry becomes a new 20dp-wide, centered grey
	 * TextView with 8dp text, and the convertView argument is not reused.
	 */
	public class IndexAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<String> listData;

		public IndexAdapter(Context context,
                            ArrayList<String> listData) {
			this.listData=listData;
			this.context=context;
		}

		public int getCount() {
			return listData.size() ;
		}

		public Object getItem(int arg0) {
			return listData.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int arg0, View arg1, ViewGroup arg2) {
			TextView indexView=new TextView(context);
			AbsListView.LayoutParams p = new AbsListView.LayoutParams(Tool.dp2px(context,20), AbsListView.LayoutParams.WRAP_CONTENT);
			indexView.setLayoutParams(p);
			indexView.setGravity(Gravity.CENTER);
			indexView.setText( listData.get(arg0));
			indexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.dp2px(context,8));
			indexView.setTextColor(Color.rgb(120, 120, 120));
			return indexView;
		}
	}


}
