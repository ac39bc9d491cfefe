// 后台服务替身：SnapService 每个方法的实现，按参数真实处理内存里的数据（Data）。
package com.quabetec.server;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.quabetec.server.Data.Comment;
import com.quabetec.server.Data.Item;
import com.quabetec.server.Data.Label;
import com.quabetec.server.Data.Letter;
import com.quabetec.server.Data.Notice;
import com.quabetec.server.Data.Type;
import com.quabetec.server.Data.User;
import com.quabetec.service.SmallSnapUser;
import com.quabetec.service.SnapComment;
import com.quabetec.service.SnapGuide;
import com.quabetec.service.SnapItem;
import com.quabetec.service.SnapItemType;
import com.quabetec.service.SnapLabel;
import com.quabetec.service.SnapLabelDetail;
import com.quabetec.service.SnapLabelPosition;
import com.quabetec.service.SnapMessage;
import com.quabetec.service.SnapMessageInterFace;
import com.quabetec.service.SnapNotice;
import com.quabetec.service.SnapNoticeSetting;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapUser;
import com.quabetec.service.SnapUserDetail;

/**
 * 状态码见 snap.thrift；其它失败一律 FAIL。调用由 SnapServer 串行化（持有 LOCK）。
 */
public class SnapHandler implements SnapService.Iface {
	static final int OK = 200, NICK_EXISTS = 600, SMS_SENT = 602, BOUND = 610, ID_EXISTS = 611,
			WRONG_PWD = 612, NO_USER = 613, NO_PHONE = 614, WRONG_CODE = 615, DUPLICATE = 616,
			LOCKED = 617, REFUSED = 620, BLACKLISTED = 621, FAIL = 500;
	/** 消息分类：1 系统 2 关注 3 推荐 4 评论 5 @；分类行 4 含评论和 @，分类行 5 是陌生人私信 */
	static final int N_SYS = 1, N_FANS = 2, N_RECOMMEND = 3, N_COMMENT = 4, N_AT = 5, STRANGERS = 5;
	private static final Pattern AT = Pattern.compile("@([^@\\s]+)");

	private Data d() {
		return SnapServer.data();
	}

	/** 带 signature 的调用：签名对上才返回用户 */
	private User auth(long userId, String signature) {
		User u = d().users.get(userId);
		return u != null && signature != null && signature.equals(u.signature) ? u : null;
	}

	private static byte[] bytes(ByteBuffer b) {
		if (b == null || !b.hasRemaining()) return null;
		byte[] out = new byte[b.remaining()];
		b.duplicate().get(out);
		return out;
	}

	private static SnapUser fail(int code) {
		return new SnapUser().setActionResult(code);
	}

	// ---------- 用户 ----------

	/** 本人看到的完整资料（含签名和详情） */
	private SnapUser self(User u) {
		SnapUser s = other(0, u);
		s.setSignature(u.signature).setNominalId(u.loginId);
		s.setSnapUserDetail(new SnapUserDetail().setUserId(u.id).setNickName(u.nick).setPersonalSign(u.sign)
				.setUserEmail(u.mail).setUserPhone(u.phone));
		return s;
	}

	/** viewer 看到的 u */
	private SnapUser other(long viewer, User u) {
		int pics = 0;
		for (Item it : d().items.values()) {
			if (it.userId == u.id) pics++;
		}
		SnapUser s = new SnapUser().setUserId(u.id).setNickName(u.nick).setHeadUrl(Data.url(u.head))
				.setBgPicUrl(Data.url(u.cover)).setPersonalSign(u.sign).setIdentityType(u.identityType)
				.setAttentionCount("" + u.follows.size()).setFansCount("" + fans(u.id).size())
				.setFriendCount("" + friends(u.id).size()).setPicCount("" + pics).setScore("" + u.score)
				.setActionResult(OK);
		s.setSnapUserDetail(new SnapUserDetail().setUserId(u.id).setNickName(u.nick).setPersonalSign(u.sign));
		s.isMyAttention = follows(viewer, u.id);
		return s;
	}

	private User newUser(String nick, String deviceId) {
		User u = new User();
		u.id = d().newId();
		u.nick = nick == null || nick.isEmpty() ? "用户" + u.id : nick;
		u.deviceId = deviceId;
		u.signature = d().newSignature();
		d().users.put(u.id, u);
		if (d().welcome != null) notice(u.id, N_SYS, 0, 0, 0, d().welcome);
		return u;
	}

	public SnapGuide getSnapGuide() {
		Data d = d();
		return new SnapGuide().setX(d.guideX).setY(d.guideY).setBackImageUrl(Data.url(d.guideBg)).setLogoUrl(Data.url(d.guideLogo));
	}

	public int doSendDownLoadAction(String deviceId, String channel) {
		d().downloads.add(new String[] { deviceId, channel });
		return OK;
	}

	public SnapUser doRegisterWithSource(String nickName, String deviceId, int platform, String token, String channel) {
		String nick = nickName == null || nickName.isEmpty() ? d().defaultNick() : nickName; // 一键注册由服务端起名
		if (d().userByNick(nick) != null) return fail(NICK_EXISTS);
		return self(newUser(nick, deviceId));
	}

	private User oauthUser(int oauthType, String openId) {
		for (User u : d().users.values()) {
			if (u.oauthType == oauthType && openId != null && openId.equals(u.openId)) return u;
		}
		return null;
	}

	public SnapUser doOauthLoginS(int oauthType, int platform, String openId, String token) {
		User u = oauthUser(oauthType, openId);
		if (u == null) return fail(NO_USER);
		u.signature = d().newSignature();
		return self(u);
	}

	public SnapUser doOauthRegisterS(int oauthType, String openId, String nickName, ByteBuffer headImage, String deviceId,
			int platform, String token, String channel) {
		if (openId == null || openId.isEmpty()) return fail(FAIL);
		User u = oauthUser(oauthType, openId);
		if (u != null) return self(u);
		if (nickName != null && !nickName.isEmpty() && d().userByNick(nickName) != null) return fail(NICK_EXISTS);
		u = newUser(nickName, deviceId);
		u.oauthType = oauthType;
		u.openId = openId;
		byte[] head = bytes(headImage);
		if (head != null) u.head = d().storePic(head, "head" + u.id, null);
		return self(u);
	}

	public SnapUser doLoginS(String loginId, String password, int platform, String token) {
		User u = d().userByLogin(loginId);
		if (u == null) return fail(NO_USER);
		if (u.password == null || !u.password.equalsIgnoreCase(password)) return fail(WRONG_PWD);
		u.signature = d().newSignature();
		return self(u);
	}

	public SnapUser doSendSMS(String nominalId) {
		User u = d().userByLogin(nominalId);
		if (u == null) return fail(NO_USER);
		if (u.phone == null || u.phone.isEmpty()) return fail(NO_PHONE);
		if (u.smsCode != null && Data.within(u.smsTime, 60000)) return fail(SMS_SENT);
		Data.Sms sms = new Data.Sms();
		sms.phone = u.phone;
		sms.loginId = u.loginId;
		sms.userId = u.id;
		sms.code = u.smsCode = d().random(6);
		sms.time = u.smsTime = Data.now();
		d().outbox.add(sms);
		u.resetToken = d().newSignature();
		u.resetVerified = false;
		return new SnapUser().setUserId(u.id).setSignature(u.resetToken).setActionResult(OK);
	}

	public SnapUser doVerifySMS(long userId, String code) {
		User u = d().users.get(userId);
		if (u == null || u.smsCode == null || !u.smsCode.equals(code) || !Data.within(u.smsTime, 30 * 60000)) return fail(WRONG_CODE);
		u.resetVerified = true;
		return new SnapUser().setUserId(u.id).setSignature(u.resetToken).setActionResult(OK);
	}

	public int resetPwd(long userId, String signature, String password) {
		User u = d().users.get(userId);
		if (u == null || !u.resetVerified || u.resetToken == null || !u.resetToken.equals(signature) || password == null) return WRONG_CODE;
		u.password = password;
		u.resetToken = u.smsCode = null;
		u.resetVerified = false;
		return OK;
	}

	public int doBindingXingeToken(long userId, String signature, int platform, String xgToken, String extra) {
		User u = auth(userId, signature);
		if (u == null || xgToken == null) return FAIL;
		for (User o : d().users.values()) {
			if (xgToken.equals(o.xgToken)) o.xgToken = null; // 一台设备只推给最后绑定的账号
		}
		u.xgToken = xgToken;
		return OK;
	}

	public int doBinding(long userId, String signature, String nominalId, String password) {
		User u = auth(userId, signature);
		if (u == null || nominalId == null || nominalId.isEmpty() || password == null) return FAIL;
		if (u.loginId != null) return BOUND;
		if (d().userByLogin(nominalId) != null) return ID_EXISTS;
		u.loginId = nominalId;
		u.password = password;
		return OK;
	}

	public int doChangeNominalId(long userId, String signature, String nominalId, String password) {
		User u = auth(userId, signature);
		if (u == null || nominalId == null || nominalId.isEmpty()) return FAIL;
		if (u.password == null || !u.password.equalsIgnoreCase(password)) return WRONG_PWD;
		User o = d().userByLogin(nominalId);
		if (o != null && o != u) return ID_EXISTS;
		u.loginId = nominalId;
		return OK;
	}

	public int doChangePwd(long userId, String signature, String oldPassword, String newPassword) {
		User u = auth(userId, signature);
		if (u == null || newPassword == null) return FAIL;
		if (u.password == null || !u.password.equalsIgnoreCase(oldPassword)) return WRONG_PWD;
		u.password = newPassword;
		return OK;
	}

	public int doEditMyInfoS(SnapUserDetail detail) {
		User u = auth(detail.getUserId(), detail.getSignature());
		if (u == null) return FAIL;
		String nick = detail.getNickName();
		if (nick != null && !nick.isEmpty()) {
			User o = d().userByNick(nick);
			if (o != null && o != u) return NICK_EXISTS;
			u.nick = nick;
		}
		if (detail.getPersonalSign() != null) u.sign = detail.getPersonalSign();
		if (detail.getUserEmail() != null) u.mail = detail.getUserEmail();
		if (detail.getUserPhone() != null) u.phone = detail.getUserPhone();
		return OK;
	}

	public String doEditHeadUrlS(long userId, String signature, ByteBuffer image, int op) {
		User u = auth(userId, signature);
		if (u == null) return "";
		if (op == 2) {
			u.head = null;
			return "" + OK;
		}
		byte[] b = bytes(image);
		if (op != 1 || b == null) return "";
		u.head = d().storePic(b, "head" + u.id, null);
		return Data.url(u.head);
	}

	public String doEditBackground(long userId, String signature, ByteBuffer image) {
		User u = auth(userId, signature);
		byte[] b = bytes(image);
		if (u == null || b == null) return "";
		u.cover = d().storePic(b, "cover" + u.id, null);
		return Data.url(u.cover);
	}

	public String doDeleteBackGround(long userId, String signature) {
		User u = auth(userId, signature);
		if (u == null) return "";
		u.cover = Data.DEFAULT_COVER;
		return Data.url(u.cover);
	}

	public SnapUser getUserInfoByIdS(long userId) {
		User u = d().users.get(userId);
		return u == null ? fail(NO_USER) : self(u);
	}

	public SnapUser getTaUserInfoByIdS(long userId, long taUserId) {
		User u = d().users.get(taUserId);
		return u == null ? fail(NO_USER) : other(userId, u);
	}

	public SnapUser getTaUserInfoByNameS(long userId, String nickName) {
		User u = d().userByNick(nickName);
		return u == null ? fail(NO_USER) : other(userId, u);
	}

	// ---------- 关系 ----------

	private boolean follows(long a, long b) {
		User u = d().users.get(a);
		return u != null && u.follows.containsKey(b);
	}

	/** 关注 id 的人 -> 关注时间 */
	private List<long[]> fans(long id) {
		List<long[]> out = new ArrayList<long[]>();
		for (User u : d().users.values()) {
			if (u.follows.containsKey(id)) out.add(new long[] { u.id, u.follows.get(id) });
		}
		return out;
	}

	/** 互相关注的人 */
	private List<long[]> friends(long id) {
		List<long[]> out = new ArrayList<long[]>();
		for (Map.Entry<Long, Long> e : d().users.get(id).follows.entrySet()) {
			if (follows(e.getKey(), id)) out.add(new long[] { e.getKey(), e.getValue() });
		}
		return out;
	}

	/** 一行用户；attentionType：-1 自己，0 未关注，1 已关注（对 viewer 而言） */
	private SmallSnapUser small(long viewer, long id, long time, int recommendTag) {
		User u = d().users.get(id);
		return new SmallSnapUser().setUserId(id).setUserName(u.nick).setHeadUrl(Data.url(u.head))
				.setAttentionType(id == viewer ? -1 : follows(viewer, id) ? 1 : 0).setRecommendTag(recommendTag)
				.setPubTime(Data.ago(time)).setIdentityType(u.identityType);
	}

	private List<SmallSnapUser> rows(long viewer, List<long[]> idTimes, int count, int page) {
		List<long[]> sorted = new ArrayList<long[]>(idTimes);
		sorted.sort(Comparator.comparingLong((long[] a) -> -a[1]));
		List<SmallSnapUser> out = new ArrayList<SmallSnapUser>();
		for (long[] r : Data.page(sorted, count, page)) {
			out.add(small(viewer, r[0], r[1], r.length > 2 ? (int) r[2] : 0));
		}
		return out;
	}

	private static List<long[]> entries(Map<Long, Long> m) {
		List<long[]> out = new ArrayList<long[]>();
		for (Map.Entry<Long, Long> e : m.entrySet()) {
			out.add(new long[] { e.getKey(), e.getValue() });
		}
		return out;
	}

	public int doAttentionS(long userId, String signature, long targetUserId) {
		User u = auth(userId, signature);
		User t = d().users.get(targetUserId);
		if (u == null || t == null || t == u) return FAIL;
		if (!u.follows.containsKey(t.id)) {
			u.follows.put(t.id, Data.now());
			notice(t.id, N_FANS, u.id, 0, 0, u.nick + " 关注了你");
		}
		return OK;
	}

	public int disAttentionS(long userId, String signature, long targetUserId) {
		User u = auth(userId, signature);
		if (u == null) return FAIL;
		u.follows.remove(targetUserId);
		return OK;
	}

	/** type 1 关注 2 粉丝 3 好友（互相关注） */
	private List<long[]> relation(long id, int type) {
		User u = d().users.get(id);
		if (u == null) return new ArrayList<long[]>();
		return type == 1 ? entries(u.follows) : type == 2 ? fans(id) : friends(id);
	}

	public List<SmallSnapUser> getRelationShipListS(long userId, int type, int count, int page) {
		return rows(userId, relation(userId, type), count, page);
	}

	public List<SmallSnapUser> getTaRelationShipListS(long userId, long taUserId, int type, int count, int page) {
		return rows(userId, relation(taUserId, type), count, page);
	}

	public List<SmallSnapUser> getMyRelationAllListS(long userId) {
		return rows(userId, relation(userId, 1), 0, 1);
	}

	// ---------- 单品 ----------

	private SnapItem snapItem(long viewer, Item it, boolean thumb) {
		User owner = d().users.get(it.userId);
		SnapItem s = new SnapItem().setItemId(it.id).setUserId(it.userId).setItemName(it.title).setUserName(owner.nick)
				.setHeadUrl(Data.url(owner.head)).setIdentityType(owner.identityType)
				.setPicUrl(thumb ? Data.thumbUrl(it.pic) : Data.url(it.pic)).setItemWidth(it.width)
				.setItemHeight(it.height).setPubTime(Data.ago(it.time)).setRecommendCount(it.recommends.size())
				.setCommentCount(it.comments.size()).setPubPlace(it.place);
		long[] mine = it.recommends.get(viewer);
		s.setRecommendTag(viewer == it.userId ? -1 : mine == null ? 0 : (int) mine[0]);
		List<SnapLabelPosition> labels = new ArrayList<SnapLabelPosition>();
		for (long[] l : it.labels) {
			Label label = d().labels.get(l[0]);
			labels.add(new SnapLabelPosition().setLabelid(label.id).setLabelname(label.name).setLabeltype(label.type)
					.setLayouttype((int) l[1]).setX(Double.longBitsToDouble(l[2])).setY(Double.longBitsToDouble(l[3]))
					.setOfficial(label.official));
		}
		s.setLabelList(labels);
		List<SnapItemType> tags = new ArrayList<SnapItemType>();
		for (long t : it.types) {
			if (d().types.containsKey(t)) tags.add(itemType(d().types.get(t)));
		}
		s.setItemTags(tags);
		List<SnapComment> comments = new ArrayList<SnapComment>();
		if (!thumb) {
			for (Comment c : it.comments.subList(Math.max(0, it.comments.size() - 3), it.comments.size())) {
				comments.add(comment(c));
			}
		}
		s.setSnapComments(comments);
		return s;
	}

	private interface Filter {
		boolean keep(Item it);
	}

	/** 新的在前，按页取 */
	private List<SnapItem> items(long viewer, Filter f, int count, int page, boolean thumb) {
		List<Item> all = new ArrayList<Item>();
		for (Item it : d().items.values()) {
			if (f.keep(it)) all.add(it);
		}
		all.sort(Comparator.comparingLong((Item it) -> -it.time).thenComparingLong(it -> -it.id));
		List<SnapItem> out = new ArrayList<SnapItem>();
		for (Item it : Data.page(all, count, page)) {
			out.add(snapItem(viewer, it, thumb));
		}
		return out;
	}

	private static boolean hasLabel(Item it, long labelId) {
		for (long[] l : it.labels) {
			if (l[0] == labelId) return true;
		}
		return false;
	}

	/** 标题或评论里 @昵称 的人收到 @ 通知 */
	private void mentions(String text, User from, long itemId) {
		if (text == null) return;
		Matcher m = AT.matcher(text);
		while (m.find()) {
			User u = d().userByNick(m.group(1));
			if (u != null && u != from) notice(u.id, N_AT, from.id, itemId, 0, from.nick + " 提到了你：" + text);
		}
	}

	private Label findOrAddLabel(String name, int type) {
		for (Label l : d().labels.values()) {
			if (l.type == type && l.name.equals(name)) return l;
		}
		Label l = new Label();
		l.id = d().newId();
		l.type = type;
		l.name = name;
		l.intro = "";
		d().labels.put(l.id, l);
		return l;
	}

	public int doPubItemS(SnapItem item, String signature) {
		User u = auth(item.getUserId(), signature);
		byte[] pic = bytes(item.bufferForUploadPicBin());
		if (u == null || pic == null) return FAIL;
		if (Data.within(u.lastPub, 60000)) return DUPLICATE;
		Item it = new Item();
		it.id = d().newId();
		it.userId = u.id;
		it.time = u.lastPub = Data.now();
		it.title = item.getItemName() == null ? "" : item.getItemName();
		int[] size = new int[2];
		it.pic = d().storePic(pic, "item" + it.id, size);
		it.width = size[0];
		it.height = size[1];
		if (item.getItemTags() != null) {
			for (SnapItemType t : item.getItemTags()) {
				if (d().types.containsKey(t.getTypeId())) it.types.add(t.getTypeId());
			}
		}
		if (item.getLabelList() != null) {
			for (SnapLabelPosition p : item.getLabelList()) {
				Label l = d().labels.get(p.getLabelid());
				if (l == null && p.getLabelname() != null && !p.getLabelname().isEmpty()) {
					l = findOrAddLabel(p.getLabelname(), p.getLabeltype() >= 1 && p.getLabeltype() <= 3 ? p.getLabeltype() : 3);
				}
				if (l == null) continue;
				it.labels.add(new long[] { l.id, p.getLayouttype(), Double.doubleToLongBits(p.getX()), Double.doubleToLongBits(p.getY()) });
				if (l.type == 2 && it.place == null) it.place = l.name;
			}
		}
		d().items.put(it.id, it);
		u.score += it.types.isEmpty() ? 5 : 10;
		mentions(it.title, u, it.id);
		return OK;
	}

	public SnapItem getItemByIdS(long userId, long itemId) {
		Item it = d().items.get(itemId);
		return it == null ? new SnapItem().setItemId(0).setSnapComments(new ArrayList<SnapComment>()) : snapItem(userId, it, false);
	}

	public List<SnapItem> getItemsByTimeS(long userId, int count, int page) {
		return items(userId, it -> true, count, page, false);
	}

	public List<SnapItem> getItemByType(long userId, int typeId, int count, int page) {
		return items(userId, it -> it.types.contains((long) typeId), count, page, false);
	}

	public List<SnapItem> getItemsByHostIdByPageS(long userId, long hostUserId, int count, int page) {
		return items(userId, it -> it.userId == hostUserId, count, page, false);
	}

	public List<SnapItem> getItemsByLabelIdByPageS(long userId, long labelId, int count, int page) {
		return items(userId, it -> hasLabel(it, labelId), count, page, false);
	}

	public List<SnapItem> getItemsThumbByHostIdByPageS(long userId, long hostUserId, int count, int page) {
		return items(userId, it -> it.userId == hostUserId, count, page, true);
	}

	public List<SnapItem> getItemsThumbByLabelIdByPageS(long userId, long labelId, int count, int page) {
		return items(userId, it -> hasLabel(it, labelId), count, page, true);
	}

	public List<SnapItem> getItemsThumbByNameByPageS(long userId, String nickName, int count, int page) {
		User u = d().userByNick(nickName);
		return items(userId, it -> u != null && it.userId == u.id, count, page, true);
	}

	private Item own(long userId, String signature, long itemId) {
		Item it = d().items.get(itemId);
		return auth(userId, signature) != null && it != null && it.userId == userId ? it : null;
	}

	public int doEditItemTitleS(long userId, String signature, long itemId, String title) {
		Item it = own(userId, signature, itemId);
		if (it == null || title == null) return FAIL;
		it.title = title;
		return OK;
	}

	public int doDeleteItemS(long userId, String signature, long itemId) {
		Item it = own(userId, signature, itemId);
		if (it == null) return FAIL;
		if (it.locked) return LOCKED;
		d().items.remove(itemId);
		return OK;
	}

	public int doReport(long userId, long itemId, int reasonType, String reason) {
		if (!d().items.containsKey(itemId) || !d().users.containsKey(userId)) return FAIL;
		d().reports.add(new long[] { userId, itemId, reasonType });
		d().reasons.add(reason);
		return OK;
	}

	public int doRecommendItemS(long userId, String signature, long itemId, int recommendType) {
		User u = auth(userId, signature);
		Item it = d().items.get(itemId);
		if (u == null || it == null || it.userId == userId || recommendType < 1 || recommendType > 4) return FAIL;
		boolean first = !it.recommends.containsKey(userId);
		it.recommends.put(userId, new long[] { recommendType, Data.now() });
		if (first) notice(it.userId, N_RECOMMEND, userId, itemId, recommendType, u.nick + " 推荐了你的图片");
		return OK;
	}

	public int cancelRecommendItemS(long userId, String signature, long itemId) {
		Item it = d().items.get(itemId);
		if (auth(userId, signature) == null || it == null || it.recommends.remove(userId) == null) return FAIL;
		return OK;
	}

	public List<SmallSnapUser> getRecommentdListById(long userId, long itemId, int count, int page) {
		Item it = d().items.get(itemId);
		List<long[]> rows = new ArrayList<long[]>();
		if (it != null) {
			for (Map.Entry<Long, long[]> e : it.recommends.entrySet()) {
				rows.add(new long[] { e.getKey(), e.getValue()[1], e.getValue()[0] });
			}
		}
		return rows(userId, rows, count, page);
	}

	private SnapComment comment(Comment c) {
		User u = d().users.get(c.userId);
		User to = d().users.get(c.toId);
		return new SnapComment().setCommentId(c.id).setUserId(c.userId).setUserName(u.nick).setHeadUrl(Data.url(u.head))
				.setContent(c.content).setContentUrl(Data.url(c.pic)).setPubTime(Data.ago(c.time)).setToId(c.toId)
				.setToUserName(to == null ? null : to.nick);
	}

	public SnapComment doCommentItemS(long userId, String signature, long itemId, long toUserId, String content, ByteBuffer image) {
		User u = auth(userId, signature);
		Item it = d().items.get(itemId);
		byte[] pic = bytes(image);
		boolean empty = (content == null || content.isEmpty()) && pic == null;
		if (u == null || it == null || empty) return new SnapComment().setCommentId(0); // 失败：commentId 为 0
		Comment c = new Comment();
		c.id = d().newId();
		c.itemId = itemId;
		c.userId = userId;
		c.toId = d().users.containsKey(toUserId) ? toUserId : 0;
		c.content = content == null || content.isEmpty() ? null : content;
		if (pic != null) c.pic = d().storePic(pic, "comment" + c.id, null);
		c.time = Data.now();
		it.comments.add(c);
		u.score += 2;
		String text = c.content == null ? "( 发布了图片 )" : c.content;
		if (it.userId != userId) notice(it.userId, N_COMMENT, userId, itemId, 0, text);
		if (c.toId != 0 && c.toId != userId && c.toId != it.userId) notice(c.toId, N_COMMENT, userId, itemId, 0, text);
		mentions(c.content, u, itemId);
		return comment(c);
	}

	public int cancelCommentItemS(long userId, String signature, long commentId) {
		if (auth(userId, signature) == null) return FAIL;
		for (Item it : d().items.values()) {
			for (Comment c : it.comments) {
				if (c.id == commentId && (c.userId == userId || it.userId == userId)) {
					it.comments.remove(c);
					return OK;
				}
			}
		}
		return FAIL;
	}

	public List<SnapComment> getSnapCommentListS(long ownerUserId, long itemId, int count, int page) {
		List<SnapComment> out = new ArrayList<SnapComment>();
		Item it = d().items.get(itemId);
		if (it != null) {
			for (Comment c : Data.page(it.comments, count, page)) {
				out.add(comment(c));
			}
		}
		return out;
	}

	// ---------- 分类和标签 ----------

	private static SnapItemType itemType(Type t) {
		return new SnapItemType().setTypeId(t.id).setTypeName(t.name).setPicUrl(Data.url(t.pic)).setClassName(t.className)
				.setTypeChannelId(t.channel);
	}

	/** 发布时可选的分类：频道 1（有单品流）的全部分类 */
	public List<SnapItemType> getItemSmallTypes() {
		List<SnapItemType> out = new ArrayList<SnapItemType>();
		for (Type t : d().types.values()) {
			if (t.channel == 1) out.add(itemType(t));
		}
		return out;
	}

	public List<SnapItemType> getItemTypesByChannelOne() {
		return getItemTypesByChannelTwo(0);
	}

	public List<SnapItemType> getItemTypesByChannelTwo(int typeId) {
		List<SnapItemType> out = new ArrayList<SnapItemType>();
		for (Type t : d().types.values()) {
			if (t.parent == typeId) out.add(itemType(t));
		}
		return out;
	}

	public List<SnapLabel> searchLabel(String keyword, int labelType, int count) {
		List<SnapLabel> out = new ArrayList<SnapLabel>();
		for (Label l : d().labels.values()) {
			if (l.type == labelType && (keyword == null || l.name.contains(keyword)) && (count <= 0 || out.size() < count)) {
				out.add(new SnapLabel().setLabelid(l.id).setLabelname(l.name));
			}
		}
		return out;
	}

	private SnapLabelDetail labelDetail(long viewer, Label l) {
		int items = 0;
		for (Item it : d().items.values()) {
			if (hasLabel(it, l.id)) items++;
		}
		User v = d().users.get(viewer);
		return new SnapLabelDetail().setLabelid(l.id).setLablename(l.name).setLogo(Data.url(l.logo))
				.setBackground(Data.url(l.background)).setIntroduction(l.intro).setFanscount(labelFans(l.id).size())
				.setItemcount(items).setOfficial(l.official).setLabeltype(l.type)
				.setAttention(v != null && v.labels.containsKey(l.id));
	}

	private List<long[]> labelFans(long labelId) {
		List<long[]> out = new ArrayList<long[]>();
		for (User u : d().users.values()) {
			if (u.labels.containsKey(labelId)) out.add(new long[] { u.id, u.labels.get(labelId) });
		}
		return out;
	}

	public SnapLabelDetail getSnapLabelDetail(long userId, long labelId) {
		Label l = d().labels.get(labelId);
		return l == null ? new SnapLabelDetail().setLabelid(0) : labelDetail(userId, l);
	}

	public int doAttentionLabelS(long userId, String signature, long labelId) {
		User u = auth(userId, signature);
		if (u == null || !d().labels.containsKey(labelId)) return FAIL;
		if (!u.labels.containsKey(labelId)) u.labels.put(labelId, Data.now());
		return OK;
	}

	public int disAttentionLabelS(long userId, String signature, long labelId) {
		User u = auth(userId, signature);
		if (u == null) return FAIL;
		u.labels.remove(labelId);
		return OK;
	}

	public List<SmallSnapUser> getLabelAttentionListS(long userId, long labelId, int count, int page) {
		return rows(userId, labelFans(labelId), count, page);
	}

	public List<SnapLabelDetail> getUserAttentionLabel(long userId, long hostUserId, int count, int page) {
		List<SnapLabelDetail> out = new ArrayList<SnapLabelDetail>();
		User host = d().users.get(hostUserId);
		if (host != null) {
			List<long[]> followed = entries(host.labels);
			followed.sort(Comparator.comparingLong((long[] a) -> -a[1]));
			for (long[] l : Data.page(followed, count, page)) {
				if (d().labels.containsKey(l[0])) out.add(labelDetail(userId, d().labels.get(l[0])));
			}
		}
		return out;
	}

	public List<SnapLabelDetail> getUserAttentionLabelByNameByPageS(long userId, String nickName, int count, int page) {
		User u = d().userByNick(nickName);
		return u == null ? new ArrayList<SnapLabelDetail>() : getUserAttentionLabel(userId, u.id, count, page);
	}

	// ---------- 通知 ----------

	/** 按收件人的推送设置交给推送，按站内消息设置记下这条通知 */
	void notice(long toId, int type, long fromId, long itemId, int kind, String text) {
		User to = d().users.get(toId);
		if (to == null) return;
		boolean keep = type == N_FANS ? to.allowFans : type == N_RECOMMEND ? to.allowRecommend : type == N_SYS || to.allowComment;
		boolean push = type == N_SYS ? to.showSys : type == N_FANS ? to.showFans : type == N_RECOMMEND ? to.showRecommend : to.showComment;
		if (push && to.xgToken != null) {
			User from = d().users.get(fromId);
			String content = type == N_COMMENT && from != null ? from.nick + " 评论了你：" + text : text;
			d().pushes.add(new String[] { "notice", to.xgToken, "新消息", content, "{\"type\":\"notice\",\"itemId\":" + itemId + "}" });
		}
		if (!keep) return;
		Notice n = new Notice();
		n.id = d().newId();
		n.toId = toId;
		n.type = type;
		n.fromId = fromId;
		n.itemId = itemId;
		n.kind = kind;
		n.text = text;
		n.time = Data.now();
		d().notices.add(n);
	}

	/** 通知所在的分类行：评论和 @ 同在第 4 行 */
	private static int row(Notice n) {
		return n.type == N_AT ? N_COMMENT : n.type;
	}

	private List<Notice> notices(long userId, int row) {
		List<Notice> out = new ArrayList<Notice>();
		for (Notice n : d().notices) {
			if (n.toId == userId && row(n) == row) out.add(n);
		}
		out.sort(Comparator.comparingLong((Notice n) -> -n.time).thenComparingLong(n -> -n.id));
		return out;
	}

	private static int unread(List<Notice> list) {
		int n = 0;
		for (Notice x : list) {
			if (!x.read) n++;
		}
		return n;
	}

	/** 消息页：先是固定的分类行，再是会话（置顶的在前，其余按最后一条私信的时间） */
	public List<SnapNotice> getNoticeByIdNewS(long userId, int count, int page) {
		List<SnapNotice> rows = new ArrayList<SnapNotice>();
		User me = d().users.get(userId);
		if (me == null) return rows;
		for (Data.Channel c : d().channels) {
			SnapNotice s = new SnapNotice().setNoticeId(c.noticeId).setChannelType(c.channelType).setTitleContent("")
					.setContent(c.name).setHeadUrl(Data.url(c.pic)).setPubTime("");
			if (c.channelType == 1) {
				List<Notice> list = notices(userId, c.noticeId);
				s.setNrCount(unread(list));
				if (!list.isEmpty()) s.setPubTime(Data.ago(list.get(0).time));
			} else {
				int n = 0;
				for (Letter l : strangerLetters(me)) {
					if (!l.read) n++;
				}
				s.setNrCount(n).setRecommendTag(me.forbidStrangers ? 1 : 0);
			}
			rows.add(s);
		}
		List<Long> partners = new ArrayList<Long>();
		final Map<Long, Long> last = new java.util.HashMap<Long, Long>();
		for (Letter l : d().letters) {
			long p = l.fromId == userId ? l.toId : l.toId == userId ? l.fromId : 0;
			if (p == 0 || l.hidden.contains(userId) || !known(me, p)) continue;
			if (!last.containsKey(p)) partners.add(p);
			last.put(p, l.time);
		}
		partners.sort(Comparator.comparing((Long p) -> !me.top.contains(p)).thenComparingLong(p -> -last.get(p)));
		for (long p : partners) {
			List<Letter> talk = conversation(userId, p);
			Letter lastLetter = talk.get(talk.size() - 1);
			int n = 0;
			for (Letter l : talk) {
				if (l.toId == userId && !l.read) n++;
			}
			User u = d().users.get(p);
			int cansend = (me.black.containsKey(p) ? 1 : 0) + (me.top.contains(p) ? 2 : 0);
			rows.add(new SnapNotice().setNoticeId(0).setChannelType(3).setTitleContent(u.nick).setContent(lastLetter.content)
					.setHeadUrl(Data.url(u.head)).setNrCount(n).setAimId(p).setRecommendTag(cansend)
					.setPubTime(Data.ago(lastLetter.time)));
		}
		return Data.page(rows, count, page);
	}

	/** 一个分类行里的通知，新的在前；取到的标为已读 */
	public List<SnapNotice> getNoticeByTypeChannelOne(long userId, int type, int count, int page) {
		List<SnapNotice> out = new ArrayList<SnapNotice>();
		for (Notice n : Data.page(notices(userId, type), count, page)) {
			User from = d().users.get(n.fromId);
			Item it = d().items.get(n.itemId);
			String head = n.type == N_RECOMMEND || n.type == N_COMMENT ? (it == null ? null : Data.thumbUrl(it.pic))
					: from == null ? null : Data.url(from.head);
			out.add(new SnapNotice().setNoticeId(type).setChannelType(1).setNoticeType(n.type)
					.setTitleContent(from == null ? "" : from.nick).setContent(n.text).setHeadUrl(head)
					.setAimId(n.type == N_FANS ? n.fromId : n.itemId).setRecommendTag(n.kind).setPubTime(Data.ago(n.time)));
			n.read = true;
		}
		return out;
	}

	public SnapMessageInterFace getNoticeByTypChanneleTwo(long userId, int type, int count, int page) {
		List<SnapMessage> out = new ArrayList<SnapMessage>();
		User me = d().users.get(userId);
		if (me != null && type == STRANGERS) {
			List<Letter> list = strangerLetters(me);
			Collections.reverse(list);
			for (Letter l : Data.page(list, count, page)) {
				out.add(message(l, OK));
				l.read = true;
			}
		}
		return new SnapMessageInterFace().setSnapMessages(out);
	}

	public SnapNoticeSetting getNoticeSettingS(long userId, String signature) {
		User u = auth(userId, signature);
		if (u == null) return new SnapNoticeSetting().setUserId(0);
		return new SnapNoticeSetting().setUserId(u.id).setAllowFans(u.allowFans).setAllowRecommend(u.allowRecommend)
				.setAllowComment(u.allowComment).setShowSysMessage(u.showSys).setShowFansMessage(u.showFans)
				.setShowRecommend(u.showRecommend).setShowComment(u.showComment);
	}

	public int noticeSettingS(SnapNoticeSetting s) {
		User u = auth(s.getUserId(), s.getSignature());
		if (u == null) return FAIL;
		u.allowFans = s.isAllowFans();
		u.allowRecommend = s.isAllowRecommend();
		u.allowComment = s.isAllowComment();
		u.showSys = s.isShowSysMessage();
		u.showFans = s.isShowFansMessage();
		u.showRecommend = s.isShowRecommend();
		u.showComment = s.isShowComment();
		return OK;
	}

	// ---------- 私信 ----------

	/** me 认识 p：关注了 p 或给 p 写过私信；否则 p 的私信算陌生人私信 */
	private boolean known(User me, long p) {
		if (me.follows.containsKey(p)) return true;
		for (Letter l : d().letters) {
			if (l.fromId == me.id && l.toId == p) return true;
		}
		return false;
	}

	/** 陌生人发给 me 的私信，按时间先后 */
	private List<Letter> strangerLetters(User me) {
		List<Letter> out = new ArrayList<Letter>();
		for (Letter l : d().letters) {
			if (l.toId == me.id && !l.hidden.contains(me.id) && !known(me, l.fromId)) out.add(l);
		}
		return out;
	}

	/** me 和 other 之间 me 还看得到的私信，按时间先后 */
	private List<Letter> conversation(long me, long other) {
		List<Letter> out = new ArrayList<Letter>();
		for (Letter l : d().letters) {
			if ((l.fromId == me && l.toId == other || l.fromId == other && l.toId == me) && !l.hidden.contains(me)) out.add(l);
		}
		return out;
	}

	private SnapMessage message(Letter l, int status) {
		User from = d().users.get(l.fromId);
		return new SnapMessage().setMessageId(l.id).setUserid(l.fromId).setToid(l.toId).setUsername(from.nick)
				.setHeadUrl(Data.url(from.head)).setContent(l.content).setPubTime(Data.ago(l.time)).setStatus(status);
	}

	public SnapMessage doSendSnapMessage(SnapMessage m) {
		User from = d().users.get(m.getUserid());
		User to = d().users.get(m.getToid());
		if (from == null || to == null || from == to || m.getContent() == null || m.getContent().isEmpty()) {
			return new SnapMessage().setStatus(from == null || to == null ? NO_USER : FAIL);
		}
		if (to.black.containsKey(from.id)) {
			return new SnapMessage().setStatus(BLACKLISTED);
		}
		if (from.black.containsKey(to.id) || to.forbidStrangers && !known(to, from.id)) {
			return new SnapMessage().setStatus(REFUSED);
		}
		Letter l = new Letter();
		l.id = d().newId();
		l.fromId = from.id;
		l.toId = to.id;
		l.content = m.getContent();
		l.time = Data.now();
		d().letters.add(l);
		if (to.xgToken != null) {
			String head = Data.url(from.head);
			d().pushes.add(new String[] { "text", to.xgToken, from.nick, l.content, "{\"type\":\"letter\",\"userId\":" + from.id
					+ ",\"headUrl\":\"" + (head == null ? "" : head.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"}" });
		}
		return message(l, OK);
	}

	/** 第 1 页是最新的 count 条，每页内按时间先后 */
	public SnapMessageInterFace getMessageInterFace(long userId, long otherUserId, int count, int page) {
		List<Letter> talk = conversation(userId, otherUserId);
		Collections.reverse(talk);
		List<Letter> part = Data.page(talk, count, page);
		Collections.reverse(part);
		List<SnapMessage> out = new ArrayList<SnapMessage>();
		for (Letter l : part) {
			out.add(message(l, OK));
		}
		return new SnapMessageInterFace().setSnapMessages(out);
	}

	public int updateReadStatus(long userId, String signature, long otherUserId) {
		if (auth(userId, signature) == null) return FAIL;
		for (Letter l : conversation(userId, otherUserId)) {
			if (l.toId == userId) l.read = true;
		}
		return OK;
	}

	/** flag false：删掉消息页的会话行；true：清空聊天内容。两者都只对自己隐藏这些私信 */
	public int clearMsg(long userId, String signature, long aimUserId, boolean flag) {
		if (auth(userId, signature) == null) return FAIL;
		for (Letter l : conversation(userId, aimUserId)) {
			l.hidden.add(userId);
		}
		return OK;
	}

	public int clearStrangerMsg(long userId, String signature) {
		User u = auth(userId, signature);
		if (u == null) return FAIL;
		for (Letter l : strangerLetters(u)) {
			l.hidden.add(userId);
		}
		return OK;
	}

	public int setMsgTopSet(long userId, String signature, long otherUserId, boolean top) {
		User u = auth(userId, signature);
		if (u == null) return FAIL;
		if (top) u.top.add(otherUserId);
		else u.top.remove(otherUserId);
		return OK;
	}

	public int setMsgStrangerSetting(long userId, String signature, boolean forbid) {
		User u = auth(userId, signature);
		if (u == null) return FAIL;
		u.forbidStrangers = forbid;
		return OK;
	}

	public int addMsgBlackUser(long userId, String signature, long blackUserId) {
		User u = auth(userId, signature);
		if (u == null || !d().users.containsKey(blackUserId) || blackUserId == userId) return FAIL;
		if (!u.black.containsKey(blackUserId)) u.black.put(blackUserId, Data.now());
		return OK;
	}

	public int delMsgBlackUser(long userId, String signature, long blackUserId) {
		User u = auth(userId, signature);
		if (u == null) return FAIL;
		u.black.remove(blackUserId);
		return OK;
	}

	public List<SmallSnapUser> getMsgBlackUserList(long userId, String signature) {
		User u = auth(userId, signature);
		return u == null ? new ArrayList<SmallSnapUser>() : rows(userId, entries(u.black), 0, 1);
	}
}
