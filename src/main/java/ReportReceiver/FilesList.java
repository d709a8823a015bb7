/*
 * Builds and queries in-memory indexes of saved report files on disk, and reads report folders for
 * the mail sender. GetFilesList walks one device's date folders and fills the shared htSavedFiles
 * map through AddBinFile, keyed by device address and then by date string. While it walks, it
 * deletes expired .docx reports and their bin subfolders. FileExist later checks that map. The
 * XML, oscillogram and report-list methods only read directories into caller-supplied collections.
 */
package ReportReceiver;

import Device.BinomSession;
import Device.Device_2;

import GetDateTime.DateTimeClass;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class FilesList
{
	/**
	 * Two-level index: device address, then date key, then the file names recorded for that pair.
	 * It is static, so every instance shares it, and each constructor call replaces it with an
	 * empty table.
	 */
	private static Hashtable <String, Hashtable<String, Vector<String>>> htSavedFiles;

	public FilesList()
	{
		htSavedFiles = new Hashtable<String, Hashtable<String, Vector<String>>>();
	}

	/**
	 * Expects sCurDevPath to contain one subdirectory per date; files sitting directly in
	 * sCurDevPath are ignored. An unreadable or missing path returns without touching the index.
	 */
	public void GetFilesList(Device_2 dev, BinomSession ses, String sCurDevPath)
	{
		String sAdr = dev.GetIpAddr(true);

		File fReport = new File(sCurDevPath);
		File [] fReportsList = fReport.listFiles();

		if (fReportsList == null)
			return;

		for (int i = 0; i < fReportsList.length; i++)
		{
			if (fReportsList[i].isDirectory())
			{
				String sDirName = fReportsList[i].getName();

				if (sDirName.isEmpty())
  					continue;

				String sCurDatePath = sCurDevPath + "/" + sDirName;
				File fCurDate = new File(sCurDatePath);

				File [] fCurDateList = fCurDate.listFiles();
				if (fCurDateList == null)
					continue;

				for (int j = 0; j < fCurDateList.length; j++)
				{
					if (fCurDateList[j].isFile())
					{
						String sFileName = fCurDateList[j].getName();

						// A report named like "X_D.docx" implies four statistics bins for D, so
						// they are registered under D even if they are not on disk yet.
						if (sFileName.endsWith(".docx"))
						{
							// lastIndexOf from the end picks the last underscore, so underscores
							// inside the report prefix do not affect the extracted date.
							int nPos = sFileName.lastIndexOf("_", sFileName.length());
							if (nPos != -1)
							{
								// Cuts between that underscore and the five-character ".docx"
								// suffix; for "rep_D.docx", sDate is "D".
								String sDate = sFileName.substring(nPos + 1, sFileName.length() - 5);
								String sName = DateTimeClass.GetFileName(sDate);

								AddBinFile(sAdr, sDate, sName + "_HarmonicStat.bin");
								AddBinFile(sAdr, sDate, sName + "_InterHarmonicStat.bin");
								AddBinFile(sAdr, sDate, sName + "_QualityStat.bin");
								AddBinFile(sAdr, sDate, sName + "_DipStat.bin");

								// Runs after the four names are recorded, so a report deleted here
								// still leaves its entries in the index.
								DeleteOldReports(ses, sCurDatePath, sFileName, sDate, dev.GetReportSaveDepth());
							}
						}

						// Real .bin files are keyed by their folder name, while names derived from
						// a .docx are keyed by the date taken from the file name.
						String sExt =  sFileName.substring(sFileName.length() - 3, sFileName.length());
						if (sExt.compareToIgnoreCase("bin") == 0)
						{
							AddBinFile(sAdr, sDirName, sFileName);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only when CompareDate reports sDate as beyond the nDepth retention. It removes the
	 * report, then each plain file in the sDate subfolder, then the folder. Each successful file
	 * delete is logged to the session.
	 */
	private void DeleteOldReports(BinomSession ses, String sPath, String sFileName, String sDate, int nDepth)
	{
		if (DateTimeClass.CompareDate(sDate, nDepth))
		{
			File fl = new File(sPath + "/" + sFileName);
			if (fl.delete())
				RepReceiver.AddInformation(ses, "Удалён отчёт " + sFileName);

			File flDir = new File(sPath + "/" + sDate);
			File[] fBinList = flDir.listFiles();
			if (fBinList != null)
			{
				for (int j = 0; j < fBinList.length; j++)
				{
					if (fBinList[j].isFile())
					{
						String sName = fBinList[j].getName();

						File flCur = new File(fBinList[j].getPath());
						if (flCur.delete())
							RepReceiver.AddInformation(ses, "Удалён файл " + sName);
					}
				}
			}

			// Only succeeds once the folder is empty, so any nested subfolder keeps it in place.
			flDir.delete();
		}
	}

	/**
	 * Creates the address and date levels on demand. It appends the name only if the exact string
	 * is not already stored, so repeated scans do not grow the lists.
	 */
	public void AddBinFile(String sAdr, String sCurDate, String sFileName)
	{
		Hashtable <String, Vector<String>> htCurDate = htSavedFiles.get(sAdr);
		if (htCurDate == null)
		{
			Vector<String> vCurFiles = new Vector<String>();
			vCurFiles.add(sFileName);

			htCurDate = new Hashtable<String, Vector<String>>();
			htCurDate.put(sCurDate, vCurFiles);

			htSavedFiles.put(sAdr, htCurDate);
		}
		else
		{
			Vector<String> vCurFiles = htCurDate.get(sCurDate);
			if (vCurFiles == null)
			{
				vCurFiles = new Vector<String>();
				vCurFiles.add(sFileName);
				htCurDate.put(sCurDate, vCurFiles);
			}
			else
			{
				if (!vCurFiles.contains(sFileName))
					vCurFiles.add(sFileName);
			}
		}
	}

	/**
	 * Converts sCurDate with GetReportTime to the same key form used by AddBinFile. It returns
	 * true only on a case-insensitive exact name match under that address and key, otherwise
	 * false.
	 */
	public boolean FileExist(String sIpAddr, String sCreateDate, String sReportName, String sCurDate, String sFileName)
	{
		String sDate =  DateTimeClass.GetReportTime(sCurDate);

		Hashtable <String, Vector<String>> htCurData = htSavedFiles.get(sIpAddr);
		if (htCurData == null)
			return false;
		else
		{
			Vector<String> vCurFile = htCurData.get(sDate);
			if (vCurFile != null)
			{
				for (int n = 0; n < vCurFile.size(); n++)
				{
					if (sFileName.compareToIgnoreCase(vCurFile.get(n)) == 0)
						return true;

					if (sFileName.contains("_DipStat.bin") && vCurFile.get(n).contains("_DipStat.bin") ||
						sFileName.contains("_QualityStat.bin") && vCurFile.get(n).contains("_QualityStat.bin") ||
						sFileName.contains("_InterHarmonicStat.bin") && vCurFile.get(n).contains("_InterHarmonicStat.bin")||
						sFileName.contains("_HarmonicStat.bin") && vCurFile.get(n).contains("_HarmonicStat.bin"))
					{
						String sSavedRep = vCurFile.get(n);
						sSavedRep = sSavedRep.substring(0, 7);
					}
				}
			}
		}

		return false;
	}

	/**
	 * sFileName must be hexadecimal Unix seconds; "3C" parses to 60, which is one minute after the
	 * epoch. The result is in the default time zone, as "yyyy.MM.dd HH-00" for "hour" and
	 * "yyyy.MM.dd" for any other period.
	 */
	public String  GetFileTime (String sFileName, String sMesPeriod)
	{
		long eTime = Long.parseLong (sFileName, 16);

		Date d = new Date (eTime*1000);
		Calendar clFileTime = Calendar.getInstance();
		clFileTime.setTime(d);

		String sDate = "";
		if (sMesPeriod.compareToIgnoreCase("hour") == 0)
			sDate = String.format("%d.%02d.%02d %02d-00", clFileTime.get(Calendar.YEAR), (clFileTime.get(Calendar.MONTH) + 1), clFileTime.get(Calendar.DAY_OF_MONTH), clFileTime.get(Calendar.HOUR_OF_DAY));
		else
			sDate = String.format("%d.%02d.%02d", clFileTime.get(Calendar.YEAR), (clFileTime.get(Calendar.MONTH) + 1), clFileTime.get(Calendar.DAY_OF_MONTH));

		return sDate;
	}

	/**
	 * Appends every entry name in sPath, directories included, without clearing vFiles or removing
	 * duplicates.
	 */
	public void GetOscFilesList(String sPath, Vector<String> vFiles)
	{
		File fReport = new File(sPath);
		File [] fReportsList = fReport.listFiles();

		if (fReportsList == null)
			return;

		for (int i = 0; i < fReportsList.length; i++)
		{
			String sFileName = fReportsList[i].getName();

			 if (sFileName.isEmpty())
				continue;

			 vFiles.add(sFileName);
		}
	}

	public void GetXmlFilesList(Hashtable <String, Vector<String>> htSavedXml, String IpAddress, String sCurDevPath)
	{
		File fReport = new File(sCurDevPath);

		if (fReport.listFiles() == null)
			 return;

		// The directory is listed a second time here, so the loop reflects its contents at that
		// moment.
		for (File flCurFile : fReport.listFiles())
		{
			if (flCurFile.isFile())
			{
				String sFileName = flCurFile.getName();

				String sExt =  sFileName.substring(sFileName.length() - 3, sFileName.length());
				if (sExt.compareToIgnoreCase("xml") == 0)
				{
					AddXmlFile(htSavedXml, IpAddress, sFileName);
				}
			}
		}
	}

	/**
	 * Appends without a duplicate check, unlike AddBinFile, so rescanning the same folder repeats
	 * names.
	 */
	public void AddXmlFile(Hashtable <String, Vector<String>> htSavedXml, String sAdr, String sFileName)
	{
		Vector<String> vCurFiles = htSavedXml.get(sAdr);
		if (vCurFiles == null)
		{
			vCurFiles = new Vector<String>();
			vCurFiles.add(sFileName);
			htSavedXml.put(sAdr, vCurFiles);
		}
		else
		{
			vCurFiles.add(sFileName);
		}
	}

	/**
	 * Collects bare .doc/.docx file names, not paths, from date folders newer than calGetMail.
	 * Folders whose date is equal to or earlier than calGetMail are skipped.
	 */
	public void GetReportsList(Vector<Device_2> vDevices, Vector<String>  vRepFiles, Calendar calGetMail, String sReportsPath)
	{
		for (Device_2 dev : vDevices)
		{
			if (!dev.GetSendMail())
				continue;

			File fReport = new File(sReportsPath);
			File [] fReportsList = fReport.listFiles();

			if (fReportsList == null)
				continue;

			for (int i = 0; i < fReportsList.length; i++)
			{
				if (fReportsList[i].isDirectory())
				{
					String sDirName = fReportsList[i].getName();

					Calendar calFolder = DateTimeClass.GetFolderDate(sDirName);
					// after() is strict, so a folder dated exactly at calGetMail is excluded.
					if (!calFolder.after(calGetMail))
					{
						continue;
					}

					if (sDirName.isEmpty())
						continue;

					String sCurDatePath = sReportsPath + "/" + sDirName;
					File fCurDate = new File(sCurDatePath);

					File [] fCurDateList = fCurDate.listFiles();
					if (fCurDateList == null)
						continue;

					for (int j = 0; j < fCurDateList.length; j++)
					{
						if (fCurDateList[j].isFile())
						{
							String sFileName = fCurDateList[j].getName();

							String sExt1 =  sFileName.substring(sFileName.length() - 3, sFileName.length());
							String sExt2 =  sFileName.substring(sFileName.length() - 4, sFileName.length());
							// sExt1 matches ".doc" and sExt2 matches ".docx"; the check is
							// case-insensitive.
							if (sExt1.compareToIgnoreCase("doc") == 0 || sExt2.compareToIgnoreCase("docx") == 0)
							{
								vRepFiles.add(sFileName);
							}
						}
					}
				}
			}
			break; //папка отчётов одна для всех устройств - читаем её один раз
		}
	}
}
