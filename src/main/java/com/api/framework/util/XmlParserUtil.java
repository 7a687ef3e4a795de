package com.api.framework.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Typed reads of XML values with a default: from the attributes of a SAX element by attribute
 * name, or from a DOM node by an XPath relative to it (for example "@id" for its id attribute).
 * A value that is missing, or that does not parse as the default's type, gives the default.
 * Booleans read true only for "true", in any case.
 */
public class XmlParserUtil
{
	public static String getValue(String name, Attributes attributes, String defaultValue)
	{
		String s = _getText(name, attributes);
		if (s == null)
		{
			return defaultValue;
		}
		return s;
	}

	public static String getValue(String path, Node node, String defaultValue)
	{
		String s = _getText(path, node);
		if (s == null)
		{
			return defaultValue;
		}
		return s;
	}

	public static Boolean getValue(String name, Attributes attributes, Boolean defaultValue)
	{
		String s = _getText(name, attributes);
		if (s == null)
		{
			return defaultValue;
		}
		try
		{
			return Boolean.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static Integer getValue(String name, Attributes attributes, Integer defaultValue)
	{
		String s = _getText(name, attributes);
		if (s == null)
		{
			return defaultValue;
		}
		try
		{
			return Integer.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static Integer getValue(String path, Node node, Integer defaultValue)
	{
		String s = _getText(path, node);
		if (s == null)
		{
			return defaultValue;
		}
		try
		{
			return Integer.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static Long getValue(String name, Attributes attributes, Long defaultValue)
	{
		String s = _getText(name, attributes);
		if (s == null)
		{
			return defaultValue;
		}
		try
		{
			return Long.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static Long getValue(String path, Node node, Long defaultValue)
	{
		String s = _getText(path, node);
		if (s == null)
		{
			return defaultValue;
		}
		try
		{
			return Long.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static Float getValue(String name, Attributes attributes, Float defaultValue)
	{
		String s = _getText(name, attributes);
		if (s == null)
		{
			return defaultValue;
		}
		try
		{
			return Float.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static Double getValue(String name, Attributes attributes, Double defaultValue)
	{
		String s = _getText(name, attributes);
		if (s == null)
		{
			return defaultValue;
		}
		try
		{
			return Double.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static Double getValue(String path, Node node, Double defaultValue)
	{
		String s = _getText(path, node);
		if (s == null)
		{
			return defaultValue;
		}
		try
		{
			return Double.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	private static String _getText(String name, Attributes attributes)
	{
		if (attributes == null || name == null)
		{
			return null;
		}
		return attributes.getValue(name);
	}

	/**
	 * The text the path selects, or null when the node is null or the path selects nothing.
	 */
	private static String _getText(String path, Node node)
	{
		if (node == null || path == null)
		{
			return null;
		}
		try
		{
			XPath xPath = XPathFactory.newInstance().newXPath();
			Node selected = (Node) xPath.evaluate(path, node, XPathConstants.NODE);
			return (selected != null) ? selected.getTextContent() : null;
		}
		catch (XPathExpressionException e)
		{
			Debug.warn("XmlParserUtil - bad path: " + path, e);
			return null;
		}
	}
}
