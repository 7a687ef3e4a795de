/*
 * Command message that records User, Project and Screen strings, in that order, after
 * ProtocolName.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "user",
    "project",
    "screen"
})
@XmlRootElement(name = "SetProjectInfo")
public class SetProjectInfo  extends RCPCExtBase {

    // All three elements are marked required. That affects only a generated schema: a null field
    // is simply not written, and nothing checks it at runtime.
    @XmlElement(name = "User", required = true)
    protected String user;
    @XmlElement(name = "Project", required = true)
    protected String project;
    @XmlElement(name = "Screen", required = true)
    protected String screen;
    public String getUser() {
        return user;
    }

    public void setUser(String value) {
        this.user = value;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String value) {
        this.project = value;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String value) {
        this.screen = value;
    }
}
