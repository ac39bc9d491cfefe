/*
 * Lets the user place, drag, flip and delete text labels over a picture, then returns each label's
 * position as a fraction of the picture's size. onCreate reads the picture URI, its size and any
 * earlier labels from the intent, builds the views in init and decodes the picture in
 * DownloadAsync. It also loads the brand list from preferences or the server and always fetches
 * the custom list on worker threads. Worker threads and the location callback reach the views
 * through myHandler, whose message codes show dialogs and toasts, swap list adapters and save
 * lists. Choosing a category opens a searchable list panel, picking a row adds a label, and the
 * confirm button packs every label into SnapLabelPosition objects for setResult.
 */
package la.mika.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageSizes;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.quabetec.service.SnapLabel;
import com.quabetec.service.SnapLabelPosition;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.AppApplication;
import la.mika.android.R;
import la.mika.android.adapter.LabelAdapter;
import la.mika.android.constant.ConstantValue;
import la.mika.android.mywidget.TagView;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the action bar, the three category buttons and the panel's
 * buttons; onClick tells them apart by view id, several of which are fixed numbers assigned in
 * init.
 */
public class LabelSetActivity extends SuperActivity implements View.OnClickListener {

	private Intent intent;
	private Uri uri;
	private ImageView my_image;
	private LayoutInflater inflater;
	/**
	 * List panel inflated once in init; it is attached to root_view while a category is open and
	 * removed by message 4 or by a pick, so onBackPressed can tell an open panel by looking for it
	 * among root_view's children.
	 */
	private View label_view;
	private RelativeLayout root_view;
	/**
	 * Match-parent parameters used each time label_view is added to root_view.
	 */
	private RelativeLayout.LayoutParams param;
	private LinearLayout label_define_add, label_brand_add, label_location_add;
	/**
	 * True while the dimmed overlay and the three category buttons are on my_lay; picture clicks
	 * toggle it and opening a panel resets it.
	 */
	private Boolean isShowLabel = false;
	private View viewB;
	private EditText label_list_edt;
	private ImageButton label_item_delete;
	private ListView listView;
	private ArrayList<HashMap<String, String>> listData;// 热门品牌列表
	/**
	 * Holds at most the one add-new row built by the text watcher; labelAdapter2 shows it, and
	 * onItemClick treats that adapter as the add-new case.
	 */
	private ArrayList<HashMap<String, String>> listData2;// 搜索到的列表
	private LabelAdapter labelAdapter;
	private LabelAdapter labelAdapter2;
	private SharedPreferences sharedpreferences;
	private TextView info_text;
	private ProgressDialog mProgressDialogLoading;
	private RelativeLayout my_lay;
	/**
	 * Every label view now on my_lay, in the order added; its size enforces the five-label limit
	 * in onClick and its order sets the order of the result list.
	 */
	private ArrayList<View> label_view_list = new ArrayList<View>();
	private Animation animation_move, animation_move_reverse;
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int CLICK = 2;
	private static final int LONGCLICK = 3;
	/**
	 * Touch state of the pressed label: CLICK after ACTION_DOWN, DRAG once movement passes the
	 * slop test, LONGCLICK when mLongPressRunnable fires, and NONE again after ACTION_UP.
	 */
	private int mode = NONE;
	/**
	 * Raw screen coordinates of the previous touch step, so each ACTION_MOVE applies only the
	 * movement since the last one.
	 */
	private float lastX, lastY;
	/**
	 * Category of the open panel: 1 brand, 2 location, 3 custom, set in onClick and read by the
	 * watcher, the item click and the adapters.
	 */
	private int type;
	private ArrayList<HashMap<String, String>> listAddressData;// 地址列表
	/**
	 * Scratch row shared by the watcher, the item click, the handler and parseJsonMulti; each use
	 * assigns a new map before filling it.
	 */
	private HashMap<String, String> hashmap;
	private LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	/**
	 * Labels received in the intent, which init draws; the confirm button replaces it with the
	 * packed result.
	 */
	private ArrayList<SnapLabelPosition> labelList;
	private List<SnapLabel> snapLabellist;
	/**
	 * Picture size from the intent extras, 0 when absent; init multiplies the received fractions
	 * by these to place the labels.
	 */
	private int picWidth, picHeight;
	/**
	 * Next integer tag; each label gets a distinct one, which the delete dialog matches against
	 * selectLabel.
	 */
	private int numTag = 0;
	private int position = 0;
	/**
	 * Becomes true once a POI callback arrives or the screen is destroyed; runnable_adress keeps
	 * polling until then.
	 */
	private Boolean hasPio = false;
	private ArrayList<HashMap<String, String>> listDefineData;// 自定义列表
	/**
	 * Kept apart from listDefineData so message 10 can rebuild the shown list as stored entries
	 * followed by these.
	 */
	private ArrayList<HashMap<String, String>> listDefineDataGet;// 服务器获取的自定义列表
	private LabelAdapter labelAddressAdapter;
	private LabelAdapter labelDefineAdapter;
	/**
	 * Integer tag of the last pressed label; set on ACTION_DOWN and read when the delete dialog is
	 * confirmed.
	 */
	private int selectLabel;
	/**
	 * Posted on each label's ACTION_DOWN with the system long-press timeout; an early ACTION_UP or
	 * a drag removes it before it runs.
	 */
	private Runnable mLongPressRunnable;
	/**
	 * init runs before the cached brand list is read because init assigns a new empty listData,
	 * which the cached list then replaces. The custom-label fetch always starts; the brand fetch
	 * starts only when nothing is cached.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.label_set);
		intent = getIntent();
		uri = intent.getData();
		// Extras are optional; without them the size stays 0 and labelList stays null, so init
		// draws no received labels.
		if (intent.getExtras() != null) {
			picWidth = intent.getIntExtra("width", 0);
			picHeight = intent.getIntExtra("height", 0);
			labelList = (ArrayList<SnapLabelPosition>) intent.getExtras().getSerializable("labelList");
		}
		init();
		// Decodes the picture off the UI thread; labels received in the intent are already on
		// my_lay before the bitmap arrives.
		DownloadAsync task = new DownloadAsync();
		task.execute(new Uri[] { uri });
		// 初始化标签列表
		sharedpreferences = getSharedPreferences("labelPreference", Context.MODE_PRIVATE);
		// The stored value is Base64 of a Java-serialized ArrayList, the format bufferMemory
		// writes; a decode or class error is only printed and leaves the empty list from init.
		String productBase64 = sharedpreferences.getString("labelList", null);
		if (productBase64 != null) {
			try {
				byte[] base64Bytes = Base64.decode(productBase64.getBytes(), 0);
				ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				listData = (ArrayList<HashMap<String, String>>) ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Nothing cached: the fetch thread fills listData and then saves it through message 5.
			new Thread(runnable).start();
		}
		new Thread(runnable_define).start();
		// 初始化长按的事件
		mLongPressRunnable = new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread through myHandler. Setting LONGCLICK makes the next
				// ACTION_UP skip both the flip and the drag commit.
				my_image.setClickable(true);
				mode = LONGCLICK;
				AlertDialog.Builder builder = new AlertDialog.Builder(LabelSetActivity.this);
				builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finds the label by its integer tag and drops it from both my_lay and
						// label_view_list, so the five-label count and the result list lose it
						// too; tags are distinct, so the loop stops at the first match.
						for (int i = 0; i < label_view_list.size(); i++) {
							View v = label_view_list.get(i);
							int tag = (Integer) v.getTag();
							if (tag == selectLabel) {
								my_lay.removeView(v);
								label_view_list.remove(i);
								break;
							}
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("不是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setMessage("您要删除当前的标签吗");
				builder.create().show();
			}
		};
	}

	/**
	 * Setting hasPio also ends a running runnable_adress loop at its next check, so it stops
	 * requesting POI data after this screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shared location client is stopped only if it is running; this screen's listener leaves it.
		if (mLocationClient != null && mLocationClient.isStarted())
			mLocationClient.stop();
		hasPio = true;
		mLocationClient.unRegisterLocationListener(mMyLocationListener);

	}

	/**
	 * Builds the action bar, redraws received labels, creates the three category buttons and the
	 * list panel, creates the lists and animations, then starts the shared location client with
	 * this screen's listener. The lists are created here, so the fetch threads and handler
	 * messages that use them are started only after init returns.
	 */
	private void init() {
		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		TextView homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setText("标记标签");
		homeText.setCompoundDrawables(null, null, null, null);
		ImageView menuBut = (ImageView) findViewById(R.actionbar.menuBut);
		menuBut.setBackgroundResource(R.drawable.header_menu_strong_bg);
		menuBut.setImageResource(R.drawable.header_btn_check);
		// 8dp of padding in pixels, reused for the panel's refresh button below.
		int i = Tool.dp2px(this, 8);
		menuBut.setPadding(i, i, i, i);
		menuBut.setOnClickListener(this);
		// 半透明背景
		viewB = new View(this);
		// Alpha 77 of 255 is about 30 percent opaque black.
		viewB.setBackgroundColor(Color.argb(77, 0, 0, 0));
		my_image = (ImageView) findViewById(R.label.my_image);
		my_image.setOnClickListener(this);
		my_image.setClickable(true);
		info_text = (TextView) findViewById(R.label.info_text);
		my_lay = (RelativeLayout) findViewById(R.label.my_lay);
		// Redraws labels received in the intent; layout type 0 means pointing left, the same
		// mapping the confirm button writes back.
		if (labelList != null && labelList.size() > 0) {
			for (int j = 0; j < labelList.size(); j++) {
				final SnapLabelPosition snapLabelPosition = labelList.get(j);
				Boolean isLeft;
				if (snapLabelPosition.getLayouttype() == 0) {
					isLeft = true;
				} else {
					isLeft = false;
				}
				final View label = Tool.buildLabel2(this, snapLabelPosition.getLabelname(),
						(new Long(snapLabelPosition.getLabelid())).intValue(), snapLabelPosition.getLabeltype(), isLeft);
				// The integer tag serves deletion; the name, id, type and direction are read later
				// from keyed tags on the same view.
				label.setTag(numTag++);
				label_view_list.add(label);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				// Horizontal margin is picWidth times the stored x; vertical margin is half of
				// what remains after a 48dp strip, the status bar and the picture height, plus
				// picHeight times y. With a 1920 px screen, 144 px for 48dp, a 72 px status bar
				// and picHeight 1080: (1920-144-72-1080)/2 = 312, and y 0.5 gives 312+540 = 852.
				param.setMargins((int) (picWidth * snapLabelPosition.getX()),
						(ConstantValue.screenHeight - Tool.dp2px(this, 48) - ConstantValue.StatusBarHeight - picHeight)
								/ 2 + (int) (picHeight * snapLabelPosition.getY()), 0, 0);
				my_lay.addView(label, param);
				TagView label_spot = (TagView) label.findViewById(R.label.label_spot);
				label_spot.startAnimation();
				// Being clickable makes the view's own onTouchEvent take ACTION_DOWN, so MOVE and
				// UP keep arriving although this listener returns false.
				label.setClickable(true);
				label.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// The picture is non-clickable while a label is pressed and clickable
							// again on ACTION_UP.
							my_image.setClickable(false);
							lastX = event.getRawX();
							lastY = event.getRawY();
							mode = CLICK;
							selectLabel = (Integer) v.getTag();
							myHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
							break;
						case MotionEvent.ACTION_UP:
							my_image.setClickable(true);
							if (mode != LONGCLICK)// 表示长按没走？
							{
								// selectLabel is cleared only when the press was not a long press,
								// so the open delete dialog still sees the pressed label's tag.
								selectLabel = 0;
								myHandler.removeCallbacks(mLongPressRunnable);
								if (mode == CLICK) {
									// 在这里左右翻转
									String str = (String) v.getTag(R.id.labelName);
									long id = (Long) v.getTag(R.id.labelId);
									int type = (Integer) v.getTag(R.id.labelType);
									Boolean direction = (Boolean) v.getTag(R.id.labelDirection);
									// Both branches store the opposite direction; the label body
									// is rebuilt with it and placed inside v, which keeps v's own
									// tags and position.
									if (direction) {
										v.setTag(R.id.labelDirection, !direction);
									} else {
										v.setTag(R.id.labelDirection, !direction);
									}
									View newView = Tool.buildLabel2(LabelSetActivity.this, str, id, type, !direction);
									((RelativeLayout) v).removeAllViews();
									((RelativeLayout) v).addView(newView);
									TagView label_spot = (TagView) newView.findViewById(R.label.label_spot);
									label_spot.startAnimation();
								} else if (mode == DRAG) {
									// During a drag the view moved only through layout(); writing
									// its final left and top into margins keeps it there on the
									// next layout pass.
									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
											LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									params.setMargins(v.getLeft(), v.getTop(), 0, 0);
									v.setLayoutParams(params);
								}
							}
							mode = NONE;
							break;
						case MotionEvent.ACTION_MOVE:
							int dx = (int) (event.getRawX() - lastX);
							int dy = (int) (event.getRawY() - lastY);
							// Moves under half the touch slop on both axes are ignored, so a tap
							// with slight jitter stays a CLICK; with a slop of 24 px the finger
							// must move at least 12 px on one axis.
							if (Math.abs(dx) < ViewConfiguration.get(LabelSetActivity.this).getScaledTouchSlop() / 2
									&& Math.abs(dy) < ViewConfiguration.get(LabelSetActivity.this).getScaledTouchSlop()
											/ 2) {
								break;
							}
							mode = DRAG;
							myHandler.removeCallbacks(mLongPressRunnable);
							// The moved box is clamped to the screen width and to the picture's
							// top and bottom while keeping its size: left -10 with width 200
							// becomes left 0, right 200.
							int left = v.getLeft() + dx;
							int top = v.getTop() + dy;
							int right = v.getRight() + dx;
							int bottom = v.getBottom() + dy;
							if (left < 0) {
								left = 0;
								right = left + v.getWidth();
							}
							if (right > ConstantValue.screenWidth) {
								right = ConstantValue.screenWidth;
								left = right - v.getWidth();
							}
							if (top < my_image.getTop()) {
								top = my_image.getTop();
								bottom = top + v.getHeight();
							}
							if (bottom > my_image.getBottom()) {
								bottom = my_image.getBottom();
								top = bottom - v.getHeight();
							}
							v.layout(left, top, right, bottom);
							// Move the reference point so the next MOVE adds only the new
							// movement.
							lastX = (int) event.getRawX();
							lastY = (int) event.getRawY();
							break;
						}
						return false;
					}
				});
			}
		}
		root_view = (RelativeLayout) findViewById(R.label.root_view);
		// The category buttons' fixed ids route clicks in onClick: 9999 custom, 10000 brand, 10001
		// location.
		label_define_add = getLabelLinLayout("自定义", R.drawable.label_define_bg);
		label_brand_add = getLabelLinLayout("品牌", R.drawable.label_brand_bg);
		label_location_add = getLabelLinLayout("地点", R.drawable.label_location_bg);
		label_define_add.setId(9999);
		label_define_add.setOnClickListener(this);
		label_brand_add.setId(10000);
		label_brand_add.setOnClickListener(this);
		label_location_add.setOnClickListener(this);
		label_location_add.setId(10001);
		inflater = LayoutInflater.from(this);
		// Inflated without a parent and attached to root_view only while a category is open.
		label_view = inflater.inflate(R.layout.label_list, null);
		label_view.setClickable(true);
		RelativeLayout back2 = (RelativeLayout) label_view.findViewById(R.actionbar.home);
		// Fixed ids for the panel's back (10002) and refresh (10003) buttons, matched in onClick.
		back2.setId(10002);
		back2.setOnClickListener(this);
		TextView homeText2 = (TextView) label_view.findViewById(R.actionbar.homeText);
		homeText2.setText("标记标签");
		homeText2.setCompoundDrawables(null, null, null, null);
		ImageView menuBut2 = (ImageView) label_view.findViewById(R.actionbar.menuBut);
		menuBut2.setBackgroundColor(0xffffffff);
		menuBut2.setImageResource(R.drawable.ant_update);
		menuBut2.setPadding(i, i, i, i);
		menuBut2.setId(10003);
		menuBut2.setOnClickListener(this);
		label_list_edt = (EditText) label_view.findViewById(R.label.label_list_edt);
		label_list_edt.addTextChangedListener(new TextWatcher() {
			// Runs on each edit, including the setText("") calls after a pick. Non-empty text
			// scrolls to the first prefix match in the current category's list or, with no match,
			// shows one add-new row; empty text restores the category adapter and scrolls to the
			// top.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String indexName = s.toString();
				if (indexName.length() != 0) {
					label_item_delete.setVisibility(View.VISIBLE);
					position = 0;
					if (type == 1) {
						position = seekPosition(listData, indexName);
					} else if (type == 2) {
						position = seekPosition(listAddressData, indexName);
					} else {
						position = seekPosition(listDefineData, indexName);
					}
					// seekPosition returns -1 when nothing matches. A single add-new row then
					// replaces the list.
					if (position < 0) {
						// One trailing '*' is dropped when the text is longer than one character:
						// "abc*" becomes "abc", while a lone "*" is kept.
						if (indexName.length() > 1) {
							if (indexName.charAt(indexName.length() - 1) == '*') {
								indexName = indexName.substring(0, indexName.length() - 1);
							}
						}
						if (type == 1) {
							hashmap = new HashMap<String, String>();
							// Id "-1" marks a new entry; labelName is the row's display text and
							// labelNewName the bare text that becomes the label.
							hashmap.put("labelId", "-1");
							hashmap.put("labelName", "添加新品牌\"" + indexName + "\"");
							hashmap.put("labelNewName", indexName);
						} else if (type == 2) {
							hashmap = new HashMap<String, String>();
							hashmap.put("labelId", "-1");
							hashmap.put("labelName", "添加\"" + indexName + "\"" + "为新地点");
							hashmap.put("labelNewName", indexName);
						} else {
							hashmap = new HashMap<String, String>();
							hashmap.put("labelId", "-1");
							hashmap.put("labelName", "添加\"" + indexName + "\"" + "为标签");
							hashmap.put("labelNewName", indexName);
						}
						listData2.clear();
						listData2.add(hashmap);
						// A new adapter over listData2 on every miss; onItemClick recognises this
						// adapter as the add-new case.
						labelAdapter2 = new LabelAdapter(LabelSetActivity.this, listData2, type);
						listView.setAdapter(labelAdapter2);
					} else {
						// If the add-new row was showing, the adapter for the current type comes
						// back before scrolling to the match.
						if (listView.getAdapter() == labelAdapter2) {
							if (type == 1) {
								listView.setAdapter(labelAdapter);
							} else if (type == 2) {
								listView.setAdapter(labelAddressAdapter);
							} else {
								listView.setAdapter(labelDefineAdapter);
							}
							listView.setSelection(position);
						} else {
							listView.setSelection(position);
						}
					}
				} else {
					label_item_delete.setVisibility(View.INVISIBLE);
					if (listView.getAdapter() == labelAdapter2) {
						if (type == 1) {
							listView.setAdapter(labelAdapter);
						} else if (type == 2) {
							listView.setAdapter(labelAddressAdapter);
						} else {
							listView.setAdapter(labelDefineAdapter);
						}
						listView.setSelection(0);
					} else {
						listView.setSelection(0);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Assigned after the watcher is added; the watcher reads it only on later text changes.
		label_item_delete = (ImageButton) label_view.findViewById(R.label.label_edt_clear);
		label_item_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Clearing the text runs the watcher's empty branch.
				label_list_edt.setText("");
			}
		});
		listView = (ListView) label_view.findViewById(R.label.label_list);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Builds a label from the tapped row of whichever list the current adapter shows,
			// closes the panel and centres the label on my_lay. Rows with labelId "0" are headings
			// and are ignored. Brand rows keep their server id; location, custom and add-new rows
			// get id -1.
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				View label;
				if (listView.getAdapter() == labelAdapter) {
					if (listData.get(position).get("labelId").equals("0"))
					{
						return;
					}
					label = Tool.buildLabel2(LabelSetActivity.this, listData.get(position).get("labelName"),
							Long.valueOf(listData.get(position).get("labelId")), type, true);
				} else if (listView.getAdapter() == labelAddressAdapter) {
					if (listAddressData.get(position).get("labelId").equals("0"))
					{
						return;
					}
					label = Tool.buildLabel2(LabelSetActivity.this, listAddressData.get(position).get("labelName"), -1,
							type, true);
				} else if (listView.getAdapter() == labelDefineAdapter) {
					if (listDefineData.get(position).get("labelId").equals("0"))
					{
						return;
					}
					label = Tool.buildLabel2(LabelSetActivity.this, listDefineData.get(position).get("labelName"), -1,
							type, true);
				} else {
					// Add-new row: the label uses the bare typed text, and the row is saved as a
					// deletable recent entry of its category.
					label = Tool.buildLabel2(LabelSetActivity.this, listData2.get(position).get("labelNewName"), -1,
							type, true);
					if (type == 1) {
						// If index 0 is already the heading row, the entry goes in at index 1;
						// otherwise a heading with id "0" is inserted first. The whole listData is
						// then saved.
						if (!listData.isEmpty() && listData.get(0) != null && listData.get(0).get("labelName").equals("最近添加")) {
							listData2.get(position).put("canDelete", "true");
							listData2.get(position).put("labelName", listData2.get(position).get("labelNewName"));
							listData.add(1, listData2.get(position));
							// The map now lives in listData, so clearing listData2 keeps it;
							// clearing the text brings the brand adapter back through the watcher.
							listData2.clear();
							label_list_edt.setText("");
							bufferMemory();
						} else {
							hashmap = new HashMap<String, String>();
							hashmap.put("labelId", "0");
							hashmap.put("labelName", "最近添加");
							listData.add(0, hashmap);
							listData2.get(position).put("canDelete", "true");
							listData2.get(position).put("labelName", listData2.get(position).get("labelNewName"));
							listData.add(1, listData2.get(position));
							listData2.clear();
							label_list_edt.setText("");
							bufferMemory();
						}
					} else if (type == 2) {
						listData2.get(position).put("canDelete", "true");
						listData2.get(position).put("labelName", listData2.get(position).get("labelNewName"));
						// Location and custom entries go only to preferences; the shown lists pick
						// them up when messages 6 and 10 reload them.
						bufferMemoryAddress(listData2.get(position));
						listData2.clear();
						label_list_edt.setText("");
					} else {
						listData2.get(position).put("canDelete", "true");
						listData2.get(position).put("labelName", listData2.get(position).get("labelNewName"));
						bufferMemoryDefine(listData2.get(position));
						listData2.clear();
						label_list_edt.setText("");
					}
				}
				Tool.hideSoftkeybord(LabelSetActivity.this, label_list_edt);
				// Integer tag for deletion, then tracked in label_view_list for the limit and the
				// result.
				label.setTag(numTag++);
				label_view_list.add(label);
				root_view.removeView(label_view);
				TagView label_spot = (TagView) label.findViewById(R.label.label_spot);
				label_spot.startAnimation();
				my_image.setClickable(true);
				info_text.setVisibility(View.VISIBLE);
				info_text.setText(R.string.label_set_string);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				// New labels start centred on my_lay and are dragged into place.
				param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				my_lay.addView(label, param);
				label.setClickable(true);
				// Same press, flip, drag and long-press handling as for labels received in the
				// intent.
				label.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							my_image.setClickable(false);
							lastX = event.getRawX();
							lastY = event.getRawY();
							mode = CLICK;
							selectLabel = (Integer) v.getTag();
							myHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
							break;
						case MotionEvent.ACTION_UP:
							my_image.setClickable(true);
							if (mode != LONGCLICK)// 表示长按没走？
							{
								selectLabel = 0;
								myHandler.removeCallbacks(mLongPressRunnable);
								if (mode == CLICK) {
									// 在这里左右翻转
									String str = (String) v.getTag(R.id.labelName);
									long id = (Long) v.getTag(R.id.labelId);
									int type = (Integer) v.getTag(R.id.labelType);
									Boolean direction = (Boolean) v.getTag(R.id.labelDirection);
									if (direction) {
										v.setTag(R.id.labelDirection, !direction);
									} else {
										v.setTag(R.id.labelDirection, !direction);
									}
									View newView = Tool.buildLabel2(LabelSetActivity.this, str, id, type, !direction);
									((RelativeLayout) v).removeAllViews();
									((RelativeLayout) v).addView(newView);
									TagView label_spot = (TagView) newView.findViewById(R.label.label_spot);
									label_spot.startAnimation();
								} else if (mode == DRAG) {
									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
											LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									params.setMargins(v.getLeft(), v.getTop(), 0, 0);
									v.setLayoutParams(params);
								}
							}
							mode = NONE;
							break;
						case MotionEvent.ACTION_MOVE:
							int dx = (int) (event.getRawX() - lastX);
							int dy = (int) (event.getRawY() - lastY);
							if (Math.abs(dx) < ViewConfiguration.get(LabelSetActivity.this).getScaledTouchSlop() / 2
									&& Math.abs(dy) < ViewConfiguration.get(LabelSetActivity.this).getScaledTouchSlop()
											/ 2) {
								break;
							}
							mode = DRAG;
							myHandler.removeCallbacks(mLongPressRunnable);
							int left = v.getLeft() + dx;
							int top = v.getTop() + dy;
							int right = v.getRight() + dx;
							int bottom = v.getBottom() + dy;
							if (left < 0) {
								left = 0;
								right = left + v.getWidth();
							}
							if (right > ConstantValue.screenWidth) {
								right = ConstantValue.screenWidth;
								left = right - v.getWidth();
							}
							if (top < my_image.getTop()) {
								top = my_image.getTop();
								bottom = top + v.getHeight();
							}
							if (bottom > my_image.getBottom()) {
								bottom = my_image.getBottom();
								top = bottom - v.getHeight();
							}
							v.layout(left, top, right, bottom);
							lastX = (int) event.getRawX();
							lastY = (int) event.getRawY();
							break;
						}
						return false;
					}
				});
			}
		});
		// Slide-in and slide-out both last 200 ms and keep their end state; the back handling
		// waits 200 ms before removing the panel so the slide-out finishes.
		animation_move = AnimationUtils.loadAnimation(this, R.anim.root_view_move);
		animation_move.setFillAfter(true);
		animation_move.setRepeatCount(0);
		animation_move.setDuration(200);
		animation_move_reverse = AnimationUtils.loadAnimation(this, R.anim.root_view_move_reverse);
		animation_move_reverse.setFillAfter(true);
		animation_move_reverse.setRepeatCount(0);
		animation_move_reverse.setDuration(200);
		param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Fresh lists on each init; onCreate may replace listData with the cached one right after.
		listData = new ArrayList<HashMap<String, String>>();
		listData2 = new ArrayList<HashMap<String, String>>();
		listAddressData = new ArrayList<HashMap<String, String>>();
		listDefineData = new ArrayList<HashMap<String, String>>();
		listDefineDataGet = new ArrayList<HashMap<String, String>>();
		// The location client belongs to the application object and is shared; this screen
		// registers its own listener, which onDestroy unregisters.
		mLocationClient = ((AppApplication) getApplication()).mLocationClient;
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setPoiExtraInfo(true);
		option.setPoiDistance(2000f);
		option.setPoiNumber(15);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	// 获取标签分类布局
	private LinearLayout getLabelLinLayout(String text, int id) {
		// Vertical stack: a 60dp square image with the given drawable as background, then white
		// 15sp text centred 10dp below it.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(Tool.dp2px(this, 60), Tool.dp2px(this, 60));
		ImageView image = new ImageView(this);
		image.setLayoutParams(param1);
		image.setBackgroundResource(id);
		layout.addView(image);
		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param2.gravity = Gravity.CENTER_HORIZONTAL;
		param2.setMargins(0, Tool.dp2px(this, 10), 0, 0);
		TextView txt = new TextView(this);
		txt.setLayoutParams(param2);
		txt.setText(text);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		txt.setTextColor(0xffffffff);
		layout.addView(txt);
		return layout;
	}

	// 按前缀匹配查找位置，未找到返回-1
	private int seekPosition(ArrayList<HashMap<String, String>> listData, String indexName) {
		if (indexName == null || listData == null)
			return -1;
		// Returns the first row whose labelName starts with indexName, case-sensitively; rows
		// without a name are skipped. With names "Nike" and "Nivea", "Ni" gives 0, "Niv" gives 1
		// and "Nix" gives -1. Heading rows are matched as well.
		int size = indexName.length();
		for (int i = 0; i < listData.size(); i++) {
			if (listData.get(i).get("labelName") != null) {
				if (size <= listData.get(i).get("labelName").length()) {
					if (indexName.equals(listData.get(i).get("labelName").substring(0, size))) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Saves the whole brand list as Base64 of its Java serialization under "labelList", the key
	 * onCreate reads; commit writes synchronously and errors are only printed.
	 */
	public void bufferMemory() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(listData);
			byte[] bytes = baos.toByteArray();
			String productBase64 = new String(Base64.encode(bytes, 0));
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putString("labelList", productBase64);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one location entry to the stored list under "labelAddressList" and writes it back. The
	 * local list shadows the field, so the shown listAddressData stays as it is until message 6
	 * reloads it.
	 */
	public void bufferMemoryAddress(final HashMap<String, String> map) {
		try {
			ArrayList<HashMap<String, String>> listAddressData = new ArrayList<HashMap<String, String>>();
			String productBase64 = sharedpreferences.getString("labelAddressList", null);
			if (productBase64 != null) {
				try {
					byte[] base64Bytes = Base64.decode(productBase64.getBytes(), 0);
					ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
					ObjectInputStream ois = new ObjectInputStream(bais);
					listAddressData = (ArrayList<HashMap<String, String>>) ois.readObject();
					// An empty stored list gets a heading row with id "0" followed by the entry;
					// otherwise the entry goes in at index 1, so the newest sits right below the
					// heading.
					if (listAddressData.size() == 0) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("labelId", "0");
						hashmap.put("labelName", "最近添加");
						listAddressData.add(hashmap);
						listAddressData.add(map);
					} else {
						listAddressData.add(1, map);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// No stored value yet: the list starts as heading plus entry.
				HashMap<String, String> hashmap = new HashMap<String, String>();
				hashmap.put("labelId", "0");
				hashmap.put("labelName", "最近添加");
				listAddressData.add(hashmap);
				listAddressData.add(map);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(listAddressData);
			byte[] bytes = baos.toByteArray();
			String encodedAddressList = new String(Base64.encode(bytes, 0));
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putString("labelAddressList", encodedAddressList);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as bufferMemoryAddress under the key "labelDefineList"; the local named
	 * listAddressData holds custom entries here.
	 */
	public void bufferMemoryDefine(final HashMap<String, String> map) {
		try {
			ArrayList<HashMap<String, String>> listAddressData = new ArrayList<HashMap<String, String>>();
			String productBase64 = sharedpreferences.getString("labelDefineList", null);
			if (productBase64 != null) {
				try {
					byte[] base64Bytes = Base64.decode(productBase64.getBytes(), 0);
					ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
					ObjectInputStream ois = new ObjectInputStream(bais);
					listAddressData = (ArrayList<HashMap<String, String>>) ois.readObject();
					if (listAddressData.size() == 0) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("labelId", "0");
						hashmap.put("labelName", "最近添加");
						listAddressData.add(hashmap);
						listAddressData.add(map);
					} else {
						listAddressData.add(1, map);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				HashMap<String, String> hashmap = new HashMap<String, String>();
				hashmap.put("labelId", "0");
				hashmap.put("labelName", "最近添加");
				listAddressData.add(hashmap);
				listAddressData.add(map);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(listAddressData);
			byte[] bytes = baos.toByteArray();
			String encodedAddressList = new String(Base64.encode(bytes, 0));
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putString("labelDefineList", encodedAddressList);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes entries whose labelName equals the map's from the stored location list; writes back
	 * only when a stored value exists.
	 */
	public void bufferMemoryAddressRemove(final HashMap<String, String> map) {
		try {
			ArrayList<HashMap<String, String>> listAddressData = new ArrayList<HashMap<String, String>>();
			String productBase64 = sharedpreferences.getString("labelAddressList", null);
			if (productBase64 != null) {
				try {
					byte[] base64Bytes = Base64.decode(productBase64.getBytes(), 0);
					ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
					ObjectInputStream ois = new ObjectInputStream(bais);
					listAddressData = (ArrayList<HashMap<String, String>>) ois.readObject();
					// One or two rows means the heading and at most one entry, so the list is
					// emptied, heading included.
					if (listAddressData.size() == 1 || listAddressData.size() == 2) {
						listAddressData.clear();
					} else {
						for (int i = 0; i < listAddressData.size(); i++) {
							if (listAddressData.get(i).get("labelName").equals(map.get("labelName"))) {
								listAddressData.remove(i);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(listAddressData);
				byte[] bytes = baos.toByteArray();
				String encodedAddressList = new String(Base64.encode(bytes, 0));
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putString("labelAddressList", encodedAddressList);
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as bufferMemoryAddressRemove for the custom list under "labelDefineList".
	 */
	public void bufferMemoryDefineRemove(final HashMap<String, String> map) {
		try {
			ArrayList<HashMap<String, String>> listAddressData = new ArrayList<HashMap<String, String>>();
			String productBase64 = sharedpreferences.getString("labelDefineList", null);
			if (productBase64 != null) {
				try {
					byte[] base64Bytes = Base64.decode(productBase64.getBytes(), 0);
					ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
					ObjectInputStream ois = new ObjectInputStream(bais);
					listAddressData = (ArrayList<HashMap<String, String>>) ois.readObject();
					if (listAddressData.size() == 1 || listAddressData.size() == 2) {
						listAddressData.clear();
					} else {
						for (int i = 0; i < listAddressData.size(); i++) {
							if (listAddressData.get(i).get("labelName").equals(map.get("labelName"))) {
								listAddressData.remove(i);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(listAddressData);
				byte[] bytes = baos.toByteArray();
				String encodedAddressList = new String(Base64.encode(bytes, 0));
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putString("labelDefineList", encodedAddressList);
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads POI names from the array under "p" in the JSON string from the location callback. The
	 * list's last row is the loading row that message 6 appends with id "0"; it is relabelled as a
	 * heading, or as a not-found note when the array is empty, and each name is appended as a row
	 * with id "-1". On a JSONException message 7 is not sent.
	 */
	private void parseJsonMulti(String strResult) {
		try {
			JSONObject jsonObjRecv = new JSONObject(strResult);
			JSONArray jsonObjs = jsonObjRecv.getJSONArray("p");
			if (jsonObjs.length() > 0) {
				listAddressData.get(listAddressData.size() - 1).put("labelName", "附近地标");
				for (int i = 0; i < jsonObjs.length(); i++) {
					JSONObject obj = (JSONObject) jsonObjs.get(i);
					String name = obj.getString("name");
					hashmap = new HashMap<String, String>();
					hashmap.put("labelId", "-1");
					hashmap.put("labelName", name);
					listAddressData.add(hashmap);
				}
			} else {
				listAddressData.get(listAddressData.size() - 1).put("labelName", "未查找到附近地标");
			}
			myHandler.sendEmptyMessage(7);
		} catch (JSONException ex) {
			System.out.println("Jsons parse error !");
			ex.printStackTrace();
		}
	}

	/**
	 * Created during construction on the UI thread, so every case runs there; worker threads and
	 * the location callback use it for all view and adapter work. Codes: 0 and 1 show and hide the
	 * loading dialog, 2 shows brands, 3 and 15 are error toasts, 4 closes the panel, 5 saves
	 * brands, 6 reloads locations, 7 refreshes them, 8 is the limit toast, 9 the location failure
	 * toast, 10 rebuilds the custom list.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// An existing dialog is dismissed and dropped before the new one is created.
				if (mProgressDialogLoading != null) {
					if (mProgressDialogLoading.isShowing())
						mProgressDialogLoading.dismiss();
					mProgressDialogLoading = null;
				}
				mProgressDialogLoading = new ProgressDialog(LabelSetActivity.this, R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage("正在更新数据");
				mProgressDialogLoading.show();
				// Any key dismisses the dialog although it is not cancelable; returning false
				// passes the key on.
				mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						dialog.dismiss();
						return false;
					}
				});
				break;
			case 1:
				if (mProgressDialogLoading != null) {
					if (mProgressDialogLoading.isShowing()) {
						mProgressDialogLoading.dismiss();
					}
				}
				break;
			case 2:
				// When another category's adapter, the add-new adapter or none is shown, a new
				// brand adapter is set; when the brand adapter is already shown it is only
				// notified.
				if (listView.getAdapter() == labelAddressAdapter || listView.getAdapter() == labelDefineAdapter
						|| listView.getAdapter() == labelAdapter2) {
					labelAdapter = new LabelAdapter(LabelSetActivity.this, listData, type);
					listView.setAdapter(labelAdapter);
				} else {
					if (listView.getAdapter() == null) {
						labelAdapter = new LabelAdapter(LabelSetActivity.this, listData, type);
						listView.setAdapter(labelAdapter);
					} else {
						labelAdapter.notifyDataSetChanged();
					}
				}
				break;
			case 3:
				Toast.makeText(LabelSetActivity.this, "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				// Closes the panel once the slide-out started by the back button or back key has
				// run, and restores picture clicks.
				root_view.removeView(label_view);
				info_text.setVisibility(View.VISIBLE);
				info_text.setText(R.string.label_click_string);
				my_image.setClickable(true);
				break;
			case 5:// 数据回填
				bufferMemory();
				break;
			case 6:
				// Rebuilds the location list from preferences, then appends the loading row with
				// id "0"; parseJsonMulti relies on this row being last, so POI rows land after the
				// stored entries.
				listAddressData.clear();
				String productBase64 = sharedpreferences.getString("labelAddressList", null);
				if (productBase64 != null) {
					try {
						byte[] base64Bytes = Base64.decode(productBase64.getBytes(), 0);
						ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
						ObjectInputStream ois = new ObjectInputStream(bais);
						listAddressData = (ArrayList<HashMap<String, String>>) ois.readObject();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				hashmap = new HashMap<String, String>();
				hashmap.put("labelId", "0");
				hashmap.put("labelName", "正在获取附近地标...");
				listAddressData.add(hashmap);
				labelAddressAdapter = new LabelAdapter(LabelSetActivity.this, listAddressData, type);
				listView.setAdapter(labelAddressAdapter);
				break;
			case 7:
				labelAddressAdapter.notifyDataSetChanged();
				break;
			case 8:
				Toast.makeText(LabelSetActivity.this, "最多只能添加5个标签", Toast.LENGTH_SHORT).show();
				break;
			case 9:// 地址获取失败
				Toast.makeText(LabelSetActivity.this, "地址获取失败", Toast.LENGTH_SHORT).show();
				break;
			case 10:// 自定义
				// The custom list becomes the stored entries followed by the server rows in
				// listDefineDataGet.
				listDefineData.clear();
				String defineBase64 = sharedpreferences.getString("labelDefineList", null);
				if (defineBase64 != null) {
					try {
						byte[] base64Bytes = Base64.decode(defineBase64.getBytes(), 0);
						ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
						ObjectInputStream ois = new ObjectInputStream(bais);
						listDefineData = (ArrayList<HashMap<String, String>>) ois.readObject();
						listDefineData.addAll(listDefineDataGet);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A copy, so the clear() above leaves the server's custom labels alone.
					listDefineData = new ArrayList<HashMap<String, String>>(listDefineDataGet);
				}
				labelDefineAdapter = new LabelAdapter(LabelSetActivity.this, listDefineData, type);
				listView.setAdapter(labelDefineAdapter);
				break;
			case 15:
				Toast.makeText(LabelSetActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The loading dialog opens first and closes after the request whatever its outcome,
			// since close and message 1 follow the catch blocks.
			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client client = snapclient.open(LabelSetActivity.this);
				// The second argument, 1, matches the brand panel's type. runnable_define passes
				// 3, the custom panel's type. Fetched rows replace listData's contents on the
				// UI thread.
				// Locals: runnable_define runs at the same time.
				List<SnapLabel> snapLabellist = client.searchLabel("", 1, 2000);
				final ArrayList<HashMap<String, String>> fetched = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < snapLabellist.size(); i++) {
					SnapLabel snapLabel = snapLabellist.get(i);
					HashMap<String, String> hashmap = new HashMap<String, String>();
					hashmap.put("labelId", "" + snapLabel.getLabelid());
					hashmap.put("labelName", snapLabel.getLabelname());
					fetched.add(hashmap);
				}
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						listData.clear();
						listData.addAll(fetched);
						if (labelAdapter != null)
							labelAdapter.notifyDataSetChanged();
					}
				});
				// Message 5 is queued on the same handler after the posted refill, so bufferMemory
				// saves the refilled list.
				myHandler.sendEmptyMessage(5);
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			myHandler.sendEmptyMessage(1);
		}
	};
	private Runnable runnable_define = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client client = snapclient.open(LabelSetActivity.this);
				List<SnapLabel> snapLabellist = client.searchLabel("", 3, 2000);
				System.out.println("----snapLabellist=" + snapLabellist);
				final ArrayList<HashMap<String, String>> fetched = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < snapLabellist.size(); i++) {
					SnapLabel snapLabel = snapLabellist.get(i);
					HashMap<String, String> hashmap = new HashMap<String, String>();
					hashmap.put("labelId", "" + snapLabel.getLabelid());
					hashmap.put("labelName", snapLabel.getLabelname());
					fetched.add(hashmap);
				}
				// Server rows reach listDefineDataGet on the UI thread; the shown list is rebuilt
				// at once only while the custom panel is open, otherwise when onClick next opens
				// it with message 10.
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						listDefineDataGet.clear();
						listDefineDataGet.addAll(fetched);
						if (listView.getAdapter() == labelDefineAdapter) {
							myHandler.sendEmptyMessage(10);
						}
					}
				});
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();
			myHandler.sendEmptyMessage(1);
		}
	};
	private Runnable runnable_adress = new Runnable() {
		@Override
		public void run() {
			try {
				// Requests POI data every 5 seconds until onReceivePoi sets hasPio. That happens
				// on both success and failure, so the loop ends after the first callback, with no
				// request after it.
				while (!hasPio) {
					Thread.sleep(5000);
					if (!hasPio)
						mLocationClient.requestPoi();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Dispatches by view id. Each category id opens the panel for its type while fewer than five
	 * labels exist, else shows the limit toast; 10002 closes the panel, 10003 refreshes the
	 * current type, and the action bar ids leave the screen with or without a result.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 9999:
			// Opening a panel removes the overlay and its buttons, hides the hint text and blocks
			// picture clicks; the message fills the list for the type.
			if (label_view_list.size() < 5) {
				type = 3;
				root_view.addView(label_view, param);
				label_view.startAnimation(animation_move);
				label_list_edt.setHint(getResources().getString(R.string.label_define_brand));
				isShowLabel = false;
				my_lay.removeView(viewB);
				my_lay.removeView(label_brand_add);
				my_lay.removeView(label_location_add);
				my_lay.removeView(label_define_add);
				info_text.setVisibility(View.GONE);
				myHandler.sendEmptyMessage(10);
				my_image.setClickable(false);
			} else {
				myHandler.sendEmptyMessage(8);
			}
			break;
		case 10000:
			if (label_view_list.size() < 5) {
				type = 1;
				root_view.addView(label_view, param);
				label_view.startAnimation(animation_move);
				label_list_edt.setHint(getResources().getString(R.string.label_search_brand));
				isShowLabel = false;
				my_lay.removeView(viewB);
				my_lay.removeView(label_brand_add);
				my_lay.removeView(label_location_add);
				my_lay.removeView(label_define_add);
				info_text.setVisibility(View.GONE);
				myHandler.sendEmptyMessage(2);
				my_image.setClickable(false);
			} else {
				myHandler.sendEmptyMessage(8);
			}
			break;
		case 10001:
			if (label_view_list.size() < 5) {
				type = 2;
				root_view.addView(label_view, param);
				label_view.startAnimation(animation_move);
				isShowLabel = false;
				label_list_edt.setHint(getResources().getString(R.string.label_search_address));
				my_lay.removeView(viewB);
				my_lay.removeView(label_brand_add);
				my_lay.removeView(label_location_add);
				my_lay.removeView(label_define_add);
				info_text.setVisibility(View.GONE);
				myHandler.sendEmptyMessage(6);
				my_image.setClickable(false);
				// Asks for POIs now and starts the polling thread, which repeats the request every
				// 5 seconds until a callback arrives.
				mLocationClient.requestPoi();
				new Thread(runnable_adress).start();
			} else {
				myHandler.sendEmptyMessage(8);
			}
			break;
		case 10002:// 返回
			label_view.startAnimation(animation_move_reverse);
			// 200 ms matches the slide-out duration set in init.
			myHandler.sendEmptyMessageDelayed(4, 200);
			break;
		case 10003:// 刷新
			// Refreshing brands clears listData before the fetch. The fetch thread refills it on
			// the UI thread and persists it again on success.
			if (type == 1) {
				listData.clear();
				if (labelAdapter != null)
					labelAdapter.notifyDataSetChanged();
				new Thread(runnable).start();
			} else if (type == 2) {
				// hasPio is reset so the new polling thread keeps requesting; message 6 reloads
				// the stored rows with a fresh loading row.
				hasPio = false;
				myHandler.sendEmptyMessage(6);
				mLocationClient.requestPoi();
				new Thread(runnable_adress).start();
			} else {
				new Thread(runnable_define).start();
			}
			break;
		case R.actionbar.home:
			finish();
			break;
		case R.actionbar.menuBut:
			// Packs each label: x and y are its left and top offsets from the picture divided by
			// the picture's width and height, so left 270 with the picture at left 0 and 1080 px
			// wide gives x 0.25. A left-pointing label maps to layout type 0, any other to 1.
			labelList = new ArrayList<SnapLabelPosition>();
			for (int i = 0; i < label_view_list.size(); i++) {
				View label = label_view_list.get(i);
				String name = (String) label.getTag(R.id.labelName);
				long id = (Long) label.getTag(R.id.labelId);
				int type = (Integer) label.getTag(R.id.labelType);
				Boolean isLeft = (Boolean) label.getTag(R.id.labelDirection);
				double x = ((double) (label.getLeft() - my_image.getLeft())) / ((double) (my_image.getWidth()));
				double y = ((double) (label.getTop() - my_image.getTop())) / ((double) (my_image.getHeight()));
				SnapLabelPosition snapLabelPosition = new SnapLabelPosition();
				snapLabelPosition.setLabelid(id);
				snapLabelPosition.setLabelname(name);
				snapLabelPosition.setLabeltype(type);
				snapLabelPosition.setX(x);
				snapLabelPosition.setY(y);
				if (isLeft) {
					snapLabelPosition.setLayouttype(0);
				} else {
					snapLabelPosition.setLayouttype(1);
				}
				labelList.add(snapLabelPosition);
			}
			Intent intent = new Intent();
			if (labelList != null) {
				intent.putExtra("labelList", labelList);// 把列表传回去
			}
			// The list goes back under "labelList", the same extra name onCreate reads.
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.label.my_image:
			// The first click shows the dimmed overlay and three buttons at 16, 43 and 70 percent
			// of the screen width and 35 percent of its height, so x 172, 464 and 756 on a 1080 px
			// wide screen; the next click removes them.
			if (!isShowLabel) {
				isShowLabel = true;
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.app_introduction);
				animation.setFillAfter(true);
				animation.setRepeatCount(0);
				animation.setDuration(400);
				RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				param1.setMargins((int) (0.16 * ConstantValue.screenWidth), (int) (0.35 * ConstantValue.screenHeight),
						0, 0);
				RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				param2.setMargins((int) (0.43 * ConstantValue.screenWidth), (int) (0.35 * ConstantValue.screenHeight),
						0, 0);
				RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				param3.setMargins((int) (0.7 * ConstantValue.screenWidth), (int) (0.35 * ConstantValue.screenHeight), 0,
						0);
				RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				my_lay.addView(viewB, param4);
				my_lay.addView(label_define_add, param1);
				my_lay.addView(label_brand_add, param2);
				my_lay.addView(label_location_add, param3);
				label_define_add.startAnimation(animation);
				label_brand_add.startAnimation(animation);
				label_location_add.startAnimation(animation);
				info_text.setText(R.string.label_click_string_2);
			} else {
				isShowLabel = false;
				my_lay.removeView(viewB);
				my_lay.removeView(label_brand_add);
				my_lay.removeView(label_location_add);
				my_lay.removeView(label_define_add);
				info_text.setText(R.string.label_click_string);
			}
			break;
		}
	}

	/**
	 * While the panel is attached to root_view, back closes it with the slide-out instead of
	 * leaving the screen.
	 */
	@Override
	public void onBackPressed() {
		for (int i = 0; i < root_view.getChildCount(); i++) {
			if (root_view.getChildAt(i) == label_view) {
				label_view.startAnimation(animation_move_reverse);
				myHandler.sendEmptyMessageDelayed(4, 200);
				return;
			}
		}
		super.onBackPressed();
	}

	/**
	 * 获取图片
	 */
	class DownloadAsync extends AsyncTask<Uri, Void, Bitmap> implements DialogInterface.OnCancelListener {
		/**
		 * Loading dialog; cancelling it cancels the task through onCancel.
		 */
		ProgressDialog mProgress;
		private Uri mUri;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = new ProgressDialog(LabelSetActivity.this);
			mProgress.setIndeterminate(true);
			mProgress.setCancelable(true);
			mProgress.setMessage("Loading image...");
			mProgress.setOnCancelListener(this);
			mProgress.show();
		}

		/**
		 * Decodes the picture with the screen size as bounds; a null result is reported by a toast
		 * in onPostExecute.
		 */
		@Override
		protected Bitmap doInBackground(Uri... params) {
			mUri = params[0];
			ImageSizes sizes = new ImageSizes();
			return DecodeUtils.decode(LabelSetActivity.this, mUri, ConstantValue.screenWidth,
					ConstantValue.screenHeight, sizes);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Dismisses only while the dialog still has a window.
			if (mProgress.getWindow() != null) {
				mProgress.dismiss();
			}
			if (result != null) {
				// 如果图片宽小于屏幕宽
				float width = result.getWidth();
				float height = result.getHeight();
				// Narrower bitmaps are scaled up to the screen width, keeping the aspect ratio:
				// 720 x 960 on a 1080 px screen becomes 1080 x 1440. Bitmaps at least as wide are
				// shown as decoded.
				if (ConstantValue.screenWidth > width) {
					int newheight = (int) (((float) ConstantValue.screenWidth / width) * height);
					result = ImageUtil.zoomImage(result, ConstantValue.screenWidth, newheight);
				}
				my_image.setImageBitmap(result);
			} else {
				Toast.makeText(LabelSetActivity.this, "Failed to load image " + mUri, Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * cancel(true) may interrupt the decoding thread, and onCancelled then runs instead of
		 * onPostExecute.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/*****
	 * 获取附近地标的监听器
	 **********/
	public class MyLocationListener implements BDLocationListener {

		/**
		 * Location fixes are ignored; only POI results are used.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
		}

		/**
		 * POI data is parsed only when listAddressData has rows, namely the loading row from
		 * message 6, and the POI string is present; otherwise message 9 shows the failure toast.
		 */
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			if (listAddressData.size() > 0 && poiLocation != null && poiLocation.getPoi() != null) {
				hasPio = true;
				System.out.println("----poi=" + poiLocation.getPoi());
				parseJsonMulti(poiLocation.getPoi());
			} else {
				hasPio = true;
				myHandler.sendEmptyMessage(9);
			}
		}

	}
}
