// 后台服务替身（拿不到真正的后台）：在 127.0.0.1:9190 提供 SnapService（Thrift，TBinaryProtocol，不分帧），
// 在 127.0.0.1:9191 提供 HTTP（它存的图片、/web/<typeId>、/update/version.json，以及经 JVM 代理来的固定外部主机的文件）。
package com.quabetec.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

import com.quabetec.service.SnapService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.android.tpush.XGPushManager;

/**
 * 进程内启动（start/stop，测试和启动驱动用），也可单独运行（main）。数据只在内存里，start 时从 snap-data.txt 装入。
 */
public class SnapServer {
	public static final String HOST = "127.0.0.1";
	public static final int THRIFT_PORT = Integer.getInteger("snap.thrift.port", 9190),
			HTTP_PORT = Integer.getInteger("snap.http.port", 9191);
	/** 所有调用和测试侧读写数据时持有的锁 */
	public static final Object LOCK = new Object();

	private static Data data;
	private static TServer thrift;
	private static HttpServer http;
	private static final Map<String, byte[]> thumbs = new HashMap<String, byte[]>();

	/** 启动两个服务并装入一份新数据；已在运行时什么也不做 */
	public static synchronized void start() {
		if (thrift != null) return;
		System.setProperty("java.awt.headless", "true");
		reset();
		try {
			http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
			http.createContext("/", SnapServer::serve);
			http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "snap-http")));
			http.start();
			TServerSocket socket = new TServerSocket(new InetSocketAddress(HOST, THRIFT_PORT));
			SnapService.Iface iface = (SnapService.Iface) Proxy.newProxyInstance(SnapServer.class.getClassLoader(),
					new Class<?>[] { SnapService.Iface.class }, new Serialized(new SnapHandler()));
			thrift = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(new SnapService.Processor<SnapService.Iface>(iface))
					.protocolFactory(new TBinaryProtocol.Factory()).minWorkerThreads(2));
			final TServer t = thrift;
			daemon(t::serve, "snap-thrift").start();
			while (!t.isServing()) {
				Thread.sleep(10);
			}
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("SnapServer: " + e, e);
		}
	}

	public static synchronized void stop() {
		if (thrift != null) thrift.stop();
		if (http != null) http.stop(0);
		thrift = null;
		http = null;
	}

	/** 丢掉内存里的全部数据，重新从 snap-data.txt 装入（服务继续运行） */
	public static void reset() {
		synchronized (LOCK) {
			data = Data.load();
			thumbs.clear();
		}
	}

	/** 当前数据（测试侧：短信发件箱 outbox / lastSmsCode、用户、单品、举报等） */
	public static Data data() {
		return data;
	}

	/** 设置最新版本（/update/version.json） */
	public static void setVersion(int versionCode, String versionName) {
		synchronized (LOCK) {
			data.versionCode = versionCode;
			data.versionName = versionName;
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("SnapServer: thrift " + HOST + ":" + THRIFT_PORT + ", http " + HOST + ":" + HTTP_PORT);
		Thread.currentThread().join();
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	/** 一次只处理一个调用；调用结束、放开锁以后再把积下的推送交给信鸽替身 */
	private static class Serialized implements InvocationHandler {
		private final SnapHandler handler;

		Serialized(SnapHandler handler) {
			this.handler = handler;
		}

		public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
			Object result;
			List<String[]> pushes;
			synchronized (LOCK) {
				try {
					result = m.invoke(handler, args);
				} catch (InvocationTargetException e) {
					e.getCause().printStackTrace();
					throw e.getCause();
				} finally {
					pushes = new ArrayList<String[]>(data.pushes);
					data.pushes.clear();
				}
			}
			for (String[] p : pushes) {
				try {
					if ("text".equals(p[0])) XGPushManager.pushTextMessage(p[1], p[2], p[3], p[4]);
					else XGPushManager.pushNotification(p[1], p[2], p[3], p[4]);
				} catch (Throwable e) {
					System.err.println("SnapServer push failed: " + e);
				}
			}
			return result;
		}
	}

	// ---------- HTTP ----------

	private static void serve(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			String path = uri.getPath();
			byte[] body = null;
			String type = null;
			if (host != null && !host.equals(HOST) && !host.equals("localhost")) {
				synchronized (LOCK) {
					body = data.wwwBytes(host + path); // 代理来的外部主机
				}
			} else if (path.startsWith("/pic/t/")) {
				body = thumb(path.substring(7));
			} else if (path.startsWith("/pic/")) {
				synchronized (LOCK) {
					body = data.picBytes(path.substring(5));
				}
			} else if (path.startsWith("/web/")) {
				body = web(path.substring(5));
				type = "text/html; charset=utf-8";
			} else if (path.equals("/update/version.json")) {
				synchronized (LOCK) {
					body = ("{\"versionCode\":" + data.versionCode + ",\"versionName\":\"" + data.versionName + "\",\"apkUrl\":\""
							+ data.apkUrl + "\",\"description\":\"" + data.versionText + "\"}").getBytes(StandardCharsets.UTF_8);
				}
				type = "application/json; charset=utf-8";
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type != null ? type : contentType(path));
			if ("HEAD".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(200, -1);
				return;
			}
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} finally {
			ex.close();
		}
	}

	private static String contentType(String path) {
		String p = path.toLowerCase();
		return p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg"
				: p.endsWith(".gif") ? "image/gif" : p.endsWith(".json") || p.endsWith(".txt") ? "text/plain; charset=utf-8"
				: p.endsWith(".html") ? "text/html; charset=utf-8" : p.endsWith(".zip") ? "application/zip" : "application/octet-stream";
	}

	/** 频道 3 分类的网页 */
	private static byte[] web(String typeId) {
		synchronized (LOCK) {
			try {
				Data.Type t = data.types.get(Long.parseLong(typeId));
				if (t == null || t.web == null) return null;
				return ("<html><head><meta charset=\"utf-8\"><title>" + t.name + "</title></head><body><h3>" + t.name + "</h3><p>"
						+ t.web + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	/** 缩略图：长边缩到 240 像素以内；解不开的图片原样给出 */
	private static byte[] thumb(String name) {
		byte[] src;
		synchronized (LOCK) {
			if (thumbs.containsKey(name)) return thumbs.get(name);
			src = data.picBytes(name);
		}
		if (src == null) return null;
		byte[] out = src;
		try {
			java.awt.image.BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(src));
			if (img != null && Math.max(img.getWidth(), img.getHeight()) > 240) {
				double k = 240.0 / Math.max(img.getWidth(), img.getHeight());
				int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
				java.awt.image.BufferedImage small = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics2D g = small.createGraphics();
				g.drawImage(img.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
				g.dispose();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ImageIO.write(small, name.endsWith(".png") ? "png" : "jpg", bos);
				out = bos.toByteArray();
			}
		} catch (Exception e) {
			out = src;
		}
		synchronized (LOCK) {
			thumbs.put(name, out);
		}
		return out;
	}
}
