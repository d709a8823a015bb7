/*
 * Reads a recording's XML description into an OscInfo. The first Head element supplies the
 * container count, time step, two timestamps and six calibration and six CT coefficients. The
 * first CellNames element supplies channel names, split into two index-aligned list pairs by each
 * item's type attribute. ReadOscXml returns an empty string on success and an error text
 * otherwise, and the caller treats any nonempty result as failure.
 */
package Landero;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlParam {

	public XmlParam() {
		
	}
	
	/**
	 * Returns null only if no builder can be created; a rejected feature is just logged and the
	 * builder is still built without it.
	 */
	private DocumentBuilder GetDocumentBuilder() {
		DocumentBuilder db = null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// These features and the XInclude setting stop the parser from loading external
			// entities, external DTDs or included documents.
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		dbf.setXIncludeAware(false);
		
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			db = null;
			e.printStackTrace();
		}
		
		return db;
	}
	
	public String ReadOscXml(String sFileName, OscInfo oi) {
		DocumentBuilder db = GetDocumentBuilder();
		if (db == null)
			return "Ошибка GetDocumentBuilder";

		try {
			Document doc = db.parse(new File(sFileName));

			NodeList itemsList =  doc.getElementsByTagName("Head");
			if (itemsList != null) {
				// item(0) is null when the tag is absent, the cast of null stays null, and the
				// null check then skips the whole block.
				Node itemNode = itemsList.item(0);
				Element item = (Element) itemNode;
				if (item != null) {
					oi.nContCount = GetNodeValueInt(item, "CountContainer");
					oi.nTimeStep = GetNodeValueInt(item, "ADC_TimeStep");
					
					// Timestamps are divided by 1000000 to get the milliseconds Date expects; for
					// example, 1500000000 becomes 1500 ms.
					long lTimeBegin = Long.parseLong(GetNodeValStr(item, "ADC_TimeBegin"));
					Date d = new Date(lTimeBegin / 1000000);
					oi.clTimeBegin = Calendar.getInstance();
					oi.clTimeBegin.setTime(d);

					lTimeBegin = Long.parseLong(GetNodeValStr(item, "TimeStart"));
					d = new Date(lTimeBegin / 1000000);
					oi.clTimeStart = Calendar.getInstance();
					oi.clTimeStart.setTime(d);
					
					oi.fCalib1 = GetNodeValueFloat(item, "ADC_CalibCoef1");
					oi.fCalib2 = GetNodeValueFloat(item, "ADC_CalibCoef2");
					oi.fCalib3 = GetNodeValueFloat(item, "ADC_CalibCoef3");
					oi.fCalib4 = GetNodeValueFloat(item, "ADC_CalibCoef4");
					oi.fCalib5 = GetNodeValueFloat(item, "ADC_CalibCoef5");
					oi.fCalib6 = GetNodeValueFloat(item, "ADC_CalibCoef6");
					
					oi.fCt1 = GetNodeValueFloat(item, "ADC_CT1");
					oi.fCt2 = GetNodeValueFloat(item, "ADC_CT2");
					oi.fCt3 = GetNodeValueFloat(item, "ADC_CT3");
					oi.fCt4 = GetNodeValueFloat(item, "ADC_CT4");
					oi.fCt5 = GetNodeValueFloat(item, "ADC_CT5");
					oi.fCt6 = GetNodeValueFloat(item, "ADC_CT6");
				}
			}

			itemsList =  doc.getElementsByTagName("CellNames");
			if (itemsList != null) {
				Node itemNode = itemsList.item(0);
				Element item = (Element) itemNode;
				if (item != null) {
					NodeList nl = item.getElementsByTagName("Item");
					int itemsCount = nl.getLength();

					// Items without a name attribute are skipped; a missing full name becomes "",
					// and a missing or non-1 type puts the item in the Tit lists.
					for (int i = 0; i< itemsCount; ++i) {
						Node nd = nl.item(i);
						if (nd != null) {
							NamedNodeMap nnm = nd.getAttributes();
							if (nnm.getLength() > 0) {
								Node n = nnm.getNamedItem("name");
								if (n != null) {
									String sName = n.getNodeValue();
									String sFullName = "";
									
									n = nnm.getNamedItem("nameFull");
									if (n != null)
										sFullName = n.getNodeValue();

									int nType = 0;
									n = nnm.getNamedItem("type");
									if (n != null)
										nType = Integer.parseInt(n.getNodeValue());
									if (nType == 1) {
										// Name and full name are added together, so the two lists
										// stay index-aligned for MakeCfgFile.
										oi.vChanTsNames.add(sName);
										oi.vChanTsFullNames.add(sFullName);
									} else {
										oi.vChanTitNames.add(sName);
										oi.vChanTitFullNames.add(sFullName);
									}
								}
							}
						}
					}
					return "";					
				}
			}
			
			return "";
		} catch (FileNotFoundException e) {
			// Only a missing file is also printed to the console; the returned text doubles as the
			// error result.
			System.out.println("Файл " + sFileName + " не найден.");
			return "Файл " + sFileName + " не найден.";
		} catch (SAXException e) {
			e.printStackTrace();
			return "SAXException";
		} catch (IOException e) {
			e.printStackTrace();
			return "IOException";
		}
	}

	/**
	 * An absent or empty tag yields 0 rather than an exception.
	 */
	private int GetNodeValueInt(Element item, String sTagName) {
		String sVal = GetNodeValStr(item, sTagName);
		if (sVal.isEmpty())
			return 0;
		else
			return Integer.parseInt(sVal);
	}

	private float GetNodeValueFloat(Element item, String sTagName) {
		String sVal = GetNodeValStr(item, sTagName);
		if (sVal.isEmpty())
			return 0f;
		else
			return Float.parseFloat(sVal);
	}

	/**
	 * Takes the first matching descendant anywhere under item and returns its first child's value,
	 * or "" when the tag or its content is absent.
	 */
	private String GetNodeValStr(Element item, String sTagName) {
		Node nd = item.getElementsByTagName(sTagName).item(0);
		if (nd == null)
			return "";
		if (nd.getFirstChild() == null)
			return "";

		return nd.getFirstChild().getNodeValue();
	}

}
