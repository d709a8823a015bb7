/*
 * Checks that XmlParser.AddNewEvents merges a saved journal holding events 1–3 with new events 2–5
 * into events 1–5 without duplicates, as read back by ParseJournal.
 */
package ReportReceiver;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.Test;

//Слияние журнала событий
public class XmlParserTest
{
	private static String Events(int nFrom, int nTo)
	{
		String sXml = "<?xml version=\"1.0\" encoding=\"windows-1251\"?><message><measuringtool>";
		for (int n = nFrom; n <= nTo; n++)
			sXml += "<event type=\"1\" num=\"" + n + "\" timestamp=\"202612" + (10 + n) + "000000\"><name>Событие " + n + "</name></event>";
		return sXml + "</measuringtool></message>";
	}

	@Test
	public void JournalMergeAddsOnlyHigherNums() throws Exception
	{
		Path dir = Files.createDirectories(ProgramRun.ROOT.resolve("target/runs/merge-" + System.nanoTime()));
		String sFile = dir.resolve("EventsJournal.xml").toString();
		Files.write(dir.resolve("EventsJournal.xml"), Events(1, 3).getBytes(ProgramRun.CP1251));
		XmlParser xp = new XmlParser();
		xp.AddNewEvents(sFile, Events(2, 5));
		Vector<String[]> vRows = new Vector<>();
		xp.ParseJournal(vRows, "", sFile);
		assertEquals(5, vRows.size());
		for (int n = 0; n < 5; n++)
			assertEquals(String.valueOf(n + 1), vRows.get(n)[1]);
		assertEquals("Событие 5", vRows.get(4)[3]);
	}
}
