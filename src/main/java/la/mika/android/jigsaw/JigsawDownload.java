/*
 * Shows a window-sized picker that lists jigsaw backgrounds (type 1) or posters (type 2) from a
 * JSON catalog at the "url" extra, split into items already on disk and items still to fetch. A
 * worker thread builds the three shared lists and loads preview bitmaps, then posts to
 * dataHandler, which binds the two grids on the main thread. Tapping a local item returns its dir
 * and json to the caller through setResult and finish. Tapping a remote item first downloads or
 * unzips it in the background, and message 3 then records posters before returning. The more
 * button instead returns the file path of an image picked from the gallery.
 */
package la.mika.android.jigsaw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.common.utils.IOUtils;
import com.aviary.android.feather.download.DialogDownload;
import com.aviary.android.feather.download.ImageFileCache;
import com.aviary.android.feather.download.ImageGetFormHttp;
import com.aviary.android.feather.download.ImageMemoryCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import la.mika.android.R;
import la.mika.android.jigsaw.utils.FileUtil;
import la.mika.android.jigsaw.utils.JigsawDao;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class JigsawDownload extends Activity implements View.OnClickListener{
	/**
	 * totaldatalist first holds every parsed catalog entry and, after the local entries are
	 * removed, only those still to download; datalist holds the entries found on disk and
	 * downdatalist the remote ones with their previews.
	 */
	private List<Jigsawinfo> totaldatalist;
	private List<Jigsawinfo> downdatalist;
	private List<Jigsawinfo> datalist;
	private GridView gridview1;
	private GridView gridview2;
	private ImageMemoryCache imcache;
	private ImageFileCache ifcache;
	private TextView donetxt;
	private TextView downtext;
	private ProgressDialog loaddialog;
	/**
	 * 1 selects the background routines in loaddata and loadJigsaw, and any other value selects
	 * the poster routines; onCreate defaults to 1 when the extra is absent.
	 */
	private int type=0;
	private String  templisturl;
	private Display display;
	private Button btnmore;
	/**
	 * Request code for the gallery pick, matched again in onActivityResult.
	 */
	public static int FLAG_CHOICE_MORE=3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jiasaw_download);
		WindowManager m = getWindowManager(); 
		display = m.getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
        // The window is sized from the display, e.g. 1080x1920 gives 972x1536 centred.
        p.width=(int)(display.getWidth()*0.9);
        p.height =(int) ( display.getHeight() * 0.8);
        p.gravity =Gravity.CENTER; 
        getWindow().setAttributes(p);
        imcache=new ImageMemoryCache(this);
        ifcache=new ImageFileCache();
		donetxt=(TextView) findViewById(R.id.donedownloadname);
		downtext=(TextView) findViewById(R.id.ddownloadname);
		gridview1=(GridView) findViewById(R.id.donegridview);
		gridview2=(GridView) findViewById(R.id.downgridview);
		btnmore=(Button)findViewById(R.id.btnmore);
		btnmore.setOnClickListener(this);
		Intent intent=getIntent();
		type=intent.getIntExtra("type",1);
		templisturl=intent.getStringExtra("url");
		// Values other than 1 and 2 keep the layout's labels and button visibility but still load
		// through getDataList.
		if(type==1){//1:为背景 2:为海报
			donetxt.setText("选择已下载的背景");
			downtext.setText("下载更多的背景");	
			btnmore.setVisibility(View.VISIBLE);
		}else if(type==2){
			donetxt.setText("选择已下载的海报");
			downtext.setText("下载更多的海报");			
			btnmore.setVisibility(View.GONE);
		}
		loaddata(type);
	}
	/**
	 * 点击数据加载功能
	 */
	private void loaddata(final int type){
		// Indeterminate and cancelable; the handler dismisses it on messages 1, -1 and 3.
		loaddialog = ProgressDialog.show(JigsawDownload.this,null, "数据加载中，请稍后", true,true);
		// Network and file work stays off the main thread; results reach the views only through
		// dataHandler messages.
		Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				if(type==1){
					getBgDataList();	
				}else{
					getDataList();	
				}
				
			}
		});
		thread.start();
	}
	
	
	/**
	 * 判断手机中是否存在相关的文件
	 */
	private void getBgDataList(){
		// Each background entry needs imagename, imageurl and preview; its local file is
		// <free_content>/<imagename>.png, and dir and json both carry imagename, which
		// downloadFreeJigsaw uses as the file name.
		try {
			datalist=new ArrayList<Jigsawinfo>();
			downdatalist=new ArrayList<Jigsawinfo>();
			totaldatalist=new ArrayList<Jigsawinfo>();
			String newcontent=readNewContent(templisturl);		
			JSONObject dataJson = new JSONObject(newcontent);
			JSONArray template = dataJson.getJSONArray("template");
		    for (int i = 0; i < template.length(); i++) {
		    	// An entry missing a key is skipped, and parsing goes on with the next one.
		    	try {
		        JSONObject temps = template.getJSONObject(i);
		        String imagename = temps.getString("imagename");
		        String imageurl= temps.getString("imageurl");
		        String previewurl=temps.getString("preview");
		        String bgpath= getFilesDir()+ "/" + FileUtil.getPackItemsContentPath("jigsaw","free_content") +"/"+imagename+".png";
		        Jigsawinfo jsi=new Jigsawinfo();
		        jsi.contentpath=bgpath;
		        jsi.image=bgpath;
		        jsi.imageurl=imageurl;
		        jsi.previewurl=previewurl;
		        jsi.dir=imagename;
		        jsi.json=imagename;
				totaldatalist.add(jsi);
		    	}catch (Exception e) {
					e.printStackTrace();
				}
		    }	
		    // An entry counts as downloaded only when its .png file already exists.
		    if(totaldatalist.size()>0){
		    	for(int i=0;i<totaldatalist.size();i++){
		    		Jigsawinfo jsi= totaldatalist.get(i);
		    		File cfile=new File(jsi.contentpath);
		    		if(cfile.exists()){// 获取的目录存在
		    			jsi.type=0;
		    			datalist.add(jsi);
		    		}
		    	}
		    }
		    // The same objects sit in both lists, so each local entry is removed, leaving only the
		    // entries to download.
		    if(datalist.size()>0){
		    	for(int i=0;i<datalist.size();i++){
		    		Jigsawinfo jsi= datalist.get(i);
		    		totaldatalist.remove(jsi);
		    	}
		    }
		    if(totaldatalist.size()>0){
		    	for(int i=0;i<totaldatalist.size();i++){
		    		Jigsawinfo jsi= totaldatalist.get(i);
		    		// Previews load one after another on this worker thread; an entry whose
		    		// preview could not be fetched is still listed with a null bitmap.
		    		Bitmap bit=getBitmap(jsi.previewurl);
		    		jsi.bitimage=bit;
		    		jsi.type=1;
		    		downdatalist.add(jsi);
		    	}
		    }
		    // Message 1 tells the handler that both lists are ready to bind.
		    Message message = new Message();
			message.what = 1;
			dataHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			e.printStackTrace();
			Message message = new Message();
			message.what = -1;
			dataHandler.sendMessage(message);
		}
	}
	/**
	 * 获取海报相关的信息。
	 */
	private void getDataList(){
		// Each poster entry needs dir, image, package and json; the poster counts as downloaded
		// when the directory <posters_content>/<dir> exists.
		try { 
			datalist=new ArrayList<Jigsawinfo>();
			downdatalist=new ArrayList<Jigsawinfo>();
			totaldatalist=new ArrayList<Jigsawinfo>();
			String newcontent=readNewContent(templisturl);		
			JSONObject dataJson = new JSONObject(newcontent);
			JSONArray template = dataJson.getJSONArray("template");
		    for (int i = 0; i < template.length(); i++) {
		    	try {
		        JSONObject temps = template.getJSONObject(i);
		        String dir = temps.getString("dir");
		        String imageurl= temps.getString("image");
		        String contenturl=temps.getString("package");
		        String contentpath = getFilesDir() + "/" + FileUtil.getPackItemsContentPath("jigsaw", "posters_content")+"/"+dir;
		        String json = temps.getString("json");
		        // Only the text before the first dot is kept, e.g. "city.json" gives "city" and
		        // the icon <dir>/city.png; a value with no dot is kept whole.
		        String[] strs=json.split("\\.");
		        String imagename=strs[0];
		        String iconpath = getFilesDir() + "/" + FileUtil.getPackItemsContentPath("jigsaw", "posters_content") +"/"
						+ dir+"/"+imagename+".png";
		        Jigsawinfo jsi=new Jigsawinfo();
		        jsi.dir=dir;
		        jsi.image=iconpath;
		        jsi.contentzip=contenturl;
		        jsi.json=strs[0];
		        jsi.imageurl=imageurl;
		        jsi.contentpath=contentpath;
				totaldatalist.add(jsi);
		    	}catch (Exception e) {
					e.printStackTrace();
				}
		    }	
		    
		    if(totaldatalist.size()>0){
		    	for(int i=0;i<totaldatalist.size();i++){
		    		Jigsawinfo jsi= totaldatalist.get(i);
		    		  File cfile=new File(jsi.contentpath);
		    		  if(cfile.exists()){// 获取的目录存在
		    				jsi.type=0;
		    				datalist.add(jsi);
		    		  }
		      }
		     }
		    if(datalist.size()>0){// 本地已经下载的目录
		    	for(int i=0;i<datalist.size();i++){
		    		Jigsawinfo jsi= datalist.get(i);
		    		totaldatalist.remove(jsi);
		    	}
		    }
		    if(totaldatalist.size()>0){
		    	for(int i=0;i<totaldatalist.size();i++){
		    		Jigsawinfo jsi= totaldatalist.get(i);
		    		 // Posters use their "image" URL as the grid preview.
		    		 Bitmap bit=getBitmap(jsi.imageurl);
		    		 jsi.bitimage=bit;
		    		 jsi.type=1;
		    		 downdatalist.add(jsi);
		    	}
		    }
		    Message message = new Message();
			message.what = 1;
			dataHandler.sendMessage(message);	
		} catch (Exception e) {			
			e.printStackTrace();
			Message message = new Message();
			message.what = -1;
			dataHandler.sendMessage(message);
		}
		
	}
	
	/**
	 * 获取网络数据。
	 */
	public String readNewContent(String url) {
		// Reads the response byte by byte into a buffer that starts at 100 bytes and grows, then
		// decodes it as UTF-8; on any failure the empty string is returned and the caller's JSON
		// parse sends it to its -1 path.
		String myString = "";
		InputStream is = null;
		try {
			is = ImageGetFormHttp.getStream(url);
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(100);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

			myString = new String(baf.toByteArray(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeSilently(is);
		}
		return myString;
	}

	/**
	 * 获取图片，依次从内存缓存、文件缓存、网络获取。
	 */
	public  Bitmap getBitmap (String url) {
		// Looks in the memory cache, then the file cache, then the network; a network stream is
		// saved to the file cache and decoded from there, and any hit is added to the memory
		// cache. Returns null when no stream can be opened.
		Bitmap result = imcache.getBitmapFromCache(url);
			if (result == null) {
			    result=ifcache.getImage(url);
			    if(result==null){
			    	InputStream is=ImageGetFormHttp.getStream(url);
				    if(is!=null){
				    	ifcache.saveBitmap(is, url);
				    	result=ifcache.getImage(url);
						imcache.addBitmapToCache(url, result);
				    }
			    }else{
			    	imcache.addBitmapToCache(url, result);
			    }
		}
		return result;
	}
	
   /**
    * Created as a field while the activity is built on the main thread, so handleMessage runs
    * there and may touch the views; 1 binds the grids, -1 reports failure, 3 finishes a download.
    */
   private  Handler dataHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			gridview1.setAdapter(getGridViewAdapter(datalist));
			gridview2.setAdapter(getGridViewAdapter(downdatalist));
			loaddialog.dismiss();
		} else if (msg.what == -1) {
			Toast.makeText(JigsawDownload.this, "网络异常，数据加载失败", Toast.LENGTH_SHORT).show();
			loaddialog.dismiss();
		}else if(msg.what==3){
			Bundle bundle=msg.getData();
			String dir=bundle.getString("dir");
			String json=bundle.getString("json");
			// Only posters are recorded: a dir not yet in JigsawDao is saved and appended to
			// JigsawActivity's static list, and btncount becomes its last index, e.g. size 5 gives
			// 4.
			if(type==2){//1:为背景 2:为海报
				if(!JigsawDao.getInstance(JigsawDownload.this).isHasInfors(dir)){
					List<Jigsawinfo> tempinfo=new ArrayList<Jigsawinfo>(); 
					Jigsawinfo info=new Jigsawinfo();
					info.dir=dir;
					info.json=json;
					tempinfo.add(info);
					JigsawDao.getInstance(JigsawDownload.this).saveInfos(tempinfo);
					JigsawActivity.jigsawPostersDatalist.add(info);
					JigsawActivity.btncount=JigsawActivity.jigsawPostersDatalist.size()-1;
				}
			}
			// Returns the result to the caller before the dialog is dismissed.
			JigsawStartActivity(dir, json);
			loaddialog.dismiss();
		}
	}
};
    private ImageGridAdapter getGridViewAdapter(List<Jigsawinfo> prelist) {
		ImageGridAdapter adapter = new ImageGridAdapter(this,prelist);
		return adapter;
	}
   /**单击下载资源*/
   public void loadJigsaw(final Jigsawinfo  jsi){
	    // Reuses the loading dialog and thread pattern of loaddata; the handler's 3 or -1 message
	    // closes the dialog.
	    loaddialog = ProgressDialog.show(JigsawDownload.this,null, "数据加载中，请稍后", true,true);
	    Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				if(type==1){
					downloadFreeJigsaw(jsi);	
				}else{
					downloadPostersJigsaw(jsi);
				}
			}
		});
		thread.start();
    }
 
   /**
    * 下载自由功能的背景图片资源
    * */
   public void downloadFreeJigsaw(Jigsawinfo  jsi) {
	// The background is stored as <free_content>/<dir>.png, the same path getBgDataList checks, so
	// a later listing shows it as local.
	String contentpath = getFilesDir() + "/"+ FileUtil.getPackItemsContentPath("jigsaw", "free_content") ;	
 	File iconFile= new File(contentpath+"/"+jsi.dir+".png");
	File packageDirectory = new File(contentpath);
	packageDirectory.mkdirs();
	packageDirectory.setReadable(true, false);
	InputStream stream = null;
	FileOutputStream foStream = null;
	try {
		String basePath = packageDirectory.getCanonicalPath() + File.separator;
		// Rejects any dir whose canonical path falls outside the folder, e.g. "../x" resolves to
		// the parent and throws before anything is written.
		if (!iconFile.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid image name: " + jsi.dir);
		}
		stream = ImageGetFormHttp.getStream(jsi.imageurl);
		foStream = new FileOutputStream(iconFile, true);
		IOUtils.copyFile(stream, foStream);
		Message message = new Message();
		Bundle bundle=new Bundle();
		bundle.putString("dir", jsi.dir);
		bundle.putString("json", jsi.json);
		message.what = 3;
		message.setData(bundle);
		dataHandler.sendMessage(message);
	} catch (Exception e) {
		e.printStackTrace();
		// The file is deleted only when the output stream was opened, since only then can a
		// partial file exist.
		if (foStream != null) {
			iconFile.delete(); // 没下载完的文件不能算已下载
		}
		Message message = new Message();
		message.what = -1;
		dataHandler.sendMessage(message);
	} finally {
		IOUtils.closeSilently(stream);
		IOUtils.closeSilently(foStream);
	}
  }
  public void downloadPostersJigsaw(Jigsawinfo  jsi){
	// The archive is unpacked into the posters root; getDataList treats the entry as local once
	// <dir> exists there.
	String contentpath = getFilesDir() + "/"+ FileUtil.getPackItemsContentPath("jigsaw", "posters_content") ;
	File packageDirectory = new File(contentpath);
	packageDirectory.mkdirs();
	packageDirectory.setReadable(true, false);
	InputStream stream = null;
	try {
		stream = ImageGetFormHttp.getStream(jsi.contentzip);
		IOUtils.unzip(stream, packageDirectory);
		Message message = new Message();
		Bundle bundle=new Bundle();
		bundle.putString("dir", jsi.dir);
		bundle.putString("json", jsi.json);
		message.what = 3;
		message.setData(bundle);
		dataHandler.sendMessage(message);
		
	} catch (Exception e) {
		e.printStackTrace();
		// Removes <dir> after a failed unzip so that a partial folder is not listed as downloaded.
		DialogDownload.delFolder(new File(packageDirectory, jsi.dir).getPath()); // 没解压完的目录不能算已下载
		Message message = new Message();
		message.what = -1;
		dataHandler.sendMessage(message);
	} finally {
		IOUtils.closeSilently(stream);
	}
  }
  
  /**
   * Passes dir and json back to the caller with result code -1, which equals RESULT_OK, and closes
   * this picker without starting another activity.
   */
  public void JigsawStartActivity(String dir,String json) {
		Intent newIntent = new Intent(this, JigsawActivity.class);
		newIntent.putExtra("dir", dir);
		newIntent.putExtra("json", json);
		setResult(-1, newIntent);
		finish();
	}
  /**
   * Holds the list by reference, so it shows whatever the list holds when it is bound.
   */
  public class ImageGridAdapter extends BaseAdapter {
		private List<Jigsawinfo> infolist;
		private Context context;

		public ImageGridAdapter(Context context, List<Jigsawinfo> datalist) {
			this.infolist = datalist;
			this.context=context;
		}
		@Override
		public int getCount() {
			// A null list shows as an empty grid.
			int count = 0;
			if (this.infolist != null) {
				count = this.infolist.size();
			}
			return count;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		   	Holder holder = null;
			// Reuses the holder from a recycled view so the ImageView lookup runs only once per
			// view.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(context, R.layout.jigsaw_item_download, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.downloadimage);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
		    Jigsawinfo jsi=infolist.get(position);
		    // Type 1 shows the downloaded preview; type 0 decodes a thumbnail bounded by 600x800
		    // from the local file on each bind.
		    if(jsi.type==1){
				holder.iv.setImageBitmap(jsi.bitimage);
            }else if(jsi.type==0){// 大图片
                Bitmap temp = FileUtil.createImageThumbnail(jsi.image, 600,800);
				holder.iv.setImageBitmap(temp);
            }
            // A new listener is set on each bind so it uses this position; returning true consumes
            // every event, so taps are handled here and not as clicks.
            holder.iv.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		                switch (event.getAction()) {
		                case MotionEvent.ACTION_DOWN:// 按下
		                    // Pressing darkens the image by 80; release or cancel restores it.
		                    FileUtil.changeLight((ImageView) v, -80);
		                    break;
		
		                case MotionEvent.ACTION_MOVE:
		                    break;
		
		                case MotionEvent.ACTION_UP:// 放开  
		                    FileUtil.changeLight((ImageView) v, 0);
		                    Jigsawinfo jsi=infolist.get(position);
		                    // Remote items start a download, while local items return at once.
		                    if(jsi.type==1){
		                    	loadJigsaw(jsi);
		                    }else if(jsi.type==0) {
		                    	JigsawStartActivity(jsi.dir,jsi.json);
		                    }
		                    // Any tap on a grid item sets freebgtype to 1, and a gallery pick in
		                    // selectImage sets it to 2.
		                    JigsawActivity.freebgtype=1;
		                    break;
		                case MotionEvent.ACTION_CANCEL:
		                    FileUtil.changeLight((ImageView) v, 0);
		                    break;
		                case MotionEvent.ACTION_OUTSIDE:
		                    break;
		
		                }
		               return true;
		            }
		        });
			return convertView;
		}
		class Holder {
			private ImageView iv;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {// 选择各个模板
		 case R.id.btnmore:
		  // Opens a content picker filtered to images; the result arrives in onActivityResult
		  // under FLAG_CHOICE_MORE.
		  Intent intent = new Intent();
		    /* 开启Pictures画面Type设定为image */
		    intent.setType("image/*");
		    /* 使用Intent.ACTION_GET_CONTENT这个Action */
		    if(Build.VERSION.SDK_INT >= 19){
		    	intent.setAction(Intent.ACTION_GET_CONTENT);
			    /* 取得相片后返回本画面 */
			    startActivityForResult(intent, FLAG_CHOICE_MORE);
		    }else {
		    	intent.setAction(Intent.ACTION_GET_CONTENT);
			    startActivityForResult(intent, FLAG_CHOICE_MORE);
		    }
		   break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, other request codes and empty results are ignored, and the picker stays
		// open.
		if (requestCode == FLAG_CHOICE_MORE&& resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				selectImage(uri);
			}
		}
	}
	@SuppressWarnings("deprecation")
	public void selectImage(Uri u_selectedImage) {
		// Only URIs with an authority are resolved, by querying their DATA column for a file path;
		// a missing cursor, column or row shows a toast.
		if (!TextUtils.isEmpty(u_selectedImage.getAuthority())) {
			Cursor cursor = getContentResolver().query(u_selectedImage,new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (cursor == null) {
				Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
				return;
			} else {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (index < 0 || !cursor.moveToFirst()) {
					cursor.close();
					Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
					return;
				}
				String path = cursor.getString(index);
				cursor.close();
				// Returns the picked file path with RESULT_OK; the static flag is still set after
				// finish because finish does not end this method.
				Intent newIntent = new Intent(this, JigsawActivity.class);
				newIntent.putExtra("path", path);
				setResult(-1, newIntent);
				finish();
			    JigsawActivity.freebgtype=2;
			}
		} else {
			// URIs without an authority are not resolved, and the toast shows their path.
			Toast.makeText(this, "图片没找到" + u_selectedImage.getPath(),Toast.LENGTH_SHORT).show();
		}
	}
}
