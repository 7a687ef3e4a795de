package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinner;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.ICScannerConstants;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

/**
 * Object to hold specific wavelengths and exposure data
 * or states for the protocol.
 */
public class Wavelength extends ProtocolMember implements IProtocolParameter {
    
    protected String m_EmFilterName = "unknown";
    protected String m_ExFilterName = "unknown";
    protected double m_EmFilterWavelength_nm = 0.0;  // (nm)
    protected double m_ExFilterWavelength_nm = 0.0;  // (nm)
    protected String m_TargetType = TargetType.getDefaultTargetType();
    protected double exposure_sec = 0.01; // (seconds)
    protected double hwafOffset_um = 0.0; // (microns)
    protected double focusOffset_um = 0.0; // (microns)
    protected boolean show;
    protected String visuals;
    protected String image_mode_name = ImageModeConfig.IMAGE_TYPE_2D_STR; // image mode name (2D, 3D, etc.)
    /**
     * Field initializers run in declaration order, so image_mode_name must stay above this line.
     */
    protected int image_mode_num = ImageModeConfig.getImageTypeIndexByName(image_mode_name); // index of the image mode name
    protected boolean open_aperture;
    protected boolean edge_confocal_mode;
    protected int edge_confocal_width = -1;
    protected int laser_power_pct = 50;
    protected int aperture_rows = 1; // number of aperture rows
    protected double z_section_um = 0.0;
    /**
     * Evaluated per instance, so every construction queries the scan manager for the current lens.
     */
    protected double z_step_um = getDefaultZStep_um();
    protected int num_z_steps = 3;
    /**
     * Integer.MAX_VALUE is the unset marker that getZ_start_index resolves on first read.
     */
    protected int z_start_index = Integer.MAX_VALUE; // index for specifying start of sequence relative to current center Z, default computed from num_z_steps (end will be computed as z_start_index + num_z_steps - 1)
    protected int num_frames_to_avg = 1;
    protected double dof_factor = 8.0;
    protected int index;
    protected String name; // name of wavelength, possibly defined by user
    protected String label;
    protected boolean user_defined;
    protected Polychroic wave_polychroic;
    /**
     * The last aperture row count set that differed from the open aperture row count; null until
     * one is set. It is not part of equals or hashCode.
     */
    private Integer aperture_rows_prev = null;

    /**
     * Change the standard calculated default Z step size here. The default is the lens depth of field
     * rounded up to the nearest 0.1 um (1.0 um when no lens is known).
     */
    public static double getDefaultZStep_um() {
        ICLen currLens = ScanManager.getSharedInstance().getCurrentLens();
        // Depth of field is rounded up to one decimal place. Example: 0.83 um gives ceil(8.3) = 9,
        // so 0.9 um, subject to double rounding.
        return 0.1 * Math.ceil((currLens != null ? currLens.getDepthOfField_um() : 1.0) * 10.0);
    }
    
    /**
     * Create a default empty wavelength. The filters will be set to the first
     * entries of the scanner filter lists.  The target
     * type will be set to the default in the list.
     * 
     * @return the wavelength object that needs to be added to the wavelength collection
     */
    public static Wavelength getDefaultWavelength(int index) {
        // Both scanner filter name lists must be non-empty; their first entries become the
        // defaults.
        return getDefaultWavelength(index, ICScanner.getSharedInstance().getExFilterNameList().get(0),
                ICScanner.getSharedInstance().getEmFilterNameList().get(0));
    }
    
    /**
     * Create a default empty wavelength with the assigned filters.  The target type will 
     * be set to the default in the list. Note that some default parameters
     * are defined here in one spot to create a standard default wavelength; some labels
     * depend on the application (Blink, BlueFin).
     * 
     * @param index the assigned index of the new wavelength, or -1 if unknown
     * @param exFilterName the excitation filter name of the new wavelength
     * @param emFilterName the emission filter name of the new wavelength
     * @return the wavelength object that needs to be added to the wavelength collection
     */
    public static Wavelength getDefaultWavelength(int index, String exFilterName, String emFilterName) {
        Wavelength wave_temp = new Wavelength(null);
        wave_temp.setLabel(null);
        wave_temp.setUser_defined(false);
        wave_temp.setExFilterName(exFilterName);
        wave_temp.setExFilterWavelength_nm(ICFilterWheel.getFilterWavelength_nm(exFilterName, true));
        wave_temp.setEmFilterName(emFilterName);
        wave_temp.setEmFilterWavelength_nm(ICFilterWheel.getFilterWavelength_nm(emFilterName, false));
        
        // The labels below go through setLabel after the emission filter has been set. A label
        // equal to the emission filter name, as in both cases here, is therefore stored as an
        // empty string.
        if (BaseApplication.getInstance().isBlink())  {
            if (exFilterName != null && emFilterName != null && exFilterName.equals("UV") && emFilterName.equals("DAPI")) {
                wave_temp.setLabel("DAPI");
            }
        } else if (BaseApplication.getInstance().isBlueFin()) {
            if (exFilterName != null && emFilterName != null && exFilterName.equals("405") && emFilterName.equals("Blue")) {
                wave_temp.setLabel("Blue");
            }
        }
        
        wave_temp.setTargetType(TargetType.getDefaultTargetType());
        wave_temp.setExposure_sec(0.1);
        wave_temp.setImageModeName(ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_2D));
        wave_temp.setZ_section(getDefaultZStep_um());
        wave_temp.setZ_start_index(-1); // so first step below center by default (and num_z_steps below sets end), for example -1 and 3 yield -1, 0 (center), and +1.
        wave_temp.setNumZ_steps(3);
        wave_temp.setFramesToAvg(1);
        wave_temp.setDOF_Factor(8.0);
        wave_temp.setIndex(0);
        wave_temp.setFocusOffset_um(0.0);
        wave_temp.setOpenAperture(true);
        wave_temp.setEdgeConfocalMode(false);
        // The opened aperture uses the configured open row count. With the single-argument
        // setOpenAperture nothing else is adjusted, and this count is not remembered as a closed
        // value.
        wave_temp.setAperture_rows(BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows());
        wave_temp.setLaser_power_pct(100);
        wave_temp.setWave_polychroic(null);
        
        return wave_temp;
    }
    
    /**
     * Create an empty wavelength but no index is specified.
     * 
     * <b>USE the method with the index.</b>
     * 
     * @return the wavelength object
     */
    public static Wavelength getDefaultWavelength() {
        return getDefaultWavelength(-1);
    }
    
    /**
     * Create an empty wavelength 
     * 
     * @param protocol the protocol in which this wavelength resides
     */
    public Wavelength(AcquisitionProtocol protocol) {
        // Resets the same defaults as the field initializers. open_aperture starts false here,
        // whereas getDefaultWavelength opens it.
        super(protocol);
        m_EmFilterName = "unknown";
        m_ExFilterName = "unknown";
        m_EmFilterWavelength_nm = 0.0;  // (nm)
        m_ExFilterWavelength_nm = 0.0;  // (nm)
        m_TargetType = TargetType.getDefaultTargetType();
        exposure_sec = 0.01; // (seconds)
        hwafOffset_um = 0.0; // (microns)
        focusOffset_um = 0.0; // (microns)
        show = false;
        visuals = null;
        open_aperture = false;
        edge_confocal_mode = false;
    }
    
    /**
     * Wavelength Deep Copy Constructor
     *
     * @param wavelength the wavelength we want a deep copy of
     * @param protocol the associated protocol or null if none
     */
    public Wavelength(Wavelength wavelength, AcquisitionProtocol protocol) {
        // aperture_rows_prev is copied so the closed-aperture readback survives the copy.
        // image_mode_num is copied rather than recomputed from the name.
        super(wavelength, protocol);
        m_EmFilterName = wavelength.m_EmFilterName;
        m_ExFilterName = wavelength.m_ExFilterName;
        m_EmFilterWavelength_nm = wavelength.m_EmFilterWavelength_nm;
        m_ExFilterWavelength_nm = wavelength.m_ExFilterWavelength_nm;
        m_TargetType = wavelength.m_TargetType;
        exposure_sec = wavelength.exposure_sec;
        hwafOffset_um = wavelength.hwafOffset_um;
        focusOffset_um = wavelength.focusOffset_um;
        show = wavelength.show;
        visuals = wavelength.visuals != null ? new String(wavelength.visuals) : null;
        image_mode_name = wavelength.image_mode_name != null ? new String(wavelength.image_mode_name) : null;
        image_mode_num = wavelength.image_mode_num;
        open_aperture = wavelength.open_aperture;
        edge_confocal_mode = wavelength.edge_confocal_mode;
        edge_confocal_width = wavelength.edge_confocal_width;
        laser_power_pct = wavelength.laser_power_pct;
        aperture_rows = wavelength.aperture_rows;
        aperture_rows_prev = wavelength.aperture_rows_prev;
        z_section_um = wavelength.z_section_um;
        z_step_um = wavelength.z_step_um;
        num_z_steps = wavelength.num_z_steps;
        z_start_index = wavelength.z_start_index;
        num_frames_to_avg = wavelength.num_frames_to_avg;
        dof_factor = wavelength.dof_factor;
        index = wavelength.index;
        name = wavelength.name != null ? new String(wavelength.name) : null;
        label = wavelength.label != null ? new String(wavelength.label) : null;
        user_defined = wavelength.user_defined;
        // The polychroic is copied and attached to the new protocol rather than shared.
        wave_polychroic = wavelength.wave_polychroic != null ? new Polychroic (wavelength.wave_polychroic, protocol) : null;
    }
    
    /**
     * The polychroic filter definitions associated with
     * this channel (wavelength).
     * 
     * @return the polychroic filter definitions or null if none are configured
     */
    public Polychroic getWave_polychroic() {
        return wave_polychroic;
    }
    
    /**
     * Set the polychroic filter definitions to the new ones defined in polychroic object.
     * 
     * @param wave_polychroic the polychroic object representing the
     * polychroic-specific excitation and emission filter combinations
     */
    public void setWave_polychroic(Polychroic wave_polychroic) {
        // A change is recorded only when the value differs by equals. Setting null over a non-null
        // value counts as a change; null over null does not.
        if ( 
            (this.wave_polychroic == null && wave_polychroic != null) || 
            (this.wave_polychroic != null && !this.wave_polychroic.equals(wave_polychroic))
        ){
            this.wave_polychroic = wave_polychroic;
            addChangeCode("wave_polychroic", "Channel Settings");
        }
    }

    /**
     * If this wavelength is user defined or not.
     * 
     * @return true if user defined, otherwise false
     */
    public boolean isUser_defined() {
        return user_defined;
    }

    /**
     * Set the user defined state.
     * 
     * @param user_defined controls the state of this wavelength 
     * whether or not it was user defined
     */
    public void setUser_defined(boolean user_defined) {
        if (this.user_defined != user_defined) {
            this.user_defined = user_defined;
            addChangeCode("user_defined", "Channel Settings");
        }
    }

    /**
     * Get the name of the wavelength (possibly user defined).
     * 
     * @return the name or null if none was set
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of the wavelength (possibly user defined).
     * 
     * @param name the new name to use or null if typical filter set without
     * user interaction.
     */
    public void setName(String name) {
        if ((this.name == null && name != null) || (this.name != null && !this.name.equals(name))) {
            this.name = name;
            addChangeCode("name", "Channel Settings");
        }
    }
    
    public boolean hasLabel() {
        // An empty label, or one equal to the emission filter name, counts as no label.
        return label != null && !label.isEmpty() && !label.equals(m_EmFilterName);
    }
    
    public boolean hasUserDefinedName() {
        // && binds tighter than ||. This is true when either the label or the name is non-empty
        // and differs from the emission filter name.
        return (label != null && !label.isEmpty() && !label.equals(m_EmFilterName)) || 
            name != null && !name.isEmpty() && !name.equals(m_EmFilterName);
    }

    /**
     * When the filters are not guaranteed to imply the display name, such
     * as a new filters, it would be beneficial to store the label (i.e. name)
     * separately so it can be displayed but matched against.
     *
     * @param withFallback Flag
     *          If false, returns the exact label as set
     *          If true and the label is null / empty, uses the name, otherwise m_ExFilterName
     * @return the label assigned based on the given filters
     */
    public String getLabel(boolean withFallback) {
        // Without fallback the stored label is returned as it is. That may be null, or the empty
        // string that setLabel stores for a label matching the name or the emission filter.
        if (!withFallback)
            return label;
        else {
           if (label != null && !label.isEmpty()) 
           {
                return label;
            }
            else if (name != null && !name.isEmpty()) 
            {
                return name;
            }
            else 
            {
                // Falls back to the excitation filter name, unlike getLabel_Em. The name is not
                // null-checked here; the filter name setters never store null.
                return getExFilterName().trim();
            }
        }
    }
    
    public String getLabel() {
        return getLabel(true);
    }
    
    /**
     * Get the label for the channel. If no label or name is set, 
     * then use the emission filter name (or the excitation filter name for Brightfield).
     * 
     * @return the channel label
     */
    public String getLabel_Em() {
        if (label != null && !label.isEmpty()) {
            return label;
        }
        else {
            if (name != null && !name.isEmpty()) {
                return name;
            } else if (getExFilterName().equals("Brightfield")) {
                return getExFilterName().trim();
            } else {
                return getEmFilterName().trim();
            }
        }
    }
    
    /**
     * When the filters are not guaranteed to imply the display name, such
     * as a new filters, it would be beneficial to store the display name
     * separately so it can be displayed but matched against.
     * 
     * @param label the display name to use for the new filters; null is ignored
     */
    public void setLabel(String label) {
        // null leaves the label unchanged; pass an empty string to clear it.
        if (label == null)
            return;
        if ((this.label == null) || (this.label != null && !this.label.equals(label))) {
            // A label matching the name, or the trimmed emission filter name, is stored as an
            // empty string. hasLabel then stays false and getLabel falls back. Example: emission
            // filter "Blue" with label "Blue" stores "".
            if (label != null && name != null && label.equals(name)) label = "";
            if (getEmFilterName() != null && label.equals(getEmFilterName().trim())) label = "";
            this.label = label;
            addChangeCode("label", "Channel Settings");
        }
    }

    /**
     * Get the name of the excitation filter.
     * 
     * @return the name of the excitation filter
     */
    public String getExFilterName() {
        return m_ExFilterName;
    }

    /**
     * Set the name of the excitation filter.
     * 
     * @param m_ExFilterName name of the new ex filter; null is ignored
     */
    public void setExFilterName(String m_ExFilterName) {
        // null is ignored, so this setter never stores null.
        if (m_ExFilterName == null)
            return;
        if ((this.m_ExFilterName) == null || (this.m_ExFilterName != null && !this.m_ExFilterName.equals(m_ExFilterName))) {
            this.m_ExFilterName = m_ExFilterName;
            addChangeCode("m_ExFilterName", "Channel Settings");
        }
    }
       
    /**
     * Get the wavelength of the excitation filter.
     * 
     * @return excitation filter wavelength in nm
     */
    public double getExFilterWavelength_nm() {
        return m_ExFilterWavelength_nm;
    }
    
    /**
     * Set the wavelength for this excitation filter.
     * 
     * @param m_ExFilterWavelength_nm new excitation wavelength in nanometers
     */
    public void setExFilterWavelength_nm(double m_ExFilterWavelength_nm) {
        // Differences of 0.01 nm or less are dropped and not stored. The other double setters
        // follow the same pattern with their own thresholds.
        if (Math.abs(this.m_ExFilterWavelength_nm - m_ExFilterWavelength_nm) > 0.01) {
            this.m_ExFilterWavelength_nm = m_ExFilterWavelength_nm;
            addChangeCode("m_ExFilterWavelength_nm", "Channel Settings");
        }
    }

    /**
     * Get the name of the emission filter.
     * 
     * @return the name of the emission filter
     */
    public String getEmFilterName() {
        return m_EmFilterName;
    }

    /**
     * Set the name of the emission filter.
     * 
     * @param m_EmFilterName new emission filter to use; null is ignored
     */
    public void setEmFilterName(String m_EmFilterName) {
        if (m_EmFilterName == null)
            return;
        if ((this.m_EmFilterName) == null || (this.m_EmFilterName != null && !this.m_EmFilterName.equals(m_EmFilterName))){
            this.m_EmFilterName = m_EmFilterName;
            addChangeCode("m_EmFilterName", "Channel Settings");
        }
    }
   
    /**
     * Get the type of target definition that was selected currently.
     * 
     * @return the target type display name as defined in targetType object
     */
    public String getTargetType() {
        return m_TargetType;
    }

    /**
     * Set the target type of the wavelength filters to use.
     * 
     * @param m_TargetType the assigned target type as defined in targetType
     * object
     */
    public void setTargetType(String m_TargetType) {
        // Unlike the other setters, no change code is recorded and null is not filtered. equals
        // calls m_TargetType.equals without a null check, so this value must stay non-null.
        this.m_TargetType = m_TargetType;
    }
    
    /**
     * Get the emission filter wavelength (nm).
     * 
     * @return the emission filter wavelength in nanometers
     */
    public double getEmFilterWavelength_nm() {
        return m_EmFilterWavelength_nm;
    }
    
    /**
     * Set the emission filter wavelength (nm) to use.
     * 
     * @param m_EmFilterWavelength_nm new emission wavelength in nanometers
     */
    public void setEmFilterWavelength_nm(double m_EmFilterWavelength_nm) {
        if (Math.abs(this.m_EmFilterWavelength_nm - m_EmFilterWavelength_nm) > 0.01) {
            this.m_EmFilterWavelength_nm = m_EmFilterWavelength_nm;
            addChangeCode("m_ExFilterWavelength_nm", "Channel Settings");
        }
    }
 
    /**
     * Get the exposure per this wavelength and associated filter 
     * combinations.
     * 
     * @return exposure in seconds
     */
    public double getExposure_sec() {
       return exposure_sec;
    }

    /**
     * Set the exposure time to use for this wavelength (i.e. filter combination).
     * 
     * @param exposure_sec the new exposure in seconds 
     */
    public void setExposure_sec(double exposure_sec) {
        // Changes of 1e-8 s or less are ignored. Exposure changes are reported to Focus Options as
        // well as Channel Settings.
        if (Math.abs(this.exposure_sec - exposure_sec) > 1e-08){
            this.exposure_sec = exposure_sec;
            addChangeCode("exposure_sec", "Channel Settings", "Focus Options");
        }
    }

    /**
     * Get the hardware autofocus offset in microns to use for this 
     * filter combo.
     * 
     * @return the offset in microns 
     */
    public double getHwafOffset_um() {
        return hwafOffset_um;
    }

    /**
     * Set the hardware autofocus offset in microns to use for this filter combo.
     * 
     * @param hwafOffset_um the new offset to use in microns
     */
    public void setHwafOffset_um(double hwafOffset_um) {
        if (Math.abs(this.hwafOffset_um - hwafOffset_um) > 0.001){
            this.hwafOffset_um = hwafOffset_um;
            addChangeCode("hwafOffset_um", "Channel Settings");
        }
    }
    
    /**
     * If this filter combination is a shown one for the protocol.
     * 
     * @return true if shown, otherwise false
     */
    public boolean isShow() {
        return show;
    }
    
    /**
     * Set the state of this filter combination to show.
     * 
     * @param show controls if this defined filter combination should be shown
     */
    public void setShow(boolean show) {
        if (this.show != show) {
            this.show = show;
            addChangeCode("show", "Channel Settings");
        }
    }
  
    /**
     * Get the string representation of the channel visuals for
     * this specific filter combination.
     * 
     * @return the string representation of the channel visuals
     */
    public String getVisuals() {
        return visuals;
    }
    
    /**
     * Set the channel visuals to the preferred string which 'represents' the visual items.
     * 
     * @param visuals the channel visuals string information
     */
    public void setVisuals(String visuals) {
        if ((this.visuals == null && visuals != null) || (this.visuals != null && !this.visuals.equals(visuals))) {
            this.visuals = visuals;
            addChangeCode("visuals", "Channel Settings");
        }
    }
    
    /**
     * Get the image mode name to use for this combination.  The image mode
     * can be considered the source type such as (2D, 3D).
     * 
     * @return the image mode to use for this filter combination
     */
    public String getImageModeName() {
        return image_mode_name;
    }
    
    /**
     * Get the image type index for this wavelength, derived from the
     * image mode name.
     * 
     * @return the image type index per the image mode config
     */
    public int getImageType() {
        return image_mode_num;
    }

    /**
     * Set the name of the image mode for this filter combination; the image
     * type index is updated with it.
     * 
     * @param image_mode_name the image mode name this filter combination
     * should use.
     */
    public void setImageModeName(String image_mode_name) {
        if ((this.image_mode_name == null && image_mode_name != null) || (this.image_mode_name != null && !this.image_mode_name.equals(image_mode_name))) {
            this.image_mode_name = image_mode_name;
            // The index is looked up again on every name change, so getImageType stays in step
            // with the name.
            image_mode_num = ImageModeConfig.getImageTypeIndexByName(image_mode_name);
            addChangeCode("image_mode_name", "Channel Settings");
        }
    }
    
    /**
     * Controls if the aperture is wide open for this filter combination.
     * 
     * @return true if the aperture should be all the way open, otherwise false
     * if not
     */
    public boolean getOpenAperture() {
        return open_aperture;
    }
    
    /**
     * Set the state of the aperture for this filter combination to
     * open or not.
     * 
     * @param open_aperture true to make this combination the wide open aperture,
     * false to not.
     */
    public void setOpenAperture(boolean open_aperture) {
        setOpenAperture(open_aperture, false);
    }

    /**
     * Performs setOpenAperture, but takes an additional parameter to control
     * whether aperture_rows and edge confocal mode should be adjusted.
     *  
     * @param open_aperture true to make this combination the wide open aperture,
     * false to not.
     * @param adjustRows when closing the aperture, sets aperture rows to a default value if
     * they equal the open aperture rows; when opening it, sets edge confocal mode off
     */
    public void setOpenAperture(boolean open_aperture, boolean adjustRows) {

        if (this.open_aperture != open_aperture)
        {
            // The flag is stored before the adjustments below, which read it back.
            this.open_aperture = open_aperture;
            addChangeCode("open_aperture", "Channel Settings");

            // If we are turning open aperture off and the rows are still the open aperture rows, set some appropriate num rows
            // If we are turning open aperture on, we always need to turn edge confocal off
            if (adjustRows)
            {
                if (!open_aperture)
                {
                    // getAperture_rows returns the remembered closed value when one exists, so
                    // this matches only when no closed row count was ever stored. Only in that
                    // case are the rows reset.
                    if (getAperture_rows() == BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows())
                    {
                        String exFilter = getExFilterName();
                        // open_aperture was already set to false above, so getOpenAperture()
                        // passes false here.
                        setAperture_rows(ApertureSpinner.apertureToRows(getOpenAperture(), exFilter, 3.0));
                    }
                } else
                {
                    // With adjustRows, opening the aperture always clears edge confocal mode. The
                    // single-argument overload leaves that mode as it is.
                    setEdgeConfocalMode(false);
                }
            }
        }
    }
    
    /**
     * Decides if the edge confocal mode is allowed for this wavelength in current scan or not.
     * @return true if edge confocal mode is allowed
     */
    public boolean allowsEdgeConfocalMode() {
        boolean isAllowed = false;

        // Depends on the current protocol's objective lens, not on this wavelength's own protocol.
        if (   
            (ProtocolConfig.getCurrentProtocol() != null) && 
            (ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo() != null) && 
            (ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().allowsConfocalEdgeMode()) 
        ){
            // Even with a lens that allows it, only BlueFin and Blink enable edge confocal mode.
            isAllowed = BaseApplication.isBlueFin() || BaseApplication.isBlink();
        }
        
        return isAllowed;
    }

    /**
     * Controls if the edge confocal aperture is on or not for this filter
     * combination.
     * Only valid for BlueFin or Blink. Always return false otherwise.
     *
     * @return true if the for this combination edge confocal aperture should be on, otherwise false
     */
    public boolean getEdgeConfocalMode() {
        // Reports false when not allowed but keeps the stored flag. equals and hashCode still
        // compare that flag, and it reappears once the mode becomes allowed.
        if (!allowsEdgeConfocalMode())
            return false;
        return edge_confocal_mode;
    }

    /**
     * Set the state of the aperture for this filter combination to
     * edge confocal or not.
     *
     * @param edge_confocal_mode true to use edge confocal mode for this filter
     */
    public void setEdgeConfocalMode(boolean edge_confocal_mode) {
        if (this.edge_confocal_mode != edge_confocal_mode) {
            // Stored whether or not allowsEdgeConfocalMode holds.
            this.edge_confocal_mode = edge_confocal_mode;
            addChangeCode("edge_confocal_mode", "Channel Settings");
        }
    }

    /**
     * Get the laser power for this wavelength (filter combo).
     * 
     * @return the percentage of laser power
     */
    public int getLaser_power_pct() {
        return laser_power_pct;
    }

    /**
     * Set the laser power to use for this wavelength with this filter combination.
     * 
     * @param laser_power_pct the new laser power, clamped to 0-100
     */
    public void setLaser_power_pct(int laser_power_pct) {
        // Values outside 0..100 are clamped before storing.
        if (this.laser_power_pct != laser_power_pct) {
            if (laser_power_pct < 0){
                laser_power_pct = 0;
            }
            else if (laser_power_pct > 100){
                laser_power_pct = 100;
            }
            this.laser_power_pct = laser_power_pct;
            addChangeCode("laser_power_pct", "Channel Settings", "Focus Options");
        }
    }
    
    /**
     * Get the number of aperture rows for this filter combination. If the aperture
     * is not open but the rows still equal the open aperture rows, the prior rows
     * value is returned.
     * 
     * @return the number of aperture rows
     */
    public int getAperture_rows() {
        // Closing the aperture does not restore aperture_rows itself. While the field still holds
        // the open aperture row count, the last non-open value saved by setAperture_rows is
        // reported instead. Example: rows are set to 4, then the aperture is opened with the rows
        // set to the open count, then closed again. This returns 4 while the field keeps the open
        // count.
        if (open_aperture == false && aperture_rows == BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows() && aperture_rows_prev != null)
        {
            return aperture_rows_prev;
        } else
        {
            return aperture_rows;
        }
    }

    /**
     * Set the number of apertures rows that this filter combo should be associated with.
     * This is the actual value and not the relative value.
     * 
     * @param aperture_rows the number of aperture rows to use
     */
    public void setAperture_rows(int aperture_rows) {
        // Only a real change updates the remembered value. A value equal to the open aperture row
        // count is never remembered, so aperture_rows_prev holds the last closed-aperture setting,
        // or null.
        if (this.aperture_rows != aperture_rows) {
            // Save aperture rows if we are not using open aperture
            if (aperture_rows != BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows())
                aperture_rows_prev = aperture_rows;
            
            this.aperture_rows = aperture_rows;
            addChangeCode("aperture_rows", "Channel Settings", "Focus Options");
        }
    }

    /**
     * Get the nominal z section of the current stack (with associated wavelength).
     * 
     * @return the nominal z section in microns
     */
    public double getZ_section_um() {
        return z_section_um;
    }

    /**
     * Set the nominal z section of the current stack (with associated wavelength).
     * 
     * @param z_section_um the nominal z section in microns
     */
    public void setZ_section(double z_section_um) {
        if (Math.abs(this.z_section_um - z_section_um) > 0.0001) {
            this.z_section_um = z_section_um;
            addChangeCode("z_section_um", "Channel Settings");
        }
    }

    /**
     * Get the Z step amount (in microns) to use for this filter combo. This is
     * the Z-step amount taking to the next step in the set, for example 0.5 or 1.0 um.
     * 
     * @return the Z step to use when in a Z stack
     */
    public double getZ_step_um() {
        return z_step_um;
    }

    /**
     * Get the number of Z steps to use for this filter combo.
     * <p>Note: this is not the z_start_index.
     * 
     * @return the number of Z steps (used or not) 
     */
    public int getNumZ_steps() {
        return getNumZ_steps(false);
    }

    /**
     * Get the number of Z steps to use for this filter combo.
     * <p>Note: this is not the z_start_index.
     * 
     * @param strict if true, force the count to 1 if not a 3D or 3DD mode (default false)
     * @return the number of Z steps (used or not) 
     */
    public int getNumZ_steps(boolean strict) {
        // Non-strict callers get the stored count in every mode. Strict callers get 1 unless the
        // mode is 3D or 3D deconvolution.
        if ( 
            !strict || (ImageModeConfig.isMatchingAndValid(getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D) || ImageModeConfig.isMatchingAndValid(getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION)) 
        ) {
            return num_z_steps;
        } else {
            return 1;
        }
    }

    /**
     * Set the Z step amount (in microns) to use for this filter combo. This is
     * the size of the Z-step amount taking to the next step in the set, for example 
     * 0.5 or 1.0 um.
     * 
     * @param z_step_um the new Z step to use when in a Z stack
     */
    public void setZ_step_um(double z_step_um) {
        // Changes of 0.001 um or less are ignored and not stored.
        if (Math.abs(this.z_step_um - z_step_um) > 0.001) {
            this.z_step_um = z_step_um;
            addChangeCode("z_step_um", "Channel Settings", "Z-Stack Setup");
        }
    }

    /**
     * Get the index assigned to this wavelength.
     * 
     * @return the index of this wavelength
     */
    public int getIndex() {
        return index;
    }

    /**
     * Set the index that this wavelength should be associated with.
     * 
     * @param index the index to assign
     */
    public void setIndex(int index) {
        if (this.index != index) {
            this.index = index;
            addChangeCode("index", "Channel Settings");
        }
    }
    
    /**
     * Set the number of Z steps to use for this filter combo/wavelength.
     * <p>Note: this is not the z_start_index.
     * 
     * @param num_z_steps the nominal number of Z steps in the stack
     */
    public void setNumZ_steps(int num_z_steps) {
        if (this.num_z_steps != num_z_steps) {
            this.num_z_steps = num_z_steps;
            addChangeCode("num_z_steps", "Channel Settings", "Z-Stack Setup");
        }
    }
    
    /**
     * Get the (nominal) Z step index at which to start a z sequence for this filter combo/wavelength.
     * If not specified, assigned here to start the sequence half-way
     * (computed as -num_z_steps int division 2, e.g. -1 for 3).
     * <p>The end index for the z sequence is computed as this start index plus the
     * z step count - 1.
     * 
     * @return the z step index at which to start the z sequence
     */
    public int getZ_start_index() {
        // Integer.MAX_VALUE marks an unset start. The first call fixes it from the current step
        // count using truncating integer division: 3 gives -1 (range -1..1), 4 gives -2 (range
        // -2..1), and 1 gives 0. Because this writes the field, later changes to num_z_steps do
        // not move it. It also means equals and hashCode can differ before and after the first
        // call.
        if (z_start_index == Integer.MAX_VALUE)
            z_start_index = - num_z_steps / 2; // for example -1 for 3
        return z_start_index; // for example -1 and 3 yields -1, 0, +1
    }
    
    /**
     * Set the (nominal) Z step index at which to start a z sequence for this filter combo/wavelength.
     * <p>The end index for the z sequence is computed as this start index plus the
     * z step count - 1. This merely sets the starting index.
     * 
     * @param z_start_index the z step index at which to start the z sequence
     */
    public void setZ_start_index(int z_start_index) {
        if (this.z_start_index != z_start_index)
        {
            this.z_start_index = z_start_index;
            addChangeCode("z_start_index", "Channel Settings", "Z-Stack Setup");
        }
    }
    
    /**
     * Get the DOF factor. This is how many multiples times
     * of the lens DOF value to assign.
     * 
     * @return the factor to multiple by the lens DOF
     */
    public double getDOF_Factor() {
        return dof_factor;
    }
    
    /**
     * Set the DOF factor. This is how many multiples times
     * of the lens DOF value to assign.
     * 
     * @param dof_factor how many multiples to multiple times the lens DOF
     */
    public void setDOF_Factor(double dof_factor) {
        if (Math.abs(this.dof_factor - dof_factor) > 0.0001) {
            this.dof_factor = dof_factor;
            addChangeCode("dof_factor", "Channel Settings");
        }
    }

    /**
     * Get the number of frames to average, 1 to disable.
     * 
     * @return the number of frames to use in average or 1 to disable averaging
     */
    public int getFramesToAvg() {
        return num_frames_to_avg;
    }
    
    /**
     * Set the number of frames to average to use for this filter combo.
     * 1 disables averaging.
     * 
     * @param num_frames_to_avg the number of frames (greater 0) to use
     */
    public void setFramesToAvg(int num_frames_to_avg) {
        if (this.num_frames_to_avg != num_frames_to_avg) {
            this.num_frames_to_avg = num_frames_to_avg;
            addChangeCode("num_frames_to_avg", "Channel Settings");
        }
    }

    /**
     * Get the focus offset in microns for this filter combination.
     * 
     * @return the focus offset in microns
     */
    public double getFocusOffset_um() {
        return focusOffset_um;
    }

    /**
     * Set the offset in micron units to use for focus.
     * 
     * @param focusOffset_um the offset to use for focus
     */
    public void setFocusOffset_um(double focusOffset_um) {
        if (Math.abs(this.focusOffset_um - focusOffset_um) > 0.0001) {
            this.focusOffset_um = focusOffset_um;
            addChangeCode("focusOffset_um", "Focus Options");
        }
    }
    
    /**
     * Validate the given exposure value, for this wavelength.
     * <p>Currently always verifies that the exposure time is within limits for 
     * 2-And-A-Half-D imaging mode.
     * 
     * @return adjusted exposure value, or the original if nothing to validate
     */
    public Double validateExposure(Double exposure) {
        // Only returns the adjusted value; the stored exposure is not touched. exposure is unboxed
        // in the comparison, so it must be non-null when the mode is 2.5-D.
        Double adjustedExposure = exposure;
        
        if (
            ImageModeConfig.isMatchingAndValid(getImageModeName(), ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D)
            && exposure < ICScannerConstants.MIN_EXPOSURE_TIME_FOR_OAI_SCAN_SEC
        ){
            String msg = "The exposure time for 2.5-D imaging should not be less than " + ICScannerConstants.MIN_EXPOSURE_TIME_FOR_OAI_SCAN_SEC + " secs." + " The exposure time has been adjusted.";
            BoxerAppWindow.getSharedInstance().displayStatus("2.5D imaging", msg);
            Debug.warn(this, msg);
            adjustedExposure = ICScannerConstants.MIN_EXPOSURE_TIME_FOR_OAI_SCAN_SEC;
        }
        return adjustedExposure;
    }
    
    /**
     * Validates and modifies the exposure time for this wavelength. 
     * <p>Currently always verifies that the exposure time is within limits for 
     * 2-And-A-Half-D imaging mode.
     * 
     * @return True if exposure time was changed
     */
    public boolean validateExposure() {
        // isValid is true only when the stored exposure was raised to the 2.5-D minimum, matching
        // the @return.
        boolean isValid = false;
        
        if (
            ImageModeConfig.isMatchingAndValid(getImageModeName(), ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D)
            && getExposure_sec() < ICScannerConstants.MIN_EXPOSURE_TIME_FOR_OAI_SCAN_SEC
        ){
            String msg = "The exposure time for 2.5-D imaging should not be less than " + ICScannerConstants.MIN_EXPOSURE_TIME_FOR_OAI_SCAN_SEC + " secs." + " The exposure time has been adjusted.";
            BoxerAppWindow.getSharedInstance().displayStatus("2.5D imaging", msg);
            Debug.warn(this, msg);
            setExposure_sec(ICScannerConstants.MIN_EXPOSURE_TIME_FOR_OAI_SCAN_SEC);
            isValid = true;
        }
        return isValid;
    }
    
    /**
     * Display a pair string for the excitation and emission item (for the
     * UI component list display items).
     * 
     * @return wavelength string in a legible/friendly name style
     */
    public String wavelengthPairAsStrings() {
        String wavelengthAsString = "Ex | Em";

        String excitation = null;
        String emission = null;     
        String wavelengthName = null;

        if(this.getExFilterName() != null && this.getExFilterName().length() > 0) {
            excitation = this.getExFilterName().trim();
        }
        if(this.getEmFilterName() != null && this.getEmFilterName().length() > 0) {
            emission = this.getEmFilterName().trim();
        }   
        
        // The name replaces the excitation part only for user-defined wavelengths; a null name
        // falls back to the excitation filter.
        if (this.isUser_defined()){
            wavelengthName = this.getName();
        }  
        
        // Both filter names must be non-empty; otherwise the placeholder "Ex | Em" is returned.
        if (excitation != null && emission != null) {
           if(wavelengthName != null) {
                wavelengthAsString = wavelengthName  + " | " + emission;
           }
           else {
               wavelengthAsString = excitation + " | " + emission;
           }
        }
        return wavelengthAsString;
    }

    /**
     * Return the emission filter from the wavelength pair string representation
     * of a wavelength pair String.  It is assumed that the Em filter is after the '|'
     * and before an optional '('.
     *   
     * @param aWavelength the assumed String representation of the wavelength pair
     * 
     * @return the emission filter or empty string if unrecognized
     */
    public static String getEmFilterFromWavelengthPair(String aWavelength) {
        String EmFilterName = "";

        // Throws on a null argument. Example: "UV | DAPI (Nuclei)" and "UV | DAPI" both give
        // "DAPI", and text without '|' gives "". A '(' that comes before the '|' is ignored.
        int lineStartingPosition = aWavelength.indexOf("|");
        int lineStartingPositionExtra = aWavelength.indexOf("(");

        if(lineStartingPosition >= 0){
            if (lineStartingPositionExtra > 0 && lineStartingPositionExtra > lineStartingPosition)
            {
                EmFilterName = aWavelength.substring(lineStartingPosition + 1, lineStartingPositionExtra);
            }
            else
            {
                EmFilterName = aWavelength.substring(lineStartingPosition + 1);
            }
        }
        return EmFilterName.trim();
    }

    /**
     * Return the excitation filter from the wavelength pair string representation
     * of a wavelength pair String.  It is assumed
     * that the exFilter is before the " |".
     *   
     * @param aWavelength the assumed String representation of the wavelength pair
     * 
     * @return the ex filter or empty string if unrecognized
     */
    public static String getExFilterFromWavelengthPair(String aWavelength) {
        String ExFilterName = "";

        // The character just before '|' is dropped, so the format expects " |". Example: "UV |
        // DAPI" gives substring(0, 2), which is "UV". A '|' at position 0, or no '|' at all, gives
        // "".
        int lineStartingPosition = aWavelength.indexOf("|");

        if(lineStartingPosition > 0){
            ExFilterName = aWavelength.substring(0, lineStartingPosition - 1);
        }
        return ExFilterName.trim();
    }

    /**
     * Display a pair string for the excitation and emission item, including
     * the user defined name if there is one.
     * 
     * @return wavelength string in a legible/friendly name style
     */
    public String wavelengthPairAsStrings1() {
        return wavelengthPairAsStrings1(true);
    }
    
    /**
     * Display a pair string for the excitation and emission item, especially for the
     * UI component list display items.
     * 
     * @param includeUserName if true, include the name if there was a user defined name of this
     * wavelength, false if not include it.
     * 
     * @return wavelength string in a legible/friendly name style
     */
    public String wavelengthPairAsStrings1(boolean includeUserName) {
        String wavelengthAsString = "Ex | Em";

        String excitation = null;
        String emission = null;     

        if(this.getExFilterName() != null && this.getExFilterName().length() > 0) {
            excitation = this.getExFilterName().trim();
        }
        if(this.getEmFilterName() != null && this.getEmFilterName().length() > 0) {
            emission = this.getEmFilterName().trim();
        }   
  
        if (excitation != null && emission != null) {
            wavelengthAsString = excitation + " | " + emission;
        }
        
        // The appended "(label)" part is what getEmFilterFromWavelengthPair cuts off at '('.
        if (includeUserName && hasUserDefinedName()){
            wavelengthAsString += " (" + getLabel_Em() + ")";
        }
        return wavelengthAsString;
    }
        
    /**
     * Return the hash code for this wavelength object, built from the
     * fields compared in equals.
     */
    @Override
    public int hashCode() {
        // Covers exactly the fields compared in equals; aperture_rows_prev and image_mode_num are
        // left out of both. Int fields are widened to double and hashed like the doubles, which
        // stays consistent with equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + (open_aperture ? 1231 : 1237);
        result = prime * result + (edge_confocal_mode ? 1231 : 1237);
        result = prime * result
            + ((m_ExFilterName == null) ? 0 : m_ExFilterName.hashCode());
        result = prime * result
            + ((m_EmFilterName == null) ? 0 : m_EmFilterName.hashCode());
        result = prime * result
            + ((m_TargetType == null) ? 0 : m_TargetType.hashCode());
        long temp;
        temp = Double.doubleToLongBits(m_ExFilterWavelength_nm);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(m_EmFilterWavelength_nm);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(exposure_sec);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(focusOffset_um);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(hwafOffset_um);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result
            + ((image_mode_name == null) ? 0 : image_mode_name.hashCode());
        temp = Double.doubleToLongBits(index);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(laser_power_pct);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + (show ? 1231 : 1237);
        temp = Double.doubleToLongBits(aperture_rows);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(edge_confocal_width);
        result = prime * result + (int) (temp ^ (temp >>> 32)); 
        result = prime * result + (user_defined ? 1231 : 1237);
        result = prime * result
            + ((visuals == null) ? 0 : visuals.hashCode());
        result = prime * result
            + ((wave_polychroic == null) ? 0 : wave_polychroic.hashCode());
        temp = Double.doubleToLongBits(z_section_um);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(num_z_steps);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(z_start_index);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(z_step_um);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(num_frames_to_avg);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(dof_factor);
        result = prime * result + (int) (temp ^ (temp >>> 32));       
        return result;
    }
    
    /**
     * A method to determine if two wavelength objects are the same or not by
     * comparing the basic scalar data contained within them.
     * 
     * @param obj given wavelength to compare with
     * @return true if the two objects are the same based on the state
     * of a wavelength object, otherwise false
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because getClass is compared, a subclass instance never equals a plain Wavelength.
        if (getClass() != obj.getClass())
            return false;

        Wavelength other = (Wavelength) obj;
        if (open_aperture != other.open_aperture)
            return false;
        if (edge_confocal_mode != other.edge_confocal_mode)
            return false;
       if (edge_confocal_width != other.edge_confocal_width)
            return false;
        if (m_EmFilterName == null) {
            if (other.m_EmFilterName != null)
                return false;
        } else if (!m_EmFilterName.equals(other.m_EmFilterName))
            return false;        
        if (m_ExFilterName == null) {
            if (other.m_ExFilterName != null)
                return false;
        } else if (!m_ExFilterName.equals(other.m_ExFilterName))
            return false;
        // Doubles are compared exactly here, while the setters apply tolerances. Two values that a
        // setter would treat as unchanged can still make objects unequal.
        if (m_EmFilterWavelength_nm != other.m_EmFilterWavelength_nm)
            return false;
        if (m_ExFilterWavelength_nm != other.m_ExFilterWavelength_nm)
            return false;
        // m_TargetType is dereferenced without a null check.
        if (!m_TargetType.equals(other.m_TargetType))
            return false;
        if (exposure_sec != other.exposure_sec)
            return false;
        if (focusOffset_um != other.focusOffset_um)
            return false;
        if (hwafOffset_um != other.hwafOffset_um)
            return false;
        if (image_mode_name == null) {
            if (other.image_mode_name != null)
                return false;
        } else if (!image_mode_name.equals(other.image_mode_name))
            return false;
        if (index != other.index)
            return false;
        if (laser_power_pct != other.laser_power_pct)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;       
        if (show != other.show)
            return false;
        if (aperture_rows != other.aperture_rows)
            return false;
        if (user_defined != other.user_defined)
            return false;
        if (visuals == null) {
            if (other.visuals != null)
                return false;
        } else if (!visuals.equals(other.visuals))
            return false;
        if (wave_polychroic == null) {
            if (other.wave_polychroic != null)
                return false;
        } else if (!wave_polychroic.equals(other.wave_polychroic))
            return false; 
        if (z_section_um != other.z_section_um)
            return false;
        if (num_z_steps != other.num_z_steps)
            return false;
        if (z_start_index != other.z_start_index) 
            return false;
        if (z_step_um != other.z_step_um)
            return false;
        if (num_frames_to_avg != other.num_frames_to_avg)
            return false;
        if (dof_factor != other.dof_factor)
            return false;
        
        return true;
    }
    
    /**
     * See if the wavelength uses a 2D mode.  This will be the opposite
     * of is3D.
     * 
     * @return true if the wavelength image mode is not a 3D mode, otherwise false
     */
    public boolean is2D() {
        // Every mode that is not 3D or 3D deconvolution counts as 2D, including the max intensity
        // projection mode.
        return !is3D();
    }
    
    /**
     * See if the wavelength uses a 3D mode (i.e. a stack of images will be taken
     * at various z positions).
     * 
     * @return true if the wavelength image mode is a 3D mode, otherwise false
     */
    public boolean is3D() {
        String mode = getImageModeName();  
        return (ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_3D) || ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION));
    } 
    
    /**
     * See if the wavelength uses either a 3D or a max intensity projection mode.
     * 
     * @return true if the wavelength image mode is a 3D or projection mode, otherwise false
     */
    public boolean is3DorProjection() {
        String mode = getImageModeName();
        return (ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_3D) 
                || ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION) 
                || ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY)
        );
    }


    /**
     * Set number of rows at the edge of the camera for confocal in edge mode.
     * 
     * @param width the number of rows, or -1 to compute it
     */
    public void setEdgeConfocalWidth(int width)
    {
        // -1 asks getAdjustedEdgeConfocalWidth to compute the width.
        if (width != edge_confocal_width)
        {
            edge_confocal_width = width;
            addChangeCode("edgeconfocalwidth", "Channel Settings");
        }
    }

    /**
     * Get number of rows at the edge of the camera for confocal in edge mode
     * @return Int
     */
    public int getEdgeConfocalWidth()
    {   
        return edge_confocal_width;
    }
    
    /**
     * Get the actual edge confocal width
     * @return int
     */
    public int getAdjustedEdgeConfocalWidth()
    {
        int P1 = 5;
        double P2 = 0.5;
        // Both the default and the floor scale with the rows as read through getAperture_rows. A
        // closed aperture still at the open row count therefore uses the remembered closed value.
        int minAp = getAperture_rows();
        double wl = getExFilterWavelength_nm() / 1000.0;  // nm to micron
        int eccWidth = edge_confocal_width;
        
        // The lens id comes from the owning protocol when there is one, otherwise from the current
        // lens. It selects the lens id map entry that supplies P3. NA and magnification below
        // always come from the current lens.
        int lens_id = (m_Protocol != null) ? m_Protocol.getObjectiveLensInfo().getId() : ScanManager.getSharedInstance().getCurrentLens().getId();
        
        LensIdMap map = ScanManager.getSharedInstance().getLensIdMapList().get(lens_id);
        
        double P3 = map.getEdgeCoeff1();
        
        final ICLen lens = ScanManager.getSharedInstance().getCurrentLens();
        
        final double pixelPitchY_um = ICScanner.getSharedInstance().getCamera().getCCDPixelSizeY_um();
        
        double current_NA = lens.getNA();
        double mag = lens.getMagnification();
        
        double pixel_size = pixelPitchY_um / mag;
        
        // aperture size from the lens NA, capped; converted back to an effective NA for the Airy disk size
        double max_aperture = 5.0;
        // The aperture is derived from the lens NA and capped at max_aperture, then turned back
        // into an effective NA for the Airy size. Example: mag 20 and NA 0.45 give 2 * 10 * 0.45 =
        // 9. That is capped to 5, so the effective NA is 5 / (2 * 10) = 0.25.
        double aperture = 2.0 * (200.0 / mag) * current_NA;
        if (aperture > max_aperture)
            aperture = max_aperture;
        
        // 0.61 * wavelength / NA gives the Airy radius in microns. Dividing by pixel_size (camera
        // pitch over magnification) converts it to pixels. Example: at 488 nm with an effective NA
        // of 0.25, 0.61 * 0.488 / 0.25 = 1.19 um. With a 6.5 um pitch at 20x the pixel size is
        // 0.325 um, so the radius is about 3.66 pixels.
        double airy_disk_size = 0.61 * wl / (aperture / (2.0 * (200.0 / mag)));
        airy_disk_size = airy_disk_size / pixel_size;
        
        
        // -1 means compute the width as round(P3 * airy + 0.5 * rows). With P3 = 1, 3.66 pixels
        // and 4 rows, that is round(5.66) = 6. An explicit width is kept, but it is never less
        // than half the rows rounded up: 5 rows give a floor of ceil(2.5) = 3. The stored
        // edge_confocal_width is left unchanged.
        if (eccWidth == -1) {
            eccWidth = (int)Math.round(P3 * airy_disk_size + P2 * minAp);
        } else if (eccWidth < Math.ceil(P2 * minAp)) {
            eccWidth = (int)Math.ceil(P2 * minAp);
        }
        
        return eccWidth;
    }
    
    /**
     * Verification if the current imaging mode can be supported, for example brightfield modes
     * need a brightfield excitation, and some modes are not allowed with review scan analysis.
     * 
     * @param modeName the imaging mode name to check
     * @param selectedWavelength the wavelength the mode would be used with
     * @return true if the imaging mode is valid, otherwise false
     */
    public static boolean isImagingModeValid(String modeName, Wavelength selectedWavelength) {
        // Verify for brightfield and wavelength
        if (ImageModeConfig.isBrightFieldImagingMode(modeName)) {
            String ex_filter_name = selectedWavelength.getExFilterName();

            // Illumination counts as Brightfield when the excitation filter is named Brightfield,
            // or maps to a defined wavelength whose excitation filter is Brightfield. A null
            // excitation filter passes.
            if (ex_filter_name != null && !ex_filter_name.equals("Brightfield")) {
                DefinedWavelengthBase defined_wavelength = null;
                ICPolychroicMirror filt = null;
                // With a polychroic changer, the lookup is narrowed to the current protocol's
                // polychroic mirror. This needs a current protocol with a polychroic set.
                if (BaseApplication.getInstance().hasPolychroicChanger()) {
                    Polychroic polychroic = ProtocolConfig.getCurrentProtocol().getPolychroic();
                    filt = ICScanner.getSharedInstance().getICPolychroicMirrorList().getPolychroicMirrorByName(polychroic.getId());
                }
                defined_wavelength = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo().getDefinedWavelengthByExFilterName(ex_filter_name, filt);
                if (defined_wavelength == null || !defined_wavelength.getExFilterName().equals("Brightfield")) {
                    EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Invalid imaging mode", modeName + " imaging only works with Brightfield illumination");
                    return false;
                }
            }
        }
        boolean is3DD = ImageModeConfig.isMatchingAndValid(modeName, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);
        boolean isAdvanced2D = ImageModeConfig.isMatchingAndValid(modeName, ImageModeConfig.IMAGE_TYPE_ADV_2DD);
        // Needs a current protocol with a review scan protocol. 3D deconvolution and advanced 2D
        // are rejected whenever scan analysis is on.
        if ((is3DD || isAdvanced2D) && ProtocolConfig.getCurrentProtocol().getReviewScanProtocol().isUseScanAnalysis()) {
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Invalid imaging mode", "Advanced 2D and 3D Deconvolution are not allowed with Review Scan analysis (see \"Analyze Scan Results\")");
            return false;
        }
        return true;
    }

}
