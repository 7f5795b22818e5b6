// Stand-in for the app's web server (a small working replacement of the real service, which can't be had):
// it serves the data package, routes, promo page and station pages that the app asks for, all computed from
// the small metro network below. `java stubs/server/metro/MetroServer.java [port]` starts it (8471, as the
// app's `surl`); `... --package FILE` only writes the data package that the app bundles in its assets.
package metro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reads the network text once, in a static block, into the lines in order and a map holding each
 * station id's first row, which every later step reads. A route is a Dijkstra search over (line,
 * position) stops: a move to the next or previous stop costs that line's minutes, and a change to
 * another line at the same station id costs a penalty. For fewest changes the penalty is 10000;
 * for first or last train, lines are allowed by a service-time cutoff that is widened until a
 * route appears. Each route becomes one-line XML with counts, times and fares derived from the
 * stop count. buildPackage turns these same helpers into a zip of PNGs, station pages, both route
 * maps and the route XML for every station pair and criterion. start builds that zip once, then
 * serves it, routes on demand, station pages and a promo page, with HttpServer sending each
 * request to its longest matching context, so /api/ takes every API path except update.asp and
 * roadmap.asp.
 */
public class MetroServer {

	// A line: "L|id|name|colour|first train|last train|minutes a stop|kind" (MTR, or LR: light rail, on its own map
	// and with no station pages);
	// then its stations in order: "id|name|full name|lat|lng|door side". An interchange keeps its id on each line.
	static final String NETWORK = """
		L|01|荃灣綫|E2231A|06:02|00:30|2|MTR
		101|荃灣|荃灣 Tsuen Wan|22.3737|114.1178|L
		102|大窩口|大窩口 Tai Wo Hau|22.3708|114.1250|R
		103|葵興|葵興 Kwai Hing|22.3631|114.1312|R
		104|葵芳|葵芳 Kwai Fong|22.3571|114.1279|L
		105|荔景|荔景 Lai King|22.3484|114.1261|R
		106|美孚|美孚 Mei Foo|22.3380|114.1398|L
		107|荔枝角|荔枝角 Lai Chi Kok|22.3373|114.1480|R
		108|長沙灣|長沙灣 Cheung Sha Wan|22.3355|114.1563|R
		109|深水埗|深水埗 Sham Shui Po|22.3307|114.1622|L
		110|太子|太子 Prince Edward|22.3245|114.1683|B
		111|旺角|旺角 Mong Kok|22.3193|114.1694|B
		112|油麻地|油麻地 Yau Ma Tei|22.3130|114.1707|B
		113|佐敦|佐敦 Jordan|22.3049|114.1717|L
		114|尖沙咀|尖沙咀 Tsim Sha Tsui|22.2973|114.1722|R
		115|金鐘|金鐘 Admiralty|22.2791|114.1650|B
		116|中環|中環 Central|22.2820|114.1578|L
		L|02|港島綫|0075C2|06:00|01:00|2|MTR
		201|堅尼地城|堅尼地城 Kennedy Town|22.2812|114.1289|L
		202|香港大學|香港大學 HKU|22.2840|114.1353|R
		203|西營盤|西營盤 Sai Ying Pun|22.2856|114.1427|R
		204|上環|上環 Sheung Wan|22.2866|114.1519|L
		116|中環|中環 Central|22.2820|114.1578|R
		115|金鐘|金鐘 Admiralty|22.2791|114.1650|B
		207|灣仔|灣仔 Wan Chai|22.2775|114.1731|L
		208|銅鑼灣|銅鑼灣 Causeway Bay|22.2803|114.1849|R
		209|天后|天后 Tin Hau|22.2823|114.1918|L
		210|炮台山|炮台山 Fortress Hill|22.2880|114.1936|R
		211|北角|北角 North Point|22.2913|114.2005|B
		L|03|觀塘綫|00AB4E|05:55|00:45|2|MTR
		112|油麻地|油麻地 Yau Ma Tei|22.3130|114.1707|B
		111|旺角|旺角 Mong Kok|22.3193|114.1694|B
		110|太子|太子 Prince Edward|22.3245|114.1683|B
		304|石硤尾|石硤尾 Shek Kip Mei|22.3320|114.1687|L
		305|九龍塘|九龍塘 Kowloon Tong|22.3369|114.1760|R
		306|樂富|樂富 Lok Fu|22.3380|114.1870|L
		307|黃大仙|黃大仙 Wong Tai Sin|22.3417|114.1939|R
		308|鑽石山|鑽石山 Diamond Hill|22.3400|114.2015|L
		309|彩虹|彩虹 Choi Hung|22.3349|114.2089|R
		310|九龍灣|九龍灣 Kowloon Bay|22.3236|114.2141|L
		311|牛頭角|牛頭角 Ngau Tau Kok|22.3155|114.2191|R
		312|觀塘|觀塘 Kwun Tong|22.3122|114.2263|L
		313|藍田|藍田 Lam Tin|22.3069|114.2336|R
		314|油塘|油塘 Yau Tong|22.2980|114.2370|B
		315|調景嶺|調景嶺 Tiu Keng Leng|22.3045|114.2527|B
		L|05|將軍澳綫|7D499D|05:45|00:50|2|MTR
		211|北角|北角 North Point|22.2913|114.2005|B
		502|鰂魚涌|鰂魚涌 Quarry Bay|22.2879|114.2096|L
		314|油塘|油塘 Yau Tong|22.2980|114.2370|B
		315|調景嶺|調景嶺 Tiu Keng Leng|22.3045|114.2527|B
		505|將軍澳|將軍澳 Tseung Kwan O|22.3074|114.2600|R
		506|寶琳|寶琳 Po Lam|22.3226|114.2578|L
		L|06|輕鐵610綫|C9A227|05:30|00:40|3|LR
		601|屯門碼頭|屯門碼頭 Tuen Mun Ferry Pier|22.3742|113.9667|U
		602|屯門|屯門 Tuen Mun|22.3950|113.9733|U
		603|兆康|兆康 Siu Hong|22.4114|113.9785|U
		604|藍地|藍地 Lam Tei|22.4233|113.9839|U
		605|洪水橋|洪水橋 Hung Shui Kiu|22.4303|113.9950|U
		606|元朗|元朗 Yuen Long|22.4457|114.0350|U
		""";
	static final int TRANSFER_MINUTES = 4;

	static class Line {
		String id, name, first, last;
		int colour, minutes;
		boolean lightRail;
		List<String[]> stations = new ArrayList<>();
	}

	static final List<Line> lines = new ArrayList<>();
	static final Map<String, String[]> stations = new LinkedHashMap<>();
	static {
		for (String row : NETWORK.strip().split("\n")) {
			String[] f = row.strip().split("\\|");
			if (f[0].equals("L")) {
				Line l = new Line();
				l.id = f[1]; l.name = f[2]; l.colour = Integer.parseInt(f[3], 16);
				l.first = f[4]; l.last = f[5]; l.minutes = Integer.parseInt(f[6]); l.lightRail = f[7].equals("LR");
				lines.add(l);
			} else {
				lines.get(lines.size() - 1).stations.add(f);
				stations.putIfAbsent(f[0], f);
			}
		}
	}

	// Service hours in minutes, a time before 04:00 counting as after midnight.
	static int minutes(String hhmm) {
		int m = Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
		return m < 240 ? m + 1440 : m;
	}

	/** The route as [line, position] pairs, or null: quickest on the lines allowed, a change costing xfer. */
	static List<int[]> path(String ori, String des, boolean[] allowed, int xfer) {
		Map<String, int[]> prev = new HashMap<>();
		PriorityQueue<int[]> queue = new PriorityQueue<>((a, b) -> a[0] - b[0]);
		for (int l = 0; l < lines.size(); l++)
			for (int p = 0; p < lines.get(l).stations.size(); p++)
				if (allowed[l] && lines.get(l).stations.get(p)[0].equals(ori)) queue.add(new int[] {0, l, p, -1, -1});
		while (!queue.isEmpty()) {
			int[] s = queue.poll();
			String key = s[1] + ":" + s[2];
			if (prev.containsKey(key)) continue;
			prev.put(key, new int[] {s[3], s[4]});
			Line line = lines.get(s[1]);
			String id = line.stations.get(s[2])[0];
			if (id.equals(des)) {
				List<int[]> route = new ArrayList<>();
				for (int[] at = {s[1], s[2]}; at[0] >= 0; at = prev.get(at[0] + ":" + at[1])) route.add(0, at);
				return route;
			}
			for (int p = s[2] - 1; p <= s[2] + 1; p += 2)
				if (p >= 0 && p < line.stations.size()) queue.add(new int[] {s[0] + line.minutes, s[1], p, s[1], s[2]});
			for (int l = 0; l < lines.size(); l++)
				for (int p = 0; p < lines.get(l).stations.size(); p++)
					if (allowed[l] && l != s[1] && lines.get(l).stations.get(p)[0].equals(id))
						queue.add(new int[] {s[0] + xfer, l, p, s[1], s[2]});
		}
		return null;
	}

	/** Criteria: 0 quickest, 1 fewest interchanges, 2 earliest first train, 3 latest last train. */
	static List<int[]> route(String ori, String des, int c) {
		if (!stations.containsKey(ori) || !stations.containsKey(des) || ori.equals(des)) return null;
		boolean[] all = new boolean[lines.size()];
		Arrays.fill(all, true);
		if (c < 2) return path(ori, des, all, c == 1 ? 10000 : TRANSFER_MINUTES);
		// the best service time T at which the lines whose trains run by T still join the two stations
		TreeSet<Integer> times = new TreeSet<>();
		for (Line l : lines) times.add(minutes(c == 2 ? l.first : l.last));
		for (int t : c == 2 ? times : times.descendingSet()) {
			boolean[] allowed = new boolean[lines.size()];
			for (int l = 0; l < lines.size(); l++) {
				int m = minutes(c == 2 ? lines.get(l).first : lines.get(l).last);
				allowed[l] = c == 2 ? m <= t : m >= t;
			}
			List<int[]> p = path(ori, des, allowed, TRANSFER_MINUTES);
			if (p != null) return p;
		}
		return null;
	}

	static String tag(String name, Object value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	static String fare(double f) {
		return String.format(Locale.ROOT, "%.1f", f);
	}

	/** The route XML the app reads, on one line; with no summary when there is no route. */
	static String routeXml(String ori, String des, int c) {
		List<int[]> route = route(ori, des, c);
		if (route == null) return "<route></route>";
		StringBuilder rows = new StringBuilder();
		int total = 0, changes = 0, time = 0, first = 0, last = Integer.MAX_VALUE;
		for (int i = 0; i < route.size(); i++) {
			Line line = lines.get(route.get(i)[0]);
			String[] sta = line.stations.get(route.get(i)[1]);
			if (i > 0) time += line.minutes;
			String action = i == 0 ? "TAK" : i == route.size() - 1 ? "ARR" : "PAS";
			if (i + 1 < route.size() && route.get(i + 1)[0] != route.get(i)[0]) {
				action = "EXC";
				changes++;
				time += TRANSFER_MINUTES;
				line = lines.get(route.get(++i)[0]);
				sta = line.stations.get(route.get(i)[1]);
			}
			first = Math.max(first, minutes(line.first));
			last = Math.min(last, minutes(line.last));
			total++;
			rows.append("<station>").append(tag("name", sta[1])).append(tag("action", action)).append(tag("line", line.name))
				.append(tag("staid", sta[0])).append(tag("dr", sta[5])).append("</station>");
		}
		double adult = 4.0 + 0.6 * (total - 1), single = Math.ceil(adult * 2) / 2 + 0.5;
		return "<route><summary>" + tag("total", total) + tag("interchange", changes) + tag("mintime", time + "分鐘")
			+ tag("ftrain", clock(first)) + tag("ltrain", clock(last)) + "</summary><fare>" + tag("adult", fare(adult))
			+ tag("student", fare(adult / 2)) + tag("conce", fare(adult / 2)) + tag("adultsjt", fare(single))
			+ tag("concesjt", fare(single / 2)) + "</fare>" + rows + "</route>";
	}

	static String clock(int m) {
		return String.format("%02d:%02d", m / 60 % 24, m % 60);
	}

	/** A solid w x h PNG. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) raw.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
		}
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		int32(ihdr, w);
		int32(ihdr, h);
		ihdr.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		int32(out, data.length);
		out.write(name);
		out.write(data);
		int32(out, (int) crc.getValue());
	}

	static void int32(ByteArrayOutputStream out, int v) {
		out.write(v >> 24);
		out.write(v >> 16);
		out.write(v >> 8);
		out.write(v);
	}

	// A light tint of a colour, for the station art that the app writes black names on.
	static int tint(int rgb, int percent) {
		int r = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int v = rgb >> shift & 0xff;
			r |= (v + (255 - v) * percent / 100) << shift;
		}
		return r;
	}

	static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
			+ "</title></head><body>" + body + "</body></html>";
	}

	// A route map: every station of the lines, with the links the app acts on; the ids after # are marked.
	static String routeMap(boolean lightRail) {
		StringBuilder b = new StringBuilder("<style>.on{background:#ffe082}.ex{background:#ffab91}</style><p><a href=\"GO\">搜尋路綫</a></p>");
		for (Line l : lines) {
			if (l.lightRail != lightRail) continue;
			b.append("<h2 style=\"color:#").append(String.format("%06X", l.colour)).append("\">").append(l.name).append("</h2>");
			for (String[] s : l.stations)
				b.append("<p class=\"s").append(s[0]).append("\">").append(s[1]).append(" <a href=\"selectOri-").append(s[0])
					.append("\">起點</a> <a href=\"selectDes-").append(s[0]).append("\">終點</a> <a href=\"switchFav-")
					.append(s[0]).append("\">我的車站</a> <a href=\"stationInfo-").append(s[0]).append("\">車站資料</a></p>");
		}
		b.append("<script>location.hash.substring(1).split(',').forEach(function(id){var ex=id.charAt(0)=='-';")
			.append("document.querySelectorAll('.s'+id.replace('-','')).forEach(function(e){e.className+=ex?' ex':' on';});});</script>");
		return page("路綫圖", b.toString());
	}

	static String stationPage(String[] s) {
		StringBuilder on = new StringBuilder();
		for (Line l : lines) for (String[] t : l.stations) if (t[0].equals(s[0])) on.append(' ').append(l.name);
		return "<h1>" + s[2] + "</h1><p>綫路：" + on + "</p><p>位置：" + s[3] + ", " + s[4] + "</p>";
	}

	/** The data package hk_tc.zip, the same bytes every time. */
	static byte[] buildPackage() throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<>();
		StringBuilder xml = new StringBuilder("<stations>");
		for (Line l : lines) {
			files.put("images/line_" + l.id + ".png", png(106, 22, l.colour));
			files.put("images/station_" + l.id + ".png", png(53, 24, tint(l.colour, 80)));
			files.put("images/station_s_" + l.id + ".png", png(53, 24, tint(l.colour, 60)));
			files.put("images/station_t_" + l.id + ".png", png(53, 24, tint(l.colour, 70)));
			xml.append("<line>").append(tag("id", l.id)).append(tag("name", l.name));
			for (String[] s : l.stations) {
				xml.append("<station>").append(tag("id", s[0])).append(tag("name", s[1])).append(tag("fullname", s[2]))
					.append(tag("lat", s[3])).append(tag("lng", s[4])).append("</station>");
				if (!l.lightRail) {
					files.put("stainfo/sta_" + s[0] + ".htm", page(s[1], stationPage(s) + "<img src=\"sta_" + s[0] + ".png\">")
						.getBytes(StandardCharsets.UTF_8));
					files.put("stainfo/sta_" + s[0] + ".png", png(160, 120, tint(l.colour, 40)));
				}
			}
			xml.append("</line>");
		}
		files.put("assets/stations.xml", xml.append("</stations>").toString().getBytes(StandardCharsets.UTF_8));
		files.put("assets/route_map_v4.htm", routeMap(false).getBytes(StandardCharsets.UTF_8));
		files.put("assets/lr_route_map_v4.htm", routeMap(true).getBytes(StandardCharsets.UTF_8));
		for (String ori : stations.keySet())
			for (int c = 0; c < 4; c++) {
				StringBuilder data = new StringBuilder();
				for (String des : stations.keySet())
					if (!des.equals(ori)) data.append(des).append('\n').append(routeXml(ori, des, c)).append('\n');
				files.put("assets/data/sta_" + ori + (c == 0 ? "" : "_" + c) + ".xml", data.toString().getBytes(StandardCharsets.UTF_8));
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				ZipEntry e = new ZipEntry(f.getKey());
				e.setTime(1325419200000L);
				zip.putNextEntry(e);
				zip.write(f.getValue());
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		} catch (IOException e) {
			// the app closed the connection early, as it does when its package is up to date
		}
	}

	static void html(HttpExchange ex, int status, String title, String body) throws IOException {
		send(ex, status, "text/html; charset=utf-8", page(title, body).getBytes(StandardCharsets.UTF_8));
	}

	public static HttpServer start(int port) throws IOException {
		final byte[] pkg = buildPackage();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/update.asp", ex -> send(ex, 200, "application/zip", pkg));
		server.createContext("/api/", ex -> {
			Map<String, String> q = query(ex);
			int c = 0;
			try {
				c = Integer.parseInt(q.getOrDefault("c", "0"));
			} catch (NumberFormatException e) {
				// the quickest route
			}
			String xml = routeXml(q.getOrDefault("ori", ""), q.getOrDefault("des", ""), c);
			send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/api/roadmap.asp", ex -> {
			String[] s = stations.get(query(ex).getOrDefault("staid", ""));
			if (s == null) html(ex, 404, "找不到車站", "<h1>找不到車站</h1>");
			else html(ex, 200, s[1], stationPage(s));
		});
		server.createContext("/promo/", ex -> {
			StringBuilder b = new StringBuilder("<h1>路綫資料</h1><ul>");
			for (Line l : lines) b.append("<li>").append(l.name).append("：").append(l.stations.size()).append(" 個站</li>");
			html(ex, 200, "路綫資料", b.append("</ul><p>資料包 ").append(pkg.length / 1024).append(" KB</p>").toString());
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 2 && args[0].equals("--package")) {
			try (FileOutputStream out = new FileOutputStream(args[1])) {
				out.write(buildPackage());
			}
			return;
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8471;
		start(port);
		System.out.println("Serving on http://localhost:" + port + "/");
	}
}
