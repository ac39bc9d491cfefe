/*
 * Tests the private letter chat between signed-in user 2 and user 3. They cover paging the
 * history, entering emotions, sending, read status on leaving, the chat menu's black-list, top and
 * clear actions, and the checks made before a letter is sent. Each test seeds the server through a
 * second client or by editing its data directly, then drives the chat screen. Results are checked
 * both on screen and in the server data read through Phone.server. The helpers read letter rows
 * from the chat list, where adapter row 0 is not a letter, and open the chat menu to collect its
 * texts.
 */
package la.mika.android;

import static la.mika.android.Phone.client;
import static la.mika.android.Phone.letter;
import static la.mika.android.Phone.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetec.service.SnapService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import la.mika.android.activity.PrivateLetterActivity;

/** Private letters, opened from the notices tab. */
@RunWith(RobolectricTestRunner.class)
public class LetterTest {
	/** The latest page, older pages by pull, a letter with an emotion sent, and read status when leaving. */
	@Test
	public void chatShowsHistorySendsWithEmotionsAndMarksReadOnLeaving() throws Exception {
		Phone.boot();
		SnapService.Client other = client();
		// Twenty letters from user 3 to user 2, numbered 1 to 20 in the order sent.
		for (int i = 1; i <= 20; i++) {
			letter(other, 3, 2, "第" + i + "封");
		}
		Activity home = Phone.signIn("ahua2013", "123456");
		ActivityController<PrivateLetterActivity> controller = Robolectric.buildActivity(PrivateLetterActivity.class,
				Phone.tap(home, Phone.notices(home), "大熊")).setup();
		PrivateLetterActivity chat = controller.get();
		ListView rows = Phone.newsList(chat);
		// A count of 16 is one leading row plus the latest 15 letters, 6 to 20. After a pull, 21
		// is that row plus all 20.
		Phone.until(() -> rows.getAdapter().getCount() == 16);
		assertEquals("第6封", content(rows, 0));
		assertEquals("第20封", content(rows, 14));
		Phone.pull(rows);
		Phone.until(() -> rows.getAdapter().getCount() == 21);
		assertEquals("第1封", content(rows, 0));
		assertEquals("第6封", content(rows, 5));

		EditText text = (EditText) chat.findViewById(R.comment.postText);
		text.setText("晚上好");
		// The cursor goes to the end of the three typed characters so that emotions are inserted
		// after them.
		text.setSelection(3);
		chat.findViewById(R.comment.postFace).performClick();
		GridView faces = (GridView) chat.findViewById(R.comment.face_gridView);
		assertTrue(faces.isShown());
		Phone.click(faces, 0);
		Phone.click(faces, 2);
		// Faces 0 and 2 are added, then the delete key takes out the whole second emotion and
		// leaves only the first.
		Phone.click(faces, faces.getCount() - 1); // the delete key takes the whole last emotion
		assertEquals("晚上好[微笑]", text.getText().toString());
		chat.findViewById(R.comment.sendBtn).performClick();
		// Sending asks for confirmation first, and the letter only goes out on the positive
		// button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Success needs both the toast and a 22nd row: the leading row, 20 older letters and the
		// new one.
		Phone.until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()) && rows.getAdapter().getCount() == 22);
		assertEquals("晚上好[微笑]", content(rows, 20));
		assertEquals("", text.getText().toString());
		assertTrue(server(d -> d.letters.stream().anyMatch(l -> l.fromId == 2 && l.toId == 3 && "晚上好[微笑]".equals(l.content))));
		// Adapter row 21 is the sent letter, shown in the right-hand bubble.
		TextView bubble = (TextView) rows.getAdapter().getView(21, null, rows).findViewById(R.id.tv_chatcontent_right);
		// The one emotion left in the text must show as exactly one ImageSpan.
		assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);

		// Before leaving, at least one letter to user 2 is still unread. After the activity is
		// destroyed, every letter to user 2 must be marked read.
		assertTrue(server(d -> d.letters.stream().anyMatch(l -> l.toId == 2 && !l.read)));
		chat.findViewById(R.actionbar.home).performClick();
		assertTrue(chat.isFinishing());
		controller.pause().stop().destroy();
		Phone.until(() -> server(d -> d.letters.stream().allMatch(l -> l.toId != 2 || l.read)));
	}

	/** The chat menu: black list, top (both kept on the notices row), clear. */
	@Test
	public void chatMenuBlacklistsTopsAndClears() throws Exception {
		Phone.boot();
		letter(client(), 3, 2, "你好");
		Activity home = Phone.signIn("ahua2013", "123456");
		ListView list = Phone.notices(home);
		Activity chat = Phone.open(home, list, "大熊");
		assertTrue(menu(chat).containsAll(List.of("置顶", "加入黑名单", "清空聊天记录")));
		// The dialogCamera view is the entry that puts user 3 on user 2's black list, as the
		// server check shows.
		ShadowDialog.getLatestDialog().findViewById(R.coverdialog.dialogCamera).performClick();
		Phone.until(() -> server(d -> d.user(2).black.containsKey(3L)));
		assertTrue(menu(chat).containsAll(List.of("置顶", "移出黑名单")));
		// The dialogDelete view is the entry that tops the chat for user 2.
		ShadowDialog.getLatestDialog().findViewById(R.coverdialog.dialogDelete).performClick();
		Phone.until(() -> server(d -> d.user(2).top.contains(3L)));
		Phone.run(300);
		chat.findViewById(R.actionbar.home).performClick();

		Intent again = Phone.tap(home, list, "大熊");
		// The notices row passes both kept states to the chat it opens as intent extras.
		assertTrue(again.getBooleanExtra("isTop", false));
		assertTrue(again.getBooleanExtra("isForbit", false));
		Activity chat2 = Phone.open(PrivateLetterActivity.class, again);
		Phone.until(() -> Phone.texts(chat2).contains("你好"));
		assertTrue(menu(chat2).containsAll(List.of("取消置顶", "移出黑名单")));
		// The dialogGallery entry, once confirmed, clears the chat, which hides every letter for
		// user 2 at the server.
		ShadowDialog.getLatestDialog().findViewById(R.coverdialog.dialogGallery).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> !Phone.texts(chat2).contains("你好")
				&& server(d -> d.letters.stream().allMatch(l -> l.hidden.contains(2L))));
	}

	/** Empty text is not sent; a blacklisted sender and a stranger are each refused with their message; no network says so. */
	@Test
	public void sendingRules() throws Exception {
		Phone.boot();
		SnapService.Client other = client();
		letter(other, 3, 2, "你好");
		// User 3 black-lists user 2 before user 2 signs in, so the send below is refused.
		other.addMsgBlackUser(3, Phone.login(other, "daxiong").getSignature(), 2);
		Activity home = Phone.signIn("ahua2013", "123456");
		Activity chat = Phone.open(home, Phone.notices(home), "大熊");
		EditText text = (EditText) chat.findViewById(R.comment.postText);
		// With the text field empty, the send is refused with a toast and no confirmation dialog.
		chat.findViewById(R.comment.sendBtn).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

		text.setText("在吗");
		chat.findViewById(R.comment.sendBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> "发送失败，你已被加入黑名单".equals(ShadowToast.getTextOfLatestToast()));
		// A refused send must store nothing from user 2 on the server.
		assertFalse(server(d -> d.letters.stream().anyMatch(l -> l.fromId == 2)));

		other.delMsgBlackUser(3, Phone.login(other, "daxiong").getSignature(), 2);
		// Lifting the black list alone is not enough. The letters from user 3 and the follow are
		// also removed, so user 2 becomes a stranger to user 3, who refuses strangers.
		server(d -> {
			d.letters.removeIf(l -> l.fromId == 3);
			d.user(3).follows.remove(2L);
			// The assignment both sets the flag and supplies the lambda's return value.
			return d.user(3).forbidStrangers = true;
		});
		text.setText("在吗");
		chat.findViewById(R.comment.sendBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> "发送失败，对方不接受陌生人私信".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server(d -> d.letters.stream().anyMatch(l -> l.fromId == 2)));

		ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the same send fail with the no-network message.
		shadowOf(cm).setActiveNetworkInfo(null);
		text.setText("在吗");
		chat.findViewById(R.comment.sendBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> "网络不可用，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String content(ListView rows, int i) {
		// Letter i is adapter item i + 1, because row 0 is not a letter.
		return (String) ((Map<?, ?>) rows.getAdapter().getItem(i + 1)).get("content");
	}

	/** Opens the chat menu and returns its texts. */
	private static List<String> menu(Activity chat) {
		chat.findViewById(R.actionbar.menuBut).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The texts are read from the dialog window's whole decor view, so every entry in the menu
		// is included.
		return Phone.texts(dialog.getWindow().getDecorView());
	}
}
