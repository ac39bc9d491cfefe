/*
 * Lets the user edit an item's title and save it through SnapService. onCreate reads the caller's
 * extras, and init wires up the editor. A text watcher caps the text at ten lines and opens the
 * friend picker when "@" is typed, an emotion grid inserts or deletes phrases at the caret, and
 * picker results come back through onActivityResult into antInsert. The check button copies the
 * text into saveTitle and starts runnable_setting on a new thread, which reports each step to
 * myHandler. On success the handler returns the title, plus the position for callers other than
 * SnapDetailActivity, and finishes.
 */
package la.mika.android.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.thirdparty.Emotions;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

/**
 * 编辑标题
 *
 */
public class EditTitleActivity extends SuperActivity implements View.OnClickListener {

	/**
	 * Replaced in init by Tool.getEmotion; the grid handler treats its last entry as the delete
	 * key, and every other entry inserts its phrase.
	 */
	private List<Emotions> emotionList = new ArrayList<Emotions>();

	private final static int FLAG_ANT_GET = 7;
	private final static int FLAG_ANT_GET2 = 8;
	private ProgressDialog mProgressDialogLoading;
	private EditText edit_txt;
	private ImageView postFace;
	private GridView face_gridView;
	/**
	 * Mirrors whether face_gridView is visible; only the postFace button toggles it.
	 */
	private Boolean isFaceShow = false;
	private ImageView postAnt;

	private String from;
	private String title;
	private Intent intent;
	private int position;
	private Long itemId;
	/**
	 * Written on the UI thread before the save thread starts and read by that thread; volatile
	 * makes the write visible to it.
	 */
	private volatile String saveTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_title);
		intent = getIntent();
		from = intent.getStringExtra("from");
		title = intent.getStringExtra("title");
		// If the caller passes no extras, itemId and position default to 0.
		itemId = intent.getLongExtra("itemId", 0);
		position = intent.getIntExtra("position", 0);
		init();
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

	private void init() {
		// 表情列表
		emotionList = Tool.getEmotion(this);
		// 页面顶部
		RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
		back.setOnClickListener(this);
		TextView home_text = (TextView) findViewById(R.actionbar.homeText);
		home_text.setText("编辑标题");
		home_text.setCompoundDrawables(null, null, null, null);
		ImageView menuBut = (ImageView) findViewById(R.actionbar.menuBut);
		menuBut.setBackgroundResource(R.drawable.header_menu_strong_bg);
		menuBut.setImageResource(R.drawable.header_btn_check);
		int pad = Tool.dp2px(this, 8);
		menuBut.setPadding(pad, pad, pad, pad);
		menuBut.setOnClickListener(this);
		edit_txt = (EditText) findViewById(R.recommeduser.edit_txt);
		if (title != null) {
			edit_txt.setText(Tool.ImgtoText(this, emotionList, title, 45));
		}
		edit_txt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only a single inserted character is checked, so pasting longer text that
				// contains "@" does not open the picker.
				if (count == 1) {
					String last = s.toString().substring(start, start + 1);
					if (last.equals("@")) {
						Intent intent = new Intent(EditTitleActivity.this,
								AntFriendActivity.class);
						intent.putExtra("from", "UploadActivity");
						startActivityForResult(intent, FLAG_ANT_GET2);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 限制最多十行
				int line_count = edit_txt.getLineCount();
				// Any count over 10 lines is trimmed. setText re-fires this watcher, which trims
				// again until the text is back under the limit.
				if (line_count > 10) {
					String str = s.toString();
					int selectionStart = edit_txt.getSelectionStart();
					int selectionEnd = edit_txt.getSelectionEnd();
					// With a collapsed caret inside the text, the character just before the caret
					// is removed. With the caret at position 0 or at the end, or with a range
					// selected, the last character is dropped instead. For example, a caret at 5
					// in a 20-character text removes index 4.
					if (selectionStart == selectionEnd) {
						if (selectionStart < str.length() && selectionStart >= 1) {
							str = str.substring(0, selectionStart - 1)
									+ str.substring(selectionStart);
						} else {
							str = str.substring(0, s.length() - 1);
						}
					} else {
						str = str.substring(0, s.length() - 1);
					}
					edit_txt.setText(str);
					// After trimming, the caret moves to the end of the text rather than back to
					// where it was.
					edit_txt.setSelection(edit_txt.getText().length());
				}
			}
		});
		// 表情
		face_gridView = (GridView) findViewById(R.post.face_gridView);
		Tool.addexpression(EditTitleActivity.this, emotionList, face_gridView);
		face_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Emotions emtions = emotionList.get(position);
				int temp = edit_txt.getSelectionStart();
				// For a delete with the caret at 0, a space is inserted first so that temp - 1
				// below never becomes -1. A delete at the very start therefore removes only that space.
				if (temp == 0 && position == (emotionList.size() - 1)) {
					edit_txt.getText().insert(temp, " ");
					temp = 1;
				}
				// Delete key: looks back from the caret to the last "[" and, if the text from
				// there up to the caret exactly equals a phrase, removes the whole phrase. For
				// example, "ab[x]" with the caret at 5 loses indices 2 to 4 if "[x]" is a phrase.
				// Otherwise only the one character before the caret is removed.
				if (position == (emotionList.size() - 1)) {
					String tempStr = edit_txt.getText().toString()
							.substring(0, temp);
					int i = tempStr.lastIndexOf("[");
					if (i != -1) {
						CharSequence cs = tempStr.subSequence(i, temp);
						for (int index = 0; index < emotionList.size(); index++) {
							String face = emotionList.get(index).getPhrase();
							if (cs.equals(face)) {
								edit_txt.getEditableText().delete(i, temp);
								return;
							}
						}
					}
					edit_txt.getText().delete(temp - 1, temp);
				} else {
					// Every non-delete entry inserts its phrase at the caret, passed through
					// Tool.txtToImg.
					edit_txt.getText().insert(temp,
							Tool.txtToImg(EditTitleActivity.this,
									emotionList, emtions.getPhrase(), 45));
				}
			}
		});
		postFace = (ImageView) findViewById(R.post.postFace);
		postFace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Showing the grid also hides the soft keyboard; hiding the grid does not bring
				// the keyboard back.
				if (!isFaceShow) {
					face_gridView.setVisibility(View.VISIBLE);
					Tool.hideSoftkeybord(EditTitleActivity.this, edit_txt);
					isFaceShow = true;
				} else {
					face_gridView.setVisibility(View.GONE);
					isFaceShow = false;
				}
			}
		});
		// at
		postAnt = (ImageView) findViewById(R.post.postAnt);
		postAnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditTitleActivity.this,
						AntFriendActivity.class);
				intent.putExtra("from", "EditTitleActivity");
				startActivityForResult(intent, FLAG_ANT_GET);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes need RESULT_OK, so a cancelled picker leaves the text untouched.
		if (requestCode == FLAG_ANT_GET && resultCode == RESULT_OK) {
			antInsert(data.getExtras().getString("name"));
		} else if (requestCode == FLAG_ANT_GET2 && resultCode == RESULT_OK) {
			antInsert(data.getExtras().getString("name"), 0);
		}
	}

	public void antInsert(String name) {
		String S = edit_txt.getText().toString();
		int selection = edit_txt.getSelectionEnd();
		S = S.substring(0, selection) + "@" + name + " "
				+ S.substring(selection, S.length()); // 在光标处插入数据
		edit_txt.setText(Tool.ImgtoText(this, emotionList, S, 45));
		edit_txt.setSelection(selection + 2 + name.length());
	}

	/**
	 * The int parameter only selects this overload; the splice is the same but without "@", and
	 * the caret lands at selection+1+name length.
	 */
	public void antInsert(String name, int i) {
		String S = edit_txt.getText().toString();
		int selection = edit_txt.getSelectionEnd();
		S = S.substring(0, selection) + name + " "
				+ S.substring(selection, S.length()); // 在光标处插入数据
		edit_txt.setText(Tool.ImgtoText(this, emotionList, S, 45));
		edit_txt.setSelection(selection + 1 + name.length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.actionbar.menuBut:
			// The text is captured here, so edits made while the save is running are not sent.
			saveTitle = edit_txt.getText().toString();
			new Thread(runnable_setting).start();
			break;
		case R.actionbar.home:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Message codes for myHandler; the literal 4 is used directly for a non-200 service response.
	 */
	private static final int FLAG_SHOWDIALOG = 0;
	private static final int FLAG_SENDSMS = 1;
	private static final int FLAG_SENDSMS_SUCCESS = 2;
	private static final int FLAG_SENDSMS_EXCEPTION = 3;
	private static final int FLAG_NOINTERNET = 15;

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_SHOWDIALOG:
				if (mProgressDialogLoading != null) {
					if (mProgressDialogLoading.isShowing()) {
						mProgressDialogLoading.dismiss();
					}
					mProgressDialogLoading = null;
				}
				// Any earlier dialog is dismissed first, so mProgressDialogLoading only ever
				// refers to one dialog.
				mProgressDialogLoading = new ProgressDialog(
						EditTitleActivity.this, R.style.myDialogTheme2);
				mProgressDialogLoading.setIndeterminate(true);
				mProgressDialogLoading.setCancelable(false);
				mProgressDialogLoading.setMessage("正在设置...");
				mProgressDialogLoading.show();
				mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Any key event dismisses the dialog, even though setCancelable(false)
						// blocks the usual cancel.
						dialog.dismiss();
						return false;
					}
				});
				break;
			case FLAG_SENDSMS:
				if (mProgressDialogLoading != null
						&& mProgressDialogLoading.isShowing()) {
					mProgressDialogLoading.dismiss();
				}
				break;
			case FLAG_SENDSMS_SUCCESS:
				Toast.makeText(EditTitleActivity.this, "保存成功",
						Toast.LENGTH_SHORT).show();
				// SnapDetailActivity gets only the title back, while other callers also get the
				// position they passed in. The returned title is the current editor text.
				if(from !=  null&&from.equals("SnapDetailActivity")){
					intent = new Intent();
					intent.putExtra("title", edit_txt.getText().toString());
					setResult(RESULT_OK, intent);
				}else {
					intent = new Intent();
					intent.putExtra("title", edit_txt.getText().toString());
					intent.putExtra("position", position);
					setResult(RESULT_OK, intent);
				}
				finish();
				break;
			case FLAG_SENDSMS_EXCEPTION:
				Toast.makeText(EditTitleActivity.this, "蜜咔堵车鸟，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case FLAG_NOINTERNET:// 断网
				Toast.makeText(EditTitleActivity.this, "网络不可用，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(EditTitleActivity.this, "操作失败",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	private Runnable runnable_setting = new Runnable() {
		@Override
		public void run() {
			// Runs off the UI thread, so every UI change goes through myHandler messages.
			myHandler.sendEmptyMessage(FLAG_SHOWDIALOG);
			SnapServiceClient snapclient = new SnapServiceClient();
			try {
				SnapService.Client c = snapclient.open(EditTitleActivity.this);
				// Only a return value of 200 counts as saved; any other code posts 4.
				if (c.doEditItemTitleS(ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), itemId,
						saveTitle) == 200) {
					myHandler.sendEmptyMessage(FLAG_SENDSMS_SUCCESS);
				} else {
					myHandler.sendEmptyMessage(4);
				}
			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(FLAG_NOINTERNET);
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(FLAG_SENDSMS_EXCEPTION);
			}
			// Reached after success and after either caught exception, so the client is closed and
			// FLAG_SENDSMS dismisses the dialog in each of those outcomes.
			snapclient.close();
			myHandler.sendEmptyMessage(FLAG_SENDSMS);
		}
	};
}
