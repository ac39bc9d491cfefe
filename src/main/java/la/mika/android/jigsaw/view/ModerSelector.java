/*
 * Shows a dialog-sized picker grid. With the intent extra "type" equal to 1 (the default) it
 * offers a fixed colour palette; otherwise it offers a 200x200 preview drawn from each .txt style
 * description in the app's files directory. Lifting a finger on an item returns RESULT_OK with
 * either "color" or "path" and finishes. The chosen colour is also kept in the static tempcolor,
 * which later previews use as their background. Preview bitmaps collect in lmsi and are recycled
 * in onDestroy.
 */
package la.mika.android.jigsaw.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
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
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import la.mika.android.R;
import la.mika.android.jigsaw.JigsawActivity;
import la.mika.android.jigsaw.utils.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModerSelector extends Activity {
	private GridView colorgridview;
	private Button message;
	private Display d;
	private List<ModerSelectorInfo> lmsi = new ArrayList<ModerSelectorInfo>();
	private int type;
	/**
	 * Static, so a colour chosen in one instance becomes the preview background in the next.
	 */
	public static String tempcolor="#177cb0";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jigsaw_moder_selector);
		WindowManager m = getWindowManager();
		d = m.getDefaultDisplay(); 
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The window takes 90% of the display width and 80% of its height, e.g. 1080x1920 gives
		// 972x1536.
		lp.width = (int) (d.getWidth() * 0.9);
		lp.height = (int) (d.getHeight() * 0.8);
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
		colorgridview = (GridView) findViewById(R.id.colorgridview);
		message = (Button)findViewById(R.id.message);
		message.setBackgroundColor(Color.GRAY);
		type = getIntent().getIntExtra("type", 1);
		if(type == 1){
			 message.setText("信息背景颜色");
			loadColorData();
		}else{
			message.setText("信息样式选择");
			loadStyleData();
		}
	}
	
	private void loadColorData(){
		String[] colors = new String[]{"#9d2932", "#efdeb0", "#ed5736","#a88462",
				"#415065","#d7ecf1","#76664d","#a3e2c5","#a98175","#d4f2e8",
				"#b36d61","#c3272b","#424b50","#f3f8f1","#b9b612","#177cb0",
				"#789262","#494166"};
		for(int i=0 ; i<colors.length; i++){
			ModerSelectorInfo msi = new ModerSelectorInfo();
			msi.color = colors[i];
			lmsi.add(msi);
		}
		colorgridview.setAdapter(getSelectorGridAdapter(lmsi));
	}
	
	private void loadStyleData(){
		// File.listFiles gives no fixed order, so the preview order follows whatever the file
		// system returns.
		String contentpath = getFilesDir() + "/" + FileUtil.getPackItemsContentPath("jigsaw", "moder_style");
		File file = new File(contentpath);
		if (file.isDirectory()) {
			File[] fileArray = file.listFiles();
			if (fileArray != null && fileArray.length != 0) {
				for(int i=0; i<fileArray.length; i++ ){
					String path = fileArray[i].getAbsolutePath();
					String filetype = getFileType(path);
					// Only files whose name ends in a txt extension, in any case, are treated as
					// style descriptions.
					if("txt".equals(filetype)){
						GeneratingPreview(path);
					}
				}
			}
		}
		colorgridview.setAdapter(getSelectorGridAdapter(lmsi));
	}
	private void GeneratingPreview(String path){
		int newwidth = 200; //预览图的宽
		int newheight = 200; //预览图的高
		Bitmap newBM = Bitmap.createBitmap(newwidth, newheight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBM);
		canvas.drawColor(Color.parseColor(tempcolor));
		String infoscontent = readTxtFile(path);
		try {
			JSONObject dataJson = new JSONObject(infoscontent);
			
			// 样式数量
			int count = Integer.parseInt(dataJson.getString("count"));
			int width = Integer.parseInt(dataJson.getString("width"));
			int height = Integer.parseInt(dataJson.getString("height"));
			
			// 样式数组
			JSONArray styles = dataJson.getJSONArray("styles");
			for(int i=0; i<count; i++ ){
				JSONObject sitem = styles.getJSONObject(i);
				JSONObject style = sitem.getJSONObject("style");
				String type = style.getString("type");
				int textsize = Integer.parseInt(style.getString("textsize"));
				int x = Integer.parseInt(style.getString("x"));
				int y = Integer.parseInt(style.getString("y"));
				// getString throws when the key is absent, so every style must carry an "image"
				// key.
				style.getString("image");
				String position = style.getString("position");
				int iwidth = Integer.parseInt(style.getString("iwidth"));
				int iheight = Integer.parseInt(style.getString("iheight"));
				// Template coordinates shrink to the 200-pixel preview, e.g. a width of 720 gives
				// rx of about 0.278, so x 360 becomes 100.
				float rx = (float)newwidth/width;
				float ry = (float)newheight/height;
				float newx = x*rx;
				float newy = y*ry;
				if("weather".equalsIgnoreCase(type) || "image".equalsIgnoreCase(type)){//图片,天气
					Bitmap bitmap = null;
					x = (int) newx;
					y = (int) newy;
					if("weather".equalsIgnoreCase(type)){
						// Only the weather style loads an icon, scaled by the same ratios as the
						// coordinates.
						bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sunnytocloudy,null), (int) (iwidth*rx), (int) (iheight*ry), true);
					}else if("image".equalsIgnoreCase(type)){
					}
					// The number in each position picks the column (offset 0, centred on 100, or
					// flush right at 200) and the word picks the row, added to the scaled x and y.
					if("top1".equalsIgnoreCase(position)){
						int ix = 0;
						int iy = 0;
						canvas.drawBitmap(bitmap, x+ix, y+iy, null);
					}else if("top2".equalsIgnoreCase(position)){
						int ix = 100 - bitmap.getWidth()/2;
						int iy = 0;
						canvas.drawBitmap(bitmap, x+ix, y+iy, null);
					}else if("top3".equalsIgnoreCase(position)){
						int ix = newwidth - bitmap.getWidth();
						int iy = 0;
						canvas.drawBitmap(bitmap, x+ix, y+iy, null);
					}else if("mid1".equalsIgnoreCase(position)){
						int ix = 0;
						int iy = 100 - bitmap.getHeight()/2;
						canvas.drawBitmap(bitmap, x+ix, y+iy, null);
					}else if("mid2".equalsIgnoreCase(position)){
						int ix = 100 - bitmap.getWidth()/2;
						int iy = 100 - bitmap.getHeight()/2;
						canvas.drawBitmap(bitmap, x+ix, y+iy, null);
					}else if("mid3".equalsIgnoreCase(position)){
						int ix = newwidth - bitmap.getWidth();
						int iy = 100 - bitmap.getHeight()/2;
						canvas.drawBitmap(bitmap, x+ix, y+iy, null);
					}else if("bottom1".equalsIgnoreCase(position)){
						int ix = 0;
						int iy = newheight - bitmap.getHeight();
						canvas.drawBitmap(bitmap, x+ix, y+iy, null);
					}else if("bottom2".equalsIgnoreCase(position)){
						int ix = 100 - bitmap.getWidth()/2;
						int iy = newheight - bitmap.getHeight();
						canvas.drawBitmap(bitmap, x+ix, y+iy, null);
					}else if("bottom3".equalsIgnoreCase(position)){
						int ix = newwidth - bitmap.getWidth();
						int iy = newheight - bitmap.getHeight();
						canvas.drawBitmap(bitmap, x+ix, y+iy, null);
					}
				}else{//文字，城市，时间 ，温度
					String text = "";
					if("city".equalsIgnoreCase(type)){
						text = JigsawActivity.tempcity;
					}else if("time".equalsIgnoreCase(type)) {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");    
						Date curDate = new Date(System.currentTimeMillis());//获取当前时间    
						text = formatter.format(curDate);
					}else if("temperature".equalsIgnoreCase(type)){
						// The temperature text is a fixed sample, and any other type draws an
						// empty string.
						text = "23℃";
					}
					int newtxtsize = (int) (textsize*ry);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setColor(Color.WHITE);
					paint.setTextSize(newtxtsize);
					paint.setFakeBoldText(true);
					Paint.FontMetrics fontMetrics = paint.getFontMetrics();
					float textwidth = getTextWidth(paint, text);
					// ascent is negative, so bottom minus ascent gives the full line height.
					float textheight = fontMetrics.bottom - fontMetrics.ascent;
					// top1 keeps the scaled template position, and the other positions replace one
					// or both coordinates; the right-aligned positions top3 and bottom3 keep a
					// 20-pixel margin.
					if(!"top1".equalsIgnoreCase(position)){
						if("top2".equalsIgnoreCase(position)){
							newx = 100 - (int)(textwidth/2);
						}else if("top3".equalsIgnoreCase(position)){
							newx = newwidth - textwidth - 20;
						}else if("mid1".equalsIgnoreCase(position)){
							newy = 100 - (int)(textheight/2);
						}else if("mid2".equalsIgnoreCase(position)){
							newx = 100 - (int)(textwidth/2);
							newy = 100 - (int)(textheight/2);
						}else if("mid3".equalsIgnoreCase(position)){
							newx = newwidth - textwidth;
							newy = 100 - (int)(textheight/2);
						}else if("bottom1".equalsIgnoreCase(position)){
							newy = newheight - textheight;
						}else if("bottom2".equalsIgnoreCase(position)){
							newx = 100 - (int)(textwidth/2);
							newy = newheight - textheight;
						}else if("bottom3".equalsIgnoreCase(position)){
							newx = newwidth - textwidth - 20;
							newy = newheight - textheight;
						}
					}
					int left = 0;
					int top = 0;
					float baseX = left+newx;
					float baseY = top+newy;
					// Text placed exactly at the scaled bottom edge is lifted by one line height.
					if(newy == (height*ry)){
						baseY = baseY - textheight;
					}
					// Text that fits is shifted left to end at 200, e.g. baseX 150 with width 80
					// moves back 30 to 120.
					if(textwidth < newwidth-newtxtsize){
						if(baseX+textwidth > 200){
							float dvalue = baseX+textwidth-200;
							baseX = baseX - dvalue;
						}
					}else{
						// Text that does not fit shrinks one size at a time until size plus width
						// is at most 200 minus size, and starts at a left margin equal to the
						// size.
						while(newtxtsize+textwidth > newwidth-newtxtsize ){
							baseX = left+newtxtsize;
							newtxtsize--;
							paint.setTextSize(newtxtsize);
							textwidth = getTextWidth(paint, text);
						}
					}
					// drawText takes a baseline, so the font size is added to the top position.
					canvas.drawText(text, baseX, baseY+newtxtsize, paint);
				}
			}
		} catch (Exception e) {
			// A parse error leaves the preview partly drawn, and it is still added to the grid.
			e.printStackTrace();
		}
		ModerSelectorInfo msi = new ModerSelectorInfo();
		msi.bitmap = newBM;
		msi.path = path;
		lmsi.add(msi);
	}
	/**
	 * Rounds each character up before summing, e.g. 10.2 and 9.5 give 21; null or empty text gives
	 * 0.
	 */
	public int getTextWidth(Paint paint, String text) {
		int iRet = 0;
		if (text != null && text.length() > 0) {
			int len = text.length();
			float[] widths = new float[len];
			paint.getTextWidths(text, widths);
			for (int j = 0; j < len; j++) {
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;
	}
	/**
	 * Lines are joined without separators, which suits JSON; a missing file shows a toast and
	 * returns an empty string that later fails to parse.
	 */
	public String readTxtFile(String filePath) {
		String content = "";
		try {
			String encoding = "utf-8";
			File file = new File(filePath);
			if (file.isFile() && file.exists()) { 
				InputStreamReader read = new InputStreamReader(new FileInputStream(file), encoding);
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTxt = null;
				long beforeTime = System.currentTimeMillis();
				while ((lineTxt = bufferedReader.readLine()) != null) {
					content += lineTxt;
				}
				long afterTime = System.currentTimeMillis();
				long timeDistance = afterTime-beforeTime;
				System.out.println("total load time : "+ timeDistance);
				read.close();
			} else {
				Toast.makeText(this, "找不到指定文件", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return content;
	}
	/**
	 * Returns the lower-cased text after the last dot, e.g. "a.TXT" gives "txt", or an empty
	 * string when there is no dot or the name is null.
	 */
	private String getFileType(String fileName) {
		if (fileName != null) {
			int typeIndex = fileName.lastIndexOf(".");
			if (typeIndex != -1) {
				return fileName.substring(typeIndex + 1).toLowerCase();
			}
		}
		return "";
	}
	
	private SelectorGridAdapter getSelectorGridAdapter(List<ModerSelectorInfo> prelist){
		SelectorGridAdapter l_GridViewAdapter = new SelectorGridAdapter(this,prelist);
		
		return l_GridViewAdapter;
	}
	
	/**
	 * The result goes back to the caller through setResult; JigsawActivity is only named as the
	 * intent's component.
	 */
	private void JigsawStartActivity(String color) {
		tempcolor = color;
		Intent newIntent = new Intent(this, JigsawActivity.class);
		newIntent.putExtra("color", color);
		setResult(Activity.RESULT_OK, newIntent);
        finish();
    }	
	
	private void TypeStartActivity(String path) {
		Intent newIntent = new Intent(this, JigsawActivity.class);
		newIntent.putExtra("path", path);
		setResult(Activity.RESULT_OK, newIntent);
        finish();
    }	
	
	@Override
  	protected void onDestroy() {
    	super.onDestroy();
    	System.out.println("onDestroy");
    	// Colour entries have no bitmap, so only preview entries are recycled.
    	if(lmsi != null && lmsi.size() > 0){
    		for(int i=0; i<lmsi.size(); i++){
    			Bitmap bit = lmsi.get(i).bitmap;
    			if(bit != null && !bit.isRecycled()){
    				bit.recycle();
    			}
    		}
    		lmsi.clear();
    	}
	}
	
	public class SelectorGridAdapter extends BaseAdapter{
		
		private List<ModerSelectorInfo> infolist;
		private Context context;
		
		public SelectorGridAdapter(Context context,List<ModerSelectorInfo> datalist) {
			infolist = datalist;
			this.context=context;
		}
		@Override
		public int getCount(){
			int count = 0;
			
			if(infolist != null){
				count = infolist.size();
			}

			return count;
		}
		@Override
		public Object getItem(int position){
			
			return null;
		}
		@Override
		public long getItemId(int position){
			
			return 0;
		}
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position,View convertView,ViewGroup parent){
			Holder holder;
			if(convertView == null){
				holder = new Holder();
				convertView = View.inflate(context, R.layout.jigsaw_item_selector,null);
				holder.iv = (ImageView)convertView.findViewById(R.id.colorimage);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			ModerSelectorInfo msi = infolist.get(position);
			// Reads the activity's type, so the same adapter shows either colour swatches or
			// preview bitmaps.
			if(type == 1){
				holder.iv.setBackgroundColor(Color.parseColor(msi.color));
			}else{
				holder.iv.setImageBitmap(msi.bitmap);
			}
			// Returning true consumes every event, and the choice is made only on ACTION_UP.
			holder.iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							ModerSelectorInfo msi = infolist.get(position);
							if(type == 1){
								JigsawStartActivity(msi.color); 
							}else{
								TypeStartActivity(msi.path); 
							}
							break;
						default:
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
}
