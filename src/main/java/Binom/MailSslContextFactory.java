package Binom;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

//Фабрика SSL-сокетов для JavaMail (smtps, pop3s): доверяет сертификату из файла CertPath,
//а при пустом CertPath - хранилищу сертификатов JVM
public class MailSslContextFactory extends SSLSocketFactory
{
	public static String sCertPath = "";	//путь к сертификату сервера (CertPath из Mail.xml)

	private SSLSocketFactory sf;

	public MailSslContextFactory() throws Exception
	{
		if (sCertPath == null || sCertPath.isEmpty())
		{
			sf = SSLContext.getDefault().getSocketFactory();
			return;
		}

		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		InputStream in = new FileInputStream(sCertPath);
		try
		{
			ks.setCertificateEntry("mail", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		finally
		{
			in.close();
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		sf = ctx.getSocketFactory();
	}

	//вызывается JavaMail по имени класса
	public static SocketFactory getDefault()
	{
		try
		{
			return new MailSslContextFactory();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Ошибка сертификата " + sCertPath, e);
		}
	}

	public Socket createSocket() throws IOException
	{
		return sf.createSocket();
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		return sf.createSocket(s, host, port, autoClose);
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		return sf.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return sf.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return sf.createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return sf.createSocket(address, port, localAddress, localPort);
	}

	public String[] getDefaultCipherSuites()
	{
		return sf.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites()
	{
		return sf.getSupportedCipherSuites();
	}
}
