package ReportReceiver;

//содержит информацию по папкам, в которых должна быть работа программы
public class ProgramFolders {
    //основная папка, где лежит программа
    private static String sProgDir;
    
    public ProgramFolders() {
        //берем рабочую папку программы
        sProgDir = System.getProperty("user.dir");
    }

    //возвращает папку, где лежит программа
    public String GetProgDir() {
        return sProgDir;
    }

    //лог работы утилиты
    public String GetLogPath()   {
        return sProgDir + "/ReportReceiver.log";
    }

    //отчёт о результатах работы утилиты
    public static String GetReportXmlPath()   {
        return sProgDir + "/Report.xml";
    }

    //список с загружаемыми файлами
    public String GetFilesListPath()   {
        return sProgDir + "/FilesList.xml";
    }

    //папка журнала событий
    //передаем в аргументы ip устройства, код напряжения и название устройства
    public String GetEventsJournalDir(String sIpAdr, String sStationVoltage, String sConnectionName) {
        return sProgDir + "/" + sStationVoltage + "/" + sConnectionName + " (" + RemovePort(sIpAdr) + ")";
    }

    //папка с данными энергии устройства
    public String GetEnergyDir(String sIpAdr, String sStationVoltage, String sConnectionName) {
        return sProgDir + "/" + sStationVoltage + "/" + sConnectionName + " (" + RemovePort(sIpAdr) + ")/Энергия";
    }

    //папка с отчётами ПИ ПКЭ устройства
    public String GetReportsDir(String sIpAdr, String sStationVoltage, String sConnectionName) {
        return sProgDir + "/" + sStationVoltage + "/" + sConnectionName + " (" + RemovePort(sIpAdr) + ")/ПИ ПКЭ";
    }

    //папка с осциллограммами устройства
    public String GetWaveformsDir(String sIpAdr, String sStationVoltage, String sConnectionName) {
        return sProgDir + "/" + sStationVoltage + "/" + sConnectionName + " (" + RemovePort(sIpAdr) + ")";
    }

    //возвращает адрес без номера порта
    private String RemovePort(String sIpAddress)    {
        //убираем порт, если он присутствует
        String sAdr = sIpAddress;
        if (sIpAddress.contains(":")) {
            int nPos = sIpAddress.indexOf(":");
            sAdr = sIpAddress.substring(0, nPos);
        }

        return sAdr;
    }

    //файл, куда сохранится лог о рассылке писем при закрытии программы
    public static String GetMailFilesPath()   {
	    return sProgDir + "/MailFiles.txt";
	}
}
