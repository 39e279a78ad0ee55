package ecare.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 后台的替身：在 127.0.0.1:18080 上回答应用调用的 service/… 接口。
 * 状态只在进程内存里；参考数据读自 stubs/server/data.json。
 * 每个回复都是 {"errorCode":0,"errorMessage":"","result":…}。
 */
public class EcareServer {

	public static final int PORT = 18080;

	/** 路由处理：返回 result（JSONObject、JSONArray、字符串、数字或 null），或 Raw 原样回复 */
	public interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** 业务错误：errorCode ≠ 0，errorMessage 为中文说明 */
	public static class Fail extends RuntimeException {
		public final int code;

		public Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** 不套信封的回复（文件、页面、上传接口的纯文本） */
	public static class Raw {
		public final byte[] data;
		public final String type;

		public Raw(byte[] data, String type) {
			this.data = data;
			this.type = type;
		}
	}

	private static class Route {
		String[] segs;
		Handler handler;
	}

	private final int port;
	private HttpServer http;
	private ExecutorService pool;
	private final List<Route> routes = new ArrayList<Route>();
	private final Random random = new Random();

	/** 参考数据 */
	final JSONObject data;

	// 进程内状态
	final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	/** 手机号 → 发过的验证码，最后一个有效 */
	final Map<String, List<String>> smsCodes = new HashMap<String, List<String>>();
	/** 手机号 → 已通过短信验证，可改密码 */
	final Map<String, Boolean> smsVerified = new HashMap<String, Boolean>();
	/** 上传的文件：路径 → 内容 */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, JSONObject> archives = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> coupons = new LinkedHashMap<String, JSONObject>();
	final List<JSONObject> integrals = new ArrayList<JSONObject>();
	final List<JSONObject> cashflows = new ArrayList<JSONObject>();
	final Map<String, JSONObject> withdrawals = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> banks = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> auths = new LinkedHashMap<String, JSONObject>();
	final List<JSONObject> rewards = new ArrayList<JSONObject>();
	final List<JSONObject> feedback = new ArrayList<JSONObject>();
	final List<JSONObject> evaluations = new ArrayList<JSONObject>();
	final List<JSONObject> recommends = new ArrayList<JSONObject>();
	final List<JSONObject> chatApplies = new ArrayList<JSONObject>();
	final Map<String, String> chatTokens = new HashMap<String, String>();
	private final Map<String, Integer> counters = new HashMap<String, Integer>();
	/** 护工端替身暂不响应新订单 */
	boolean holdAnswers;

	public EcareServer() {
		this(PORT);
	}

	public EcareServer(int port) {
		this.port = port;
		this.data = loadData();
		AccountRoutes.register(this);
		UploadRoutes.register(this);
		ArchiveRoutes.register(this);
		BasicRoutes.register(this);
		OrderRoutes.register(this);
		WalletRoutes.register(this);
		RewardRoutes.register(this);
		ChatRoutes.register(this);
	}

	/** 参考数据文件：系统属性 ecare.data，否则 stubs/server/data.json */
	private static JSONObject loadData() {
		String name = System.getProperty("ecare.data", "stubs/server/data.json");
		File f = new File(name);
		if (!f.isAbsolute() && !f.exists()) {
			f = new File(System.getProperty("user.dir"), name);
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("读不到参考数据 " + f.getAbsolutePath(), e);
		}
	}

	public synchronized void start() throws IOException {
		if (http != null) {
			return;
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ecare-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::serve);
		http.start();
		System.out.println("[server] 已启动 " + baseUrl());
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
			http = null;
			System.out.println("[server] 已停止");
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port + "/";
	}

	public static void main(String[] args) throws Exception {
		EcareServer server = new EcareServer();
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		Thread.currentThread().join();
	}

	// ---- 路由 ----

	/** 登记一条路由；pattern 里的 {} 匹配一个路径段 */
	void route(String pattern, Handler handler) {
		Route r = new Route();
		r.segs = pattern.split("/");
		r.handler = handler;
		routes.add(r);
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			// 原样的请求路径：应用有的地址写成 "//service/…"，URI 会把它当成主机名
			String path = ex.getRequestURI().toString();
			int cut = path.indexOf('?');
			if (cut >= 0) {
				path = path.substring(0, cut);
			}
			path = java.net.URLDecoder.decode(path.replace("+", "%2B"), "UTF-8").replaceAll("/+", "/");
			while (path.startsWith("/")) {
				path = path.substring(1);
			}
			Object out;
			Req req = null;
			try {
				Route route = null;
				String[] segs = path.split("/");
				List<String> params = new ArrayList<String>();
				// 多条匹配时取通配段最少的那条（service/user/edit 先于 service/user/{}）
				int best = Integer.MAX_VALUE;
				for (Route r : routes) {
					List<String> p = new ArrayList<String>();
					if (matches(r.segs, segs, p) && p.size() < best) {
						route = r;
						best = p.size();
						params = p;
					}
				}
				req = new Req(ex, path);
				if (route == null) {
					Raw file = file(path);
					if (file == null) {
						send(ex, 404, envelope(404, "接口不存在：" + path, null), "application/json;charset=UTF-8");
						return;
					}
					out = file;
				} else {
					req.params.addAll(params);
					synchronized (this) {
						out = envelope(0, "", route.handler.handle(req));
					}
				}
			} catch (Fail f) {
				out = envelope(f.code, f.getMessage(), null);
			} catch (Exception e) {
				e.printStackTrace();
				out = envelope(500, "服务器内部错误", null);
			}
			System.out.println("[server] " + ex.getRequestMethod() + " /" + path + " → "
					+ (out instanceof Raw ? ((Raw) out).type : abbreviate(out.toString())));
			if (out instanceof Raw) {
				send(ex, 200, ((Raw) out).data, ((Raw) out).type);
			} else {
				send(ex, 200, out.toString(), "application/json;charset=UTF-8");
			}
		} finally {
			ex.close();
		}
	}

	private static String abbreviate(String s) {
		return s.length() > 300 ? s.substring(0, 300) + "…" : s;
	}

	private static boolean matches(String[] pattern, String[] segs, List<String> params) {
		if (pattern.length != segs.length) {
			return false;
		}
		for (int i = 0; i < pattern.length; i++) {
			if (pattern[i].equals("{}")) {
				params.add(segs[i]);
			} else if (!pattern[i].equals(segs[i])) {
				return false;
			}
		}
		return true;
	}

	private static Object envelope(int code, String message, Object result) {
		if (result instanceof Raw) {
			return result;
		}
		JSONObject o = new JSONObject();
		try {
			o.put("errorCode", code);
			o.put("errorMessage", message);
			o.put("result", result == null ? JSONObject.NULL : result);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private static void send(HttpExchange ex, int status, Object body, String type) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(bytes);
			os.close();
		}
	}

	/** 上传的文件和生成的图片、页面 */
	private synchronized Raw file(String path) {
		byte[] b = files.get(path);
		if (b == null) {
			b = UploadRoutes.generated(this, path);
		}
		if (b == null) {
			return null;
		}
		String type = "application/octet-stream";
		String lower = path.toLowerCase();
		if (lower.endsWith(".html")) {
			type = "text/html;charset=UTF-8";
		} else if (lower.endsWith(".png") || UploadRoutes.isPng(b)) {
			type = "image/png";
		} else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			type = "image/jpeg";
		}
		return new Raw(b, type);
	}

	// ---- 共用的小工具 ----

	static Fail fail(String message) {
		return new Fail(1, message);
	}

	synchronized int nextId(String kind, int first) {
		Integer n = counters.get(kind);
		int v = n == null ? first : n + 1;
		counters.put(kind, v);
		return v;
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** 带毫秒的时间，应用按 yyyy-MM-dd HH:mm:ss.SSS 解析的字段用它 */
	static String nowMillis() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
	}

	static String today() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
	}

	JSONObject user(String userId) {
		JSONObject u = userId == null ? null : users.get(userId);
		if (u == null) {
			throw fail("用户不存在");
		}
		return u;
	}

	JSONObject userByAccount(String account) {
		if (account == null) {
			return null;
		}
		for (JSONObject u : users.values()) {
			if (account.equals(u.optString("userAccount"))) {
				return u;
			}
		}
		return null;
	}

	/** 分页：pageNo 从 1 起 */
	static JSONArray page(List<JSONObject> all, int pageNo, int pageSize) {
		JSONArray a = new JSONArray();
		if (pageNo < 1) {
			pageNo = 1;
		}
		if (pageSize < 1) {
			pageSize = all.size();
		}
		int from = (pageNo - 1) * pageSize;
		for (int i = from; i < all.size() && i < from + pageSize; i++) {
			a.put(all.get(i));
		}
		return a;
	}

	static JSONArray array(List<JSONObject> list) {
		JSONArray a = new JSONArray();
		for (JSONObject o : list) {
			a.put(o);
		}
		return a;
	}

	static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i + 1 < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	static void set(JSONObject o, String key, Object value) {
		try {
			o.put(key, value == null ? JSONObject.NULL : value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 短信网关替身：生成验证码，打印在控制台 */
	synchronized String makeSmsCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		List<String> list = smsCodes.get(phone);
		if (list == null) {
			list = new ArrayList<String>();
			smsCodes.put(phone, list);
		}
		list.add(code);
		System.out.println("[短信] " + phone + " 的验证码：" + code);
		return code;
	}

	/** 核对并用掉验证码：错的、被新码替换的或用过的都不通过 */
	synchronized void checkSmsCode(String phone, String code) {
		List<String> list = smsCodes.get(phone);
		if (list == null || list.isEmpty()) {
			throw new Fail(2, "请先获取验证码");
		}
		String current = list.get(list.size() - 1);
		if (current != null && current.equals(code)) {
			list.set(list.size() - 1, null);
			return;
		}
		if (code != null && (list.contains(code) || current == null)) {
			throw new Fail(3, "验证码已失效，请重新获取");
		}
		throw new Fail(2, "验证码错误");
	}

	// ---- 给测试用的 Java 方法（外部系统的动作）----

	/** 最近发给这个手机号、还没用过的验证码；没有则为 null */
	public synchronized String smsCode(String phone) {
		List<String> list = smsCodes.get(phone);
		return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** 直接开一个账号（等于走完注册），返回 userId */
	public synchronized String addUser(String phone, String password) {
		if (userByAccount(phone) != null) {
			throw fail("该手机号码已注册");
		}
		return AccountRoutes.create(this, phone, password, "310100").optString("userId");
	}

	/** 这个手机号的 userId，没有则为 null */
	public synchronized String userId(String phone) {
		JSONObject u = userByAccount(phone);
		return u == null ? null : u.optString("userId");
	}

	/** 某个用户的资料副本（测试查看用） */
	public synchronized JSONObject userInfo(String userId) {
		return copy(user(userId));
	}

	/** 通过分享链接的网页注册（带邀请码），邀请人得注册奖励；返回新 userId */
	public synchronized String registerInvited(String phone, String password, String recommendCode) {
		JSONObject inviter = RewardRoutes.byCode(this, recommendCode);
		if (inviter == null) {
			throw fail("邀请码不存在");
		}
		String id = addUser(phone, password);
		JSONObject u = users.get(id);
		set(u, "recommender", inviter.optString("userId"));
		RewardRoutes.registerReward(this, inviter, u);
		return id;
	}

	/** 用户最近一个订单的 orderId，没有则为 null */
	public synchronized String latestOrderId(String userId) {
		String found = null;
		for (JSONObject o : orders.values()) {
			if (o.optString("userId").equals(userId)) {
				found = o.optString("orderId");
			}
		}
		return found;
	}

	/** 订单副本（测试查看用） */
	public synchronized JSONObject orderInfo(String orderId) {
		return OrderRoutes.view(OrderRoutes.order(this, orderId));
	}

	public synchronized int orderStatus(String orderId) {
		return OrderRoutes.order(this, orderId).optInt("orderStatus");
	}

	/** 护工端暂不响应（true）：之后的新订单先没有人响应，直到 workersAnswer */
	public synchronized void holdWorkerAnswers(boolean hold) {
		holdAnswers = hold;
	}

	/** 服务该项目的护工现在响应这个订单（订单须还在等选人） */
	public synchronized void workersAnswer(String orderId) {
		JSONObject o = OrderRoutes.order(this, orderId);
		OrderRoutes.state(o, 0);
		if (o.optJSONArray("offers").length() == 0) {
			OrderRoutes.workersAnswer(this, o);
		}
	}

	/** 支付平台的到账通知：待支付 → 待服务 */
	public synchronized void paymentNotice(String orderId) {
		JSONObject o = OrderRoutes.order(this, orderId);
		OrderRoutes.state(o, 1);
		set(o, "orderStatus", 2);
		set(o, "payDate", now());
	}

	/** 护工开始服务：待服务 → 服务中 */
	public synchronized void workerStartsService(String orderId) {
		JSONObject o = OrderRoutes.order(this, orderId);
		OrderRoutes.state(o, 2);
		set(o, "orderStatus", 3);
	}

	/** 护工取消订单：待服务 → 服务人员取消订单，实付金额退回余额 */
	public synchronized void workerCancels(String orderId) {
		JSONObject o = OrderRoutes.order(this, orderId);
		OrderRoutes.state(o, 2);
		set(o, "orderStatus", -2);
		WalletRoutes.cash(this, user(o.optString("userId")), o.optInt("actuallyPayMoney"), 3, "服务人员取消订单退款");
	}

	/** 客服同意退款：退款中 → 退款成功，退款金额进余额 */
	public synchronized void approveRefund(String orderId) {
		JSONObject o = OrderRoutes.order(this, orderId);
		OrderRoutes.state(o, -3);
		set(o, "orderStatus", -5);
		set(o, "refundDate", now());
		WalletRoutes.cash(this, user(o.optString("userId")), o.optInt("refundMoney"), 3, "订单退款");
	}

	/** 客服拒绝退款：退款中 → 拒绝退款 */
	public synchronized void rejectRefund(String orderId) {
		JSONObject o = OrderRoutes.order(this, orderId);
		OrderRoutes.state(o, -3);
		set(o, "orderStatus", -4);
	}

	/** 审核通过实名认证，有效期一年 */
	public synchronized void approveAuth(String userId) {
		JSONObject a = auths.get(userId);
		if (a == null || !"0".equals(a.optString("auditStatus"))) {
			throw fail("没有待审核的认证");
		}
		set(a, "auditStatus", "1");
		set(a, "expirationTime", java.time.LocalDate.now().plusYears(1).toString());
		JSONObject u = user(userId);
		set(u, "realName", a.optString("realName"));
	}

	/** 驳回实名认证 */
	public synchronized void rejectAuth(String userId, String reason) {
		JSONObject a = auths.get(userId);
		if (a == null || !"0".equals(a.optString("auditStatus"))) {
			throw fail("没有待审核的认证");
		}
		set(a, "auditStatus", "2");
		set(a, "rejectReason", reason);
	}

	/** 这个用户的提现申请编号，最近的在前 */
	public synchronized List<String> withdrawalIds(String userId) {
		List<String> ids = new ArrayList<String>();
		for (JSONObject w : withdrawals.values()) {
			if (w.optString("userId").equals(userId)) {
				ids.add(0, w.optString("withdrawalsId"));
			}
		}
		return ids;
	}

	/** 提现审核通过 */
	public synchronized void approveWithdrawal(String withdrawalsId) {
		JSONObject w = withdrawals.get(withdrawalsId);
		if (w == null || !"0".equals(w.optString("auditStatus"))) {
			throw fail("没有待审核的提现");
		}
		set(w, "auditStatus", "1");
	}

	/** 提现被驳回，金额退回余额 */
	public synchronized void rejectWithdrawal(String withdrawalsId, String reason) {
		JSONObject w = withdrawals.get(withdrawalsId);
		if (w == null || !"0".equals(w.optString("auditStatus"))) {
			throw fail("没有待审核的提现");
		}
		set(w, "auditStatus", "2");
		set(w, "rejectReason", reason);
		WalletRoutes.cash(this, user(w.optString("userId")), Integer.parseInt(w.optString("money")), 3, "提现驳回退回");
	}

	/** 给用户余额记一笔收入（例如订单收入），sourceType 见 WalletRoutes */
	public synchronized void credit(String userId, int cents, int sourceType, String remark) {
		WalletRoutes.cash(this, user(userId), cents, sourceType, remark);
	}

	/** 加入聊天室的申请（副本） */
	public synchronized List<JSONObject> chatApplications() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : chatApplies) {
			list.add(copy(a));
		}
		return list;
	}

	/**
	 * 聊天室那边答复一个申请：记下状态码，返回要推给申请人的推送内容（友盟消息体，extra 里有
	 * statusCode 和 chatroomId），由测试交给推送替身送达。
	 */
	public synchronized String answerChat(String chatroomId, String fromUserId, String statusCode) {
		for (JSONObject a : chatApplies) {
			if (a.optString("chatroomId").equals(chatroomId) && a.optString("fromUserId").equals(fromUserId)) {
				set(a, "statusCode", statusCode);
				JSONObject body = obj("display_type", "custom", "body",
						obj("title", "聊天室申请", "text", "您的申请有了答复", "custom", statusCode), "extra",
						obj("statusCode", statusCode, "chatroomId", chatroomId));
				return body.toString();
			}
		}
		throw fail("没有这个申请");
	}

	/** 上传后保存的文件内容；没有则为 null。url 可以是完整地址或路径 */
	public synchronized byte[] uploaded(String url) {
		String path = url.startsWith(baseUrl()) ? url.substring(baseUrl().length()) : url;
		return files.get(path);
	}

	/** 后台改护工资料的一项（value 为 null 时删去这一项），返回原来的值，好改回去 */
	public synchronized Object editWorker(String paramedicId, String key, Object value) {
		JSONObject w = OrderRoutes.worker(this, paramedicId);
		Object old = w.opt(key);
		if (value == null) {
			w.remove(key);
		} else {
			set(w, key, value);
		}
		return old;
	}

	/** 月份翻过（对这个邀请人）：他已有的奖励都记到上个月，此后只在历史记录里列出 */
	public synchronized void monthPasses(String inviterId) {
		for (JSONObject x : rewards) {
			String key = "order".equals(x.optString("type")) ? "createDate" : "activationDate";
			if (x.optString("inviterId").equals(inviterId)) {
				String date = x.optString(key);
				set(x, key, java.time.LocalDate.parse(date.substring(0, 10)).minusMonths(1) + date.substring(10));
			}
		}
	}
}
