/*
 * Formats log lines with the current local time, the user name and, when given, a remote address,
 * then prints each line to standard output and, when enabled, also to the shared FileToLog.
 */
package Device;

import java.util.Calendar;

public class Logger //ведение лога выполнения программы
{
	private String sUserName;
	FileToLog LogFile;
	boolean bNeedLog;
	
	public Logger(FileToLog lf, String sName, boolean bLog)
	{
		sUserName = sName;
		LogFile = lf;
		bNeedLog = bLog;
	}

	private void WriteLog(String sText, String sHeader, String sRemoteAddr)
	{
		Calendar cl = Calendar.getInstance();
		String str = "";
		
		// An empty address drops the IP part; sHeader is always empty when called through
		// PrintLog.
		if (sRemoteAddr.isEmpty())
			str = String.format("%02d.%02d.%02d %02d:%02d:%02d.%03d %s[Пользователь: %s] ", cl.get(Calendar.DAY_OF_MONTH), cl.get(Calendar.MONTH) + 1, cl.get(Calendar.YEAR), 
	    			cl.get(Calendar.HOUR_OF_DAY), cl.get(Calendar.MINUTE), cl.get(Calendar.SECOND), cl.get(Calendar.MILLISECOND), sHeader, sUserName);
		else
			str = String.format("%02d.%02d.%02d %02d:%02d:%02d.%03d %s[Пользователь: %s, IP: %s] ", cl.get(Calendar.DAY_OF_MONTH), cl.get(Calendar.MONTH) + 1, cl.get(Calendar.YEAR), 
	    			cl.get(Calendar.HOUR_OF_DAY), cl.get(Calendar.MINUTE), cl.get(Calendar.SECOND), cl.get(Calendar.MILLISECOND), sHeader, sUserName, sRemoteAddr);

    	System.out.println(str + sText);
    	
    	// Console output happens regardless; the file gets the line, ending in \r\n, only when
    	// bNeedLog is set.
    	if (bNeedLog)
    	{
	    	String sOut = str + sText + "\r\n";
	    	LogFile.WriteData(sOut);
    	}
	}
    
    public void PrintLog(String sRemoteAddr, String sText)
    {
    	WriteLog(sText, "", sRemoteAddr);
    }
}
