/*
 * Tests start, timer and exit. The window tests call RepReceiver.main in this JVM with user.dir
 * pointed at the run folder, then read the Swing window through the static RepReceiver.wnd and
 * dispose it in finally. Runs that must end by themselves, or repeat on a timer, use a separate
 * JVM through ProgramRun.
 */
package ReportReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.Test;

//запуск, таймер, закрытие
public class StartCloseTest
{
	//RepReceiver.main в папке sDir, как при запуске из неё
	private static void RunMain(ProgramRun run) throws Exception
	{
		String sUserDir = System.getProperty("user.dir");
		// The old value is put back in finally, so later tests see the original directory even if
		// main throws.
		System.setProperty("user.dir", run.dir.toString());
		try
		{
			RepReceiver.main(new String[0]);
		}
		finally
		{
			System.setProperty("user.dir", sUserDir);
		}
	}

	/**
	 * A depth-first search in component order that returns the first match, or null if there is
	 * none.
	 */
	private static <T> T Find(Container c, Class<T> cls)
	{
		for (Component comp : c.getComponents())
		{
			if (cls.isInstance(comp))
				return cls.cast(comp);
			if (comp instanceof Container)
			{
				T t = Find((Container) comp, cls);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	@Test
	public void WindowListsTheDevicesOfReportXml() throws Exception
	{
		ProgramRun run = new ProgramRun("start");
		// CloseProgram=No keeps the window open; port 1 is only a listed address, and no device is
		// started for it.
		run.Write("Report.xml", ProgramRun.Report(new String[] {"CloseProgram=No"},
				ProgramRun.Device("127.0.0.1:1", "admin"), ProgramRun.Device("127.0.0.2:1", "admin")));
		RunMain(run);
		try
		{
			JTable tbl = Find(RepReceiver.wnd.getContentPane(), JTable.class);
			assertEquals(2, tbl.getRowCount());
			assertEquals("127.0.0.1:1", tbl.getValueAt(0, 1));
			assertEquals("127.0.0.2:1", tbl.getValueAt(1, 1));
			// The first column of the first row is expected to hold false.
			assertEquals(false, tbl.getValueAt(0, 0));
		}
		finally
		{
			RepReceiver.wnd.dispose();
		}
	}

	@Test
	public void MissingReportXmlIsShownInTheLog() throws Exception
	{
		ProgramRun run = new ProgramRun("noreport");
		RunMain(run);
		try
		{
			String sLog = Find(RepReceiver.wnd.getContentPane(), JTextArea.class).getText();
			assertTrue(sLog, sLog.contains("Report.xml не найден"));
		}
		finally
		{
			RepReceiver.wnd.dispose();
		}
	}

	@Test
	public void ExitTickWritesBackAndEnds() throws Exception
	{
		ProgramRun run = new ProgramRun("exit");
		String sDev = run.StartDevice(1);
		try
		{
			run.Write("Report.xml", ProgramRun.Report(new String[0], ProgramRun.Device(sDev, "admin", "DownloadFiles")));
			// After a run that ends by itself, Report.xml is written back and must still hold the
			// same CloseProgram and DownloadFiles settings.
			assertEquals(0, run.Run(60));
			String sReport = new String(Files.readAllBytes(run.dir.resolve("Report.xml")), ProgramRun.CP1251);
			assertTrue(sReport.contains("<CloseProgram>Yes</CloseProgram>"));
			assertTrue(sReport.contains("<DownloadFiles>Yes</DownloadFiles>"));
			assertTrue(run.Log().contains("Выполнено"));
			// MailFiles.txt is expected even though SendMail is No.
			assertTrue(Files.exists(run.dir.resolve("MailFiles.txt")));
		}
		finally
		{
			run.Stop();
		}
	}

	@Test
	public void TimerAsksTheDevicesAgain() throws Exception
	{
		ProgramRun run = new ProgramRun("timer");
		String sDev = run.StartDevice(1);
		Process p = null;
		try
		{
			run.Write("Report.xml", ProgramRun.Report(new String[] {"Timer=1", "CloseProgram=No"}, ProgramRun.Device(sDev, "admin", "DownloadFiles", "GetReports")));
			// Start rather than Run, because with CloseProgram=No the program never ends by
			// itself.
			p = run.Start();
			// Polls for up to about 30 s; a split length of 4 means "Новая сессия" occurs at least
			// three times in the log.
			for (int i = 0; i < 300 && run.Log().split("Новая сессия", -1).length < 4; i++)
				Thread.sleep(100);
			assertTrue(run.Log(), run.Log().split("Новая сессия", -1).length >= 4);	//первый запрос по таймеру завершён
			//по таймеру отчёты запрашиваются с последнего полученного файла (конец суток - местная полночь)
			assertTrue(run.Log(), run.Log().contains("QualityStat, запрос отчётов по таймеру c " + GetDateTime.DateTimeClass.GetCurFormattedDate(0) + " 00:00"));
		}
		finally
		{
			// The program process is killed here because Stop only handles device processes.
			if (p != null)
				p.destroyForcibly();
			run.Stop();
		}
	}
}
