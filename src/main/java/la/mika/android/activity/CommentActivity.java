/*
 * Shows one post's comment thread and lets the user write and send a new comment with emotion
 * images, @-mentions and one attached picture. onCreate builds the header row from intent extras
 * and fills listData from a passed-in comment list. When that list has three or more entries, a
 * worker thread refetches it, and pull-to-refresh runs GetDataTask for the same fetch. Worker code
 * reports back through myHandler's numbered message codes, which add or remove a loading header,
 * rebuild or append rows, and show toasts. A picture comes from the gallery or the camera and goes
 * through CropImageActivity under request code 100; its file is then read into imageBuffer, which
 * runnable_submit sends along with the text.
 */
package la.mika.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.common.utils.IOUtils;
import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageSizes;
import com.quabetec.service.SnapComment;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.adapter.CommentAdapter;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.CommentPictureDialog;
import la.mika.android.mywidget.MyProgressDialog;
import la.mika.android.thirdparty.Emotions;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;
import la.mika.android.view.PullToRefreshBase;
import la.mika.android.view.PullToRefreshListView;

@SuppressLint("NewApi")
public class CommentActivity extends SuperActivity implements View.OnClickListener {

	/**
	 * Handed to CommentAdapter through setButton in onCreate.
	 */
	private ImageView menuBut;
	
	private PullToRefreshListView mRefreshableView;
	private CommentAdapter commentAdapter;
	/**
	 * One map of strings per comment, shared with CommentAdapter. The keys are commentId, userId,
	 * userName, headUrl, contentUrl, content, pubTime, toId, toName and isCheck. Refetches clear
	 * and refill it; a successful submit appends one map.
	 */
	private ArrayList<HashMap<String, String>> listData;
	private Intent intent;
	/**
	 * Stays true until the first message code 1, so the loading header appears only for the first
	 * background load to run.
	 */
	private Boolean firstLoading = true;
	/**
	 * Written by worker threads and read by handler code 2 on the UI thread.
	 */
	private List<SnapComment> snapCommentList;
	private long itemId;
	private long userId;
	private ListView listView;
	/**
	 * postImage's left padding also acts as a flag: 0 means a picture is attached, non-zero (1dp)
	 * means it shows the placeholder.
	 */
	private ImageView postFace, postImage, comment_ant_add;
	private String content;
	private View loadingLay;
	private HashMap<String, String> hashmapSubmit;
	public LinearLayout repLayout;

	public TextView repUsername;
	/**
	 * Header row built from the intent extras and passed to CommentAdapter.getHeadView.
	 */
	private HashMap<String, String> hashmap;
	private EditText postText;

	private LinearLayout mFooter;
	private List<Emotions> emotionList = new ArrayList<Emotions>();
	private GridView face_gridView;

	/**
	 * Tracks face_gridView's visibility so the emotion button can toggle it.
	 */
	private Boolean isFaceShow = false;
	private String mOutputFilePath;
	private View mView;
	/**
	 * Bytes of the attached picture, positioned at 0 with the limit at the file length. It is null
	 * when no picture is attached and is sent as-is by runnable_submit.
	 */
	private ByteBuffer imageBuffer;

	private LinearLayout comment_add_lay;

	private ImageView comment_add_but;

	private Boolean isAddShow = false;

	/**
	 * Has the same value as the literal 100 used to start CropImageActivity, so the crop result is
	 * handled by this code's branch in onActivityResult.
	 */
	private static final int ACTION_REQUEST_FEATHER = 100;

	private static final int FLAG_CHOOSE_IMG_KITKAT = 4;
	private static final int FLAG_CHOOSE_IMG = 5;
	private static final int FLAG_CHOOSE_PHONE = 6;
	private static final int FLAG_ANT_GET = 7;
	private static final int FLAG_ANT_GET2 = 8;
	/**
	 * Static, and also saved in onSaveInstanceState, so the camera result can still find the file
	 * it named after the activity is recreated.
	 */
	private static String localTempImageFileName = "";
	/**
	 * Number of comments passed in through the intent. It is 0 when there is no list.
	 */
	private int temNum = 0;
	private MyProgressDialog mProgressDialogLoading;
	/**
	 * Text shown in the popup by reminder().
	 */
	private String reminder = "+2";

	/**
	 * Shows a small popup at the right edge and vertically centred, moved up by a quarter of the
	 * screen height, then dismisses it 1400 ms later. It is called from handler code 4 on the UI
	 * thread, so the new Handler posts back to that thread.
	 */
	private void reminder() {
		View view = getLayoutInflater().inflate(R.layout.reminder, null);
		TextView integral = (TextView) view.findViewById(R.id.integral);
		integral.setText(reminder);
		final PopupWindow mPopupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
		mPopupWindow.showAtLocation(mView, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0,
				-ConstantValue.screenHeight/4);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPopupWindow.dismiss();
			}
		}, 1400);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("localTempImageFileName", localTempImageFileName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera file name so a camera result that arrives after recreation resolves
		// the right file.
		if (savedInstanceState != null && savedInstanceState.containsKey("localTempImageFileName")) {
			localTempImageFileName = savedInstanceState.getString("localTempImageFileName");
		}
		mView = getLayoutInflater().inflate(R.layout.comment, null);
		setContentView(mView);
		this.init();
		listData = new ArrayList<HashMap<String, String>>();
		intent = getIntent();

		// Both ids default to 0 when the extra is missing.
		itemId = intent.getLongExtra("itemId", 0);
		userId = intent.getLongExtra("userId", 0);
		hashmap = new HashMap<String, String>();
		hashmap.put("userName", intent.getStringExtra("userName"));
		if (intent.getStringExtra("itemName") != null)
			hashmap.put("content", intent.getStringExtra("itemName"));
		if (intent.getStringExtra("headUrl") != null)
			hashmap.put("headUrl", intent.getStringExtra("headUrl"));
		if (intent.getStringExtra("picUrl") != null)
			hashmap.put("contentUrl", intent.getStringExtra("picUrl"));
		// "host" is set only for a non-zero user id. The expression 0 + userId is long addition
		// before string concatenation, so 42 becomes "42".
		if (userId != 0)
			hashmap.put("host", 0 + userId + "");

		hashmap.put("pubTime", intent.getStringExtra("pubTime"));

		hashmap.put("isCheck", "false");
		// Comments passed by the caller, used as-is when there are fewer than three.
		snapCommentList = (ArrayList<SnapComment>) intent
				.getSerializableExtra("commentList");
		if (snapCommentList != null)
			temNum = snapCommentList.size();

		if (temNum != 0) {
			for (SnapComment b : snapCommentList) {
				HashMap<String, String> hashmap = new HashMap<String, String>();
				hashmap.put("commentId", 0 + b.getCommentId() + "");
				hashmap.put("userId", 0 + b.getUserId() + "");
				hashmap.put("userName", b.getUserName());
				hashmap.put("headUrl", b.getHeadUrl());
				hashmap.put("contentUrl", b.getContentUrl());
				hashmap.put("content", b.getContent());
				hashmap.put("pubTime", b.getPubTime() + "");
				hashmap.put("toId", 0 + b.getToId() + "");
				hashmap.put("toName", b.getToUserName());
				hashmap.put("isCheck", "false");
				listData.add(hashmap);
			}
		}
		// The list's first header is the post itself, and addHeaderView runs before setAdapter,
		// which older ListView versions require.
		listView = mRefreshableView.getRefreshableView();
		listView.setDivider(this.getResources().getDrawable(
				R.drawable.com_facebook_list_divider));
		listView.setDividerHeight(2);
		listView.setBackgroundColor(this.getResources().getColor(R.color.tl_bg));
		// emotionList was already filled by init() at this point, so the adapter receives the
		// loaded emotions.
		commentAdapter = new CommentAdapter(CommentActivity.this, listData,
				listView, emotionList);
		commentAdapter.setButton(menuBut);
		commentAdapter.setHandler(myHandler);
		listView.addHeaderView(commentAdapter.getHeadView(hashmap));
		listView.setAdapter(commentAdapter);
		
		mRefreshableView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						new GetDataTask().execute();
					}
				});
		// Only threads with three or more passed comments are refetched on open. Smaller threads
		// keep the intent's list until the user pulls to refresh.
		if (temNum >= 3)
			new Thread(runnable).start();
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
	public void onDestroy() {
		super.onDestroy();
		// Drops messages and callbacks queued so far, so no pending toast or list update runs on a
		// destroyed activity.
		myHandler.removeCallbacksAndMessages(null);
	}

	private void init() {
		final RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		TextView homeText = (TextView) findViewById(R.actionbar.homeText);
		homeText.setText("评论");
		homeText.setCompoundDrawables(null, null, null, null);
		menuBut = (ImageView) findViewById(R.actionbar.menuBut);

		this.mRefreshableView = (PullToRefreshListView) this
				.findViewById(R.comment.pull_refresh_list);

		postText = (EditText) findViewById(R.comment.postText);

		mFooter = (LinearLayout) findViewById(R.comment.footer);

		// 获得焦点时展开输入框并隐藏表情
		postText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Gaining focus expands the footer to the multi-line editor and closes the
					// emotion grid so the two do not overlap.
					changeHeight();
					face_gridView.setVisibility(View.GONE);
					isFaceShow = false;
				}
			}
		});
		postText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Fires when exactly one character was inserted and it is "@". The picker's result
				// comes back under FLAG_ANT_GET2, and antInsert(name, 0) adds the name without a
				// second "@".
				if (count == 1
						&& s.toString().substring(start, start + 1).equals("@")) {
					Intent intent = new Intent(CommentActivity.this,
							AntFriendActivity.class);
					intent.putExtra("from", "UploadActivity");
					startActivityForResult(intent, FLAG_ANT_GET2);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		postText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On finger-up, closes the emotion grid if the keyboard was shown. Returning false
				// lets the EditText still handle the touch.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					boolean t = Tool.showSoftkeybord(CommentActivity.this,
							postText);
					if (t == true) {
						face_gridView.setVisibility(View.GONE);
						isFaceShow = false;
					}
				}
				return false;
			}
		});

		repLayout = (LinearLayout) findViewById(R.comment.repLayout);
		repUsername = (TextView) findViewById(R.comment.repUsername);
		// Tapping the reply bar cancels the reply. A null tag makes runnable_submit send toId 0.
		repLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				repLayout.setVisibility(View.GONE);
				repUsername.setTag(null);
			}
		});

		comment_add_but = (ImageView) findViewById(R.comment.comment_add_but);
		comment_add_but.setOnClickListener(this);
		postFace = (ImageView) findViewById(R.comment.postFace);
		postFace.setOnClickListener(this);

		comment_ant_add = (ImageView) findViewById(R.comment.comment_ant_add);
		comment_ant_add.setOnClickListener(this);
		postImage = (ImageView) findViewById(R.comment.postImage);
		postImage.setOnClickListener(this);
		Button sendBtn = (Button) findViewById(R.comment.sendBtn);
		sendBtn.setOnClickListener(this);
		comment_add_lay = (LinearLayout) findViewById(R.comment.comment_add_lay);
		loadingLay = this.getLoadingView();
		face_gridView = (GridView) findViewById(R.comment.face_gridView);
		// Loads the emotion list before the grid and adapter are built from it.
		emotionList = Tool.getEmotion(this);
		Tool.addexpression(this, emotionList, face_gridView);

		face_gridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						Emotions emtions = emotionList.get(position);
						// With the caret at 0, a space is inserted first and the caret becomes 1,
						// so an insert or delete never starts at index 0.
						int cursor = postText.getSelectionStart();
						if (cursor == 0) {
							postText.getText().insert(cursor, " ");
							cursor = 1;
						}
						// The grid's last cell acts as backspace. If the text between the last "["
						// and the caret equals a whole emotion phrase, the whole phrase is
						// removed; otherwise one character is. For example, " [abc]" with the
						// caret at 6 and "[abc]" as a phrase deletes indices 1 to 6.
						if (position == emotionList.size() - 1) {
							String tempStr = postText.getText().toString()
									.substring(0, cursor);
							int i = tempStr.lastIndexOf("[");
							if (i != -1) {
								CharSequence cs = tempStr.subSequence(i,
										cursor);
								for (int index = 0; index < emotionList.size(); index++) {
									String face = emotionList.get(index)
											.getPhrase();
									if (cs.equals(face)) {
										postText.getEditableText().delete(i,
												cursor);
										return;
									}
								}
							}
							postText.getText().delete(cursor - 1, cursor);
						} else {
							// Inserts the phrase rendered by Tool.txtToImg at size 45, the size
							// also used when antInsert rebuilds the text.
							postText.getText().insert(
									cursor,
									Tool.txtToImg(CommentActivity.this,
											emotionList, emtions.getPhrase(),
											45));
						}
					}
				});
	}

	private View getLoadingView() {
		View view = getLayoutInflater().inflate(R.layout.loading_center, null);
		return view;
	}

	/**
	 * Expands the input: the footer becomes WRAP_CONTENT (-2) with 10dp padding, the editor gets
	 * at least two lines, and the keyboard is shown. clearInput reverses each of these changes.
	 */
	public void changeHeight() {
		postText.setMinLines(2);
		postText.setPadding(0, 0, 0, 0);
		ViewGroup.LayoutParams localLayoutParams = this.mFooter
				.getLayoutParams();
		localLayoutParams.height = -2;
		this.mFooter.setLayoutParams(localLayoutParams);
		int i = Tool.dp2px(this, 10.0F);
		this.mFooter.setPadding(i, i, i, i);
		Tool.showSoftkeybord(this, postText);
	}

	/**
	 * Resets the composer after a send attempt: empty text, a 35dp single-line footer, no reply
	 * target and no attached picture.
	 */
	public void clearInput() {
		postText.setText("");
		// Moves focus off postText, so the next tap on it fires the focus listener again and
		// re-expands the footer.
		mFooter.requestFocus();
		mFooter.requestFocusFromTouch();
		LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams) this.mFooter
				.getLayoutParams();
		localLayoutParams.height = Tool.dp2px(this, 35.0F);
		this.mFooter.setLayoutParams(localLayoutParams);
		this.mFooter.setPadding(0, 0, 0, 0);
		postText.setMinLines(1);
		postText.setPadding(Tool.dp2px(this, 10.0F), 0, 0, 0);
		repLayout.setVisibility(View.GONE);
		repUsername.setTag(null);
		// Left padding 0 means a picture was attached. It restores the 1dp padding and the default
		// icon and drops the bytes.
		if (postImage.getPaddingLeft() == 0) {
			int i = Tool.dp2px(this, 1.0F);
			postImage.setPadding(i, i, i, i);
			postImage.setImageResource(R.drawable.tl_icon_snapcomment);
			imageBuffer = null;
		}
		Tool.hideSoftkeybord(this, postText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery result on older systems: the image's file path is read from the MediaStore DATA
		// column. A null cursor, an empty cursor or a missing column closes the cursor, shows a
		// toast and stops.
		if (requestCode == FLAG_CHOOSE_IMG && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					if (!TextUtils.isEmpty(uri.getAuthority())) {
						Cursor cursor = getContentResolver().query(uri,
								new String[] { MediaStore.Images.Media.DATA },
								null, null, null);
						if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
							if (cursor != null)
								cursor.close();
							Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						String path = cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
						Intent intent = new Intent(CommentActivity.this,
								CropImageActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("path", path);
						bundle.putString("from", "CommentActivity");
						intent.putExtras(bundle);
						// Request code 100 equals ACTION_REQUEST_FEATHER, so the cropped image
						// comes back through that branch below.
						startActivityForResult(intent, 100);
					} else {
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
					}
				}
			}
		} else if (requestCode == FLAG_CHOOSE_IMG_KITKAT
				&& resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			if (uri != null) {
				// Document URIs, returned by the picker on API 19 and later, are resolved to a
				// path by PictureFactroyEnterActivity.getPath. Other URIs use the same DATA query
				// as the older branch.
				if (DocumentsContract.isDocumentUri(getBaseContext(), uri)) {
					String path = PictureFactroyEnterActivity.getPath(
							getBaseContext(), uri);
					System.out.println("CommentActivity img_path_kitkat : "
							+ path);
					Intent intent = new Intent(CommentActivity.this,
							CropImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					bundle.putString("from", "CommentActivity");
					intent.putExtras(bundle);
					startActivityForResult(intent, 100);
					return;
				} else if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = getContentResolver().query(uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
						if (cursor != null)
							cursor.close();
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
					Intent intent = new Intent(CommentActivity.this,
							CropImageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					bundle.putString("from", "CommentActivity");
					intent.putExtras(bundle);
					startActivityForResult(intent, 100);
				} else {
					Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == FLAG_CHOOSE_PHONE
				&& resultCode == Activity.RESULT_OK) {
			// Camera result: the photo was written to the file named in goCamera, so the path is
			// rebuilt from that name and the returned data is not read.
			File f = new File(ConstantValue.FILE_PIC_SCREENSHOT,
					localTempImageFileName);
			Uri u = Uri.fromFile(f);
			Intent intent = new Intent(CommentActivity.this,
					CropImageActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("path", u.getPath());
			bundle.putString("from", "CommentActivity");
			intent.putExtras(bundle);
			startActivityForResult(intent, 100);
		} else if (requestCode == FLAG_CHOOSE_PHONE
				&& resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			if (uri != null) {
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = getContentResolver().query(uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
						if (cursor != null)
							cursor.close();
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
					System.out.println("路径" + path);
				} else {
					Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == ACTION_REQUEST_FEATHER
				&& resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Intent intent = data;
				// The crop screen returns the image's location as the "uri" extra. The file is
				// added to the media index, and the editor's cached bitmap is cleared.
				Uri uri = (Uri) intent.getExtras().getParcelable(
						"uri");
				String path = uri.getPath();
				updateMedia(path);
				FeatherActivity.bitmapClear();
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(path);
					FileChannel fc = fis.getChannel();
					// The buffer is sized to the whole file (cast to int), filled in one read,
					// then flipped so its position is 0 and its limit is the number of bytes read.
					this.imageBuffer = ByteBuffer.allocate((int) fc.size());
					fc.read(this.imageBuffer);
					((Buffer) this.imageBuffer).flip();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					IOUtils.closeSilently(fis);
				}
				// Decodes a preview of the same file for postImage off the UI thread.
				DownloadAsync task = new DownloadAsync();
				task.execute(new Uri[] { uri });
			}
		} else if (requestCode == FLAG_ANT_GET
				&& resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			String name = bundle.getString("name");
			// The mention button's result: the name is inserted with a leading "@".
			antInsert(name);
		} else if (requestCode == FLAG_ANT_GET2
				&& resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			String name = bundle.getString("name");
			// The result from typing "@": the "@" is already in the text, so only the name is
			// inserted.
			antInsert(name, 0);
		}
	}

	public void antInsert(String name) {
		String text = postText.getText().toString();
		int position = postText.getSelectionEnd();
		text = text.substring(0, position) + "@" + name + " "
				+ text.substring(position, text.length());
		postText.setText(Tool.ImgtoText(CommentActivity.this, emotionList, text,45));
		postText.setSelection(position + 2 + name.length());
	}

	/**
	 * Same as above without the "@". For "hi@" with the caret at 3, the text becomes "hi@bob " and
	 * the caret moves to 3+1+3 = 7.
	 */
	public void antInsert(String name, int type) {
		String text = postText.getText().toString();
		int position = postText.getSelectionEnd();
		text = text.substring(0, position) + name + " "
				+ text.substring(position, text.length());
		postText.setText(Tool.ImgtoText(CommentActivity.this, emotionList, text,45));
		postText.setSelection(position + 1 + name.length());
	}

	/**
	 * Worker-thread fetch of the thread's comments. It sends code 0 (loading header), then 2 on
	 * success, 15 with no network or 3 on another error, and finally 1 after closing the client.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {

			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(CommentActivity.this);
				// Uses the same arguments as GetDataTask. The field is read back by handler code 2
				// on the UI thread.
				snapCommentList = c.getSnapCommentListS(userId, itemId, 500, 1);
				myHandler.sendEmptyMessage(2);
			} catch (NoNetWorkException e){
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}

			snapclient.close();
			myHandler.sendEmptyMessage(1);

		}
	};

	/**
	 * Registers the edited image with the media scanner so it shows up in the gallery.
	 */
	private void updateMedia(String filepath) {
		MediaScannerConnection.scanFile(this.getApplicationContext(),
				new String[] { filepath }, null, null);
	}

	// 提交对话框
	protected void dialog() {
		// Confirming starts runnable_submit on a new thread; cancelling only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("发布评论?");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new Thread(runnable_submit).start();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// 删除对话框
	protected void deletedialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("删除该图片吗?");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Returns postImage to the placeholder state with non-zero padding, so the next
				// tap opens the picture chooser again.
				int i = Tool.dp2px(CommentActivity.this, 1.0F);
				postImage.setPadding(i, i, i, i);
				postImage.setImageResource(R.drawable.picture_add_bg);
				imageBuffer = null;
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Offers gallery or camera. The request code chosen here decides which onActivityResult branch
	 * resolves the picture.
	 */
	protected void pictureDialog() {
		CommentPictureDialog commentPictureDialog = new CommentPictureDialog(
				this, R.style.myDialogTheme2) {
			public void goGallery() {
				super.goGallery();
				intent = new Intent();
				/* 使用Intent.ACTION_GET_CONTENT这个Action */
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// On API 19 and later, the KITKAT code routes the result to the branch that can
				// resolve document URIs.
				if (Build.VERSION.SDK_INT >= 19) {
					startActivityForResult(intent, FLAG_CHOOSE_IMG_KITKAT);
				} else {
					startActivityForResult(intent, FLAG_CHOOSE_IMG);
				}
			}

			public void goCamera() {
				super.goCamera();
				// Does nothing unless external storage is mounted, since the photo is written
				// there.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					return;
				}
				try {
					localTempImageFileName = "";
					// The current time in milliseconds names the file. The name is kept in the
					// static field so the FLAG_CHOOSE_PHONE result can rebuild the path.
					localTempImageFileName = (new Date().getTime()) + ".png";
					File filePath = ConstantValue.FILE_PIC_SCREENSHOT;
					if (!filePath.exists()) {
						filePath.mkdirs();
					}
					intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					File f = new File(filePath, localTempImageFileName);
					Uri u = Uri.fromFile(f);
					intent.putExtra("orientation", 0);
					// EXTRA_OUTPUT makes the camera app write the full image to this file.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
					startActivityForResult(intent, FLAG_CHOOSE_PHONE);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}

		};
		commentPictureDialog.show();
	}

	@Override
	public void onBackPressed() {
		// Back closes the emotion grid first, then the add panel, and finishes only when both
		// are closed.
		if (face_gridView.getVisibility() == View.VISIBLE) {
			face_gridView.setVisibility(View.GONE);
			isFaceShow = false;
		} else if (comment_add_lay.getVisibility() == View.VISIBLE) {
			isAddShow = false;
			comment_add_lay.setVisibility(View.GONE);
		}else{
			this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Click dispatch by view id for every view registered in init().
		switch (v.getId()) {
		case R.actionbar.home:
			Tool.hideSoftkeybord(this, this.postText);
			this.finish();
			break;
		case R.comment.postImage:
			// A non-zero left padding means no picture is attached, so the tap picks one;
			// otherwise it asks to remove the current one.
			if (postImage.getPaddingLeft() != 0) {
				pictureDialog();
			} else {
				deletedialog();
			}
			break;
		case R.comment.sendBtn:
			// Empty text shows a toast; a picture alone is not enough to send.
			if (postText.getText().toString().length() > 0) {
				dialog();
			} else {
				// Any non-empty text opens the confirm dialog.
				Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.comment.postFace:
			// The emotion grid and the add panel are mutually exclusive. Showing the grid hides
			// the keyboard and the add panel.
			if (!isFaceShow) {
				Tool.hideSoftkeybord(this, this.postText);
				face_gridView.setVisibility(View.VISIBLE);
				isFaceShow = true;
				isAddShow = false;
				comment_add_lay.setVisibility(View.GONE);
			} else {
				face_gridView.setVisibility(View.GONE);
				isFaceShow = false;
			}
			break;
		case R.comment.comment_add_but:
			// Showing the add panel hides the emotion grid.
			if (isAddShow) {
				isAddShow = false;
				comment_add_lay.setVisibility(View.GONE);
			} else {
				isAddShow = true;
				comment_add_lay.setVisibility(View.VISIBLE);
				face_gridView.setVisibility(View.GONE);
				isFaceShow = false;
			}
			break;

		case R.comment.comment_ant_add:
			Intent intent = new Intent(CommentActivity.this,
					AntFriendActivity.class);
			intent.putExtra("from", "CommentActivity");
			// The picker's result returns under FLAG_ANT_GET and is inserted with a leading "@".
			startActivityForResult(intent, FLAG_ANT_GET);
			break;
		default:
			break;
		}
	}

	/**
	 * Decodes the picked image to fit postImage's current width and height for preview. The bytes
	 * that are sent come from imageBuffer, not from this bitmap.
	 */
	class DownloadAsync extends AsyncTask<Uri, Void, Bitmap> implements
			DialogInterface.OnCancelListener {

		private Uri mUri;

		protected Bitmap doInBackground(Uri... params) {
			mUri = params[0];
			ImageSizes sizes = new ImageSizes();
			return DecodeUtils.decode(CommentActivity.this, mUri,
					postImage.getWidth(), postImage.getHeight(), sizes);
		}

		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				// Zero padding is what marks a picture as attached for onClick and clearInput.
				postImage.setPadding(0, 0, 0, 0);
				postImage.setImageBitmap(result);
			} else {
				Toast.makeText(CommentActivity.this,
						"Failed to load image " + mUri, Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Lets a dialog cancel the decode when it is used as that dialog's cancel listener.
			this.cancel(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs there. Worker
	 * threads post codes to it, and it is also passed to CommentAdapter.setHandler.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 加载
			case 0:
				// Code 0: shows the loading header only while the first load is pending.
				if (firstLoading)
					listView.addHeaderView(loadingLay);
				break;
			// 载入完成
			case 1:
				// Code 1: ends the first load and scrolls to the newest row. Later code 1 messages
				// do nothing.
				if (firstLoading) {
					listView.removeHeaderView(loadingLay);
					firstLoading = false;
					listView.setSelection(listData.size() - 1);
				}
				break;
			// 增加listdata
			case 2:
				// Code 2: rebuilds every row from the fetched list with the same keys as onCreate,
				// then scrolls to the last row.
				listData.clear();
				for (SnapComment b : snapCommentList) {
					HashMap<String, String> hashmap = new HashMap<String, String>();
					hashmap.put("commentId", 0 + b.getCommentId() + "");
					hashmap.put("userId", 0 + b.getUserId() + "");
					hashmap.put("userName", b.getUserName());
					hashmap.put("headUrl", b.getHeadUrl());
					hashmap.put("contentUrl", b.getContentUrl());
					hashmap.put("content", b.getContent());
					hashmap.put("pubTime", b.getPubTime() + "");
					hashmap.put("toId", 0 + b.getToId() + "");
					hashmap.put("toName", b.getToUserName());
					hashmap.put("isCheck", "false");
					listData.add(hashmap);
				}
				commentAdapter.notifyDataSetChanged();
				listView.setSelection(listData.size() - 1);
				break;
			case 3:
				Toast.makeText(CommentActivity.this,
						getText(R.string.dialog_network), Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				Toast.makeText(CommentActivity.this,
						getText(R.string.dialog_success), Toast.LENGTH_SHORT)
						.show();
				clearInput();
				reminder();
				// Code 4: clears the composer, shows the points popup and appends the submitted
				// comment's map carried in msg.obj.
				listData.add((HashMap<String, String>) msg.obj);
				commentAdapter.notifyDataSetChanged();
				listView.setSelection(listData.size() - 1);
				break;
			case 5:
				Toast.makeText(CommentActivity.this,
						getText(R.string.dialog_fail), Toast.LENGTH_SHORT)
						.show();
				clearInput();
				break;
			case 6:
				// Code 6: replaces any progress dialog still showing with a new one that cannot be
				// cancelled but closes on any key.
				if (mProgressDialogLoading != null) {
					if (mProgressDialogLoading.isShowing()) {
						mProgressDialogLoading.dismiss();
					}
					mProgressDialogLoading = null;
				}

				mProgressDialogLoading = new MyProgressDialog(
						CommentActivity.this, R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.show();
				mProgressDialogLoading.setLoadingText("正在删除");
				mProgressDialogLoading
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								dialog.dismiss();
								return false;
							}
						});
				break;
			case 7:
				// Code 7: closes the progress dialog if it is still showing.
				if (mProgressDialogLoading != null
						&& mProgressDialogLoading.isShowing()) {
					mProgressDialogLoading.dismiss();
				}
				break;
			case 8:
				AlertDialog.Builder builder = new AlertDialog.Builder(CommentActivity.this);
				builder.setMessage("已删除了评论");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				// Code 8: after the confirmation dialog, CommentAdapter.removeItem removes the
				// deleted row and the list is redrawn.
				commentAdapter.removeItem();
				commentAdapter.notifyDataSetChanged();
				break;
			case 9:
				Toast.makeText(CommentActivity.this, "删除失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 15:
	        	Toast.makeText(CommentActivity.this, "网络不可用，请检查网络?", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Worker-thread submit. It reads the typed text and reply target, sends them with the
	 * signed-in user's id and signature, the post id and imageBuffer, then reports code 4 or 5, or
	 * 15 or 3 on failure, followed by 1.
	 */
	private Runnable runnable_submit = new Runnable() {
		public void run() {

			myHandler.sendEmptyMessage(0);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(CommentActivity.this);
				content = postText.getText().toString();
				long toId = 0;
				// The tag holds a Long set by the reply UI. No tag means a top-level comment, sent
				// with toId 0.
				if (repUsername.getTag() != null)
					toId = (Long) repUsername.getTag();

				SnapComment status = c.doCommentItemS(
						ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), itemId, toId,
						content, imageBuffer);

				// A refused comment comes back with commentId 0 (a Thrift reply cannot be null)
				if (status != null && status.getCommentId() != 0) {
					hashmapSubmit = new HashMap<String, String>();

					hashmapSubmit.put("commentId", 0 + status.getCommentId()
							+ "");
					hashmapSubmit.put("userId", 0 + status.getUserId() + "");
					hashmapSubmit.put("userName", status.getUserName());
					hashmapSubmit.put("headUrl", status.getHeadUrl());
					hashmapSubmit.put("contentUrl", status.getContentUrl());
					hashmapSubmit.put("content", status.getContent());
					// pubTime holds the display text "刚刚" instead of the server's time, as the
					// comment was just posted.
					hashmapSubmit.put("pubTime", "刚刚");
					hashmapSubmit.put("toId", 0 + status.getToId() + "");
					hashmapSubmit.put("toName", status.getToUserName());
					hashmapSubmit.put("isCheck", "false");
					// Code 4 appends the row and refreshes the list on the UI thread.
					myHandler.obtainMessage(4, hashmapSubmit).sendToTarget();
				} else {
					myHandler.sendEmptyMessage(5);
				}

			} catch (NoNetWorkException e){
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}

			snapclient.close();
			myHandler.sendEmptyMessage(1);

		}
	};
	/**
	 * Pull-to-refresh fetch. An empty or failed result returns null, so the current rows stay on
	 * screen.
	 */
	private class GetDataTask extends
			AsyncTask<Void, Void, List<SnapComment>> {

		@Override
		protected List<SnapComment> doInBackground(Void... params) {
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				// Waits one second before fetching.
				Thread.sleep(1000);

				SnapService.Client c = snapclient.open(CommentActivity.this);
				snapCommentList = c.getSnapCommentListS(userId, itemId, 500, 1);
				return (snapCommentList == null || snapCommentList.size() == 0) ? null
						: snapCommentList;
			} catch (NoNetWorkException e){
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				snapclient.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<SnapComment> snapCommentList) {
			HashMap<String, String> hashmap;
			// The parameter shadows the field of the same name. On success the rows are rebuilt
			// with the same keys as onCreate.
			if (snapCommentList != null) {
				listData.clear();
				for (SnapComment b : snapCommentList) {
					hashmap = new HashMap<String, String>();
					hashmap.put("commentId", 0 + b.getCommentId() + "");
					hashmap.put("userId", 0 + b.getUserId() + "");
					hashmap.put("userName", b.getUserName());
					hashmap.put("headUrl", b.getHeadUrl());
					hashmap.put("contentUrl", b.getContentUrl());
					hashmap.put("content", b.getContent());
					hashmap.put("pubTime", b.getPubTime() + "");
					hashmap.put("toId", 0 + b.getToId() + "");
					hashmap.put("toName", b.getToUserName());
					hashmap.put("isCheck", "false");
					listData.add(hashmap);
				}
				commentAdapter.notifyDataSetChanged();
				// Both branches end the refresh so the pull indicator does not stay spinning.
				mRefreshableView.onRefreshComplete();
			} else {
				mRefreshableView.onRefreshComplete();
			}
		}
	}
}
