/*
 * Runs the settings screen: each row opens another screen, logs out, or changes the profile
 * picture, and the profile picture flow is the involved part. A picture from the camera or the
 * gallery goes to CropImageActivity. The cropped file is read into imageBuffer on the UI thread,
 * and a worker Runnable then sends it through SnapService. Workers report back only by sending
 * codes to myHandler, which shows and hides the progress dialog and the toasts. The fields intent,
 * uri, imageBuffer and the static localTempImageFileName are shared between these steps, so each
 * one must be set before the step that reads it starts.
 */
package la.mika.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.common.utils.IOUtils;
import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageSizes;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.quabetec.service.SnapUserDetail;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

import la.mika.android.AppApplication;
import la.mika.android.R;
import la.mika.android.constant.ConstantUtil;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.CoverImageDialog;
import la.mika.android.dialog.SettingInfoDialog;
import la.mika.android.fragment.ProfileListFragment;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NoNetWorkException;

/**
 * Every clickable row registers this activity as its listener, so all taps arrive in the single
 * onClick switch.
 */
public class SettingActivity extends SuperActivity implements View.OnClickListener {
	// action for Feather
	// feather请求回调代码
	private static final int ACTION_REQUEST_FEATHER = 100;

	/**
	 * The "fbbPreference" file, opened in onCreate. The logout handler and both upload workers
	 * write it, and the workers commit from a background thread.
	 */
	private SharedPreferences sharedPreferences;
	private ImageView changeIcon;
	/**
	 * Set only from the crop result, then read by addIconPicture to decode the new picture into
	 * changeIcon. The gallery branches of onActivityResult declare their own local uri, which
	 * hides this field.
	 */
	private Uri uri;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private TextView homeText;
	/**
	 * One Intent field reused by nearly every navigation branch. The document-URI branch in
	 * onActivityResult uses a local Intent instead.
	 */
	private Intent intent;
	// 相册回调代码
	private final static int FLAG_CHOOSE_IMG_KITKAT = 4;
	// 相册回调代码
	private final static int FLAG_CHOOSE_IMG = 5;
	// 拍照回调代码
	private final static int FLAG_CHOOSE_PHONE = 6;
	/**
	 * Static, so it outlives a re-created activity while the process lives. It is also saved in
	 * the instance state so the camera result can rebuild the photo path after the process is
	 * restarted.
	 */
	private static String localTempImageFileName = "";
	/**
	 * Filled on the UI thread before a worker thread starts, and read by that worker. After flip()
	 * its position is 0 and its limit is the number of bytes read.
	 */
	private ByteBuffer imageBuffer;
	/**
	 * Created by message 0 and dismissed by message 1. Message 0 throws away any dialog still held
	 * before it makes a new one.
	 */
	private ProgressDialog mProgressDialogLoading;
	private String pathOne;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bundle value is used only when the static is empty, which is the case after the
		// process was killed. A live process keeps its own, possibly newer, name.
		if (savedInstanceState != null && TextUtils.isEmpty(localTempImageFileName)) {
			String savedName = savedInstanceState.getString("localTempImageFileName");
			if (savedName != null) {
				localTempImageFileName = savedName;
			}
		}
		setContentView(R.layout.setting);
		sharedPreferences = super.getSharedPreferences("fbbPreference", MODE_PRIVATE);

		homeText = (TextView) this.findViewById(R.actionbar.homeText);
		// With no nominal ID the title falls back to a plain label, and the compound drawables are
		// removed so no icon sits beside it.
		if (ConstantValue.snapUser.getNominalId() != null
				&& ConstantValue.snapUser.getNominalId().length() > 0) {

			homeText.setText(" ID : " + ConstantValue.snapUser.getNominalId());

		} else {
			homeText.setText("设置");
			homeText.setCompoundDrawables(null, null, null, null);
		}

		ImageView share = (ImageView) this
				.findViewById(R.actionbar.menuBut);
		// The action bar's menu button is hidden here but keeps its space, since it is INVISIBLE
		// rather than GONE.
		share.setVisibility(View.INVISIBLE);

		RelativeLayout home = (RelativeLayout) this
				.findViewById(R.actionbar.home);
		home.setOnClickListener(this);

		LinearLayout searchFriends = (LinearLayout) this
				.findViewById(R.setting.searchFriends);
		searchFriends.setOnClickListener(this);

		LinearLayout editProfile = (LinearLayout) this
				.findViewById(R.setting.editProfile);
		editProfile.setOnClickListener(this);

		LinearLayout notification = (LinearLayout) this
				.findViewById(R.setting.notification);
		notification.setOnClickListener(this);

		LinearLayout logout = (LinearLayout) this
				.findViewById(R.setting.logout);
		logout.setOnClickListener(this);
		LinearLayout setLoginInfo = (LinearLayout) this
				.findViewById(R.setting.setLoginInfo);
		setLoginInfo.setOnClickListener(this);

		LinearLayout aboutMika = (LinearLayout) this
				.findViewById(R.setting.aboutMika);
		aboutMika.setOnClickListener(this);
		LinearLayout blackList = (LinearLayout) this
				.findViewById(R.setting.blackList);
		blackList.setOnClickListener(this);

		LinearLayout changeIconLayout = (LinearLayout) this
				.findViewById(R.setting.changeIconLayout);
		changeIconLayout.setOnClickListener(this);

		changeIcon = (ImageView) this.findViewById(R.setting.changeIcon);

		// The placeholder stays until onResume loads the head URL, and it stays for good when
		// there is none.
		changeIcon.setImageResource(R.drawable.user_image_noimage);

		LinearLayout inviteFriends = (LinearLayout) this
				.findViewById(R.setting.inviteFriends);
		inviteFriends.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call in onPause, so each visit to the screen is
		// counted once.
		MobclickAgent.onResume(this);
		if (ConstantValue.snapUser.getNominalId() != null
				&& ConstantValue.snapUser.getNominalId().length() > 0) {
			// Refreshed on every resume, so an ID set on the login-info screen shows up on return
			// without re-creating the activity.
			homeText.setText(" ID : " + ConstantValue.snapUser.getNominalId());
		}
		// Only null is skipped here. sImageLoadListener rescales the loaded bitmap to the view's
		// size.
		if (ConstantValue.snapUser.getHeadUrl() != null) {

			imageLoader.displayImage(ConstantValue.snapUser.getHeadUrl(),
					changeIcon, sImageLoadListener);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate and uses the same key.
		outState.putString("localTempImageFileName", localTempImageFileName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.actionbar.home:
			finish();
			break;

		case R.setting.editProfile:
			intent = new Intent(SettingActivity.this,
					SettingProfileActivity.class);
			startActivity(intent);
			break;

		case R.setting.changeIconLayout:// 修改头像
			changeIconPicture();

			break;

		case R.setting.setLoginInfo:
			// With no nominal ID yet the user is sent to set login info. Otherwise a
			// SettingInfoDialog opens instead.
			if (ConstantValue.snapUser.getNominalId() == null) {
				intent = new Intent(SettingActivity.this,
						SettingLoginInfoActivity.class);
				startActivity(intent);
			} else {
				SettingInfoDialog sd = new SettingInfoDialog(this,
						R.style.myDialogTheme2);
				sd.show();
			}
			break;

		case R.setting.notification:
			intent = new Intent(SettingActivity.this,
					SettingNotificationActivity.class);
			startActivity(intent);
			break;

		case R.setting.aboutMika:
			intent = new Intent(SettingActivity.this, AboutMikaActivity.class);
			startActivity(intent);
			break;
		case R.setting.inviteFriends:
			intent = new Intent(SettingActivity.this,
					InviteFriendsActivity.class);
			startActivity(intent);
			break;
		case R.setting.logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SettingActivity.this);

			// Logout is offered only once a nominal ID exists. Without one, the dialog asks the
			// user to set login info first and offers a shortcut to that screen.
			if (ConstantValue.snapUser.getNominalId() != null) {

				builder.setMessage("退出");
				builder.setPositiveButton("退出",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences.Editor editor = sharedPreferences
										.edit();
								// Clears every key in "fbbPreference" but the download report's,
								// then closes all activities before opening the guide.
								editor.clear();
								editor.putBoolean("isReport", true);
								editor.commit();
								// The other activities are closed before the guide starts, so the
								// guide ends up as the only screen on the stack.
								AppApplication.getInstance().closeAllActivity();
								intent = new Intent(SettingActivity.this,
										AppGuideActivity.class);

								startActivity(intent);

								// Push is unregistered with the application context because this
								// activity is already being closed.
								XGPushManager
										.unregisterPush(SettingActivity.this
												.getApplicationContext());
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.show();
			} else {
				builder.setTitle("在退出之前");
				builder.setMessage(getResources().getString(
						R.string.set_id_psw));
				builder.setPositiveButton("设置",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								intent = new Intent(SettingActivity.this,
										SettingLoginInfoActivity.class);
								startActivity(intent);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.show();
			}
			break;
		case R.setting.searchFriends:
			intent = new Intent(SettingActivity.this,
					SearchFriendActivity.class);
			startActivity(intent);
			break;
		case R.setting.blackList:
			intent = new Intent(SettingActivity.this, BlackListActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void changeIconPicture() {
		// Subclasses the dialog to supply its three actions, and each override calls super before
		// its own work.
		CoverImageDialog coverImageDialog = new CoverImageDialog(this,
				R.style.myDialogTheme2) {

			@Override
			public void doDelete() {
				super.doDelete();
				FileInputStream fis = null;
				try {
					// Reads the whole file at ConstantUtil.path into imageBuffer for the delete
					// request. A read failure is only logged, and the delete thread starts either
					// way with whatever imageBuffer holds.
					fis = new FileInputStream(ConstantUtil.path);
					FileChannel fc = fis.getChannel();

					// The channel size is cast to int and the buffer gets exactly that size. One
					// read() fills it and flip() sets the limit: a 2048-byte file gives position 0
					// and limit 2048.
					imageBuffer = ByteBuffer.allocate((int) fc.size());
					fc.read(imageBuffer);
					((Buffer) imageBuffer).flip();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					IOUtils.closeSilently(fis);
				}
				new Thread(deleteIconPicture).start();
			}

			@Override
			public void goCamera() {
				super.goCamera();
				String status = Environment.getExternalStorageState();
				try {
					// When storage is not mounted nothing is started and no message is shown.
					if (status.equals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
						localTempImageFileName = "";
						// The name is made from the current time in milliseconds plus ".png", so
						// each photo gets a fresh file. It is stored before the camera starts
						// because the FLAG_CHOOSE_PHONE result rebuilds the path from it.
						localTempImageFileName = String
								.valueOf(new Date().getTime()) + ".png";
						File filePath = ConstantValue.FILE_PIC_SCREENSHOT;
						if (!filePath.exists()) {
							filePath.mkdirs();
						}
						SettingActivity.this.intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);// 启动摄像头应用程序
						File f = new File(filePath, localTempImageFileName);
						Uri u = Uri.fromFile(f);
						SettingActivity.this.intent.putExtra("orientation", 0);// 此字段可对图片旋转处理
						// EXTRA_OUTPUT makes the camera write to this file, so the result handler
						// reads the file and never uses the returned Intent's data.
						SettingActivity.this.intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
						startActivityForResult(SettingActivity.this.intent, FLAG_CHOOSE_PHONE);

					}
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void goGallery() {
				super.goGallery();
				SettingActivity.this.intent = new Intent();
				SettingActivity.this.intent.setAction(Intent.ACTION_GET_CONTENT);
				SettingActivity.this.intent.setType("image/*");
				// Separate request codes let onActivityResult look for document URIs only on API
				// 19 and above.
				if (Build.VERSION.SDK_INT >= 19) {
					startActivityForResult(SettingActivity.this.intent, FLAG_CHOOSE_IMG_KITKAT);
				} else {
					startActivityForResult(SettingActivity.this.intent, FLAG_CHOOSE_IMG);
				}
			}

		};
		coverImageDialog.show();
	}


	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every pick path ends in CropImageActivity with the same "path"
		// and "from" extras, under ACTION_REQUEST_FEATHER.
		if ((requestCode == FLAG_CHOOSE_IMG) && (resultCode == RESULT_OK)) {
			// Only an OK result is handled here, and a null URI is silently ignored. A URI needs
			// an authority before its DATA column is queried for a file path.
			Uri uri = data.getData();
			if (uri != null) {
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					// 查询选择图片
					Cursor cursor = getContentResolver().query(uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					// 返回 没找到选择图片
					if (null == cursor) {
						Toast.makeText(SettingActivity.this, "图片没有找到",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// 光标移动至开头 获取图片路径
					int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					// An empty cursor or a missing DATA column both close the cursor and end with
					// the same "not found" toast.
					if (!cursor.moveToFirst() || columnIndex < 0) {
						cursor.close();
						Toast.makeText(SettingActivity.this, "图片没有找到",
								Toast.LENGTH_SHORT).show();
						return;
					}
					String pathImg = cursor.getString(columnIndex);
					cursor.close();

					// 图片截取
					intent = new Intent(SettingActivity.this,
							CropImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", pathImg);
					// The "from" value is the same fixed tag on all three paths into
					// CropImageActivity.
					bundle.putString("from", "ProfleListFragment");
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTION_REQUEST_FEATHER);
				} else {
					Toast.makeText(SettingActivity.this, "图片没有找到",
							Toast.LENGTH_SHORT).show();
				}

			}
		} else if (requestCode == FLAG_CHOOSE_IMG_KITKAT) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				if (uri != null) {
					// A document URI is turned into a file path by
					// PictureFactroyEnterActivity.getPath. Other URIs fall through to the same
					// DATA-column query as the older branch.
					if (DocumentsContract.isDocumentUri(getBaseContext(), uri)) {
						String path = PictureFactroyEnterActivity.getPath(
								getBaseContext(), uri);
						System.out
								.println("ProfleListFragment img_path_kitkat : "
										+ path);

						Intent intent = new Intent(SettingActivity.this,
								CropImageActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("path", path);
						bundle.putString("from", "ProfleListFragment");
						intent.putExtras(bundle);
						startActivityForResult(intent, ACTION_REQUEST_FEATHER);
					} else if (!TextUtils.isEmpty(uri.getAuthority())) {
						// 查询选择图片
						Cursor cursor = getContentResolver()
								.query(uri,
										new String[] { MediaStore.Images.Media.DATA },
										null, null, null);
						// 返回 没找到选择图片
						if (null == cursor) {
							Toast.makeText(SettingActivity.this, "图片没有找到",
									Toast.LENGTH_SHORT).show();
							return;
						}
						// 光标移动至开头 获取图片路径
						int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						if (!cursor.moveToFirst() || columnIndex < 0) {
							cursor.close();
							Toast.makeText(SettingActivity.this, "图片没有找到",
									Toast.LENGTH_SHORT).show();
							return;
						}
						String pathImg = cursor.getString(columnIndex);
						cursor.close();

						// 图片截取
						intent = new Intent(SettingActivity.this,
								CropImageActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("path", pathImg);
						bundle.putString("from", "ProfleListFragment");
						intent.putExtras(bundle);
						startActivityForResult(intent, ACTION_REQUEST_FEATHER);
					} else {
						Toast.makeText(SettingActivity.this, "图片没有找到",
								Toast.LENGTH_SHORT).show();
					}

				}
			}

		} else if (requestCode == FLAG_CHOOSE_PHONE) {
			if (resultCode == RESULT_OK) {
				// The path is rebuilt from the static file name rather than from the result
				// Intent, which relies on the name surviving as explained at its field.
				File temp = new File(ConstantValue.FILE_PIC_SCREENSHOT,
						localTempImageFileName);
				Uri u = Uri.fromFile(temp);
				intent = new Intent(SettingActivity.this,
						CropImageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", u.getPath());
				bundle.putString("from", "ProfleListFragment");
				intent.putExtras(bundle);
				startActivityForResult(intent, ACTION_REQUEST_FEATHER);
			}
		} else if (requestCode == ACTION_REQUEST_FEATHER && resultCode == RESULT_OK) {

			// The crop screen returns its output as a Parcelable "uri" extra. It is kept in the
			// field for addIconAsyn, and pathOne holds its file path.
			uri = data.getExtras().getParcelable("uri");

			pathOne = uri.getPath();
			// Asks the media scanner to index the cropped file so other apps can see it.
			updataMedia(pathOne);

			// Calls FeatherActivity.bitmapClear once the cropped file has been received.
			FeatherActivity.bitmapClear();

			FileInputStream fis = null;
			try {
				// Same whole-file read as in doDelete. Here, though, a failure sends message 5 and
				// returns, so no upload starts.
				fis = new FileInputStream(pathOne);
				FileChannel fc = fis.getChannel();

				imageBuffer = ByteBuffer.allocate((int) fc.size());
				fc.read(imageBuffer);
				((Buffer) imageBuffer).flip();
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(5);
				return;
			} finally {
				IOUtils.closeSilently(fis);
			}

			new Thread(addIconPicture).start();
		}
	}

	/**
	 * Runs off the UI thread. It sends the buffer with mode 1, and a non-empty returned URL is
	 * stored in memory and in preferences. The same local uri is then decoded into the view. An
	 * empty or null URL sends message 5, no network sends 15, and any other exception sends 3.
	 */
	private Runnable addIconPicture = new Runnable() {

		@Override
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient serviceClient = new SnapServiceClient();
			try {
				SnapService.Client client = serviceClient
						.open(SettingActivity.this);

				String headUrl = client.doEditHeadUrlS(
						ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), imageBuffer, 1);
				if (headUrl != null && headUrl.length() > 0) {
					// Sets the static ProfileListFragment.isFresh flag.
					ProfileListFragment.isFresh = true;
					ConstantValue.snapUser.setHeadUrl(headUrl);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("headUrl", headUrl);
					editor.commit();

					addIconAsyn asyn = new addIconAsyn();
					asyn.execute(uri);

				} else {
					myHandler.sendEmptyMessage(5);
				}

			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			// Sent on every path after any error code. The Handler works through messages in the
			// order they were sent, so the toast is queued first and the progress dialog is then
			// always closed.
			myHandler.sendEmptyMessage(1);
			serviceClient.close();

		}
	};

	// 图片操作的类
	class addIconAsyn extends AsyncTask<Uri, Void, Bitmap> implements
			SearchManager.OnCancelListener {

		/**
		 * Kept only so the failure toast can name the URI that could not be decoded.
		 */
		private Uri uri;

		@Override
		protected Bitmap doInBackground(Uri... params) {
			uri = params[0];

			ImageSizes sizes = new ImageSizes();

			// Decodes at changeIcon's current width and height. These are read from the background
			// thread.
			return DecodeUtils.decode(SettingActivity.this, uri,
					changeIcon.getWidth(), changeIcon.getHeight(), sizes);

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null bitmap leaves the old picture in place and shows the URI in a toast.
			if (result != null) {
				changeIcon.setPadding(0, 0, 0, 0);
				changeIcon.setImageBitmap(result);
			} else {
				Toast.makeText(SettingActivity.this,
						"Failed to load image " + uri, Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onCancel() {

			// Called through the SearchManager.OnCancelListener interface. It cancels the task
			// with mayInterruptIfRunning set to true.
			cancel(true);
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
		}

	}

	/**
	 * 更新图库
	 * 
	 * @param imgPath
	 */
	private void updataMedia(String imgPath) {
		// No MIME types and no completion callback are passed, so the scanner works out the type
		// and the result is not watched.
		MediaScannerConnection
				.scanFile(SettingActivity.this,
						new String[] { imgPath },
						null, null);
	}

	/**
	 * Runs on the main thread and is the only way the workers touch the UI. Code 0 shows progress,
	 * 1 hides it, 3 is a general error, 4 resets the picture after a delete, 5 is upload failure
	 * and 15 is no network.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 显示loading
			case 0: {
				// Any earlier dialog is dismissed and dropped first, so two uploads in a row never
				// leave a dialog showing.
				if (mProgressDialogLoading != null) {
					if (mProgressDialogLoading.isShowing()) {
						mProgressDialogLoading.dismiss();
					}

					mProgressDialogLoading = null;
				}

				mProgressDialogLoading = new ProgressDialog(
						SettingActivity.this, R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.show();

				// Any key event dismisses the dialog even though it is not cancelable. Returning
				// false lets the key go on to be handled as usual.
				mProgressDialogLoading
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								dialog.dismiss();
								return false;
							}
						});
			}
				break;
			// 关闭loading
			case 1:
				if (mProgressDialogLoading != null
						&& mProgressDialogLoading.isShowing()) {
					mProgressDialogLoading.dismiss();
				}

				break;

			case 3:

				Toast.makeText(SettingActivity.this, "蜜咖堵车鸟，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;

			case 5:
				Toast.makeText(SettingActivity.this, "上传失败",
						Toast.LENGTH_SHORT).show();
				break;

			case 4:
				// Goes back to the placeholder and replaces the empty-string URL with null.
				// onResume then tests for null and skips loading.
				changeIcon.setImageResource(R.drawable.user_image_noimage);

				ConstantValue.snapUser.setHeadUrl(null);

				break;
			case 15:
				Toast.makeText(SettingActivity.this, "网络不可用，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;

			}
		}
	};
	/**
	 * Same flow as addIconPicture, but it uses mode 2 and handles success with message 4 instead
	 * of decoding a local image.
	 */
	private Runnable deleteIconPicture = new Runnable() {

		@Override
		public void run() {
			myHandler.sendEmptyMessage(0);
			SnapServiceClient serviceClient = new SnapServiceClient();
			try {
				SnapService.Client client = serviceClient
						.open(SettingActivity.this);

				String headUrl = client.doEditHeadUrlS(
						ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), imageBuffer, 2);
				if (headUrl != null && headUrl.length() > 0) {
					ProfileListFragment.isFresh = true;
					// After a delete the head URL is an empty string in memory and is removed from
					// preferences. Message 4 then puts the placeholder back and sets the in-memory
					// URL to null.
					ConstantValue.snapUser.setHeadUrl("");
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("headUrl", null);
					editor.commit();

					// Message 4 is sent only on success. A failed delete leaves the picture and
					// the stored URL as they were.
					myHandler.sendEmptyMessage(4);
				} else {
					myHandler.sendEmptyMessage(5);
				}

			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {

				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			myHandler.sendEmptyMessage(1);
			serviceClient.close();

		}
	};
	/**
	 * Swaps ConstantValue.snapUser for the server's copy of the same user ID and fills in an empty
	 * SnapUserDetail if none came back. Errors report 15 or 3 like the upload workers.
	 */
	private Runnable runnable_user = new Runnable() {

		@Override
		public void run() {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client client = snapclient
						.open(SettingActivity.this);

				// Replaces the shared user object as a whole, so any code still holding the old
				// object keeps the stale fields.
				ConstantValue.snapUser = client
						.getUserInfoByIdS(ConstantValue.snapUser.getUserId());
				if (ConstantValue.snapUser.getSnapUserDetail() == null) {
					ConstantValue.snapUser.setSnapUserDetail(new SnapUserDetail());
				}
				System.out.println("snapUser=" + ConstantValue.snapUser);
				myHandler.sendEmptyMessage(2);
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {

				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}
			snapclient.close();

		}
	};
	/**
	 * Only completion is handled. Start, failure and cancel are empty, so a failed load leaves
	 * whatever picture was there.
	 */
	ImageLoadingListener sImageLoadListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, View arg1) {

		}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
			if (arg2 != null) {

				int picWidth = changeIcon.getWidth();
				int picHeight = changeIcon.getHeight();
				Bitmap bitmap = null;
				// Width and height are 0 before layout. In that case the bitmap is shown unscaled
				// instead of being passed to zoomImg.
				if (picWidth > 0 && picHeight > 0) {
					ImageUtil imageUtil = new ImageUtil();
					bitmap = imageUtil.zoomImg(arg2, picWidth, picHeight);
				} else {
					bitmap = arg2;
				}
				changeIcon.setImageBitmap(bitmap);
			}

		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {

		}
	};
}
