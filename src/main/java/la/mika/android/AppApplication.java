/*
 * Holds process-wide state for the app. On creation it restores the signed-in user's profile from
 * the "fbbPreference" preferences into ConstantValue.snapUser, starts the image loader and creates
 * a Baidu LocationClient. A static instance, set in onCreate, lets other code reach the
 * application through getInstance. Activities register through addActivity so that
 * closeAllActivity or exit can finish them together, and exit also ends the process. The sticker
 * and border handler fields are only stored here and handed back to whoever asks for them.
 */
package la.mika.android;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.aviary.android.feather.effects.BordersPanel;
import com.aviary.android.feather.effects.StickersPanel;
import com.baidu.location.LocationClient;

import java.util.ArrayList;

import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.Tool;

public class AppApplication extends Application {
	private static AppApplication instance;
	/**
	 * Activities registered through addActivity. Finishing them does not remove them; only
	 * clearActivity empties the list.
	 */
	private ArrayList<Activity> list = new ArrayList<Activity>();
	private SharedPreferences sp;
	public LocationClient mLocationClient;
	StickersPanel.StickerHandler stickerHandler = null; // 贴图处理
	BordersPanel.BorderHandler borderHandler =null;//边框处理

	public BordersPanel.BorderHandler getBorderHandler() {
		return borderHandler;
	}

	public void setBorderHandler(BordersPanel.BorderHandler borderHandler) {
		this.borderHandler = borderHandler;
	}

	public StickersPanel.StickerHandler getHandler() {
		return stickerHandler;
	}

	public void setHandler(StickersPanel.StickerHandler stickerHandler) {
		this.stickerHandler = stickerHandler;
	}

	public void onCreate() {
		super.onCreate();
		// Set here so that getInstance returns the running application object once onCreate has
		// run.
		instance = this;

		// AntFriendActivity keeps its cached friend list in this same "fbbPreference" file.
		sp = super.getSharedPreferences("fbbPreference", MODE_PRIVATE);
		// A stored userId of 0, which is also the default when the key is missing, means there is
		// no saved login, so the profile is left as it is. Otherwise each saved field is copied
		// onto both the user and its detail object, with null for any missing string.
		if (sp.getLong("userId", 0) != 0) {
			ConstantValue.snapUser.setUserId(sp.getLong("userId", 0));
			ConstantValue.snapUser.setSignature(sp.getString("signature", null));
			ConstantValue.snapUser.setNickName(sp.getString("nickName", null));
			ConstantValue.snapUser.setNominalId(sp.getString("nominalId", null));
			ConstantValue.snapUser.setHeadUrl(sp.getString("headUrl", null));
			ConstantValue.snapUser.setPersonalSign(sp.getString("personalSign", null));
			ConstantValue.snapUser.getSnapUserDetail().setUserId(sp.getLong("userId", 0));
			ConstantValue.snapUser.getSnapUserDetail().setNickName(sp.getString("nickName", null));
			ConstantValue.snapUser.getSnapUserDetail().setPersonalSign(sp.getString("personalSign", null));
			ConstantValue.snapUser.getSnapUserDetail().setUserEmail(sp.getString("mail", null));
			ConstantValue.snapUser.getSnapUserDetail().setUserPhone(sp.getString("phone", null));
		}

		new Tool().initImageLoader(getApplicationContext());

		//使用 baidu  百度定位追踪
		mLocationClient = new LocationClient(getApplicationContext());
	}

	/**
	 * 获取全局实例
     */
	public static AppApplication getInstance() {
		if (instance == null) {
			instance = new AppApplication();
		}
		return instance;
	}

	/**
	 * 添加activity
	 * @param activity  要把哪个加入管理
     */
	public void addActivity(Activity activity) {
		list.add(activity);
	}

	/**
	 * 清空 activity 列表
     */
	public void clearActivity(){
		list.clear();
	}

	/**
	 * 关闭全部activity
	 */
	public void closeAllActivity(){
		try {
			for (Activity activity : list) {
				activity.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 退出程序
     */
	public void exit() {
		try {
			for (Activity activity : list) {
				activity.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally, so the process ends even if finishing an activity throws.
			System.exit(0);
		}
	}
}
