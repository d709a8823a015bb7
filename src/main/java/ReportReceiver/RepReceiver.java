/*
 * Polls each configured measuring device over HTTP through a BinomSession and saves what it
 * returns under per-device folders: energy archives and load profiles, oscillograms packed into
 * OSCView archives, the event journal, and power-quality report files, which are turned into
 * documents. main reads the settings, builds the window and runs one GetInfo pass, which works
 * through every device in turn: it logs in, fills in missing device identity, fetches energy,
 * waveforms, journal and reports, then logs out. The methods share state through static fields.
 * htRepList points at the current device's entry in htDevRepList; vDatesList and htBinaryData are
 * cleared for each device, filled by DownloadDb and DownloadReports, and read by CreateReports and
 * FindReport. repCreator is rebuilt for each device in GetInfo before any report method uses it,
 * and bFilesReceiving stops a second pass from starting while one is running.
 */
package ReportReceiver;

import Landero.MakeLandero;

import Device.BinomSession;
import Device.Device_2;
import Device.FileToLog;

import GetDateTime.DateTimeClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RepReceiver
{
    /**
     * Handed to every BinomSession created in GetInfo, so all sessions write to the same log.
     */
    private static FileToLog LogFile; //лог файл
    /**
     * Report file list of the device being processed, keyed by the date string from
     * DateTimeClass.GetReportTime, with entries of the form "hexname_ReportName". It is the same
     * table object stored in htDevRepList, so entries added here persist for that device.
     */
    private static Hashtable<String, Vector<String>> htRepList;
    /**
     * Keyed by GetIpAddr(false). A non-timer pass replaces a device's table with an empty one; a
     * timer pass keeps it, so GetLastFile can carry on from the newest file already known.
     */
    private static Hashtable<String, Hashtable<String, Vector<String>>> htDevRepList; //списки файлов отчётов по устройствам
    /**
     * Per address (GetIpAddress(true)), the names of XML files already saved on disk. XmlFileExist
     * and XmlProfileExist check it so that a saved day is read from disk instead of being
     * downloaded again.
     */
    private static Hashtable<String, Vector<String>> htSavedXml;
    /**
     * Keyed by day. GetEnergy clears it between profile passes. After GetEnergy it still holds the
     * profile-2 values of the last device processed, and the end of GetInfo passes those values to
     * CreateEnergyMeterReport.
     */
    private static Hashtable<String, Vector<String[]>> htXmlValues; //данные из xml файлов
    /**
     * Meter readings from GetArchive, keyed by device serial. If it is not empty after all devices
     * are done, GetInfo builds one summary report from it and then clears it.
     */
    private static Hashtable<String, Hashtable<String, Vector<String[]>>> htEnergyValues;
    private static Vector<Device_2> vDevices = null;
    private static String sProgDir;  //директория программы (там будет лежать лог файл)
    private static String sReportDir; //директория для сохранения отчёта
    public static MainWnd wnd; //окно
    /**
     * Set for the whole of GetInfo; a call made while it is true returns at once without doing
     * anything.
     */
    private static boolean bFilesReceiving;
    /**
     * Report period read from the device configuration in GetInfo. The value "week" switches
     * FillDatesList to weekly dates, and the value is also passed to the report builders in
     * FindReport.
     */
    private static String sMesPeriod; //период формирования отчётов
    /**
     * Dates for which CreateReports tries to build a document; it is cleared at the start of each
     * device.
     */
    private static Vector<String> vDatesList;
    /**
     * Downloaded report bytes: date key -> (file key "hexname_ReportName" -> bytes). AddBinData
     * fills it and FindReport searches it.
     */
    private static Hashtable<String, Hashtable<String, byte[]>> htBinaryData; //бинарные данные
    /**
     * Set by GetEnergy from DateTimeClass.GetPeriod(1); the end of GetInfo uses it for the summary
     * meter report.
     */
    private static String sPeriod;  //период формирования отчета
    /**
     * Stays null when no device asks for mail or Mail.xml cannot be read; every mail path checks
     * for null first.
     */
    public static Mail eMail = null; //данные для отправки по электронной почте
    private static FilesList flList; //получение списка файлов
    private static ReportCreator repCreator; //создание отчёта
    private static boolean bCopysavedFiles;    //копировать bin файлы в директорию отчётов
    /**
     * Report paths whose sending failed. It is loaded from the mail file at startup and shown in
     * the window, then retried in CreateReports and SendMail, and cleared only when the exact
     * success message comes back.
     */
    private static Vector<String> vErrorSendMail; //список файлов для отправки по электронной почте
    /**
     * Builds the program, log, energy, waveform, journal and report paths used throughout.
     */
    private static ProgramFolders Folders;

    /**
     * Startup. Builds the shared collections, reads the device list from the report XML, the mail
     * settings and the saved file lists, and shows the window. Only if the device settings load
     * without an error text does it create the rest of the state and run one full polling pass. It
     * may then start a request timer from the first device's settings, and if the window reports
     * an exit it runs the window's closing routine.
     */
    static public void main(String args[])
    {
        bCopysavedFiles = false;
        htRepList = new Hashtable<String, Vector<String>>();
        htDevRepList = new Hashtable<String, Hashtable<String, Vector<String>>>();
        XmlParser xp = new XmlParser();
        vDevices = new Vector<Device_2>();
        Folders = new ProgramFolders();
        sProgDir = Folders.GetProgDir();
        // Until CreateReports or SaveBinFile creates a report folder, the report directory is the
        // program directory.
        sReportDir = sProgDir;
        LogFile = new FileToLog(Folders.GetLogPath());
        //читаем параметры подключения
        String sRet = xp.ReadReportXml(vDevices, ProgramFolders.GetReportXmlPath());
        //читаем параметры электронной почты
        ReadMailParam(xp, vDevices);
        flList = new FilesList();
        //читаем списки файлов
        xp.ReadFilesList(flList, null, Folders.GetFilesListPath(), "", "");
        vErrorSendMail = new Vector<>();
        FileToLog.ReadMailFile(ProgramFolders.GetMailFilesPath(), vErrorSendMail);
        // The window is created before any polling because AddInformation and SetCurDevice write
        // to wnd.
        wnd = new MainWnd(vDevices, vErrorSendMail);
        wnd.pack();
        wnd.setLocationRelativeTo(null);
        wnd.setVisible(true);
        // On a settings error main returns before the collections below are created, so those
        // fields stay null.
        if (!sRet.isEmpty())
        {
            wnd.AddInformation(sProgDir, "");
            wnd.AddInformation(sRet, "");
            return;
        }
        htSavedXml = new Hashtable<String, Vector<String>>();
        htXmlValues = new Hashtable<String, Vector<String[]>>();
        htEnergyValues = new Hashtable<String, Hashtable<String, Vector<String[]>>>();
        bFilesReceiving = false;  //файлы не передаются по умолчанию
        sMesPeriod = "";
        vDatesList = new Vector<String>();
        htBinaryData = new Hashtable<String, Hashtable<String, byte[]>>();
        sPeriod = "";
        //Запросы по прибору
        GetInfo(false);
        // Only the first device's timer value and connection identity start the timer. GetTimer
        // must hold an integer (otherwise parseInt throws), and a value of 0 or less starts no
        // timer.
        if (vDevices.size() > 0)
        {
            Device_2 dev = vDevices.get(0);
            int nRequestTime = Integer.parseInt(dev.GetTimer());
            if (nRequestTime > 0)
                new RequestTimer(nRequestTime, dev.GetIpAddr(true), dev.m_sStationVoltage, dev.m_sConnectionName);
        }
        if (wnd.GetExit())  //при выходе обновляем настройки в xml файле
            wnd.ProgramClosing(); //как при закрытии окна: MailFiles.txt, Report.xml и выход
    }

    //проверка необходимости отправки почты
    private static void ReadMailParam(XmlParser xp, Vector<Device_2> vDevices)
    {
        boolean bSendMail = false;
        for (Device_2 dev : vDevices)
        {
            if (dev.GetSendMail())
            {
                bSendMail = true;
                break;
            }
        }
        if (bSendMail && eMail == null)
        {
            eMail = new Mail();
            if (!xp.ReadMailXml(eMail, "Mail.xml"))
                eMail = null;
            else
            {
                if (eMail.nSendTimeHours != -1 && eMail.nSendTimeMins != -1)
                    SendMailInit();
            }
        }
    }

    //подключение к отправке почты по таймеру
    private static void SendMailInit()
    {
        // Works out the next send date from the configured hour and minute and starts a
        // RequestTimer with it, passing 600 along.
        Date d = DateTimeClass.GetMailDateTime(eMail.nSendTimeHours, eMail.nSendTimeMins); //получение даты
        new RequestTimer(d, 600);
    }

    /**
     * Resends only the files still listed in vErrorSendMail; it creates no new reports. sIpAdr
     * only selects which window row shows the messages. Success is recognised by a
     * case-insensitive exact match with the success message; any other result keeps the list for a
     * later try. This path calls SendFilesList, while CreateReports calls SendEmail.
     */
    static public void SendMail(String sIpAdr, String sStationVoltage, String sConnectionName)
    {
        if (eMail == null)
            return;
        Calendar calGetMail = Calendar.getInstance();
        calGetMail.set(calGetMail.get(Calendar.YEAR), calGetMail.get(Calendar.MONTH), calGetMail.get(Calendar.DAY_OF_MONTH) - 1);
        wnd.AddInformation("Отправляю файлы по электронной почте", sIpAdr);
        if (vErrorSendMail.size() > 0)
        {
            String sResult = eMail.SendFilesList(vErrorSendMail, sConnectionName);
            wnd.AddInformation(sResult, sIpAdr);
            if (sResult.compareToIgnoreCase("Почта успешно отправлена") == 0)
                vErrorSendMail.clear();
        }
    }

    /**
     * Groups downloaded report bytes by date key and creates the inner table the first time a date
     * is seen. A second file with the same key on the same date replaces the earlier bytes.
     */
    static public void AddBinData(String sDate, String sFileName, byte[] bData)
    {
        Hashtable<String, byte[]> htCurDate = htBinaryData.get(sDate);  //все бинарные файлы за одну дату
        if (htCurDate == null)
        {
            htCurDate = new Hashtable<String, byte[]>();
            htCurDate.put(sFileName, bData);
            htBinaryData.put(sDate, htCurDate);
        }
        else
            htCurDate.put(sFileName, bData);
    }

    //проверяем существование xml файла
    private static boolean XmlFileExist(String sIpAddr, String sFileName)
    {
        Vector<String> vCurFiles = htSavedXml.get(sIpAddr);
        if (vCurFiles != null)
        {
            for (int n = 0; n < vCurFiles.size(); n++)
            {
                if (sFileName.compareToIgnoreCase(vCurFiles.get(n)) == 0)
                    return true;
            }
            return false;
        }
        else
            return false;
    }

    //проверяем существование xml файла профиля нагрузок
    private static String XmlProfileExist(String sIpAddr, String sDate)
    {
        Vector<String> vCurFiles = htSavedXml.get(sIpAddr);
        if (vCurFiles != null)
        {
            String sFileName;
            for (Iterator<String> iterator = vCurFiles.iterator(); iterator.hasNext();)
            {
                sFileName = iterator.next();
                if (sFileName.contains(sDate) && (sFileName.contains("80020_")))
                    return sFileName;
            }
            return "";
        }
        else
            return "";
    }

    //получение архива
    static public void GetEnergy(BinomSession ses, String sPath, String sDepth, String sDevSerial) throws IOException
    {
         File directory = new File(sPath);
        if (!directory.exists()) //если директория не существует - создаём
            directory.mkdirs();
        AddInformation(ses, "Получение архива энергии");
        Hashtable<String, Vector<String[]>> htXmlEnValues = new Hashtable<String, Vector<String[]>>();
        GetArchive(ses, htXmlEnValues, sPath);
        sPeriod = DateTimeClass.GetPeriod(1);
        repCreator.CreateShortEnergyMeterReport(htXmlEnValues, sPath, sPeriod); //первый отчёт - показания на конец предыдущего месяца
        htEnergyValues.put(sDevSerial, htXmlEnValues);
        // ReadXmlFile, called inside GetArchive, also puts meter readings into htXmlValues;
        // without this clear they would be mixed into the profile report.
        htXmlValues.clear();
        AddInformation(ses, "Получение учёта энергии. Профиль 1, за предыдущий месяц");
        GetProfile(ses, sPath, htXmlValues, sDepth, true, false);
        repCreator.CreateEnergyReport(sPath, htXmlValues, sPeriod);
        htXmlValues.clear();
        AddInformation(ses, "Получение учёта энергии. Профиль 1, за текущий месяц");
        GetProfile(ses, sPath, htXmlValues, sDepth, true, true);
        String sMonth = DateTimeClass.GetPeriod(0);
        repCreator.CreateEnergyReport(sPath, htXmlValues, sMonth);
        htXmlValues.clear();
        AddInformation(ses, "Получение учёта энергии. Профиль 2");
        // The profile-2 values stay in htXmlValues after this call; GetInfo uses them for the
        // summary report.
        GetProfile(ses, sPath, htXmlValues, sDepth, false, true);
    }

    //получение архива 
    private static void GetArchive(BinomSession ses, Hashtable<String, Vector<String[]>> htXmlEnValues, String sPath) throws IOException
    {
        // Two passes: n = 0 is the first day of the current month, n = 1 the first day of the
        // previous month.
        for (int n = 0; n < 2; n++)
        {
            Calendar cl = Calendar.getInstance(); //текущая дата/время
            // In the Gregorian calendar ERA is 1 (AD), so it is used here as day-of-month 1.
            // Calendar is lenient by default, so for n = 1 in January the month -1 rolls back to
            // December of the previous year.
            cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) - n, cl.get(Calendar.ERA)); //переключаемяся на требуемую дату (ERA равен 1 - первое число месяца)
            // yyyyMMdd text used both in the request and in the saved file name
            // "MeterReadings_<date>.xml".
            String sCurDate = String.format("%04d%02d%02d", cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) + 1, cl.get(Calendar.DAY_OF_MONTH)); //требуемая дата
            String sFileName = "MeterReadings_" + sCurDate + ".xml";
            //проверяем существовал ли этот файл раньше
            if (!XmlFileExist(ses.GetIpAddress(true), sFileName))
            {
                String sParam = "http://" + ses.GetIpAddress(false) + "/askue/~energy?" + "date=" + sCurDate + "&type=t&tariff=0";
                String sJournal = GetXml(ses, sParam);
                // The response is rejected if it is literally "IOException", empty, or contains
                // "Bad Request"; nothing is saved or recorded in that case.
                if ((sJournal.compareToIgnoreCase("IOException") != 0) && !sJournal.isEmpty() && !sJournal.contains("Bad Request"))
                {
                    //сохраняем файл
                    String sFullPath = sPath + "/" + sFileName;
                    new FileToLog(sFullPath, sJournal, false);
                    flList.AddXmlFile(htSavedXml, ses.GetIpAddress(true), sFileName);
                    // Passes the response text itself (false) instead of a path; the branch below
                    // passes the saved file path with true.
                    ReadXmlFile(htXmlEnValues, sJournal, false);
                }
            }
            else
                ReadXmlFile(htXmlEnValues, sPath + "/" + sFileName, true);
        }
    }

    //чтение данных из xml
    private static void ReadXmlFile(Hashtable<String, Vector<String[]>> htXmlEnValues, String sFullPath, boolean bOpenFile)
    {
        XmlParser xp = new XmlParser();
        Vector<String[]> vPeriod = new Vector<String[]>();
        String sDay = xp.ReadMeterReadingsXml(vPeriod, sFullPath, bOpenFile);
        if (!sDay.contains("Ошибка"))
        {
            sDay = DateTimeClass.GetDate(sDay, false); //дата в нужном формате
            htXmlValues.put(sDay, vPeriod);
            htXmlEnValues.put(sDay, vPeriod);
        }
    }

    /**
     * The number of days depends on the month. For the previous month it is the number of days in
     * that month. For the current month it is sDepth if set, otherwise today's day number; for
     * example, sDepth "5" fetches GetCurDate(0) to GetCurDate(4). A saved file is read from disk;
     * otherwise the day is downloaded, rewritten by ModifyEnergyXml and saved. The htXmlValues
     * parameter hides the static field; GetEnergy passes that same static table.
     */
    static private void GetProfile(BinomSession ses, String sPath, Hashtable<String, Vector<String[]>> htXmlValues, String sDepth, boolean bType1, boolean bCurMonth) throws IOException
    {
        XmlParser xp = new XmlParser();
        int nDays = 0;
        if (!bCurMonth)
            nDays = DateTimeClass.GetDaysCount(); //получение количества дней в предыдущем месяце
        else
            if (!sDepth.isEmpty())
                nDays = Integer.parseInt(sDepth); //заданное кол-во дней
            else
                nDays = DateTimeClass.GetCurDay(); //текущий день
        for (int n = 0; n < nDays; n++)
        {
            String sCurDate = "";
            if (!bCurMonth)
                sCurDate = DateTimeClass.GetPrevMonthDate(n); //текущий день прешедшего месяца
            else
                sCurDate = DateTimeClass.GetCurDate(n);  //день текущего месяца
            String sSavedFile = XmlProfileExist(ses.GetIpAddress(true), bType1 ? sCurDate + ".xml" : sCurDate + "_2.xml");
            if (sSavedFile.isEmpty())  //если такого файла не существует
            {
                String sParam = "http://" + ses.GetIpAddress(false) + "/askue/~profile?" + "day=" + sCurDate + "&type=1&tariff=1";
                if (!bType1) //если нужно получить второй профиль
                    sParam = "http://" + ses.GetIpAddress(false) + "/askue/~profile?" + "day=" + sCurDate + "&type=2&tariff=1";
                String sJournal = GetXml(ses, sParam);
                // Unlike GetArchive, this check does not reject the literal text "IOException".
                if (!sJournal.isEmpty() && !sJournal.contains("Bad Request"))
                {
                    String sRet[] = new String[1];
                    // ModifyEnergyXml returns the rewritten XML and puts into sRet[0] the value
                    // that becomes part of the file name "80020_<value>_<day>.xml".
                    sJournal = xp.ModifyEnergyXml(sJournal, sRet);
                    //сохраняем файл
                    String sFileName = "80020_" + sRet[0] + "_" + sCurDate + ".xml";
                    if (!bType1)
                        sFileName = "80020_" + sRet[0] + "_" + sCurDate + "_2.xml";
                    AddInformation(ses, "Получен файл " + sFileName);
                    String sFullPath = sPath + "/" + sFileName;
                    new FileToLog(sFullPath, sJournal, false);
                    flList.AddXmlFile(htSavedXml, ses.GetIpAddress(true), sFileName);
                    Vector<String[]> vPeriod = new Vector<String[]>();
                    String sDay = xp.ReadEnergyXml(vPeriod, sJournal, false, false);
                    // Values are keyed by the day that ReadEnergyXml reads from the data, which is
                    // not necessarily the requested date string.
                    htXmlValues.put(sDay, vPeriod);
                }
            }
            else
            {
                Vector<String[]> vPeriod = new Vector<String[]>();
                String sDay = xp.ReadEnergyXml(vPeriod, sPath + "/" + sSavedFile, true, false);
                htXmlValues.put(sDay, vPeriod);
            }
        }
    }

    /**
     * sPath is the full path of the existing EventsJournal.xml. If a latest event time can be read
     * from it, up to 500 newer events are fetched, appended, the whole file is parsed again and
     * the .docx is rebuilt. Otherwise it is a first run: up to 150 events before the current time
     * are fetched into a new document, and files are written only if parsing produces rows.
     */
    static public void GetJournal(BinomSession ses, String sPath, String sStationVoltage, String sConnectionName) throws IOException
    {
        AddInformation(ses, "Получение журнала событий");
        XmlParser xp = new XmlParser();
        String[] sMaxTime = new String[1];
        // The latest time is returned through sMaxTime[0]; null means no usable journal file
        // exists yet.
        xp.GetMaxTimeFromFile(sPath, sMaxTime); //получаем максимальное значение времени из файла
        if (sMaxTime[0] != null)
        {
            String sParam = "http://" + ses.GetIpAddress(false) + "/journal/~event?" + "since=" + sMaxTime[0] + "&records=500";
            String sJournal = GetXml(ses, sParam);
            xp.AddNewEvents(sPath, sJournal);
            Vector<String[]> vJournalData = new Vector<String[]>();
            xp.ParseJournal(vJournalData, sJournal, Folders.GetEventsJournalDir(ses.GetIpAddress(true),sStationVoltage,sConnectionName) + "/EventsJournal.xml");
            repCreator.CreateJournalXml(vJournalData, Folders.GetEventsJournalDir(ses.GetIpAddress(true),sStationVoltage,sConnectionName) + "/EventsJournal.docx");
        }
        else
        {
            Calendar cl = Calendar.getInstance(); //текущая дата/время
            // Local current time as yyyyMMddHHmmss, used as the "before" bound of the request.
            String sCurDate = String.format("%04d%02d%02d%02d%02d%02d", cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) + 1, cl.get(Calendar.DAY_OF_MONTH), cl.get(Calendar.HOUR_OF_DAY), cl.get(Calendar.MINUTE), cl.get(Calendar.SECOND));
            Vector<String[]> vAllJournal = new Vector<String[]>();
            int nCount = 0;
            String sParam = "http://" + ses.GetIpAddress(false) + "/journal/~event?" + "before=" + sCurDate + "&records=150";
            String sJournal = GetXml(ses, sParam);
            nCount = xp.GetMaxTimeFromXml(sJournal, sMaxTime);//получаем максимальное значение времени 
            // Only a response that contains events starts a new document and is parsed.
            if (nCount > 0)
            {
                long lMaxTime = Long.parseLong(sMaxTime[0]) - 1;
                sCurDate = String.format("%d", lMaxTime);
                System.out.println(sCurDate);
                if (vAllJournal.size() == 0)
                    xp.CreateOldEventsDoc(sJournal);
                else
                    xp.AddOldEvents(sJournal);
                xp.ParseJournal(vAllJournal, sJournal, "");
            }
            // An empty device journal writes nothing, so the next pass takes this first-run branch
            // again.
            if (vAllJournal.size() > 0)
            {
                File directory = new File(Folders.GetEventsJournalDir(ses.GetIpAddress(true), sStationVoltage,sConnectionName));
                if (!directory.exists()) //если директория не существует - создаём
                    directory.mkdirs();
                xp.SaveOldEventsDoc(sPath);
                Vector<String[]> vJournalData = new Vector<String[]>();
                xp.ParseJournal(vJournalData, "", Folders.GetEventsJournalDir(ses.GetIpAddress(true), sStationVoltage, sConnectionName) + "/EventsJournal.xml");
                repCreator.CreateJournalXml(vJournalData, Folders.GetEventsJournalDir(ses.GetIpAddress(true), sStationVoltage, sConnectionName) + "/EventsJournal.docx");
            }
        }
    }

    static private void DownloadXml(BinomSession ses, Vector<String> vFilesList, String sFullPath, String sFileName) throws IOException
    {
        // Fetches one named file through ~svg, writes the response text to disk and records the
        // name for the OSCView archive; the response is not checked.
        String sParam = "http://" + ses.GetIpAddress(false) + "/~svg?" + "src=" + sFileName;
        String sXml = GetXml(ses, sParam);
        new FileToLog(sFullPath + "/" + sFileName, sXml, false);
        vFilesList.add(sFileName);
    }

    //  InfoModel.xml	corresp.xml
    static private void GetOscViewFiles(BinomSession ses, Vector<String> vFilesList, String sFullPath, String sDevSerial) throws IOException
    {
        DownloadXml(ses, vFilesList, sFullPath, "corresp.xml");
        DownloadXml(ses, vFilesList, sFullPath, "InfoModel.xml");
        String sParam = "http://" + ses.GetIpAddress(false) + "/Osc/~osc?" + "file=025&name=OSC&data4=1";
        String sXml = GetXml(ses, sParam);
        new FileToLog(sFullPath + "/" + "osc.tm", sXml, false);
        vFilesList.add("osc.tm");
        new FileToLog(sFullPath + "/" + sDevSerial + ".sn", "", false);
        vFilesList.add(sDevSerial + ".sn");
    }

    /**
     * Packs each listed file into a zip named sOscxName. Inside the archive a name containing
     * ".BIN" becomes osc.bin and one containing ".OSC" becomes osc.osc; the other files keep their
     * names. Returns false on any IOException so the caller keeps the source files.
     */
    static private boolean MakeOscView(Vector<String> vFilesList, String sFullPath, String sOscxName)
    {
        try
        {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(sFullPath + "/" + sOscxName));
            for (int n = 0; n < vFilesList.size(); n++)
            {
                String sFileName = vFilesList.get(n);
                String sCurName = sFileName;
                if (sCurName.contains(".BIN"))
                    sCurName = "osc.bin";
                else if (sCurName.contains(".OSC"))
                    sCurName = "osc.osc";
                out.putNextEntry(new ZipEntry(sCurName));
                FileInputStream ins = new FileInputStream(sFullPath + "/" + sFileName);
                // Each file is read with one read into a buffer sized by available().
                byte[] bData = new byte[ins.available()];
                ins.read(bData);
                out.write(bData, 0, bData.length);
                ins.close();
                out.closeEntry();
            }
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //получение данных по осцилограммам
    static public void GetOsc(BinomSession ses, String sPath, String sDevSerial) throws IOException
    {
        AddInformation(ses, "Получение осциллоггрaмм");
        String sParam = "http://" + ses.GetIpAddress(false) + "/Osc/~osc?info=1";
        String sOscInfo = GetXml(ses, sParam);
        Calendar cl = null;
        XmlParser xp = new XmlParser();
        String sCountMax[] = new String[1];
        xp.GetCountMax(sOscInfo, sCountMax);
        // A missing or non-numeric count makes parseInt throw NumberFormatException, which ends
        // the whole call.
        int nCount = Integer.parseInt(sCountMax[0]);
        for (int n = 0; n < nCount; n++)
        {
            boolean bFilesReceived = false;
            cl = Calendar.getInstance(); //текущая дата/время
            // The current time in milliseconds is added to the request as t.
            sParam = String.format("http://%s/Osc/~osc?file=%03d&name=OSC&data=1&t=%d", ses.GetIpAddress(false), n, cl.getTimeInMillis());
            sOscInfo = GetXml(ses, sParam);
            // An empty header skips this index entirely, including its BIN and DB.
            if (!sOscInfo.isEmpty())
            {
                //получаем дату/время осциллограммы
                String sOscViewDateTime[] = new String[1];
                String sDateBegin = xp.GetTimeBegin(sOscInfo, "TimeBegin", sOscViewDateTime);
                String sFullPath = String.format("%s/Осциллограммы/%s", sPath, sDateBegin); //каталог осцилограмм
                File directory = new File(sFullPath);
                if (!directory.exists()) //если директория не существует - создаём
                    directory.mkdirs();
                //проверяем наличие файла
                Vector<String> vFiles = new Vector<String>(); //файлы в текущем каталоге
                // Reads the names already recorded for this date folder and address; these decide
                // below whether BIN and DB are fetched.
                xp.ReadFilesList(null, vFiles, Folders.GetFilesListPath(), sDateBegin, ses.GetIpAddress(false));
                String sFilePath = String.format("%s/%03d.OSC", sFullPath, n);
                new FileToLog(sFilePath, sOscInfo, false);
                //записываем имя файла в FilesList
                xp.AddFileToList(flList, Folders.GetFilesListPath(), ses.GetIpAddress(false), String.format("%03d.OSC", n), sDateBegin);
                String sWaveformPath = String.format("%s/Waveform", sPath);
                if (bCopysavedFiles)
                {
                    sFilePath = String.format("%s/%03d.OSC", sWaveformPath, n);
                    new FileToLog(sFilePath, sOscInfo, false);
                }
                //проверяем наличие bin файла
                String sCurFile = String.format("%03d.BIN", n);
                String sBinName = sCurFile;
                if (!FindOscFile(sCurFile, vFiles))  //если файл не получался раньше
                {
                    AddInformation(ses, "Получение файла: " + sCurFile);
                    sParam = String.format("http://%s/Osc/~osc?file=%03d&name=OSC&data2=1", ses.GetIpAddress(false), n);
                    sOscInfo = GetXml(ses, sParam);
                    if (!sOscInfo.contains("Error 404"))
                    {
                        sFilePath = sFullPath + "/" + sCurFile;
                        SaveBinFile(sFilePath, sOscInfo, sWaveformPath, sCurFile);
                        //записываем имя файла в FilesList
                        xp.AddFileToList(flList, Folders.GetFilesListPath(), ses.GetIpAddress(false), sCurFile, sDateBegin);
                        bFilesReceived = true;
                    }
                    else
                    {
                        AddInformation(ses, "Не удалось получить файл: " + sCurFile);
                        bFilesReceived = false;
                    }

                }
                else
                    AddInformation(ses, "Файл: " + sCurFile + " уже загружен");
                //проверяем наличие db файла
                sCurFile = String.format("%03d.DB", n);
                if (!FindOscFile(sCurFile, vFiles))
                {
                    AddInformation(ses, "Получение файла: " + sCurFile);
                    sParam = String.format("http://%s/Osc/~osc?file=%03d&name=OSC&data3=1", ses.GetIpAddress(false), n);
                    sOscInfo = GetXml(ses, sParam);
                    if (!sOscInfo.contains("Error 404"))
                    {
                        sFilePath = sFullPath + "/" + sCurFile;
                        SaveBinFile(sFilePath, sOscInfo, sWaveformPath, sCurFile);
                        //записываем имя файла в FilesList
                        xp.AddFileToList(flList, Folders.GetFilesListPath(), ses.GetIpAddress(false), sCurFile, sDateBegin);
                        if (bFilesReceived)
                            bFilesReceived = true;
                    }
                    else
                    {
                        AddInformation(ses, "Не удалось получить файл: " + sCurFile);
                        bFilesReceived = false;
                    }
                }
                else
                    AddInformation(ses, "Файл: " + sCurFile + " уже загружен");
                // true only when BIN was downloaded in this pass and DB was not a failed download.
                // DB may be new or already present. If BIN was already present, no archive is
                // built.
                if (bFilesReceived)  //если файлы успешно загружены
                {
                    AddInformation(ses, "Создание OSCView для: " + sBinName);
                    Vector<String> vFilesList = new Vector<String>();
                    vFilesList.add(String.format("%03d.BIN", n));
                    vFilesList.add(String.format("%03d.OSC", n));
                    GetOscViewFiles(ses, vFilesList, sFullPath, sDevSerial);
                    // Archive name: "<serial>_osc_<header date/time>.oscx".
                    boolean bOscView = MakeOscView(vFilesList, sFullPath, sDevSerial + "_osc_" + sOscViewDateTime[0] + ".oscx");
                    AddInformation(ses, "Создание Landero для: " + sBinName);
                    // Landero must be built before the deletion below, because it reads the BIN
                    // file that is deleted there.
                    MakeLandero mc = new MakeLandero(sFullPath, sBinName);
                    mc.CreateLandero();
                    // DB is added after the archive was built, so it is deleted with the other
                    // files but is not part of the archive.
                    vFilesList.add(String.format("%03d.DB", n));
                    if (bOscView) //исходные файлы удаляем, только если они сохранены в архиве
                        DeleteOscFiles(vFilesList, sFullPath);
                    else
                        AddInformation(ses, "Не удалось создать OSCView для: " + sBinName);
                }
            }
        }
    }

    /**
     * Writes the bytes of the response text (String.getBytes with the platform default charset) to
     * the date folder, and also to the Waveform folder when copying is on.
     */
    static private void SaveBinFile(String sFilePath, String sOscInfo, String sWaveformPath, String sCurFile)
    {
        FileToLog fl = new FileToLog(sFilePath, sOscInfo, true);
        fl.WriteBinaryData(sOscInfo.getBytes());
        fl.CloseBinaryFile();
        if (bCopysavedFiles)
        {
            //сохраняем в одну папку
            sFilePath = sWaveformPath + "/" + sCurFile;
            fl = new FileToLog(sFilePath, sOscInfo, true);
            fl.WriteBinaryData(sOscInfo.getBytes());
            fl.CloseBinaryFile();
        }
    }

    /**
     * Deletes each listed file in sPath; a file that cannot be deleted is left without any
     * message.
     */
    static private void DeleteOscFiles(Vector<String> vFilesList, String sPath)
    {
        for (int n = 0; n < vFilesList.size(); n++)
        {
            String sFileName = vFilesList.get(n);
            File fl = new File(sPath + "/" + sFileName);
            fl.delete();
        }
    }

    /**
     * Case-insensitive exact match against the names already recorded for the folder.
     */
    static private boolean FindOscFile(String sName, Vector<String> vFiles)
    {
        for (int n = 0; n < vFiles.size(); n++)
        {
            if (sName.compareToIgnoreCase(vFiles.get(n)) == 0)
                return true;
        }
        return false;
    }

    //получение файлов и отчётов по прибору
    static public void GetInfo(boolean bTimer)
    {
        if (bFilesReceiving)  //если файлы уже загружаются - повторный запуск запрещён
            return;
        bFilesReceiving = true;
        for (Device_2 dev : vDevices)  //цикл  по устройствам
        {
            vDatesList.clear();
            htBinaryData.clear();
            // Example: a timer pass for a device that already has an entry reuses its list, so
            // GetLastFile can resume from it. Any other case starts an empty list, and in a timer
            // pass an empty list makes GetReportsList report no new files.
            if (!bTimer || !htDevRepList.containsKey(dev.GetIpAddr(false))) //по таймеру - список файлов устройства с прошлого запроса
                htDevRepList.put(dev.GetIpAddr(false), new Hashtable<String, Vector<String>>());
            htRepList = htDevRepList.get(dev.GetIpAddr(false));
            // A device whose table cannot be selected is skipped without logging in.
            if (!wnd.SetCurDevice(dev.GetIpAddr(false))) //устанавливаем таблицу активной
                continue;
            BinomSession ses = new BinomSession(dev, LogFile, dev.GetNeedLog());
            System.out.println("Новая сессия: " + dev.GetIpAddr(false));
            AddInformation(ses, "Новая сессия: " + dev.GetIpAddr(false));
            if (!ses.Login())
            {
                System.out.println("Неудачная авторизация");
                AddInformation(ses, "Неудачная авторизация");
                continue;
            }
            try
            {
                // Runs only while the type is unknown. For an empty response GetVarsShtParam
                // returns "0" for every field, so the type becomes "0" and the query is not
                // repeated; mainstype must parse as an integer.
                if (dev.m_sDevType.isEmpty()) //если не смогли получить тип прибора
                {
                    //получаем тип прибора, серийник и mainstype
                    String sData = GetXml(ses, "http://" + ses.GetIpAddress(false) + "/utils/vars.sht");
                    dev.m_sDevType = GetVarsShtParam(sData, "device");
                    dev.m_sDevSerial = GetVarsShtParam(sData, "serial");
                    String sMainsType = GetVarsShtParam(sData, "mainstype");
                    if (!sMainsType.isEmpty()) //без mainstype остаётся 0
                        dev.m_nDevMainstype = Integer.parseInt(sMainsType);
                }
                // An empty passport leaves the connection name "", so the passport is requested
                // again on the next pass. The file list for the journal folder is loaded once the
                // names are known.
                if (dev.m_sConnectionName.isEmpty()) //если не смогли получить паспорт
                {
                    String sPassport = GetXml(ses, "http://" + ses.GetIpAddress(false) + "/~passport");
                    dev.m_sStationVoltage = GetPassportParam(sPassport, "StationVoltage");
                    dev.m_sConnectionName = GetPassportParam(sPassport, "ConnectionName");
                    String sDir = Folders.GetEventsJournalDir(ses.GetIpAddress(true), dev.m_sStationVoltage, dev.m_sConnectionName);
                    flList.GetFilesList(dev, ses, sDir);
                }
                // Created for each device. The summary report at the end of the pass uses
                // whichever ReportCreator was created last.
                repCreator = new ReportCreator(wnd, dev.m_sDevSerial, dev.m_nDevMainstype, dev.m_sDevType, ses.GetIpAddress(false)); //создаём объект, способный создавать отчёты
                String sPath = "";
                if (dev.GetEnergy()) //если нужно получить учёт энергии
                {
                    AddInformation(ses, "Получение архива и учёта энергии"); //получение архива, учёта энергии
                    sPath = Folders.GetEnergyDir(ses.GetIpAddress(true), dev.m_sStationVoltage, dev.m_sConnectionName); //расположение файлов на ПК
                    flList.GetXmlFilesList(htSavedXml, ses.GetIpAddress(true), sPath);
                    GetEnergy(ses, sPath, dev.GetEnergyQueryDepth(), dev.m_sDevSerial);
                }
                if (dev.GetWaveform()) //если нужно получить осциллоллограммы
                {
                    sPath = Folders.GetWaveformsDir(ses.GetIpAddress(true), dev.m_sStationVoltage, dev.m_sConnectionName);
                    GetOsc(ses, sPath, dev.m_sDevSerial);
                }
                if (dev.GetJournal()) //журнал событий
                {
                    // GetReports reads event numbers from sPath only when it is not empty. The
                    // else branch clears the energy or waveform path so that no non-journal path
                    // reaches it.
                    sPath = Folders.GetEventsJournalDir(ses.GetIpAddress(true), dev.m_sStationVoltage, dev.m_sConnectionName) + "/EventsJournal.xml"; //полный путь к уже существующему файлуж журнала
                    GetJournal(ses, sPath, dev.m_sStationVoltage, dev.m_sConnectionName);
                }
                else
                    sPath = "";
                sMesPeriod = ""; //период
                //получение конфигурации, чтобы узнать период отчета
                String sConf = GetXml(ses, "http://" + ses.GetIpAddress(false) + "/~cfg_ask_xml?type=cfg");
                XmlParser xp = new XmlParser();
                String sRet = xp.ReadCfgXml(sConf); //читаем период формирования отчёта
                // If reading the configuration returns an error text, sMesPeriod stays "".
                if (!sRet.isEmpty() && !sRet.contains("Ошибка"))
                    sMesPeriod = sRet;
                if (dev.GetReports())   //запросы по отчётам
                {
                    AddInformation(ses, "Получение отчётов");
                    GetReports(ses, dev, sPath, bTimer);
                }
                AddInformation(ses, "Выполнено");
            }
            catch (IOException e)
            {
                AddInformation(ses, "Потеря связи");
                try
                {
                    // Short pause after a lost connection before the logout.
                    Thread.sleep(50);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
            }
            ses.Logout();
        }
        // One summary report for all devices that fetched energy, written to the program
        // directory; the table is cleared so the next pass starts empty.
        if (htEnergyValues.size() > 0)
        {
            repCreator.CreateEnergyMeterReport(htXmlValues, htEnergyValues, sProgDir, sPeriod);
            htEnergyValues.clear();
        }
        bFilesReceiving = false;
    }

    /**
     * Saves the svginfo file, then asks for the file lists of the four report types. Only if any
     * list has a new file does it download the files, add the depth-based dates and build the
     * documents. sPath is the event journal path or "".
     */
    static public void GetReports(BinomSession ses, Device_2 dev, String sPath, boolean bTimer) throws IOException
    {
        String sNewNumRange[] = new String[2]; //диапазон получения осциллограмм
        XmlParser xp = new XmlParser(); //для чтения XML
        GetSvgInfo(ses, dev);  //получение информации по отчётам
        if (!sPath.isEmpty())
            xp.GetEventsNum(sPath, sNewNumRange, true); //определение диапазона получения осциллограмм
        boolean bNewFiles = false; //новые файлы
        AddInformation(ses, "Получение списка файлов QualityStat");
        if (GetReportsList(ses, "QualityStat", dev.GetReportQueryDepth(), bTimer))
            bNewFiles = true;
        AddInformation(ses, "Получение списка файлов HarmonicStat");
        if (GetReportsList(ses, "HarmonicStat", dev.GetReportQueryDepth(), bTimer))
            bNewFiles = true;
        AddInformation(ses, "Получение списка файлов InterHarmonicStat");
        if (GetReportsList(ses, "InterHarmonicStat", dev.GetReportQueryDepth(), bTimer))
            bNewFiles = true;
        AddInformation(ses, "Получение списка файлов DipStat");
        if (GetReportsList(ses, "DipStat", dev.GetReportQueryDepth(), bTimer))
            bNewFiles = true;
        if (bNewFiles)
        {
            AddInformation(ses, "Загрузка файлов отчётов");
            DownloadReports(ses, dev.GetIpAddr(false)); //загрузка файлов отчётов 
            // In "week" mode this clears the dates that DownloadReports just added and replaces
            // them with week dates.
            FillDatesList(dev.GetReportQueryDepth()); //заполняем список дат по которым есть отчёты
            if (vDatesList.size() > 0) //если получены файлы
            {
                AddInformation(ses, "Создание отчётов"); //создание отчётов
                CreateReports(ses, dev.GetIpAddr(false), dev.m_sStationVoltage, dev.m_sConnectionName, dev.GetSaveBin(), dev.GetSaveAllReports());
            }
        }
        else
            AddInformation(ses, "Нет новых отчётов"); //нет новых отчётов
    }

    /**
     * Without "week", adds today and the days before it up to nReportQueryDepth days (n = 0 ..
     * depth-1) without duplicates, so depth 3 adds three dates and depth 0 adds none. With "week",
     * the list is replaced by DateTimeClass.GetWeeks.
     */
    static private void FillDatesList(int nReportQueryDepth)
    {
        if (sMesPeriod.compareToIgnoreCase("week") == 0) //если отчёты выпускаются один раз в неделю
        {
            vDatesList.clear();
            DateTimeClass.GetWeeks(vDatesList, nReportQueryDepth);
            return;
        }
        for (int n = 0; n < nReportQueryDepth; n++)
        {
            String sCreateDate = DateTimeClass.GetCurFormattedDate(n);
            if (!vDatesList.contains(sCreateDate))
                vDatesList.add(sCreateDate);
        }
    }

    /**
     * Cuts at the first space, but only if the text also contains '-'. A value such as "X-Y Z"
     * becomes "X-Y"; a value with no dash is returned unchanged.
     */
    static private String RemoveTime(String sDate)
    {
        if (sDate.contains(" ") && sDate.contains("-")) //удаляем время
        {
            int nPos = sDate.indexOf(" ");
            sDate = sDate.substring(0, nPos);
        }
        return sDate;
    }

    /**
     * Fetches the "db:" copy of a report type and stores it under today's formatted date with the
     * key "<today's hex name>_<type>". FindReport reads the part of that key after the first '_'
     * to find the type. An empty or "Not Found" response only adds a message.
     */
    static private void DownloadDb(BinomSession ses, String sReportName) throws IOException
    {
        //загружаем файлы ушедших отчётов и сразу создаём отчёт
        String sParam = "http://" + ses.GetIpAddress(false) + "/~svgdata?" + "name=db:" + sReportName;
        String sReport = GetXml(ses, sParam);
        if (!sReport.isEmpty() && !sReport.contains("Not Found"))
        {
            byte[] bt = sReport.getBytes();
            String sCreateDate = DateTimeClass.GetCurFormattedDate(0); //получаем дату файла
            String sCurFileName = DateTimeClass.GetFileName(sCreateDate); //получаем время, соответствующее дате
            AddBinData(sCreateDate, sCurFileName + "_" + sReportName, bt);
            XmlParser xp = new XmlParser();
            xp.AddFileToList(flList, Folders.GetFilesListPath(), ses.GetIpAddress(false), sCurFileName + "_" + sReportName, "");
            AddInformation(ses, "Файл сохранён: db:" + sReportName);
        }
        else
            AddInformation(ses, "Файл не сохранён: db:" + sReportName);
    }

    //загрузка отчётов 
    static private void DownloadReports(BinomSession ses, String IpAddr) throws IOException
    {
        DownloadDb(ses, "QualityStat"); //загружаем файлы ушедших отчётов и сразу создаём отчёт
        DownloadDb(ses, "HarmonicStat");
        DownloadDb(ses, "InterHarmonicStat");
        DownloadDb(ses, "DipStat");
        XmlParser xp = new XmlParser();
        for (Iterator<Map.Entry<String, Vector<String>>> iter = htRepList.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry<String, Vector<String>> entry = iter.next();
            String sCreateDate = entry.getKey(); //получаем дату файла
            Vector<String> vList = entry.getValue(); //получаем список файлов
            String sPrevRepName = "";
            for (int j = 0; j < vList.size(); j++)
            {
                if (vList.get(j) != null)
                {
                    String sReportName = vList.get(j); //получаем текущее имя файла
                    // An entry "5F3A_QualityStat" gives sCurFileName "5F3A", and the replace on
                    // the next line leaves sReportName "QualityStat".
                    String sCurFileName = GetReportFileName(vList.get(j));  //получаем время формирования отчёта
                    sReportName = sReportName.replace(sCurFileName + "_", "");
                    String sCurName = DateTimeClass.GetReportTime(sCurFileName); //получаем время соовтетствующее дате
                    // A progress line is shown only when the report time changes from the previous
                    // entry, so files from the same time share one message.
                    if (sCurName.compareTo(sPrevRepName) != 0) //смена типа отчёта
                    {
                        AddInformation(ses, "Загрузка отчёта за " + RemoveTime(sCurName));
                        sPrevRepName = sCurName;
                    }
                    String sParam = "http://" + ses.GetIpAddress(false) + "/~svgfile?" + "name=arch:" + sReportName + "&file=" + sCurFileName;
                    if (sReportName.compareToIgnoreCase("sumrep") == 0)
                        sParam = "http://" + ses.GetIpAddress(false) + "/~svgfile?" + "name=arch:" + sReportName + "&file=" + sCurFileName;
                    String sReport = GetXml(ses, sParam);
                    if (!sReport.isEmpty() && !sReport.contains("Not Found"))
                    {
                        byte[] bt = sReport.getBytes();
                        AddBinData(sCreateDate, sCurFileName + "_" + sReportName, bt);
                        //добавляем дату в список дат
                        if (!vDatesList.contains(sCreateDate))
                            vDatesList.add(sCreateDate);
                        xp.AddFileToList(flList, Folders.GetFilesListPath(), ses.GetIpAddress(false), sCurFileName + "_" + sReportName, "");
                        AddInformation(ses, "Файл сохранён: " + sReportName + "_" + sCurFileName);
                    }
                    else
                        AddInformation(ses, "Файл не сохранён: " + sReportName + "_" + sCurFileName);
                }
            }
        }
    }

    //создание отчётов
    static private void CreateReports(BinomSession ses, String sDeviceAdr, String sStationVoltage, String sConnectionName, boolean bSaveBinFiles, boolean bSaveAllReports)
    {
        //попытка посылки файлов, отправка которых раньше завершилась ошибкой
        if (eMail != null && vErrorSendMail.size() > 0)
        {
            AddInformation(ses, "Повторно отправляю файлы по электронной почте");
            String sResult = eMail.SendEmail(vErrorSendMail, sConnectionName);
            if (sResult.compareToIgnoreCase("Почта успешно отправлена") == 0)
                vErrorSendMail.clear();
        }
        Vector<String> vSendFilesList = null;
        if (eMail != null)
            vSendFilesList = new Vector<>(); //нужно отправить файлы по электронной почте
        for (int n = 0; n < vDatesList.size(); n++) //цикл  по всем датам, чтобы найти отчёт
        {
            String sCreateDate = vDatesList.get(n);
            repCreator.ClearValues(); //очищаем значения массивов        
            String sReportName = "QualityStat";
            String sXml = FindReport(sDeviceAdr, sCreateDate, sReportName, sStationVoltage, sConnectionName, bSaveBinFiles);
            if (!sXml.isEmpty())
            {
                sReportName = "HarmonicStat";
                String str = FindReport(sDeviceAdr, sCreateDate, sReportName, sStationVoltage, sConnectionName, bSaveBinFiles);
                if (str.isEmpty()) //файл не найден
                    AddInformation(ses, "Отчёт за " + sCreateDate + " (" + DateTimeClass.GetFileName(sCreateDate) + ") не создан. Не найден файл HarmonicStat.");
                else
                {
                    sXml += str;
                    sReportName = "InterHarmonicStat";
                    str = FindReport(sDeviceAdr, sCreateDate, sReportName, sStationVoltage, sConnectionName, bSaveBinFiles);
                    if (str.isEmpty()) //файл не найден
                    {
                        AddInformation(ses, "Отчёт за " + sCreateDate + " (" + DateTimeClass.GetFileName(sCreateDate) + ") не создан. Не найден файл InterHarmonicStat.");
                    }
                    else
                    {
                        sXml += str;
                        sReportName = "DipStat";
                        str = FindReport(sDeviceAdr, sCreateDate, sReportName, sStationVoltage, sConnectionName, bSaveBinFiles);
                        if (str.isEmpty()) //файл не найден
                            AddInformation(ses, "Отчёт за " + sCreateDate + " (" + DateTimeClass.GetFileName(sCreateDate) + ") не создан. Не найден файл DipStat.");
                        else
                        {
                            sXml += str;
                            sXml = repCreator.CheckTables(sXml); //проверяем таблицы, удаляем  лишние
                            //создаём папку для сохранения отчёта
                            String sPath = Folders.GetReportsDir(sDeviceAdr, sStationVoltage, sConnectionName);
                            File directory = new File(sPath);
                            if (!directory.exists()) //если директория не существует - создаём
                                directory.mkdirs();
                            sReportDir = sPath;
                            String sFileName = "ПИ ПКЭ_" + sConnectionName + "_" + RemoveTime(sCreateDate) + ".docx";
                            String sRepName = sReportDir + "/" + sFileName;
                            // Same as "bSaveAllReports or the quality check failed". Example:
                            // bSaveAllReports false and GetEnergyQuality true gives no document
                            // for that date.
                            if (bSaveAllReports || !bSaveAllReports && !repCreator.GetEnergyQuality()) //если условие проверки качества не выполнено - отчёт не нужно создавать
                            {
                                AddInformation(ses, "Создание отчёта: " + sRepName + " (" + DateTimeClass.GetFileName(sCreateDate) + ")");
                                repCreator.CreateDocFile(sRepName, sXml); //записываем отчёт в файл
                                // Mail uses the same rule with eMail.bSendAllReports; only
                                // documents created here can be added.
                                if (eMail != null && (eMail.bSendAllReports || !eMail.bSendAllReports && !repCreator.GetEnergyQuality())) //только созданный отчёт
                                    vSendFilesList.add(sRepName);
                            }
                        }
                    }
                }
            }
            else
                AddInformation(ses, "Отчёт за " + sCreateDate + " (" + DateTimeClass.GetFileName(sCreateDate) + ") не создан. Не найден файл QualityStat.");
        }
        if (eMail != null && vSendFilesList.size() > 0) //если файлы нужно отправить по электронной почте
        {
            for (int i = 0; i < vSendFilesList.size(); i++)
                AddInformation(ses, "Отправляю файл по электронной почте: " + GetFileNameFromParh(vSendFilesList.get(i)));
            String sResult = eMail.SendEmail(vSendFilesList, sConnectionName);
            AddInformation(ses, sResult);
            // Any result other than the exact success message keeps the paths so that a later pass
            // or SendMail tries them again.
            if (sResult.compareToIgnoreCase("Почта успешно отправлена") != 0)
            {
                for (int n = 0; n < vSendFilesList.size(); n++)
                {
                    if (!vErrorSendMail.contains(vSendFilesList.get(n)))
                        vErrorSendMail.add(vSendFilesList.get(n));
                }
            }
            vSendFilesList.clear();
        }
    }

    //получаем имя файла из полного пути
    static private String GetFileNameFromParh(String sPath)
    {
        String sFileName = sPath;
        int nPos = sPath.lastIndexOf("/", sPath.length());
        if (nPos != -1)
            sFileName = sPath.substring(nPos + 1, sPath.length());
        return sFileName;
    }

    /**
     * Searches every date in htBinaryData, not only sCreateDate, for a key whose part after the
     * first '_' equals sReportName, ignoring case. The bytes are parsed against sCreateDate's
     * 4-byte date. The first non-empty XML wins: its bin file is saved if asked, it is recorded in
     * flList and it is returned. Hashtable order is not defined, so when several keys match, which
     * one is tried first is not fixed. Returns "" when nothing produces XML.
     */
    static private String FindReport(String sDeviceAdr, String sCreateDate, String sReportName, String sStationVoltage, String sConnectionName, boolean bSaveBinFiles)
    {
        String sXml = ""; //xml формировать не нужно
        for (Iterator<Map.Entry<String, Hashtable<String, byte[]>>> iData = htBinaryData.entrySet().iterator(); iData.hasNext();)
        {
            Map.Entry<String, Hashtable<String, byte[]>> eData = iData.next();
            Hashtable<String, byte[]> ht = eData.getValue();
            for (Iterator<Map.Entry<String, byte[]>> iFile = ht.entrySet().iterator(); iFile.hasNext();)
            {
                Map.Entry<String, byte[]> eFile = iFile.next();
                String sFileName = eFile.getKey();
                int nPos = sFileName.indexOf("_");
                // A key with no '_' or starting with '_' is skipped; for example, "5F3A_DipStat"
                // yields "DipStat".
                if (nPos > 0)
                {
                    String sName = sFileName.substring(nPos + 1); //пытаемся получить имя отчёта из ключа
                    if (sName.compareToIgnoreCase(sReportName) == 0)  //если бин файл содержит отчёт с искомым именем
                    {
                        byte[] bDate = new byte[4];
                        DateTimeClass.ParseDate(sCreateDate, bDate);
                        if (sReportName.compareToIgnoreCase("sumrep") == 0)
                            sXml = repCreator.GetSumRep(bDate, eFile.getValue(), sReportName, sMesPeriod);
                        else
                            sXml = repCreator.GetReport1(bDate, eFile.getValue(), sReportName, sMesPeriod);
                        if (!sXml.isEmpty()) //сформировали xml
                        {
                            if (bSaveBinFiles) //если bin файл нужно сохранить
                                SaveBinFile(sDeviceAdr, sCreateDate, sStationVoltage, sConnectionName, sFileName, eFile.getValue()); //сохраняем bin файл   в папку отчётов           
                            flList.AddBinFile(sDeviceAdr, sCreateDate, sFileName + ".bin"); //добавляем файл в список
                            return sXml;
                        }
                    }
                }
            }
        }
        return sXml;
    }

    /**
     * Writes the report bytes to "<reports dir>/<date without time>/<key>.bin", points sReportDir
     * at that folder and shows a message. When copying is on, it also writes a second copy to the
     * reports folder itself.
     */
    static private void SaveBinFile(String sDeviceAdr, String sCreateDate, String sStationVoltage, String sConnectionName, String sFileName, byte[] bData)
    {
        String sPath = Folders.GetReportsDir(sDeviceAdr, sStationVoltage, sConnectionName) + "/" + RemoveTime(sCreateDate);
        File directory = new File(sPath);
        if (!directory.exists()) //если директория не существует - создаём
            directory.mkdirs();
        sReportDir = sPath;
        String sBinPath = sPath + "/" + sFileName + ".bin";
        FileToLog BinFile = new FileToLog(sBinPath, "", true); //создаём бинарный файл
        BinFile.WriteBinaryData(bData);
        BinFile.CloseBinaryFile();
        wnd.AddInformation(sCreateDate + " Получен отчёт " + sFileName, sDeviceAdr);
        if (bCopysavedFiles) //если нужно скопировать bin файл в одну директорию
        {
            sPath = Folders.GetReportsDir(sDeviceAdr, sStationVoltage, sConnectionName);
            sBinPath = sPath + "/" + sFileName + ".bin";
            BinFile = new FileToLog(sBinPath, "", true); //создаём бинарный файл
            BinFile.WriteBinaryData(bData);
            BinFile.CloseBinaryFile();
        }
    }

    /**
     * Returns the text before the first '_'; if there is no '_' or it is the first character, the
     * whole name is returned.
     */
    static private String GetReportFileName(String sName)
    {
        int nPos = sName.indexOf("_");
        if (nPos > 0)
            sName = sName.substring(0, nPos);
        return sName;
    }

    /**
     * Writes lines "Name=<response>" for HarmonicStat, QualityStat and DipStat, separated by CRLF,
     * to svginfo.cfg in the device's reports folder. The SumRep info is requested, but its text is
     * not added to the file.
     */
    static private void GetSvgInfo(BinomSession ses, Device_2 dev) throws IOException
    {
        String sReportName = "HarmonicStat";
        String sSvgInfo = GetSvgReportInfo(ses, sReportName) + "\r\n";
        sReportName = "QualityStat";
        sSvgInfo += GetSvgReportInfo(ses, sReportName) + "\r\n";
        sReportName = "DipStat";
        sSvgInfo += GetSvgReportInfo(ses, sReportName);
        sReportName = "SumRep";
        GetSvgReportInfo(ses, sReportName);
        //Теперь сохраняем информацию в файл
        String sPath = Folders.GetReportsDir(dev.GetIpAddr(true), dev.m_sStationVoltage, dev.m_sConnectionName);
        File directory = new File(sPath);
        if (!directory.exists()) //если директория не существует - создаём
            directory.mkdirs();
        sPath += "/svginfo.cfg";
        new FileToLog(sPath, sSvgInfo, false);
    }

    /**
     * Requests "db:<name>", except for "sumrep" (any case), which is requested as "arch:sumrep".
     * The name is put before the response as "Name=".
     */
    static private String GetSvgReportInfo(BinomSession ses, String sReportName) throws IOException
    {
        String sParam = "http://" + ses.GetIpAddress(false) + "/~svginfo?" + "name=db:" + sReportName;
        if (sReportName.compareToIgnoreCase("sumrep") == 0)
            sParam = "http://" + ses.GetIpAddress(false) + "/~svginfo?" + "name=arch:" + "sumrep";
        return sReportName + "=" + GetXml(ses, sParam);
    }

    //получение списка файлов отчётов
    static private boolean GetReportsList(BinomSession ses, String sReportName, int nReportQueryDepth, boolean bTimer) throws IOException
    {
        String sStart = "";
        //по таймеру запрашиваем файлы начиная с последнего полученного, иначе - за заданное количество дней
        String sParam = "http://" + ses.GetIpAddress(false) + "/~svgfilelist?" + "name=arch:" + sReportName;
        if (bTimer)
        {
            int nLastSvgRequest = GetLastFile(sReportName);  //получаем время последнего файла
            if (nLastSvgRequest != 0)
            {
                //переводим в наносекунды (время файла - в секундах)
                long lStart = 1000000000L * nLastSvgRequest;
                long lEnd = 1000000L * DateTimeClass.GetCurTimestamp();
                AddInformation(ses, sReportName + ", запрос отчётов по таймеру c " + DateTimeClass.GetDateTimeStrFromNanos(lStart) + " по " + DateTimeClass.GetDateTimeStrFromNanos(lEnd));
                sStart = DateTimeClass.GetFileNameFromNanos(lStart);
                sParam = "http://" + ses.GetIpAddress(false) + "/~svgfilelist?" + "name=arch:" + sReportName
                        + "&start=" + lStart + "&end=" + lEnd;
            }
        }
        else
        {
            // GetDateBefore is scaled like GetCurTimestamp, by 1,000,000, to nanoseconds.
            long lStart = 1000000L * DateTimeClass.GetDateBefore(nReportQueryDepth);
            long lEnd = 1000000L * DateTimeClass.GetCurTimestamp();
            AddInformation(ses, sReportName + ", запрос отчётов c " + DateTimeClass.GetDateTimeStrFromNanos(lStart) + " по " + DateTimeClass.GetDateTimeStrFromNanos(lEnd));
            sStart = DateTimeClass.GetFileNameFromNanos(lStart);
            sParam = "http://" + ses.GetIpAddress(false) + "/~svgfilelist?" + "name=arch:" + sReportName
                    + "&start=" + lStart + "&end=" + lEnd;
        }
        String sFileNames = GetXml(ses, sParam);  //собственно получаем файлы
        AddInformation(ses, "Список файлов " + sReportName + ": " + sFileNames);
        return FillNames(sReportName, sFileNames, sStart); //заполняем список, возвращаем наличие новых файлов
    }

    /**
     * Finds the latest date key by turning each key into its hex time and parsing that as a signed
     * int. Among that date's entries for this report type it returns the largest hex prefix. Only
     * the latest date is searched, so the result is 0 if that date has no file of this type even
     * when earlier dates do.
     */
    static private int GetLastFile(String sReportName)
    {
        if (htRepList.size() == 0) //список файлов пуст
            return 0;
        //маркимальное значение даты
        int nMaxDate = 0;
        for (Iterator<String> iter = htRepList.keySet().iterator(); iter.hasNext();)
        {
            String sDate = iter.next();
            String sHexDate = DateTimeClass.GetFileName(sDate);  //получаем время, соответствующее дате
            int nDate = Integer.parseInt(sHexDate, 16);
            if (nDate > nMaxDate)
                nMaxDate = nDate;
        }
        //теперь берём список файлов
        Vector<Integer> vCurReps = new Vector<Integer>();
        // Turns the largest time back into the same key format that AddFileName uses.
        String sDate = DateTimeClass.GetReportTime(String.format("%X", nMaxDate)); //дата - ключ списка, как в AddFileName
        Vector<String> vReports = htRepList.get(sDate);
        if (vReports != null)
        {
            for (int n = 0; n < vReports.size(); n++)
            {
                String sName = vReports.get(n);
                if (sName.contains("_" + sReportName))
                {
                    int nPos = sName.indexOf("_");
                    if (nPos != -1)
                    {
                        sName = sName.substring(0, nPos);
                        vCurReps.add(Integer.parseInt(sName, 16));
                    }
                }
            }
        }
        if (vCurReps.size() == 1)
            return vCurReps.get(0);
        else
            if (vCurReps.size() > 1)
            {
                nMaxDate = 0;
                for (int n = 0; n < vCurReps.size(); n++)
                {
                    if (vCurReps.get(n) > nMaxDate)
                        nMaxDate = vCurReps.get(n);
                }
                return nMaxDate;
            }
        return 0;
    }

    /**
     * Looks for `"name": "` in the vars.sht text and returns what follows, up to the next quote;
     * for example, `"serial": "123"` gives "123". An empty response gives "0"; a missing name
     * gives "".
     */
    static private String GetVarsShtParam(String sVarsSht, String sParamName)
    {
        if (sVarsSht.isEmpty())
            return "0";
        String sType = "";
        String sStrartFirst = "\"" + sParamName + "\": \"";
        int nPosStart = sVarsSht.indexOf(sStrartFirst);
        int nPosEnd = sVarsSht.indexOf("\"", nPosStart + sStrartFirst.length());
        if (nPosStart != -1 && nPosEnd != -1)
            sType = sVarsSht.substring(nPosStart + sStrartFirst.length(), nPosEnd);
        return sType;
    }

    //добавдение имени файла
    static private boolean AddFileName(String sRepName, String sFileName)
    {
        boolean bFileExist = true;
        String sDate = DateTimeClass.GetReportTime(sFileName); //получаем дату
        // An empty date adds nothing and counts as "already known".
        if (!sDate.isEmpty())
        {
            if (!htRepList.containsKey(sDate)) //если файла с такой датой раньше не было
            {
                Vector<String> vFiles = new Vector<String>();
                //формируем - имя файла_имя отчёта
                vFiles.add(sFileName + "_" + sRepName);
                htRepList.put(sDate, vFiles);
                bFileExist = false;
            }
            else //файл с такой датой раньше уже был
            {
                Vector<String> vFiles = htRepList.get(sDate);
                if (!vFiles.contains(sFileName + "_" + sRepName))  //если такого файла в списке видимо раньше не было
                {
                    vFiles.add(sFileName + "_" + sRepName);
                    htRepList.put(sDate, vFiles);
                    bFileExist = false;
                }
                if (!CheckFileExist(vFiles, sRepName, sFileName)) //проверяем - этот тип файла  такой код раньше не добавлялся
                    vFiles.add(sFileName + "_" + sRepName);
            }
        }
        return bFileExist;
    }

    //заполняем имена
    static private boolean FillNames(String sRepName, String sNames, String sStart)
    {
        if (sStart.isEmpty()) //пустая строка
            return false;
        boolean bNewFile = false;
        int nPos = sNames.indexOf(";");
        while (nPos != -1)
        {
            String sCurName = sNames.substring(0, nPos); //вырезаем из строки имя
            // The call comes before || so that every name is added even after a new one has been
            // found.
            bNewFile = AddReportName(sRepName, sCurName, sStart) || bNewFile;
            sNames = sNames.substring(nPos + 1); //оставшаяся часть 
            nPos = sNames.indexOf(";");
        }
        if (!sNames.isEmpty())
            bNewFile = AddReportName(sRepName, sNames, sStart) || bNewFile; //в строке содержался один файл
        return bNewFile; //новые файлы
    }

    //добавляем имя файла в список (если нужно)
    static private boolean AddReportName(String sRepName, String sCurName, String sStart)
    {
        boolean bNewFile = false;
        int nCurDate = Integer.parseInt(sCurName, 16);
        int nStartDate = Integer.parseInt(sStart, 16);
        if (nCurDate >= nStartDate) //если примерное дата файла соответствует дате, с которой вёлся запрос
        {
            if (!AddFileName(sRepName, sCurName)) //добавляем в список
                bNewFile = true; //файл ранее не был получен
        }
        return bNewFile; //новые файлы
    }

    //проверка добавления файла с таким кодом
    static private boolean CheckFileExist(Vector<String> vFiles, String sRepName, String sFileName)
    {
        for (int n = 0; n < vFiles.size(); n++)
        {
            String sCurRep = vFiles.get(n);
            if (sCurRep.contains(sRepName))
            {
                int nPos = sCurRep.indexOf("_");
                if (nPos != -1)
                {
                    String sCurDate = sCurRep.substring(0, nPos);
                    long lCurDate = Long.parseLong(sCurDate, 16);
                    long lFileDate = Long.parseLong(sFileName, 16);
                    if (lCurDate > lFileDate)  //если новый файл имеет дату младше, чем был в списке
                    {
                        vFiles.remove(n);
                        return false;  //добавляем тип файла в список
                    }
                    return true;   //файл с таким типом уже есть
                }
            }
        }
        return false;
    }

    //получаем данные xml файла
    static private String GetXml(BinomSession ses, String sParam) throws IOException
    {
        return ses.GetHtmlData(sParam);
    }

    //получаем значение параметра из файла паспорта
    static private String GetPassportParam(String sXml, String sParamName)
    {
        if (sXml.isEmpty())
            return "";
        String sParamValue = "";
        String sStrartFirst = "<Item name=\"" + sParamName + "\" value=\"";
        int nPosStart = sXml.indexOf(sStrartFirst);
        int nPosEnd = sXml.indexOf("\"", nPosStart + sStrartFirst.length());
        if (nPosStart != -1 && nPosEnd != -1)
        {
            sParamValue = sXml.substring(nPosStart + sStrartFirst.length(), nPosEnd);
            sParamValue = sParamValue.replaceAll("&quot;", "");
            sParamValue = sParamValue.replaceAll("/", "-");
        }
        return sParamValue;
    }

    /**
     * Shows the text in the window row for this session's address and writes it to the session
     * log.
     */
    static public void AddInformation(BinomSession ses, String sText)
    {
        wnd.AddInformation(sText, ses.GetIpAddress(false));
        ses.AddToLog(sText); //записываем строку в лог
    }
}
