// 后台服务替身的内存数据：用户、图片、标签、分类、通知、私信，启动时从 snap-data.txt（运营数据）装入。
package com.quabetec.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * 服务端的全部状态。字段公开，测试和启动驱动可直接读写（读写时请持有 SnapServer.LOCK）。
 */
public class Data {
	public static final String BASE = "http://127.0.0.1:" + SnapServer.HTTP_PORT;
	/** 默认封面：文件名短（/bg），客户端据此认为是默认封面 */
	public static final String DEFAULT_COVER = "bg.png";

	public static class User {
		public long id;
		public String nick, loginId, password, signature, head, cover = DEFAULT_COVER, sign, mail, phone;
		public int identityType, score, oauthType;
		public String openId, deviceId, xgToken;
		public long lastPub;
		/** 通知设置：allow* 为站内消息，show* 为推送 */
		public boolean allowFans = true, allowRecommend = true, allowComment = true,
				showSys = true, showFans = true, showRecommend = true, showComment = true;
		public boolean forbidStrangers;
		public final Map<Long, Long> follows = new LinkedHashMap<Long, Long>(); // 关注的人 -> 时间
		public final Map<Long, Long> labels = new LinkedHashMap<Long, Long>(); // 关注的标签 -> 时间
		public final Map<Long, Long> black = new LinkedHashMap<Long, Long>(); // 黑名单 -> 时间
		public final Set<Long> top = new HashSet<Long>(); // 置顶的会话
		public String smsCode, resetToken;
		public long smsTime;
		public boolean resetVerified;
	}

	public static class Item {
		public long id, userId, time;
		public String title, pic, place;
		public int width, height;
		public boolean locked;
		public final List<Long> types = new ArrayList<Long>();
		public final List<long[]> labels = new ArrayList<long[]>(); // {labelId, layout, x bits, y bits}
		public final Map<Long, long[]> recommends = new LinkedHashMap<Long, long[]>(); // userId -> {kind, time}
		public final List<Comment> comments = new ArrayList<Comment>();
	}

	public static class Comment {
		public long id, itemId, userId, toId, time;
		public String content, pic;
	}

	public static class Label {
		public long id;
		public int type; // 1 品牌 2 地点 3 自定义
		public boolean official;
		public String name, logo, background, intro;
	}

	public static class Type {
		public long id, parent;
		public int channel;
		public String className, name, pic, web;
	}

	public static class Notice {
		public long id, toId, fromId, itemId, time;
		public int type, kind; // type 1 系统 2 关注 3 推荐 4 评论 5 @；kind 推荐种类 1..4
		public String text;
		public boolean read;
	}

	public static class Letter {
		public long id, fromId, toId, time;
		public String content;
		public boolean read;
		public final Set<Long> hidden = new HashSet<Long>(); // 已删除这条私信的一方
	}

	/** 消息页固定的分类行 */
	public static class Channel {
		public int noticeId, channelType;
		public String name, pic;
	}

	/** 发出的短信（没有短信网关，只记在这里） */
	public static class Sms {
		public String phone, loginId, code;
		public long userId, time;
	}

	public final Map<Long, User> users = new LinkedHashMap<Long, User>();
	public final Map<Long, Item> items = new LinkedHashMap<Long, Item>();
	public final Map<Long, Label> labels = new LinkedHashMap<Long, Label>();
	public final Map<Long, Type> types = new LinkedHashMap<Long, Type>();
	public final List<Notice> notices = new ArrayList<Notice>();
	public final List<Letter> letters = new ArrayList<Letter>();
	public final List<Channel> channels = new ArrayList<Channel>();
	public final List<Sms> outbox = new ArrayList<Sms>();
	/** 举报：{userId, itemId, reasonType}，reasons 同序 */
	public final List<long[]> reports = new ArrayList<long[]>();
	public final List<String> reasons = new ArrayList<String>();
	/** 首次运行的下载上报：{deviceId, channel} */
	public final List<String[]> downloads = new ArrayList<String[]>();
	/** 上传的图片：文件名 -> 字节（种子图片在类路径 pic/ 下） */
	public final Map<String, byte[]> pics = new HashMap<String, byte[]>();
	/** 外部主机的文件：主机+路径 -> 字节，先于类路径 www/ 下的同名文件给出（wwwBytes） */
	public final Map<String, byte[]> www = new HashMap<String, byte[]>();
	/** 待发的推送：{"text"|"notice", token, title, content, customContent}，调用结束后送出 */
	public final List<String[]> pushes = new ArrayList<String[]>();

	public String welcome;
	public int guideX, guideY;
	public String guideBg, guideLogo;
	public int versionCode;
	public String versionName, apkUrl, versionText;
	private long nextId = 1000;
	private final SecureRandom random = new SecureRandom();

	public long newId() {
		return ++nextId;
	}

	/** 不带昵称注册时起的名字（"用户" + 新用户的编号） */
	public String defaultNick() {
		return "用户" + (nextId + 1);
	}

	public String random(int digits) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	public String newSignature() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	/** 当前时间。在 Robolectric 里跑时这是它的假时钟（测试可以拨快） */
	public static long now() {
		return System.currentTimeMillis();
	}

	/** time 之后还没过 span 毫秒（time 为 0 表示从未发生；时钟被拨回时算已过） */
	public static boolean within(long time, long span) {
		long d = now() - time;
		return time != 0 && d >= 0 && d < span;
	}

	// ---------- 测试侧查询 ----------

	public User user(long id) {
		return users.get(id);
	}

	public User userByLogin(String loginId) {
		for (User u : users.values()) {
			if (loginId != null && loginId.equals(u.loginId)) return u;
		}
		return null;
	}

	public User userByNick(String nick) {
		for (User u : users.values()) {
			if (nick != null && nick.equals(u.nick)) return u;
		}
		return null;
	}

	public Item item(long id) {
		return items.get(id);
	}

	public Label label(long id) {
		return labels.get(id);
	}

	/** 最近发给该登录账号的验证码，没有则 null */
	public String lastSmsCode(String loginId) {
		for (int i = outbox.size() - 1; i >= 0; i--) {
			if (outbox.get(i).loginId.equals(loginId)) return outbox.get(i).code;
		}
		return null;
	}

	// ---------- 工具 ----------

	public static String url(String pic) {
		return pic == null ? null : BASE + "/pic/" + pic;
	}

	public static String thumbUrl(String pic) {
		return pic == null ? null : BASE + "/pic/t/" + pic;
	}

	/** 和客户端 Tool.getMD5 一样的十六进制 MD5 */
	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 显示用的时间：刚刚 / N分钟前 / N小时前 / N天前 / 日期 */
	public static String ago(long time) {
		long m = (now() - time) / 60000;
		if (m < 1) return "刚刚";
		if (m < 60) return m + "分钟前";
		if (m < 24 * 60) return m / 60 + "小时前";
		if (m < 30 * 24 * 60) return m / 60 / 24 + "天前";
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	public static <T> List<T> page(List<T> all, int count, int page) {
		if (count <= 0) return all;
		int from = Math.max(page - 1, 0) * count;
		return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + count)));
	}

	/** 存一张上传的图片，返回文件名（带随机数，重置后也不会重用旧地址）；能解码时记下宽高 */
	public String storePic(byte[] bytes, String prefix, int[] size) {
		String ext = bytes.length > 1 && (bytes[0] & 0xff) == 0x89 ? ".png" : bytes.length > 1 && (bytes[0] & 0xff) == 'G' ? ".gif" : ".jpg";
		String name = prefix + "_" + newId() + "_" + random(6) + ext;
		pics.put(name, bytes);
		if (size != null) {
			int[] wh = size(bytes);
			size[0] = wh[0];
			size[1] = wh[1];
		}
		return name;
	}

	/** 图片宽高；解不开时按正方形 */
	public static int[] size(byte[] bytes) {
		try {
			java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			if (img != null) return new int[] { img.getWidth(), img.getHeight() };
		} catch (Exception e) {
			// 按正方形
		}
		return new int[] { 640, 640 };
	}

	public static byte[] resource(String path) {
		try (InputStream in = Data.class.getClassLoader().getResourceAsStream(path)) {
			return in == null ? null : in.readAllBytes();
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] picBytes(String name) {
		byte[] b = pics.get(name);
		return b != null ? b : resource("pic/" + name);
	}

	/** 外部主机的文件（主机+路径）：先看 www 里给的，再看类路径 www/ 下的 */
	public byte[] wwwBytes(String hostPath) {
		byte[] b = www.get(hostPath);
		return b != null ? b : resource("www/" + hostPath);
	}

	// ---------- 运营数据文件 ----------

	/** 从类路径上的 snap-data.txt 装入一份新数据 */
	public static Data load() {
		Data d = new Data();
		long start = now();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				Data.class.getClassLoader().getResourceAsStream("snap-data.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#")) continue;
				d.parse(line.split("\\|", -1), start);
			}
		} catch (Exception e) {
			throw new IllegalStateException("snap-data.txt: " + e, e);
		}
		return d;
	}

	private static String opt(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	private void parse(String[] f, long start) {
		switch (f[0]) {
		case "version":
			versionCode = Integer.parseInt(f[1]);
			versionName = f[2];
			apkUrl = f[3];
			versionText = f[4];
			break;
		case "guide":
			guideX = Integer.parseInt(f[1]);
			guideY = Integer.parseInt(f[2]);
			guideBg = f[3];
			guideLogo = f[4];
			break;
		case "welcome":
			welcome = f[1];
			break;
		case "channel": {
			Channel c = new Channel();
			c.noticeId = Integer.parseInt(f[1]);
			c.channelType = Integer.parseInt(f[2]);
			c.name = f[3];
			c.pic = opt(f[4]);
			channels.add(c);
			break;
		}
		case "type": {
			Type t = new Type();
			t.id = Long.parseLong(f[1]);
			t.parent = Long.parseLong(f[2]);
			t.channel = Integer.parseInt(f[3]);
			t.className = f[4];
			t.name = f[5];
			t.pic = opt(f[6]);
			types.put(t.id, t);
			break;
		}
		case "web":
			types.get(Long.parseLong(f[1])).web = f[2];
			break;
		case "label": {
			Label l = new Label();
			l.id = Long.parseLong(f[1]);
			l.type = Integer.parseInt(f[2]);
			l.official = "1".equals(f[3]);
			l.name = f[4];
			l.logo = opt(f[5]);
			l.background = opt(f[6]);
			l.intro = f[7];
			labels.put(l.id, l);
			break;
		}
		case "user": {
			User u = new User();
			u.id = Long.parseLong(f[1]);
			u.nick = f[2];
			u.loginId = opt(f[3]);
			u.password = f[4].isEmpty() ? null : md5(f[4]);
			u.head = opt(f[5]);
			if (opt(f[6]) != null) u.cover = f[6];
			u.sign = f[7];
			u.identityType = Integer.parseInt(f[8]);
			u.phone = opt(f[9]);
			u.mail = opt(f[10]);
			u.signature = newSignature();
			users.put(u.id, u);
			break;
		}
		case "follow":
			users.get(Long.parseLong(f[1])).follows.put(Long.parseLong(f[2]), start);
			break;
		case "followlabel":
			users.get(Long.parseLong(f[1])).labels.put(Long.parseLong(f[2]), start);
			break;
		case "item": {
			Item it = new Item();
			it.id = Long.parseLong(f[1]);
			it.userId = Long.parseLong(f[2]);
			it.time = start - Long.parseLong(f[3]) * 60000;
			it.pic = f[4];
			int[] wh = size(resource("pic/" + it.pic));
			it.width = wh[0];
			it.height = wh[1];
			it.title = f[5];
			for (String t : f[6].split(",")) {
				if (!t.isEmpty()) it.types.add(Long.parseLong(t));
			}
			for (String l : f[7].split(";")) {
				if (l.isEmpty()) continue;
				String[] p = l.split(":");
				long id = Long.parseLong(p[0]);
				it.labels.add(new long[] { id, Long.parseLong(p[3]), Double.doubleToLongBits(Double.parseDouble(p[1])),
						Double.doubleToLongBits(Double.parseDouble(p[2])) });
				if (labels.get(id).type == 2 && it.place == null) it.place = labels.get(id).name;
			}
			it.locked = "1".equals(f[8]);
			items.put(it.id, it);
			users.get(it.userId).score += it.types.isEmpty() ? 5 : 10;
			break;
		}
		case "comment": {
			Item it = items.get(Long.parseLong(f[1]));
			Comment c = new Comment();
			c.id = newId();
			c.itemId = it.id;
			c.userId = Long.parseLong(f[2]);
			c.time = start - Long.parseLong(f[3]) * 60000;
			c.content = f[4];
			it.comments.add(c);
			users.get(c.userId).score += 2;
			break;
		}
		case "recommend":
			items.get(Long.parseLong(f[1])).recommends.put(Long.parseLong(f[2]), new long[] { Integer.parseInt(f[3]), start });
			break;
		default:
			throw new IllegalArgumentException("unknown line: " + String.join("|", f));
		}
	}
}
