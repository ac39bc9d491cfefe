package la.mika.android;

import static la.mika.android.Phone.comments;
import static la.mika.android.Phone.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.quabetec.server.Data;
import com.quabetec.server.SnapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import la.mika.android.activity.AntFriendActivity;
import la.mika.android.activity.CommentActivity;
import la.mika.android.tool.Tool;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	/** From the timeline's "评价4条查看所有": the whole list, then a text comment appended. */
	@Test
	public void listAndATextComment() {
		Phone.boot();
		Activity home = Phone.signIn("daxiong", "123456");
		Activity page = comments(home, 1, true); // 阿花's 今天的晚饭, 4 comments
		ListView list = list(page);
		Phone.until(() -> list.getCount() == 6); // pull header, the item, 4 comments
		assertNotNull(row(list, "看起来好好吃"));
		send(page, "好香");
		Phone.until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(7, list.getCount());
		assertNotNull(row(list, "好香"));
		assertEquals("", ((EditText) page.findViewById(R.comment.postText)).getText().toString());
		Data.Comment c = last(25);
		assertEquals("好香", c.content);
		assertEquals(3, c.userId);
	}

	/** A comment with a picture taken by the camera, cropped and passed through the editor. */
	@Test
	public void aCommentWithAPicture() throws Exception {
		Phone.boot();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity page = comments(Phone.signIn("daxiong", "123456"), 1, false);
		page.findViewById(R.comment.comment_add_but).performClick();
		page.findViewById(R.comment.postImage).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.comment.dialogCamera).performClick();
		Phone.shoot(page);
		View image = page.findViewById(R.comment.postImage);
		Phone.until(() -> image.getPaddingLeft() == 0);
		send(page, "看图");
		Phone.until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(last(25).pic);
		assertEquals("看图", last(25).content);
		// the photo in the new row opens full screen; a long press saves it to 蜜咔收藏
		row(list(page), "看图").findViewById(R.comment.commentPhoto).performClick();
		Dialog big = ShadowDialog.getLatestDialog();
		View photo = big.findViewById(R.id.bag_image);
		Phone.until(() -> ((ImageView) photo).getDrawable() != null);
		long t = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		Phone.run(1000);
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 20, 20, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> "收藏成功,到蜜咔收藏中查看".equals(ShadowToast.getTextOfLatestToast()));
		String url = Data.url(last(25).pic);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "mika/蜜咔收藏/" + Tool.getMD5(url).toLowerCase() + ".jpg").length() > 0);
	}

	/** A reply to 小编: the reply bar names 小编, the server keeps the target, the new row shows it. */
	@Test
	public void aReplyToSomeone() {
		Phone.boot();
		Activity page = comments(Phone.signIn("daxiong", "123456"), 1, true);
		ListView list = list(page);
		Phone.until(() -> list.getCount() == 6);
		row(list, "收录到美食精选啦").findViewById(R.comment.repBtn).performClick();
		assertEquals(View.VISIBLE, ((CommentActivity) page).repLayout.getVisibility());
		assertEquals("小编", ((CommentActivity) page).repUsername.getText().toString());
		send(page, "谢谢收录");
		Phone.until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, last(25).toId);
		assertTrue(Phone.texts(row(list, "谢谢收录")).contains("小编"));
	}

	/** @ a friend picked from the list, add an emotion, take it back with the delete cell, send: the friend is told. */
	@Test
	public void atAFriendAndEmotions() {
		Phone.boot();
		Activity page = comments(Phone.signIn("daxiong", "123456"), 1, false);
		page.findViewById(R.comment.comment_add_but).performClick();
		page.findViewById(R.comment.comment_ant_add).performClick();
		Intent pick = Phone.next(page);
		Activity friends = Phone.open(AntFriendActivity.class, pick);
		ListView people = (ListView) friends.findViewById(R.id.invite_list);
		Phone.until(() -> people.getCount() > 0);
		View ahua = row(people, "阿花");
		people.performItemClick(ahua, people.getPositionForView(ahua), 0);
		Phone.answer(page, friends);
		EditText input = (EditText) page.findViewById(R.comment.postText);
		assertEquals("@阿花 ", input.getText().toString());
		page.findViewById(R.comment.postFace).performClick();
		GridView faces = (GridView) page.findViewById(R.comment.face_gridView);
		assertEquals(View.VISIBLE, faces.getVisibility());
		faces.performItemClick(null, 1, 1);
		assertEquals("@阿花 [大笑]", input.getText().toString());
		faces.performItemClick(null, faces.getCount() - 1, 0); // the delete cell takes the whole emotion back
		assertEquals("@阿花 ", input.getText().toString());
		faces.performItemClick(null, 0, 0);
		send(page, "");
		Phone.until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("@阿花 [微笑]", last(25).content);
		synchronized (SnapServer.LOCK) {
			Data.Notice told = SnapServer.data().notices.get(SnapServer.data().notices.size() - 1);
			assertEquals(2, told.toId);
			assertEquals(5, told.type); // @
		}
	}

	/** On my item any comment can be deleted (大熊's here); elsewhere my own (on 大熊's item). */
	@Test
	public void deleteMineOrAnyOnMyItem() {
		Phone.boot();
		Activity home = Phone.signIn("ahua2013", "123456");
		Activity page = comments(home, 1, true);
		ListView list = list(page);
		Phone.until(() -> list.getCount() == 6);
		delete(page, "下次一起");
		Phone.until(() -> list.getCount() == 5);
		assertEquals("已删除了评论", Phone.message());
		assertEquals(3, SnapServer.data().item(25).comments.size());
		Activity other = comments(home, 2, false); // 大熊's 雨后 with my 好清新
		Phone.until(() -> list(other).getCount() == 3);
		delete(other, "好清新");
		Phone.until(() -> SnapServer.data().item(24).comments.isEmpty());
	}

	/** Delete mode offers only my comments on another's item; empty text is refused; a comment the server refuses is not shown. */
	@Test
	public void commentRules() {
		Phone.boot();
		Activity page = comments(Phone.signIn("daxiong", "123456"), 1, true);
		ListView list = list(page);
		Phone.until(() -> list.getCount() == 6);
		page.findViewById(R.actionbar.menuBut).performClick();
		assertEquals(View.GONE, row(list, "收录到美食精选啦").findViewById(R.comment.checkDelete).getVisibility());
		assertEquals(View.VISIBLE, row(list, "下次一起").findViewById(R.comment.checkDelete).getVisibility());
		page.findViewById(R.comment.sendBtn).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		synchronized (SnapServer.LOCK) {
			SnapServer.data().items.remove(25L);
		}
		send(page, "还在吗");
		Phone.until(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(6, list.getCount());
	}

	/** In delete mode: check the row showing {@code text}, tap its delete button. */
	static void delete(Activity page, String text) {
		page.findViewById(R.actionbar.menuBut).performClick();
		ListView list = list(page);
		row(list, text).findViewById(R.comment.checkDelete).performClick();
		row(list, text).findViewById(R.comment.deleteBtn).performClick();
	}

	static Data.Comment last(long itemId) {
		synchronized (SnapServer.LOCK) {
			List<Data.Comment> all = SnapServer.data().item(itemId).comments;
			return all.get(all.size() - 1);
		}
	}

	/** The row showing {@code text}, scrolled into view. */
	static View row(ListView list, String text) {
		return Phone.row(list, Phone.position(list, text));
	}

	/** Types {@code text}, taps 发送 and confirms. */
	static void send(Activity page, String text) {
		EditText input = (EditText) page.findViewById(R.comment.postText);
		input.getText().append(text);
		page.findViewById(R.comment.sendBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
