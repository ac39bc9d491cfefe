/*
 * Builds a photo collage screen in three modes over the photos in Bimp.pathmap and their
 * thumbnails in Bimp.bitmaps: free layout (type 1), poster templates (type 2) and moder templates
 * (type 3). On creation, a worker thread does several jobs in turn. It makes thumbnails, unpacks
 * the bundled template packs from raw resources into the app files directory once per process,
 * fills the weather city table and fetches weather. It then posts mUpdateResults to the main
 * thread, which draws the layout for the current type. Each layout reads a JSON template file,
 * turns it into per-photo info objects and hands them to a layout view sized to a 3:4 frame. The
 * check button renders the layout to a JPEG and opens it in the editor activity, whose output goes
 * on to the upload screen. Static fields keep the mode, template names and poster position between
 * instances.
 */
package la.mika.android.jigsaw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.common.utils.IOUtils;
import com.aviary.android.feather.common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import la.mika.android.R;
import la.mika.android.activity.UploadActivity;
import la.mika.android.jigsaw.utils.FileUtil;
import la.mika.android.jigsaw.utils.JigsawDao;
import la.mika.android.jigsaw.utils.ScreenUtil;
import la.mika.android.jigsaw.utils.WeatherCityInfo;
import la.mika.android.jigsaw.utils.WeatherDao;
import la.mika.android.jigsaw.utils.WeatherSpider;
import la.mika.android.jigsaw.view.FreeImageInfo;
import la.mika.android.jigsaw.view.FreeJigsawLayout;
import la.mika.android.jigsaw.view.ModerFontInfo;
import la.mika.android.jigsaw.view.ModerImageInfo;
import la.mika.android.jigsaw.view.ModerJigsawLayout;
import la.mika.android.jigsaw.view.ModerJigsawView;
import la.mika.android.jigsaw.view.PathParam;
import la.mika.android.jigsaw.view.PostersImageInfo;
import la.mika.android.jigsaw.view.PostersJigsawLayout;
import la.mika.android.photo.Bimp;
import la.mika.android.photo.PhotoPicActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class JigsawActivity extends Activity implements View.OnClickListener {
	private DisplayMetrics dm;
	private FreeJigsawLayout layout;
	private PostersJigsawLayout pjlayout;
	private ModerJigsawLayout mlayout;
	private ImageView freebtn;
	private ImageView postersbtn;
	private ImageView moderbtn;
	private LinearLayout mainrl;
	/**
	 * Template list addresses passed to JigsawDownload as the "url" extra when picking a new free
	 * background or poster.
	 */
	private String postersurl = "http://assets.example/pintu/templatelist.json";
	private String freeurl = "http://assets.example/pintu/templatelistfree.json";
	private Button btnchoice;
	private Button btnadddel;
	private Button btnangle;
	private ImageButton btnprev;
	private ImageButton btnnext;
	/**
	 * Static, so the chosen free background and mask file names outlive this activity;
	 * getFreeInfos and loadFreeBg build paths under free_content from them.
	 */
	public static String freename = "free_backgound1";
	public static String freejsonsname = "free_default1";
	/**
	 * Folder and JSON file name of the current poster template inside posters_content; replaced by
	 * prev/next and by JigsawDownload results.
	 */
	public static String postersname = "mosaic-default2";
	public static String postersjsonsname = "default2";
	public static String moderstylename = "moder_style1";
	/**
	 * Picture used as the free background when freebgtype is 2; with freebgtype 1 the packaged png
	 * named by freename is used instead.
	 */
	public static String freepicpath = "";
	/**
	 * Current mode: 1 free, 2 posters, 3 moder. It is also the request code sent to
	 * JigsawDownload, which is why onActivityResult checks codes 1 and 2.
	 */
	public static int type = 1;
	public static int freebgtype = 1;
	public static List<Jigsawinfo> jigsawFreeDatalist = new ArrayList<Jigsawinfo>();
	/**
	 * Poster templates read from JigsawDao; btncount indexes the one on screen.
	 */
	public static List<Jigsawinfo> jigsawPostersDatalist;
	public static int btncount = 0;
	private Bitmap bitmap;
	private int pxwidth;
	private int pxheight;
	private ProgressDialog loaddialog = null;
	private File mGalleryFolder;
	/**
	 * Set after the bundled packs are unpacked, so later instances in the same process skip the
	 * unzip work in loaddata.
	 */
	public static boolean isloaddata = false;
	/**
	 * City looked up in the weather table once the city list is present; its code is handed to
	 * WeatherSpider.
	 */
	public static String tempcity = "上海";
	private List<WeatherCityInfo> lwci;
	private WeatherSpider.WeatherInfo winfo;
	private List<ModerFontInfo> lmfi;
	/**
	 * Flips the moder background between black and white on each ibchoice press; reset to false
	 * whenever moder mode is entered.
	 */
	private boolean ismoderchoice = false;
	/**
	 * Direction of the angle button: true while the angle steps down, false while it steps up.
	 */
	private boolean ischange = false;
	/**
	 * Moder templates whose cell count equals the photo count plus one; filled once by
	 * loadModerDefaultData and indexed by btnmoder.
	 */
	public List<moder_info> listInfo = new ArrayList<moder_info>();
	private int btnmoder = 0;
	private ImageView btncheck;
	/**
	 * Runs on the main thread after a load finishes. It updates the three mode buttons and the
	 * choice label for the current type, builds that layout and closes the progress dialog that
	 * the posting loaddata method opened.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			if (type == 1) {
				freebtn.setImageResource(R.drawable.freedown);
				postersbtn.setImageResource(R.drawable.postersup);
				moderbtn.setImageResource(R.drawable.modernup);
				btnchoice.setText("选背景");
				btnangle.setVisibility(View.GONE);
				loadFreeJigsaw();
			} else if (type == 2) {
				freebtn.setImageResource(R.drawable.freeup);
				postersbtn.setImageResource(R.drawable.postersdown);
				moderbtn.setImageResource(R.drawable.modernup);
				btnchoice.setText("选海报");
				btnangle.setVisibility(View.GONE);
				// jigsawPostersPrevNext reads jigsawPostersDatalist, which the first load fills
				// through loadDefaultPostersImageInfo.
				jigsawPostersPrevNext();
				loadPostersJigsaw();
			} else if (type == 3) {
				freebtn.setImageResource(R.drawable.freeup);
				postersbtn.setImageResource(R.drawable.postersup);
				moderbtn.setImageResource(R.drawable.moderndown);
				btnchoice.setText("背景色");
				btnangle.setVisibility(View.VISIBLE);
				// Resets the moder canvas and btnmoder to the first template.
				btnmoder = 0;
				jigsawModerPrevNext();
				loadModerJigsaw(0);
			}
			btnchoice.setVisibility(View.VISIBLE);
			btnadddel.setVisibility(View.VISIBLE);
			loaddialog.dismiss();
		}
	};
	/**
	 * Shows the poster at btncount by copying its dir and json names into the static fields
	 * getPostersInfos reads, then rebuilding the poster layout.
	 */
	final Runnable mUpdateResults2 = new Runnable() {
		public void run() {
			Jigsawinfo pinfo = jigsawPostersDatalist.get(btncount);
			postersname = pinfo.dir;
			postersjsonsname = pinfo.json;
			loadPostersJigsaw();
			loaddialog.dismiss();
		}
	};
	/**
	 * Renders the layout matching type into a bitmap, saves it through SaveBitmap and opens the
	 * saved file in the editor. The layout must already be measured on screen, since
	 * getBitmapByView uses its current width and height.
	 */
	final Runnable mUpdateResults3 = new Runnable() {
		public void run() {
			String path = "";
			if (type == 1) {
				path = SaveBitmap(getBitmapByView(layout));
			} else if (type == 2) {
				path = SaveBitmap(getBitmapByView(pjlayout));
			} else if (type == 3) {
				path = SaveBitmap(getBitmapByView(mlayout));
			}
			// SaveBitmap returns an absolute file path, which becomes the editor's input Uri.
			Uri uri = Uri.parse(path);
			startFeather(uri);
			loaddialog.dismiss();
		}
	};
	/**
	 * Request code for the editor; onActivityResult sends its output on to UploadActivity.
	 */
	private static final int ACTION_REQUEST_FEATHER = 100;
	private static final String API_SECRET = "YOUR_API_SECRET";
	private static final String FOLDER_NAME = "mika";
	private String mApiKey;
	private String mSessionId;
	private String mOutputFilePath;
	/**
	 * Receives what == -1 from any worker whose load threw, then shows a network error toast and
	 * closes the dialog. Created on the main thread, so runnables posted to it also run there.
	 */
	private Handler dataHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				Toast.makeText(JigsawActivity.this, "网络异常，数据加载失败", Toast.LENGTH_SHORT).show();
				loaddialog.dismiss();
			}
		}
	};

	/**
	 * Caches display metrics for layout sizing and wires every button to onClick. The choice,
	 * add/delete and angle buttons stay hidden until the first load finishes. It then prepares the
	 * editor output folder and starts the first load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		setContentView(R.layout.jigsaw_main);
		mainrl = (LinearLayout) findViewById(R.id.menu1);
		freebtn = (ImageView) findViewById(R.id.freebtn);
		freebtn.setOnClickListener(this);
		postersbtn = (ImageView) findViewById(R.id.postersbtn);
		postersbtn.setOnClickListener(this);
		moderbtn = (ImageView) findViewById(R.id.moderbtn);
		moderbtn.setOnClickListener(this);
		btnchoice = (Button) findViewById(R.id.ibchoice);
		btnchoice.setOnClickListener(this);
		btnchoice.setVisibility(View.GONE);
		btnadddel = (Button) findViewById(R.id.ibadddel);
		btnadddel.setOnClickListener(this);
		btnadddel.setVisibility(View.GONE);
		btnangle = (Button) findViewById(R.id.ibangle);
		btnangle.setOnClickListener(this);
		btnangle.setVisibility(View.GONE);
		btnprev = (ImageButton) findViewById(R.id.btnpre);
		btnprev.setOnClickListener(this);
		btnnext = (ImageButton) findViewById(R.id.btnnext);
		btnnext.setOnClickListener(this);
		btncheck = (ImageView) findViewById(R.id.checkBtn);
		btncheck.setOnClickListener(this);
		mGalleryFolder = createFolders();
		loaddata();
	}

	/**
	 * Full first load on a worker thread: thumbnails, one-time unpacking of the free, poster and
	 * moder packs, weather, then mUpdateResults on the main thread. Any exception skips the layout
	 * and sends the error message instead.
	 */
	private void loaddata() {
		loaddialog = ProgressDialog.show(this, null, "数据加载中，请稍后", true, true);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loadimage();
					// isloaddata is static, so this block runs once per process even when the
					// activity is recreated.
					if (!isloaddata) {
						loadDefaultFreeImageInfo();
						loadDefaultPostersImageInfo();
						loadDefaultModerStyle();
						loadModerDefault();
						isloaddata = true;
					}
					weatherIntoDB();
					dataHandler.post(mUpdateResults);
				} catch (Exception ex) {
					ex.printStackTrace();
					Message message = new Message();
					message.what = -1;
					dataHandler.sendMessage(message);
				}
			}
		});
		thread.start();
	}

	/**
	 * Used when a mode button is pressed. The runnable goes through the main-thread handler, so it
	 * runs only after onClick has returned and set the new type. mUpdateResults therefore builds
	 * the new mode.
	 */
	private void loaddata2() {
		loaddialog = ProgressDialog.show(this, null, "数据加载中，请稍后", true, true);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The short pause only delays the post, while the progress dialog is already
					// showing.
					Thread.sleep(100);
					dataHandler.post(mUpdateResults);
				} catch (Exception ex) {
					ex.printStackTrace();
					Message message = new Message();
					message.what = -1;
					dataHandler.sendMessage(message);
				}
			}
		});
		thread.start();
	}

	/**
	 * Same pattern as loaddata2, but it ends in mUpdateResults2, which shows the poster at
	 * btncount.
	 */
	private void loaddata3() {
		loaddialog = ProgressDialog.show(this, null, "数据加载中，请稍后", true, true);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					dataHandler.post(mUpdateResults2);
				} catch (Exception ex) {
					ex.printStackTrace();
					Message message = new Message();
					message.what = -1;
					dataHandler.sendMessage(message);
				}
			}
		});
		thread.start();
	}

	/**
	 * Same pattern, ending in mUpdateResults3, which saves the collage and opens the editor.
	 */
	private void loaddata4() {
		loaddialog = ProgressDialog.show(this, null, "数据加载中，请稍后", true, true);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					dataHandler.post(mUpdateResults3);
				} catch (Exception ex) {
					ex.printStackTrace();
					Message message = new Message();
					message.what = -1;
					dataHandler.sendMessage(message);
				}
			}
		});
		thread.start();
	}

	/**
	 * Replaces the canvas with a free layout. Its width is the screen width in dip divided by 1.2,
	 * turned back to pixels. Its height is width / 0.75, a 3:4 frame, so a width of 900 px gives
	 * 1200 px. pxwidth and pxheight must be set before getFreeInfos runs, because it copies them
	 * into each FreeImageInfo.
	 */
	public void loadFreeJigsaw() {
		mainrl.removeAllViews();
		int dmdipwidth = (int) ScreenUtil.px2dip(this, dm.widthPixels);
		int dmdipheight = (int) ScreenUtil.px2dip(this, dm.heightPixels);
		pxwidth = (int) ScreenUtil.dip2px(this, (int) (dmdipwidth / 1.2));
		pxheight = (int) (pxwidth / 0.75);
		layout = new FreeJigsawLayout(this, pxwidth, pxheight, getFreeInfos());
		layout.setLayoutParams(new FrameLayout.LayoutParams(pxwidth, pxheight));
		mainrl.addView(layout);
	}

	/**
	 * Same sizing as loadFreeJigsaw, with cells built by getPostersInfos from the template named
	 * by postersname and postersjsonsname.
	 */
	public void loadPostersJigsaw() {
		mainrl.removeAllViews();
		int dmdipwidth = (int) ScreenUtil.px2dip(this, dm.widthPixels);
		int dmdipheight = (int) ScreenUtil.px2dip(this, dm.heightPixels);

		pxwidth = (int) ScreenUtil.dip2px(this, (int) (dmdipwidth / 1.2));
		pxheight = (int) (pxwidth / 0.75);
		pjlayout = new PostersJigsawLayout(this, pxwidth, pxheight, getPostersInfos());
		pjlayout.setLayoutParams(new FrameLayout.LayoutParams(pxwidth, pxheight));
		mainrl.addView(pjlayout);
	}

	/**
	 * Same 3:4 sizing; pos selects the entry of listInfo to show.
	 */
	public void loadModerJigsaw(int pos) {
		mainrl.removeAllViews();
		int dmdipwidth = (int) ScreenUtil.px2dip(this, dm.widthPixels);
		pxwidth = (int) ScreenUtil.dip2px(this, (int) (dmdipwidth / 1.2));
		pxheight = (int) (pxwidth / 0.75);
		mlayout = new ModerJigsawLayout(this, pxwidth, pxheight, getModerInfos(pos));
		mlayout.setLayoutParams(new FrameLayout.LayoutParams(pxwidth, pxheight));
		mainrl.addView(mlayout);
	}

	/**
	 * Makes a thumbnail, bounded by the screen size, for each path in Bimp.pathmap whose key has
	 * no bitmap yet in Bimp.bitmaps, and stores it under the same key. Photos decoded on an
	 * earlier load are not decoded again.
	 */
	public void loadimage() {
		long beforeTime = System.currentTimeMillis();
		Iterator iter = Bimp.pathmap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String path = (String) entry.getValue();
			String key = (String) entry.getKey();
			if (!Bimp.bitmaps.containsKey(key)) {
				Bitmap temp = FileUtil.createImageThumbnail(path, dm.widthPixels, dm.heightPixels);
				Bimp.bitmaps.put(key, temp);
			}
		}
		long afterTime = System.currentTimeMillis();
		long timeDistance = afterTime - beforeTime;
		System.out.println("total draw time : " + timeDistance);
	}

	/**
	 * Draws the view into a new ARGB_8888 bitmap of its current size and also keeps that bitmap in
	 * the field. Bitmap.createBitmap throws when width or height is 0, so the view must have been
	 * laid out.
	 */
	public Bitmap getBitmapByView(View v) {
		bitmap = null;
		bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		return bitmap;
	}

	/**
	 * Collage folder under external storage; when no card is mounted, getSDPath gives an empty
	 * string and this becomes "/mika/jigsaw".
	 */
	private String getDirectory() {
		String dir = getSDPath() + "/mika/jigsaw";
		return dir;
	}

	private String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		return sdDir != null ? sdDir.toString() : "";
	}

	/**
	 * Always writes the same file name, so each save replaces the last. Returns "" when
	 * compressing fails or writing throws IOException.
	 */
	public String SaveBitmap(Bitmap bitmap) {
		String filepath = "";
		String filename = "jigsaw.jpg.cach";
		String dir = getDirectory();
		File dirFile = new File(dir);
		if (!dirFile.exists()) { // 如果不存在
			// mkdirs also creates missing parents; its result is not checked, so a failure shows
			// up as an IOException from FileOutputStream below.
			dirFile.mkdirs();
		}
		File file = new File(dir + "/" + filename);
		try {
			FileOutputStream out = new FileOutputStream(file);
			boolean saved = false;
			// The stream is closed even if compress throws, and filepath is set only after a
			// successful compress, so callers can test for an empty result.
			try {
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
					out.flush();
					saved = true;
				}
			} finally {
				out.close();
			}
			if (saved) {
				filepath = file.getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filepath;
	}

	/**
	 * Fills the city code table from the raw citycode resource when a lookup of a fixed city gives
	 * 0, taken as an empty table. It then fetches weather for tempcity into winfo, which
	 * getModerInfos hands to every moder cell.
	 */
	private void weatherIntoDB() {
		int code = WeatherDao.getInstance(this).getInfos("上海");
		if (code == 0) {
			lwci = new ArrayList<WeatherCityInfo>();
			Resources resources = getResources();
			int contentResId = resources.getIdentifier("citycode", "raw", this.getPackageName());
			InputStream inputStream = null;
			BufferedReader br = null;
			try {
				inputStream = resources.openRawResource(contentResId);
				br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					// Each line holds a city name and a numeric code separated by whitespace. A
					// short line or a non-number throws and ends the read, and the cities parsed
					// before it are still inserted below.
					String[] temp = line.split("\\s+");
					WeatherCityInfo wci = new WeatherCityInfo();
					wci.cityname = temp[0];
					wci.citycode = Integer.parseInt(temp[1]);
					lwci.add(wci);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Inserts only when at least one line parsed; the list is cleared once the rows are
			// stored.
			if (lwci != null && lwci.size() > 0) {
				System.out.println("lwci : " + lwci.size());
				WeatherDao.getInstance(this).insertInfos(lwci);
				lwci.clear();
			}

		}
		// Runs on every load, not only the first, so weather is fetched again each time the screen
		// opens.
		int ncode = WeatherDao.getInstance(this).getInfos(tempcity);
		WeatherSpider ws = new WeatherSpider(ncode);
		winfo = ws.getWeatherInfo(1);
	}

	/**
	 * Reads a font style JSON into a new lmfi list. mtype 1 reads the packaged style named by
	 * moderstylename; any other mtype reads the file at path. The top-level width and height
	 * become each entry's fontwidth and fontheight. Only the first count entries of styles are
	 * read, and a parse error keeps the entries already made.
	 */
	private void getModerType(int mtype, String path) {
		lmfi = new ArrayList<ModerFontInfo>();
		String infospath = "";
		if (mtype == 1) {
			String contentpath = getFilesDir() + "/" + FileUtil.getPackItemsContentPath("jigsaw", "moder_style");
			infospath = contentpath + "/" + moderstylename + ".txt";
		} else {
			infospath = path;
		}
		String infoscontent = readTxtFile(infospath);
		try {
			JSONObject dataJson = new JSONObject(infoscontent);
			int count = Integer.parseInt(dataJson.getString("count"));
			int width = Integer.parseInt(dataJson.getString("width"));
			int height = Integer.parseInt(dataJson.getString("height"));
			JSONArray styles = dataJson.getJSONArray("styles");
			for (int i = 0; i < count; i++) {
				JSONObject sitem = styles.getJSONObject(i);
				JSONObject style = sitem.getJSONObject("style");
				String type = style.getString("type");
				int textsize = Integer.parseInt(style.getString("textsize"));
				int x = Integer.parseInt(style.getString("x"));
				int y = Integer.parseInt(style.getString("y"));
				String imgname = style.getString("image");
				String position = style.getString("position");
				int iwidth = Integer.parseInt(style.getString("iwidth"));
				int iheight = Integer.parseInt(style.getString("iheight"));
				ModerFontInfo mfi = new ModerFontInfo();
				mfi.type = type;
				// The style's type string also serves as the initial text.
				mfi.text = type;
				mfi.textSize = textsize;
				mfi.textX = x;
				mfi.textY = y;
				mfi.image = imgname;
				mfi.position = position;
				mfi.imgwidth = iwidth;
				mfi.imgheight = iheight;
				mfi.fontwidth = width;
				mfi.fontheight = height;
				lmfi.add(mfi);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Inserts the launcher icon bitmap at position index in Bimp.moderbmp, shifting later bitmaps
	 * one place right. The list then holds one entry more than there are photos, matching photonum
	 * + 1 in getModerInfos.
	 */
	private void AddModerMap(int index) {
		Bitmap tempbitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
		Bimp.moderbmp.add(index, tempbitmap);
	}

	private void ModerMapClear() {
		Bimp.moderbmp.clear();
	}

	/**
	 * Scans the unpacked moder_default files and takes the first whose count equals photonum. It
	 * appends one moder_info per entry of its moders array to listInfo, with each morder item's
	 * rectangle. A file that fails to parse is skipped, and a failing entry is skipped on its own.
	 * listFiles has no set order, so when two files share a count either may be used. It appends,
	 * so getModerInfos calls it only while listInfo is empty.
	 */
	private List<moder_info> loadModerDefaultData(int photonum) {
		String contentpath = getFilesDir() + "/" + FileUtil.getPackItemsContentPath("jigsaw", "moder_default");
		File file = new File(contentpath);
		if (file.isDirectory()) {
			File[] fileArray = file.listFiles();
			if (fileArray != null && fileArray.length != 0) {
				for (int i = 0; i < fileArray.length; i++) {
					String path = fileArray[i].getAbsolutePath();
					String infoscontent = readTxtFile(path);
					try {
						JSONObject dataJson = new JSONObject(infoscontent);
						int count = Integer.parseInt(dataJson.getString("count"));
						if (photonum == count) {
							JSONArray moders = dataJson.getJSONArray("moders");
							for (int j = 0; j < moders.length(); j++) {
								try {
									JSONObject item = moders.getJSONObject(j);
									int type = Integer.parseInt(item.getString("type"));
									JSONArray morder = item.getJSONArray("morder");
									List<ModerImageInfo> lmii = new ArrayList<ModerImageInfo>();
									for (int k = 0; k < morder.length(); k++) {
										JSONObject pitem = morder.getJSONObject(k);
										JSONObject rect = pitem.getJSONObject("rect");
										ModerImageInfo mii = new ModerImageInfo();
										mii.setLeft(Integer.parseInt(rect.getString("left")));
										mii.setTop(Integer.parseInt(rect.getString("top")));
										mii.setRight(Integer.parseInt(rect.getString("right")));
										mii.setBottom(Integer.parseInt(rect.getString("bottom")));
										lmii.add(mii);
									}
									moder_info minfo = new moder_info();
									minfo.type = type;
									minfo.lminfo = lmii;
									listInfo.add(minfo);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							return listInfo;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		return listInfo;
	}

	/**
	 * Rebuilds Bimp.moderbmp from the thumbnails and, on first use, loads templates with one more
	 * cell than there are photos. Template pos then gives one info per rectangle on a 600 by 800
	 * base. The cell whose index equals the template's type gets type 2 and the rest type 1, and
	 * all share the color, the getModerType font styles, angle 10 and winfo. Returns null when no
	 * template matched.
	 */
	private ModerImageInfo[] getModerInfos(int pos) {
		ModerMapClear();
		Iterator iter2 = Bimp.bitmaps.entrySet().iterator();
		while (iter2.hasNext()) {
			Map.Entry entry2 = (Map.Entry) iter2.next();
			Bitmap bitmap = (Bitmap) entry2.getValue();
			Bimp.moderbmp.add(bitmap);
		}
		ModerImageInfo[] infos = null;
		// With 3 photos, templates with count 4 are used. A template of type 2 then marks cell 2
		// and puts the icon at position 2 of moderbmp.
		int photonum = Bimp.pathmap.size();
		photonum = photonum + 1;
		// listInfo stays filled for the life of this activity, so pos must stay below its size;
		// the prev/next handling of btnmoder wraps within it.
		if (listInfo == null || listInfo.size() == 0) {
			loadModerDefaultData(photonum);
		}
		if (listInfo != null && listInfo.size() > 0) {
			int index = listInfo.get(pos).type;
			AddModerMap(index);
			List<ModerImageInfo> lmii = listInfo.get(pos).lminfo;
			String color = "#177cb0";
			getModerType(1, null);
			infos = new ModerImageInfo[lmii.size()];
			for (int i = 0; i < lmii.size(); i++) {
				ModerImageInfo info = new ModerImageInfo();
				info.setBgwidth(600);
				info.setBgheight(800);
				info.setLeft(lmii.get(i).getLeft());
				info.setTop(lmii.get(i).getTop());
				info.setRight(lmii.get(i).getRight());
				info.setBottom(lmii.get(i).getBottom());
				int type = 1;
				if (index == i) {
					type = 2;
				}
				info.setType(type);
				info.setColor(color);
				info.setFontinfo(lmfi);
				info.setAngel(10);
				info.setWinfo(winfo);
				infos[i] = info;
			}
		}

		return infos;
	}

	private FreeImageInfo[] getFreeInfos() {
		int photonum = Bimp.pathmap.size();
		FreeImageInfo[] infos = new FreeImageInfo[photonum];
		String contentpath = getFilesDir() + "/" + FileUtil.getPackItemsContentPath("jigsaw", "free_content");
		String infospath = contentpath + "/" + freejsonsname + ".txt";
		String bgpath = "";
		if (freebgtype == 1) {
			bgpath = contentpath + "/" + freename + ".png";
		} else if (freebgtype == 2) {
			bgpath = freepicpath;
		}
		// Masks are listed by photo count starting at two: 2 photos read masks[0], 3 photos
		// masks[1].
		int index = photonum - 2;
		// readTxtFile gives an empty string for a missing file, so JSONObject throws and the array
		// comes back with null entries.
		String infoscontent = readTxtFile(infospath);
		try {
			JSONObject dataJson = new JSONObject(infoscontent);
			JSONArray masks = dataJson.getJSONArray("masks");
			JSONObject item = masks.getJSONObject(index);
			JSONArray mask = item.getJSONArray("mask");
			// Each mask entry gives one cell's position, largest side and rotation. Every cell
			// also carries the canvas size and the same background path.
			for (int i = 0; i < photonum; i++) {
				JSONObject pitem = mask.getJSONObject(i);
				JSONObject rect = pitem.getJSONObject("rect");
				int x = Integer.parseInt(rect.getString("x"));
				int y = Integer.parseInt(rect.getString("y"));
				int maxwh = Integer.parseInt(rect.getString("width"));
				int rotation = Integer.parseInt(rect.getString("rotation"));
				FreeImageInfo info = new FreeImageInfo();
				info.setWidth(pxwidth);
				info.setHeight(pxheight);
				info.setX(x);
				info.setY(y);
				info.setMaxwh(maxwh);
				info.setRotate(rotation);
				info.setPath(bgpath);
				infos[i] = info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return infos;
	}

	private PostersImageInfo[] getPostersInfos() {
		int photonum = Bimp.pathmap.size();
		// One list per photo, each holding a single map from point index to PathParam;
		// LinkedHashMap keeps the vertices in reading order.
		List<LinkedHashMap>[] lists = new ArrayList[photonum];
		PostersImageInfo[] infos = new PostersImageInfo[photonum];
		int pwidth = 0;
		int pheight = 0;
		String bgpath = "";
		String fgpath = "";
		String contentpath = getFilesDir() + "/" + FileUtil.getPackItemsContentPath("jigsaw", "posters_content") + "/" + postersname;
		String infospath = contentpath + "/" + postersjsonsname + ".txt";
		// Same counting as the free masks: masks[photonum - 2].
		int index = photonum - 2;
		String infoscontent = readTxtFile(infospath);
		try {
			JSONObject dataJson = new JSONObject(infoscontent);
			String name = dataJson.getString("name");
			pwidth = Integer.parseInt(dataJson.getString("width"));
			pheight = Integer.parseInt(dataJson.getString("height"));
			JSONArray background = dataJson.getJSONArray("background");
			JSONArray top = dataJson.getJSONArray("top");
			// Only the first background and top image names are used, resolved inside the
			// template's own folder.
			bgpath = contentpath + "/" + background.getString(0);
			fgpath = contentpath + "/" + top.getString(0);
			JSONArray masks = dataJson.getJSONArray("masks");
			JSONObject item = masks.getJSONObject(index);
			String count = item.getString("count");
			JSONArray mask = item.getJSONArray("mask");

			for (int j = 0; j < photonum; j++) {
				lists[j] = new ArrayList<LinkedHashMap>();
				LinkedHashMap<Integer, PathParam> points = new LinkedHashMap<Integer, PathParam>();
				JSONObject pitem = mask.getJSONObject(j);
				JSONArray point = pitem.getJSONArray("point");
				for (int k = 0; k < point.length(); k++) {
					JSONObject pitems = point.getJSONObject(k);
					String x = pitems.getString("x");
					String y = pitems.getString("y");
					PathParam pp = new PathParam();
					pp.x = Integer.parseInt(x);
					pp.y = Integer.parseInt(y);
					points.put(k, pp);
				}
				lists[j].add(points);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs even when parsing failed, giving infos with empty paths, zero sizes and null point
		// lists.
		for (int i = 0; i < photonum; i++) {
			PostersImageInfo info = new PostersImageInfo();
			info.setBackground(bgpath);
			info.setForeground(fgpath);
			info.setBgwidth(pwidth);
			info.setBgheight(pheight);
			info.setPoints(lists[i]);
			infos[i] = info;
		}
		return infos;
	}

	/**
	 * Unzips the raw moder_default pack into the files directory, where loadModerDefaultData scans
	 * it. setReadable(true, false) grants read access to all users, not only the owner. The stream
	 * is always closed.
	 */
	private void loadModerDefault() {
		String filename = "moder_default";
		String contentpath = getFilesDir() + "/" + FileUtil.getPackItemsContentPath("jigsaw", filename);
		File packageDirectory = new File(contentpath);
		packageDirectory.mkdirs();
		packageDirectory.setReadable(true, false);
		InputStream stream = null;
		try {
			Resources resources = getResources();
			int contentResId = resources.getIdentifier(filename, "raw", this.getPackageName());
			stream = resources.openRawResource(contentResId);
			IOUtils.unzip(stream, packageDirectory);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			IOUtils.closeSilently(stream);
		}

	}

	/**
	 * Same unpacking for the moder_style pack, which holds the font style files getModerType
	 * reads.
	 */
	private void loadDefaultModerStyle() {
		String filename = "moder_style";
		String contentpath = getFilesDir() + "/" + FileUtil.getPackItemsContentPath("jigsaw", filename);
		File packageDirectory = new File(contentpath);
		packageDirectory.mkdirs();
		packageDirectory.setReadable(true, false);
		InputStream stream = null;
		try {
			Resources resources = getResources();
			int contentResId = resources.getIdentifier(filename, "raw", this.getPackageName());
			stream = resources.openRawResource(contentResId);
			IOUtils.unzip(stream, packageDirectory);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			IOUtils.closeSilently(stream);
		}

	}

	/**
	 * Unpacks the bundled poster pack and makes sure the default poster has a JigsawDao record,
	 * then reloads the whole poster list. The record's dir and json match the initial postersname
	 * and postersjsonsname.
	 */
	private void loadDefaultPostersImageInfo() {
		String contentpath = getFilesDir() + "/" + FileUtil.getPackItemsContentPath("jigsaw", "posters_content");
		// Android resource names cannot contain a hyphen, so the raw resource uses an underscore
		// while the folder name in postersname has one.
		String zipname = "mosaic_default2";
		File packageDirectory = new File(contentpath);
		packageDirectory.mkdirs();
		packageDirectory.setReadable(true, false);
		InputStream stream = null;
		try {
			Resources resources = getResources();
			int contentResId = resources.getIdentifier(zipname, "raw", this.getPackageName());
			stream = resources.openRawResource(contentResId);
			IOUtils.unzip(stream, packageDirectory);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			IOUtils.closeSilently(stream);
		}
		boolean ishasinfo = JigsawDao.getInstance(this).isHasInfors("mosaic-default2");
		if (!ishasinfo) {
			List<Jigsawinfo> tempinfo = new ArrayList<Jigsawinfo>();
			Jigsawinfo info = new Jigsawinfo();
			info.dir = "mosaic-default2";
			info.json = "default2";
			tempinfo.add(info);
			JigsawDao.getInstance(this).saveInfos(tempinfo);
		}
		jigsawPostersDatalist = JigsawDao.getInstance(this).getInfos();
	}

	/**
	 * Unzips the free_default1 mask pack into free_content and copies the raw free_backgound1
	 * image there as a png, overwriting any earlier copy, so that freebgtype 1 paths resolve. All
	 * three streams are closed in finally whatever fails.
	 */
	private void loadDefaultFreeImageInfo() {
		String filename = "free_default1";
		String bgname = "free_backgound1";
		String contentpath = getFilesDir() + "/" + FileUtil.getPackItemsContentPath("jigsaw", "free_content");
		File iconFile = new File(contentpath + "/" + bgname + ".png");
		File packageDirectory = new File(contentpath);
		packageDirectory.mkdirs();
		packageDirectory.setReadable(true, false);
		InputStream stream = null;
		InputStream bgstream = null;
		FileOutputStream fos = null;
		try {
			Resources resources = getResources();
			int contentResId = resources.getIdentifier(filename, "raw", this.getPackageName());
			stream = resources.openRawResource(contentResId);
			IOUtils.unzip(stream, packageDirectory);
			int bgcontentResId = resources.getIdentifier(bgname, "raw", this.getPackageName());
			bgstream = resources.openRawResource(bgcontentResId);
			fos = new FileOutputStream(iconFile, false);
			IOUtils.copyFile(bgstream, fos);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			IOUtils.closeSilently(stream);
			IOUtils.closeSilently(bgstream);
			IOUtils.closeSilently(fos);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Goes through loaddata4 so the progress dialog shows before the render and save.
		case R.id.checkBtn:
			loaddata4();
			break;
		case R.id.btnpre:
			// Wraps backwards: from 0 the count is set to the list size and then lowered, so with
			// 3 posters index 0 goes to 2. An empty list leaves btncount at 0 and loads nothing.
			if (type == 2) {
				if (btncount == 0) {
					btncount = jigsawPostersDatalist.size();
				}
				if (btncount > 0) {
					btncount--;
					loaddata3();
				}
			} else if (type == 3) {
				// Moder templates wrap the same way but load at once on the main thread, without
				// the dialog.
				if (btnmoder == 0) {
					btnmoder = listInfo.size();
				}
				if (btnmoder > 0) {
					btnmoder--;
					loadModerJigsaw(btnmoder);
				}

			}
			break;
		case R.id.btnnext:
			if (type == 2) {
				// Wraps forwards: at the last index btncount becomes -1 and is then raised to 0.
				if (btncount == jigsawPostersDatalist.size() - 1) {
					btncount = -1;
				}
				if (btncount < jigsawPostersDatalist.size() - 1) {
					btncount++;
					loaddata3();
				}
			} else if (type == 3) {
				if (btnmoder == listInfo.size() - 1) {
					btnmoder = -1;
				}
				if (btnmoder < listInfo.size() - 1) {
					btnmoder++;
					loadModerJigsaw(btnmoder);
				}
			}
			break;
		case R.id.ibchoice:
			// Types 1 and 2 open JigsawDownload with the mode as the request code; type 3 only
			// flips the background color.
			Intent choice = new Intent(this, JigsawDownload.class);
			choice.putExtra("type", type);
			if (type == 1) {
				choice.putExtra("url", freeurl);
				startActivityForResult(choice, type);
			} else if (type == 2) {
				choice.putExtra("url", postersurl);
				startActivityForResult(choice, type);
			} else if (type == 3) {
				if (!ismoderchoice) {
					mlayout.setBackgroundColor(0xFF000000);
					ismoderchoice = true;
				} else {
					mlayout.setBackgroundColor(0xFFFFFFFF);
					ismoderchoice = false;
				}
			}
			break;

		case R.id.ibadddel:
			// The intent is only a result payload; RESULT_OK goes back to the caller and this
			// screen closes.
			Intent newIntent2 = new Intent(this, PhotoPicActivity.class);
			setResult(RESULT_OK, newIntent2);
			finish();
			break;
		case R.id.ibangle:
			// Reads the angle from the first child and writes the stepped value to every child, so
			// all stay in step. From the 10 set in getModerInfos it goes 20, 30, 40, 50, then back
			// down 40 to 0, then 10 again.
			ModerJigsawView mview = null;
			mview = (ModerJigsawView) mlayout.getChildAt(0);
			int angel = mview.getAngel();
			if (angel >= 50) {
				ischange = true;
			} else if (angel <= 0) {
				ischange = false;
			}
			if (ischange) {
				angel -= 10;
			} else {
				angel += 10;
			}
			for (int i = 0; i < mlayout.getChildCount(); i++) {
				ModerJigsawView tempview = (ModerJigsawView) mlayout.getChildAt(i);
				tempview.setAngel(angel);
			}
			break;
		case R.id.freebtn:
			// loaddata2 posts mUpdateResults, which runs after this handler returns, so type is
			// already 1 when it is read.
			if (type != 1) {
				loaddata2();
				jigsawFreePrevNext();
				type = 1;
			}
			break;
		case R.id.postersbtn:
			if (type != 2) {
				loaddata2();
				jigsawPostersPrevNext();
				type = 2;
			}
			break;
		case R.id.moderbtn:
			if (type != 3) {
				loaddata2();
				jigsawModerPrevNext();
				type = 3;
				// The next ibchoice press in moder mode then turns the background black.
				ismoderchoice = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows prev/next only when there is more than one free template.
	 */
	public void jigsawFreePrevNext() {
		if (jigsawFreeDatalist.size() > 1) {
			btnprev.setVisibility(View.VISIBLE);
			btnnext.setVisibility(View.VISIBLE);
		} else {
			btnprev.setVisibility(View.GONE);
			btnnext.setVisibility(View.GONE);
		}
	}

	/**
	 * Moder mode always shows prev/next, whatever listInfo holds.
	 */
	public void jigsawModerPrevNext() {
		btnprev.setVisibility(View.VISIBLE);
		btnnext.setVisibility(View.VISIBLE);
	}

	public void jigsawPostersPrevNext() {
		if (jigsawPostersDatalist.size() > 1) {
			btnprev.setVisibility(View.VISIBLE);
			btnnext.setVisibility(View.VISIBLE);
		} else {
			btnprev.setVisibility(View.GONE);
			btnnext.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads a UTF-8 text file into one string with line breaks dropped, which the JSON parsing
	 * here accepts. When the path is not a file it shows a toast and returns an empty string. On a
	 * read error it returns what was read so far.
	 */
	public String readTxtFile(String filePath) {
		String content = "";
		try {
			String encoding = "utf-8";
			File file = new File(filePath);
			if (file.isFile() && file.exists()) { // 判断文件是否存在
				InputStreamReader read = new InputStreamReader(new FileInputStream(file), encoding);// 考虑到编码格式
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTxt = null;
				long beforeTime = System.currentTimeMillis();
				while ((lineTxt = bufferedReader.readLine()) != null) {
					content += lineTxt;
				}
				long afterTime = System.currentTimeMillis();
				long timeDistance = afterTime - beforeTime;
				System.out.println("total load time : " + timeDistance);
				read.close();
			} else {
				Toast.makeText(this, "找不到指定文件", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Sets the free layout's background from the packaged png, bounded to 600 by 800, or from
	 * freepicpath decoded at full size. It uses layout, so it needs loadFreeJigsaw to have run.
	 */
	public void loadFreeBg() {
		String contentpath = getFilesDir() + "/" + FileUtil.getPackItemsContentPath("jigsaw", "free_content");
		Bitmap temp = null;
		if (freebgtype == 1) {
			temp = FileUtil.createImageThumbnail(contentpath + "/" + freename + ".png", 600, 800);
		} else if (freebgtype == 2) {
			temp = BitmapFactory.decodeFile(freepicpath);
		}
		Drawable bgdrawable = new BitmapDrawable(temp);
		layout.setBackground(bgdrawable);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The extra read depends on freebgtype: "json" names a packaged background, "path" a
		// picture.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (freebgtype == 1) {
				freename = data.getStringExtra("json");
			} else {
				freepicpath = data.getStringExtra("path");
			}
			loadFreeBg();
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			postersname = data.getStringExtra("dir");
			postersjsonsname = data.getStringExtra("json");
			// prev/next go on from the poster chosen
			for (int i = 0; i < jigsawPostersDatalist.size(); i++) {
				if (jigsawPostersDatalist.get(i).dir.equals(postersname)) {
					btncount = i;
				}
			}
			loadPostersJigsaw();
			jigsawPostersPrevNext();
		} else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
			// Code 5 carries a color for the last child of the moder layout.
			String color = data.getStringExtra("color");
			ModerJigsawView mview = null;
			mview = (ModerJigsawView) mlayout.getChildAt(mlayout.getChildCount() - 1);
			mview.setBgColor(color);
		} else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {

			// Code 4 carries a font style file; the last child's styles are replaced with those
			// getModerType parses from it.
			String path = data.getStringExtra("path");
			getModerType(2, path);
			ModerJigsawView mview = null;
			mview = (ModerJigsawView) mlayout.getChildAt(mlayout.getChildCount() - 1);
			mview.setModerType(lmfi);

		} else if (requestCode == ACTION_REQUEST_FEATHER && resultCode == Activity.RESULT_OK) {
			// The edited collage (the editor's output Uri) goes on to the upload screen.
			startActivity(new Intent(this, UploadActivity.class).setData(data.getData()));
		}
	}

	/**
	 * Opens the editor on uri, which writes a JPEG at quality 90 to a new timestamped file in the
	 * gallery folder. Without mounted external storage it only shows a toast. When no output file
	 * can be named, it shows an alert.
	 */
	private void startFeather(Uri uri) {
		if (!isExternalStorageAvilable()) {
			Toast.makeText(this, "检测到没有SD卡", Toast.LENGTH_SHORT).show();
			return;
		}
		File file = getNextFileName();
		if (file != null) {
			mOutputFilePath = file.getAbsolutePath();

			Intent newIntent = new Intent(this, FeatherActivity.class);
			newIntent.setData(uri);
			newIntent.putExtra("extra-api-key-secret", API_SECRET);
			newIntent.putExtra("output", Uri.parse("file://" + mOutputFilePath));
			newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
			newIntent.putExtra("output-quality", 90);
			newIntent.putExtra("white-label", true);
			newIntent.putExtra("cropValue", 1);
			newIntent.putExtra("from", "UploadBagActivity");
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The longest screen side divided by 1.2 caps the editor image size: 1920 px gives
			// 1600.
			int max_size = Math.max(dm.widthPixels, dm.heightPixels);
			max_size = (int) (max_size / 1.2f);
			newIntent.putExtra("max-image-size", max_size);
			// Session id is the SHA-256 of the current time in milliseconds joined with mApiKey,
			// so each launch gets a new id.
			mSessionId = StringUtils.getSha256(System.currentTimeMillis() + mApiKey);
			newIntent.putExtra("output-hires-session-id", mSessionId);
			newIntent.putExtra("save-on-no-changes", true);
			startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
		} else {
			new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title).setMessage("Failed to create a new File").show();
		}
	}

	private boolean isExternalStorageAvilable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Names the editor output after the current time in milliseconds. Returns null when the
	 * gallery folder is missing, which startFeather turns into an alert.
	 */
	private File getNextFileName() {
		if (mGalleryFolder != null) {
			if (mGalleryFolder.exists()) {
				File file = new File(mGalleryFolder, "mika_" + System.currentTimeMillis() + ".jpg");
				return file;
			}
		}
		return null;
	}

	/**
	 * Uses a mika folder under the public Pictures directory from Froyo on, and under the storage
	 * root before that, creating it if needed. Falls back to the storage root when there is no
	 * base folder or mkdirs fails.
	 */
	private File createFolders() {
		File baseDir;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			baseDir = Environment.getExternalStorageDirectory();
		} else {
			baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}
		if (baseDir == null)
			return Environment.getExternalStorageDirectory();

		File aviaryFolder = new File(baseDir, FOLDER_NAME);

		if (aviaryFolder.exists())
			return aviaryFolder;
		if (aviaryFolder.mkdirs())
			return aviaryFolder;

		return Environment.getExternalStorageDirectory();
	}

	/**
	 * One moder template: type picks the cell that gets type 2 and the launcher icon, and lminfo
	 * holds each cell's rectangle.
	 */
	class moder_info {
		public int type;
		public List<ModerImageInfo> lminfo;
	}
}
