package ReportReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

//рассылка отчётов и получение писем
public class MailTest
{
	private GreenMail greenMail;
	private int[] nPorts = new int[4];	//smtp, smtps, pop3, pop3s

	@Before
	public void StartServer() throws Exception
	{
		String[] sProtocols = {"smtp", "smtps", "pop3", "pop3s"};
		ServerSetup[] setups = new ServerSetup[4];
		for (int i = 0; i < 4; i++)
		{
			try (ServerSocket ss = new ServerSocket(0))
			{
				nPorts[i] = ss.getLocalPort();
			}
			setups[i] = new ServerSetup(nPorts[i], "127.0.0.1", sProtocols[i]);
		}
		greenMail = new GreenMail(setups);
		greenMail.setUser("report@localhost", "report", "secret");
		greenMail.start();
	}

	@After
	public void StopServer()
	{
		greenMail.stop();
	}

	private String MailXml(boolean bSsl, String sCertPath, boolean bSendAll)
	{
		return "<?xml version=\"1.0\" encoding=\"windows-1251\"?><Mail><MailParam><SmtpHost>127.0.0.1</SmtpHost><SmtpPort>" + nPorts[bSsl ? 1 : 0]
				+ "</SmtpPort><Pop3Host>127.0.0.1</Pop3Host><Pop3Port>" + nPorts[bSsl ? 3 : 2] + "</Pop3Port><Username>report</Username>"
				+ "<Password>secret</Password><FromAdr>report@localhost</FromAdr><MailAddress>report@localhost</MailAddress><SendTime>23:50</SendTime>"
				+ "<FilesCount>30</FilesCount><SSL>" + (bSsl ? "Yes" : "No") + "</SSL><CertPath>" + sCertPath + "</CertPath><SendAllReports>"
				+ (bSendAll ? "Yes" : "No") + "</SendAllReports></MailParam></Mail>";
	}

	private static List<String> ZipNames(MimeMessage msg) throws Exception
	{
		List<String> vNames = new ArrayList<>();
		try (ZipInputStream zin = new ZipInputStream(msg.getInputStream()))
		{
			for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry())
				vNames.add(e.getName());
		}
		return vNames;
	}

	//сертификат сервера SMTPS в PEM-файл
	private Path ServerCert(Path dir) throws Exception
	{
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String s) {}
			public void checkServerTrusted(X509Certificate[] c, String s) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		}}, null);
		try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", nPorts[1]))
		{
			s.startHandshake();
			byte[] bCert = s.getSession().getPeerCertificates()[0].getEncoded();
			Path p = dir.resolve("server.pem");
			Files.write(p, ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(bCert) + "\n-----END CERTIFICATE-----\n").getBytes());
			return p;
		}
	}

	@Test
	public void ReportsArriveZippedAndFailedOnesAreSentLater() throws Exception
	{
		ProgramRun run = new ProgramRun("mail");
		try
		{
			String sDev = run.StartDevice(2);
			run.Write("Report.xml", ProgramRun.Report(new String[] {"SendMail=Yes"}, ProgramRun.Device(sDev, "admin", "DownloadFiles", "GetReports", "SendEmail")));
			run.Write("Mail.xml", MailXml(false, "x.pem", true));
			assertEquals(0, run.Run(60));
			MimeMessage[] msgs = greenMail.getReceivedMessages();
			assertEquals(1, msgs.length);
			assertTrue(msgs[0].getSubject().contains("Подстанция 2"));
			List<String> vNames = ZipNames(msgs[0]);
			assertEquals(vNames.toString(), 3, vNames.size());
			assertTrue(vNames.get(0).startsWith("ПИ ПКЭ_Подстанция 2_"));

			//сервер недоступен: файлы остаются в MailFiles.txt
			greenMail.stop();
			assertEquals(0, run.Run(60));
			List<String> vKept = Files.readAllLines(run.dir.resolve("MailFiles.txt"), ProgramRun.CP1251);
			assertEquals(3, vKept.size());

			//следующий запуск отправляет их вместе с новыми отчётами
			greenMail.start();
			greenMail.setUser("report@localhost", "report", "secret");
			assertEquals(0, run.Run(60));
			assertTrue(run.Log().contains("Повторно отправляю файлы по электронной почте"));
			assertEquals(2, greenMail.getReceivedMessages().length);
			assertEquals(0, Files.readAllLines(run.dir.resolve("MailFiles.txt")).size());
		}
		finally
		{
			run.Stop();
		}
	}

	@Test
	public void SendAllReportsNoSendsOnlyNonConforming() throws Exception
	{
		ProgramRun run = new ProgramRun("mailnc");
		try
		{
			String sDev1 = run.StartDevice(1);
			String sDev2 = run.StartDevice(2);
			run.Write("Report.xml", ProgramRun.Report(new String[] {"SendMail=Yes"},
					ProgramRun.Device(sDev1, "admin", "DownloadFiles", "GetReports", "SendEmail"), ProgramRun.Device(sDev2, "admin", "DownloadFiles", "GetReports", "SendEmail")));
			run.Write("Mail.xml", MailXml(false, "x.pem", false));
			assertEquals(0, run.Run(60));
			MimeMessage[] msgs = greenMail.getReceivedMessages();
			assertEquals(1, msgs.length);
			assertTrue(msgs[0].getSubject().contains("Подстанция 2"));
		}
		finally
		{
			run.Stop();
		}
	}

	@Test
	public void SaveAllReportsNoMailsOnlyWrittenReports() throws Exception
	{
		ProgramRun run = new ProgramRun("mailsaved");
		try
		{
			String sDev1 = run.StartDevice(1);
			String sDev2 = run.StartDevice(2);
			run.Write("Report.xml", ProgramRun.Report(new String[] {"SendMail=Yes", "SaveAllReports=No"},
					ProgramRun.Device(sDev1, "admin", "DownloadFiles", "GetReports", "SendEmail"), ProgramRun.Device(sDev2, "admin", "DownloadFiles", "GetReports", "SendEmail")));
			run.Write("Mail.xml", MailXml(false, "x.pem", true));
			assertEquals(0, run.Run(60));
			MimeMessage[] msgs = greenMail.getReceivedMessages();
			assertEquals(1, msgs.length);
			assertEquals(3, ZipNames(msgs[0]).size());
			assertEquals(0, Files.readAllLines(run.dir.resolve("MailFiles.txt")).size());
		}
		finally
		{
			run.Stop();
		}
	}

	private Mail NewMail(boolean bSsl, String sCertPath) throws Exception
	{
		Mail m = new Mail();
		Path p = Files.createTempFile("mail", ".xml");
		Files.write(p, MailXml(bSsl, sCertPath, true).getBytes());
		assertTrue(new XmlParser().ReadMailXml(m, p.toString()));
		return m;
	}

	@Test
	public void FilesAreSplitIntoMessagesOfFilesCount() throws Exception
	{
		Vector<String> vFiles = new Vector<>();
		for (int n = 0; n < 5; n++)
		{
			Path p = Files.createTempFile("report" + n + "_", ".docx");
			vFiles.add(p.toString());
		}
		Mail m = NewMail(false, "x.pem");
		m.nMaxFilesCount = 2;
		assertEquals("Почта успешно отправлена", m.SendFilesList(vFiles, "П"));
		MimeMessage[] msgs = greenMail.getReceivedMessages();
		assertEquals(3, msgs.length);
		assertEquals(2, ZipNames(msgs[0]).size());
		assertEquals(1, ZipNames(msgs[2]).size());

		//файл не прочитан: письмо не отправляется, результат - ошибка
		vFiles.set(0, vFiles.get(0) + ".missing");
		assertTrue(m.SendFilesList(vFiles, "П").startsWith("Ошибка отправления почты"));
		assertEquals(3, greenMail.getReceivedMessages().length);
	}

	@Test
	public void SmtpsTrustsTheCertificateOfCertPath() throws Exception
	{
		Path dir = Files.createTempDirectory("cert");
		Vector<String> vFiles = new Vector<>();
		vFiles.add(Files.createTempFile("report", ".docx").toString());
		Mail m = NewMail(true, "x.pem");
		m.sCertPath = "";
		assertTrue(m.SendEmail(vFiles, "П").startsWith("Ошибка отправления почты"));
		assertEquals("Почта успешно отправлена", NewMail(true, ServerCert(dir).toString()).SendEmail(vFiles, "П"));
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	public void GetEmailCollectsXmlAttachments() throws Exception
	{
		String[] sXmls = {"<?xml version=\"1.0\"?><message><inn>1</inn></message>", "<message><value>42.5</value></message>", "<message><value>7.25</value></message>"};
		ServerSetup smtp = new ServerSetup(nPorts[0], "127.0.0.1", "smtp");
		GreenMailUtil.sendAttachmentEmail("report@localhost", "a@localhost", "data", "text", sXmls[0].getBytes(), "text/xml", "d.xml", "d", smtp);
		//письма text/xml: каждое даёт свой XML до </message>
		for (int n = 1; n < 3; n++)
		{
			MimeMessage msg = new MimeMessage(GreenMailUtil.getSession(smtp));
			msg.setFrom("a@localhost");
			msg.setRecipients(Message.RecipientType.TO, "report@localhost");
			msg.setContent(sXmls[n] + "\n-- trailer", "text/xml");
			Transport.send(msg);
		}
		Vector<String> vMessages = new Vector<>();
		NewMail(false, "x.pem").GetEmail(vMessages);
		assertEquals(Arrays.asList(sXmls), vMessages);

		vMessages.clear();
		NewMail(true, ServerCert(Files.createTempDirectory("cert")).toString()).GetEmail(vMessages);
		assertEquals(3, vMessages.size());
	}
}
