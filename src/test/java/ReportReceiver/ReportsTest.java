/*
 * Tests the statistics (ПИ ПКЭ) reports in two ways: full runs of the program against two device
 * servers through ProgramRun, and direct calls to ReportCreator with statistic buffers built by
 * Stat. In the full runs the device data decides the outcome: device 2's report is expected to be
 * marked non-conforming and device 1's is not. In the direct tests one ReportCreator is reused
 * across calls, so GetEnergyQuality reflects every report since the last ClearValues.
 */
package ReportReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Test;

import GetDateTime.DateTimeClass;

//отчёты ПИ ПКЭ
public class ReportsTest
{
	@Test
	public void ReportsForEveryDateAndOldOnesRemoved() throws Exception
	{
		ProgramRun run = new ProgramRun("reports");
		try
		{
			// Both devices start before Report.xml is written, since their addresses carry the
			// ports chosen at start.
			String sDev1 = run.StartDevice(1);
			String sDev2 = run.StartDevice(2);
			// A report and a dated folder for 2020.01.01 are planted beforehand; they are older
			// than the default ReportSaveDepth of 30 and must be removed by the run.
			Path old = run.DeviceDir(1).resolve("ПИ ПКЭ");
			Files.createDirectories(old.resolve("2020.01.01"));
			Files.write(old.resolve("ПИ ПКЭ_Подстанция 1_2020.01.01.docx"), new byte[1]);
			Files.write(old.resolve("2020.01.01/5E0BE100_QualityStat.bin"), new byte[1]);
			// Only device 1 has SaveBin, so only device 1 should keep binary files in a dated
			// folder.
			run.Write("Report.xml", ProgramRun.Report(new String[0],
					ProgramRun.Device(sDev1, "admin", "DownloadFiles", "GetReports", "SaveBin"), ProgramRun.Device(sDev2, "admin", "DownloadFiles", "GetReports")));
			assertEquals(0, run.Run(60));

			String sToday = DateTimeClass.GetCurFormattedDate(0);
			for (int n = 1; n <= 2; n++)
			{
				List<String> vNames = ProgramRun.Names(run.DeviceDir(n).resolve("ПИ ПКЭ"));
				// Three .docx files per device, which matches the three archived days the device
				// servers are started with and ReportQueryDepth 3. The planted 2020 report must
				// not be among them.
				assertEquals(vNames.toString(), 3, vNames.stream().filter(s -> s.endsWith(".docx")).count());
				assertTrue(vNames.contains("svginfo.cfg"));
				String sDoc = ProgramRun.DocText(run.DeviceDir(n).resolve("ПИ ПКЭ/ПИ ПКЭ_Подстанция " + n + "_" + sToday + ".docx"));
				assertTrue(sDoc.contains("серийный номер 100" + n) && sDoc.contains("K2U") && sDoc.contains("InterHarmonicStat"));
				// Only device 2's data is expected to produce the "не соответствует" verdict.
				assertEquals(n == 2, sDoc.contains("не соответствует"));
			}
			assertFalse(Files.exists(old.resolve("ПИ ПКЭ_Подстанция 1_2020.01.01.docx")));
			assertFalse(Files.exists(old.resolve("2020.01.01")));
			// Today's dated folder of device 1 must hold four saved files.
			assertEquals(4, ProgramRun.Names(old.resolve(sToday)).size());
			// Device 2 had no SaveBin, so no dated folder may exist for it.
			assertFalse(Files.exists(run.DeviceDir(2).resolve("ПИ ПКЭ/" + sToday)));
			assertTrue(new String(Files.readAllBytes(run.dir.resolve("FilesList.xml")), ProgramRun.CP1251).contains("_DipStat.bin</FileName>"));
		}
		finally
		{
			run.Stop();
		}
	}

	@Test
	public void SaveAllReportsNoWritesOnlyNonConforming() throws Exception
	{
		ProgramRun run = new ProgramRun("nonconforming");
		try
		{
			String sDev1 = run.StartDevice(1);
			String sDev2 = run.StartDevice(2);
			run.Write("Report.xml", ProgramRun.Report(new String[] {"SaveAllReports=No"},
					ProgramRun.Device(sDev1, "admin", "DownloadFiles", "GetReports"), ProgramRun.Device(sDev2, "admin", "DownloadFiles", "GetReports")));
			assertEquals(0, run.Run(60));
			// With SaveAllReports=No, the conforming device 1 gets no report at all, while device
			// 2 still gets one for each of its three days.
			assertFalse(ProgramRun.Names(run.DeviceDir(1).resolve("ПИ ПКЭ")).stream().anyMatch(s -> s.endsWith(".docx")));
			assertEquals(3, ProgramRun.Names(run.DeviceDir(2).resolve("ПИ ПКЭ")).stream().filter(s -> s.endsWith(".docx")).count());
		}
		finally
		{
			run.Stop();
		}
	}

	//файл статистики, заканчивающийся в местную полночь dEnd
	private static ByteBuffer Stat(LocalDate dEnd, int nRecords)
	{
		// A 96-byte header followed by 16-byte records, each four little-endian floats. As the
		// comments at the calls show, the order is 95% value, maximum, 95% norm and maximum norm.
		ByteBuffer bb = ByteBuffer.allocate(96 + nRecords * 16).order(ByteOrder.LITTLE_ENDIAN);
		// The end is local midnight of dEnd expressed in UTC, because the header fields hold UTC
		// time.
		ZonedDateTime e = dEnd.atStartOfDay(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC);
		// The start (one day earlier) goes to byte 81 and the end to byte 86, each as year-2000,
		// month, day, hour, minute. t == e is an identity check that works because the array holds
		// e itself.
		for (ZonedDateTime t : new ZonedDateTime[] {e.minusDays(1), e})
		{
			int nPos = t == e ? 86 : 81;
			bb.put(nPos, (byte) (t.getYear() - 2000)).put(nPos + 1, (byte) t.getMonthValue()).put(nPos + 2, (byte) t.getDayOfMonth())
					.put(nPos + 3, (byte) t.getHour()).put(nPos + 4, (byte) t.getMinute());
		}
		// The date and hour at 33–35 and 72 are written for every kind of statistic, not only for
		// dips.
		bb.put(33, (byte) (e.getYear() - 2000)).put(34, (byte) e.getMonthValue()).put(35, (byte) e.getDayOfMonth()).put(72, (byte) e.getHour());
		// Absolute puts leave the position at 0, so it is moved to 96 so that the callers'
		// relative putFloat calls fill the records after the header.
		bb.position(96);
		return bb;
	}

	private static byte[] DateOf(LocalDate d)
	{
		byte[] bDate = new byte[4];
		// DateTimeClass.ParseDate is given the date as yyyy.MM.dd, e.g. "2026.12.17".
		DateTimeClass.ParseDate(String.format("%d.%02d.%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth()), bDate);
		return bDate;
	}

	@Test
	public void NormsDecideConformity()
	{
		LocalDate d = LocalDate.of(2026, 12, 17);
		ReportCreator rc = new ReportCreator(null, "1", 1, "T", "ip");

		ByteBuffer bb = Stat(d, 2);
		// Record 1 has zero norms and must not count; in record 2, |-1| ≤ 2 and |-1.5| ≤ 3, so the
		// values are within the norms by absolute value.
		bb.putFloat(5f).putFloat(9f).putFloat(0f).putFloat(0f);	//не нормируется
		bb.putFloat(-1f).putFloat(-1.5f).putFloat(2f).putFloat(3f);	//в норме по модулю
		// ClearValues resets the accumulated conformity before the first report.
		rc.ClearValues();
		assertFalse(rc.GetReport1(DateOf(d), bb.array(), "QualityStat", "day").isEmpty());
		assertTrue(rc.GetEnergyQuality());

		bb = Stat(d, 1);
		// The maximum 3.5 is above the maximum norm 3. The report shows "Нет" and the conformity
		// flag stays false until ClearValues.
		bb.putFloat(1f).putFloat(3.5f).putFloat(2f).putFloat(3f);	//максимум выше нормы
		assertTrue(rc.GetReport1(DateOf(d), bb.array(), "HarmonicStat", "day").contains("Нет"));
		assertFalse(rc.GetEnergyQuality());
		rc.ClearValues();
		assertTrue(rc.GetEnergyQuality());
	}

	@Test
	public void OtherDateOrNoDataIsNotUsed()
	{
		LocalDate d = LocalDate.of(2026, 12, 17);
		ReportCreator rc = new ReportCreator(null, "1", 1, "T", "ip");
		byte[] bData = Stat(d, 1).array();
		// The asked date is a day before the period in the file, so both kinds give an empty
		// report.
		assertTrue(rc.GetReport1(DateOf(d.minusDays(1)), bData, "QualityStat", "day").isEmpty());
		assertTrue(rc.GetReport1(DateOf(d.minusDays(1)), bData, "DipStat", "day").isEmpty());
		assertFalse(rc.GetReport1(DateOf(d), bData, "DipStat", "day").isEmpty());
		// Changing header byte 24 makes the right date give an empty report as well.
		bData[24] = (byte) 128;
		assertTrue(rc.GetReport1(DateOf(d), bData, "QualityStat", "day").isEmpty());
		assertTrue(rc.GetReport1(DateOf(d), bData, "DipStat", "day").isEmpty());
	}

	@Test
	public void CheckTablesRemovesTablesWithoutDataRows()
	{
		LocalDate d = LocalDate.of(2026, 12, 17);
		ReportCreator rc = new ReportCreator(null, "1", 1, "T", "ip");
		// With zero records the report keeps a table that has no data rows.
		String sEmpty = rc.GetReport1(DateOf(d), Stat(d, 0).array(), "InterHarmonicStat", "day");
		String sFull = rc.GetReport1(DateOf(d), Stat(d, 1).array(), "QualityStat", "day");
		String sXml = rc.CheckTables(sEmpty + sFull);
		// Splitting with limit -1 and subtracting 1 counts occurrences of <w:tbl>; only the table
		// of the full report must remain. The empty report's heading text still remains, so only
		// its table is removed.
		assertEquals(1, sXml.split("<w:tbl>", -1).length - 1);
		assertTrue(sXml.contains("InterHarmonicStat") && sXml.contains("Δf"));
	}
}
