/*
 * JAXB binding for the ProtocolStatus reply; unlike the request bindings here it has setters, so a
 * reply can be filled field by field before it is written. JAXB writes the children in propOrder
 * order: CommandName, Status, Errors, UID.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The reply to a protocol-building command: the command it answers, OK or ERROR, the errors when
 * there are any, and the UID of the protocol.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "commandName",
    "status",
    "errors",
    "uid"
})
@XmlRootElement(name = "ProtocolStatus")
public class ProtocolStatus extends RCPCExtBase {

    @XmlElement(name = "CommandName", required = true)
    protected String commandName;
    @XmlElement(name = "Status", required = true)
    protected String status;
    // Left out of the message when there are no errors.
    @XmlElement(name = "Errors")
    protected Errors errors;
    // Optional like Errors: a null uid leaves the UID element out.
    @XmlElement(name = "UID")
    protected String uid;

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String value) {
        this.commandName = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public Errors getErrors() {
        return errors;
    }

    public void setErrors(Errors value) {
        this.errors = value;
    }

    // The accessors say UID while the field is uid; with field access JAXB binds the field, so the
    // method names do not affect the XML.
    public String getUID() {
        return uid;
    }

    public void setUID(String value) {
        this.uid = value;
    }
}
