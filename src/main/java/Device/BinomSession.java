/*
 * Keeps one HTTP session with a remote unit whose address, login, password and retry count come
 * from a Device_2. Login posts the credentials to /~login, GetHtmlData fetches a full URL and
 * decodes the body into a string, and Logout calls /~logout. All three share one
 * CloseableHttpClient built with 5-second timeouts, which Reconnect replaces. An "Unauthorized"
 * reply in GetHtmlData leads to Reconnect, then Login, then a single repeat of the request, and
 * each step is logged through a Logger tied to the login name.
 */
package Device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class BinomSession { //определяет атрибуты каждого КЭ

	private String sAlias;// имя подключения
	private String sIpAddress;// IP_адрес КЭ
	private String sLogin;// логин
	private String sPassword;// пароль
	private CloseableHttpClient httpclient = null;// поток handler'a
	private Logger Log;// ссылка на Loger
	public boolean bArchData;// false, когда в термосе считан новый архив
	public String sSessionId;
	public double dRecInfo;// значение поля recinfo
	private int m_nRetriesCount;// количество попыток подключения, для
								// переподключения
	private RequestConfig config;// таймауты запросов (и после переподключения)

	//конструктор
	public BinomSession(Device_2 dev, FileToLog lf, boolean bNeedLog) {
		sAlias = dev.GetAlias();
		sIpAddress = dev.GetIpAddr(false);
		sLogin = dev.GetLogin();
		sPassword = dev.GetPassword();
		bArchData = false;
		sSessionId = "";
		dRecInfo = 0;
		m_nRetriesCount = dev.GetRetriesCount();
		Log = new Logger(lf, sLogin, bNeedLog);
		
		// Seconds, multiplied by 1000 below, so the connect, connection-pool wait and socket read
		// limits are each 5000 ms.
		int timeout = 5; 
		config = RequestConfig.custom()
		  .setConnectTimeout(timeout * 1000)
		  .setConnectionRequestTimeout(timeout * 1000)
		  .setSocketTimeout(timeout * 1000).build();
		httpclient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
	}

	public String GetBinomAlias()// возвращает имя подключения к КЭ
	{
		return sAlias;
	}

	public String GetIpAddress(boolean bDir)// boolean bDir - true - если нужен
											// только адрес, без порта
	{
		if (!bDir)// false - если нужен адрес с портом (т.е. в адресе с портом)
			return sIpAddress;
		// если нужен IP-адрес без порта
		String sAdr = sIpAddress;

		if (sIpAddress.contains(":"))
		{
			int nPos = sIpAddress.indexOf(":");
			sAdr = sIpAddress.substring(0, nPos);// убираем порт из IP_адреса
		}

		return sAdr;// Возвращаем IP_адрес без порта
	}

	private void Reconnect() //пересоздание объекта HttpClient (для переподключения)
	{
		try {
			// The replacement client reuses the same timeout config but not the old connections,
			// so callers log in again afterwards.
			httpclient.close();
			httpclient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean Login()
	{
		boolean bRes = false;
		// With a retry count of zero no request is sent and false is returned. A non-200 reply
		// moves on to the next attempt, and the finally still closes it; a 200 reply returns true
		// at once; caught exceptions also lead to the next attempt.
		for (int n = 0; n < m_nRetriesCount; n++)
			try {
				Log.PrintLog(sIpAddress, "Авторизация");
				HttpPost httpPost = new HttpPost("http://" + sIpAddress + "/~login");
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("login", sLogin));
				nvps.add(new BasicNameValuePair("password", sPassword));
				nvps.add(new BasicNameValuePair("noredirect", "true"));
				httpPost.setEntity(new UrlEncodedFormEntity(nvps));
				CloseableHttpResponse resp = httpclient.execute(httpPost);
				try {
					Log.PrintLog(sIpAddress, "Login. Status resp: " + resp.getStatusLine());
					if (resp.getStatusLine().getStatusCode() != 200)
						continue;
					bRes = true;
				} finally {
					resp.close();
				}
				return bRes;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.getMessage();
			}
		return bRes;
	}

	// Завершение сеанса
	public void Logout()// закрытие сессии
	{
		try {
			Log.PrintLog(sIpAddress, "Закрытие сессии");
			HttpGet httpGet = new HttpGet("http://" + sIpAddress + "/~logout");
			CloseableHttpResponse resp = httpclient.execute(httpGet);
			try {
				Log.PrintLog(sIpAddress, "Logout. Status resp: " + resp.getStatusLine());
			} finally {
				resp.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first response that execute yields without throwing, trying at most
	 * m_nRetriesCount times; any status, even an error, counts as success. The incoming resp is
	 * only overwritten, and if no attempt succeeds, including with a count of zero, a message-less
	 * IOException is thrown.
	 */
	private CloseableHttpResponse ReqExec(CloseableHttpResponse resp, HttpGet httpGet, String sParam) throws IOException//Выполнение запроса
	{
		boolean bRes = false;
		for (int n = 0; n < m_nRetriesCount; n++)
			try {
				if (n > 0)
					Log.PrintLog(sIpAddress, "Повторный запрос");

				resp = httpclient.execute(httpGet);
				bRes = true;
				break;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.getMessage();
			}
		if (!bRes)
			throw new IOException();
		return resp;
	}

	/**
	 * sParam is the full URL. Returns "" when the final status is not 200 or there is no entity.
	 * After NoHttpResponseException or ClientProtocolException, both caught before the general
	 * IOException, sXml is returned as it stood; any other IOException is rethrown as a new one
	 * without a message.
	 */
	public synchronized String GetHtmlData(String sParam) throws IOException {
		String sXml = "";
		CloseableHttpResponse response = null;
		try {
			Log.PrintLog(sIpAddress, sParam);

			HttpGet httpGet = new HttpGet(sParam);

			response = ReqExec(response, httpGet, sParam);
			try {
				// Detected from the status line text, not the code. The repeated request calls
				// execute directly, so it gets one attempt rather than the ReqExec retries.
				if (response.getStatusLine().toString().contains("Unauthorized")) {
					Log.PrintLog(sIpAddress, "response1: " + response.getStatusLine().toString());
					Log.PrintLog(sIpAddress, "Повторная авторизация");
					response.close();// Закрываем поток запроса из-за ошибки 401
					Reconnect();// метод пересоздаёт объект HttpClient (для
								// переподключения)

					Login();

					httpGet = new HttpGet(sParam);
					response = httpclient.execute(httpGet);
					Log.PrintLog(sIpAddress, "Status response1: " + response.getStatusLine());
				}

				if (response.getStatusLine().getStatusCode() != 200)
					return "";

				Log.PrintLog(sIpAddress, "Status response1-2: " + response.getStatusLine());

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String sConType = entity.getContentType().toString();

					Log.PrintLog(sIpAddress, "sConType: " + sConType);
					if (sConType.contains("application/octet-stream"))// если
																		// конт-тип
																		// =
																		// "application/octet-stream"
					{
						// Binary body: the raw bytes become a String in the platform default
						// charset.
						byte[] bt = EntityUtils.toByteArray(entity);
						sXml = new String(bt);
					} else {
						if (entity.toString().contains("text/plain"))// Обработка
																		// файла
																		// отчёта
																		// календарных
																		// значений
						{
							// The body is read as windows-1251, turned back into those same bytes
							// and decoded as UTF-8, so the text is in effect taken as UTF-8.
							sXml = EntityUtils.toString(entity, "windows-1251");
							sXml = new String(sXml.getBytes("windows-1251"), "UTF-8");
						} else {
							Header hd = response.getFirstHeader("X-Content-length");

							if (hd != null)// Обработка файла суточного отчёта
											// С,И,П получаемого от
											// интегрированного счётчика
							{
								// Lines are gathered into sHeader until an encoding="..."
								// declaration with its closing quote appears, where the +10 skips
								// "encoding=" and the opening quote. From that line on, each line
								// is re-encoded to windows-1251 bytes and decoded with the
								// declared encoding unless that encoding is windows-1251. Earlier
								// lines stay as read, and all lines are rejoined with \r\n.
								BufferedReader bufferedReader = new BufferedReader(
										new InputStreamReader(entity.getContent()));
								String sLine = "";
								boolean bEncFound = false;
								String sEncoding = "";
								String sHeader = "";

								StringBuilder sb = new StringBuilder();
								while ((sLine = bufferedReader.readLine()) != null) {
									if (!bEncFound)// Пока кодировка ещё не
													// найдена, добавляем
													// загружаемую из строки
													// StreamString в строку для
													// Хедера
									{
										sHeader += sLine;
										int nPosStart = sHeader.indexOf("encoding=");// ищем
																						// кодировку
																						// в
																						// хедере
																						// first_header
										int nPosEnd = sHeader.indexOf("\"", nPosStart + 10);
										if (nPosStart != -1 && nPosEnd != -1) {
											bEncFound = true;
											sEncoding = GetEncoding(sHeader, sIpAddress);
										}
									}

									if ((bEncFound) && (sEncoding.compareToIgnoreCase("windows-1251") != 0))
										sLine = new String(sLine.getBytes("windows-1251"), sEncoding);
									sb.append(sLine).append("\r\n");
								}
								bufferedReader.close();

								sXml = sb.toString();
							} else {
								// If the body declares another encoding, e.g. encoding="UTF-8",
								// the windows-1251 text is turned back into bytes and decoded as
								// UTF-8.
								sXml = EntityUtils.toString(entity, "windows-1251");
								String sEncoding = GetEncoding(sXml, sIpAddress);
								if (!sEncoding.isEmpty() && sEncoding.compareToIgnoreCase("windows-1251") != 0)
									sXml = new String(sXml.getBytes("windows-1251"), sEncoding);
							}
						}

						Log.PrintLog(sIpAddress, "GetXmlData entity1: " + entity);
					}
				}
				// Reads any remaining content so the connection is released before the response is
				// closed.
				EntityUtils.consume(entity);
			} finally {
				response.close();
			}
			return sXml;
		} catch (NoHttpResponseException e) {
			Log.PrintLog(sIpAddress, "NoHttpResponseException: " + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.PrintLog(sIpAddress, "ClientProtocolException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.PrintLog(sIpAddress, "IOException");
			e.printStackTrace();
			throw new IOException();
		}
		return sXml;
	}

	/**
	 * For encoding="UTF-8", the index of "encoding=" plus 10 lands just after the opening quote,
	 * and the next quote ends the value, giving "UTF-8". If that value or its closing quote is
	 * missing, it tries "charset=", whose +8 starts right after '=', so charset=utf-8" gives
	 * "utf-8". Returns "" when neither is found.
	 */
	private String GetEncoding(String sXml, String sRemoteAddr)//поиск кодировки в пакете данных
	{
		String sEncoding = "";
		int nPosStart = sXml.indexOf("encoding=");// ищем кодировку в первых
													// строках
		int nPosEnd = sXml.indexOf("\"", nPosStart + 10);
		if (nPosStart != -1 && nPosEnd != -1) {
			sEncoding = sXml.substring(nPosStart + 10, nPosEnd);

			Log.PrintLog(sRemoteAddr, "GetXmlData encoding: '" + sEncoding + "'");
		} else {
			nPosStart = sXml.indexOf("charset=");// ищем кодировку в первых
													// строках Hеader, кротое
													// пришло одним пакетом
			nPosEnd = sXml.indexOf("\"", nPosStart + 8);
			if (nPosStart != -1 && nPosEnd != -1) {
				sEncoding = sXml.substring(nPosStart + 8, nPosEnd);

				Log.PrintLog(sRemoteAddr, "GetXmlData charset: '" + sEncoding + "'");
			}
		}
		return sEncoding;
	}

	/**
	 * Takes the same lock as GetHtmlData, so these entries wait while a request is running.
	 */
	public synchronized void AddToLog(String sText)// запись событий в log
													// файл
	{
		Log.PrintLog(sIpAddress, sText);
	}
}
