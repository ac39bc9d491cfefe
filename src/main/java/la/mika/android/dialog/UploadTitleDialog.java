/*
 * Edits the upload title with emoticons and @mentions. All views are built in the constructor. The
 * face button toggles the emoticon grid, the @ button starts AntFriendActivity with request 7, and
 * typing a single '@' starts it with request 8. A dismiss, whether from the OK button or
 * otherwise, writes the converted text into target. The context must be an Activity, because both
 * launches cast it to start the activity for a result.
 */
package la.mika.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import la.mika.android.R;
import la.mika.android.activity.AntFriendActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.thirdparty.Emotions;
import la.mika.android.tool.Tool;

/**
 * 发布页的标题编辑框：表情、@好友。关闭时把文字写回发布页的标题 target。
 * @好友经宿主 Activity 打开 AntFriendActivity，结果（请求 7/8）由宿主交回 antInsert。
 */
public class UploadTitleDialog extends Dialog implements View.OnClickListener {

	/**
	 * Request code for the @ button; the host's result handling must use the same values.
	 */
	private final static int FLAG_ANT_GET = 7;
	private final static int FLAG_ANT_GET2 = 8;
	private Context context;
	private TextView target;
	private EditText edit_txt;
	private GridView face_gridView;
	/**
	 * Mirrors whether the emoticon grid is visible; only onClick flips it.
	 */
	private Boolean isFaceShow = false;
	private List<Emotions> emotionList = new ArrayList<Emotions>();

	public UploadTitleDialog(Context context, int theme, TextView target) {
		super(context, theme);
		this.context = context;
		this.target = target;
		// 视图在构造时建好，show 之前也能 setText / antInsert
		setContentView(LayoutInflater.from(context).inflate(R.layout.upload_title_dialog, null));
		emotionList = Tool.getEmotion(context);
		edit_txt = (EditText) findViewById(R.id.titleText);
		face_gridView = (GridView) findViewById(R.id.titleFaceGrid);
		findViewById(R.id.titleFace).setOnClickListener(this);
		findViewById(R.id.titleAnt).setOnClickListener(this);
		findViewById(R.id.titleOk).setOnClickListener(this);

		edit_txt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 输入单个 '@' 时打开好友列表，返回的名字不再加 '@'
				if (count == 1 && s.toString().substring(start, start + 1).equals("@")) {
					// count == 1 means exactly one character was typed, so pasting "@x" or a whole
					// setText does not open the list.
					Intent intent = new Intent(UploadTitleDialog.this.context, AntFriendActivity.class);
					intent.putExtra("from", "UploadActivity");
					((Activity) UploadTitleDialog.this.context).startActivityForResult(intent, FLAG_ANT_GET2);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// 表情
		Tool.addexpression(context, emotionList, face_gridView);
		face_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The insertion point is the selection start, so a selection range is not
				// replaced.
				int temp = edit_txt.getSelectionStart();
				// Text never changes at offset 0. For example, pressing delete in an empty box
				// inserts " ", moves temp to 1, then deletes that space, so the box is empty
				// again.
				if (temp == 0) {
					edit_txt.getText().insert(temp, " ");
					temp = 1;
				}
				// 最后一格是删除键：光标前是完整表情时整个删除，否则删一个字
				if (position == (emotionList.size() - 1)) {
					// Looks back to the last '[' before the cursor. For example, with "ab[x]" and
					// the cursor at 5, i is 2 and cs is "[x]"; if "[x]" is a known phrase, offsets
					// 2 to 5 are removed in one step.
					String tempStr = edit_txt.getText().toString().substring(0, temp);
					int i = tempStr.lastIndexOf("[");
					if (i != -1) {
						CharSequence cs = tempStr.subSequence(i, temp);
						for (Emotions emotion : emotionList) {
							if (cs.equals(emotion.getPhrase())) {
								edit_txt.getEditableText().delete(i, temp);
								return;
							}
						}
					}
					// Reached when no phrase matched or there is no '['; removes one char before
					// the cursor.
					edit_txt.getText().delete(temp - 1, temp);
				} else {
					// Inserts at the cursor whatever Tool.txtToImg returns for the phrase at size
					// 45.
					edit_txt.getText().insert(temp, Tool.txtToImg(UploadTitleDialog.this.context,
							emotionList, emotionList.get(position).getPhrase(), 45));
				}
			}
		});

		// 关闭时写回标题
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Converts the edited text with Tool.ImgtoText at size 45 before handing it to the
				// title view.
				UploadTitleDialog.this.target.setText(Tool.ImgtoText(UploadTitleDialog.this.context,
						emotionList, edit_txt.getText().toString(), 45));
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = ConstantValue.screenWidth - Tool.dp2px(context, 40.0F);
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleFace:
			if (!isFaceShow) {
				face_gridView.setVisibility(View.VISIBLE);
				// Hides the keyboard only when the grid opens; closing the grid leaves the
				// keyboard closed.
				Tool.hideSoftkeybord(context, edit_txt);
				isFaceShow = true;
			} else {
				face_gridView.setVisibility(View.GONE);
				isFaceShow = false;
			}
			break;
		case R.id.titleAnt:
			// Same launch as the typed '@' path; only the request code differs, and that code
			// tells the host whether '@' still has to be added.
			Intent intent = new Intent(context, AntFriendActivity.class);
			intent.putExtra("from", "UploadActivity");
			((Activity) context).startActivityForResult(intent, FLAG_ANT_GET);
			break;
		case R.id.titleOk:
			dismiss();
			break;
		}
	}

	/**
	 * Sets the content and puts the cursor at the end.
	 */
	public void setText(CharSequence text) {
		edit_txt.setText(text);
		edit_txt.setSelection(edit_txt.getText().length());
	}

	/** 在光标处插入 "@name " */
	public void antInsert(String name) {
		insert("@" + name + " ");
	}

	/** 同上，不加 '@'（输入框里已有） */
	public void antInsert(String name, int i) {
		// Used for request 8; the int argument does not change what is inserted.
		insert(name + " ");
	}

	private void insert(String str) {
		String S = edit_txt.getText().toString();
		int selection = edit_txt.getSelectionEnd();
		if (selection < 0)
			selection = S.length();
		S = S.substring(0, selection) + str + S.substring(selection);
		edit_txt.setText(Tool.ImgtoText(context, emotionList, S, 45));
		edit_txt.setSelection(selection + str.length());
	}
}
