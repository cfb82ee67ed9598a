/*
 * Stand-in server, written for this project: the servers the PYH app was built against can't be had,
 * so this one program does their work on the data file it is given. It stands in for
 *  - the app's backend API (meta-data api_root_url, http://localhost/api/): Sys/GetBaseData, Merchant/GetList,
 *    Coupon/GetList, Shop/GetChainShopList, Coupon/GetAllInfo2, Sys/GetAppList, Sys/GetAppInfo, Sys/CheckVersion,
 *    Sys/RecordFeedback, Sys/RecordDeviceInfo; reply {"Status":1,"Message":"","Data":{...}} (Status 0 on a bad request);
 *  - the analytics log server (meta-data log_root_url, http://localhost/log/): Common/Log/CheckConfigUpdate and
 *    Common/Log/RecrodAppLogs (spelt as the app spells it), form field "content" = Base64(gzip(JSON));
 *  - the hosts of the images and APKs the data names (http://localhost/files/...): images are solid-colour PNGs;
 *  - three location look-ups the app calls by host name: loc1.ditu.aliyun.com/getlocation.html and
 *    www.google.com/loc/json (signal-weighted position of the known Wi-Fi access points / cells heard) and
 *    ditu.google.cn/maps/geo?output=csv (address of the nearest known place).
 * Every answer is computed from the data file and the request; nothing is canned.
 *
 * Start (from the project root; port 80 because the app's location URLs name no port):
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.13.2/gson-2.13.2.jar \
 *       stubs/server/standin/StandInServer.java stubs/server/sample-data.json [--port 80] [--posted FILE]
 * What the app posts (feedback, device and crash reports, analytics logs) is appended to FILE, one JSON line each
 * ({"time","path","params"} or {"time","path","content"}); default target/standin-posted.jsonl.
 * In-process (tests): StandInServer.start(port, dataJson) ... posted("Sys/RecordFeedback") ... stop().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class StandInServer implements HttpHandler {

	public static final String DEFAULT_POSTED = "target/standin-posted.jsonl";
	static final String EPOCH = "1970-01-01 00:00:00";
	static final double EARTH_RADIUS = 6378137;
	static final int IMAGE_SIZE = 176;
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final File mPostedFile;
	private final List<JsonObject> mPosted = new ArrayList<JsonObject>();
	private volatile JsonObject mData;

	/** Starts on the port with the data (the JSON text of a data file); posts go to DEFAULT_POSTED too. */
	public static StandInServer start(int port, String dataJson) throws IOException {
		return start(port, dataJson, new File(DEFAULT_POSTED));
	}

	/** postedFile null: posts are kept in memory only. */
	public static StandInServer start(int port, String dataJson, File postedFile) throws IOException {
		return new StandInServer(port, dataJson, postedFile);
	}

	private StandInServer(int port, String dataJson, File postedFile) throws IOException {
		setData(dataJson);
		mPostedFile = postedFile;
		mServer = HttpServer.create(new InetSocketAddress(
				InetAddress.getByName(System.getProperty("standin.addr", "127.0.0.1")), port), 0);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StandInServer");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** Replaces the data the replies are computed from. */
	public void setData(String dataJson) {
		mData = JsonParser.parseString(dataJson).getAsJsonObject();
	}

	/** What the app posted to the path (e.g. "Sys/RecordFeedback", "Common/Log/RecrodAppLogs"), oldest first; null path: all. */
	public synchronized List<JsonObject> posted(String path) {
		List<JsonObject> rs = new ArrayList<JsonObject>();
		for (JsonObject r : mPosted) {
			if (path == null || path.equalsIgnoreCase(r.get("path").getAsString())) {
				rs.add(r.deepCopy());
			}
		}
		return rs;
	}

	public static void main(String[] args) throws IOException {
		String dataPath = null;
		String posted = DEFAULT_POSTED;
		int port = 80;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--posted")) {
				posted = args[++i];
			} else {
				dataPath = args[i];
			}
		}
		if (dataPath == null) {
			System.err.println("usage: StandInServer DATA.json [--port N] [--posted FILE]");
			System.exit(2);
		}
		start(port, new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8), new File(posted));
		System.out.println("StandInServer: port " + port + ", data " + dataPath + ", posts to " + posted);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> p = new LinkedHashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.contains("x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			}
			if (path.startsWith("/api/")) {
				api(ex, path, p);
			} else if (path.startsWith("/log/")) {
				log(ex, path.substring("/log/".length()), p);
			} else if (path.startsWith("/files/")) {
				file(ex, path);
			} else if (path.equals("/getlocation.html")) {
				aliyun(ex, p);
			} else if (path.equals("/loc/json")) {
				google(ex, body);
			} else if (path.equals("/maps/geo")) {
				geocode(ex, p);
			} else {
				send(ex, 404, "text/plain", "no such path: " + path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

// Backend API

	private void api(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		// the last two segments name the method, e.g. /api/Coupon/GetList
		String[] seg = path.split("/");
		String method = seg[seg.length - 2] + "/" + seg[seg.length - 1];
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); // before the query
		String area = p.get("AreaID");
		String since = since(p.get("LastTime"));
		JsonObject data = new JsonObject();
		String error = null;
		switch (method.toLowerCase()) {
		case "sys/getbasedata":
			if (since == null) {
				error = "bad LastTime";
				break;
			}
			data.add("AreaList", changed("areas", since));
			data.add("TradeList", changed("trades", since));
			data.add("ScopeList", changed("scopes", since));
			data.addProperty("ServerCurrentTime", now);
			break;
		case "merchant/getlist":
			if ((error = missing(p, since, "AreaID")) == null) {
				data.add("MerchantList", rows("merchants", area, null, since, null));
				data.addProperty("ServerCurrentTime", now);
			}
			break;
		case "coupon/getlist":
			if ((error = missing(p, since, "AreaID", "MerchantID")) == null) {
				data.add("CouponList", rows("coupons", area, p.get("MerchantID"), since, null));
				data.addProperty("ServerCurrentTime", now);
			}
			break;
		case "shop/getchainshoplist":
			if ((error = missing(p, since, "AreaID", "MerchantID")) == null) {
				double[] from = { number(p.get("Latitude")), number(p.get("Longitude")) };
				data.add("ShopList", rows("shops", area, p.get("MerchantID"), since, from));
				data.addProperty("ServerCurrentTime", now);
			}
			break;
		case "coupon/getallinfo2":
			error = allInfo(p, data);
			data.addProperty("ServerCurrentTime", now);
			break;
		case "sys/getapplist":
			JsonArray apps = new JsonArray();
			for (JsonElement e : list("apps")) {
				if (!str(e.getAsJsonObject(), "AppSign").equals(p.get("AppSign"))) {
					apps.add(e);
				}
			}
			data.add("AppList", apps);
			break;
		case "sys/getappinfo":
			JsonObject app = find("apps", "AppSign", p.get("AppSign"));
			if (app == null) {
				error = "unknown AppSign";
			} else {
				data.add("AppInfo", app);
			}
			break;
		case "sys/checkversion":
			JsonObject latest = null;
			for (JsonElement e : list("versions")) {
				JsonObject v = e.getAsJsonObject();
				if (str(v, "AppSign").equals(p.get("AppSign"))
						&& (latest == null || v.get("VersionInnerID").getAsInt() > latest.get("VersionInnerID").getAsInt())) {
					latest = v;
				}
			}
			if (latest == null) {
				error = "no version of this AppSign";
			} else {
				data.add("VersionInfo", latest);
			}
			break;
		case "sys/recordfeedback":
		case "sys/recorddeviceinfo":
			if (p.get("Content") == null || p.get("Content").trim().length() == 0) {
				error = "missing Content";
			} else {
				record(method, "params", GSON.toJsonTree(p));
			}
			break;
		default:
			send(ex, 404, "text/plain", "no such method: " + method);
			return;
		}
		JsonObject rs = new JsonObject();
		rs.addProperty("Status", error == null ? 1 : 0);
		rs.addProperty("Message", error == null ? "" : error);
		rs.add("Data", error == null ? data : new JsonObject());
		send(ex, 200, "application/json", GSON.toJson(rs));
	}

	/**
	 * GET: all the area's rows changed since LastTime. POST: MerchantID and LastTime are lists joined by "|",
	 * paired by position: for each merchant its own row, coupons and shops in the area changed since its time.
	 */
	private String allInfo(Map<String, String> p, JsonObject data) {
		String area = p.get("AreaID");
		String merchant = p.get("MerchantID");
		if (area == null) {
			return "missing AreaID";
		}
		String[] ids = merchant == null ? new String[] { null } : merchant.split("\\|");
		String[] times = merchant == null ? new String[] { p.get("LastTime") } : p.get("LastTime") == null
				? new String[ids.length] : p.get("LastTime").split("\\|");
		if (times.length != ids.length) {
			return "MerchantID and LastTime differ in length";
		}
		JsonArray merchants = new JsonArray();
		JsonArray coupons = new JsonArray();
		JsonArray shops = new JsonArray();
		for (int i = 0; i < ids.length; i++) {
			String since = since(times[i]);
			if (since == null) {
				return "bad LastTime";
			}
			merchants.addAll(rows("merchants", area, ids[i], since, null));
			coupons.addAll(rows("coupons", area, ids[i], since, null));
			shops.addAll(rows("shops", area, ids[i], since, null));
		}
		data.add("MerchantList", merchants);
		data.add("CouponList", coupons);
		data.add("ShopList", shops);
		return null;
	}

	/** Areas, trades or scopes modified at or after since. */
	private JsonArray changed(String kind, String since) {
		JsonArray rs = new JsonArray();
		for (JsonElement e : list(kind)) {
			JsonObject row = e.getAsJsonObject();
			if (modified(row).compareTo(since) >= 0) {
				JsonObject out = row.deepCopy();
				out.remove("Modified");
				out.addProperty("StatusCode", status(row));
				rs.add(out);
			}
		}
		return rs;
	}

	/**
	 * Merchants, coupons or shops of the area (and merchant) whose row or area link was modified at or after
	 * since; StatusCode is 1 only when both the row and its link to the area are live. Coupons and shops take
	 * their merchant's CouponType; shops get Distance in metres from (from[0], from[1]) when that is known.
	 */
	private JsonArray rows(String kind, String area, String merchantId, String since, double[] from) {
		JsonArray rs = new JsonArray();
		for (JsonElement e : list(kind)) {
			JsonObject row = e.getAsJsonObject();
			JsonObject link = link(row, area);
			if (link == null || (merchantId != null && !merchantId.equals(str(row, "MerchantID")))) {
				continue;
			}
			String modified = modified(row).compareTo(modified(link)) > 0 ? modified(row) : modified(link);
			if (modified.compareTo(since) < 0) {
				continue;
			}
			JsonObject out = row.deepCopy();
			out.remove("Areas");
			out.remove("Modified");
			out.addProperty("AreaID", area);
			out.addProperty("StatusCode", status(row) != 1 ? status(row) : status(link));
			if (!kind.equals("merchants")) {
				JsonObject merchant = find("merchants", "MerchantID", str(row, "MerchantID"));
				if (merchant != null) {
					out.add("CouponType", merchant.get("CouponType"));
				}
			}
			if (kind.equals("shops")) {
				out.addProperty("AreaId", area); // the spelling of ShopModelTemp
				boolean known = from != null && Math.abs(from[0]) <= 90 && Math.abs(from[1]) <= 180;
				out.addProperty("Distance", known ? Math.round(distance(from[0], from[1],
						row.get("Latitude").getAsDouble(), row.get("Longitude").getAsDouble())) : Double.MAX_VALUE);
			}
			rs.add(out);
		}
		return rs;
	}

	/** The row's link to the area: its entry in "Areas", or the row itself when it has the AreaID; else null. */
	private static JsonObject link(JsonObject row, String area) {
		if (!row.has("Areas")) {
			return area.equals(str(row, "AreaID")) ? row : null;
		}
		for (JsonElement e : row.getAsJsonArray("Areas")) {
			if (area.equals(str(e.getAsJsonObject(), "AreaID"))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The first missing parameter as an error message, or "bad LastTime"; null when all is there. */
	private static String missing(Map<String, String> p, String since, String... names) {
		for (String name : names) {
			if (p.get(name) == null || p.get(name).length() == 0) {
				return "missing " + name;
			}
		}
		return since == null ? "bad LastTime" : null;
	}

	/** LastTime as "yyyy-MM-dd HH:mm:ss" (a date alone means its midnight, none the epoch); null if malformed. */
	private static String since(String lastTime) {
		if (lastTime == null || lastTime.length() == 0) {
			return EPOCH;
		}
		if (lastTime.matches("\\d{4}-\\d{2}-\\d{2}")) {
			return lastTime + " 00:00:00";
		}
		return lastTime.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? lastTime : null;
	}

	private static String modified(JsonObject row) {
		return row.has("Modified") ? str(row, "Modified") : EPOCH;
	}

	private static int status(JsonObject row) {
		return row.has("StatusCode") ? row.get("StatusCode").getAsInt() : 1;
	}

// Analytics log

	private void log(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		JsonObject content = null;
		try {
			byte[] zipped = Base64.getMimeDecoder().decode(p.get("content"));
			byte[] json = new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes();
			content = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
			record(path, "content", content);
		} catch (Exception e) {
			// not Base64(gzip(JSON object)): answered with status 0 below
		}
		JsonObject rs = new JsonObject();
		if (path.equalsIgnoreCase("Common/Log/RecrodAppLogs")) {
			rs.addProperty("status", content != null && content.has("Header") && content.has("Body") ? 1 : 0);
		} else if (path.equalsIgnoreCase("Common/Log/CheckConfigUpdate")) {
			// the app takes the data's log config when its own LastConfigTime differs from the data's
			JsonObject config = mData.getAsJsonObject("logConfig");
			JsonObject data = new JsonObject();
			boolean update = content != null && config != null
					&& !str(config, "LastConfigTime").equals(str(content, "LastConfigTime"));
			data.addProperty("ConfigUpdate", update ? "Yes" : "No");
			if (update) {
				data.add("ReportPolicy", config.get("ReportPolicy"));
				data.add("LogPolicy", config.get("LogPolicy"));
				data.add("LastConfigTime", config.get("LastConfigTime"));
			}
			rs.addProperty("status", content != null ? 1 : 0);
			rs.add("data", data);
		} else {
			send(ex, 404, "text/plain", "no such log path: " + path);
			return;
		}
		send(ex, 200, "application/json", GSON.toJson(rs));
	}

// Files

	/** "files" maps a path to a colour "#rrggbb" (a .png drawn in it) or to the text of the file (e.g. an .apk). */
	private void file(HttpExchange ex, String path) throws IOException {
		JsonObject files = mData.getAsJsonObject("files");
		if (files == null || !files.has(path)) {
			send(ex, 404, "text/plain", "no such file: " + path);
			return;
		}
		String value = files.get(path).getAsString();
		if (path.endsWith(".png")) {
			int[] pixels = new int[IMAGE_SIZE * IMAGE_SIZE];
			Arrays.fill(pixels, Integer.parseInt(value.substring(1), 16));
			BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, IMAGE_SIZE, IMAGE_SIZE, pixels, 0, IMAGE_SIZE);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(ex, 200, "image/png", png.toByteArray());
		} else {
			send(ex, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream",
					value.getBytes(StandardCharsets.UTF_8));
		}
	}

// Location look-ups

	/** Aliyun: macInfos = "mac,level;mac,level;..." */
	private void aliyun(HttpExchange ex, Map<String, String> p) throws IOException {
		List<double[]> heard = new ArrayList<double[]>();
		String macInfos = p.get("macInfos") == null ? "" : p.get("macInfos");
		for (String info : macInfos.split(";")) {
			String[] macLevel = info.split(",");
			if (macLevel.length == 2) {
				addHeard(heard, find("wifi", "Mac", macLevel[0].toLowerCase()), number(macLevel[1]));
			}
		}
		double[] fix = position(heard);
		JsonObject rs = new JsonObject();
		rs.addProperty("result", fix == null ? "unknown" : "ok");
		if (fix != null) {
			rs.addProperty("offsetPosy", fix[0]);
			rs.addProperty("offsetPosx", fix[1]);
			rs.addProperty("accuracy", fix[2]);
		}
		send(ex, 200, "application/json", GSON.toJson(rs));
	}

	/** Google: JSON body with "wifi_towers" [{mac_address, signal_strength}] or "cell_towers" [{cell_id, ...}]. */
	private void google(HttpExchange ex, byte[] body) throws IOException {
		JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		List<double[]> heard = new ArrayList<double[]>();
		if (request.has("wifi_towers")) {
			for (JsonElement e : request.getAsJsonArray("wifi_towers")) {
				JsonObject t = e.getAsJsonObject();
				addHeard(heard, find("wifi", "Mac", str(t, "mac_address").toLowerCase()), signal(t));
			}
		}
		if (request.has("cell_towers")) {
			for (JsonElement e : request.getAsJsonArray("cell_towers")) {
				JsonObject t = e.getAsJsonObject();
				for (JsonElement c : list("cells")) {
					JsonObject cell = c.getAsJsonObject();
					if (str(cell, "CellID").equals(str(t, "cell_id")) && str(cell, "Lac").equals(str(t, "location_area_code"))
							&& str(cell, "Mcc").equals(str(t, "mobile_country_code"))
							&& str(cell, "Mnc").equals(str(t, "mobile_network_code"))) {
						addHeard(heard, cell, signal(t));
					}
				}
			}
		}
		double[] fix = position(heard);
		JsonObject rs = new JsonObject(); // {} when nothing heard is known
		if (fix != null) {
			JsonObject location = new JsonObject();
			location.addProperty("latitude", fix[0]);
			location.addProperty("longitude", fix[1]);
			location.addProperty("accuracy", fix[2]);
			rs.add("location", location);
		}
		send(ex, 200, "application/json", GSON.toJson(rs));
	}

	/** Cells carry no signal strength in the app's request: they then weigh the same (0 dBm). */
	private static double signal(JsonObject tower) {
		return tower.has("signal_strength") ? tower.get("signal_strength").getAsDouble() : 0;
	}

	private static void addHeard(List<double[]> heard, JsonObject known, double level) {
		if (known != null && !Double.isNaN(level)) {
			heard.add(new double[] { known.get("Latitude").getAsDouble(), known.get("Longitude").getAsDouble(),
					known.get("Accuracy").getAsDouble(), level });
		}
	}

	/**
	 * Mean of the known positions weighted by signal amplitude (10^(dBm/20)); accuracy is the weighted mean of
	 * each one's accuracy plus its distance from the result. Null when nothing heard is known.
	 */
	private static double[] position(List<double[]> heard) {
		if (heard.isEmpty()) {
			return null;
		}
		double sum = 0, lat = 0, lng = 0, accuracy = 0;
		for (double[] h : heard) {
			double w = Math.pow(10, h[3] / 20);
			sum += w;
			lat += w * h[0];
			lng += w * h[1];
		}
		lat /= sum;
		lng /= sum;
		for (double[] h : heard) {
			accuracy += Math.pow(10, h[3] / 20) * (h[2] + distance(lat, lng, h[0], h[1]));
		}
		return new double[] { lat, lng, Math.round(accuracy / sum) };
	}

	/**
	 * Google reverse geocoding, csv: 200,&lt;accuracy&gt;,"&lt;address&gt;" of the nearest place, accuracy as Google
	 * graded it (8 address, 6 street, 4 town, 2 region); 602 when no place is known, 400 for a bad q.
	 */
	private void geocode(HttpExchange ex, Map<String, String> p) throws IOException {
		String[] q = p.get("q") == null ? new String[0] : p.get("q").split(",");
		double lat = q.length == 2 ? number(q[0]) : Double.NaN;
		double lng = q.length == 2 ? number(q[1]) : Double.NaN;
		JsonObject nearest = null;
		double best = Double.MAX_VALUE;
		for (JsonElement e : list("places")) {
			JsonObject place = e.getAsJsonObject();
			double d = distance(lat, lng, place.get("Latitude").getAsDouble(), place.get("Longitude").getAsDouble());
			if (d < best) {
				best = d;
				nearest = place;
			}
		}
		String csv;
		if (Double.isNaN(lat) || Double.isNaN(lng)) {
			csv = "400,0,\"\"";
		} else if (nearest == null) {
			csv = "602,0,\"\"";
		} else {
			int accuracy = best < 100 ? 8 : best < 1000 ? 6 : best < 10000 ? 4 : 2;
			csv = "200," + accuracy + ",\"" + str(nearest, "Address") + "\"";
		}
		send(ex, 200, "text/plain", csv);
	}

	/** Haversine distance in metres, on the radius the app uses (LocateUtil). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.toRadians(lat1 - lat2);
		double b = Math.toRadians(lng1 - lng2);
		double s = Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(b / 2), 2);
		return 2 * Math.asin(Math.sqrt(s)) * EARTH_RADIUS;
	}

// Helpers

	private synchronized void record(String path, String key, JsonElement value) throws IOException {
		JsonObject r = new JsonObject();
		r.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		r.addProperty("path", path);
		r.add(key, value);
		mPosted.add(r);
		if (mPostedFile != null) {
			File dir = mPostedFile.getAbsoluteFile().getParentFile();
			dir.mkdirs();
			try (OutputStream os = new FileOutputStream(mPostedFile, true)) {
				os.write((GSON.toJson(r) + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private JsonArray list(String kind) {
		JsonArray rows = mData.getAsJsonArray(kind);
		return rows == null ? new JsonArray() : rows;
	}

	private JsonObject find(String kind, String key, String value) {
		for (JsonElement e : list(kind)) {
			if (str(e.getAsJsonObject(), key).equalsIgnoreCase(value == null ? "" : value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	private static void parseForm(String form, Map<String, String> p) {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			p.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
