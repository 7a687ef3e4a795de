/*
 * JAXB binding for the Confocal XML element, which SetWavelengthsCmd reads to override a
 * wavelength's laser power, aperture rows, open aperture and edge confocal mode. Elements are
 * written in propOrder order under the XML names given in each @XmlElement, and those names differ
 * from the Java field names.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "laserPower",
    "aperture_Rows",
    "open_Aperture",
    "edge_Confocal_Mode"
})
@XmlRootElement(name = "Confocal")
public class Confocal {
	
    // Both integer fields are typed as String for JAXB and converted through Adapter1, so
    // non-numeric text fails when the message is read.
    @XmlElement(name = "LaserPower", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "integer")
    protected Integer laserPower;
    @XmlElement(name = "aperture_rows", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "integer")
    protected Integer aperture_Rows;
    // Primitive booleans default to false, so an absent element reads as false rather than as
    // unset.
    @XmlElement(name = "open_aperture")
    protected boolean open_Aperture;
    @XmlElement(name = "edge_confocal_mode")
    protected boolean edge_Confocal_Mode;
    
	public Integer getLaserPower() {
		return laserPower;
	}
	public void setLaserPower(Integer laserPower) {
		this.laserPower = laserPower;
	}
	public Integer getAperture_Rows() {
		return aperture_Rows;
	}
	public void setAperture_Rows(Integer aperture_Rows) {
		this.aperture_Rows = aperture_Rows;
	}
	public boolean isOpen_Aperture() {
		return open_Aperture;
	}
	public void setOpen_Aperture(boolean open_Aperture) {
		this.open_Aperture = open_Aperture;
	}
	public boolean isEdge_Confocal_Mode() {
		return edge_Confocal_Mode;
	}
	public void setEdge_Confocal_Mode(boolean edge_Confocal_Mode) {
		this.edge_Confocal_Mode = edge_Confocal_Mode;
	}
}
