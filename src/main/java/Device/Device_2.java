package Device;

public class Device_2 {

	private int m_nRetriesCount;// количество попыток подключиться к КЭ
	private String m_sTimer;// время начала считывания Сбоев из домового счётчика
	private int m_nReportQueryDepth;
	private int m_nReportSaveDepth;
	private String m_sAlias = "";// имя коннекшена
	private String m_sIpAddress;// IP адрес КЭ - КЛЮЧЕВОЕ ПОЛЕ
	private String m_sLogin;// логин КЭ
	private String m_sPassword;// пароль КЭ
	private String m_sEnergyQueryDepth; // глубина опроса счётчика
	private boolean m_bSendMail;
	private boolean m_bGetEnergy;
	private boolean m_bGetReports;
	private boolean m_bGetWaveform;
	private boolean m_bGetJournal;
	private boolean m_bNeedLog;//логгировать в файл или нет
	private boolean m_bCloseProgram;//закрывать или нет прогу после работы
	private boolean m_bDownloadFiles;//скачивать бин. и текст. файлы или только текстовые
	private boolean m_bSaveAllReports;
	
	private boolean m_bSaveBin;	//true - сохраняем бинарные файлы

	public String	m_sStationVoltage;
	public String	m_sConnectionName;
	public String	m_sDevType;
	public String	m_sDevSerial;
	public int		m_nDevMainstype;

	public Device_2(String sTmr, int nRetries, boolean	bMail, String sDepth, int nReportQrDepth, int nReportSvDepth,
			boolean bLog, boolean bSave, boolean bClose, boolean bDownload,
			String sAdr, String sLog, String sPas,
			boolean bEnergy, boolean bReports, boolean bWaveform, boolean bJournal,	boolean bSaveBinFiles)
	{
		m_sTimer = sTmr;
		m_nRetriesCount = nRetries;
		m_bSendMail = bMail;
		m_sEnergyQueryDepth = sDepth;
		m_nReportQueryDepth = nReportQrDepth;
		m_nReportSaveDepth = nReportSvDepth;
		
		m_bNeedLog = bLog;
		m_bSaveAllReports = bSave;
		m_bCloseProgram = bClose;
		m_bDownloadFiles = bDownload;
		
		m_sIpAddress = sAdr;
		m_sLogin = sLog;
		m_sPassword = sPas;
		m_bGetEnergy = bEnergy;
		m_bGetReports = bReports;
		m_bGetWaveform = bWaveform;
		m_bGetJournal = bJournal;
		m_bSaveBin = bSaveBinFiles;
		
		m_sStationVoltage = "";
		m_sConnectionName = "";
		m_sDevType = "";
		m_sDevSerial = "";
		m_nDevMainstype = 0;
		
	}
	
	public boolean GetSendMail()//отправлять ли почту
	{
		return m_bSendMail;
	}
	
	public int GetRetriesCount()//количество попыток подключения
	{
		return m_nRetriesCount;
	}
	
	public boolean GetEnergy()
	{
		return m_bGetEnergy;
	}
	
	public boolean GetReports()
	{
		return m_bGetReports;
	}
	
	public boolean GetWaveform()
	{
		return m_bGetWaveform;
	}
	
	public boolean GetJournal()
	{
		return m_bGetJournal;
	}
	
	public String GetTimer()
	{
		return m_sTimer;
	}
	
	public String GetEnergyQueryDepth()
	{
		return m_sEnergyQueryDepth;
	}
	
	public int GetReportQueryDepth()
	{
		return m_nReportQueryDepth;
	}
	
	public int GetReportSaveDepth()
	{
		return m_nReportSaveDepth;
	}
	
	public String GetIpAddr(boolean bDir)
	{
		if (!bDir) //false - если нужен полный адрес с портом
			return m_sIpAddress;
		
		String sAdr = m_sIpAddress;
		
		if (m_sIpAddress.contains(":"))
		{
			int nPos = m_sIpAddress.indexOf(":");
			sAdr = m_sIpAddress.substring(0, nPos);//убираем порт из IP_адреса
		}
		
		return sAdr;//Возвращаем IP_адрес без порта
	}
	
	public String GetAlias()
	{
		return m_sAlias;
	}
	
	public String GetLogin()
	{
		return m_sLogin;
	}
	
	public String GetPassword()
	{
		return m_sPassword;
	}
	
	public boolean GetSaveBin()
	{
		return m_bSaveBin;
	}
	
	public boolean GetNeedLog()
	{
		return m_bNeedLog;
	}
	
	public boolean GetSaveAllReports()
	{
		return m_bSaveAllReports;
	}
	
	public boolean GetCloseProgram()
	{
		return m_bCloseProgram;
	}
	
	public boolean GetDownloadFiles()
	{
		return m_bDownloadFiles;
	}
}
