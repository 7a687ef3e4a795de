/*
 * JAXB adapter between XML text and Integer: unmarshal parses the text, throwing
 * NumberFormatException if it is not an integer; marshal maps null to null.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class Adapter1 extends XmlAdapter<String , Integer> {

    public Integer unmarshal(String value) {
        return (new Integer(value));
    }

    public String marshal(Integer value) {
    	String ret = null;
    	if (value != null) {
    		ret = value.toString();
    	}
        return (ret);
    }

}
