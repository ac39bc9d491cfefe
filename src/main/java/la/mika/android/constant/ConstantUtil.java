/*
 * Holds process-wide static values: screen metrics, storage locations under external storage, a
 * date pattern, two flags, and a set of 20-float arrays, one per named colour effect. The File and
 * path constants are computed once, when the class is first loaded, from
 * Environment.getExternalStorageDirectory(). Nothing here sets the screen fields or path and
 * path1, so they stay at their defaults until other code assigns them. screenWidth here is a
 * separate field from ConstantValue.screenWidth; writing one does not change the other.
 */
package la.mika.android.constant;

import android.os.Environment;

import java.io.File;

public class ConstantUtil {
	/** 屏幕宽度 */
    public static int 	   screenWidth;
    /** 屏幕高度 */
    public static int	   screenHeight;
    /** 屏幕分辨率 */
    public static float  screenDensity;

	public static final String 	   IMAGE_PATH        = "DCIM";
	/**
	 * Evaluated once at class load, so a later change of the external storage location is not
	 * picked up.
	 */
	public static final File 	   FILE_SDCARD	     = Environment.getExternalStorageDirectory();
	/**
	 * FILE_LOCAL is DCIM under external storage, and FILE_PIC_SCREENSHOT is Camera inside that.
	 */
	public static final File 	   FILE_LOCAL        = new File(FILE_SDCARD,IMAGE_PATH);    
	public static final File 	   FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,"Camera");
	/**
	 * Ends with a slash so names can be appended directly, as RECORD_PATH does to get a path
	 * ending in mika/voice/.
	 */
	public static final String     FILE_SDCARD_PATH = Environment.getExternalStorageDirectory().getPath()+"/mika/";	
	public static String path1;
	public static String path;
	/**
	 * In SimpleDateFormat, kk is hour of day from 1 to 24, so five minutes past midnight formats
	 * as 24:05:00, not 00:05:00. df is not final and can be reassigned.
	 */
	public static String df="yyyy-MM-dd kk:mm:ss";
	/**
	 * Mutable shared flags that start false; being static, they keep their value for the life of
	 * the process.
	 */
	public static Boolean isRescue=false;
	public static Boolean isShare=false;
	//录音文件路径
	public static final String RECORD_PATH=FILE_SDCARD_PATH+"voice/";
	 /**
	  * Each matrix is 20 floats written as four rows of five, and in every one the fourth row is
	  * 0, 0, 0, 1, 0. These arrays are public and not final, so any caller can replace them or
	  * change their entries, and every reader sees the change.
	  */
	 public static float[] colormatrix_normal = new float[]{
	         1,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,1,0};
	 public static float[] colormatrix_lomo = new float[]{
            1.7f, 0.1f, 0.1f, 0, -73.1f,
            0, 1.7f, 0.1f, 0, -73.1f,
            0, 0.1f, 1.6f, 0, -73.1f,
            0.0f,  0.0f,  0.0f,  1, 0
	 };
	 public static float[] colormatrix_heibai = new float[]{
	         0.8f, 1.6f, 0.2f, 0, -163.9f,
	         0.8f, 1.6f, 0.2f, 0, -163.9f,
	         0.8f, 1.6f, 0.2f, 0, -163.9f,
	         0.0f,  0.0f,  0.0f,  1, 0
	 };
	 public static float[] colormatrix_huajiu = new float[]{
	         0.2f, 0.5f, 0.1f, 0, 40.8f,
	         0.2f, 0.5f, 0.1f, 0, 40.8f,
	         0.2f, 0.5f, 0.1f, 0, 40.8f,
	         0.0f,  0.0f,  0.0f,  1, 0
	 };
	 public static float[] colormatrix_gete = new float[]{
	         1.9f, -0.3f, -0.2f, 0, -87.0f,
	         -0.2f, 1.7f, -0.1f, 0, -87.0f,
	         -0.1f, -0.6f, 2.0f, 0, -87.0f,
	         0.0f,  0.0f,  0.0f,  1, 0
	 };
	 public static float[] colormatrix_ruise = new float[]{
	         4.8f, -1.0f, -0.1f, 0, -388.4f,
	         -0.5f, 4.4f, -0.1f, 0, -388.4f,
	         -0.5f, -1.0f, 5.2f, 0, -388.4f,
	         0.0f,  0.0f,  0.0f,  1, 0
	 };
	 public static float[] colormatrix_danya = new float[]{
	         0.6f, 0.3f, 0.1f, 0, 73.3f,
	         0.2f, 0.7f, 0.1f, 0, 73.3f,
	         0.2f, 0.3f, 0.4f, 0, 73.3f,
	         0.0f,  0.0f,  0.0f,  1, 0
	 };
	 public static float[] colormatrix_jiuhong = new float[]{
	         1.2f, 0, 0, 0, 0,
	         0,0.9f, 0, 0, 0,
	         0, 0,0.8f, 0, 0,
	         0, 0,0.0f,  1, 0
	 };
	 public static float[] colormatrix_qingning = new float[]{
	         0.9f,0,0,0,0,
	         0,1.1f,0,0,0,
	         0,0,0.9f,0,0,
	         0,0,0,1,0
	 };
	 public static float[] colormatrix_langman = new float[]{
	         0.9f, 0, 0, 0, 63.0f,
	         0, 0.9f, 0, 0, 63.0f,
	         0, 0, 0.9f, 0, 63.0f,
	         0, 0, 0, 1.0f, 0
	 };
	 public static float[] colormatrix_guangyun = new float[]{
	         0.9f, 0, 0, 0, 64.9f,
	         0, 0.9f, 0, 0, 64.9f,
	         0, 0, 0.9f, 0, 64.9f,
	         0, 0, 0, 1.0f, 0
	 };
	 public static float[] colormatrix_landiao = new float[]{
	       2.1f, -1.4f, 0.6f, 0.0f, -31.0f,
	       -0.3f, 2.0f, -0.3f, 0.0f, -31.0f,
	       -1.1f, -0.2f, 2.6f, 0.0f, -31.0f,
	       0, 0, 0, 1, 0
	 };
	 public static float[] colormatrix_menghuan = new float[]{
	         0.8f, 0.3f, 0.1f, 0, 46.5f,
	         0.1f, 0.9f, 0.0f, 0, 46.5f,
	         0.1f, 0.3f, 0.7f, 0, 46.5f,
	         0.0f,  0.0f,  0.0f,  1, 0
	 };
	 public static float[] colormatrix_yese = new float[]{
	         1.0f, 0.0f, 0.0f, 0, -66.6f,
	         0.0f, 1.1f, 0.0f, 0, -66.6f,
	         0.0f, 0.0f, 1.0f, 0, -66.6f,
	         0.0f,  0.0f,  0.0f,  1, 0
	     };
}
