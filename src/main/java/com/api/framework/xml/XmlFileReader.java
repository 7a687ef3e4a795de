/*
 * Checks that the path names an existing regular file, then runs a new JAXP SAX parser over it,
 * with the given handler receiving every callback.
 */
package com.api.framework.xml;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads XML files through a SAX content handler.
 */
public class XmlFileReader
{
	/**
	 * Parses the file with the handler. A missing file raises FileNotFoundException; an exception
	 * the handler raises to stop the parse reaches the caller unchanged.
	 */
	public static void parseFile1(String filePath, DefaultHandler handler) throws Exception
	{
		File file = new File(filePath);
		// isFile is false for a directory as well as for a missing path, so both raise
		// FileNotFoundException before any parser is created.
		if (!file.isFile())
		{
			throw new FileNotFoundException(filePath);
		}
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		parser.parse(file, handler);
	}
}
