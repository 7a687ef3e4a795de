/*
 * JAXB adapter between XML text and Double: unmarshal parses the text, throwing
 * NumberFormatException if it is not a number; marshal maps null to null.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class Adapter2 extends XmlAdapter<String , Double> {

    public Double unmarshal(String value) {
        return (new Double(value));
    }

    public String marshal(Double value) {
    	String ret = null;
    	if (value != null) {
    		ret = value.toString();
    	}
        return (ret);
    }

}
