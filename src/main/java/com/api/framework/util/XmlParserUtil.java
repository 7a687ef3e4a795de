/*
 * Each overload pairs one text source with one parser. _getText fetches raw text from SAX
 * attributes, or by XPath from a DOM node, and _parse converts it or falls back to the default.
 * Numeric text is trimmed first, so " 42 " reads 42. String values come back untrimmed, and an
 * empty attribute gives the empty string, not the default. A literal null default does not compile
 * because several overloads fit, so cast it, e.g. (Integer) null; a null default then simply comes
 * back for a missing value.
 */
package com.api.framework.util;

import java.util.function.Function;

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
		// The identity parser cannot throw, so only a missing attribute gives the default.
		return _parse(_getText(name, attributes), defaultValue, new Function<String, String>()
		{
			@Override
			public String apply(String s)
			{
				return s;
			}
		});
	}

	public static String getValue(String path, Node node, String defaultValue)
	{
		// As with attributes, only a node the path does not select, or a bad path, gives the
		// default.
		return _parse(_getText(path, node), defaultValue, new Function<String, String>()
		{
			@Override
			public String apply(String s)
			{
				return s;
			}
		});
	}

	public static Boolean getValue(String name, Attributes attributes, Boolean defaultValue)
	{
		return _parse(_getText(name, attributes), defaultValue, new Function<String, Boolean>()
		{
			@Override
			public Boolean apply(String s)
			{
				// Boolean.valueOf never throws, so text such as "yes" or "1" reads false and not
				// the default; only a missing attribute gives the default.
				return Boolean.valueOf(s.trim());
			}
		});
	}

	public static Integer getValue(String name, Attributes attributes, Integer defaultValue)
	{
		return _parse(_getText(name, attributes), defaultValue, new Function<String, Integer>()
		{
			@Override
			public Integer apply(String s)
			{
				// Text out of int range, such as "2147483648", raises NumberFormatException and so
				// gives the default.
				return Integer.valueOf(s.trim());
			}
		});
	}

	public static Integer getValue(String path, Node node, Integer defaultValue)
	{
		return _parse(_getText(path, node), defaultValue, new Function<String, Integer>()
		{
			@Override
			public Integer apply(String s)
			{
				return Integer.valueOf(s.trim());
			}
		});
	}

	public static Long getValue(String name, Attributes attributes, Long defaultValue)
	{
		return _parse(_getText(name, attributes), defaultValue, new Function<String, Long>()
		{
			@Override
			public Long apply(String s)
			{
				// Long accepts the full 64-bit range; e.g. "9223372036854775808" is one past it
				// and gives the default.
				return Long.valueOf(s.trim());
			}
		});
	}

	public static Long getValue(String path, Node node, Long defaultValue)
	{
		return _parse(_getText(path, node), defaultValue, new Function<String, Long>()
		{
			@Override
			public Long apply(String s)
			{
				return Long.valueOf(s.trim());
			}
		});
	}

	public static Float getValue(String name, Attributes attributes, Float defaultValue)
	{
		return _parse(_getText(name, attributes), defaultValue, new Function<String, Float>()
		{
			@Override
			public Float apply(String s)
			{
				// Float.valueOf also accepts forms such as "NaN", "Infinity" and "1e3", which come
				// back as NaN, infinity and 1000.0 and not as the default.
				return Float.valueOf(s.trim());
			}
		});
	}

	public static Double getValue(String name, Attributes attributes, Double defaultValue)
	{
		return _parse(_getText(name, attributes), defaultValue, new Function<String, Double>()
		{
			@Override
			public Double apply(String s)
			{
				// Double.valueOf accepts the same extra forms as Float, e.g. "1e3" reads 1000.0.
				return Double.valueOf(s.trim());
			}
		});
	}

	public static Double getValue(String path, Node node, Double defaultValue)
	{
		return _parse(_getText(path, node), defaultValue, new Function<String, Double>()
		{
			@Override
			public Double apply(String s)
			{
				return Double.valueOf(s.trim());
			}
		});
	}

	/**
	 * The text parsed, or the default when the text is null or does not parse.
	 */
	private static <T> T _parse(String s, T defaultValue, Function<String, T> parser)
	{
		// Null text means the attribute or node was absent, so the parser is never called with
		// null.
		if (s == null)
		{
			return defaultValue;
		}
		try
		{
			return parser.apply(s);
		}
		catch (NumberFormatException e)
		{
			// Only number-format failures become the default. Any other runtime exception a parser
			// raises reaches the caller.
			return defaultValue;
		}
	}

	private static String _getText(String name, Attributes attributes)
	{
		if (attributes == null || name == null)
		{
			return null;
		}
		// SAX returns null for an attribute the element lacks, which _parse turns into the
		// default.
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
			// A new XPath is made on every call, so no XPath object is shared between calls or
			// threads.
			XPath xPath = XPathFactory.newInstance().newXPath();
			// XPathConstants.NODE gives the first selected node in document order, or null when
			// nothing matches. getTextContent then gives an attribute's value, or the joined text
			// of an element and all its descendants.
			Node selected = (Node) xPath.evaluate(path, node, XPathConstants.NODE);
			return (selected != null) ? selected.getTextContent() : null;
		}
		catch (XPathExpressionException e)
		{
			// A malformed path is logged and then treated as a missing value, so the caller gets
			// its default.
			Debug.warn("XmlParserUtil - bad path: " + path, e);
			return null;
		}
	}
}
