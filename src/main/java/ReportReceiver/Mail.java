/*
 * Sends report files as one zipped mail attachment over SMTP, and collects XML message text from a
 * POP3 inbox. The public fields are configuration that the caller sets before calling. The bSsl
 * flag switches both directions to their SSL protocol variants and hands sCertPath to the SSL
 * socket factory. SendEmail splits long file lists into batches of at most nMaxFilesCount. Each
 * batch goes through MakeZipArchive, and the overloaded SendEmail mails the resulting byte stream.
 */
package ReportReceiver;

import GetDateTime.DateTimeClass;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class Mail
{
	public String sSmtpHost = "";
	public String sSmtpPort = "";
	public String sPop3Host = "";
	public String sPop3Port = "";
	public String sUserName = "";
	public String sPassword = "";
	public String sFromAdr = "";
	public String sMailAddress = "";
	public boolean bSsl = false;
	public String sCertPath = "";
	
	public int	nSendTimeHours = -1;
	public int  nSendTimeMins = -1;
	/**
	 * Maximum number of files per message. Larger lists are split across several mails.
	 */
	public int 	nMaxFilesCount = 30;
	
	public boolean bSendAllReports = true;

	public String SendFilesList(Vector<String> vRepFiles, String sConnectionName)
	{
		return SendEmail(vRepFiles, sConnectionName);
	}

	/**
	 * With 70 files and a limit of 30, the batches are 30, 30 and 10. On n = 3 the count is 70 -
	 * 90 = -20, so the method returns the last result. The first result other than the success
	 * text stops the remaining batches.
	 */
	public String SendEmail(Vector<String> vSendFilesList, String sConnectionName)
	{
		ByteArrayOutputStream os = null;
		String sResult = "";
		
		if (vSendFilesList.size() > nMaxFilesCount)
		{
			// Send the files in portions of at most nMaxFilesCount per message
			Vector<String> vList = new Vector<String>();
			for (int n=0; n < vSendFilesList.size(); n++)
			{
			int nCount = 0;
			if (vSendFilesList.size() - (nMaxFilesCount * n) >= nMaxFilesCount)
				nCount = nMaxFilesCount;
			else
				nCount = vSendFilesList.size() - (nMaxFilesCount * n);

			if (nCount <= 0)
				return sResult;

			for (int i = 0; i < nCount; i++)
				vList.add(vSendFilesList.get(nMaxFilesCount * n + i));

			os = MakeZipArchive(vList);
			sResult = SendEmail(os, sConnectionName);

			// The same vector is reused for every batch, so it must be emptied before the next
			// slice is added.
			vList.clear();
			// This literal has to match the success text set in the private SendEmail, or a single
			// batch would end the loop early.
			if (sResult.compareToIgnoreCase("Почта успешно отправлена") != 0)
				return sResult;
			}
		}
		else
		{
			os = MakeZipArchive(vSendFilesList);
			sResult = SendEmail(os, sConnectionName);
		}

			return	sResult;
	}

	/**
	 * A null stream means archiving failed, and it is reported as an error string instead of an
	 * exception. The whole zip byte array becomes the message body, so the mail carries the
	 * archive and no separate text part.
	 */
	private String SendEmail(ByteArrayOutputStream bArr, String sConnectionName)
	{
		String sResult = "";

		if (bArr == null)
			return "Ошибка отправления почты: не удалось прочитать файлы отчётов";

		Properties props = new Properties();

		if (bSsl)
		{
			props.setProperty("mail.smtps.auth", "true");
			props.setProperty("mail.smtps.socketFactory.class", "Binom.MailSslContextFactory");
			// The static field is set before the session is created, so the socket factory reads
			// the current certificate path.
			Binom.MailSslContextFactory.sCertPath = sCertPath;
			props.setProperty("mail.smtps.socketFactory.port", sSmtpPort);
			props.setProperty("mail.smtp.ssl.enable", "true");
		}
		else
		{
			props.put("mail.smtp.host", sSmtpHost);
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.port", Integer.parseInt(sSmtpPort));
		}

		props.put("mail.smtp.user", sUserName);
		props.put("mail.smtp.password", sPassword);
		props.put("mail.debug", "true");

		// The authenticator returns the same credentials that connect() passes explicitly below.
		Session session = Session.getInstance(props, new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
		        	return  new PasswordAuthentication(sUserName, sPassword);
			}
		});

		try
		{
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(sFromAdr));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(sMailAddress));
			message.setSubject("Протокол испытаний электроэнергии " +  sConnectionName + " " + DateTimeClass.GetCurDate(0), "utf-8");
			message.setHeader("Content-Type", "text/plain; charset=UTF-8" );

			boolean bCompress = true;
			if (bCompress)
			{
				message.setContent(bArr.toByteArray(), "application/zip");

				String sFileName = "Протокол испытаний электроэнергии.zip";
				// Encodes the non-ASCII attachment name so that mail clients show it correctly.
				sFileName = MimeUtility.encodeText(sFileName, "UTF-8", null);
				message.setFileName(sFileName);
			}

			Transport trsp;


			if (bSsl)
				trsp = session.getTransport("smtps");
			else
				trsp = session.getTransport("smtp");

			trsp.connect(sSmtpHost, sUserName, sPassword);

			message.saveChanges();
			trsp.sendMessage(message, message.getAllRecipients());
			trsp.close();

			sResult = "Почта успешно отправлена";

		}
		catch  (MessagingException e)
		{
			e.printStackTrace();
			sResult = "Ошибка отправления почты: " + e.getMessage();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			sResult = "Ошибка отправления почты: " + e.getMessage();
		}

		return sResult;
	}

	/**
	 * Splits only on "/": "a/b/c.docx" becomes "c.docx", and a name without a slash is returned
	 * unchanged.
	 */
	private String FileNameFromPath(String sPath)
	{
		String sFileName = sPath;

		int nPos = sPath.lastIndexOf("/");
		if (nPos != -1)
			sFileName = sPath.substring(nPos + 1, sPath.length());

		return sFileName;
	}

	/**
	 * Each list entry is opened as a file path and stored under its last path component. Any
	 * IOException, including a missing file, produces null instead of a partial archive.
	 */
	private ByteArrayOutputStream MakeZipArchive(Vector<String> vFilesList)
	{
		//create output stream
		ByteArrayOutputStream bArr = new ByteArrayOutputStream();

		try
		{
			ZipOutputStream out = new ZipOutputStream(bArr);

			for (int n = 0; n < vFilesList.size(); n++)
			{
				String sFilePath = vFilesList.get(n);
				String sFileName = FileNameFromPath(sFilePath);

				out.putNextEntry(new ZipEntry(sFileName));
				FileInputStream ins = new FileInputStream(sFilePath);

				byte[] bData = new byte[ins.available()];
				ins.read(bData);
				ins.close();
				out.write(bData, 0, bData.length);
				out.closeEntry();
			}

			out.close();
			return bArr;

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null; // файл не прочитан: неполный архив не отправляем
	}

	/**
	 * Reads getSize() bytes and decodes them with the platform charset. If a closing "</message>"
	 * is present, the text after it is cut off; the tag itself is ten characters, so nPos + 10
	 * keeps it. An I/O or messaging failure returns whatever text was built before it, possibly
	 * empty.
	 */
	private String ReadAttachmentFile (MimeBodyPart  part)
	{
		String sXml = "";

		try
		{
			InputStream input = part.getInputStream();

			int nSize = part.getSize();
			byte[] buffer = new byte[nSize];

			input.read(buffer);
			sXml = new String (buffer);

			int nPos = sXml.indexOf("</message>");
			if (nPos != - 1)
			{
				sXml = sXml.substring(0, nPos + 10);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (MessagingException e)
		{
			e.printStackTrace();
		}

		return sXml;
	}

	/**
	 * Opens INBOX on the configured POP3 server and appends every attachment's text from multipart
	 * messages. A plain text/xml message is added only when it contains "</message>". Errors are
	 * printed and end the scan, and the messages added before that stay in vMessages.
	 */
	public void GetEmail(Vector<String> vMessages)
	{
		String sXml = "";
		String host = sPop3Host;
 		String username = sUserName;
		String password = sPassword;

		//Create an instance of properties class
		Properties props = new Properties();

		if (bSsl)
		{
			props.setProperty("mail.pop3s.socketFactory.class", "Binom.MailSslContextFactory");
			Binom.MailSslContextFactory.sCertPath = sCertPath;
			props.setProperty("mail.pop3s.socketFactory.port", sPop3Port);
			props.setProperty("mail.pop3.ssl.enable", "true");
		}
		else
		{
			props.setProperty("mail.pop3.host", host);
			props.setProperty("mail.pop3.port", sPop3Port);
			props.setProperty("mail.pop3.ssl.enable", "false");
		}

		Session session = Session.getInstance(props, null);
		Store store = null;

		try
		{
			if  (bSsl)
			{
				// In SSL mode the credentials and port travel inside the URLName, so connect() is
				// called without arguments.
				URLName url = new URLName("pop3s", host, Integer.parseInt(sPop3Port), "", username, password);

				store = session.getStore(url);
				store.connect();
			}
			else
			{
				store = session.getStore("pop3");
				store.connect(username, password);
			}



			Folder folder = store.getDefaultFolder();
			folder = folder.getFolder("INBOX");
			folder.open(Folder.READ_WRITE);

			Message[] message = folder.getMessages();

			for (int i = 0; i < message.length; i++)
			{
				Message msg = message[i];
				String contentType = msg.getContentType();

				// The content type is checked in both lower and upper case because contains() is
				// case-sensitive.
				if (contentType.contains("multipart") || contentType.contains("MULTIPART"))
				{
					Multipart multiPart = (Multipart) msg.getContent();

					for (int j = 0; j < multiPart.getCount(); j++)
					{
						MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(j);
						if ("attachment".equalsIgnoreCase(part.getDisposition()))
						{
							sXml = ReadAttachmentFile(part);

							vMessages.add(ReadAttachmentFile(part));
						}
					}
				}
				else if (msg.isMimeType("text/xml"))
				{
					sXml = msg.getContent().toString();
					int nPos = sXml.indexOf("</message>");
					if (nPos != - 1)
					{
						vMessages.add(sXml.substring(0, nPos + 10));
					}
				}
			}

			// close(true) expunges messages marked deleted on the server before the store is
			// closed.
			folder.close(true);
			store.close();
		}
		catch (NoSuchProviderException e)
		{
			e.printStackTrace();
		}
		catch (MessagingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
