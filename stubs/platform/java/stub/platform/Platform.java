/*
 * Stand-in for the payment platform, which can't be had here: a small HTTP server on this machine and
 * an MQTT broker (Moquette) started with it. It reads the signed messages that libnpons (stubs/npons)
 * and NetworkProcess build, checks their signature and session, answers every business the app sends
 * with real state kept in memory, and publishes the pay-code pushes. Its members, merchants and tools
 * come from stubs/platform/platform.json; addresses and credentials from the app's settings.properties.
 *
 * Tester's calls:
 *   POST /merchant/charge  mid, userId, amount   a merchant charges the user's payment code (order push)
 *   GET  /order?orderCode=…                      that order as JSON (status "pending" or "paid")
 *   GET  /sms?phone=…                            the last SMS code sent to that phone
 *   POST /admin/update  version[, isEnforce]      the version the update check offers
 *   POST /admin/tamper                           the next signed reply carries a wrong signature
 */
package stub.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class Platform {
	static final String SIGN_KEY = "spsdock-sas-key";
	static final String OK = "100000";
	static final String TOPIC = "/00000003/0002/0001/";

	final JSONObject data;
	final Properties settings = new Properties();
	final Map<String, JSONObject> sessions = new HashMap<>();
	final Map<String, JSONObject> codeOrders = new HashMap<>();
	final Map<String, JSONObject> wallets = new HashMap<>();
	final Map<String, String> sms = new HashMap<>();
	final Random random = new Random();
	MqttClient publisher;
	boolean tamper;

	Platform(String dataFile) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		try (InputStream in = Platform.class.getResourceAsStream("/com/brivivan/sps/settings.properties")) {
			settings.load(in);
		}
	}

	public static void main(String[] args) throws Exception {
		new Platform(args.length > 0 ? args[0] : "stubs/platform/platform.json").start();
	}

	void start() throws Exception {
		URI broker = new URI(settings.getProperty("mqtt.broker"));
		MemoryConfig config = new MemoryConfig(new Properties());
		config.setProperty("host", broker.getHost());
		config.setProperty("port", String.valueOf(broker.getPort()));
		config.setProperty("websocket_port", "disabled");
		config.setProperty("allow_anonymous", "false");
		config.setProperty("persistence_enabled", "false");
		config.setProperty("telemetry_enabled", "false");
		final String user = settings.getProperty("mqtt.name"), pwd = settings.getProperty("mqtt.pwd");
		new Server().startServer(config, null, null,
				(clientId, name, password) -> user.equals(name) && password != null && pwd.equals(new String(password)),
				null);
		publisher = new MqttClient(settings.getProperty("mqtt.broker"), "platform", new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(user);
		options.setPassword(pwd.toCharArray());
		options.setAutomaticReconnect(true);
		publisher.connect(options);

		URI http = new URI(settings.getProperty("sps.url"));
		HttpServer server = HttpServer.create(new InetSocketAddress(http.getHost(), http.getPort()), 0);
		server.createContext("/", this::handle);
		server.start();
		System.out.println("platform stand-in on " + http.getHost() + ":" + http.getPort() + ", broker " + broker);
	}

	/* ---------- HTTP ---------- */

	void handle(HttpExchange ex) {
		String reply;
		int status = 200;
		try {
			Map<String, String> form = form(ex);
			String path = ex.getRequestURI().getPath();
			synchronized (this) {
				if (path.equals("/app/update")) {
					reply = update(form);
				} else if (path.endsWith(".apk")) {
					send(ex, 200, Files.readAllBytes(Paths.get(data.getJSONObject("update").getString("apk"))));
					return;
				} else if (path.equals("/merchant/charge")) {
					reply = charge(form);
				} else if (path.equals("/order")) {
					JSONObject order = codeOrders.get(form.get("orderCode"));
					reply = order == null ? "{}" : order.toString();
				} else if (path.equals("/sms")) {
					reply = new JSONObject().put("code", sms.getOrDefault(form.get("phone"), "")).toString();
				} else if (path.equals("/admin/tamper")) {
					tamper = true;
					reply = "{}";
				} else if (path.equals("/admin/update")) {
					data.getJSONObject("update").put("version", form.get("version")).put("isEnforce",
							form.getOrDefault("isEnforce", "0"));
					reply = "{}";
				} else {
					reply = message(form.get("data"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = String.valueOf(e);
		}
		send(ex, status, reply.getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> form(HttpExchange ex) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(body);
		String text = body.toString("UTF-8");
		if (ex.getRequestURI().getRawQuery() != null) {
			text = ex.getRequestURI().getRawQuery() + "&" + text;
		}
		Map<String, String> form = new HashMap<>();
		if (text.startsWith("{")) { // a message sent as JSON
			form.put("data", text);
			return form;
		}
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) { // the text parts of an upload; files are not kept
			for (String part : text.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
				int name = part.indexOf("name=\""), value = part.indexOf("\r\n\r\n");
				if (name >= 0 && value > 0 && !part.substring(0, value).contains("filename=")) {
					form.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(value + 4, part.length() - 2));
				}
			}
			return form;
		}
		for (String pair : text.split("&")) {
			int p = pair.indexOf('=');
			if (p > 0) {
				form.put(URLDecoder.decode(pair.substring(0, p), "UTF-8"), URLDecoder.decode(pair.substring(p + 1), "UTF-8"));
			}
		}
		return form;
	}

	static void send(HttpExchange ex, int status, byte[] body) {
		try {
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	static String digest(String alg, String text) throws Exception {
		return hex(MessageDigest.getInstance(alg).digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	static String sign(String text) throws Exception {
		return digest("SHA-256", text + "&" + SIGN_KEY);
	}

	/** the text of the JSON object that follows "key": in json, as sent */
	static String raw(String json, String key) {
		int i = json.indexOf('{', json.indexOf("\"" + key + "\":"));
		int depth = 0;
		for (int j = i; j < json.length(); j++) {
			char c = json.charAt(j);
			if (c == '"') {
				for (j++; json.charAt(j) != '"'; j++) {
					if (json.charAt(j) == '\\') j++;
				}
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return json.substring(i, j + 1);
			}
		}
		throw new IllegalArgumentException("no object " + key);
	}

	/* ---------- signed messages ---------- */

	static class Fail extends Exception {
		final String code;

		Fail(String code, String result) {
			super(result);
			this.code = code;
		}
	}

	String answer(String busiType, String code, String result, JSONObject info) throws Exception {
		String infoText = info.toString();
		String sign = sign(code + "&" + result + "&" + busiType + "&" + infoText + (tamper ? "x" : ""));
		tamper = false;
		return "{\"respCode\":" + JSONObject.quote(code) + ",\"respResult\":" + JSONObject.quote(result) + ",\"busiType\":"
				+ JSONObject.quote(busiType) + ",\"busiInfo\":" + infoText + ",\"sign\":\"" + sign + "\"}";
	}

	String message(String text) throws Exception {
		JSONObject msg = new JSONObject(text);
		String busiType = msg.getString("busiType");
		String signed = msg.getString("version") + "&" + msg.getString("charset") + "&" + msg.getString("accessChannelNo")
				+ "&" + msg.getString("accessType") + "&" + msg.getString("commType") + "&" + msg.getString("deviceType")
				+ "&" + raw(text, "deviceInfo") + "&" + msg.getString("attachDeviceType") + "&"
				+ raw(text, "attachDeviceInfo") + "&" + raw(text, "clientSecurityInfo") + "&" + msg.getString("apiName")
				+ "&" + busiType + "&" + raw(text, "busiInfo");
		if (!sign(signed).equals(msg.getString("sign"))) {
			return answer(busiType, "100003", "报文签名错误", new JSONObject());
		}
		try {
			JSONObject csi = msg.getJSONObject("clientSecurityInfo");
			JSONObject info = business(busiType, msg.getJSONObject("busiInfo"), sessions.get(csi.getString("sessionid")),
					csi.getString("memid"));
			return answer(busiType, OK, "成功", info);
		} catch (Fail f) {
			return answer(busiType, f.code, f.getMessage(), new JSONObject());
		}
	}

	/** the first object in list whose key is value; null when none is */
	static JSONObject lookup(JSONArray list, String key, String value) throws Exception {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString(key).equals(value)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	JSONObject member(String key, String value) throws Exception {
		JSONObject member = lookup(data.getJSONArray("members"), key, value);
		if (member == null) {
			throw new Fail("200002", "会员不存在");
		}
		return member;
	}

	JSONObject merchant(String mid) throws Exception {
		JSONObject merchant = lookup(data.getJSONArray("merchants"), "mid", mid);
		if (merchant == null) {
			throw new Fail("200003", "商户不存在");
		}
		return merchant;
	}

	JSONObject tool(JSONObject member, String sid) throws Exception {
		JSONObject tool = lookup(member.getJSONArray("tools"), "sid", sid);
		if (tool == null) {
			throw new Fail("200004", "支付工具不存在");
		}
		return tool;
	}

	static void debit(JSONObject tool, long amount) throws Exception {
		if (tool.has("balance")) {
			if (tool.getLong("balance") < amount) {
				throw new Fail("200006", "余额不足");
			}
			tool.put("balance", tool.getLong("balance") - amount);
		}
	}

	String id(int digits) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	JSONObject business(String busiType, JSONObject in, JSONObject session, String memid) throws Exception {
		JSONObject out = new JSONObject();
		switch (busiType) {
		case "00010001": // 签到: a new session
			String sessionid = id(16);
			sessions.put(sessionid, new JSONObject().put("deviceAuth", false));
			return out.put("sessionid", sessionid).put("uuid", id(12));
		case "00040003": // 开通钱包
			wallets.put(in.getString("walletCardNo"), new JSONObject(in.toString()).put("status", "1"));
			return out.put("walletCardNo", in.getString("walletCardNo")).put("status", "1");
		case "00040005": // 退订
			JSONObject wallet = wallets.get(in.getString("walletCardNo"));
			if (wallet == null || !"1".equals(wallet.getString("status"))) {
				throw new Fail("400001", "钱包未开通");
			}
			if (!wallet.getString("walletCardPwd").equals(in.getString("walletCardPwd"))) {
				throw new Fail("400002", "钱包密码错误");
			}
			wallet.put("status", "0");
			return out.put("status", "0");
		case "00040007": // 开通查询
			JSONObject w = wallets.get(in.getString("walletCardNo"));
			if (w == null || !w.getString("phoneNum").equals(in.getString("phoneNum"))) {
				throw new Fail("400001", "钱包未开通");
			}
			return out.put("status", w.getString("status")).put("walletBalance", w.getString("walletBalance"));
		case "00070007": // 请求地址列表
			return out.put("accessMap", data.getJSONArray("accessMap"));
		}
		if (session == null) {
			throw new Fail(busiType.startsWith("0007") ? "10S010" : "100002",
					busiType.startsWith("0007") ? "设备未认证" : "会话已失效, 请重新进入");
		}
		switch (busiType) {
		case "00010002": // 会员登录 (商户数据中的 userid, sid)
			JSONObject login = member("userid", in.getString("userid"));
			if (!login.getString("sid").equals(in.getString("sid"))) {
				throw new Fail("200001", "用户授权信息有误");
			}
			session.put("memid", login.getString("memid"));
			return out.put("memid", login.getString("memid"));
		case "00010003": // 会员信息
			JSONObject mem = member("memid", memid);
			return out.put("mem", new JSONObject().put("memid", mem.getString("memid"))
					.put("memName", mem.getString("memName")).put("phoneNumber", mem.getString("phoneNumber")));
		case "00010004": // 设备认证: the fingerprint's Primary.Sign over its Secondary
			String fp = in.getString("fp");
			if (!sign(raw(fp, "Secondary")).equals(new JSONObject(fp).getJSONObject("Primary").getString("Sign"))) {
				throw new Fail("10S011", "设备认证失败");
			}
			session.put("deviceAuth", true);
			return out;
		}
		if (busiType.startsWith("0007")) {
			if (!session.getBoolean("deviceAuth")) {
				throw new Fail("10S010", "设备未认证");
			}
			return codePay(busiType, in, memid);
		}
		JSONObject member = member("memid", memid);
		switch (busiType) {
		case "00020001": // 下单: the merchant's order
			JSONObject merData = new JSONObject(in.getString("merData"));
			JSONObject mer = merchant(merData.getJSONObject("mer_profile").getString("mid"));
			JSONObject order = merData.getJSONObject("order");
			long amount = Long.parseLong(order.getString("amount"));
			if (amount <= 0) {
				throw new Fail("300001", "订单金额错误");
			}
			session.put("order", new JSONObject().put("orderxid", order.getString("orderId"))
					.put("orderxamount", order.getString("amount")).put("orderxtime", order.getString("time"))
					.put("merName", mer.getString("merName")).put("oId", mer.getString("oId"))
					.put("payAmt", order.getString("amount")).put("status", "pending"));
			return new JSONObject(session.getJSONObject("order").toString());
		case "00040002": // 支付工具
			return out.put("payTools", payTools(member));
		case "00040004": // 短信验证码
			if (!member.getString("phoneNumber").equals(in.getString("phoneNum"))) {
				throw new Fail("200007", "手机号码不符");
			}
			String code = id(6);
			sms.put(in.getString("phoneNum"), code);
			session.put("sms", code);
			System.out.println("SMS to " + in.getString("phoneNum") + ": " + code);
			return out;
		}
		JSONObject order = session.optJSONObject("order");
		if (order == null || !"pending".equals(order.getString("status"))) {
			throw new Fail("300002", "订单不存在或已支付");
		}
		JSONObject tool = tool(member, in.getString("sid"));
		long amount = Long.parseLong(order.getString("payAmt"));
		switch (busiType) {
		case "00020002": // 支付交换
			JSONObject auth = data.getJSONObject("smsAuth");
			if (!tool.getString("kid").equals("09") && amount / 100.0 > Double.parseDouble(auth.getString("minamount"))) {
				out.put("payAuth", auth);
			}
			return out.put("payAmt", order.getString("payAmt"));
		case "00020007": // 银联 TN or 移动 WAP
			if (tool.getString("orgid").equals("A0000001")) {
				return out.put("UnionPayTN", id(21));
			}
			return out.put("CmccWapUrl", "http://127.0.0.1:18080/cmcc/pay?order=" + order.getString("orderxid"));
		case "00020003": // 支付
			String accp = in.getString("accp");
			if (tool.has("card")) {
				if (!tool.getString("card").equals(in.getString("acc")) || !tool.getString("cardPwd").equals(accp)) {
					throw new Fail("200005", "卡号或密码错误");
				}
			} else if (tool.has("code")) {
				if (!digest("SHA-1", tool.getString("code")).equals(accp)) {
					throw new Fail("200005", "支付密码错误");
				}
			} else if (!member.getString("payPwd").equals(accp)) {
				throw new Fail("200005", "支付密码错误");
			}
			if (amount / 100.0 > Double.parseDouble(data.getJSONObject("smsAuth").getString("minamount"))
					&& !tool.getString("kid").equals("09")
					&& !session.optString("sms", "-").equals(in.optString("verifyid"))) {
				throw new Fail("200008", "短信验证码错误");
			}
			debit(tool, amount);
			order.put("status", "paid");
			return out.put("payAmt", order.getString("payAmt"));
		}
		throw new Fail("100001", "不支持的业务 " + busiType);
	}

	/** kid → tid → orgid, as PayCore's tree walks it */
	static JSONArray payTools(JSONObject member) throws Exception {
		JSONArray kids = new JSONArray();
		JSONArray tools = member.getJSONArray("tools");
		for (int i = 0; i < tools.length(); i++) {
			JSONObject t = tools.getJSONObject(i);
			JSONObject kid = find(kids, "kid", t.getString("kid"), "tids");
			JSONObject tid = find(kid.getJSONArray("tids"), "tid", t.getString("tid"), "orgids");
			JSONArray cards = new JSONArray();
			if (t.has("medium")) {
				cards.put(new JSONObject().put("medium", t.getString("medium")).put("accBal",
						String.valueOf(t.optLong("balance"))));
			}
			tid.getJSONArray("orgids").put(new JSONObject().put("orgid", t.getString("orgid")).put("xvalid", "1")
					.put("sid", t.getString("sid")).put("description", t.getString("description")).put("cardaccs", cards));
		}
		return kids;
	}

	static JSONObject find(JSONArray list, String key, String value, String children) throws Exception {
		JSONObject node = lookup(list, key, value);
		if (node == null) {
			node = new JSONObject().put(key, value).put(children, new JSONArray());
			list.put(node);
		}
		return node;
	}

	/* ---------- payment code (RXAuthCode) ---------- */

	/** the member is the user id the screen sends as memid */
	JSONObject codePay(String busiType, JSONObject in, String userid) throws Exception {
		JSONObject member = member("userid", userid);
		JSONObject out = new JSONObject();
		switch (busiType) {
		case "00070032": // 查询支付工具
			JSONArray utils = new JSONArray();
			JSONArray tools = member.getJSONArray("tools");
			for (int i = 0; i < tools.length(); i++) {
				JSONObject t = tools.getJSONObject(i);
				if (!t.getString("kid").equals("09")) {
					utils.put(new JSONObject().put("kid", t.getString("kid")).put("tid", t.getString("tid"))
							.put("orgid", t.getString("orgid")).put("sid", t.getString("sid"))
							.put("mergePayIndex", String.valueOf(i)).put("msg", t.getString("description"))
							.put("defult", t.getString("sid").equals(member.getString("defaultSid")) ? "1" : "0"));
				}
			}
			return out.put("payUtils", utils);
		case "00070033": // 设置默认支付工具
			member.put("defaultSid", tool(member, in.getString("sId")).getString("sid"));
			return out;
		case "00070004": // 付款码支付
			JSONObject order = codeOrders.get(in.getString("orderCode"));
			if (order == null || !order.getString("userId").equals(member.getString("userid"))
					|| !"pending".equals(order.getString("status"))) {
				throw new Fail("300002", "订单不存在或已支付");
			}
			if (!member.getString("payPwd").equals(in.getString("pwd"))) {
				throw new Fail("200005", "密码错误");
			}
			debit(tool(member, member.getString("defaultSid")), Long.parseLong(order.getString("orderAmt")));
			order.put("status", "paid");
			publish(member.getString("userid"), "result", new JSONObject().put("msgCode", "00020001").put("msgContent",
					new JSONObject().put("title", "支付成功").put("mid", order.getString("mid"))
							.put("transAmt", order.getString("orderAmt")).put("transTime", now())
							.put("transType", "付款码支付").put("merName", order.getString("merName"))
							.put("orderCode", order.getString("orderCode"))));
			return out;
		}
		throw new Fail("100001", "不支持的业务 " + busiType);
	}

	String charge(Map<String, String> form) throws Exception {
		JSONObject mer = merchant(form.get("mid"));
		JSONObject member = member("userid", form.get("userId"));
		String orderCode = now() + id(6);
		JSONObject order = new JSONObject().put("userId", member.getString("userid")).put("orderCode", orderCode)
				.put("mid", mer.getString("mid")).put("merName", mer.getString("merName"))
				.put("orderAmt", form.get("amount")).put("isCardNo", "0").put("status", "pending");
		codeOrders.put(orderCode, order);
		JSONObject content = new JSONObject(order.toString());
		content.remove("status");
		publish(member.getString("userid"), "order", new JSONObject().put("msgCode", "00010001").put("msgContent", content));
		return new JSONObject().put("orderCode", orderCode).toString();
	}

	void publish(String userid, String kind, JSONObject push) throws Exception {
		publisher.publish(TOPIC + userid + "/" + kind, push.toString().getBytes(StandardCharsets.UTF_8), 2, false);
	}

	/* ---------- update check ---------- */

	String update(Map<String, String> form) throws Exception {
		List<String> params = new ArrayList<>();
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (!e.getKey().equals("mobilesign")) {
				params.add("&" + e.getKey() + "=" + e.getValue());
			}
		}
		Collections.sort(params);
		String plain = String.join("", params).replaceAll("&", "").replaceAll("=", "").replaceAll("!@", "=")
				.replace("!*", "&");
		String expected = digest("MD5", digest("MD5", plain) + settings.getProperty("md5.key"));
		JSONObject result;
		JSONObject update = data.getJSONObject("update");
		if (!expected.equals(form.get("mobilesign"))) {
			result = new JSONObject().put("respCode", "ver0001").put("respResult", "签名错误");
		} else if (newer(update.getString("version"), form.get("useVer"))) {
			result = new JSONObject().put("respCode", "ver0002").put("chkResult", new JSONObject()
					.put("apkPath", "http://127.0.0.1:18080/app/pay_" + update.getString("version") + ".apk")
					.put("updContent", update.getString("updContent")).put("version", update.getString("version"))
					.put("isEnforce", update.getString("isEnforce")).toString());
		} else {
			result = new JSONObject().put("respCode", "ver0003");
		}
		return new JSONObject().put("data", result.toString()).toString();
	}

	static boolean newer(String offered, String used) {
		String[] a = offered.split("\\."), b = used.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}
}
