/*
 * Entry screen for the camera, the gallery and the jigsaw. The camera writes its photo to a file
 * named from the current time in ConstantValue.FILE_PIC_SCREENSHOT; the gallery returns a Uri that
 * getPath turns into a file path. Both go through startCrop to CropImageActivity, whose result Uri
 * is passed to UploadActivity before this screen closes. The three request codes route
 * onActivityResult. The photo's file name is kept both in a static field and in the saved state,
 * because the camera result can arrive in a recreated activity.
 */
package la.mika.android.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Date;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.photo.PhotoPicActivity;

/**
 * 图片工厂入口：拍照、相册、拼图。
 * 拍照和相册的图片经 CropImageActivity（裁切 + 编辑器）后交给 UploadActivity 发布。
 */
public class PictureFactroyEnterActivity extends SuperActivity implements View.OnClickListener {

	private static final int FLAG_CHOOSE_IMG = 5;
	private static final int FLAG_CHOOSE_PHONE = 6;
	private static final int ACTION_REQUEST_FEATHER = 100;

	/** 静态，拍照期间本页被重建时仍能找到文件名 */
	private static String localTempImageFileName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_factory_enter);
		// Restored from the saved state as well, since the static field is lost if the process is
		// killed while the camera is open.
		if (savedInstanceState != null && savedInstanceState.containsKey("localTempImageFileName")) {
			localTempImageFileName = savedInstanceState.getString("localTempImageFileName");
		}
		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		TextView homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setText("图片工厂");
		homeText.setCompoundDrawables(null, null, null, null);
		findViewById(R.id.enterCamera).setOnClickListener(this);
		findViewById(R.id.enterGallery).setOnClickListener(this);
		findViewById(R.id.enterJigsaw).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("localTempImageFileName", localTempImageFileName);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.actionbar.home:
			finish();
			break;
		case R.id.enterCamera:
			// 首先判断SD是否插入了
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				try {
					// A millisecond timestamp makes each shot a new file.
					localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";
					File filePath = ConstantValue.FILE_PIC_SCREENSHOT;
					if (!filePath.exists()) {
						filePath.mkdirs();
					}
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra("orientation", 0);
					// With EXTRA_OUTPUT the camera writes the image to this file and may return no
					// data Intent, which onActivityResult allows for this request.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath, localTempImageFileName)));
					startActivityForResult(intent, FLAG_CHOOSE_PHONE);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(this, "检测到没有SD卡", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.enterGallery:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, FLAG_CHOOSE_IMG);
			break;
		case R.id.enterJigsaw:
			startActivity(new Intent(this, PhotoPicActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// && binds before ||, so this returns when the result is not OK, or when data is null for
		// any request except the camera one.
		if (resultCode != RESULT_OK || data == null && requestCode != FLAG_CHOOSE_PHONE)
			return;
		if (requestCode == FLAG_CHOOSE_IMG) {
			// An empty Uri or one getPath cannot resolve ends in a toast instead of a crop.
			String path = data.getData() == null ? null : getPath(this, data.getData());
			if (path == null) {
				Toast.makeText(this, "图片没有找到", Toast.LENGTH_SHORT).show();
			} else {
				startCrop(path);
			}
		} else if (requestCode == FLAG_CHOOSE_PHONE) {
			// Rebuilds the photo's path from the remembered name, since the camera result carries
			// no path.
			startCrop(new File(ConstantValue.FILE_PIC_SCREENSHOT, localTempImageFileName).getPath());
		} else if (requestCode == ACTION_REQUEST_FEATHER) {
			// 编辑后的图片（file Uri）交给发布页
			Uri uri = data.getExtras().getParcelable("uri");
			// FeatherActivity.bitmapClear() is called before opening UploadActivity.
			FeatherActivity.bitmapClear();
			Intent intent = new Intent(this, UploadActivity.class);
			intent.setData(uri);
			startActivity(intent);
			// Finishing here means Back from the upload page does not return to this screen.
			finish();
		}
	}

	private void startCrop(String path) {
		Intent intent = new Intent(this, CropImageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("path", path);
		// Passed as is to CropImageActivity in the "from" extra.
		bundle.putString("from", "UploadBagActivity");
		intent.putExtras(bundle);
		startActivityForResult(intent, ACTION_REQUEST_FEATHER);
	}

	/**
	 * 把 Uri（4.4 的 document Uri、content Uri 或 file Uri）转成文件路径，找不到时返回 null
	 */
	@SuppressLint("NewApi")
	public static String getPath(Context context, Uri uri) {
		// Document Uris exist from API 19; older devices and other Uris fall through to the scheme
		// checks.
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			// Document ids have the form "type:rest", so "primary:DCIM/a.jpg" gives the external
			// storage path plus "/DCIM/a.jpg".
			String[] split = docId.split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				// Only the primary volume is resolved; other volumes return null.
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1)
					return Environment.getExternalStorageDirectory() + "/" + split[1];
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				try {
					// Download document ids are usually numeric row ids. An id that is not numeric
					// makes the query run on the original Uri instead.
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return getDataColumn(context, uri, null, null);
				}
			} else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
				Uri contentUri = null;
				// "image:42" queries row 42 of the image table; types other than image, video and
				// audio return null.
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri != null)
					return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * Returns the _data column of the first row, or null when there is no row or any exception
	 * occurs; the cursor is closed in every case.
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}
