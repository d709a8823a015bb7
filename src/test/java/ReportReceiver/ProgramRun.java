/*
 * Sets up one isolated run of the program for a test: a fresh folder, device server processes that
 * each serve a copy of a data folder, a generated Report.xml, and a separate JVM that runs
 * RepReceiver inside that folder. Afterwards the test reads back the log, the listed files and the
 * produced .docx reports. Devices must be started before Report.xml is written, because Device()
 * needs the address with the port that StartDevice returns. Stop belongs in a finally block, since
 * the device processes otherwise keep running after the test.
 */
package ReportReceiver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

//Тестовая обвязка: папка программы с Report.xml, заглушки устройств и запуск программы, как у пользователей
class ProgramRun
{
	/**
	 * Resolved from the JVM's current directory, so the stubs/ and target/ paths below assume the
	 * tests run from the project root.
	 */
	static final Path ROOT = Paths.get("").toAbsolutePath();
	/**
	 * Used for Report.xml and the log because Report() declares windows-1251 in its XML prolog.
	 */
	static final Charset CP1251 = Charset.forName("windows-1251");
	/**
	 * The java launcher of the JDK running the tests, so both child processes use the same
	 * runtime; DeviceStub.java is started as a single source file.
	 */
	static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

	/**
	 * The folder is unique for each run because of the nanoTime suffix, so a repeated test never
	 * meets files left by an earlier run.
	 */
	final Path dir;
	/**
	 * Holds the device processes for Stop; stubData is filled in step with it but nothing here
	 * reads it.
	 */
	final List<Process> stubs = new ArrayList<>();
	final List<Path> stubData = new ArrayList<>();

	ProgramRun(String sName) throws IOException
	{
		dir = ROOT.resolve("target/runs/" + sName + "-" + System.nanoTime());
		Files.createDirectories(dir);
	}

	//заглушка устройства на 127.0.0.n с копией данных stubs/device/data<n>
	String StartDevice(int n) throws Exception
	{
		// Files.copy in CopyTree throws if a target file already exists, so each n can be started
		// only once per run.
		Path data = dir.resolve("device" + n);
		CopyTree(ROOT.resolve("stubs/device/data" + n), data);
		int nPort;
		// Binding port 0 makes the OS choose a free port; the socket is closed at once so the
		// device process can bind that port itself.
		try (ServerSocket ss = new ServerSocket(0))
		{
			nPort = ss.getLocalPort();
		}
		String sAddr = "127.0.0." + n + ":" + nPort;
		// The arguments are address, data folder, login, password and the number of archived days
		// (3) that the device reports.
		Process p = new ProcessBuilder(JAVA, ROOT.resolve("stubs/device/DeviceStub.java").toString(), sAddr, data.toString(), "admin", "admin", "3")
				.redirectErrorStream(true).redirectOutput(dir.resolve("device" + n + ".log").toFile()).start();
		stubs.add(p);
		stubData.add(data);
		// Polls by connecting up to 300 times with 100 ms pauses, about 30 s plus connect time,
		// before giving up.
		for (int i = 0; i < 300; i++)
		{
			try (Socket s = new Socket("127.0.0." + n, nPort))
			{
				// A successful connect only shows the server is listening; the probe socket is
				// closed by try-with-resources.
				return sAddr;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("stand-in did not start");
	}

	//общие параметры Report.xml; sOverrides вида "Name=Value"
	static String Report(String[] sOverrides, String... sDevices)
	{
		// CloseProgram=Yes by default so the program ends by itself and Run's waitFor can return;
		// Timer 0 keeps it to a single pass.
		String[][] sDefaults = {{"Timer", "0"}, {"SendMail", "No"}, {"EnergyQueryDepth", "2"}, {"ReportQueryDepth", "3"},
				{"ReportSaveDepth", "30"}, {"Log", "Yes"}, {"SaveAllReports", "Yes"}, {"CloseProgram", "Yes"}};
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\r\n<Report>\r\n");
		for (String[] sParam : sDefaults)
		{
			String sValue = sParam[1];
			// Every override is checked, so the last matching one wins; an override whose name is
			// not among the defaults is dropped. For example {"Timer=1", "CloseProgram=No"} yields
			// <Timer>1</Timer> and <CloseProgram>No</CloseProgram>.
			for (String sOver : sOverrides)
				if (sOver.startsWith(sParam[0] + "="))
					sValue = sOver.substring(sParam[0].length() + 1);
			sb.append("  <").append(sParam[0]).append('>').append(sValue).append("</").append(sParam[0]).append(">\r\n");
		}
		// The device fragments from Device() go after the general parameters, just before
		// </Report>.
		for (String sDev : sDevices)
			sb.append(sDev);
		return sb.append("</Report>\r\n").toString();
	}

	//одно устройство; sYes - параметры со значением Yes (DownloadFiles, GetEnergy, ...)
	static String Device(String sIp, String sPassword, String... sYes)
	{
		StringBuilder sb = new StringBuilder("  <ReportParam>\r\n    <RetriesCount>1</RetriesCount>\r\n");
		sb.append("    <IpAddress>").append(sIp).append("</IpAddress>\r\n    <UserName>admin</UserName>\r\n");
		sb.append("    <Password>").append(sPassword).append("</Password>\r\n");
		// Each of the seven tags is always written; a tag gets Yes only if it is named in sYes.
		// Device(ip, "admin", "DownloadFiles") gives DownloadFiles Yes and the other six No, and
		// names outside this list are ignored.
		for (String sTag : new String[] {"DownloadFiles", "GetEnergy", "GetReports", "GetWaveform", "GetJournal", "SendEmail", "SaveBin"})
			sb.append("    <").append(sTag).append('>').append(Arrays.asList(sYes).contains(sTag) ? "Yes" : "No").append("</").append(sTag).append(">\r\n");
		return sb.append("  </ReportParam>\r\n").toString();
	}

	void Write(String sName, String sText) throws IOException
	{
		Files.write(dir.resolve(sName), sText.getBytes(CP1251));
	}

	//запуск программы в папке dir; ждёт её завершения (CloseProgram = Yes)
	int Run(int nSeconds) throws Exception
	{
		Process p = Start();
		// If the program is still running after nSeconds, it is killed and the test fails with the
		// log text.
		if (!p.waitFor(nSeconds, TimeUnit.SECONDS))
		{
			p.destroyForcibly();
			throw new AssertionError("the program did not end by itself:\n" + Log());
		}
		return p.exitValue();
	}

	Process Start() throws IOException
	{
		// The child uses the test class path, so it runs the built program classes, and the folder
		// as its working directory, so it finds Report.xml there. Output is appended to out.txt,
		// so several Start calls on one run accumulate in it.
		return new ProcessBuilder(JAVA, "-Dfile.encoding=windows-1251", "-Dsun.stdout.encoding=UTF-8",
				"-cp", System.getProperty("java.class.path"), "ReportReceiver.RepReceiver")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("out.txt").toFile())).start();
	}

	//ReportReceiver.log (Log = Yes)
	String Log() throws IOException
	{
		Path p = dir.resolve("ReportReceiver.log");
		// Gives an empty string while the log does not exist yet, so polling callers can call it
		// before the program writes anything.
		return Files.exists(p) ? new String(Files.readAllBytes(p), CP1251) : "";
	}

	String DeviceLog(int n) throws IOException
	{
		// Decoded with the platform default charset, unlike Log.
		return new String(Files.readAllBytes(dir.resolve("device" + n + ".log")));
	}

	//папка устройства: <StationVoltage>/<ConnectionName> (<ip>)
	Path DeviceDir(int n)
	{
		// Only 1 is mapped to its own folder; any other n gives the folder of device 2.
		return n == 1 ? dir.resolve("110 кВ/Подстанция 1 (127.0.0.1)") : dir.resolve("35 кВ/Подстанция 2 (127.0.0.2)");
	}

	static List<String> Names(Path p) throws IOException
	{
		// A missing folder gives an empty list instead of an exception, so tests can assert that
		// nothing was saved.
		if (!Files.isDirectory(p))
			return new ArrayList<>();
		try (Stream<Path> s = Files.list(p))
		{
			// Sorted so the list and its toString in assertion messages are stable.
			return s.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	//текст word/document.xml без разметки
	static String DocText(Path p) throws IOException
	{
		try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(p.toFile()))
		{
			String sXml = new String(z.getInputStream(z.getEntry("word/document.xml")).readAllBytes(), "UTF-8");
			// The order matters: cell and paragraph ends are turned into separators before all
			// tags are stripped. "<w:tc><w:p><w:t>K2U</w:t></w:p></w:tc>" becomes "K2U\n | ".
			return sXml.replaceAll("</w:tc>", " | ").replaceAll("</w:p>|</w:tr>", "\n").replaceAll("<[^>]+>", "");
		}
	}

	void Stop()
	{
		// Only the device processes are killed; a process returned by Start has to be destroyed by
		// the caller.
		for (Process p : stubs)
			p.destroyForcibly();
	}

	static void CopyTree(Path from, Path to) throws IOException
	{
		try (Stream<Path> s = Files.walk(from))
		{
			// A plain loop over the iterator rather than forEach with a lambda, so the IOException
			// from copy can propagate.
			for (Path p : (Iterable<Path>) s::iterator)
			{
				// Files.walk lists a directory before its contents, starting with from itself, so
				// every parent is created before anything is copied into it.
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t);
			}
		}
	}
}
