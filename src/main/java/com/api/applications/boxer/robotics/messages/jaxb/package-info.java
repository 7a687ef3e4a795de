/**
 * Puts the elements of this package's JAXB classes in one namespace, qualified, written with the
 * prefix m.
 */
@XmlSchema(namespace = "http://ge.com", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(prefix = "m", namespaceURI = "http://ge.com"))
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
