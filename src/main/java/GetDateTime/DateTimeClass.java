package GetDateTime;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class DateTimeClass {
	// Прочитать дату формирования из имени файла
	public static String GetReportTime(String sFileName)
	{
		String sDate = "";
		
		long eTime = Long.parseLong(sFileName, 16);
		Timestamp ts = new Timestamp(eTime * 1000);

		sDate = String.format("%d.%02d.%02d",
                1900 + ts.getYear(),
                ts.getMonth()+1,
                ts.getDate());

		return sDate;
	}

	// Прочитать дату и время формирования файла из его имени
				public static String GetFileTime(String sFileName, String sMesPeriod)
				{
					String sDate = "";
				
					long eTime = Long.parseLong(sFileName, 16);
					Timestamp ts = new Timestamp(eTime * 1000);
					
					if (sMesPeriod.compareToIgnoreCase("hour") == 0) {
						sDate = String.format("%d.%02d.%02d %02d-00",
				                1900 + ts.getYear(),
				                ts.getMonth()+1,
				                ts.getDate(),
				                ts.getHours());
					} else if (sMesPeriod.compareToIgnoreCase("day") == 0) {
						Calendar cl = Calendar.getInstance();
						cl.add(Calendar.DATE, -1); // вчерашний день, в том числе в прошлом месяце
						if ((1900 + ts.getYear() == cl.get(Calendar.YEAR)) &&
							(ts.getMonth() == cl.get(Calendar.MONTH)) &&
							(ts.getDate() == cl.get(Calendar.DATE))) {
							sDate = GetCurFormattedDate(0); // файл за вчера - отчёт за сегодня
						} else {
							sDate = String.format("%d.%02d.%02d %02d-00",
									1900 + ts.getYear(),
									ts.getMonth() + 1,
									ts.getDate(),
									ts.getHours());
						}
					} else if (sMesPeriod.compareToIgnoreCase("week") == 0) {
						sDate = String.format("%d.%02d.%02d",
				                1900 + ts.getYear(),
				                ts.getMonth()+1,
				                ts.getDate());
					}

					return sDate;
				}
				
	// Прочитать дату и время формирования файла из его имени
	public static String GetFileTime(String sFileName)
	{
		String sDate = "";
	
		long eTime = Long.parseLong(sFileName, 16);
		Timestamp ts = new Timestamp(eTime * 1000);
		
		sDate = String.format("%d.%02d.%02d",
                1900 + ts.getYear(),
                ts.getMonth()+1,
                ts.getDate());

		return sDate;
	}
	
	// Разбить дату заголовка в массив bDate
	public static void ParseDate(String sCreateDate, byte[] bDate)
	{
		bDate[0] = 0;
		bDate[1] = 0;
		bDate[2] = 0;
		bDate[3] = 0;
		
		// Сохраняем дату
		String sDate = sCreateDate;
		int nPos = sDate.indexOf(".");
		if (nPos != -1)
		{
			bDate[0] = Byte.parseByte(sDate.substring(2, nPos));
			sDate = sDate.substring(nPos+1);
		}

		nPos = sDate.indexOf(".");
		if (nPos != -1)
		{
			bDate[1] = Byte.parseByte(sDate.substring(0, nPos));
			sDate = sDate.substring(nPos+1);
		}

		// Сохраняем время
		nPos = sDate.indexOf(" ");
		if (nPos == -1)
		{
			if (!sDate.isEmpty())
			{
				bDate[2] = Byte.parseByte(sDate);
				bDate[3] = 0;
			}
		}
		else
		{
			bDate[2] = Byte.parseByte(sDate.substring(0, nPos));
			sDate = sDate.substring(nPos+1);
			nPos = sDate.indexOf("-");
			if (nPos != -1)
				bDate[3] = Byte.parseByte(sDate.substring(0, nPos));
		}		

	}

	// Преобразовать DateTime из формата YYYYMMDDHHMMSS
	// в формат DD.MM.YYYY или YYYY.MM.DD
	public static String GetDate(String sDateTime, boolean bYearFirst)
	{
		String sDate = "";
		
		if (sDateTime.length() >= 8)
		{
			String sYear = sDateTime.substring(0,4);
			String sMonth = sDateTime.substring(4,6);
			String sDay = sDateTime.substring(6,8);
			if (bYearFirst)
				sDate = sYear + "." + sMonth + "." + sDay;
			else
				sDate = sDay + "." + sMonth + "." + sYear;
		}
		
		return sDate;
	}
	
	// Создать Timestamp по Year, Month, Date, Hour, Minute
	// nYear последние 2 разряда
	public static Timestamp GetTimestamp(int nYear, int nMonth, int nDate, int nHour, int nMinute, boolean bLocal, boolean bHourShift)
	{
		Timestamp ts = new Timestamp(nYear, nMonth, nDate, nHour, nMinute, 0, 0);
		
		// Если надо, сдвигаем текущий час 
		if (bHourShift)	{
			@SuppressWarnings("deprecation")
			int nCurHour = ts.getHours() + 1;
			ts.setHours(nCurHour);
		}
			
		// Создаем таймштамп в его временном поясе
		if (bLocal) {
			TimeZone timeZone = TimeZone.getDefault();
			long lTime = ts.getTime() + timeZone.getRawOffset();
			ts = new Timestamp(lTime);
		}
    
		return ts;
	}

	// Получить период формирования файла
			public static String GetPeriod(byte[] bData, byte bFileYear, byte bFileMonth, byte bFileDate, byte bFileHour, String sMesPeriod)
			{			
				@SuppressWarnings("deprecation")

				byte bStartYear = bFileYear, bStartMonth = bFileMonth, bStartDate  = bFileDate, bStartHour = bFileHour, bStartMinute = 0;
				byte bEndYear = 0, bEndMonth = 0, bEndDate  = 0, bEndHour = 0, bEndMinute = 0;

				int nQuality = bData[24] & 0xFF;

				if (nQuality == 128)
					return "";
				else
				{
					// Начало периода
					Calendar calStart = Calendar.getInstance();
					calStart.set(bData[81], bData[82]-1, bData[83], bData[84], bData[85]);
				
					TimeZone timeZone = TimeZone.getDefault();
					long lTime = calStart.getTimeInMillis() + timeZone.getRawOffset();
					calStart.setTimeInMillis(lTime);

					bStartYear = (byte) calStart.get(Calendar.YEAR);
					bStartMonth = (byte) calStart.get(Calendar.MONTH);
					bStartDate = (byte) calStart.get(Calendar.DATE);
					bStartHour = (byte) calStart.get(Calendar.HOUR_OF_DAY);
					bStartMinute = (byte) calStart.get(Calendar.MINUTE);
					
					// Конец периода
					Calendar calEnd = Calendar.getInstance();
					calEnd.set(bData[86], bData[87]-1, bData[88], bData[89], bData[90]);
					
					lTime = calEnd.getTimeInMillis() + timeZone.getRawOffset();
					calEnd.setTimeInMillis(lTime);

					bEndYear = (byte) calEnd.get(Calendar.YEAR);
					bEndMonth = (byte) calEnd.get(Calendar.MONTH);
					bEndDate = (byte) calEnd.get(Calendar.DATE);
					bEndHour = (byte) calEnd.get(Calendar.HOUR_OF_DAY);
					bEndMinute = (byte) calEnd.get(Calendar.MINUTE);
					
					if ((bFileYear != bEndYear) || (bFileMonth != bEndMonth+1) || (bFileDate != bEndDate))
						return "";
					
					if ((sMesPeriod.compareToIgnoreCase("hour") == 0) && (bFileHour != bEndHour))
						return "";
					
					String sStart = String.format("<w:r><w:cr/><w:tab/><w:tab/><w:tab/><w:t>с %02d-%02d-%d %02d:%02d</w:t></w:r>", 
							bStartDate, bStartMonth+1, 2000+bStartYear,
							bStartHour, bStartMinute					
							);
							
					String sEnd = String.format("<w:r><w:cr/><w:tab/><w:tab/><w:tab/><w:t>по %02d-%02d-%d %02d:%02d</w:t></w:r>", 
							bEndDate, bEndMonth+1, 2000+bEndYear,
							bEndHour, bEndMinute					
							);

					return sStart + sEnd;
				}
							
	}
		
	// Проверить, соответствует ли время файла
			@SuppressWarnings("deprecation")
			public static boolean CheckDipStatPeriod(byte[] bData, byte bFileYear, byte bFileMonth, byte bFileDate, byte bFileHour)
			{			
				int nQuality = bData[24] & 0xFF;

				if (nQuality != 128)
				{

					Calendar calGetMail = Calendar.getInstance();
					calGetMail.set(bData[33], bData[34]-1, bData[35], bData[72], bData[73]);
				
					TimeZone timeZone = TimeZone.getDefault();
					long lTime = calGetMail.getTimeInMillis() + timeZone.getRawOffset();
					calGetMail.setTimeInMillis(lTime);

					byte bEndYear = (byte) calGetMail.get(Calendar.YEAR);
					byte bEndMonth = (byte) calGetMail.get(Calendar.MONTH);
					byte bEndDate = (byte) calGetMail.get(Calendar.DATE);
					byte bEndHour = (byte) calGetMail.get(Calendar.HOUR_OF_DAY);
					
					if ((bFileYear != bEndYear) || (bFileMonth != bEndMonth+1) || (bFileDate != bEndDate) || (bFileHour != bEndHour))
						return false;

					return true;
				} // if (nQuality != 128)
				else
					return false;
			    
	}
	
	// Получить текущую дату в формате YYYYMMDD с учетом смещения на nDay дней
		public static String GetCurDate(int nDay)
		{
			Calendar cl = Calendar.getInstance();				// текущая дата

			cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DATE) - nDay);
			
			String sCurDate = String.format("%04d%02d%02d", cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) + 1, cl.get(Calendar.DATE));
			return sCurDate;
		}
		
		// Получить массив всех дат формирования файлов в формате YYYY.MM.DD за указанный период, соответствующие понедельникам предыдущей недели
		public static void GetWeeks(Vector<String> vDatesList, int nDepth)
		{
			Calendar cl = Calendar.getInstance();				// текущая дата

			 // Смещение до понедельника
			int nDif = (cl.get(Calendar.DAY_OF_WEEK) + 5) % 7; // воскресенье - 6 дней
			int nDay = nDif;
			
			int nTotalDays = nDay;
			
			while (nTotalDays <= nDepth) {
				// Вычисляем дату текущей недели
				cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DATE) - nDay);
						
				// Дата формирования предыдущей недели
				String sCurDate = String.format("%04d.%02d.%02d", 
								cl.get(Calendar.YEAR), 
								cl.get(Calendar.MONTH) + 1, 
								cl.get(Calendar.DATE));
						
				vDatesList.add(sCurDate);

				// Следующие недели весят 7 дней
				nDay = 7;
				
				nTotalDays += nDay;
			}
		}
				
		// Получить текущую дату в формате YYYY.MM.DD с учетом смещения на nDay дней
		public static String GetCurFormattedDate(int nDay)
		{
			Calendar cl = Calendar.getInstance();				// текущая дата

			cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DATE) - nDay);
			
			String sCurDate = String.format("%04d.%02d.%02d", cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) + 1, cl.get(Calendar.DATE));
			return sCurDate;
		}
		
		
		// Получить дату последнего дня в предыдущем месяце в формате YYYYMMDD с учетом смещения на nDay дней
		public static String GetPrevMonthDate(int nDay)
		{
			Calendar cl = Calendar.getInstance();				// текущая дата
			 
			 // Последнее число предыдущего месяца
			cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.ERA) - 1 - nDay);
			
			String sCurDate = String.format("%04d%02d%02d", cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) + 1, cl.get(Calendar.DATE));
			return sCurDate;			
		}
			
		// Получить текущую дату и время в формате DD.MM.YYYY HH:MM:SS.LLL
		public static String GetCurDateTime(){
			Calendar cl = Calendar.getInstance();				// текущая дата
			String sCurDateTime = String.format("%02d.%02d.%02d %02d:%02d:%02d.%03d", 
												cl.get(Calendar.DATE),
												cl.get(Calendar.MONTH) + 1,
												cl.get(Calendar.YEAR),
												cl.get(Calendar.HOUR_OF_DAY),
												cl.get(Calendar.MINUTE),
												cl.get(Calendar.SECOND),
												cl.get(Calendar.MILLISECOND));
			return sCurDateTime;
		}
		
		// Получить день текущего месяца
		public static int GetCurDay(){
			Calendar cl = Calendar.getInstance();				// текущая дата
			int nDay =cl.get(Calendar.DATE);
			return nDay;
		}

	// Сформировать Date по часам и минутам из заголовка, на текущую дату
			@SuppressWarnings("deprecation")
			public static java.util.Date GetMailDateTime(int nHours, int nMins)
			{
				Calendar calCur = Calendar.getInstance();
				
				Calendar calGetMail = Calendar.getInstance();
				// Год, месяц и число берем текущие
				calGetMail.set(Calendar.HOUR_OF_DAY, nHours);
				calGetMail.set(Calendar.MINUTE, nMins);
				calGetMail.set(Calendar.SECOND, 0);
				calGetMail.set(Calendar.MILLISECOND, 0);
				
				// Если время уже прошло, переносим на следующий день
				if (calGetMail.before(calCur))
				{
					calGetMail.set(Calendar.DATE, calGetMail.get(Calendar.DATE) + 1);
				}

				return calGetMail.getTime();
			}

			public static Calendar GetCalendarFromString(String sDate, boolean bFormatted)
		{
			if (!bFormatted)
			{
				sDate = GetDate(sDate, true);
			}
				
			String sYear = "", sMonth = "", sDay = "";
			int nPos = sDate.indexOf(".");
			if (nPos != -1)
			{
				sYear = sDate.substring(0,nPos);
				sDate = sDate.substring(nPos+1, sDate.length());

				nPos = sDate.indexOf(".");
				if (nPos != -1)
				{
					sMonth = sDate.substring(0,nPos);
					sDay = sDate.substring(nPos+1, sDate.length());
				}
			}
			Calendar calDate = Calendar.getInstance();
			calDate.set(Integer.parseInt(sYear), Integer.parseInt(sMonth)-1, Integer.parseInt(sDay));

			return calDate;
		}				
			
			public static Calendar GetFolderDate(String sDirName)
			{
				String sYear = "", sMonth = "", sDay = "";
				int nPos = sDirName.indexOf(".");
				if (nPos != -1)
				{
					sYear = sDirName.substring(0,nPos);
					sDirName = sDirName.substring(nPos+1,sDirName.length());

					nPos = sDirName.indexOf(".");
					if (nPos != -1)
					{
						sMonth = sDirName.substring(0,nPos);
						sDay = sDirName.substring(nPos+1,sDirName.length());
					}
				}
				
				// Дата папки с отчетами
				Calendar calFolder = Calendar.getInstance();
				calFolder.set(Integer.parseInt(sYear), Integer.parseInt(sMonth)-1, Integer.parseInt(sDay));
				
				return calFolder;
			}

			// Преобразовать время, заданное в наносекундах по Unix, в календарь с локальным временем
			public static Calendar GetDateFromNanos(long lTime)
			{
				Calendar clTimeBegin = Calendar.getInstance(); 
				clTimeBegin.setTimeInMillis(lTime / 1000000);
				
				return clTimeBegin;
			}			
			
			// Преобразовать время, заданное в наносекундах по Unix, в строку с локальным временем в формате YYYY.MM.DD HH:MM
			public static String GetDateTimeStrFromNanos(long lTime)
			{
				Calendar cl = Calendar.getInstance(); 
				cl.setTimeInMillis(lTime / 1000000);
				
				String sDateTime = String.format("%d.%02d.%02d %02d:%02d", 
						cl.get(Calendar.YEAR), 
						cl.get(Calendar.MONTH)+1, 
						cl.get(Calendar.DATE), 
						cl.get(Calendar.HOUR_OF_DAY), 
						cl.get(Calendar.MINUTE));

				return sDateTime;
			}
			
	// Преобразовать время, заданное в наносекундах по Unix, в имя файла
	public static String GetFileNameFromNanos(long lTime)
	{
		Calendar cl = Calendar.getInstance(); 
		cl.setTimeInMillis(lTime / 1000000);
		
		String sName = String.format("%X", cl.getTimeInMillis() / 1000);
		
		return sName;
	}			
		
	// Преобразовать дату заголовка в имя файла 
	public static String GetFileName(String sDate)
	{
		byte[] bDate = new byte[4];
		DateTimeClass.ParseDate(sDate, bDate);
		
		@SuppressWarnings("deprecation")
		Timestamp ts = new Timestamp(100+bDate[0], bDate[1]-1, bDate[2], bDate[3], 0, 0, 0);		
		
		String sName = String.format("%X", ts.getTime() / 1000);
		
		return sName;
	}
	
	// Получить текущий timestamp
	public static long GetCurTimestamp(){
		Calendar cl = Calendar.getInstance();
	    return cl.getTimeInMillis();
	}

	// Получить текущий период, с учетом смещения в месяцах
	public static String GetPeriod(int nBefore)
	{
		Calendar cl = Calendar.getInstance();				// текущая дата
		
		 // Предыдущий месяц
		cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) - nBefore, cl.get(Calendar.ERA)); 
				
		String sCurDate = String.format("%s %d г.", GetMonthName(cl.get(Calendar.MONTH) + 1), cl.get(Calendar.YEAR));
		return sCurDate;
	}

	// Получить название месяца по его номеру
	public static String GetMonthName(int nMonthNum)
	{
		switch(nMonthNum)
		{
		case 1:	return "январь";
		case 2: return "февраль";
		case 3: return "март";
		case 4: return "апрель";
		case 5: return "май";
		case 6: return "июнь";
		case 7: return "июль";
		case 8: return "август";
		case 9: return "сентябрь";
		case 10: return "октябрь";
		case 11: return "ноябрь"; 
		case 12: return "декабрь";
		default: return "";
		}
	}
	
	// К-во дней в предыдущем месяце
	public static int GetDaysCount()
	{			
		// Нулевое число текущего месяца - последний день предыдущего месяца
		Calendar cl = Calendar.getInstance();				// текущая дата

		cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.ERA) - 1);
		
		return cl.get(Calendar.DATE);
	}	

	// Сравнить дату со строки с текущей
			public static boolean CompareDate(String sDate, int nDif)
			{
				Calendar clNow = Calendar.getInstance();
				Calendar clFile = DateTimeClass.GetCalendarFromString(sDate, true);
				
				long milliseconds = clNow.getTimeInMillis() - clFile.getTimeInMillis();
			    int nDays = (int) (milliseconds / (24 * 60 * 60 * 1000));
			    
			    if (nDays > nDif)
			    	return true;
			    
				return false;
			}
			
			// Получить время до заданного кол-ва дней 
					public static long GetDateBefore(int nDays)
					{
						Calendar cl = Calendar.getInstance();
					    
						long lNow = cl.getTimeInMillis();
						long lOld = nDays * 24L * 60 * 60 * 1000;
						return lNow - lOld;
					}
}
