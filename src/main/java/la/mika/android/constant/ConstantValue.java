/*
 * Serves as a global store: its static fields are read and written from anywhere in the process,
 * and the non-final ones keep their last value until the process ends. Static initialisation runs
 * top to bottom, so snapUser exists before its detail is attached. The file constants are resolved
 * from external storage once, when the class is first used. ThumbAdapter reads screenWidth from
 * here to size its cells.
 */
package la.mika.android.constant;

import android.os.Environment;

import com.quabetec.service.SnapUser;
import com.quabetec.service.SnapUserDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ConstantValue {
	/** 软件配置 */
    public static final String  FILENAME       = "fbbPreference";
    /** 通用数据 */
    public static final String  COMMONDATA     = "commonPreference";
    /** 共用数据 */
    public static final String  LABELSP          = "labelPreference";
    /** 实体类 */
    public static SnapUser snapUser=new SnapUser();
    static{
    	// This block must come after the snapUser initializer, because static initialisers run in
    	// textual order and snapUser would still be null above it.
    	snapUser.setSnapUserDetail(new SnapUserDetail());
    }
    /** 设置标签的偏好 */
    public static HashMap<String,String> fobitSetmap;
    /** 退出程序的变量 */
    public static final int     LOG_OUT        = 1;
    /** 3 -> 4 进入程序 */
    public static int THREE_TO_FOUR = 1;
    /** 4  -> 3 退出程序 */
    public static int FOUR_TO_THREE = 2;
    public static int FOUR_TO_FOUR = 3;
    /** 增量更前用户叶卡位置 */
    public static long IsClearId=0;
    public static Boolean   IsLoading            = true;
    public static int  flag ;
    //添加此开关，用来监听列表是否改变！
    public static Boolean isChange = true;
    //控制新鲜事是否刷新的变量
    public static Boolean isNewsResume = false;
    public static  int StatusBarHeight;
    /** 屏幕宽度 */
    public static int 	   screenWidth;
    /** 屏幕高度 */
    public static int	   screenHeight;
    /** 屏幕分辨率 */
    public static float	   screenDensity;
    /** 文件保存位置 */
    public static String   path           = null;
    //QQ登录APPID
  	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
  	//微信登录APPID
  	public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
  	//新浪微博登录APPID
  	public static final String WEIBO_APP_ID = "YOUR_WEIBO_APP_ID";

  	/**
  	 * Joined at compile time into one comma-separated string of eight scope names, with no
  	 * trailing comma.
  	 */
  	public static final String SCOPE =
  		    "email,"
  		    + "direct_messages_read,"
  		    + "direct_messages_write,"
  		    + "friendships_groups_read,"
  		    + "friendships_groups_write,"
  		    + "statuses_to_me_read,"
  		    + "follow_app_official_microblog,"
  		    + "invitation_write";
  	public static final String REDIRECT_URL = "http://redirect.example";

	public static final File 	   FILE_SDCARD	     = Environment.getExternalStorageDirectory();
	/**
	 * IMAGE_PATH is declared further down, but as a compile-time constant it is inlined, so this
	 * sees DCIM. A non-constant field there would still be null at this point.
	 */
	public static final File 	   FILE_LOCAL        = new File(FILE_SDCARD,ConstantValue.IMAGE_PATH);
	public static final File 	   FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,"Camera");
	public static final String     FILE_SDCARD_PATH = Environment.getExternalStorageDirectory().getPath()+"/mika/";

	public static String df="yyyy-MM-dd kk:mm:ss";
	public static String userid="";
	public static  String pushUserId="";
	public static String pushChannelId="";
	/**服务名  */
	public static final String serviceXGName="com.tencent.android.tpush.service.XGPushService";

	public static final String IMAGE_PATH        = "DCIM";

	public static final int ADDRESS = 2;
    public static final int BRAND = 1;
    public static final int DEFINE = 3;
    /** 列表片段的数据1 */
    public static ArrayList<HashMap<String, String>> listData;
}
