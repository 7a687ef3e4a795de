/*
 * Checks that XmlParserUtil.getValue reads a named value from SAX attributes or a DOM element and
 * converts it to the type of the default it is given. When the value is missing, cannot be parsed
 * or the node is null, it returns the default.
 */
package com.api.framework.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.AttributesImpl;

/** Typed reads of protocol and chromatic correction XML values. */
public class XmlParserUtilTest
{
	@Test
	public void xmlParserUtilReadsTypedValuesAndFallsBackToTheDefault() throws Exception
	{
		AttributesImpl a = new AttributesImpl();
		a.addAttribute("", "row", "row", "CDATA", "7");
		a.addAttribute("", "use", "use", "CDATA", "TRUE");
		a.addAttribute("", "level", "level", "CDATA", "not a number");
		assertEquals(Integer.valueOf(7), XmlParserUtil.getValue("row", a, 1));
		// "TRUE" in capitals still reads as true.
		assertEquals(Boolean.TRUE, XmlParserUtil.getValue("use", a, false));
		// "not a number" cannot be parsed as a double, so the default 0.1 comes back instead of an
		// exception.
		assertEquals(Double.valueOf(0.1), XmlParserUtil.getValue("level", a, 0.1));
		assertEquals("x", XmlParserUtil.getValue("missing", a, "x"));

		Element lens = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream("<Lens id=\"40\"><Name>A</Name></Lens>".getBytes("UTF-8"))).getDocumentElement();
		// A leading "@" names an attribute of the element.
		assertEquals(Integer.valueOf(40), XmlParserUtil.getValue("@id", lens, 0));
		// A plain name reads the text of the child element.
		assertEquals("A", XmlParserUtil.getValue("Name", lens, ""));
		// A Long default makes the result a Long. The attribute is absent, so it is the default.
		assertEquals(Long.valueOf(5), XmlParserUtil.getValue("@value", lens, 5L));
		// With a null node the default is returned.
		assertEquals("N/A", XmlParserUtil.getValue("@name", (Node) null, "N/A"));
	}
}
