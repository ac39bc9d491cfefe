/*
 * Static helpers for an Android app, grouped around three shared flows. First, emotion data is
 * parsed once from an asset XML by getEmotion, and that list feeds the grid picker and the text
 * converters; each of them turns an image name into a drawable id by reflectively reading the
 * same-named field of R.drawable. Second, the external storage path from getSDPath is shaped by
 * getDirectory into the disc cache used by initImageLoader. Third, the static mToast is the only
 * mutable state, and it is touched only on the UI thread. The remaining helpers do unit
 * conversion, keyboard and service queries, and label view setup.
 */
package la.mika.android.tool;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import la.mika.android.R;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.mywidget.TagViewLeft;
import la.mika.android.thirdparty.BlogEmotionsHandler;
import la.mika.android.thirdparty.Emotions;

import org.xml.sax.SAXException;

public class Tool {

	private static final String CACHDIR = "mika/";
	
	/**
	 * Multiplies by the screen density and adds 0.5 before the int cast, which rounds positive
	 * results to the nearest pixel. With density 1.5, 10dp gives 15.5, so the result is 15.
	 * Negative input truncates toward zero instead: -10dp gives -14.5, so the result is -14.
	 */
	public static int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	public static Boolean showSoftkeybord(Context context, View view) {
		return ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}
	
	public static Boolean hideSoftkeybord(Context context, View view) {
		return ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(),0);
	}
	
	/**
	 * The window's visible frame starts just below the status bar, so its top edge gives the bar
	 * height. This is 0 if called before the decor view has been laid out.
	 */
	public static int getStatusBarHeight(Activity act) { 
		int statusBarHeight = 0;
		Rect frame = new Rect();
		act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
		statusBarHeight = frame.top; 
		return statusBarHeight; 
	}
	
	/**
	 * Maps a ratio code to a height for the given width. Code 0 gives a square, 1 multiplies by
	 * 1.333333, 2 by 0.75, and any other code by 0.5337423, each truncated. For width 300 the
	 * results are 300, 399 (the float product is just under 400), 225 and 160.
	 */
	public static int getHeight(int ratio, int width) {
		int height;
		switch (ratio) {
		case 0:
			height = width;
			break;
		case 1:
			height = (int) (width * 1.333333F);
			break;
		case 2:
			height = (int) (width * 0.75F);
			break;
		default:
			height = (int) (width * 0.5337423F);
			break;
		}
		return height;
	}
	
	/**
	 * Returns the MD5 of the string's default-charset bytes as 32 uppercase hex characters, or
	 * null if the digest fails.
	 */
	public static String getMD5(String val) {  
		String md5 = null;
		try {  
			char hexDigits[]={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(val.getBytes());
			byte[] m = md.digest();
			char str[] = new char[16 * 2];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte byte0 = m[i];
				// The byte is sign-extended when promoted to int, so the mask after the shift is
				// what isolates the high nibble. For byte 0xAB this yields 'a', then 'b' on the
				// next line.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			md5 = new String(str).toUpperCase();
		} catch (Exception e) {  
		}  
		return md5;
	}  
	
	/**
	* 判断服务是否开启
	*/
	public static boolean isServiceRun(Context mContext,String className) {
		boolean isRun = false;
		ActivityManager activityManager = (ActivityManager)
		mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are checked, and the class name must match exactly,
		// package included.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
		int size = serviceList.size();
		for (int i = 0; i < size; i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRun = true;
				break;
			}
		}
		return isRun;
	}
	
	public static int detect_isDebuggerPresent() {
		return Debug.isDebuggerConnected() ? 1:0;
	}
	
	private static Toast mToast;
    /**
     * Any toast still showing from an earlier call is cancelled first, so only the newest message
     * stays visible. The work is posted to the UI thread, so it is safe to call from background
     * threads.
     */
    public static final void toastMessage(final Activity activity, final String message) {
            activity.runOnUiThread(new Runnable()
            {
                    public void run()
                    {
                            if (null != mToast)
                            {
                                mToast.cancel();
                                mToast = null;
                            }
                            mToast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                            mToast.show();
                    }
            });
    }
	
	/**
	 * Image loader setup: memory caching uses 20% of the app's memory, and the disc cache keeps at
	 * most 300 files under the app directory's cache folder. Once the singleton is initialised,
	 * later calls build a configuration but leave the first one in place.
	 */
	public void initImageLoader(Context context) {
		 DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

        File cacheDir = new File(getDirectory() + "cache");

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).memoryCacheSizePercentage(20)
                .defaultDisplayImageOptions(options).discCache(new FileCountLimitedDiscCache(cacheDir, 300)).build();
        if (!ImageLoader.getInstance().isInited())	ImageLoader.getInstance().init(config);
	}
	
	/**
	 * The path always ends in "/mika/", so it has at least six characters and substring(0, 4)
	 * stays in range. Every "/mnt" in it is removed: "/mnt/sdcard" becomes "/sdcard/mika/". With
	 * no storage mounted the result is "/mika/".
	 */
	private static String getDirectory() {
		String dir = getSDPath() + "/" + CACHDIR;
		String prefix = dir.substring(0, 4);
		if (prefix.equals("/mnt")) {
			dir = dir.replace("/mnt", "");
	}
		return dir;
	}
	
	/**
	 * Returns the empty string when external storage is not mounted or has no directory, so
	 * callers never get null.
	 */
	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		String tempStr = "";
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
			if (sdDir != null) {
				tempStr = sdDir.toString();
			} else {
				tempStr = "";
			}
		}
		return tempStr;
	}
	
	//获得表情图片
	public static List<Emotions> getEmotion(Context context) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			BlogEmotionsHandler handler = new BlogEmotionsHandler();
			InputStream is = context.getAssets().open("my_emotions.xml");
			parser.parse(is, handler);
			return handler.getEmotionsList();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fills the grid with one image item per emotion whose image name matches an R.drawable field.
	 * Null entries and names with no matching field are skipped, so a grid position can differ
	 * from the index of the same emotion in emotionList.
	 */
	public static void addexpression(Context context, List<Emotions> emotionList, GridView expressionGriView) {
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < emotionList.size(); i++) {
			Emotions emtions = emotionList.get(i);
			if (emtions != null) {
				HashMap<String, Object> map = new HashMap<String, Object>();

				try {
					Field f = R.drawable.class.getDeclaredField(emtions.getImageName());
					map.put("ItemImage", f.getInt(R.drawable.class));
					lstImageItem.add(map);
				}  catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		// Binds each map's "ItemImage" value, a drawable resource id, to the ImageView with id
		// blog_sendmsg_emotion in every grid cell.
		SimpleAdapter saImageItems = new SimpleAdapter(context,
				lstImageItem,// 数据来源
				R.layout.gridview_emotion_item,

				// 动态数组与ImageItem对应的子项
				new String[] { "ItemImage" },

				// ImageItem的XML文件里面的ImageView ID
				new int[] { R.id.blog_sendmsg_emotion });

		// 添加并且显示
		expressionGriView.setAdapter(saImageItems);
	}
	
	/**
	 * Only the first "[" and the first "]" after it are handled, so "hi [smile] x [cry]" gets at
	 * most one span, over "[smile]". Any later phrases stay as plain text.
	 */
	public static SpannableString txtToImg(Context context, List<Emotions> emotionList, String content, int textSize) {
		SpannableString ss = new SpannableString(content);
		int starts = 0;
		int end = 0;
		starts = content.indexOf("[", starts);
		// 只查找位于 "[" 之后的 "]"
		end = content.indexOf("]", starts);
		if (starts != -1 && end != -1) {
			String phrase = content.substring(starts, end + 1);
			String imageName = "";
			// The last list entry with an equal phrase wins. If none matches, imageName stays
			// empty, the reflective lookup throws NoSuchFieldException, and the text is returned
			// without a span.
			for (Emotions emotions : emotionList) {
				if (emotions.getPhrase().equals(phrase))
					imageName = emotions.getImageName();
			}

			try {
				Field f = R.drawable.class.getDeclaredField(imageName);
				int i = f.getInt(R.drawable.class);
				Drawable drawable = context.getResources().getDrawable(i);
				// The image is scaled to a square of textSize converted from dp to px, so it
				// matches the text height. The null check guards the scaled result.
				drawable = ImageUtil.zoomDrawable(drawable, dp2px(context, textSize), dp2px(context, textSize));
				if (drawable != null) {
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
					ImageSpan image = new ImageSpan(drawable,
							ImageSpan.ALIGN_BASELINE);
					ss.setSpan(image, starts, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
			}
		}
		return ss;
	}
	
	/**
	 * 文本表情转换
	 */
	public static SpannableStringBuilder ImgtoText(Context context, List<Emotions> emotionList, String content, int textSize) {
		SpannableStringBuilder spannableStringBuilder;
		try {
			spannableStringBuilder = new SpannableStringBuilder(content);
			if (content.contains("[")) {
			for (int i = 0; i < emotionList.size(); i++) {
				// Only the square brackets are escaped, so any other regex characters in a phrase
				// keep their pattern meaning.
				Pattern pattern = Pattern.compile(emotionList.get(i).getPhrase()
						.replace("[", "\\[").replace("]", "\\]"));
				Matcher matcher = pattern.matcher(content);

				while (matcher.find()) {
					Field f = R.drawable.class.getDeclaredField(emotionList
							.get(i).getImageName());
					int j = f.getInt(R.drawable.class);
					Drawable drawable = context.getResources().getDrawable(j);
					drawable = ImageUtil.zoomDrawable(drawable, dp2px(context, textSize), dp2px(context, textSize));
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
					ImageSpan image = new ImageSpan(drawable,
							ImageSpan.ALIGN_BASELINE);
					spannableStringBuilder.setSpan(image, matcher.start(),
							matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		
		// This runs whether or not the text contains "[". A mention is "@" followed by characters
		// that are neither "@" nor whitespace, so in "hi @tom! ok" the match is "@tom!",
		// punctuation included.
		String matchChar = "@[^@\\s]+";
		Pattern pattern = Pattern.compile(matchChar);
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {
			spannableStringBuilder.setSpan(typeClick(content.substring(matcher.start(), matcher.end()), context),
												matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		} catch (Exception e) { 
			e.printStackTrace();
			spannableStringBuilder = null;
		}
		return spannableStringBuilder;
	}
	
	/**
	 * Returns a span only when the value starts with '@'; for any other first character it returns
	 * null. An empty value throws from charAt.
	 */
	public static ClickableSpan typeClick(final String value, final Context context) {
		char flag = value.charAt(0);
        ClickableSpan mClickable;
        switch (flag) {
        case '@':
        	mClickable = new ClickableSpan() {
    			@Override
    			public void onClick(View widget) {
    				// The leading '@' is dropped, so "@tom" opens the profile screen with extra
    				// "name" set to "tom".
    				String uname = value.substring(1, value.length());
    				Intent intent = new Intent(context, OtherProfileActivity.class);
    				intent.putExtra("name", uname);
    				context.startActivity(intent);
    			}

    			@Override
    			public void updateDrawState(TextPaint ds) {
    				// Mentions are drawn in the colour 0x4897c9 at full opacity and without the
    				// default link underline.
    				ds.setColor(Color.argb(0xff, 0x48, 0x97, 0xc9));
    				ds.setUnderlineText(false);
    			}
    		};
        	break;
        default:
        	mClickable = null;
        	break;
        }
        return mClickable;
	}
	
	/**
	 * 富文本表情转换
	 */
	public static SpannableStringBuilder ImgtoText(Context context, List<Emotions> emotionList, String username, String content, int textSize) {
		SpannableStringBuilder spannableStringBuilder;
		try {
			String text = username + "    " + content;
			spannableStringBuilder = new SpannableStringBuilder(text);
			spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), username.length(), spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (text.contains("[")) {
				for (int i = 0; i < emotionList.size(); i++) {
					Pattern pattern = Pattern.compile(emotionList.get(i).getPhrase().replace("[", "\\[").replace("]", "\\]"));
					Matcher matcher = pattern.matcher(text);
	
					while (matcher.find()) {
						Field f = R.drawable.class.getDeclaredField(emotionList
								.get(i).getImageName());
						int j = f.getInt(R.drawable.class);
						Drawable drawable = context.getResources().getDrawable(j);
						drawable = ImageUtil.zoomDrawable(drawable, dp2px(context, textSize), dp2px(context, textSize));
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						ImageSpan image = new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE);
						spannableStringBuilder.setSpan(image, matcher.start(),
								matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		} catch (Exception e) { 
			e.printStackTrace();
			spannableStringBuilder = null;
		}
		return spannableStringBuilder;
	}
	
	/**
	 * 构造标签
	 */
	public static TagViewLeft buildLabel(Context context, TagViewLeft tagView, String text, long id, int type, Boolean isLeft) {
		if (isLeft) {
			//设置标签位置
			RelativeLayout label_spot = (RelativeLayout) tagView.findViewById(R.label.label_spot);
			RelativeLayout.LayoutParams parm = (RelativeLayout.LayoutParams) label_spot.getLayoutParams();
			// An anchor of 0 clears the RIGHT_OF rule, so a view reused from the right-hand layout
			// no longer sits beside the detail box.
			parm.addRule(RelativeLayout.RIGHT_OF,0);
			parm.setMargins(0, 0, 0, 0);	//设置标签边距
			label_spot.setLayoutParams(parm);
			
			//设置标签背景边距
			RelativeLayout label_detail_lay = (RelativeLayout) tagView.findViewById(R.label.label_detail_lay);
			RelativeLayout.LayoutParams parm_lay = (RelativeLayout.LayoutParams) label_detail_lay.getLayoutParams();
			parm_lay.setMargins(Tool.dp2px(context, 20), Tool.dp2px(context, 18), 0, 0);	//设置标签边距
			label_detail_lay.setLayoutParams(parm_lay);
			
			//设置标签显示内容
			TextView label_detail_name = (TextView) tagView.findViewById(R.label.label_detail_name);
			label_detail_name.setText(text);
			if (type == 1) {
				// For left labels the icon goes before the text, in the start drawable slot.
				label_detail_name.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.label_brand_tag),null,null,null);		//设置标签图标
			} else if(type == 2) {
				label_detail_name.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.label_address_tag),null,null,null);		//设置标签图标
			} else {
				label_detail_name.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);		//设置标签图标
			}
		} else {
			//设置标签位置
			RelativeLayout label_spot = (RelativeLayout) tagView.findViewById(R.label.label_spot);
			RelativeLayout.LayoutParams parm = (RelativeLayout.LayoutParams) label_spot.getLayoutParams();
			// For right labels the spot sits to the right of the detail box, and the -10dp margin
			// pulls it back so the two overlap.
			parm.addRule(RelativeLayout.RIGHT_OF,R.label.label_detail_lay);
			parm.setMargins(Tool.dp2px(context, -10), 0, 0, 0);	//设置标签边距
			label_spot.setLayoutParams(parm);
			
			//设置标签背景边距
			RelativeLayout label_detail_lay = (RelativeLayout) tagView.findViewById(R.label.label_detail_lay);
			RelativeLayout.LayoutParams parm_lay = (RelativeLayout.LayoutParams) label_detail_lay.getLayoutParams();
			parm_lay.setMargins(0, Tool.dp2px(context, 18), 0, 0);	//设置标签边距
			label_detail_lay.setLayoutParams(parm_lay);
			
			//设置标签显示内容
			TextView label_detail_name = (TextView) tagView.findViewById(R.label.label_detail_name);
			label_detail_name.setText(text);
			//设置标签图标
			if (type == 1) {
				// For right labels the icon goes after the text, in the end drawable slot.
				label_detail_name.setCompoundDrawablesWithIntrinsicBounds(null,null,context.getResources().getDrawable(R.drawable.label_brand_tag),null);
			} else if(type == 2) {
				label_detail_name.setCompoundDrawablesWithIntrinsicBounds(null,null,context.getResources().getDrawable(R.drawable.label_address_tag),null);
			} else {
				label_detail_name.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);		//设置标签图标
			}
		}
		// These keyed tags let later code read the label's settings back from the view itself.
		// buildLabel2 sets the same four keys.
		tagView.setTag(R.id.labelDirection, isLeft);
		tagView.setTag(R.id.labelId, id);
		tagView.setTag(R.id.labelType, type);
		tagView.setTag(R.id.labelName, text);
		return tagView;
	}
	
	/**
	 * 构造标签2
	 */
	public static View buildLabel2(Context context, String text, long id, int type, Boolean isLeft) {
		View view;
		if (isLeft) {
			view = LayoutInflater.from(context).inflate(R.layout.label_detail_left2, null);
			TextView label_detail_name = (TextView) view.findViewById(R.label.label_detail_name);
			label_detail_name.setText(text);
			if (type == 1) {
				label_detail_name.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.label_brand_tag),null,null,null);		//设置标签图标
			} else if(type == 2) {
				label_detail_name.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.label_address_tag),null,null,null);		//设置标签图标
			} else {
				label_detail_name.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);		//设置标签图标
			}
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.label_detail_right2, null);
			TextView label_detail_name = (TextView) view.findViewById(R.label.label_detail_name);
			label_detail_name.setText(text);
			//设置标签图标
			if (type == 1) {
				label_detail_name.setCompoundDrawablesWithIntrinsicBounds(null,null,context.getResources().getDrawable(R.drawable.label_brand_tag),null);
			} else if(type == 2) {
				label_detail_name.setCompoundDrawablesWithIntrinsicBounds(null,null,context.getResources().getDrawable(R.drawable.label_address_tag),null);
			} else {
				label_detail_name.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);		//设置标签图标
			}
		}
		view.setTag(R.id.labelDirection, isLeft);
		view.setTag(R.id.labelId, id);
		view.setTag(R.id.labelType, type);
		view.setTag(R.id.labelName, text);
		return view;
	}
}
