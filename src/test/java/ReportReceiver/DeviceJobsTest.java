package ReportReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import Device.BinomSession;
import Device.Device_2;

//сеанс с устройством, энергия, осциллограммы, журнал событий
public class DeviceJobsTest
{
	@Test
	public void WrongPasswordSkipsToTheNextDevice() throws Exception
	{
		ProgramRun run = new ProgramRun("session");
		try
		{
			String sDev1 = run.StartDevice(1);
			String sDev2 = run.StartDevice(2);
			//второе устройство не сообщает mainstype
			Files.write(run.stubData.get(1).resolve("vars.sht"), "{\"device\": \"BINOM337\", \"serial\": \"1002\"}".getBytes());
			run.Write("Report.xml", ProgramRun.Report(new String[0],
					ProgramRun.Device(sDev1, "wrong", "DownloadFiles"), ProgramRun.Device(sDev2, "admin", "DownloadFiles")));
			assertEquals(0, run.Run(60));
			String sLog = run.Log();
			assertTrue(sLog, sLog.matches("(?s).*IP: " + sDev1 + "\\] Неудачная авторизация.*"));
			assertTrue(sLog, sLog.matches("(?s).*IP: " + sDev2 + "\\] Выполнено.*"));
			assertTrue(run.DeviceLog(2).contains("GET /~passport"));
		}
		finally
		{
			run.Stop();
		}
	}

	@Test
	public void EnergyIsSavedReportedAndReadFromDiskNextTime() throws Exception
	{
		ProgramRun run = new ProgramRun("energy");
		try
		{
			String sDev1 = run.StartDevice(1);
			String sDev2 = run.StartDevice(2);
			//профиль 2 второго устройства - без каналов с кодом больше 4
			Path profile = run.stubData.get(1).resolve("profile2.xml");
			Files.write(profile, new String(Files.readAllBytes(profile), ProgramRun.CP1251).replaceAll("(?s)<measuringchannel code=\"05\".*?</measuringchannel>", "").getBytes(ProgramRun.CP1251));
			run.Write("Report.xml", ProgramRun.Report(new String[0],
					ProgramRun.Device(sDev1, "admin", "DownloadFiles", "GetEnergy"), ProgramRun.Device(sDev2, "admin", "DownloadFiles", "GetEnergy")));
			assertEquals(0, run.Run(120));

			Path dir = run.DeviceDir(1).resolve("Энергия");
			List<String> vNames = ProgramRun.Names(dir);
			String sToday = GetDateTime.DateTimeClass.GetCurDate(0);
			assertTrue(vNames.toString(), vNames.contains("80020_7700000001_" + sToday + ".xml"));
			assertTrue(vNames.toString(), vNames.contains("80020_7700000001_" + sToday + "_2.xml"));
			assertTrue(vNames.contains("MeterReadings_" + sToday.substring(0, 6) + "01.xml"));
			assertEquals(3, vNames.stream().filter(s -> s.endsWith(".docx")).count());
			assertTrue(Files.exists(run.DeviceDir(2).resolve("Энергия/80020_7700000002_" + sToday + "_2.xml")));

			//показания каждого устройства - только его собственные
			String sReadings1 = ProgramRun.DocText(dir.resolve(
					vNames.stream().filter(s -> s.startsWith("Показания")).findFirst().get()));
			assertTrue(sReadings1.contains("1012.500"));
			assertFalse(sReadings1.contains("2012.500"));
			String sAll = ProgramRun.DocText(run.dir.resolve(ProgramRun.Names(run.dir).stream().filter(s -> s.endsWith(".docx")).findFirst().get()));
			assertTrue(sAll.contains("1001") && sAll.contains("1002") && sAll.contains("2012.500"));
			String sProfile = ProgramRun.DocText(dir.resolve(vNames.stream().filter(s -> s.startsWith("Профиль") && s.contains(GetDateTime.DateTimeClass.GetPeriod(0))).findFirst().get()));
			assertTrue(sProfile, sProfile.contains("Итого за сутки") && sProfile.contains("84.000"));

			//второй запуск: всё уже сохранено, ничего не запрашивается
			int nAsked = run.DeviceLog(1).split("/askue/", -1).length;
			assertEquals(0, run.Run(120));
			assertEquals(nAsked, run.DeviceLog(1).split("/askue/", -1).length);
		}
		finally
		{
			run.Stop();
		}
	}

	@Test
	public void OscillogramsBecomeOscxAndComtradeOnce() throws Exception
	{
		ProgramRun run = new ProgramRun("osc");
		try
		{
			String sDev1 = run.StartDevice(1);
			String sDev2 = run.StartDevice(2);
			run.Write("Report.xml", ProgramRun.Report(new String[0],
					ProgramRun.Device(sDev1, "admin", "DownloadFiles", "GetWaveform"), ProgramRun.Device(sDev2, "admin", "DownloadFiles", "GetWaveform")));
			assertEquals(0, run.Run(60));
			for (int n = 1; n <= 2; n++)
			{
				Path dir = run.DeviceDir(n).resolve("Осциллограммы/2025.12.17");
				assertEquals(ProgramRun.Names(dir).toString(), 3, ProgramRun.Names(dir).size());
				assertTrue(Files.exists(dir.resolve("000_landero.cfg")));
				assertTrue(Files.readAllLines(dir.resolve("000_landero.dat")).size() == 512);
				assertTrue(Files.exists(dir.resolve("100" + n + "_osc_20251217_08.00.00.000.oscx")));
			}
			String sList = new String(Files.readAllBytes(run.dir.resolve("FilesList.xml")), ProgramRun.CP1251);
			assertTrue(sList.contains("name=\"000.BIN\""));

			assertEquals(0, run.Run(60));
			assertTrue(run.Log().contains("Файл: 000.BIN уже загружен"));
		}
		finally
		{
			run.Stop();
		}
	}

	@Test
	public void OscillogramFilesStayWhenTheArchiveFails() throws Exception
	{
		ProgramRun run = new ProgramRun("oscfail");
		try
		{
			String sDev1 = run.StartDevice(1);
			Path dir = run.DeviceDir(1).resolve("Осциллограммы/2025.12.17");
			Files.createDirectories(dir.resolve("1001_osc_20251217_08.00.00.000.oscx"));	//архив записать нельзя
			run.Write("Report.xml", ProgramRun.Report(new String[0], ProgramRun.Device(sDev1, "admin", "DownloadFiles", "GetWaveform")));
			assertEquals(0, run.Run(60));
			assertTrue(run.Log().contains("Не удалось создать OSCView для: 000.BIN"));
			for (String sName : new String[] {"000.BIN", "000.OSC", "000.DB", "000_landero.dat"})
				assertTrue(sName, Files.exists(dir.resolve(sName)));
		}
		finally
		{
			run.Stop();
		}
	}

	//сеанс истёк: ответ 401 на запрос данных - повторная авторизация и повтор запроса
	@Test
	public void ExpiredSessionLogsInAgain() throws Exception
	{
		int[] nLogins = {0};
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", ex -> {
			boolean bLogin = ex.getRequestURI().getPath().equals("/~login");
			if (bLogin)
				nLogins[0]++;
			byte[] bBody = "\"serial\": \"1001\"".getBytes();
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(bLogin || nLogins[0] > 1 ? 200 : 401, bBody.length);
			ex.getResponseBody().write(bBody);
			ex.close();
		});
		srv.start();
		try
		{
			String sAddr = "127.0.0.1:" + srv.getAddress().getPort();
			BinomSession ses = new BinomSession(new Device_2("0", 1, false, "", 3, 30, false, true, true, true, sAddr, "admin", "admin",
					false, false, false, false, false), null, false);
			assertTrue(ses.Login());
			assertEquals("\"serial\": \"1001\"", ses.GetHtmlData("http://" + sAddr + "/utils/vars.sht"));
			assertEquals(2, nLogins[0]);
		}
		finally
		{
			srv.stop(0);
		}
	}

	@Test
	public void JournalAddsOnlyNewerEvents() throws Exception
	{
		ProgramRun run = new ProgramRun("journal");
		try
		{
			String sDev1 = run.StartDevice(1);
			run.Write("Report.xml", ProgramRun.Report(new String[0], ProgramRun.Device(sDev1, "admin", "DownloadFiles", "GetJournal")));
			assertEquals(0, run.Run(60));
			Path xml = run.DeviceDir(1).resolve("EventsJournal.xml");
			assertEquals(5, new String(Files.readAllBytes(xml), ProgramRun.CP1251).split("<event ", -1).length - 1);

			Path journal = run.stubData.get(0).resolve("journal.xml");
			String sJournal = new String(Files.readAllBytes(journal), ProgramRun.CP1251).replace("</measuringtool>",
					"<event type=\"1\" num=\"6\" timestamp=\"20261216090000\"><name>Новое событие</name></event>\r\n</measuringtool>");
			Files.write(journal, sJournal.getBytes(ProgramRun.CP1251));
			assertEquals(0, run.Run(60));
			String sXml = new String(Files.readAllBytes(xml), ProgramRun.CP1251);
			assertEquals(6, sXml.split("<event ", -1).length - 1);
			assertTrue(run.DeviceLog(1).contains("since=20261215170500"));
			assertTrue(ProgramRun.DocText(run.DeviceDir(1).resolve("EventsJournal.docx")).contains("Новое событие"));
		}
		finally
		{
			run.Stop();
		}
	}
}
