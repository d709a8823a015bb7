package Landero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

//COMTRADE из .OSC, .BIN, .DB
public class MakeLanderoTest
{
	private static final Charset CP1251 = Charset.forName("windows-1251");

	private static Path Write(int[] nContainers) throws Exception
	{
		Path dir = Paths.get("target/runs/landero-" + System.nanoTime());
		Files.createDirectories(dir);
		String sHead = "<Osc><Head><CountContainer>" + nContainers.length + "</CountContainer><ADC_TimeStep>78125</ADC_TimeStep>"
				+ "<ADC_TimeBegin>1765958400000000000</ADC_TimeBegin><TimeStart>1765958400000000000</TimeStart>";
		for (int k = 1; k <= 6; k++)
			sHead += "<ADC_CalibCoef" + k + ">0.5</ADC_CalibCoef" + k + "><ADC_CT" + k + ">" + k + "</ADC_CT" + k + ">";
		Files.write(dir.resolve("000.OSC"), ("<?xml version=\"1.0\" encoding=\"windows-1251\"?><Osc>" + sHead.substring(5) + "</Head><CellNames>"
				+ "<Item name=\"F\" nameFull=\"Частота\" type=\"0\"/><Item name=\"Q1\" nameFull=\"Выключатель\" type=\"1\"/></CellNames></Osc>").getBytes(CP1251));

		ByteBuffer bin = ByteBuffer.allocate(3076 * nContainers.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int nIndex : nContainers)
		{
			bin.putInt(nIndex);
			for (int ch = 0; ch < 6; ch++)
				for (int s = 0; s < 256; s++)
					bin.putShort((short) (s == 0 ? -100 : s == 1 ? 300 : 0));
		}
		Files.write(dir.resolve("000.BIN"), bin.array());

		ByteBuffer db = ByteBuffer.allocate(300).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 3; i++)
			db.putInt(i).putInt(0).putLong(0).putInt(0).putInt(0).putDouble(i == 2 ? 50.5 : 0).putInt(i == 0 ? 1 : 7).put(new byte[64]);
		Files.write(dir.resolve("000.DB"), db.array());
		new MakeLandero(dir.toString(), "000.BIN").CreateLandero();
		return dir;
	}

	@Test
	public void DatHoldsScaledSamplesAndDiscreteValues() throws Exception
	{
		List<String> vDat = Files.readAllLines(Write(new int[] {0, 1}).resolve("000_landero.dat"));
		assertEquals(512, vDat.size());
		//отсчёт × ADC_CalibCoefK × ADC_CTK, затем значения событий .DB
		assertEquals("1,0,-50.000000,-100.000000,-150.000000,-200.000000,-250.000000,-300.000000,1,7,7", vDat.get(0));
		assertEquals("2,78,150.000000,300.000000,450.000000,600.000000,750.000000,900.000000,1,7,7", vDat.get(1));
		assertEquals("257,20000,", vDat.get(256).substring(0, 10));
	}

	@Test
	public void GapInContainersShiftsTheTime() throws Exception
	{
		List<String> vDat = Files.readAllLines(Write(new int[] {0, 3}).resolve("000_landero.dat"));
		//контейнеры 1 и 2 потеряны: первый отсчёт контейнера 3 - через 3 × 256 шагов АЦП (мкс)
		assertEquals("60000", vDat.get(256).split(",")[1]);
	}

	@Test
	public void CfgNamesEveryChannelWithMinAndMax() throws Exception
	{
		List<String> vCfg = Files.readAllLines(Write(new int[] {0, 1}).resolve("000_landero.cfg"), CP1251);
		assertEquals("8,7A,1D", vCfg.get(1));
		assertEquals("A1,Ia,,,A,1,0,0,-50.000000,150.000000,1,1,P", vCfg.get(2));
		assertEquals("A6,Uc,,,V,1,0,0,-300.000000,900.000000,1,1,P", vCfg.get(7));
		assertTrue(vCfg.get(8), vCfg.get(8).startsWith("A7,Частота (F),,,,1,0,0,50.500000,"));
		assertEquals("D1,Выключатель (Q1),,0", vCfg.get(9));
		assertEquals("12800,512", vCfg.get(12));
	}
}
