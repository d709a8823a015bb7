/*
 * Reads, edits and writes XML documents with the DOM parser. It turns a settings file into
 * Device_2 objects, a mail settings file into a Mail object, and meter and energy messages into
 * pairs of label and value. It also reads and merges event journals and keeps a files list that
 * records the report and oscillogram file names saved for each IP address. Each public method gets
 * a fresh builder from GetDocumentBuilder, parses either a file path or a string converted to
 * windows-1251 bytes, and reports failure through a return value (an error string, false or 0)
 * instead of throwing. The fields docOldXml and dbOldXml are shared only by CreateOldEventsDoc,
 * then any number of AddOldEvents calls, then SaveOldEventsDoc, which must run in that order.
 * Every write to disk goes through SaveXmlFile.
 */
package ReportReceiver;

import Device.Device_2;
import Device.FileToLog;

import GetDateTime.DateTimeClass;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Класс для парсинга xml-документов.
 */
public class XmlParser
{
  /**
   * Document that collects old journal events between CreateOldEventsDoc and SaveOldEventsDoc; it
   * is null outside that sequence, and AddOldEvents and SaveOldEventsDoc check for that.
   */
  private Document docOldXml = null;
  /**
   * Builder kept from CreateOldEventsDoc so that AddOldEvents can parse later messages;
   * SaveOldEventsDoc resets it to null together with docOldXml.
   */
  DocumentBuilder dbOldXml = null;
	
	/**
	 * Получить DocumentBuilder.
	 * 
	 * @return DocumentBuilder или null при ошибке конфигурации.
	 */
	private DocumentBuilder GetDocumentBuilder()
  {
	  // Each call creates a new factory and builder, so no parser state is carried between the
	  // public methods.
	  DocumentBuilder db = null;
	  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
	  
    // Запрет загрузки внешних сущностей и внешних DTD
    try {
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (ParserConfigurationException e) { e.printStackTrace(); }
	  
    // On failure null is returned, and every caller checks for null and returns its own error
    // value before parsing anything.
    try { db = dbf.newDocumentBuilder(); }
    catch (ParserConfigurationException e) {
      db = null;
      e.printStackTrace();
    }
		return db;
  }	

	/**
	 * Парсинг Report.xml.
	 * 
	 * @category Исключения:<p>
	 * FileNotFoundException<p>	
	 * SAXException<p>
	 * IOException.
	 * 
	 * @param vDevices Заполняется система параметров устройств.
	 * @param sFileName Имя файла.
	 * @return Ошибка.
	 */
  public String ReadReportXml(Vector <Device_2> vDevices, String sFileName)
	{
    // Returns an empty string on success, otherwise a short message; devices are appended to
    // vDevices, which is never cleared here.
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return "Ошибка GetDocumentBuilder";

    try {
      Document doc = db.parse(new File(sFileName));
      
      String sTimer = "0";
      // The cast assumes that the document's first child is the root element; a comment or
      // processing instruction before the root would cause a ClassCastException.
      Element elm = (Element)doc.getFirstChild();
      // getElementsByTagName searches all descendants, so the first Timer in document order is
      // used wherever it sits under the root.
      Node nd = elm.getElementsByTagName("Timer").item(0);
      // Timer stays "0" when absent; a Timer element with no text has a null first child, so it
      // must contain a value.
      if (nd != null) sTimer = nd.getFirstChild().getNodeValue();
      
      boolean bSendMail = GetBoolValue(elm, "SendMail");
      String sEnergyQueryDepth = "";
      nd = elm.getElementsByTagName("EnergyQueryDepth").item(0);
      if (nd != null) sEnergyQueryDepth= nd.getFirstChild().getNodeValue();
      
      // Both depths default to 30 when their elements are absent; a value that is not an integer
      // makes GetIntegerValue throw NumberFormatException, which this method does not catch.
      int nReportQueryDepth = GetIntegerValue(elm, "ReportQueryDepth", 30);
      int nReportSaveDepth = GetIntegerValue(elm, "ReportSaveDepth", 30);
      boolean bLog = GetBoolValue(elm, "Log");
      boolean bSaveAllReports = GetBoolValue(elm, "SaveAllReports");
      boolean bCloseProgram = GetBoolValue(elm, "CloseProgram");
    
      // Each ReportParam element describes one device; the global values read above are copied
      // into every device built in this loop.
      NodeList itemsList = doc.getElementsByTagName("ReportParam");
      int itemsCount = itemsList.getLength();
      for (int i=0; i<itemsCount; i++)
      {
        Node itemNode = itemsList.item(i);
        Element item = (Element)itemNode;
        if (item != null) {                   
          // A device without RetriesCount gets 3 retries.
          int nRetriesCount = GetIntegerValue(item,"RetriesCount", 3);
          boolean bDownloadFiles = GetBoolValue(item, "DownloadFiles");          
          String sIpAddress = GetNodeValStr(item, "IpAddress");                  
          // Entries that lack IpAddress, UserName or Password are skipped without any message, so
          // vDevices holds only complete entries.
          if (sIpAddress.isEmpty()) continue; 
          String sUserName= GetNodeValStr(item, "UserName");
          if (sUserName.isEmpty()) continue;
          String sPassword= GetNodeValStr(item, "Password");
          if (sPassword.isEmpty()) continue;
          boolean bGetEnergy = GetBoolValue(item, "GetEnergy");
          boolean bGetReports = GetBoolValue(item, "GetReports"); 
          boolean bGetWaveform = GetBoolValue(item, "GetWaveform");
          boolean bJournal = GetBoolValue(item, "GetJournal");
          boolean bSendEmail = GetBoolValue(item, "SendEmail");
          boolean bSaveBin = GetBoolValue(item, "SaveBin");
          
          // The global SendMail switch overrides the per-device flag: with SendMail No and
          // SendEmail Yes the device gets false, and it sends only when both are Yes.
          if (!bSendMail) bSendEmail = false;
          Device_2 dev = new Device_2(sTimer, nRetriesCount, bSendEmail, 
              sEnergyQueryDepth, nReportQueryDepth, nReportSaveDepth, bLog, bSaveAllReports,
              bCloseProgram, bDownloadFiles, sIpAddress, sUserName, sPassword, bGetEnergy, 
                  bGetReports, bGetWaveform, bJournal, bSaveBin);
          vDevices.add(dev);
        }
      }
      // An empty string means success, even when no ReportParam produced a device.
      return "";
    } 
    catch (FileNotFoundException e)
    { 
      // A missing file is printed and returned with its name; other parse and read errors return
      // only the exception name.
      System.out.println("Файл " + sFileName + " не найден."); 
      return "Файл " + sFileName + " не найден."; 
    }
    catch (SAXException e) { e.printStackTrace(); return "SAXException"; }
    catch (IOException e) { e.printStackTrace(); return "IOException"; }
	}

  /**
   * Парсинг MeterReadings.xml.
   * 
   * @category Исключения:<p>
   * FileNotFoundException<p>  
   * SAXException<p>
   * IOException.
   * 
   * @param vPeriod Заполняется система параметров период.
   * @param sFileName Имя файла.
   * @param bOpenFile признак режима - открыть файл или парсинг строки sFileName.
   * @return Дата.
   */
	public String ReadMeterReadingsXml(Vector <String[]> vPeriod, String sFileName, boolean bOpenFile)
	{
    // The string "Ошибка GetDocumentBuilder" here and the error strings below share a fixed
    // prefix, so callers can tell them apart from a date value.
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return "Ошибка GetDocumentBuilder";
		
    try {
      Document doc;
      // When bOpenFile is false, sFileName holds the XML text itself rather than a path.
      if (bOpenFile) doc = db.parse(new File(sFileName));
      else 
        doc = db.parse(new InputSource(new ByteArrayInputStream(sFileName.getBytes("windows-1251"))));
      
      String sDate = ""; 
      
      Element elm = (Element)doc.getFirstChild();
      Node nd = elm.getElementsByTagName("date").item(0);
      // The text of the first date element is returned as the result; it stays empty when no date
      // element exists.
      if (nd != null) sDate = nd.getFirstChild().getNodeValue();
      
      NodeList itemsList = doc.getElementsByTagName("measuringchannel");
      int itemsCount = itemsList.getLength();
      for (int i=0; i<itemsCount; i++)
      {
        Node itemNode = itemsList.item(i);
        Element item = (Element)itemNode;
        String sDesc = item.getAttribute("desc");
        // Only channels whose desc equals one of the eight listed values, ignoring case, are
        // collected; all other channels are skipped.
        if (sDesc.compareToIgnoreCase("+Wa") == 0 || sDesc.compareToIgnoreCase("-Wa") == 0 ||
            sDesc.compareToIgnoreCase("+Wr") == 0 || sDesc.compareToIgnoreCase("-Wr") == 0 ||
            sDesc.compareToIgnoreCase("+Waп") == 0 || sDesc.compareToIgnoreCase("-Waп") == 0 ||
            sDesc.compareToIgnoreCase("+Wrп") == 0 || sDesc.compareToIgnoreCase("-Wrп") == 0)
        {
          // Each kept channel becomes a pair: desc as written in the document, and the text of its
          // first value element, or an empty string when it has none.
          String [] sValues = new String [2];
          sValues[0] = item.getAttribute("desc");
          sValues[1] = GetNodeValStr(item, "value");
          vPeriod.add(sValues);
        }
      }      
      return sDate;
    } 
    catch (FileNotFoundException e)
    { 
      System.out.println("Файл " + sFileName + " не найден."); 
      return "Ошибка. Файл " + sFileName + " не найден."; 
    }
    catch (SAXException e) { e.printStackTrace(); return "Ошибка. SAXException"; }
    catch (IOException e) { e.printStackTrace(); return "Ошибка. IOException"; }
	}

  /**
   * Изменить Energy.xml.
   * 
   * @category Исключения:<p>  
   * SAXException<p>
   * IOException.
   * 
   * @param sXml Строка xml.
   * @param sRet Возвращаемое значение - ИНН.
   * @return Измененная строка xml или ошибка.
   */
  public String ModifyEnergyXml(String sXml, String [] sRet)
  {
    // Parses the string, copies the first inn text into sRet[0] (left unchanged when absent),
    // strips some attributes and channels, and serializes the result back into a string.
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return "Ошибка GetDocumentBuilder";

    try
    {
      Document doc = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));

      Node nd = doc.getElementsByTagName("inn").item(0);
      if (nd != null) sRet[0] = nd.getFirstChild().getNodeValue();
      
      NodeList itemsList = doc.getElementsByTagName("message");
      // Only the first message element is examined; its length attribute is removed so that the
      // serialized output does not carry it.
      if (itemsList.item(0).hasAttributes()) {
        Element item = (Element)itemsList.item(0);
        if (item.hasAttribute("length")) item.removeAttribute("length");
      }

      // Removes the tariff attribute from every period element; elements without that attribute
      // are left as they are.
      DeleteAttributes(doc, "period", "tariff");        
      DeleteNodes(doc);     
      // DocumentToString returns an empty string if serialization fails, so the caller receives an
      // empty string rather than an error name in that case.
      sXml = DocumentToString(doc);
      return sXml;
    } 
    catch (SAXException e) { e.printStackTrace(); return "SAXException"; }
    catch (IOException e) { e.printStackTrace(); return "IOException"; }
  }
  
  /**
   * Удалить узлы с атрибутом code больше четырех.
   * 
   * @param doc Контейнер.
   */
  private void DeleteNodes(Document doc)
  {
    // Removes every measuringchannel whose numeric code is above 4. For example, with codes 1 to 6
    // the channels with codes 5 and 6 are removed. A code that is not an integer throws
    // NumberFormatException, which ModifyEnergyXml does not catch.
    Vector <Element> DelNodes = new Vector<Element>();
    NodeList list = doc.getElementsByTagName("measuringchannel");
    int itemsCount = list.getLength();
    for (int i=0; i<itemsCount; i++)
    {     
      Element item = (Element)list.item(i);
      if (item != null && item.hasAttribute("code"))
      {
        int nCode = Integer.parseInt(item.getAttribute("code"));
        if (nCode > 4) 
        {
          NodeList nList = item.getChildNodes();
          for (int temp = 0; temp < nList.getLength(); temp++)
          {
            Node nNode = nList.item(temp);
            item.removeChild(nNode);
          }
          // Elements are collected first and detached after the loop, because the NodeList from
          // getElementsByTagName is live and removing its elements during the loop would shift the
          // indices.
          DelNodes.add(item);
        }
      }
    }
    // All collected channels are detached from the parent of the first one, so they are expected
    // to be siblings under one parent; a message without such channels is left as it is.
    if (DelNodes.isEmpty()) return;
    Node parent = DelNodes.get(0).getParentNode();
    for (Element elm : DelNodes) parent.removeChild(elm);
  }
  
  /**
   * Узел в строку.
   * 
   * @param doc Контейнер.
   * @return Строка.
   */
  private String DocumentToString(Document doc)
  {
    // Serializes with the transformer's default output settings, without the indentation and
    // Windows-1251 encoding that SaveXmlFile sets.
    String sXml = "";
    DOMSource domSource = new DOMSource(doc);
    StringWriter writer = new StringWriter();
    StreamResult result = new StreamResult(writer);
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer;
    try {
      transformer = tf.newTransformer();
      transformer.transform(domSource, result);
      sXml = writer.toString();
    } 
    catch (TransformerException ex) { ex.printStackTrace(); }  
    // Returns an empty string if the transform fails.
    return sXml;
  }

  /**
   * Удалить атрибуты.
   * 
   * @param doc Контейнер.
   * @param sTagName Название тега.
   * @param sAttributeName Название атрибута.
   */
  private void DeleteAttributes(Document doc, String sTagName, String sAttributeName)
  {
    // Removing an attribute does not change which elements match the tag, so the live list stays
    // stable while it is iterated; an element without the attribute is left unchanged.
    NodeList list = doc.getElementsByTagName(sTagName);
    int itemsCount = list.getLength();
    for (int i=0; i<itemsCount; i++)
    { 
      Element item = (Element)list.item(i); 
      item.removeAttribute(sAttributeName);
    }              
  }
  
  /**
   * Парсинг Energy.xml.
   * 
   * @category Исключения:<p>
   * FileNotFoundException<p>  
   * SAXException<p>
   * IOException.
   * 
   * @param vPeriod Заполняется система параметров период.
   * @param sFileName Имя файла.
   * @param bOpenFile признак режима - открыть файл или парсинг строки sFileName.
   * @param bArchive Признак получения данных из архива.
   * @return Дата.
   */
  public String ReadEnergyXml(Vector <String[]> vPeriod, String sFileName, boolean bOpenFile, boolean bArchive)
  {
    // bArchive selects archive mode: the header comes from year instead of day, and the row labels
    // come from month instead of a start–end time range.
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return "Ошибка GetDocumentBuilder";
    
    try
    {
      Document doc;
      
      if (bOpenFile) doc = db.parse(new File(sFileName));
      else 
        doc = db.parse(new InputSource(new ByteArrayInputStream(sFileName.getBytes("windows-1251"))));      

      // For example, with bArchive false the text of the first day element becomes the return
      // value.
      String sPeriod = "day";
      if (bArchive) sPeriod = "year";
      
      String sDay = ""; 
      
      Element elm = (Element)doc.getFirstChild();
      Node nd = elm.getElementsByTagName(sPeriod).item(0);
      if (nd != null) sDay = nd.getFirstChild().getNodeValue();
      
      NodeList itemsList = doc.getElementsByTagName("measuringchannel");
      int itemsCount = itemsList.getLength();
      for (int i=0; i<itemsCount; i++)
      {
        Node itemNode = itemsList.item(i);
        Element item = (Element)itemNode;
        String sDesc = item.getAttribute("desc");
        // Only the first channel whose desc is "+Wa" is read, and the method returns right after
        // it; without such a channel the loop ends and the empty string at the end is returned.
        if (sDesc.compareToIgnoreCase("+Wa") == 0)
        {
          NodeList childsList = itemNode.getChildNodes();
          int childsCount = childsList.getLength();
          // Stepping by two expects the channel's children to alternate element and non-element
          // nodes, beginning with an element; a text node at an even position would fail the cast
          // below.
          for (int j=0; j<childsCount; j+=2)
          {
            Node childNode = childsList.item(j);
            Element childitem = (Element)childNode;
            
            String sStart = "";
            if (bArchive) sStart = childitem.getAttribute("month");
            else {
              // Start and end are each passed through InsertColon, so start "06020000" and end
              // "07020000" produce the label "06:020000 - 07:020000".
              sStart = InsertColon(childitem.getAttribute("start"));
              sStart = sStart + " - " + InsertColon(childitem.getAttribute("end"));
            }
            String [] sValues = new String [2];
            sValues[0] = sStart;            
            sValues[1] = GetNodeValStr(childitem, "value");
            // Each row is stored as a pair of label and value text, in the order the children
            // appear.
            vPeriod.add(sValues);
          }
          return sDay;
        }
      }
    }
    catch (FileNotFoundException e)
    { 
      System.out.println("Файл " + sFileName + " не найден."); 
      return "Файл " + sFileName + " не найден."; 
    }
    catch (SAXException e) { e.printStackTrace(); return "SAXException"; }
    catch (IOException e) { e.printStackTrace(); return "IOException"; }
    // Reached after a successful parse that found no "+Wa" channel.
    return "";
  }

  /**
   * Вставить двоеточие в строку вида 06020000.
   * 
   * @param sTime Строка времени.
   * @return Строка с двоеточием после часов.
   */
  public String InsertColon(String sTime)
  {
    // The first two characters are treated as hours, and their first occurrence, which for a digit
    // string is the leading pair, is replaced by the same pair plus a colon: "06020000" becomes
    // "06:020000". The input needs at least two characters, and replaceFirst reads its first
    // argument as a regular expression.
    String sHours = sTime.substring(0, 2); 
    return sTime.replaceFirst(sHours, sHours + ":");
  }

  /**
   * Получить значения атрибутов NUM первого и последнего узлов EVENT.
   * 
   * @param sFileName Имя файла или строка xml.
   * @param sNumRange Значения атрибутов NUM первого и последнего узлов EVENT.
   * @param bOpenFile Признак вызова метода для файла или строки.
   * @return Ошибка.
   */
  public String GetEventsNum(String sFileName, String [] sNumRange, boolean bOpenFile)
  {   
    // Writes the num attribute of the first event into sNumRange[0] and of the last event into
    // sNumRange[1], in document order; the source needs at least one event element.
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return "Ошибка GetDocumentBuilder";
    
    try {
      Document doc;
      
      if (bOpenFile) doc = db.parse(new File(sFileName));
      else 
        doc = db.parse(new InputSource(new ByteArrayInputStream(sFileName.getBytes("windows-1251"))));         
     
      NodeList itemsList = doc.getElementsByTagName("event");
      int itemsCount = itemsList.getLength();
      
      Node itemNode = itemsList.item(0);
      Element item = (Element)itemNode;
      sNumRange[0] = item.getAttribute("num");
      
      itemNode = itemsList.item(itemsCount - 1);
      item = (Element)itemNode;
      sNumRange[1] = item.getAttribute("num");
      
      return "";       
    } 
    catch (FileNotFoundException e)
    { 
      System.out.println("Файл " + sFileName + " не найден."); 
      return "Файл " + sFileName + " не найден."; 
    }
    catch (SAXException e) { e.printStackTrace(); return "SAXException"; }
    catch (IOException e) { e.printStackTrace(); return "IOException"; }
  }
  
  /**
   * Получить время журнала из файла.
   * 
   * @param sFileName Имя файла.
   * @param sMaxTime Время проверяемого журнала.
   * @return Ошибка.
   */
  public String GetMaxTimeFromFile(String sFileName, String [] sMaxTime)
  {
    // Takes the timestamp of the last event in the file as the journal's latest time, which relies
    // on events being stored in ascending order, as AddNewEvents keeps them by appending.
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return "Ошибка GetDocumentBuilder";

    try {
      Document doc = db.parse(new File(sFileName));
      NodeList itemsList = doc.getElementsByTagName("event");
      int itemsCount = itemsList.getLength();
     
      Node itemNode = itemsList.item(itemsCount - 1);
      Element item = (Element)itemNode;
      sMaxTime[0] = item.getAttribute("timestamp");
      
      return ""; 
    } 
    catch (FileNotFoundException e)
    { 
      System.out.println("Файл " + sFileName + " не найден."); 
      return "Файл " + sFileName + " не найден."; 
    }
    catch (SAXException e) { e.printStackTrace(); return "SAXException"; }
    catch (IOException e) { e.printStackTrace(); return "IOException"; }
  }
  
  /**
   *Возвратить максимальное время журнала и количество узлов из сообщения устройства.
   * 
   * @param sXml Сообщение.
   * @param sMaxTime Возвращаемое значение - время проверяемого журнала.
   * @return Количество узлов.
   */
  public int GetMaxTimeFromXml(String sXml, String[] sMaxTime)
  {
    // Returns the number of event elements in the message; it returns 0 when the builder cannot be
    // created, when parsing fails or when there are no events, and sMaxTime is left unchanged in
    // those cases.
    int nItemsCount = 0;
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return nItemsCount;
    try {      
      Document doc = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));
      if (doc == null) return nItemsCount;
      NodeList itemsList = doc.getElementsByTagName("event");
      nItemsCount = itemsList.getLength();      
      
      // The last event in document order supplies the timestamp, and the guard keeps item(-1) from
      // being asked for when there are no events.
      if (nItemsCount > 0) {      
        Node itemNode = itemsList.item(nItemsCount - 1);
        Element item = (Element)itemNode;
        if (item != null) sMaxTime[0] = item.getAttribute("timestamp");
      }
    }
    catch (SAXException e) { e.printStackTrace(); }
    catch (IOException e) { e.printStackTrace(); }
    
    return nItemsCount;    
  }
  
  /**
   *Возвратить минимальное время журнала.
   * 
   * @param sXml Сообщение.
   * @param sMaxTime Возвращаемое значение - время проверяемого журнала.
   * @return Количество узлов.
   */
  public int GetMinTime(String sXml, String[] sMaxTime)
  {
    // Writes the timestamp of the first event into sMaxTime[0] and returns the event count; parse
    // errors are printed and leave the count at 0.
    int nItemsCount = 0;
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return nItemsCount;
    try {      
      Document doc = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));      
    
      NodeList itemsList = doc.getElementsByTagName("event");
      nItemsCount = itemsList.getLength();           
      Node itemNode = itemsList.item(0);
      Element item = (Element)itemNode;
      if (item != null) sMaxTime[0] = item.getAttribute("timestamp");
    }
    catch (SAXException e) { e.printStackTrace(); }
    catch (IOException e) { e.printStackTrace(); }
    
    return nItemsCount;    
  }

  /**
   * Получить максимальное количество отсчетов.
   * 
   * @param sXml Сообщение.
   * @param sCountMax Возвращаемое значение - максимальное количество отсчетов.
   * @return Ошибка.
   */
  public String GetCountMax(String sXml, String[] sCountMax)
  {
    // The output is preset to "0" so that the caller gets a defined value even when the method
    // returns early with an error.
    sCountMax[0] = "0";
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return "Ошибка GetDocumentBuilder";
    
    try {
      Document doc = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));
      
      NodeList itemsList = doc.getElementsByTagName("osc");
      Node itemNode = itemsList.item(0);
      Element item = (Element)itemNode;
      // The countMax attribute of the first osc element is used; when that attribute is missing,
      // getAttribute gives an empty string.
      sCountMax[0] = item.getAttribute("countMax");      
      return "";      
    }
    catch (SAXException e) { e.printStackTrace();return "SAXException"; }
    catch (IOException e) { e.printStackTrace(); return "IOException"; }
  }

  /**
   * Дописать в файл новый журнал.
   * 
   * @param sFileName Имя файла.
   * @param sXml Сообщение.
   * @return Ошибка.
   */
  public String AddNewEvents(String sFileName, String sXml)
  {
    // Merges a message into a journal file by appending only the events whose num is greater than
    // the file's last num. For example, if the file ends at 120 and the message holds 118 to 125,
    // then 121 to 125 are appended. The file is written back afterwards.
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return "Ошибка GetDocumentBuilder";

    try {
      Document doc = db.parse(new File(sFileName));
      NodeList itemsList = doc.getElementsByTagName("event");
      int itemsCount = itemsList.getLength();
      Node itemNode = itemsList.item(itemsCount - 1);
      Element item = (Element)itemNode;
      // The last event's num is taken as the maximum, which relies on the file's events being in
      // ascending order; a num that is not an integer throws NumberFormatException.
      int nMaxNum = Integer.parseInt(item.getAttribute("num"));
        
      Document docNew = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));
      // The container is looked up in the file document, not in the message, and new events go
      // into its first measuringtool element.
      NodeList itemsListMes = doc.getElementsByTagName("measuringtool");
      if (itemsListMes != null) {
        NodeList itemsListNew = docNew.getElementsByTagName("event");
        int itemsCountNew = itemsListNew.getLength();
        for (int i=0; i<itemsCountNew; i++)
        {
          Node itemNodeNew = itemsListNew.item(i);
          Element itemNew = (Element)itemNodeNew;
          int nNum = Integer.parseInt(itemNew.getAttribute("num"));
          if (nNum > nMaxNum) {      
            // importNode makes a deep copy owned by the message document, and adoptNode then moves
            // it into the file document; appending a node owned by another document would be
            // rejected by the DOM.
            itemsListMes.item(0).appendChild(doc.adoptNode(docNew.importNode(itemNodeNew, true)));
          }
        }
        // The file is rewritten once, after all appends, even when no event was newer.
        SaveXmlFile(doc, sFileName);
        return "";
      }
    } 
    catch (FileNotFoundException e)
    { 
      System.out.println("Файл " + sFileName + " не найден."); 
      return "Файл " + sFileName + " не найден."; 
    }
    catch (SAXException e) { e.printStackTrace(); return "SAXException"; }
    catch (IOException e) { e.printStackTrace(); return "IOException"; }
    return "";
  }
  
  /**
   * Создать Doc для сохранения старых журналов.
   *   
   * @param sXml Сообщение.
   */
  public void CreateOldEventsDoc(String sXml)
  {
    // Starts the old-events sequence: the message itself becomes the container that later batches
    // are inserted into. If parsing fails, docOldXml keeps its previous value.
    dbOldXml = GetDocumentBuilder();
    if (dbOldXml == null) return;
    try {
      docOldXml = dbOldXml.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));
    }
    catch (SAXException e) { e.printStackTrace();  }
    catch (IOException e) { e.printStackTrace(); }
  }
  
  /**
   * Добавить старые журналы в контейнер, образующий файл.
   * 
   * @param sXml Сообщение.
   * @return Ошибка.
   */
  public String AddOldEvents(String sXml)
  {
    // CreateOldEventsDoc must have succeeded first; otherwise this error string is returned and
    // nothing is parsed.
    if (docOldXml == null) return "docOldXml = null";
    
    try {      
      Document docNew = dbOldXml.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));
      NodeList itemsListMes = docOldXml.getElementsByTagName("measuringtool");
      if (itemsListMes != null) {
        NodeList itemsListNew = docNew.getElementsByTagName("event");
        int itemsCountNew = itemsListNew.getLength();
        // Iterating backwards while inserting each event before the current first child keeps the
        // message's own order and places the batch ahead of existing events. For example, for
        // events 5, 6 and 7, the method inserts 7, then 6 before it, then 5, giving 5, 6, 7 in
        // front of the older content.
        for (int i=itemsCountNew - 1; i>=0; i--)
        {
          Node itemNodeNew = itemsListNew.item(i);
          itemsListMes.item(0).insertBefore(docOldXml.adoptNode(docNew.importNode(itemNodeNew, true)), itemsListMes.item(0).getFirstChild());        
        }        
        return "";
      }
    } 
    catch (SAXException e) { e.printStackTrace(); return "SAXException"; }
    catch (IOException e) { e.printStackTrace(); return "IOException"; }
    return "";
  }
  
  /**
   * Сохранить контейнер с журналами в файл.
   * 
   * @param sFileName Имя файла.
   */
  public void SaveOldEventsDoc(String sFileName)
  {
    // Writes the collected document and clears both fields, so the next sequence has to start with
    // CreateOldEventsDoc again.
    if (docOldXml == null) return;
    SaveXmlFile(docOldXml, sFileName);
    docOldXml = null;
    dbOldXml = null;
  }
  
  /**
   * Получить значение первого узла sNodeName в дереве xml с корнем ParentNode и вывести его в консоль.
   * 
   * @param ParentNode Корень дерева.
   * @param sNodeName Название узла, для которого необходимо получить значение.
   * @return Значение узла.
   */
  public String GetNodeValue(Element ParentNode, String sNodeName)
  {
    // Like GetNodeValStr, but it accepts a null parent, returning an empty string, and prints each
    // value it finds to the console.
    String sValue = "";
    if (ParentNode != null) {
      Node node = ParentNode.getElementsByTagName(sNodeName).item(0);
      if (node != null) {
        sValue= node.getFirstChild().getNodeValue();
        System.out.println(sNodeName + ": " + sValue);
      }
    }
    return sValue;
  }     
 
  /**
   * Получить значение узла.
   * 
   * @param item Родительский узел.
   * @param sTagName Название дочернего узла.
   * @return Значение узла или пустая строка.
   */
  private String GetNodeValStr(Element item, String sTagName)
  {
    // Returns the text of the first descendant with the given tag, or an empty string when there
    // is none; a matching element with no child node has no text to read.
    Node nd = item.getElementsByTagName(sTagName).item(0);
    if (nd == null) return "";   
    return nd.getFirstChild().getNodeValue();
  }

  /**
   * Поиск времени начала и формирование представления этого времени.
   * 
   * @param sXml Сообщение.
   * @param sParamName Название искомого параметра.
   * @param sOscViewDateTime Сформированное дата-время.
   * @return Время начала.
   */
  public String GetTimeBegin(String sXml, String sParamName, String[] sOscViewDateTime)
  {
    // Finds the value by plain string search instead of DOM parsing: it takes the text between the
    // first opening tag and the first closing tag, reads it as a long in nanoseconds, and converts
    // it with DateTimeClass.GetDateFromNanos. It returns the date as "yyyy.MM.dd" and writes
    // "yyyyMMdd_HH.mm.ss.SSS" into sOscViewDateTime[0].
    String sParam = "";
    
    if (sXml.isEmpty()) return sParam;
    
    String sBegTag = "<" + sParamName + ">";
    String sEndTag = "</" + sParamName + ">";

    int nBegPos = sXml.indexOf(sBegTag); 
    if (nBegPos != -1) nBegPos += sBegTag.length();        
    int nEndPos = sXml.indexOf(sEndTag);
    // When either tag is missing or the closing tag does not follow the value, an empty string is
    // returned and sOscViewDateTime is left unchanged.
    if (nBegPos != -1 && nEndPos > nBegPos) {
      sParam = sXml.substring(nBegPos, nEndPos);
      // Text that is not numeric throws NumberFormatException, which is not caught here.
      long nTimeStart = Long.parseLong(sParam);
      Calendar calTimeBegin = DateTimeClass.GetDateFromNanos(nTimeStart);
      
      // One is added to the month because Calendar months count from zero.
      sParam = String.format("%d.%02d.%02d", calTimeBegin.get(Calendar.YEAR), 
          calTimeBegin.get(Calendar.MONTH) + 1, calTimeBegin.get(Calendar.DAY_OF_MONTH));
      sOscViewDateTime[0] = String.format("%d%02d%02d_%02d.%02d.%02d.%03d",
        calTimeBegin.get(Calendar.YEAR), calTimeBegin.get(Calendar.MONTH) + 1, 
        calTimeBegin.get(Calendar.DAY_OF_MONTH),
        calTimeBegin.get(Calendar.HOUR_OF_DAY), calTimeBegin.get(Calendar.MINUTE), calTimeBegin.get(Calendar.SECOND),
        calTimeBegin.get(Calendar.MILLISECOND));     
    }
    return sParam;
  }
  
  /**
   * Парсинг журнала.
   * 
   * @param vJournalData Возвращаемые данные в векторе.
   * @param sXml Строка xml.
   * @param sFileName Имя файла.
   */
  public void ParseJournal(Vector <String []> vJournalData, String sXml, String sFileName)
  {
    // Uses the file when sFileName is non-empty and the XML string otherwise. Each event becomes
    // five strings: type, num, timestamp, the name text, and the params joined as "a=1, b=, c=3".
    // Parse errors are printed and leave vJournalData with the rows added so far.
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return;

    try {             
      Document doc;
      
      if (!sFileName.isEmpty()) doc = db.parse(new File(sFileName));
      else doc = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes("windows-1251"))));
      
      if (doc == null) { System.out.println("doc == null"); return; }     
      
      NodeList itemsList = doc.getElementsByTagName("event");
      
      int itemsCount = itemsList.getLength();
      for (int i=0; i<itemsCount; i++)
      {
        Node itemNode = itemsList.item(i);
        Element item = (Element)itemNode;
        
        if (item != null) {         
          String [] sParam = new String[5];
          sParam[0] = item.getAttribute("type");
          sParam[1] = item.getAttribute("num");
          sParam[2] = item.getAttribute("timestamp");
          
          sParam[3] = GetNodeValStr(item, "name");
          
          NodeList iParamsList = item.getElementsByTagName("param");
          int iParamsCount = iParamsList.getLength();
          for (int j=0; j<iParamsCount; j++)
          {
            Node iParamNode = iParamsList.item(j);
            Element param = (Element)iParamNode;
            if (param != null) {
              // The first param starts the string, and each later one is appended after ", "; an
              // event with no param elements leaves sParam[4] null.
              if (j == 0) {
                // An empty param element yields "name=" with nothing after the equals sign.
                if (iParamNode.getFirstChild() != null) 
                  sParam[4] = param.getAttribute("name") 
                    + "=" + iParamNode.getFirstChild().getNodeValue(); 
                else sParam[4] = param.getAttribute("name") + "=";
              }
              else {
                if (iParamNode.getFirstChild() != null) sParam[4] += ", " + param.getAttribute("name") 
                    + "=" + iParamNode.getFirstChild().getNodeValue();
                else sParam[4] += ", " + param.getAttribute("name") + "=";
              }
            }
          }
          vJournalData.add(sParam);
        }
      }
      return;
    }
    catch (SAXException e) { e.printStackTrace(); }
    catch (IOException e) { e.printStackTrace(); }
  }
  
  /**
   * Определить кодировку. Искомое - encoding="windows-1251".
   * 
   * @param sXml Строка xml.
   * @return Кодировка параметров.
   */
  public String GetEncoding(String sXml)
  {
    // Reads the first encoding="..." from the raw text. For example, <?xml version="1.0"
    // encoding="UTF-8"?> gives "UTF-8". If there is no declaration, the value is in single quotes,
    // or the closing quote is missing, the result is "windows-1251".
    int i = sXml.indexOf("encoding=\"");
    if (i < 0) return "windows-1251";
    i += "encoding=\"".length();
    int j = sXml.indexOf('"', i);
    if (j < 0) return "windows-1251";
    return sXml.substring(i, j);
  }
  
  /**
   * Парсинг Cfg.xml.
   * 
   * @category dur - период ищем.
   * @param sXml Строка xml.
   * @return Период.
   */
  public String ReadCfgXml(String sXml)
  {
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return "Ошибка GetDocumentBuilder";

    try {
      String enc = GetEncoding(sXml);
      // The string is converted to bytes in the encoding it declares, so the parser's decoding
      // matches; an encoding name that is not supported throws UnsupportedEncodingException, an
      // IOException caught below.
      Document doc = db.parse(new InputSource(new ByteArrayInputStream(sXml.getBytes(enc))));
      NodeList itemsList = doc.getElementsByTagName("DbModify");
      int itemsCount = itemsList.getLength();

      for (int i=0; i<itemsCount; i++)
      {
        Node itemNode = itemsList.item(i);
        Element item = (Element)itemNode;
        if (item != null) {                   
          String sPeriod = item.getAttribute("dur");
          // The first DbModify element with a non-empty dur attribute decides the result; an empty
          // string means none had one.
          if (!sPeriod.isEmpty()) return sPeriod; 
        }
      }
      return "";
    }
    catch (SAXException e) { e.printStackTrace(); return "Ошибка SAXException"; }
    catch (IOException e) { e.printStackTrace(); return "Ошибка IOException"; }
  }
  
  /**
   * Парсинг Mail.xml.
   * 
   * @category Исключения:<p>
   * FileNotFoundException<p>  
   * SAXException<p>
   * IOException.
   * 
   * @param eMail Параметры почтового клиента.  
   * @param sFileName Имя файла.    
   * @return Прочитан или нет.
   */
  public boolean ReadMailXml(Mail eMail, String sFileName)
  {
    // Every MailParam that has all nine required values overwrites eMail, so the last complete
    // entry wins. The method still returns true when no entry is complete, and eMail is then left
    // unchanged.
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return false;

    try {      
      Document doc = db.parse(new File(sFileName));
      NodeList itemsList = doc.getElementsByTagName("MailParam");
      
      int itemsCount = itemsList.getLength();
      for (int i=0; i<itemsCount; i++)
      {
        Node itemNode = itemsList.item(i);
        Element item = (Element)itemNode;
        if (item != null) {
          String sSmtpHost = GetNodeValStr(item, "SmtpHost");
          if (sSmtpHost.isEmpty()) continue;
          String sSmtpPort = GetNodeValStr(item, "SmtpPort");
          if (sSmtpPort.isEmpty()) continue;
          String sPop3Host = GetNodeValStr(item, "Pop3Host");
          if (sPop3Host.isEmpty()) continue;
          String sPop3Port = GetNodeValStr(item, "Pop3Port");
          if (sPop3Port.isEmpty()) continue;
          String sUsername = GetNodeValStr(item, "Username");
          if (sUsername.isEmpty()) continue;
          String sPassword = GetNodeValStr(item, "Password");
          if (sPassword.isEmpty()) continue;
          String sFromAdr = GetNodeValStr(item, "FromAdr");
          if (sFromAdr.isEmpty()) continue;
          String sMailAddress = GetNodeValStr(item, "MailAddress");
          if (sMailAddress.isEmpty()) continue;
          String sSendTime = GetNodeValStr(item, "SendTime");
          if (sSendTime.isEmpty()) continue;
          // FilesCount is optional: when it is empty, nMaxFilesCount keeps its previous value.
          String sFilesCount = GetNodeValStr(item, "FilesCount");
          
          // Fields are assigned only after every required value has been found, so an incomplete
          // entry never changes eMail partly.
          eMail.sSmtpHost = sSmtpHost;
          eMail.sSmtpPort = sSmtpPort;
          eMail.sPop3Host = sPop3Host;
          eMail.sPop3Port = sPop3Port;
          eMail.sUserName = sUsername;
          eMail.sPassword = sPassword;
          eMail.sFromAdr = sFromAdr;
          eMail.sMailAddress = sMailAddress;
          if (!sFilesCount.isEmpty()) eMail.nMaxFilesCount = Integer.parseInt(sFilesCount);
          eMail.bSsl = GetBoolValue(item, "SSL");
          eMail.sCertPath = GetNodeValStr(item, "CertPath"); 
          eMail.bSendAllReports = GetBoolValue(item, "SendAllReports");
          
          // SendTime is split at the first colon, so "18:30" gives hours 18 and minutes 30;
          // without a colon the send time fields keep their previous values, and parts that are
          // not numeric throw NumberFormatException, which is not caught here.
          int nPos = sSendTime.indexOf(':');        
          if (nPos > -1) {
            eMail.nSendTimeHours = Integer.parseInt(sSendTime.substring(0, nPos));
            eMail.nSendTimeMins = Integer.parseInt(sSendTime.substring(nPos + 1, sSendTime.length()));
          }               
        }
      }
      return true;
    }
    catch (FileNotFoundException e)
    { 
      System.out.println("Файл " + sFileName + " не найден."); 
      return false; 
    }
    catch (SAXException e) { e.printStackTrace(); return false; }
    catch (IOException e) { e.printStackTrace(); return false; }
  }
  
  /**
   * Получить логическое значение параметра.
   *   
   * @param item Там, где ищем.
   * @param sTagName Что ищем.
   * @return true, если значение узла - "Yes".
   */
  private boolean GetBoolValue(Element item, String sTagName)
  {
    // Only "Yes", in any letter case, gives true; a missing element, "No", "1" or "true" all give
    // false.
    boolean bNodeValue = false;
        
    Node CurNode = item.getElementsByTagName(sTagName).item(0);
    if (CurNode != null) {
      String sValue = CurNode.getFirstChild().getNodeValue();
      if (sValue.compareToIgnoreCase("Yes") == 0) bNodeValue = true;
    }
    return bNodeValue;
  }
  
  /**
   * Поиск целочисленного значения узла.
   * 
   * @return Возвращаемапя величина.
   */
  private int GetIntegerValue(Element elm, String sTagName, int nDefaultValue)
  {
    // Returns the default only when the element is absent; an element whose text is not an integer
    // throws NumberFormatException to the caller.
    int nValue = nDefaultValue;
    Node nd = elm.getElementsByTagName(sTagName).item(0);
    if (nd != null) nValue = Integer.parseInt(nd.getFirstChild().getNodeValue());
    return nValue;
  }
  
  /**
   * Парсинг списка файлов files_list.xml.
   * 
   * @category fl.AddBinFile<p>
   * fl.AddBinFile Заполнение коллекции файлов отчетов.<p>
   * vFiles Заполнение вектора файлов осциллограмм.     
   * @param flList Класс для работы с данными об отчетах.
   * @param vFiles Вектор имен осциллограмм.
   * @param sFileName Имя файла.
   * @param sDate Дата.
   */
  public void ReadFilesList(FilesList flList, Vector <String> vFiles, String sFileName, String sDate, String sDevIpAddress)
  {
    // A missing list file leaves both collections unchanged. Each Device with an IP address adds
    // its FileName texts to flList; the Device whose address is sDevIpAddress adds its matching
    // OscName entries to vFiles; passing null for either collection skips that part.
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return;
    if (!Files.isRegularFile(Paths.get(sFileName))) return;
    try {
      Document doc = db.parse(new File(sFileName));
      NodeList itemsList = doc.getElementsByTagName("Device");
      int itemsCount = itemsList.getLength();
    
      for (int i=0; i<itemsCount; i++)
      {
        Node itemNode = itemsList.item(i);
        Element item = (Element)itemNode;
        if (item != null) {
          String sIpAddress = GetNodeValStr(item, "IpAddress");
          if (sIpAddress.isEmpty()) continue;

          if (flList != null) {
            // Passing null for the other collection tells AddSavedFilesToList which branch to
            // take.
            AddSavedFilesToList(flList, null, item, "FileName", sIpAddress, sDate);
          }
          if (vFiles != null && sIpAddress.compareToIgnoreCase(sDevIpAddress) == 0) {
            AddSavedFilesToList(null, vFiles, item, "OscName", sIpAddress, sDate);
          }
        }
      }
    }
    catch (FileNotFoundException e) { e.printStackTrace();  }
    catch (SAXException e) { e.printStackTrace(); }
    catch (IOException e) { e.printStackTrace(); }
  }

  /**
   * Добавить имена файлов в коллекцию.
   * 
   * @param flList Коллекция.
   * @param vFiles Массив имен файлов осциллограмм.
   * @param elm Контейнер, образующий блок xml.
   * @param sTagName Название узла.
   * @param sIpAddress Адрес устройства.
   * @param sFolderDate Дата папки.
   */
  private void AddSavedFilesToList(FilesList flList, Vector <String> vFiles, Element elm, 
      String sTagName, String sIpAddress, String sFolderDate)
  {
    // If both collections are non-null, flList takes precedence. Report names get their date from
    // the file name through GetDate. Oscillogram names are kept only when their date attribute
    // equals sFolderDate exactly, including letter case.
    NodeList iParamsList = elm.getElementsByTagName(sTagName);
    int iParamsCount = iParamsList.getLength();
    for (int j=0; j<iParamsCount; j++)
    {
      Node iParamNode = iParamsList.item(j);
      Element param = (Element)iParamNode;
      if (param == null) continue;
      
      String sName = "";
      String sDate = "";
      if (flList != null) {
        sName = param.getFirstChild().getNodeValue();

        sDate = GetDate(sName);
        flList.AddBinFile(sIpAddress, sDate, sName);
      }
      else if (vFiles != null) {
        sName = param.getAttribute("name");
        sDate = param.getAttribute("date");
        if (sDate.compareTo(sFolderDate) == 0) vFiles.add(sName);
      }
    }
  }
  
  /**
   * Получить дату из имени файла.
   * 
   * @param sFileName Имя файла.
   * @return Дата, полученная из части имени файла до символа '_', или пустая строка.
   */
  public String GetDate(String sFileName)
  {
    // Takes the part before the first underscore and converts it with DateTimeClass.GetFileTime. A
    // name with no underscore, or one that starts with an underscore, gives an empty string.
    String sName = "";
    int nPos = sFileName.indexOf("_");
    if (nPos > 0) {
      sName = sFileName.substring(0, nPos);
      sName = DateTimeClass.GetFileTime(sName);      
    }
    return sName;
  }
  
  /**
   * Добавить имя файла в список files_list.xml. 
   * 
   * @param flList Коллекция файлов.
   * @param sFileListPath Полный путь к файлу files_list.xml.
   * @param sIpAddress IP-адрес.
   * @param sFileName Нужное имя файла.
   * @param sFolderDate Папка, в которой находится файл.
   */
  public void AddFileToList(FilesList flList, String sFileListPath, String sIpAddress, String sFileName, String sFolderDate)
  {
    // Makes sure the list file exists, creating one with an empty root through FileToLog. It then
    // looks for the Device with this IP address, ignoring case. When the file is not yet listed,
    // it adds the name to the file on disk and to flList. An empty sFolderDate means a report
    // file, stored with ".bin" appended; otherwise it is an oscillogram stored with its folder
    // date.
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return;
    if (!Files.isRegularFile(Paths.get(sFileListPath))) {
      String sText = "<FilesList>\r\n</FilesList>";
      new FileToLog(sFileListPath, sText, false);
    }
    try {
      boolean bAdrExist = false;
      boolean bFileExist = false;

      Document doc = db.parse(new File(sFileListPath));
      NodeList itemsList = doc.getElementsByTagName("Device");
      int itemsCount = itemsList.getLength();
      int i = 0;
      for (i=0; i<itemsCount; i++)
      {
        Node itemNode = itemsList.item(i);
        Element item = (Element)itemNode;
        if (item == null) continue;
        
        String sCurIpAddress = GetNodeValStr(item, "IpAddress");
        if (sCurIpAddress.compareToIgnoreCase(sIpAddress) == 0) {
          bAdrExist = true;
          
          // Report files are looked up by name alone, and oscillograms by name together with
          // folder date.
          if (sFolderDate.isEmpty()) bFileExist = FindReportFileName(item, sFileName);
          else bFileExist = FindOscFileName(item, sFileName, sFolderDate);
          
          // Leaving the loop with break keeps i at the matching device, which AddFileName uses
          // below; without a match, i ends at itemsCount, but then bAdrExist is false and i is not
          // used.
          break;
        }
      }
      if (!bFileExist) {
        if (bAdrExist) AddFileName(doc, itemsList.item(i), sFileListPath, sFileName, sFolderDate);
        else AddIpAndName(doc, sFileListPath, sIpAddress, sFileName, sFolderDate);
        
        if (sFolderDate.isEmpty()) {
          String sDate = GetDate(sFileName);
          // flList must not be null here; report files are registered with ".bin" added and with
          // the date taken from their name.
          flList.AddBinFile(sIpAddress, sDate, sFileName + ".bin");
        }
        else flList.AddBinFile(sIpAddress, sFolderDate, sFileName);
      }
    }      
    catch (FileNotFoundException e) { e.printStackTrace();  }
    catch (SAXException e) { e.printStackTrace(); }
    catch (IOException e) { e.printStackTrace(); }
  }

  /**
   * Добавить новое устройство с IP-адресом и именем файла.
   * 
   * @param doc Контейнер, в который добавляем.
   * @param sFileListPath Полный путь к файлу files_list.xml.
   * @param sIpAddress IP-адрес.
   * @param sFileName Имя файла.
   * @param sDate Папка.
   */
  private void AddIpAndName(Document doc, String sFileListPath, String sIpAddress, String sFileName, String sDate)
  {
    // Builds a new Device with the IP address and one file entry, appends it to the root and saves
    // the whole list at once.
    Element root = doc.getDocumentElement(); 
    Element newDevice = doc.createElement("Device");
    Element adr = doc.createElement("IpAddress");
    adr.appendChild(doc.createTextNode(sIpAddress));
    newDevice.appendChild(adr);
    
    if (sDate.isEmpty()) {
      Element name = doc.createElement("FileName");
      name.appendChild(doc.createTextNode(sFileName + ".bin"));
      newDevice.appendChild(name);    
    }
    else {
      Element name = doc.createElement("OscName");
      name.setAttribute("date", sDate);
      name.setAttribute("name", sFileName);
      newDevice.appendChild(name);      
    }   
    root.appendChild(newDevice);
    
    SaveXmlFile(doc, sFileListPath);
  }

  /**
   * Добавить имя файла.
   * 
   * @param doc Контейнер.
   * @param itemNode Узел.
   * @param sFileListPath Полный путь к файлу files_list.xml.
   * @param sFileName Имя файла.
   * @param sDate Папка.
   */
  private void AddFileName(Document doc, Node itemNode, String sFileListPath, String sFileName, String sDate)
  {
    // A null node leaves both the document and the file unchanged.
    if (itemNode != null) {
      if (sDate.isEmpty()) {
        Element name = doc.createElement("FileName");
        name.appendChild(doc.createTextNode(sFileName + ".bin"));
        itemNode.appendChild(name);     
      }
      else {
        Element name = doc.createElement("OscName");
        name.setAttribute("date", sDate);
        name.setAttribute("name", sFileName);
        itemNode.appendChild(name); 
      }
      SaveXmlFile(doc, sFileListPath);
    }      
  }

  /**
   * Ищем имя файла осциллограммы.
   * 
   * @param elm контейнер.
   * @param sFileName Искомый файл.
   * @param sDate Папка.
   * @return Найден или нет.
   */
  private boolean FindOscFileName(Element elm, String sFileName, String sDate)
  {
    // A match requires both the date and the name attributes to be equal, ignoring case.
    NodeList iParamsList = elm.getElementsByTagName("OscName");
    int iParamsCount = iParamsList.getLength();
    for (int j=0; j<iParamsCount; j++)
    {
      Node iParamNode = iParamsList.item(j);
      Element param = (Element)iParamNode;
      if (param == null) continue;
      
      String sCurDate = param.getAttribute("date");
      String sCurName = param.getAttribute("name");
      if (sCurDate.compareToIgnoreCase(sDate) == 0 &&
          sCurName.compareToIgnoreCase(sFileName) == 0) return true;
    }    
    return false;
  }

  /**
   * Ищем имя файла отчета.
   * 
   * @param elm контейнер.
   * @param sFileName Искомый файл.
   * @return Найден или нет.
   */
  private boolean FindReportFileName(Element elm, String sFileName)
  {
    // Compares the text of each FileName element with the given name, ignoring case; a FileName
    // element with no text has a null first child.
    NodeList iParamsList = elm.getElementsByTagName("FileName");
    int iParamsCount = iParamsList.getLength();
    for (int j=0; j<iParamsCount; j++)
    {
      Node iParamNode = iParamsList.item(j);
      Element param = (Element)iParamNode;
      if (param == null) continue;
      
      String sName = param.getFirstChild().getNodeValue();
      if (sName.compareToIgnoreCase(sFileName) == 0) return true;
    }
    return false;
  }
  
  /**
   * Сохранение xml-файла.
   * 
   * @param doc Контейнер.
   * @param sFileListPath Полный путь к XML файлу.
   */
  private void SaveXmlFile(Document doc, String sFileListPath)
  {
    try {
      // Overwrites the target file with indented output in Windows-1251. A TransformerException is
      // printed and not passed on, so callers cannot tell whether the file was written.
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.ENCODING, "Windows-1251");
      DOMSource source = new DOMSource(doc);
      StreamResult result = new StreamResult(sFileListPath);
      transformer.transform(source, result);
    }
    catch (TransformerException e) { e.printStackTrace(); }    
  }
  
  /**
   * Записать bNewVal в параметр.
   * 
   * @param elm xml материнский узел.
   * @param bNewVal Новое значение.
   * @param sNodeName Имя дочернего узла, содержащего значение.
   * @return Значение признака записи - записывать ли в файл или нет.
   */
  private boolean WriteNodeValue(Element elm, boolean bNewVal, String sNodeName)
  {
    // Returns true only when the stored value actually changed, which tells the caller to save.
    // For example, stored "Yes" with bNewVal false becomes "No" and returns true. A missing
    // element is not created and gives false, and any stored value other than "Yes" counts as
    // false.
    boolean bOldVal = GetBoolValue(elm, sNodeName);        
    if (bOldVal != bNewVal) {
      Node CurNode = elm.getElementsByTagName(sNodeName).item(0);
      if (CurNode != null) {
        if (bNewVal) CurNode.getFirstChild().setNodeValue("Yes");
        else CurNode.getFirstChild().setNodeValue("No");   
        return true;
      }
    }
    return false;
  }

  /**
   * Вносим изменения из таблицы.
   * 
   * @param sFileName Имя файла.
   * @param bExit Признак окончания работы программы.
   * @param vDevices Коллекция описаний устройств.
   * @param htDownload Таблица скачиваний.
   */
  public void ChangeReportXml(String sFileName, boolean bExit, Vector<Device_2> vDevices,
      Hashtable <String, Boolean> htDownload) 
  {
    // Writes the program state back into the settings file that ReadReportXml reads: CloseProgram
    // takes bExit, and DownloadFiles takes each device's value from htDownload, looked up by exact
    // IP text. The file is saved only when at least one value changed.
    DocumentBuilder db = GetDocumentBuilder();
    if (db == null) return;
    boolean bSave = false;
    try {
      Document doc = db.parse(new File(sFileName));
      Element elm = (Element)doc.getFirstChild();
      bSave = WriteNodeValue(elm, bExit, "CloseProgram");
      
      NodeList itemsList = doc.getElementsByTagName("ReportParam");
      int itemsCount = itemsList.getLength();
      for (int i=0; i<itemsCount; i++)
      {
        Node itemNode = itemsList.item(i);
        Element item = (Element)itemNode;
        if (item != null) {
          String sIpAddress = GetNodeValStr(item, "IpAddress");
          
          if (htDownload.containsKey(sIpAddress)) {
            // Unboxing is safe here because a Hashtable cannot hold null values, so a key found by
            // containsKey always maps to a Boolean.
            boolean bTableVal = htDownload.get(sIpAddress);
            boolean bRes = WriteNodeValue(item, bTableVal, "DownloadFiles");
            // Once any write has changed a value, bSave stays true for the rest of the loop.
            if (!bSave && bRes) bSave = true;
          }
        }
      }
      if (bSave) SaveXmlFile(doc, sFileName);
    }
    catch (FileNotFoundException e)
    { 
      System.out.println("Файл " + sFileName + " не найден.");
    }
    catch (SAXException e) { e.printStackTrace(); }
    catch (IOException e) { e.printStackTrace(); }   
  }
}
