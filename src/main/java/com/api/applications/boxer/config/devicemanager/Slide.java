/*
 * Models a slide sample holder as a Device. It keeps slide and cover slip thicknesses with their
 * display labels, turns its sampling-area geometry into a PlateTypeConfigInfo in micrometres, and
 * works out focus depths from the cover slip position, the current lens's immersion index and the
 * refractive index. Each setter writes only when the new value differs, and the setters for
 * non-label values then pass the field name and "Plate/Slide" to addChangeCode. copyObject copies
 * through the copy constructor, and XML output goes through an inner writer to
 * XmlWriter.elementDevice_Slide.
 */
package com.api.applications.boxer.config.devicemanager;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.xml.IXmlDeviceWriter;
import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.icsconnector.managers.ScanManager;

import java.util.Map;
import java.util.Vector;

/**
 * The Slide class extends the Device class and represents a slide device in the BOXER system.
 * It provides functionalities to manage slide-specific attributes such as slide thickness,
 * cover slip position, and cover slip thickness.
 */
public class Slide extends Device {
    // -- DATA --
    public String sampleHolderType;
    /**
     * Thickness of the slide itself; getSubstrateThickness_um returns it only when the cover slip
     * position is "top", in any letter case.
     */
    public double m_SlideThickness_um;
    /**
     * Display text only; it takes no part in equals, hashCode or change codes.
     */
    private String slideThicknessLabel;

    /**
     * Chooses which thickness counts as the substrate, so changing it moves the value from
     * calculateNominalFocus_um and getOpticalBottomThickness_um.
     */
    public String m_CoverSlipPosition;
    /**
     * Used as the substrate thickness for every cover slip position except "top", null included;
     * it stays 0.0 until a setter or the copy constructor assigns it.
     */
    public double m_CoverSlipThickness_um;

    /**
     * These label fields are excluded from equals and hashCode, and their setters record no change
     * code.
     */
    private String m_CoverSlipPositionLabel;  
    private String coverSlipThicknessLabel;

    /**
     * Inner class to handle XML writing for Slide devices.
     */
    private class _XmlSlideWriter implements IXmlDeviceWriter
    {
    
        /**
         * Hands the whole enclosing Slide to XmlWriter.elementDevice_Slide, whatever value
         * fForceAllFields holds.
         */
        @Override
        public void writeDeviceAsXml(XmlWriter xmlWriter, boolean fForceAllFields) {
            // Slide.this ties the writer to the Slide instance that created it.
            xmlWriter.elementDevice_Slide(Slide.this);
        }
    }

    /**
     * Returns an XML writer for writing the Slide device data.
     *
     * @return The XML device writer for the Slide.
     */
    @Override
    public IXmlDeviceWriter getXmlDeviceWriter()
    {
        // Each call builds a new writer, which holds no state beyond its reference to this Slide.
        IXmlDeviceWriter _XmlDeviceWriter = new _XmlSlideWriter();
        return _XmlDeviceWriter;
    }

    /**
     * Constructs a new Slide object with the specified AcquisitionProtocol.
     * Initializes labels and default values.
     *
     * @param protocol The acquisition protocol associated with the slide.
     */
    public Slide(	final AcquisitionProtocol	protocol){
        // Base state is set up first, so the setters below compare against a fully built Device.
        super(protocol);
        
        setVersion("1.0");
        setLabel("Name");
        setRowsLabel("Number of sampling areas");
        // sampleHolderType starts null, so this call writes it and also calls
        // addChangeCode("sampleHolderType", "Plate/Slide") during construction.
        setSampleHolderType("Slide Holder");
        setSlideThicknessLabel("Slide thickness");
        setBottomHeightLabel("Bottom height");
        setBottomHeightVariabilityLabel("Bottom height variability");
        setWellParametersShapeLabel("Sampling area shape");
        setWellParametersWidthLabel("Sampling area width");
        setWellParametersHeightLabel("Sampling area height");
        setWellSpacingLabel("Spacing");
        setTopLeftWellCenterOffsetLabel("Top-left sample area center");
        // These label setters write without change codes; m_CoverSlipPosition stays null here, so
        // the cover slip thickness is the substrate thickness until a position is set.
        setCoverSlipPositionLabel("Cover slip position");
        setCoverSlipThicknessLabel("Cover slip thickness");
    }

    /**
     * Constructs a new Slide object by copying an existing Slide and assigning a new AcquisitionProtocol.
     *
     * @param obj                The Slide object to copy.
     * @param acquisitionProtocol The new acquisition protocol to associate.
     */
    public Slide(final Slide obj, AcquisitionProtocol acquisitionProtocol) {
        // The Device copy constructor copies the base fields and binds the copy to the new
        // protocol.
        super(obj, acquisitionProtocol);

        // Fields are assigned directly, not through the setters, so copying records no change
        // codes; each non-null string is duplicated and each null is kept.
        sampleHolderType = (obj.sampleHolderType != null) ? new String(obj.sampleHolderType) : null;
        m_SlideThickness_um = obj.m_SlideThickness_um;
        slideThicknessLabel = (obj.slideThicknessLabel != null) ? new String(obj.slideThicknessLabel) : null;

        m_CoverSlipPosition = (obj.m_CoverSlipPosition != null) ? new String(obj.m_CoverSlipPosition) : null;
        m_CoverSlipThickness_um = obj.m_CoverSlipThickness_um;

        m_CoverSlipPositionLabel = (obj.m_CoverSlipPositionLabel != null) ? new String(obj.m_CoverSlipPositionLabel) : null;
        coverSlipThicknessLabel = (obj.coverSlipThicknessLabel != null) ? new String(obj.coverSlipThicknessLabel) : null;
    }

    /**
     * Retrieves the PlateTypeConfigInfo associated with this Slide.
     *
     * @param fUseDefaults whether to use the default PlateTypeConfigInfo.
     * @return The PlateTypeConfigInfo containing slide configuration details.
     */
    @Override
    public PlateTypeConfigInfo getPlateTypeConfigInfo(boolean fUseDefaults) {

        // With fUseDefaults the object returned by defaultPlate() is filled in and returned, so
        // its other settings stay as they were; otherwise a fresh PlateTypeConfigInfo is filled.
        final PlateTypeConfigInfo ptci = (fUseDefaults ? BoxerConfigEngine.getSharedInstance().defaultPlate() : new PlateTypeConfigInfo());

        ptci.setColumns(getColumns());
        ptci.setRows(getRows());
        ptci.setPlateName(getName());

        ptci.setPlateShape(getWellParametersShape());
        // The plate type is fixed to "slide", whatever the device's own settings hold.
        ptci.setPlateType("slide");

        // Labels are shown only for 384 sampling areas or fewer: 16 columns by 24 rows gives 384
        // and keeps them, while 17 by 24 gives 408 and hides them.
        final boolean			showLabel = (getColumns() * getRows() > 384) ? false : true;
        // Stored as the text "true" or "false".
        ptci.setShowLabelTagValue(String.valueOf(showLabel));

        // Millimetre values are cast to float and scaled by 1000, so 14.38 mm becomes about 14380
        // µm, within float precision.
        ptci.setWellOriginX_um((float)getTopLeftWellCenterOffsetHorizontal_MM() * 1000f);
        ptci.setWellOriginY_um((float)getTopLeftWellCenterOffsetVertical_MM() * 1000f);

        ptci.setWellSizeX_um((float)getWellParametersWidth_MM() * 1000f);
        ptci.setWellSizeY_um((float)getWellParametersHeight_MM() * 1000f);

        ptci.setWellSpacingX_um((float)getWellSpacingHorizontal_MM() * 1000f);
        ptci.setWellSpacingY_um((float)getWellSpacingVertical_MM() * 1000f);

        return ptci;
    }

    /**
     * @return the deviceTypeLabel
     */
    @Override
    public String getDeviceTypeLabel() {
            // The same text for every slide, whatever its fields hold.
            return ("Slide");
    }

    /**
     * @return the slides, keyed by name
     */
    @Override
    public Map<String, ? extends Device> getDevicesOfSameType() {
            // Comes from PlateConfig rather than from this instance, so the result does not depend
            // on this slide's fields.
            return (PlateConfig.getSlides());
    }

    /**
     * @return the slides, sorted
     */
    @Override
    public Vector<? extends Device> getDevicesOfSameType_Sorted() {
            // Likewise taken from PlateConfig, in the order that PlateConfig.getSortedSlides
            // returns.
            return (PlateConfig.getSortedSlides());
    }
    

    @Override
    public Device copyObject(AcquisitionProtocol acquisitionProtocol) {
            // The result is always a new Slide built by the copy constructor, so it records no
            // change codes.
            return (new Slide(this, acquisitionProtocol));
    }
    
    /**
     * Needs the exact same runtime class, so an instance of a Slide subclass never equals a plain
     * Slide; labels are not compared, and Device.equals runs only after every slide field matches.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Slide other = (Slide) obj;
        // Comparing bit patterns makes NaN equal to NaN and makes 0.0 differ from -0.0.
        if (Double.doubleToLongBits(bottomHeight_um) != Double.doubleToLongBits(other.bottomHeight_um)) {
            return false;
        }
        if (Double.doubleToLongBits(bottomHeightVariability_um) != Double.doubleToLongBits(other.bottomHeightVariability_um)) {
            return false;
        }
        if (columns != other.columns) {
            return false;
        }
        if (m_CoverSlipPosition == null) {
            if (other.m_CoverSlipPosition != null) {
                return false;
            }
        } else if (!m_CoverSlipPosition.equals(other.m_CoverSlipPosition)) {
            return false;
        }
        if (m_CoverSlipThickness_um != other.m_CoverSlipThickness_um) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (rows != other.rows) {
            return false;
        }
        if (wellParametersShape == null) {
            if (other.wellParametersShape != null) {
                return false;
            }
        } else if (!wellParametersShape.equals(other.wellParametersShape)) {
            return false;
        }
        if (Double.doubleToLongBits(wellParametersWidth_MM) != Double.doubleToLongBits(other.wellParametersWidth_MM)) {
            return false;
        }
        if (Double.doubleToLongBits(wellParametersHeight_MM) != Double.doubleToLongBits(other.wellParametersHeight_MM)) {
            return false;
        }
        if (Double.doubleToLongBits(wellSpacingHorizontal_MM) != Double.doubleToLongBits(other.wellSpacingHorizontal_MM)) {
            return false;
        }
        if (Double.doubleToLongBits(wellSpacingVertical_MM) != Double.doubleToLongBits(other.wellSpacingVertical_MM)) {
            return false;
        }
        if (sampleHolderType == null) {
            if (other.sampleHolderType != null) {
                return false;
            }
        } else if (!sampleHolderType.equals(other.sampleHolderType)) {
            return false;
        }
        if (substrateMaterial == null) {
            if (other.substrateMaterial != null) {
                return false;
            }
        } else if (!substrateMaterial.equals(other.substrateMaterial)) {
            return false;
        }
        if (Double.doubleToLongBits(m_SlideThickness_um) != Double.doubleToLongBits(other.m_SlideThickness_um)) {
            return false;
        }
        if (Double.doubleToLongBits(topLeftWellCenterOffsetHorizontal_MM) != Double.doubleToLongBits(other.topLeftWellCenterOffsetHorizontal_MM)) {
            return false;
        }
        if (Double.doubleToLongBits(topLeftWellCenterOffsetVertical_MM) != Double.doubleToLongBits(other.topLeftWellCenterOffsetVertical_MM)) {
            return false;
        }
        // The base class check comes last, so a mismatch in any slide field returns before
        // Device.equals is called.
        if (!super.equals(obj)) {
            return false;
        }
        return true;
    }

    /**
     * Calculates the nominal focus position in micrometers.
     *
     * @return The nominal focus in micrometers.
     */
    @Override
    public double calculateNominalFocus_um() {
        // getBottomHeight_mm is read through its getter here, while equals and hashCode read
        // bottomHeight_um directly.
        double	bottomHeight_mm = getBottomHeight_mm();
        // -1 means no bottom height set; fall back to the slide holder's bottom height
        if (bottomHeight_mm == -1.0)
            bottomHeight_mm = BoxerConfigEngine.getSharedInstance().getAppConfig().getSlideHolderBottomHeight() / 1000.0;

        // The result depends on whichever lens ScanManager holds at call time, so the same slide
        // can give different focus values after a lens change.
        double	immersionIndex = ScanManager.getSharedInstance().getCurrentLens().getImmersionIndex();

        // For example, a 1.0 mm bottom height, a 170 µm cover slip, immersion index 1.0 and
        // refractive index 1.5 give 1000 + 170 × 1.0 / 1.5 ≈ 1113.3 µm.
        final double	nominalFocus_um = bottomHeight_mm * 1000 + (getSubstrateThickness_um() * immersionIndex / getRefractiveIndex());
        return (nominalFocus_um);
    }

    /**
     * Retrieves the optical bottom thickness in micrometers.
     *
     * @return The optical bottom thickness in micrometers.
     */
    @Override
    public double getOpticalBottomThickness_um() {
        // The lens is read on each call, as in calculateNominalFocus_um.
        double	immersionIndex = ScanManager.getSharedInstance().getCurrentLens().getImmersionIndex();

        // The same substrate term as in calculateNominalFocus_um, without the bottom height: a
        // 1000 µm slide under "top" with immersion index 1.33 and refractive index 1.5 gives about
        // 886.7 µm.
        final double	opticalBottomThickness_um = getSubstrateThickness_um() * immersionIndex / getRefractiveIndex();
        return (opticalBottomThickness_um);
    }

    /**
     * @return the m_CoverSlipPosition
     */
    public String getCoverSlipPosition() {
        return m_CoverSlipPosition;
    }

    /**
     * @return the m_CoverSlipPositionLabel
     */
    public String getCoverSlipPositionLabel() {
        return m_CoverSlipPositionLabel;
    }

    /**
     * @return the m_CoverSlipThickness_um
     */
    public double getCoverSlipThickness_um() {
        return m_CoverSlipThickness_um;
    }

    /**
     * @return the coverSlipThicknessLabel
     */
    public String getCoverSlipThicknessLabel() {
        return coverSlipThicknessLabel;
    }

    /**
     * @return the sampleHolderType
     */
    public String getSampleHolderType() {
        return sampleHolderType;
    }

    /**
     * @return the slideThicknessLabel
     */
    public String getSlideThicknessLabel() {
        return slideThicknessLabel;
    }

    /**
     * @return the m_SlideThickness_um
     */
    public double getSlideThickness_um() {
        return m_SlideThickness_um;
    }

    /**
     * Retrieves the substrate thickness in micrometers based on the cover slip position.
     *
     * @return The substrate thickness in micrometers.
     */
    @Override
    public double getSubstrateThickness_um() {  
        // Any case of "top" selects the slide thickness, and every other value, null included,
        // selects the cover slip thickness.
        if ("top".equalsIgnoreCase(m_CoverSlipPosition))
            return (m_SlideThickness_um);
        return (m_CoverSlipThickness_um);
    }

    /**
     * Starts at 1 and multiplies by 31 before adding each field, in a fixed order; reordering the
     * steps changes every hash value.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(bottomHeight_um);
        // A double is folded into an int by XORing the high and low 32 bits of its bit pattern.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + columns;
        // A null string adds 0, so a null position and an empty-hash value both add nothing.
        result = prime * result
                        + ((m_CoverSlipPosition == null) ? 0 : m_CoverSlipPosition
                                        .hashCode());
        temp = Double.doubleToLongBits(m_CoverSlipThickness_um);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + rows;
        result = prime
                        * result
                        + ((wellParametersShape == null) ? 0 : wellParametersShape
                                        .hashCode());
        temp = Double.doubleToLongBits(wellParametersWidth_MM);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(wellParametersHeight_MM);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(wellSpacingHorizontal_MM);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(wellSpacingVertical_MM);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result
                        + ((sampleHolderType == null) ? 0 : sampleHolderType.hashCode());
        result = prime
                        * result
                        + ((substrateMaterial == null) ? 0 : substrateMaterial
                                        .hashCode());
        temp = Double.doubleToLongBits(m_SlideThickness_um);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(topLeftWellCenterOffsetHorizontal_MM);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(topLeftWellCenterOffsetVertical_MM);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * @param m_CoverSlipPosition the m_CoverSlipPosition to set
     */
    public void setCoverSlipPosition(String m_CoverSlipPosition) {
        // Writes only when the value changes: null to null, or equal strings, leave it alone,
        // while non-null to null counts as a change and records a change code.
        if (((this.m_CoverSlipPosition == null) && (m_CoverSlipPosition != null))
                || ((this.m_CoverSlipPosition != null) && (!this.m_CoverSlipPosition
                        .equals(m_CoverSlipPosition)))) {
                this.m_CoverSlipPosition = m_CoverSlipPosition;

                addChangeCode("m_CoverSlipPosition", "Plate/Slide");
        }
    }

    /**
     * @param m_CoverSlipPositionLabel the m_CoverSlipPositionLabel to set
     */
    public void setCoverSlipPositionLabel(String m_CoverSlipPositionLabel) {
        // Uses the same change test as setCoverSlipPosition but records no change code, since
        // labels are display text only.
        if (((this.m_CoverSlipPositionLabel == null) && (m_CoverSlipPositionLabel != null))
                || ((this.m_CoverSlipPositionLabel != null) && (!this.m_CoverSlipPositionLabel
                        .equals(m_CoverSlipPositionLabel)))) {
                this.m_CoverSlipPositionLabel = m_CoverSlipPositionLabel;
        }
    }

    /**
     * @param m_CoverSlipThickness_um the m_CoverSlipThickness_um to set
     */
    public void setCoverSlipThickness_um(double m_CoverSlipThickness_um) {
        // A plain numeric comparison, so setting the same value again records nothing.
        if (this.m_CoverSlipThickness_um != m_CoverSlipThickness_um) {
                this.m_CoverSlipThickness_um = m_CoverSlipThickness_um;

                addChangeCode("m_CoverSlipThickness_um", "Plate/Slide");
        }
    }

    /**
     * Writes only when the text differs, and records no change code.
     */
    public void setCoverSlipThicknessLabel(String coverSlipThicknessLabel) {
        if (((this.coverSlipThicknessLabel == null) && (coverSlipThicknessLabel != null))
                || ((this.coverSlipThicknessLabel != null) && (!this.coverSlipThicknessLabel
                        .equals(coverSlipThicknessLabel)))) {
                this.coverSlipThicknessLabel = coverSlipThicknessLabel;
        }
    }

    /**
     * The change code lets callers notice an edit to the holder type; an unchanged value is
     * neither written nor recorded.
     */
    public void setSampleHolderType(String sampleHolderType) {
        if (((this.sampleHolderType == null) && (sampleHolderType != null))
                || ((this.sampleHolderType != null) && (!this.sampleHolderType.equals(sampleHolderType)))) {
                this.sampleHolderType = sampleHolderType;
                addChangeCode("sampleHolderType", "Plate/Slide");
        }
    }

    /**
     * Same change test as the other label setters, with no change code.
     */
    public void setSlideThicknessLabel(String slideThicknessLabel) {
        if (((this.slideThicknessLabel == null) && (slideThicknessLabel != null))
                || ((this.slideThicknessLabel != null) && (!this.slideThicknessLabel
                        .equals(slideThicknessLabel)))) {
                this.slideThicknessLabel = slideThicknessLabel;
        }
    }

    /**
     * @param m_SlideThickness_um the m_SlideThickness_um to set
     */
    public void setSlideThickness_um(double m_SlideThickness_um) {
        // The change code is recorded only when the thickness really differs, which keeps repeated
        // writes of one value from being recorded again.
        if (this.m_SlideThickness_um != m_SlideThickness_um) {
                this.m_SlideThickness_um = m_SlideThickness_um;

                addChangeCode("m_SlideThickness_um", "Plate/Slide");
        }
    }


}
