/*
 * Holds 3x3 chromatic correction matrices together with a lens id and polychroic name key and a
 * timestamp, and loads and saves them as XML. The reader parses the file, takes the first Lens,
 * Polychroic and Timestamp elements through XPath, and then stores one matrix for each
 * CorrectionParameters element. The writer emits the same element structure back out. Matrices are
 * stored and retrieved by image emission filter name only.
 */
package com.api.icsconnector.data;

import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.utils.ChromaticRegistrationManagerKey;
import com.api.framework.util.Debug;
import com.api.framework.util.XmlParserUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChromaticRegistrationData {
	// filter matrices are stored in row major order
	private Map<ChromaticRegistrationDataKey, double[]> m_FilterFiles = new HashMap<ChromaticRegistrationDataKey, double[]>();
	private Date m_TimeStamp = null;
	/**
	 * Until a key is set or read, the lens id is 0 and the polychroic name is null.
	 */
	private ChromaticRegistrationManagerKey m_ManagerKey = new ChromaticRegistrationManagerKey(0, null);
	/**
	 * Produces dot-separated text in year.month.day hour.minute.second order.
	 */
	private SimpleDateFormat s_DateFormatter = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");

	public ChromaticRegistrationManagerKey getManagerKey() {
		return m_ManagerKey;
	}

	public void setManagerKey(ChromaticRegistrationManagerKey m_ManagerKey) {
		this.m_ManagerKey = m_ManagerKey;
	}

	public Date getTimestamp(){
		return m_TimeStamp;
	}
	
	public void setTimestamp(Date date){
		m_TimeStamp = date;
	}
	
	public String getTimeStampStr(){
		return s_DateFormatter.format(m_TimeStamp);
	}
	
	/**
	 * The channel argument is ignored and the reference part of the key is always "". Lookup
	 * therefore depends only on the image emission filter name.
	 */
	public double[] getFilter(String m_ChannelEmFitler, String m_ImageEmFilter){
		return m_FilterFiles.get(new ChromaticRegistrationDataKey("",m_ImageEmFilter));
	}
	
	/**
	 * Storing a second matrix under the same image filter name replaces the first one.
	 */
	public void setFilter(String m_ChannelEmFitler, String m_ImageEmFilter, double[] filters){
		m_FilterFiles.put(new ChromaticRegistrationDataKey("",m_ImageEmFilter), filters);
	}

	/**
	 * Any exception stops parsing and is swallowed. The caller always gets an object back, filled
	 * only with the values read before the failure.
	 */
	public static ChromaticRegistrationData XmlXccReader(File configFile){
		ChromaticRegistrationData inputData = new ChromaticRegistrationData();

		Document xccDocument;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// no DOCTYPE, so no external entities are resolved
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			xccDocument = dBuilder.parse(configFile);
			Debug.info("Reading Chromatic Correction data  " + configFile.getAbsolutePath() + "...");
			XPath xPath = XPathFactory.newInstance().newXPath();

			Node xpathNode =(Node)xPath.evaluate("//Lens", xccDocument, XPathConstants.NODE);
			Integer lens_id = XmlParserUtil.getValue("@id", xpathNode, new Integer(0));
			
			xpathNode = (Node)xPath.evaluate("//Polychroic", xccDocument, XPathConstants.NODE);
			String polyName = XmlParserUtil.getValue("@name", xpathNode, "");

			inputData.setManagerKey(new ChromaticRegistrationManagerKey(lens_id, polyName));
			
			xpathNode = (Node)xPath.evaluate("//Timestamp", xccDocument, XPathConstants.NODE);
			Long timeStamp = XmlParserUtil.getValue("@value", xpathNode, new Long(0));
			// The attribute is read as milliseconds since the epoch.
			inputData.setTimestamp(new Date(timeStamp));
			
			NodeList xpathNodeList = (NodeList)xPath.evaluate("//CorrectionParameters", xccDocument, XPathConstants.NODESET);
			String referenceName, fileName;
			
			
			Node tmpNode;
				
				
			for( int i = 0 ; i < xpathNodeList.getLength() ; i++){
				xpathNode = xpathNodeList.item(i);

				// Entries are keyed by the filter attribute alone. The reference value read here
				// does not reach the stored key.
				referenceName = XmlParserUtil.getValue("@reference", xpathNode, "N/A"); 
				fileName      = XmlParserUtil.getValue("@filter",    xpathNode, "N/A"); // InputLUTFileName
				// This relative XPath selects the Filter child of the current CorrectionParameters
				// element.
				tmpNode       = (Node) xPath.evaluate("Filter", xpathNode, XPathConstants.NODE); //Matrix

			    double[] tmpFilterMatrix = new double[9];//we are parsing a 3x3 matrix in row major order

				// The fallbacks are 1 on the diagonal and 0 elsewhere, which is the identity
				// matrix.
				tmpFilterMatrix[0] = XmlParserUtil.getValue("@m11", tmpNode, 1.).doubleValue();
				tmpFilterMatrix[1] = XmlParserUtil.getValue("@m12", tmpNode, 0.).doubleValue();
				tmpFilterMatrix[2] = XmlParserUtil.getValue("@m13", tmpNode, 0.).doubleValue();
				tmpFilterMatrix[3] = XmlParserUtil.getValue("@m21", tmpNode, 0.).doubleValue();
				tmpFilterMatrix[4] = XmlParserUtil.getValue("@m22", tmpNode, 1.).doubleValue();
				tmpFilterMatrix[5] = XmlParserUtil.getValue("@m23", tmpNode, 0.).doubleValue();
				tmpFilterMatrix[6] = XmlParserUtil.getValue("@m31", tmpNode, 0.).doubleValue();
				tmpFilterMatrix[7] = XmlParserUtil.getValue("@m32", tmpNode, 0.).doubleValue();
				tmpFilterMatrix[8] = XmlParserUtil.getValue("@m33", tmpNode, 1.).doubleValue();
				    
				inputData.setFilter("", fileName, tmpFilterMatrix);

		    }
				
				
			} catch (Exception e) {}
		return inputData;
	}
	
	/**
	 * The Timestamp written is the current time, not the stored m_TimeStamp. A null polychroic
	 * name is written as "". Entries come out in HashMap iteration order.
	 */
	public static void writeXmlXcc (File configFile, ChromaticRegistrationData inputParams){
	 //transfer values into structured xml
		
		XmlWriter xmlWriter = new XmlWriter().element("ChromaticCorrection")
				
				.element("Lens")
				.attribute("id", inputParams.m_ManagerKey.getLensId().toString())
	        .end()
				
				.element("Polychroic")
				.attribute("name", inputParams.m_ManagerKey.getPolyName() != null? inputParams.m_ManagerKey.getPolyName() : "")
			.end()
				
				.element("Timestamp")
				.attribute("value", String.format("%d", (new Date()).getTime()))
				.end();
				
	                            		   
	//for looping through all the filter entries        
        for( Map.Entry <ChromaticRegistrationDataKey, double[]> filter: inputParams.m_FilterFiles.entrySet()){
        	// Each entry writes its key's reference and image filter names. Array indices 0 to 8
        	// become m11 to m33 with six decimal places, the layout XmlXccReader reads back.
        	xmlWriter = xmlWriter.element("CorrectionParameters")
							        .attribute("reference", filter.getKey().RefEmFilter)
							        .attribute("filter"   , filter.getKey().ImageEmFilter)//InputLUTFileName = CS naming convention
							        .element("Filter")
							        		.attribute("m11", String.format("%.6f",filter.getValue()[0]))
							        		.attribute("m12", String.format("%.6f",filter.getValue()[1]))
							        		.attribute("m13", String.format("%.6f",filter.getValue()[2]))
							        		.attribute("m21", String.format("%.6f",filter.getValue()[3]))
							        		.attribute("m22", String.format("%.6f",filter.getValue()[4]))
							        		.attribute("m23", String.format("%.6f",filter.getValue()[5]))
							        		.attribute("m31", String.format("%.6f",filter.getValue()[6]))
							        		.attribute("m32", String.format("%.6f",filter.getValue()[7]))
							        		.attribute("m33", String.format("%.6f",filter.getValue()[8]))
										.end()									
									.end();
        }
        // Closes the root ChromaticCorrection element before the document is written.
        xmlWriter.end();
        xmlWriter.write(configFile); 
	}
}
