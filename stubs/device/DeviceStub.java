/*
 * A plain stand-in for the measuring device that ReportReceiver talks to over HTTP
 * (Device/BinomSession.java). It is not the device's firmware: it answers the requests that the
 * program sends (ReportReceiver/RepReceiver.java) from the files of a data folder, read at every
 * request.
 *
 * Run: java stubs/device/DeviceStub.java <address:port> <data folder> <login> <password> [days]
 *
 * The data folder holds vars.sht, passport.xml, cfg.xml, corresp.xml, InfoModel.xml and osc.tm
 * (served as they are), energy.xml and profile1.xml / profile2.xml (templates where {DATE} is the
 * asked date), journal.xml (the events), osc/NNN.OSC, NNN.BIN, NNN.DB (the oscillograms), and
 * QualityStat.txt, HarmonicStat.txt, InterHarmonicStat.txt (a record a line: value95 max norm95
 * normMax) and DipStat.txt (39 counts). The statistics archive holds, for each of the last [days]
 * days (3 when not given), one file of each name ending at that day's local midnight.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceStub
{
	static final Charset CP1251 = Charset.forName("windows-1251");
	static final String[] STATS = {"QualityStat", "HarmonicStat", "InterHarmonicStat", "DipStat"};

	static Path dataDir;
	static String login;
	static String password;
	static int days = 3;

	public static void main(String[] args) throws IOException
	{
		String[] hostPort = args[0].split(":");
		dataDir = Paths.get(args[1]);
		login = args[2];
		password = args[3];
		if (args.length > 4)
			days = Integer.parseInt(args[4]);

		HttpServer server = HttpServer.create(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 0);
		server.createContext("/", DeviceStub::handle);
		server.start();
		System.out.println("Device stand-in on " + args[0] + ", data " + dataDir.toAbsolutePath());
	}

	static void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
			switch (path)
			{
			case "/~login":
				Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				boolean ok = login.equals(form.get("login")) && password.equals(form.get("password"));
				send(ex, ok ? 200 : 401, "text/plain", (ok ? "OK" : "Unauthorized").getBytes());
				return;
			case "/~logout":
				send(ex, 200, "text/plain", "OK".getBytes());
				return;
			case "/utils/vars.sht":
				file(ex, dataDir.resolve("vars.sht"), "text/plain");
				return;
			case "/~passport":
				file(ex, dataDir.resolve("passport.xml"), "text/xml");
				return;
			case "/~cfg_ask_xml":
				file(ex, dataDir.resolve("cfg.xml"), "text/xml");
				return;
			case "/~svg":
				file(ex, dataDir.resolve(Paths.get(q.get("src")).getFileName()), "text/xml");
				return;
			case "/askue/~energy":
				template(ex, "energy.xml", q.get("date"));
				return;
			case "/askue/~profile":
				template(ex, "profile" + q.get("type") + ".xml", q.get("day"));
				return;
			case "/journal/~event":
				journal(ex, q);
				return;
			case "/Osc/~osc":
				osc(ex, q);
				return;
			case "/~svginfo":
				String name = q.get("name");
				String stat = name.substring(name.indexOf(':') + 1);
				send(ex, 200, "text/plain", (stat + ": " + days + " files, period day").getBytes());
				return;
			case "/~svgfilelist":
				svgFileList(ex, q);
				return;
			case "/~svgfile":
			case "/~svgdata":
				svgFile(ex, q);
				return;
			default:
				notFound(ex);
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			send(ex, 200, "text/plain", "Bad Request".getBytes());
		}
	}

	static Map<String, String> parse(String query)
	{
		Map<String, String> m = new HashMap<>();
		if (query == null || query.isEmpty())
			return m;
		for (String pair : query.split("&"))
		{
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	static void notFound(HttpExchange ex) throws IOException
	{
		send(ex, 200, "text/plain", "Error 404 Not Found".getBytes());
	}

	static void file(HttpExchange ex, Path p, String type) throws IOException
	{
		if (Files.isRegularFile(p))
			send(ex, 200, type, Files.readAllBytes(p));
		else
			notFound(ex);
	}

	// meter readings and load profiles: the template with the asked date; no data after today
	static void template(HttpExchange ex, String name, String date) throws IOException
	{
		String today = LocalDate.now().toString().replace("-", "");
		Path p = dataDir.resolve(name);
		if (date == null || date.compareTo(today) > 0 || !Files.isRegularFile(p))
		{
			send(ex, 200, "text/plain", "Bad Request".getBytes());
			return;
		}
		String xml = new String(Files.readAllBytes(p), CP1251).replace("{DATE}", date);
		send(ex, 200, "text/xml", xml.getBytes(CP1251));
	}

	// events after `since`, or the last ones before `before`, oldest first, at most `records`
	static void journal(HttpExchange ex, Map<String, String> q) throws IOException
	{
		String xml = new String(Files.readAllBytes(dataDir.resolve("journal.xml")), CP1251);
		Matcher m = Pattern.compile("<event\\b[^>]*timestamp=\"(\\d+)\"[^>]*>.*?</event>", Pattern.DOTALL).matcher(xml);
		List<String> events = new ArrayList<>();
		int records = Integer.parseInt(q.getOrDefault("records", "500"));
		while (m.find())
		{
			String ts = m.group(1);
			if (q.containsKey("since") ? ts.compareTo(q.get("since")) > 0 : ts.compareTo(q.getOrDefault("before", "99999999999999")) < 0)
				events.add(m.group());
		}
		if (q.containsKey("since"))
			events = events.subList(0, Math.min(records, events.size()));
		else
			events = events.subList(Math.max(0, events.size() - records), events.size());
		String body = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\r\n<message><measuringtool>" + String.join("", events) + "</measuringtool></message>";
		send(ex, 200, "text/xml", body.getBytes(CP1251));
	}

	static void osc(HttpExchange ex, Map<String, String> q) throws IOException
	{
		Path dir = dataDir.resolve("osc");
		if (q.containsKey("info"))
		{
			long count = Files.isDirectory(dir) ? Files.list(dir).filter(p -> p.toString().endsWith(".OSC")).count() : 0;
			send(ex, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"windows-1251\"?><osc countMax=\"" + count + "\"/>").getBytes());
		}
		else if (q.containsKey("data4"))
			file(ex, dataDir.resolve("osc.tm"), "application/octet-stream");
		else if (q.containsKey("data2"))
			file(ex, dir.resolve(q.get("file") + ".BIN"), "application/octet-stream");
		else if (q.containsKey("data3"))
			file(ex, dir.resolve(q.get("file") + ".DB"), "application/octet-stream");
		else
			file(ex, dir.resolve(q.get("file") + ".OSC"), "text/xml");
	}

	// the archive: end time (seconds since 1970) of each of the last `days` days, newest last
	static List<Long> archive()
	{
		List<Long> ends = new ArrayList<>();
		LocalDate today = LocalDate.now();
		for (int i = days - 1; i >= 0; i--)
			ends.add(today.minusDays(i).atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
		return ends;
	}

	static void svgFileList(HttpExchange ex, Map<String, String> q) throws IOException
	{
		long start = q.containsKey("start") ? Long.parseLong(q.get("start")) / 1000000000L : Long.MIN_VALUE;
		long end = q.containsKey("end") ? Long.parseLong(q.get("end")) / 1000000000L : Long.MAX_VALUE;
		List<String> names = new ArrayList<>();
		for (long t : archive())
			if (t >= start && t <= end)
				names.add(String.format("%X", t));
		send(ex, 200, "text/plain", String.join(";", names).getBytes());
	}

	static void svgFile(HttpExchange ex, Map<String, String> q) throws IOException
	{
		String name = q.get("name");
		String stat = name.substring(name.indexOf(':') + 1);
		List<Long> ends = archive();
		long end = q.containsKey("file") ? Long.parseLong(q.get("file"), 16) : ends.get(ends.size() - 1);
		Path values = dataDir.resolve((stat.equalsIgnoreCase("sumrep") ? "QualityStat" : stat) + ".txt");
		if (!ends.contains(end) || !Files.isRegularFile(values))
		{
			notFound(ex);
			return;
		}
		send(ex, 200, "application/octet-stream", statFile(stat, end, Files.readAllLines(values)));
	}

	// a statistic file as DateTimeClass and ReportCreator read it: a 96-byte header, then the records
	static byte[] statFile(String stat, long end, List<String> lines)
	{
		List<Number> values = new ArrayList<>();
		boolean dip = stat.equalsIgnoreCase("DipStat");
		for (String line : lines)
			for (String v : line.trim().split("\\s+"))
				if (!v.isEmpty())
					values.add(dip ? (Number) Integer.parseInt(v) : (Number) Float.parseFloat(v));
		ByteBuffer bb = ByteBuffer.allocate(96 + values.size() * (dip ? 2 : 4)).order(ByteOrder.LITTLE_ENDIAN);
		ZonedDateTime e = ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(end), ZoneOffset.UTC);
		ZonedDateTime s = e.minusDays(1);
		putTime(bb, 81, s);
		putTime(bb, 86, e);
		if (dip)
		{
			bb.put(33, (byte) (e.getYear() - 2000)).put(34, (byte) e.getMonthValue()).put(35, (byte) e.getDayOfMonth());
			bb.put(72, (byte) e.getHour()).put(73, (byte) e.getMinute());
		}
		bb.position(96);
		for (Number n : values)
		{
			if (dip)
				bb.putShort(n.shortValue());
			else
				bb.putFloat(n.floatValue());
		}
		return bb.array();
	}

	static void putTime(ByteBuffer bb, int pos, ZonedDateTime t)
	{
		bb.put(pos, (byte) (t.getYear() - 2000)).put(pos + 1, (byte) t.getMonthValue()).put(pos + 2, (byte) t.getDayOfMonth());
		bb.put(pos + 3, (byte) t.getHour()).put(pos + 4, (byte) t.getMinute());
	}
}
