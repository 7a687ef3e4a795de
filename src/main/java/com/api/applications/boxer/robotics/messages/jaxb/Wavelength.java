package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "imagingMode",
    "wavelengthName",
    "confocal",
    "zStack",
    "exposureTime_Ms",
    "focusOffset_Um"
})
@XmlRootElement(name = "Wavelength")
public class Wavelength {

    // The XML element names, not the field names, must match the message. exposureTime_Ms maps to
    // ExposureTime_ms and focusOffset_Um maps to FocusOffset_um, with different case.
    @XmlElement(name = "ImagingMode", required = true)
    protected String imagingMode;
    @XmlElement(name = "WavelengthName", required = true)
    protected String wavelengthName;
    // Confocal and ZStack are nested elements of their own type. Neither setter checks for null,
    // even though both elements are marked required.
    @XmlElement(name = "Confocal", required = true)
    protected Confocal confocal;
    @XmlElement(name = "ZStack", required = true)
    protected ZStack zStack;
    // Exposure time in milliseconds, as the element name says. It is carried as a decimal string
    // through Adapter2.
    @XmlElement(name = "ExposureTime_ms", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "decimal")
    protected Double exposureTime_Ms;
    // Focus offset in micrometres, as the element name says. It uses the same adapter and schema
    // type as the exposure time.
    @XmlElement(name = "FocusOffset_um", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "decimal")
    protected Double focusOffset_Um;

    /**
     * Gets the value of the imagingMode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImagingMode() {
        return imagingMode;
    }

    /**
     * Sets the value of the imagingMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImagingMode(String value) {
        this.imagingMode = value;
    }

    /**
     * Gets the value of the wavelengthName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWavelengthName() {
        return wavelengthName;
    }

    /**
     * Sets the value of the wavelengthName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWavelengthName(String value) {
        this.wavelengthName = value;
    }

    /**
     * Gets the value of the confocal property.
     * 
     * @return
     *     possible object is
     *     {@link Confocal }
     *     
     */
    public Confocal getConfocal() {
        return confocal;
    }

    /**
     * Sets the value of the confocal property.
     * 
     * @param value
     *     allowed object is
     *     {@link Confocal }
     *     
     */
    public void setConfocal(Confocal value) {
        this.confocal = value;
    }

    /**
     * Gets the value of the zStack property.
     * 
     * @return
     *     possible object is
     *     {@link ZStack }
     *     
     */
    public ZStack getZStack() {
        return zStack;
    }

    /**
     * Sets the value of the zStack property.
     * 
     * @param value
     *     allowed object is
     *     {@link ZStack }
     *     
     */
    public void setZStack(ZStack value) {
        this.zStack = value;
    }

    /**
     * Gets the value of the exposureTime_Ms property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getExposureTime_Ms() {
        return exposureTime_Ms;
    }

    /**
     * Sets the value of the exposureTime_Ms property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setExposureTime_Ms(Double value) {
        this.exposureTime_Ms = value;
    }

    /**
     * Gets the value of the focusOffset_Um property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getFocusOffset_Um() {
        return focusOffset_Um;
    }

    /**
     * Sets the value of the focusOffset_Um property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setFocusOffset_Um(Double value) {
        this.focusOffset_Um = value;
    }

}
