/*
 * JAXB binding for the SetUserComment request, adding one Comment child to what RCPCExtBase binds.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Carries one required Comment after ProtocolName.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "comment"
})
@XmlRootElement(name = "SetUserComment")
public class SetUserComment extends RCPCExtBase {

    @XmlElement(name = "Comment", required = true)
    protected String comment;

    // Null when the request had no Comment element; with field access there is no setter.
    public String getComment() {
        return comment;
    }
}
