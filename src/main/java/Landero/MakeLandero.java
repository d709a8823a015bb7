/*
 * Converts one recording's binary files into a pair of text files: a data file with one line per
 * sample and a configuration file that describes the channels. CreateLandero runs the steps in
 * order. ReadDbFile fills two index-keyed maps from the .DB file, and XmlParam fills an OscInfo
 * from the .OSC file. MakeDatFile then streams the .BIN containers into _landero.dat and records
 * each analog channel's minimum and maximum in the shared two-element arrays. MakeCfgFile writes
 * those bounds and the sample count into _landero.cfg, so it must run after MakeDatFile.
 */
package Landero;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

public class MakeLandero extends Thread {
	
	/**
	 * Directory of the input files with a trailing slash; every input and output path is this plus
	 * m_sFileNum plus a suffix.
	 */
	private String m_sPath = "";
	private String m_sFileNum = "";
	/**
	 * Integer values from the .DB records keyed by record index; a later record with the same
	 * index overwrites an earlier one.
	 */
	private Hashtable<Long, Long> m_hDiscrValues;
	/**
	 * Double values from the same .DB records and keys; MakeCfgFile reads keys from 2 upward for
	 * the extra analog channels.
	 */
	private Hashtable<Long, Double> m_hDoubleValues;
	
	/**
	 * Each of these arrays holds {min, max} for one scaled channel, seeded and updated by
	 * GetMinMax during MakeDatFile.
	 */
	private float[] m_fIaMinMax;
	private float[] m_fIbMinMax;
	private float[] m_fIcMinMax;
	private float[] m_fUaMinMax;
	private float[] m_fUbMinMax;
	private float[] m_fUcMinMax;
	
	public MakeLandero(String sBinPath, String sBinName) {
		m_hDiscrValues = new Hashtable<Long, Long>();
		m_hDoubleValues = new Hashtable<Long, Double>();
		
		m_fIaMinMax = new float[2];
		m_fIbMinMax = new float[2];
		m_fIcMinMax = new float[2];
		m_fUaMinMax = new float[2];
		m_fUbMinMax = new float[2];
		m_fUcMinMax = new float[2];
		
		m_sPath = sBinPath + "/";
		// Strips the last four characters, so "123.BIN" gives "123"; a name shorter than four
		// characters makes substring throw.
		m_sFileNum = sBinName.substring(0, sBinName.length() - 4);
	}

	public void CreateLandero() {
		
		// The .DB file is read before the XML check, and a missing .DB file only prints a stack
		// trace and leaves both maps empty.
		ReadDbFile();
		String sPath = m_sPath + m_sFileNum + ".OSC";
		XmlParam xp = new XmlParam();
		OscInfo oi = new OscInfo();
		
		if (!xp.ReadOscXml(sPath, oi).isEmpty())
			return; // описание осциллограммы не прочитано - файлы не создаём
		
		int nEndSamp = MakeDatFile(oi); // номер последнего отсчёта (отсчёты с 1)
		
		MakeCfgFile(oi, nEndSamp);
	}
	
	/**
	 * Reads fixed-size records field by field into the same ShortEvent buffers; the first short
	 * read ends the loop, so a trailing partial record is dropped.
	 */
	private void ReadDbFile() {
		String sPath = m_sPath + m_sFileNum + ".DB";
		
		try (FileInputStream fin = new FileInputStream(sPath)) {
			ShortEvent se = new ShortEvent();

			while (true) {

				if (fin.read(se.bIndex) != se.bIndex.length)
					break;
				if (fin.read(se.bUid) != se.bUid.length)
					break;
				if (fin.read(se.bTimeVal) != se.bTimeVal.length)
					break;
				if (fin.read(se.bTimeQual) != se.bTimeQual.length)
					break;
				if (fin.read(se.bFlag) != se.bFlag.length)
					break;
				if (fin.read(se.bDblValue) != se.bDblValue.length)
					break;
				if (fin.read(se.bIntValue) != se.bIntValue.length)
					break;
				if (fin.read(se.bEventDescr) != se.bEventDescr.length)
					break;
				
				long lInd = se.GetIndex();
				m_hDiscrValues.put(lInd, se.GetIntValue());
				m_hDoubleValues.put(lInd, se.GetDoubleValue());
			}

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one text line per sample and returns the number of samples written, which MakeCfgFile
	 * uses as the last sample number.
	 */
	private int MakeDatFile(OscInfo oi) {
		int nNum = 0;
		
		LanderoFile DatFile = new LanderoFile(m_sPath + m_sFileNum + "_landero.dat");
		
		String sPath = m_sPath + m_sFileNum + ".BIN";
			
		try (FileInputStream fin = new FileInputStream(sPath)) {
			BinInfo bi = new BinInfo();
			
			int i = 0;
			// available() stands in for the file length here, and the size mismatch below is only
			// logged; the loop still stops at nContCount containers or at the first short read.
			int nLength = fin.available();
			
			int nContSize = bi.bHeader.length + bi.bIa.length + bi.bIb.length + bi.bIc.length + bi.bUa.length  + bi.bUb.length + bi.bUc.length;
			if ((oi.nContCount*nContSize) != nLength)
				System.out.println("Неверный размер файла");
			
			long lContPrevNum = 0;
			long lContNum = 0;
			long nTimeShift = 0;
			
			while (true) {

				if (i >= oi.nContCount)
					break;
				
				if (fin.read(bi.bHeader) != bi.bHeader.length)
					break;
				if (fin.read(bi.bIa) != bi.bIa.length)
					break;
				if (fin.read(bi.bIb) != bi.bIb.length)
					break;
				if (fin.read(bi.bIc) != bi.bIc.length)
					break;
				if (fin.read(bi.bUa) != bi.bUa.length)
					break;
				if (fin.read(bi.bUb) != bi.bUb.length)
					break;
				if (fin.read(bi.bUc) != bi.bUc.length)
					break;
				
				float fIa;
				float fIb;
				float fIc;
				float fUa;
				float fUb;
				float fUc;
				float fVal;
								
				lContNum = bi.GetContainerIndex();

				// A gap in container indices advances time by whole containers; for example, with
				// indices 3 then 5 and nTimeStep 1000, one container is missing, so the shift
				// grows by 1000*256*1 = 256000.
				if (i != 0) {
					if (lContNum != (lContPrevNum + 1)) {
						nTimeShift += oi.nTimeStep * 256 * (lContNum - lContPrevNum - 1); // 256 отсчётов в контейнере
					}
				}
				
				lContPrevNum = lContNum;
				
				// Each channel block holds 256 samples of two bytes each, combined by MakeWord and
				// then scaled by the channel's calibration and CT factors.
				for (int n = 0; n < 256; ++n) {
					fVal = bi.MakeWord(bi.bIa[n*2], bi.bIa[n*2 + 1]);
					fIa = oi.fCalib1 * oi.fCt1 * fVal; 
					GetMinMax(nNum, fIa, m_fIaMinMax);
					
					fVal = bi.MakeWord(bi.bIb[n*2], bi.bIb[n*2 + 1]);
					fIb = oi.fCalib2 * oi.fCt2 * fVal; 
					GetMinMax(nNum, fIb, m_fIbMinMax);

					fVal = bi.MakeWord(bi.bIc[n*2], bi.bIc[n*2 + 1]);
					fIc = oi.fCalib3*oi.fCt3 * fVal; 
					GetMinMax(nNum, fIc, m_fIcMinMax);

					fVal = bi.MakeWord(bi.bUa[n*2], bi.bUa[n*2 + 1]);
					fUa = oi.fCalib4 * oi.fCt4 * fVal;
					GetMinMax(nNum, fUa, m_fUaMinMax);

					fVal = bi.MakeWord(bi.bUb[n*2], bi.bUb[n*2 + 1]);
					fUb = oi.fCalib5 * oi.fCt5 * fVal;
					GetMinMax(nNum, fUb, m_fUbMinMax);

					fVal = bi.MakeWord(bi.bUc[n*2], bi.bUc[n*2 + 1]);
					fUc = oi.fCalib6 * oi.fCt6 * fVal;
					GetMinMax(nNum, fUc, m_fUcMinMax);
					
					// nTimeStep is in nanoseconds, so dividing by 1000 gives microseconds; for
					// example, sample 300 at 1000 ns with no shift gives 300.
					long lCurTime = ((long) nNum * oi.nTimeStep + nTimeShift) / 1000;
					// The line holds the 1-based sample number, the time and the six scaled
					// values; the loop that follows appends discrete values for map keys 0 to
					// size-1 that are present, in key order.
					String str = String.format(Locale.ENGLISH, "%d,%d,%f,%f,%f,%f,%f,%f", nNum + 1, lCurTime, fIa, fIb, fIc, fUa, fUb, fUc);
					
					//подкачка значений топрефлекса бинарного файла
					for (long q = 0; q < m_hDiscrValues.size(); ++q)
						if (m_hDiscrValues.containsKey(q))
							str = str.concat(String.format(",%d", m_hDiscrValues.get(q)));
					
					str = str + "\r\n";
					DatFile.WriteFile(str);
					
					++nNum;
				}
								
				++i;
			}

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Closing happens after the try block, so the output file is closed even when reading
		// failed partway.
		DatFile.CloseFile();

		return nNum;
	}
	
	private void MakeCfgFile(OscInfo oi, int nEndSamp) {
		LanderoFile CfgFile = new LanderoFile(m_sPath + m_sFileNum + "_landero.cfg");

		int nAdcTimeStep = oi.nTimeStep; //in nanoseconds
		
		int nDiscrFr = 0;
		// Guards against division by zero; for example, a 1000 ns step gives 1000000 samples per
		// second, and a zero step leaves the rate at 0.
		if (nAdcTimeStep != 0)
			nDiscrFr = 1000000000 / nAdcTimeStep;
				
		String sStationName = "Station name,Device name N000000,2000\r\n";

		// Six fixed analog channels plus one analog channel per Tit name and one digital channel
		// per Ts name; for example, 3 and 4 names give "13,9A,4D".
		int nTotalChans = 6 + oi.vChanTitNames.size() + oi.vChanTsNames.size();
		String sChanNumber = String.format("%d,%dA,%dD\r\n", nTotalChans, 
				(6 + oi.vChanTitNames.size()), (oi.vChanTsNames.size()));

		String sChanNames = String.format(Locale.ENGLISH, "A1,Ia,,,A,1,0,0,%f,%f,1,1,P\r\n",
				m_fIaMinMax[0], m_fIaMinMax[1]);
		sChanNames = sChanNames.concat(String.format(Locale.ENGLISH, "A2,Ib,,,A,1,0,0,%f,%f,1,1,P\r\n", m_fIbMinMax[0], m_fIbMinMax[1]));
		sChanNames = sChanNames.concat(String.format(Locale.ENGLISH, "A3,Ic,,,A,1,0,0,%f,%f,1,1,P\r\n", m_fIcMinMax[0], m_fIcMinMax[1]));
		sChanNames = sChanNames.concat(String.format(Locale.ENGLISH, "A4,Ua,,,V,1,0,0,%f,%f,1,1,P\r\n", m_fUaMinMax[0], m_fUaMinMax[1]));
		sChanNames = sChanNames.concat(String.format(Locale.ENGLISH, "A5,Ub,,,V,1,0,0,%f,%f,1,1,P\r\n", m_fUbMinMax[0], m_fUbMinMax[1]));
		sChanNames = sChanNames.concat(String.format(Locale.ENGLISH, "A6,Uc,,,V,1,0,0,%f,%f,1,1,P\r\n", m_fUcMinMax[0], m_fUcMinMax[1]));

		// Extra analog channels are numbered from A7, and their first limit is the .DB double at
		// index n+2, so the first name uses index 2.
		for (int n = 0; n < oi.vChanTitNames.size(); ++n) {
			sChanNames = sChanNames.concat(String.format(Locale.ENGLISH,
					"A%d,%s (%s),,,,1,0,0,%f,4693239793.000000,1,1,P\r\n", (n + 7),
					oi.vChanTitFullNames.get(n), oi.vChanTitNames.get(n), m_hDoubleValues.get(n + 2L)));
		}
		
		for (int n = 0; n < oi.vChanTsNames.size(); ++n) {
			sChanNames = sChanNames.concat(String.format("D%d,%s (%s),,0\r\n", (n + 1),
					oi.vChanTsFullNames.get(n), oi.vChanTsNames.get(n)));
		}
		
		String sFriquency = "50\r\n";
		String sDiscr = "1\r\n";
		// Second line of this block: sample rate and last sample number.
		sDiscr = sDiscr.concat(String.format("%d,%d\r\n", nDiscrFr, nEndSamp));
		
		String sBegin = "";
		// A missing timestamp writes nothing instead of an empty line; milliseconds times 1000
		// fill six digits, e.g. 250 ms gives ".250000", and the year prints in full.
		if (oi.clTimeBegin != null) {
			sBegin = String.format("%02d/%02d/%02d,%02d:%02d:%02d.%06d\r\n", 
				oi.clTimeBegin.get(Calendar.DAY_OF_MONTH),
				oi.clTimeBegin.get(Calendar.MONTH) + 1,
				oi.clTimeBegin.get(Calendar.YEAR),
				oi.clTimeBegin.get(Calendar.HOUR_OF_DAY),
				oi.clTimeBegin.get(Calendar.MINUTE),
				oi.clTimeBegin.get(Calendar.SECOND),
				oi.clTimeBegin.get(Calendar.MILLISECOND) * 1000);
		}
		
		String sStart = "";
		if (oi.clTimeStart != null) {
			sStart = String.format("%02d/%02d/%02d,%02d:%02d:%02d.%06d\r\n", 
				oi.clTimeStart.get(Calendar.DAY_OF_MONTH),
				oi.clTimeStart.get(Calendar.MONTH) + 1,
				oi.clTimeStart.get(Calendar.YEAR),
				oi.clTimeStart.get(Calendar.HOUR_OF_DAY),
				oi.clTimeStart.get(Calendar.MINUTE),
				oi.clTimeStart.get(Calendar.SECOND),
				oi.clTimeStart.get(Calendar.MILLISECOND) * 1000);
		}
		
		String sFileType = "ASCII\r\n";
		
		CfgFile.WriteFile(sStationName + sChanNumber + sChanNames + sFriquency + sDiscr +
				sBegin + sStart + sFileType);
		
		CfgFile.CloseFile();
	}
	
	/**
	 * The first sample (nNum 0) seeds both bounds, so values left from an earlier channel or run
	 * never leak in.
	 */
	private void GetMinMax(int nNum, float fVal, float[] fValue) {
		if (nNum == 0) {
			fValue[0] = fVal;
			fValue[1] = fVal;
			return;
		}
		
		if (fVal < fValue[0])
			fValue[0] = fVal;
		if (fVal > fValue[1])
			fValue[1] = fVal;
	}
}
