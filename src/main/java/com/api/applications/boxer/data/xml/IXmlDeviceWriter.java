package com.api.applications.boxer.data.xml;

/**
 * Writes a plate or slide as the XML element that protocols and plate definition files hold.
 */
public interface IXmlDeviceWriter
{
	/**
	 * @param xmlWriter the writer the element is added to
	 * @param writeFull whether the fine-tuned well positions are written as well
	 */
	void writeDeviceAsXml(XmlWriter xmlWriter, boolean writeFull);
}
