/*
 * Parses a file or a string into a DOM document and keeps the most recent one for getRootNode.
 * Each parse makes a new builder with secure processing on and external entities, external DTDs
 * and XInclude off.
 */
package com.api.iwl.util;

import java.io.File;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses an XML file or string into a DOM document. Names are kept as written, prefixes included
 * (the parser is not namespace aware), so an element reads as "soap:Body".
 */
public class XmlDom
{
	private Document m_Document;

	public void parseFile(String filePath) throws Exception
	{
		// The field is assigned only after parse returns, so a failed parse throws and leaves the
		// previous document in place.
		m_Document = _newBuilder().parse(new File(filePath));
	}

	/**
	 * Blanks around the document are dropped: the robotics server hands over everything read since
	 * the last envelope ended, which starts with the line break a client may send after it, and no
	 * blank may stand before an XML declaration.
	 */
	public void parseString(String xml) throws Exception
	{
		// trim removes trailing blanks as well; a null string throws NullPointerException before
		// any parsing.
		m_Document = _newBuilder().parse(new InputSource(new StringReader(xml.trim())));
	}

	/**
	 * The root element of the last parsed document, or null before a parse.
	 */
	public Node getRootNode()
	{
		return (m_Document != null) ? m_Document.getDocumentElement() : null;
	}

	/**
	 * A new factory and builder are made for every parse, so no builder is shared between calls.
	 */
	private static DocumentBuilder _newBuilder() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		// Secure processing turns on the parser's processing limits; the three features below keep
		// it from reading external general entities, external parameter entities and external
		// DTDs.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		return factory.newDocumentBuilder();
	}
}
