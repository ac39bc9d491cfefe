/*
 * Shows a splash screen for about 1.5 seconds, then opens AppGuideActivity and finishes. onCreate
 * lays out a background and logo from cached image files, placing and sizing the logo from a
 * position kept in the "commonPreference" preferences, or from fixed defaults when nothing usable
 * is cached. Meanwhile a background thread fetches a SnapGuide from SnapService and posts message
 * 2 to myHandler. On the UI thread the handler may download new images and store the new guide for
 * later launches. The snapGuide field hands the guide from that thread to the handler.
 */
package la.mika.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quabetec.service.SnapGuide;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.ImageFileCache;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.Tool;

public class FlashScreenActivity extends Activity {
	private SharedPreferences sp;
	private ImageFileCache fileCache;
	private String imageUrl;
	private String logoUrl;
	private RelativeLayout.LayoutParams parms;
	/**
	 * Created during construction on the main thread, so both messages run on the UI thread: 0
	 * ends the splash, and 2 reads the snapGuide field that runnable_getScreen set before sending
	 * it.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// message from runnable
			case 0:
				Intent intent = new Intent(FlashScreenActivity.this, AppGuideActivity.class);
				startActivity(intent);
				FlashScreenActivity.this.finish();
				break;
			// message from getSnapGuide
			case 2:
				
				final int x = snapGuide.getX();
				final int y = snapGuide.getY();
				imageUrl = snapGuide.getBackImageUrl();
				logoUrl = snapGuide.getLogoUrl();
				// Only a changed background URL downloads both images; the new position and URLs
				// are saved once both have arrived. Until then the stored guide is cleared.
				// The screen is already laid out, so the new guide shows on the next launch.
				if (imageUrl != null && !imageUrl.equals(sp.getString("imageUrl", null))) {
					SharedPreferences.Editor edit = sp.edit();
					edit.remove("x");
					edit.remove("y");
					edit.remove("imageUrl");
					edit.remove("logoUrl");
					edit.commit();
					// Copies into finals so the download thread keeps these URLs even if a later
					// guide overwrites the imageUrl and logoUrl fields.
					final String newImageUrl = imageUrl;
					final String newLogoUrl = logoUrl;
					new Thread() {
						public void run() {
							Bitmap bm = ImageUtil.setDrawable(newImageUrl);
							fileCache.saveStreamToSd(bm, "flash_bg.jpg"+ ".cach", false);
							Bitmap logo = ImageUtil.setDrawable(newLogoUrl);
							fileCache.saveStreamToSd(logo, "flash_logo.png" + ".cach", true);
							if (bm != null && logo != null) {
								SharedPreferences.Editor done = sp.edit();
								done.putInt("x", x);
								done.putInt("y", y);
								done.putString("imageUrl", newImageUrl);
								done.putString("logoUrl", newLogoUrl);
								done.commit();
							}
						}

					}.start();
				}
				break;
			}

		}
	};
	/**
	 * Runs on its own thread so the sleep does not block the UI; the splash length does not depend
	 * on whether the guide request has finished.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// show the logo for 1.5s
			try {
				Thread.sleep(1500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			myHandler.sendEmptyMessage(0);
		}
	};	
	private SnapGuide snapGuide; 
	private Runnable runnable_getScreen = new Runnable() {
		@Override
		public void run() {
			//open()
			SnapServiceClient snapclient = new SnapServiceClient();
			// Any failure in opening the client or fetching the guide skips message 2, so the
			// stored guide and cached images stay as they were.
			try {
				SnapService.Client c = snapclient.open(FlashScreenActivity.this);
				//get the flash screen guide
				snapGuide = c.getSnapGuide();
				System.out.println("-----snapGuide="+snapGuide);
				//notify that the guide has been received
				myHandler.sendEmptyMessage(2);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			//close()
			snapclient.close();
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flash_screen);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		ConstantValue.screenWidth = dm.widthPixels;
		ConstantValue.screenHeight = dm.heightPixels;
		ConstantValue.screenDensity = dm.density;
		// Holds x, y, imageUrl and logoUrl, the guide written by the handler's download thread.
		sp = super.getSharedPreferences("commonPreference", Context.MODE_PRIVATE);
		fileCache = new ImageFileCache("flashScreen");
		// Defaults centre a logo 0.2375 of the screen wide: for a 1080 px screen the width is 256
		// and x is 540 - 128 = 412; y defaults to 120 dp converted to pixels.
		int x = sp.getInt("x", ConstantValue.screenWidth / 2 - (int) (ConstantValue.screenWidth * 0.2375) / 2);
		int y = sp.getInt("y", Tool.dp2px(FlashScreenActivity.this, 120));
		String imageUrl = sp.getString("imageUrl", null);
		String logoUrl = sp.getString("logoUrl", null);
		final ImageView flash_bg = (ImageView) findViewById(R.id.flash_bg);
		final ImageView flash_logo = (ImageView) findViewById(R.id.flash_logo);
		if (imageUrl != null && logoUrl != null) {
			Bitmap bmFlashBg = fileCache.getImageFromLocal("flash_bg.jpg" + ".cach");
			Bitmap bmFlashLogo = fileCache.getImageFromLocal("flash_logo.png" + ".cach");
			if (bmFlashBg != null && bmFlashLogo != null) {
				int bg_width = bmFlashBg.getWidth();
				int bg_height = bmFlashBg.getHeight();
				int logo_width = bmFlashLogo.getWidth();
				int logo_height = bmFlashLogo.getHeight();
				parms = (RelativeLayout.LayoutParams) flash_logo.getLayoutParams();
				// The stored position and the logo size are in background-image pixels, so each is
				// scaled by screen size over background size: with a 1080 px screen, a 720 px
				// background and a 180 px logo the width is 270, and x = 200 becomes a 300 px left
				// margin; height and y scale by the heights the same way.
				parms.width = (int) ((double) ConstantValue.screenWidth * logo_width / bg_width);
				parms.height = (int) ((double) ConstantValue.screenHeight * logo_height / bg_height);
				parms.setMargins((int) (x * ((double) ConstantValue.screenWidth / bg_width)), (int) (y * ((double) ConstantValue.screenHeight / bg_height)), 0, 0);
				flash_bg.setImageBitmap(bmFlashBg);
				flash_logo.setLayoutParams(parms);
				flash_logo.setImageBitmap(bmFlashLogo);
			} else {
				// URLs are stored but a cached image could not be read, so the default square logo
				// is used and the stored guide is reset; the stored background URL then no longer
				// matches, and the next guide received downloads again.
				parms = (RelativeLayout.LayoutParams) flash_logo.getLayoutParams();
				parms.width = (int) (ConstantValue.screenWidth * 0.2375);
				parms.height = parms.width;
				parms.setMargins(ConstantValue.screenWidth / 2 - (int) (ConstantValue.screenWidth * 0.2375) / 2, Tool.dp2px(FlashScreenActivity.this, 120), 0, 0);
				flash_logo.setLayoutParams(parms);
				SharedPreferences.Editor edit = sp.edit();
				edit.putInt("x", ConstantValue.screenWidth / 2 - (int) (ConstantValue.screenWidth * 0.2375) / 2);
				edit.putInt("y", Tool.dp2px(FlashScreenActivity.this, 120));
				edit.putString("imageUrl", null);
				edit.putString("logoUrl", null);
				edit.commit();
			}				
		} else {
			// No stored guide: a default-size square logo is placed at x and y unscaled, which
			// here are the stored values or the defaults.
			parms = (RelativeLayout.LayoutParams) flash_logo.getLayoutParams();
			parms.width = (int) (ConstantValue.screenWidth * 0.2375);
			parms.height = parms.width;
			parms.setMargins(x, y, 0, 0);
			flash_logo.setLayoutParams(parms);
		}
		// The guide request and the 1.5 s timer run in parallel; if the request finishes after
		// message 0, message 2 is still handled after the activity has finished.
		new Thread(runnable_getScreen).start();
		new Thread(runnable).start();
	}
}
