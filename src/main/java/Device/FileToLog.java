/*
 * Writes text and binary data to files. An instance built from one path appends to a log whose
 * File and stream are static and so shared by all instances. The three-argument constructor either
 * writes a single text file at once or opens a file for binary writes. Before each WriteData call
 * the log is checked and, at 10 MB, moved to a ".old" file. Two static helpers write and read a
 * list of file paths, one per line.
 */
package Device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Vector;

//Класс, отвечающий за работу с файлами

public class FileToLog 
{
	private String sFilePath;	//путь к файлу
	/**
	 * Static: each call to the one-argument constructor replaces these for every instance.
	 */
	private static File file;
	private static FileOutputStream LogFile;
	
	/**
	 * 10 * 1024 * 1024 bytes.
	 */
	private long lMaxFileSize = 10485760;// 10 МБайт
	private FileOutputStream FileStrmBinData;
	
	public FileToLog(String sPath)
	{
		sFilePath = sPath;
		try
		{
			file  = new File(sFilePath);
			
			if (!file.exists())
			{
				file.createNewFile();
				LogFile = new FileOutputStream(file);
			}
			else
			{
				LogFile = new FileOutputStream(file, true);
				
				// When the existing log was not just rotated, three blank lines separate this run
				// from the previous one.
				if (!CheckFileSize())
					WriteFile("\r\n\r\n\r\n");
			}
			
			WriteFile("Начало работы.\r\n");
		} catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Creates or truncates the file at sPath. With bBinData true, sData is ignored and
	 * FileStrmBinData stays open for WriteBinaryData and CloseBinaryFile; otherwise sData is
	 * written in the platform default charset and the file is closed.
	 */
	public FileToLog(String sPath, String sData, boolean bBinData)
	{
		try
		{
			File file  = new File(sPath);
			file.createNewFile();
			
			if (bBinData)
				FileStrmBinData = new FileOutputStream(file);
			else
			{
				FileOutputStream LgFile = new FileOutputStream(file);
				LgFile.write(sData.getBytes());
				LgFile.flush();
				LgFile.close();
			}
		} catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Only usable after the constructor with bBinData true, since otherwise FileStrmBinData is
	 * null.
	 */
	public void WriteBinaryData(byte[] bData)
	{
		try 
		{
			FileStrmBinData.write(bData);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void CloseBinaryFile()
	{
		try 
		{
			FileStrmBinData.flush();
			FileStrmBinData.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	private void WriteFile(String sText)
	{
		try  
		{
			LogFile.write(sText.getBytes());
			LogFile.flush();
		} catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	synchronized public void WriteData(String sText)//Добавление текста в Лог файл
	{
		CheckFileSize();

		WriteFile(sText);
	}
	
	/**
	 * Returns true only when rotation happened: the log is closed, any earlier .old file is
	 * deleted, the current file is renamed to .old, and a new empty file is opened without append.
	 */
	private boolean CheckFileSize()
	{
		boolean bRes = false;
		
		try
		{
			FileChannel fc = LogFile.getChannel();
			long lFileSize = fc.size();
			
			if (lFileSize >= lMaxFileSize)
			{
				LogFile.close();
				
				File OldFile  = new File(sFilePath + ".old");
				OldFile.delete();
				
				file.renameTo(new File(sFilePath + ".old"));
				
				file.createNewFile();
				LogFile = new FileOutputStream(file);
				
				bRes = true;
			}
		} catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		return bRes;
	}
	
	public static void MailToFile(String sPath, Vector<String> vFilesList)//запись файлов для отпраки в mail
	{
		try
		{
			File fMail = new File(sPath);
			fMail.createNewFile();
			
			FileOutputStream Stream = new FileOutputStream(fMail);

			for (int n = 0; n < vFilesList.size(); n++)
			{
				String sPathToFile = vFilesList.get(n) + "\r\n";
				Stream.write(sPathToFile.getBytes());
			}
			
			Stream.flush();
			Stream.close();
		} catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Appends to vFilesList without clearing it; readLine drops the \r\n written by MailToFile, so
	 * paths come back as written. On error a message is printed and lines already read stay in the
	 * list.
	 */
	@SuppressWarnings("resource")
	public static void ReadMailFile(String sPath, Vector<String> vFilesList)//чтение файлов после прочтения из mail
	{
		try
		{
	        FileInputStream fstream = new FileInputStream(sPath);
	        BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

	        String strLine;
	        while ((strLine = br.readLine()) != null)   
	            vFilesList.add(strLine);
	        br.close();
	        
		}catch (IOException e) {
			System.out.println("Ошибка");
		}
	}
}
