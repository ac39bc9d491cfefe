/*
 * Activity sized as a centered dialog that lists downloadable content packs of one kind (effects,
 * frames or stickers), downloads them, and switches installed packs between shown and hidden. On
 * creation a LoadingDialog runs getListData, which reads the remote manifest, fetches each enabled
 * pack's description, checks any local copy (deleting incomplete files and database rows), and
 * fills downlist; showdata then binds it to DownLoadAdapter. Row buttons find their pack through
 * the CdsContentParser stored as the tag of the row's tv_content_url view, and DownloadTask
 * creates or reuses a Downloader that reports back through mHandler with message codes 0, 1, 2, 4
 * and 5. The static maps downloaders, ProgressBars and Positions, keyed by base URL plus content
 * URL, are shared by mHandler, the adapter and the download code, and outlive any single activity
 * instance. When a download finishes or a pack is shown or hidden, message 1 goes to the sticker
 * or border handler taken from the application object.
 */
package com.aviary.android.feather.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.cds.json.CdsContentParser;
import com.aviary.android.feather.cds.json.CdsManifestParser;
import com.aviary.android.feather.common.utils.IOUtils;
import com.aviary.android.feather.effects.BordersPanel;
import com.aviary.android.feather.effects.StickersPanel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.AssertionFailedError;

import la.mika.android.AppApplication;
import la.mika.android.R;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogDownload extends Activity implements PopupWindow.OnDismissListener {
	private List<String> dellist = new ArrayList<String>(); // 删除列表
	private List<String> enablelist = new ArrayList<String>(); // 更新列表
	/**
	 * Once getView has run, this reference points at the adapter's own reversed copy, so its order
	 * matches what is on screen and mHandler can index it with the adapter positions stored in
	 * Positions.
	 */
	private ArrayList<downdata> downlist = new ArrayList<downdata>(); // 拼接下载列表
	/**
	 * Pack kind from the intent extra "type"; "stickers" routes notifications to stickerhandler,
	 * and every other value routes them to borderhandler.
	 */
	private String type = "";
	private StickersPanel.StickerHandler stickerhandler = null;
	private BordersPanel.BorderHandler borderhandler = null;
	private AppApplication myAPP = null;
	
	/**
	 * Caches consulted by getBitmap: memory first, then files, before going to the network.
	 */
	private ImageMemoryCache imcache;
	private ImageFileCache ifcache;
	
	/**
	 * Preview bitmaps for the open popup; filled by previewsItem on a worker thread and bound to
	 * the grid when previewHandler gets message 0.
	 */
	private List<Bitmap> previewlist = new ArrayList<Bitmap>();
	private PopupWindow m_pwSelectors;
	private GridView m_gvGridView;
	private RelativeLayout popuplayout;
	private ProgressDialog previewDialog;
	private TextView titletv;
	private LinearLayout titlelay;
	private Display d;
	/**
	 * Display size in pixels captured in onCreate; it sizes the window and decides whether the
	 * preview popup opens above or below its button.
	 */
	private int height;
	private int width;
	
	
	
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		WindowManager m = getWindowManager();
		d = m.getDefaultDisplay();
		
		imcache = new ImageMemoryCache(this);
		ifcache = new ImageFileCache();
		type = this.getIntent().getStringExtra("type");
		myAPP = (AppApplication) getApplication();
		width = d.getWidth();
		height = d.getHeight();
		
		setContentView(R.layout.dialog_download);
		
		titletv = (TextView) findViewById(R.id.downloadname);
		titlelay = (LinearLayout) findViewById(R.id.titlelay);
		
		// Only the handler matching the pack kind is fetched; frames and effects share the border
		// handler.
		if(type.equals("effects"))	{
			titletv.setText("蜜咖特效下载");
			borderhandler = myAPP.getBorderHandler();
		}
		else if(type.equals("frames")) {
			titletv.setText("蜜咖相框下载");
			borderhandler = myAPP.getBorderHandler();
		}
		else if(type.equals("stickers")) {
			titletv.setText("蜜咖装饰下载");
			stickerhandler = myAPP.getHandler();
		}
	
		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();  
		// The window takes 90% of the display width and 70% of its height, e.g. a 720x1280 display
		// gives a 648x896 window.
		lp.width = (int)(width * 0.9); //设置宽度 
		lp.height = (int)(height * 0.7);
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.downlad_popup, null);
		
		popuplayout = (RelativeLayout) view.findViewById(R.id.popupLayout);
		
		m_gvGridView = (GridView) view.findViewById(R.id.popupLayout_gv);
		
		// The popup is built once here and reused by every imgpreviewPop call; only its
		// background, padding and position change per call.
		m_pwSelectors = new PopupWindow(popuplayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		m_pwSelectors.setBackgroundDrawable(new BitmapDrawable());
		m_pwSelectors.setFocusable(true);
		m_pwSelectors.setOnDismissListener(this);
	
		// The list is filled asynchronously through loadingDialogExecute, so downlist is still
		// empty when onCreate returns.
		loading();	
	}		
	
	
	/**
	 * Detaches the URL's progress bar from its LinearLayout parent and drops it from the map, then
	 * pauses and unregisters that URL's downloader; nothing happens when no bar is registered for
	 * the URL.
	 */
	public void cleardownload(String url) {
		ProgressBar pb = ProgressBars.get(url);
		if(pb != null) {
			LinearLayout nullView = (LinearLayout) pb.getParent();
			nullView.removeView(pb);
			ProgressBars.remove(url);
			downloaders.get(url).pause();
			downloaders.remove(url);
		}
	}

	/**
	 * Live Downloader per full content URL; DownloadTask adds entries, and the failure and
	 * completion branches of mHandler and cleardownload remove them.
	 */
	public static  Map<String, Downloader> downloaders = new HashMap<String, Downloader>();
	/**
	 * Progress bar of the most recently rendered row for each URL; getView overwrites it on every
	 * render, and each mHandler branch only touches the row while a bar is registered.
	 */
	public static Map<String,ProgressBar> ProgressBars = new HashMap<String, ProgressBar>();
	/**
	 * Adapter position of each URL's row, used as the index into downlist.
	 */
	public static Map<String,Integer> Positions = new HashMap<String,Integer>();
	/**
	 * Assets base URL from the last manifest parsed; prefixed to content, icon and preview paths.
	 */
	public static String baseUrl = "";
	private ListView list;
	private DownLoadAdapter adapter;
	
	/**
	 * Created as a field, so it is bound to the thread that builds the activity; each branch finds
	 * the row through the URL in msg.obj and also updates the downdata entry so a redrawn row
	 * keeps the same state.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String url = (String) msg.obj;
				int length = msg.arg1;
				Bundle data = msg.getData();
				int completesize = data.getInt("completesize");
				int filesize = data.getInt("filesize");
				ProgressBar bar = ProgressBars.get(url); 
				int pos = Positions.get(url);
				
				if(bar != null) {
					downdata dd = downlist.get(pos);
					Button btndownload = dd.btn;
					ProgressBar bardownload = dd.probar;
					bardownload.setVisibility(View.VISIBLE);
					// The bar ends at completesize plus length, capped at filesize: with filesize
					// 1000, completesize 900 and length 100 it reaches 1000, equal to max, so the
					// row switches to the unzip label, step 3, and the bar is hidden.
					bardownload.setMax(filesize);
					bardownload.setProgress(completesize);
					bardownload.incrementProgressBy(length);
					btndownload.setEnabled(false);
					btndownload.setText("正在下载");
					/*长度一致 正在解压*/
					if (bar.getProgress() == bar.getMax()) {
						btndownload.setText("解压数据");
						dd.step = 3;
						dd.visible = 0;
						downlist.set(pos, dd);
						bardownload.setVisibility(View.GONE);
					}
				}
		
			}else if (msg.what == 2) { //开始下载
				String url = (String) msg.obj;
				ProgressBar bar = ProgressBars.get(url); 
				int pos = Positions.get(url);
				if(bar != null) {
					downdata dd = downlist.get(pos);
					Button btndownload = dd.btn;
					btndownload.setText("正在下载");
					// Step 2 with visible 0 makes getView draw a disabled "downloading" button if
					// the row is redrawn before the next message.
					dd.step = 2;
					dd.visible = 0;
					downlist.set(pos, dd);
				}
			} else if (msg.what == 0) { //下载失败
				String url = (String) msg.obj;
				ProgressBar bar = ProgressBars.get(url); 
				int pos = Positions.get(url);
				if(bar != null) {
					// 进度条留在表中，"重新下载"时还要用
					downloaders.get(url).delete(url);
					downloaders.get(url).reset();
					downloaders.remove(url);
					downdata dd = downlist.get(pos);
					
					ProgressBar pdb = dd.probar;
					pdb.setVisibility(View.GONE);
					Toast.makeText(DialogDownload.this, "["+dd.displayname+"] 下载失败，请重新下载!",
		                    Toast.LENGTH_SHORT).show();
					Button btndownload = dd.btn;
					btndownload.setText("重新下载");
					btndownload.setEnabled(true);
				}
			} else if (msg.what == 4) { //解压进度
				String  url = (String) msg.obj;
				Bundle data = msg.getData();
				// Percent of unzipping reported by the downloader, shown in the button label.
				int percent = data.getInt("PERCENT");
				ProgressBar bar = ProgressBars.get(url); 
				int pos = Positions.get(url);
				if(bar != null) {
					downdata dd = downlist.get(pos);
					Button btndownload = dd.btn;
					btndownload.setText("解压数据"+percent+"%");
					dd.step = 3;
					dd.visible = 0;
					downlist.set(pos, dd);
				}
			} else if (msg.what == 5) { //下载完成
				String  url = (String) msg.obj;
				Bundle data = msg.getData();
				long packid = data.getLong("packId");
				ProgressBar bar = ProgressBars.get(url); 
				int pos = Positions.get(url);
				if(bar != null) {
					// The finished URL leaves both shared maps, so later messages or refreshes for
					// it no longer reach this row's widgets.
					ProgressBars.remove(url);
					downloaders.get(url).delete(url);
					downloaders.get(url).reset();
					downloaders.remove(url);
					downdata dd = downlist.get(pos);
					
					ProgressBar pdb = dd.probar;
					pdb.setVisibility(View.GONE);
					Toast.makeText(DialogDownload.this, "["+dd.displayname+"] 下载完成!",
		                    Toast.LENGTH_SHORT).show();
					
					Button btndownload = dd.btn;
					btndownload.setText("下载完成");
					btndownload.setVisibility(View.GONE);
					// Visible 1 with the pack id lets getView show the hide/show button, whose
					// label depends on whether items_table has rows for that id; refresh redraws
					// all rows from downlist.
					dd.visible = 1;
					dd.packid = String.valueOf(packid);
					downlist.set(pos, dd);
					adapter.refresh(downlist);
					// Tells the editing panel to reload its packs now that new content is
					// installed.
					if(type.equals("stickers"))
						stickerhandler.sendEmptyMessage(1);
					else
						borderhandler.sendEmptyMessage(1);
				}		
			} 
		}
	};
	
	/**
	 * execute builds downlist through getListData and returns false with the exception message as
	 * error info when it throws; executeSuccess binds the list, and a failure leaves the screen
	 * without rows.
	 */
	LoadingDialogExecute loadingDialogExecute = new LoadingDialogExecute() {

        @Override
        public void executeSuccess() {
            showdata();
        }
        @Override
        public void executeFailure() {
            
        }

        @Override
        public boolean execute() {
            boolean mResult = false;
            try {
                getListData();
                mResult = true;
            } catch (Exception e) {
            	e.printStackTrace();
                setErrorInfo("出现错误\n"+e.getMessage());
            }
            return mResult;
        }
    };
	
	/**
	 * 显示
	 */
	private void showdata() {
		// With no entries no adapter is created, so the list view stays empty.
		if(downlist.size() > 0) {
			list = (ListView) this.findViewById(R.id.listview);
			adapter = new DownLoadAdapter(this, downlist);
			list.setAdapter(adapter);
		}
		
	}
	
	/**
	 * The loading dialog drives the loadingDialogExecute callbacks.
	 */
	private void loading() {
		LoadingDialog loadingDialog = new LoadingDialog(DialogDownload.this, loadingDialogExecute);
        loadingDialog.start();
	}
	
	/**
	 * Binds downdata entries to rows holding an icon, name, start button, hide/show button and
	 * progress bar, and records each row's widgets back into its entry.
	 */
	public class DownLoadAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<downdata> data;
		private LayoutInflater mInflater;
		private View.OnClickListener click;

		public DownLoadAdapter(Context context,
				ArrayList<downdata> data) {

			this.context = context;
			this.mInflater = LayoutInflater.from(this.context);

			this.data = new ArrayList<downdata>();
			// Entries are copied in reverse, so the pack added last shows first: entries A, B, C
			// appear as C, B, A.
			for (int i = data.size() - 1; i >= 0; i--) {
				downdata dd = data.get(i);
				this.data.add(dd);
			}
		}

		/**
		 * Takes the given list as is, without reversing; mHandler passes downlist, which getView
		 * has already pointed at this adapter's list, so the order stays the same.
		 */
		public void refresh(ArrayList<downdata> data) {

			this.data = data;
			this.notifyDataSetChanged();
		}

		public void setOnclick(View.OnClickListener click) {

			this.click = click;
		}

		@Override
		public int getCount() {

			return data.size();
		}

		@Override
		public Object getItem(int position) {

			return data.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			 
			final downdata bean = data.get(position);

			// A new row is inflated on every call without reusing convertView, so each render
			// produces fresh widgets that are then registered in ProgressBars and on the entry.
			View view = mInflater.inflate(R.layout.download_list, null);
			ViewHolder holder = new ViewHolder();
			holder.imageview = (ImageView) view.findViewById(R.id.img_download);
			holder.resouceName = (TextView) view.findViewById(R.id.tv_resouce_name);
			holder.contenturl = (TextView) view.findViewById(R.id.tv_content_url);
			holder.startDownload = (Button) view.findViewById(R.id.btn_start);
			holder.pauseDownload = (Button) view.findViewById(R.id.btn_pause);
			holder.probar = (ProgressBar) view.findViewById(R.id.probar);
			view.setTag(holder);

			// startDownload, pauseDownload, imgpreviewPop and DownloadTask find the pack for a
			// tapped button through this tag, by looking up tv_content_url in the button's parent.
			holder.contenturl.setTag(bean.parser);
			holder.imageview.setImageBitmap(bean.iconview);
			holder.resouceName.setText(bean.displayname);
			
			// Same key form that DownloadTask and mHandler use, so progress messages reach this
			// row.
			String url = bean.baseUrl + bean.contenturl;
			ProgressBars.put(url, holder.probar); //进度条赋值
			Positions.put(url, position);
			// An installed pack hides the start button and shows the hide/show button, labelled
			// "hide" when items_table already holds rows for its pack id and "show" otherwise.
			if(bean.visible == 1) {
				holder.startDownload.setText("已下载");
				holder.startDownload.setEnabled(false);
				holder.startDownload.setVisibility(View.GONE);
				holder.pauseDownload.setVisibility(View.VISIBLE);
				Cursor cursor = null;
				try{
					cursor = bean.db.query("items_table", null, "item_packId=?", new String[] {bean.packid}, null, null, null, null);
					if (cursor != null && cursor.getCount() > 0) { // 库里已存在，隐藏装饰
						holder.pauseDownload.setText("隐藏");
						holder.pauseDownload.setTag("hide");
					} else {
						holder.pauseDownload.setText("显示");	
						holder.pauseDownload.setTag("show");
					}
				}catch(Exception ex) {
					Log.i("DialogDownload","cursor : "+ex.getMessage());
				}finally {
					IOUtils.closeSilently(cursor);
				}			
			} else if(bean.visible == 2) { //自动开始下载
				// Simulates a tap on the start button for an entry that parserContent_check marked
				// as interrupted; once a DownloadTask runs for it, onPreExecute sets visible to 0
				// so later renders do not tap again.
				holder.startDownload.performClick();
			} else if(bean.visible == 0) { // 正在下载	
				if(bean.step == 1)
					holder.startDownload.setText("数据校验中");
				else if(bean.step == 2)
					holder.startDownload.setText("正在下载");
				else if(bean.step == 3)
					holder.startDownload.setText("解压数据");
				holder.startDownload.setEnabled(false);
			}
			// The entry keeps this render's button and bar, and downlist is pointed at the
			// adapter's list, so mHandler's downlist.get(pos) with adapter positions reaches the
			// widgets now on screen.
			bean.btn = holder.startDownload;
			bean.probar = holder.probar;
			data.set(position, bean);
			downlist = data;
			return view;
		}
	
		private class ViewHolder {
			public ImageView imageview;
			public TextView resouceName, contenturl;
			public Button startDownload, pauseDownload;
			public ProgressBar probar;
		}
	
		public View.OnClickListener getClick() {
			return click;
		}
	
		public void setClick(View.OnClickListener click) {
	
			this.click = click;
		}
	}
	
	
	/**
	 * Looks in the memory cache, then the file cache, then downloads; a file hit is promoted to
	 * memory, and a download is saved to file, read back and added to memory. Returns null when
	 * all three fail, and the caller then falls back to a bundled drawable.
	 */
	public Bitmap getBitmap(String path) {		
		Bitmap bitmap = imcache.getBitmapFromCache(path);
		if (bitmap == null) {
			bitmap = ifcache.getImage(path);
			if (bitmap == null) {
				InputStream is = ImageGetFormHttp.getStream(path);
				if (is != null) {
					ifcache.saveBitmap(is, path);
					bitmap = ifcache.getImage(path);
					imcache.addBitmapToCache(path, bitmap);
				}
			} else {
				imcache.addBitmapToCache(path, bitmap);
			}
		}

		return bitmap;
	}

	/**
	 * Only the first back event closes the activity; key repeats fall through to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			DialogDownload.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Any touch-down that reaches the activity, meaning no view inside the window consumed it,
	 * closes the activity.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.finish();
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Runs inside loadingDialogExecute.execute and fills downlist with one entry per enabled pack
	 * of the current type whose description parses.
	 */
	public void getListData() {
		
		SQLiteDatabase db = DownloadDatabaseHelper.getInstance(DialogDownload.this).getWritableDatabase();
		// Identifiers of packs recorded in packs_table; only remote packs that match one of them
		// get their local files checked.
		String[] stridentifier = getPack_identifier(db);
		
		JSONObject jobject;
		try {
			String burl = "http://assets.example/packs/manifest.txt";
			String newcontent = readNewContent(burl);		
			// Fills baseUrl and enablelist, which the loop below walks.
			readmanifest(newcontent, type);
			if(enablelist != null && enablelist.size() > 0) {
				String[] strident = new String[enablelist.size()];
				for(int k=0;k<enablelist.size();k++) {
					strident[k] = enablelist.get(k);
					String url = "http://assets.example/packs/"+strident[k]+"/pack.txt";
					System.out.println();
					newcontent = readNewContent(url);
					
					
					// An empty string means readNewContent failed to read, so that pack is
					// skipped.
					if(newcontent != null && !newcontent.equals("")) {
						jobject = new JSONObject(newcontent);
						parserContent_check(db, jobject, stridentifier);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// JSON errors and the unchecked error from readmanifest end here and are rethrown, so
			// loadingDialogExecute reports them as the error info.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 解析pack内容并校验本地资源，加入下载列表
	 * 
	 * @param jsonObject
	 * @param strident
	 */
	private void parserContent_check(SQLiteDatabase db, JSONObject jsonObject, String[] strident) {
		// boolcheck turns true only when a matching installed pack passes check_pack_content;
		// booldownload turns false when a download for this pack was already under way.
		boolean boolcheck = false;
		boolean booldownload = true;
		CdsContentParser parser = new CdsContentParser();
		try {
			int status = parser.parse(jsonObject);
			// A nonzero parse status aborts this pack only: the AssertionFailedError is caught
			// below and nothing is added to downlist.
			if (status != 0) {
				throw new AssertionFailedError(parser.getStatus());
			}
			String identifier = parser.getIdentifier();		
			String packid = DownloadDatabaseHelper.get_packid(db, identifier);
			// Identifiers are compared ignoring case; the loop stops at the first installed match
			// that passes, and a match that fails has already had its files and rows removed.
			for (int i = 0; i < strident.length; i++) {
				if (strident[i].equalsIgnoreCase(identifier)) {
					boolcheck = check_pack_content(db, strident[i], parser);
					if(boolcheck) {
						Log.i("DialogDownload",identifier+" break");
						break;
					}
				}
			}
			String iconurl = parser.getIconURL();
			String displayname = parser.getDisplayName();
			String contenturl =  parser.getContentURL();
			String urlstr = baseUrl + contenturl;
			// A URL with saved progress in ProgressDao while downloaders holds entries counts as
			// an interrupted download: its old bar and downloader are cleared and the entry is set
			// to resume by itself.
			if (downloaders != null && downloaders.size() > 0) { // 防止重新刷新时重复下载
				if(ProgressDao.getInstance(this).getInfos(urlstr).size() > 0) {
					cleardownload(urlstr);
					Log.i("DialogDownload",displayname+" download pause");
					booldownload = false;
				}
			}
			
			
			downdata dd = new downdata(); 
			// The icon is fetched here, on the loading path, so every row has its bitmap before
			// the list is shown.
			Bitmap icon = getBitmap(baseUrl + iconurl);
			if(icon == null)
				icon = BitmapFactory.decodeResource(getResources(), com.aviary.android.feather.R.drawable.aviary_frame_item_getmore);
			dd.iconview = icon;
			dd.iconurl = iconurl;						
			dd.contenturl = contenturl;
			dd.displayname = displayname;
			dd.baseUrl = baseUrl;
			
			// Resulting states: installed and complete gives 1, an interrupted download gives 2
			// even when the files are complete, and anything else keeps -1 (not started).
			if(boolcheck && booldownload) 
				dd.visible = 1;
			else if(!booldownload)
				dd.visible = 2;
			dd.parser = parser;
			dd.packid = packid;				
			dd.db = db;
			downlist.add(dd);
		} catch (AssertionFailedError e1) {
			e1.printStackTrace();
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * 检查items file是否全存在，不完整则删除资源及表记录
	 * 
	 * @param db
	 * @param identifier
	 */	
	private boolean check_pack_content(SQLiteDatabase db, String identifier, CdsContentParser parser) {
		// Starts true, so a pack whose parser lists no items counts as complete and nothing is
		// deleted.
		boolean boolcheck = true;
		int count;
		String packid = DownloadDatabaseHelper.get_packid(db, identifier);
		List<CdsContentParser.ContentItem> items = parser.getItems();
		if (items != null && items.size() > 0) {
			try {				
				count = items.size();		
				Log.i("DialogDownload","check count : "+count);		
				String iconPath = this.getFilesDir()+"/"+getPackIconPath(identifier);		
				Log.i("DialogDownload","iconPath : "+iconPath);
				File iconfile = new File(iconPath);
				// The icon folder must exist and hold exactly one file; zero or several files mark
				// the pack incomplete.
				if (iconfile.isDirectory()) {
					File[] fileArray = iconfile.listFiles();
					int filesnum = fileArray.length; 
					Log.i("DialogDownload","iconfile num : "+filesnum);
					if(filesnum != 1)
						boolcheck = false;
				} else {
					boolcheck = false;
				}
				String contentpath = this.getFilesDir()+"/"+getPackItemsContentPath(identifier);
				Log.i("DialogDownload","contentpath : "+contentpath);
				// Files expected per item: 4 when the identifier contains "frame", 2 when it
				// contains "sticker", otherwise 1, and then the content folder is not checked at
				// all.
				int num = 1;
				if(identifier.indexOf("frame") != -1)
					num = 4;
				else if(identifier.indexOf("sticker") != -1)
					num = 2;
				if(num != 1) {
					File contentfile = new File(contentpath);
					if (contentfile.isDirectory()) {
						File[] fileArray = contentfile.listFiles();
						// One file is left out of the count before dividing: a frame pack with 5
						// items passes with 21 files, since (21 - 1) / 4 = 5, and integer division
						// also lets 22 to 24 files pass.
						int filesnum = (fileArray.length-1)/num;
						Log.i("DialogDownload","contentfile num : "+filesnum);
						if(count != filesnum) // 相框4张图 装饰2张图
							boolcheck = false;
					} else {
						boolcheck = false;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if(!boolcheck){ // 不完整则删除资源及表记录
			// The folder is removed only when its canonical path lies below the cdsv2 root, so an
			// identifier such as "../x" cannot reach files outside it.
			String path = getFilesDir().getPath()+"/cdsv2/"+identifier;
			Log.i("DialogDownload","delpath : "+path);
			if (isInsidePackRoot(new File(path))) {
				delFolder(path);
			}
			// packid was looked up before the packs_table row is removed, so the content and item
			// rows can still be matched by it.
			db.delete("packs_table", "pack_identifier=?", new String[] { identifier });
			db.delete("content_table", "content_packId=?", new String[] { String.valueOf(packid) });
			db.delete("items_table", "item_packId=?", new String[] { String.valueOf(packid) });
		}
		return boolcheck;
	}


	/**
	 * 指定packIdentifier的preview存放路径
	 * 
	 * @param packIdentifier
	 * @return
	 */
	private String getPackItemsPreviewPath(final String packIdentifier) {
		return getPackRootContent(packIdentifier) + "/previews";
	}

	/**
	 * 指定packIdentifier的item_content存放路径
	 * 
	 * @param packIdentifier
	 * @return
	 */
	private String getPackItemsContentPath(final String packIdentifier) {
		return getPackRootContent(packIdentifier) + "/pack_content";
	}

	/**
	 * 指定packIdentifier的icon存放路径
	 * 
	 * @param packIdentifier
	 * @return
	 */
	private String getPackIconPath(final String packIdentifier) {
		return getPackRootContent(packIdentifier) + "/icon";
	}

	/**
	 * 指定identifier的根目录
	 * 
	 * @param identifier
	 * @return
	 */
	private String getPackRootContent(final String identifier) {
		// Paths are relative to getFilesDir(): identifier X yields cdsv2/X, with icon,
		// pack_content and previews folders below it.
		return "cdsv2/" + identifier;
	}

	/**
	 * 判断路径是否位于cdsv2目录之下
	 * 
	 * @param file
	 * @return
	 */
	private boolean isInsidePackRoot(File file) {
		try {
			// The trailing separator means the cdsv2 root itself and siblings such as cdsv2other
			// do not match; resolving canonical paths first folds any ".." segments, and an
			// IOException counts as outside.
			String base = new File(getFilesDir(), "cdsv2").getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns the pack_identifier value of every packs_table row, or null when the query fails or
	 * the database is read-only.
	 */
	public String[] getPack_identifier(SQLiteDatabase db) {
		String[] stridentifier = null;
		try{				
			Cursor cursor = db.query("packs_table", null, null, null, null, null, null, null);
			
			if (cursor != null) {
				try {
					// Sized to the row count; each row contributes one value from the column whose
					// name equals pack_identifier ignoring case.
					stridentifier = new String[cursor.getCount()];
					int count = 0;
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String[] cname = cursor.getColumnNames();
						for(int i=0;i<cname.length;i++) {
							int index = cursor.getColumnIndex(cname[i]);
							if(cname[i].equalsIgnoreCase("pack_identifier")) {
								stridentifier[count] = cursor.getString(index);
								count++;
							}
						} 
				        cursor.moveToNext();
					}		
				} catch (Throwable e) {
					// Closes the cursor before rethrowing, since the close after the loop is
					// skipped on this path.
					IOUtils.closeSilently(cursor);
					throw e;
				}
			}
			IOUtils.closeSilently(cursor);
			
			if (db.isReadOnly()) {
				Log.w("dialogdownload", "Failed to load default content because db is readOnly.");
				stridentifier = null;
			}
			
		}catch (Exception ex) {
			ex.printStackTrace();
			stridentifier = null;
		}
		return stridentifier;
	}
	

	/**
	 * Appends to dellist and enablelist without clearing them and replaces the static baseUrl. A
	 * nonzero parser status throws IllegalStateException, which is not caught here, while
	 * malformed JSON, including an empty string, is only logged and leaves the lists unchanged.
	 */
	public void readmanifest(String mfstr, String type) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(mfstr);
			CdsManifestParser cmp = new CdsManifestParser();
			int status = cmp.parse(jsonObject);
			
			if (status != 0) {
				throw new IllegalStateException(cmp.getStatus());
			}
			baseUrl = cmp.getAssetsBaseURL();
			List<CdsManifestParser.ManifestPackItem> deleteitemlist = cmp.getDeletedPacks();
			for(int j=0;j<deleteitemlist.size();j++){
				CdsManifestParser.ManifestPackItem ditem = deleteitemlist.get(j);
				dellist.add(ditem.getIdentifier());
			}
			
			// Only packs enabled for this kind are collected; a null list adds nothing.
			List<CdsManifestParser.ManifestPackItem> enabledmlist = cmp.getEnabledPacks(type);
			if(enabledmlist != null) {
				if(enabledmlist.size() > 0) {
					for(int j=0;j<enabledmlist.size();j++){
						CdsManifestParser.ManifestPackItem eitem = enabledmlist.get(j);
						enablelist.add(eitem.getIdentifier());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the whole response decoded as UTF-8, or an empty string when opening or reading
	 * fails; the stream is closed in both cases.
	 */
	public String readNewContent(String url) {
		String myString = "";
		InputStream is = null;
		try {
			is = ImageGetFormHttp.getStream(url);
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(100);
			int current = 0;
			// Bytes are appended one at a time into a buffer that grows from an initial capacity
			// of 100.
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			// 将缓冲区的数据转换为字符串
			myString = new String(baf.toByteArray(), "utf-8");
			return myString;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeSilently(is);
		}
		return myString;
	}

	
	/**
	 * Empties the folder recursively, then removes the folder itself; errors are only logged.
	 */
	public  static void delFolder(String folderPath) {
		 try {
			 delAllFile(folderPath); //删除完里面所有内容
			 String filePath = folderPath;
			 filePath = filePath.toString();
			 File myFilePath = new File(filePath);
			 myFilePath.delete(); //删除空文件夹
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Returns false when the path is missing or not a folder, and true only if at least one
	 * subfolder was found; plain files are deleted without affecting the result.
	 */
	public  static boolean delAllFile(String path) {
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				// Each subfolder is emptied first, because deleting a folder only succeeds once it
				// is empty.
				delAllFile(path+"/"+ tempList[i]);//先删除文件夹里面的文件
				delFolder(path+"/"+ tempList[i]);//再删除空文件夹
				flag = true;
			}
		}
		return flag;
	}
	
	public static class Utils {
		
		/**
		 * Copies in 1024-byte chunks until end of stream and closes both streams; on failure both
		 * are closed quietly and the error is rethrown unchecked.
		 */
		public static void CopyStream(InputStream is, OutputStream os) {
			try {
				final int buffer_size = 1024;
				byte[] bytes = new byte[buffer_size];
				while (true) {
					int count = is.read(bytes, 0, buffer_size);
					if (count == -1)
						break;
					os.write(bytes, 0, count);
				}
				is.close();
				os.close();
			} catch (Exception ex) {
				IOUtils.closeSilently(is);
				IOUtils.closeSilently(os);
				throw new RuntimeException(ex);
			}
		}
		
		/**
		 * Reads the stream to its end into memory, closes it and returns the collected bytes.
		 */
		public static byte[] readStream(InputStream inStream) throws Exception{  
			   ByteArrayOutputStream outSteam = new ByteArrayOutputStream();  
			   byte[] buffer = new byte[1024];  
			   int len = -1;  
			   while( (len = inStream.read(buffer)) != -1){  
			    outSteam.write(buffer, 0, len);  
			   }  
			   outSteam.close();  
			   inStream.close();  
			   return outSteam.toByteArray();  
		}
	}

	/**
	 * Takes the content URL, local file path and thread count; prepares or reuses the URL's
	 * Downloader in the background, then starts it on the main thread.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, ProgressInfo> {
		Downloader downloader = null;
		View v = null;
		String urlstr = null;
		CdsContentParser parser = null;
		public  DownloadTask(View v) {
			this.v = v;		
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background step: the button shows the verifying
			// state and is disabled so it cannot be tapped twice.
			Button btn_start = (Button) ((View) v.getParent()).findViewById(R.id.btn_start);
			btn_start.setText("数据校验中");
			btn_start.setEnabled(false);
			parser = (CdsContentParser) ((TextView) ((View) v.getParent()).findViewById(R.id.tv_content_url)).getTag();
			// The matching entry is marked visible 0, step 1, so a redraw keeps the verifying
			// label and an entry marked 2 is not tapped again.
			for (int i = 0; i < downlist.size(); i++) {
				downdata dd = downlist.get(i);
				String urls = dd.baseUrl + dd.contenturl;
				String url = baseUrl + parser.getContentURL();
				if (urls.equalsIgnoreCase(url)) {
					dd.visible = 0;
					dd.step = 1; //数据校验
					downlist.set(i, dd);
					break;
				}
			}
		}

		@Override
		protected ProgressInfo doInBackground(String... params) {
		
			urlstr = params[0];
			String localfile = params[1];	
			int threadcount = Integer.parseInt(params[2]);
			
			// Reusing the registered downloader keeps one Downloader per URL across taps and
			// across activity instances.
			downloader = downloaders.get(urlstr);
			if (downloader == null) {
				downloader = new Downloader(urlstr, localfile, threadcount, DialogDownload.this, mHandler, parser);
				downloaders.put(urlstr, downloader);
			}
			// When the shared downloader is already running, null makes onPostExecute do nothing,
			// so a second tap cannot start a parallel transfer.
			if (downloader.isdownloading()) {
				return null;
			}
			return downloader.getDownloaderInfors();
		}

		@Override
		protected void onPostExecute(ProgressInfo loadInfo) {
			// Only a fresh or idle downloader reaches this point: the bar is shown and the
			// transfer is started.
			if (loadInfo != null) {
				showProgress(loadInfo, urlstr, v);
				downloader.download();
			}
		}
	}
	
	/**
	 * One pack row: its icon, URLs, name and parser, its download state, and the widgets of the
	 * row last rendered for it.
	 */
	public class downdata {
		public Bitmap iconview;
		public String iconurl;
		public String contenturl;
		public String displayname;
		public String baseUrl;
		public CdsContentParser parser;
		public int visible = -1; //-1：未开始 0：正在下载 1：已下载 2：自动开始下载
		public String packid;
		public SQLiteDatabase db;
		/**
		 * 1 verifying, 2 downloading, 3 unzipping; getView reads it only while visible is 0.
		 */
		public int step;
		public ProgressBar probar;
		public Button btn;
	}
	
	private void showProgress(ProgressInfo loadInfo, String url, View v) {
		// Only makes the URL's registered bar visible; actual progress values arrive through
		// mHandler message 1.
		ProgressBar pg = (ProgressBar) ProgressBars.get(url);
		pg.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏or显示
	 * 
	 * @param v
	 */
	public void pauseDownload(View v) {
		// Toggles an installed pack using the tag getView set: "hide" deletes the pack's
		// items_table rows, "show" recreates them from the parser; afterwards the panel handler is
		// told to reload.
		SQLiteDatabase db = DownloadDatabaseHelper.getInstance(DialogDownload.this).getWritableDatabase();
		Button btn_pause = (Button) ((View) v.getParent()).findViewById(R.id.btn_pause);
		CdsContentParser parser = (CdsContentParser) ((TextView) ((LinearLayout) v.getParent()).findViewById(R.id.tv_content_url)).getTag();
		String packid = DownloadDatabaseHelper.get_packid(db, parser.getIdentifier());
		if (btn_pause.getTag().toString().equalsIgnoreCase("hide")) {
			// 删除items_table中该pack的记录
			int row = updatePackInVisible(db, packid);
			Log.i("DialogDownload","update row 1 : "+row);
			btn_pause.setText("显示");
			btn_pause.setTag("show");
		} else {
			// 向items_table插入该pack的记录
			updatePackVisible(db, packid, parser);
			btn_pause.setText("隐藏");
			btn_pause.setTag("hide");
		}
		if(type.equals("stickers"))
			stickerhandler.sendEmptyMessage(1);
		else
			borderhandler.sendEmptyMessage(1);
	}

	/**
	 * 显示updatePack
	 * 
	 * @param db
	 * @param packId
	 * @param parser
	 */
	public void updatePackVisible(SQLiteDatabase db, String packId, CdsContentParser parser) {
		// Inserts one items_table row per parser item, carrying identifier, display name, options
		// when present, and the numeric pack id.
		Log.i("DialogDownload","update packId : "+packId);
		Cursor cursor = db.query("items_table", null, "item_packId=?", new String[] { packId }, null, null, null, null);
		Log.i("DialogDownload","cursor.getCount() : "+cursor.getCount());
		
		try {
			// Rows are only inserted when the pack has none, so repeated "show" taps do not create
			// duplicates.
			if (cursor.getCount() == 0) {
				ArrayList<ContentValues> array = new ArrayList<ContentValues>();
				List<CdsContentParser.ContentItem> items = parser.getItems();
				for (int i2 = 0; i2 < items.size(); i2++) {
					CdsContentParser.ContentItem item = items.get(i2);
					ContentValues itemsValues = new ContentValues();
					itemsValues.put("item_identifier", item.getIdentifier());
					itemsValues.put("item_displayName", item.getDisplayName());
					if (item.getOptions() != null)
						itemsValues.put("item_options", item.getOptions());
					array.add(itemsValues);
				}			
				ContentValues[] values = array.toArray(new ContentValues[array.size()]);

				for (int i2 = 0; i2 < values.length; i2++) {
					ContentValues value = values[i2];
					value.put("item_packId", Long.valueOf(packId));
					DownloadDatabaseHelper.insertValues("items_table", value, db);
				}		
				
				Log.i("DialogDownload","Pack Visible");
			}
		} finally {
			IOUtils.closeSilently(cursor);
		}
	}

	/**
	 * 隐藏packid对应item
	 * 
	 * @param db
	 * @param packId
	 * @return
	 */
	public int updatePackInVisible(SQLiteDatabase db, String packId) {
		// Returns the number of deleted rows, which the caller logs.
		return db.delete("items_table", "item_packId=?", new String[] { packId }); 
	}
	
	public void imgpreviewPop(View v){
		// Opens the preview popup next to the tapped button and loads its bitmaps on a worker
		// thread, downloading and unzipping the preview archive first when any local preview is
		// missing.
		LinearLayout popLayout = (LinearLayout) v.getParent();
		final CdsContentParser parser = (CdsContentParser) ((TextView) popLayout.findViewById(R.id.tv_content_url)).getTag();
		Log.i("DialogDownload","getPreviewURL : "+parser.getPreviewURL());
		previewlist = new ArrayList<Bitmap>();
		
		// gridview layout
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				int x = location[0];
				int y = location[1];

				// Buttons below height / 1.8 (e.g. lower than about 711 px on a 1280 px display)
				// get the popup above them with a down arrow, others get it below with an up
				// arrow.
				if (y > height / 1.8) {
					popuplayout.setBackgroundResource(com.aviary.android.feather.R.drawable.down_arraw);
					int top = dip2px(this, (float) 10), left = dip2px(this, (float) 10), right = dip2px(this, (float) 10), bottom = dip2px(this, (float) 20);
					popuplayout.setPadding(left, top, right, bottom);
					
					int gw_height = dip2px(this, (float) 216);
					
					// The upward offset is the 216dp grid, the vertical padding and the button
					// height, so the popup's bottom lands near the button's top: at density 2 with
					// an 80 px button, 432 + 20 + 40 + 80 = 572 px.
					int h = gw_height + top + bottom + v.getHeight();
					m_pwSelectors.showAsDropDown(v, 0, -h);
				} else {
					popuplayout.setBackgroundResource(com.aviary.android.feather.R.drawable.up_arraw);
					int top = dip2px(this, (float) 20), left = dip2px(this, (float) 10), right = dip2px(this, (float) 10), bottom = dip2px(this, (float) 10);
					popuplayout.setPadding(left, top, right, bottom);
					m_pwSelectors.showAsDropDown(v, 0, 0);
				}
				
				// The progress dialog is cancelable and is dismissed by previewHandler.
				previewDialog = ProgressDialog.show(DialogDownload.this, null, "预览图读取中，请稍候...", true, true);
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						boolean isPreview = true;
						String previewurl = baseUrl + parser.getPreviewURL();
						// An empty result means at least one preview file is missing locally, so
						// the archive is fetched.
						if(previewsItem(parser).size() == 0)
							isPreview = false;
						
						if(!isPreview) {
							String previewpath = getFilesDir()+"/"+getPackItemsPreviewPath(parser.getIdentifier());
							File packageDirectory = new File(previewpath);
							
							InputStream stream = null;
							try {
								if (!isInsidePackRoot(packageDirectory)) {
									throw new IOException("invalid pack identifier: " + parser.getIdentifier());
								}
								packageDirectory.mkdirs();
								packageDirectory.setReadable(true, false);
								stream = ImageGetFormHttp.getStream(previewurl);
								// After unzipping, previews are loaded again into previewlist from
								// the new files.
								IOUtils.unzip(stream, packageDirectory);
								previewsItem(parser);
								 
							}catch(Exception ex) {
								// On failure message 1 shows a toast, and message 0 below is still
								// sent, binding whatever previewlist then holds.
								Message message = new Message();
								message.what = 1;
								previewHandler.sendMessage(message);
								ex.printStackTrace();
							} finally {
								IOUtils.closeSilently(stream);
							}
						}
		
						Message message = new Message();
						message.what = 0;
						previewHandler.sendMessage(message);
					}
				}).start();

	}
	
	
	/**
	 * Runs on the main thread: 0 binds previewlist to the grid, 1 reports a network failure; both
	 * dismiss the progress dialog.
	 */
	private Handler previewHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if(msg.what == 0) {
				m_gvGridView.setAdapter(getGridViewAdapter(previewlist));
				previewDialog.dismiss();
			}else if(msg.what == 1) {
				Toast.makeText(DialogDownload.this, "网络异常，预览图读取失败", Toast.LENGTH_SHORT).show();
				previewDialog.dismiss();
			}
		}
	};
	
	
	/**
	 * Appends each item's preview to previewlist and returns that shared list; one missing file
	 * clears the whole list, so the popup never shows a partial set.
	 */
	public List<Bitmap> previewsItem(CdsContentParser parser) {
		try {
			List<CdsContentParser.ContentItem>  items = parser.getItems();
			for (int i = 0; i < items.size(); i++) {
				CdsContentParser.ContentItem item = items.get(i);
				String previewpath = "";
				// Effect previews are named item.jpg, other kinds item-small.png, inside the
				// pack's previews folder.
				if(type.equals("effects"))
					previewpath = getFilesDir()+"/"+getPackItemsPreviewPath(parser.getIdentifier())+'/'+ item.getIdentifier()+".jpg";
				else
					previewpath = getFilesDir()+"/"+getPackItemsPreviewPath(parser.getIdentifier())+'/'+ item.getIdentifier()+"-small.png";
				System.out.println("previewpath["+i+"] : "+previewpath);
				File mfile = new File(previewpath);
				if (!mfile.exists()) {
					previewlist.clear(); // 保证下个界面的每个预览图都是完整的
					break;
				} 
				else {
					Bitmap bm = ImageGetFormHttp.decodeFile(previewpath);
					previewlist.add(bm);
					System.out.println("mfile is exists");
				}
			}
		} catch (Exception ex) {
			previewlist.clear();
			ex.printStackTrace();
		}
		return previewlist;
	}
	
	private GridViewAdapter getGridViewAdapter(List<Bitmap> prelist) {
		GridViewAdapter l_GridViewAdapter = new GridViewAdapter(DialogDownload.this, prelist);
		return l_GridViewAdapter;
	}

	/**
	 * Shows one bitmap per preview in the popup grid; items and ids are not used.
	 */
	public class GridViewAdapter extends BaseAdapter {
		private Context m_oContext;
		private LayoutInflater m_layoutInflater;
		private List<Bitmap> previewlist;
		public GridViewAdapter(Context a_oContext, List<Bitmap> prelist) {
	
			m_oContext = a_oContext;
			m_layoutInflater = (LayoutInflater) m_oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			previewlist = prelist;
		}

		public int getCount() {
	
			return previewlist.size();
		}
	
		public Object getItem(int arg0) {
	
			return null;
		}
	
		public long getItemId(int position) {
	
			return 0;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			GViewHolder m_oViewHolder;
	
			// Rows are recycled through the GViewHolder stored as the view's tag.
			if (convertView == null) {
				
				convertView = m_layoutInflater.inflate(R.layout.download_popup_menuitem, null);
				m_oViewHolder = new GViewHolder();
				m_oViewHolder.m_ivIcon = (ImageView) convertView.findViewById(R.id.popupitem_icon);
				convertView.setTag(m_oViewHolder);
			} else {
				m_oViewHolder = (GViewHolder) convertView.getTag();
			}
			if(previewlist.size() > 0)
				m_oViewHolder.m_ivIcon.setImageBitmap(previewlist.get(position));
			return convertView;
		}
	
		public class GViewHolder {
			ImageView m_ivIcon;
		}
	}
	
	public void startDownload(View v) {
		// Downloads into the cache folder under the lower-cased last segment of the content URL,
		// e.g. a URL ending in /Pack.ZIP gives pack.zip, using one thread.
		CdsContentParser parser = (CdsContentParser)((TextView) ((LinearLayout) v.getParent()).findViewById(R.id.tv_content_url)).getTag();
		String contenturl =  baseUrl+parser.getContentURL();
		int first = contenturl.lastIndexOf("/") + 1;
		String filename = contenturl.substring(first, contenturl.length()).toLowerCase();
		String file_path = getCacheDir()+"/"+filename;
		String threadcount = "1";
		DownloadTask downloadTask = new DownloadTask(v);
		downloadTask.execute(contenturl,file_path,threadcount);
	}
	
	@Override
	public void onDismiss() {
		
	}
	
	//PopUpWindow
	public int dip2px(Context context, float dipValue) {
		// Rounds to the nearest pixel: 216dp at density 1.5 gives 324 + 0.5, truncated to 324.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

}
