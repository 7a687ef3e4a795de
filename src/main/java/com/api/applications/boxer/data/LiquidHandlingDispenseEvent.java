/*
 * Holds the settings of one dispense step: volume, flow rate, delay, dispense depth, contact
 * dispensing, mixing cycles and volume, and off-center application. Each setting has a field
 * default. cloneEvent copies these settings into a fresh instance. The dispense depth reported to
 * callers depends on the contact-dispensing flag.
 */
package com.api.applications.boxer.data;

public class LiquidHandlingDispenseEvent extends LiquidHandlingEvent
{
    private int m_Volume_ul = 10;              // (10)
    private int m_FlowRate = 50;               // (50)
    private int m_Delay_sec = 0;               // (0)
    private double m_DispenseDepth_mm = 0.0;   // (0.0)
    private boolean m_IsContactDispensingSelected = false;
    private boolean m_IsMixingSelected = false;
    private int m_MixingCycles = 3;
    private boolean m_ApplyOffCenter = false;
    private int m_MixingVolume =10;
    
    public LiquidHandlingDispenseEvent()
    {
        // Gives the base LiquidHandlingEvent the name "Dispense".
        super("Dispense");        
    }
        
    /// <summary>
    /// Allows one event to be 'cloned' to another.
    /// </summary>
    @Override
    public LiquidHandlingEvent cloneEvent()
    {
        // The copy starts from the constructor defaults, and all nine fields of this class are
        // then overwritten. Any base-class state comes from that constructor call.
        LiquidHandlingDispenseEvent return_this = new LiquidHandlingDispenseEvent();

        return_this.m_Volume_ul = this.m_Volume_ul;
        return_this.m_FlowRate = this.m_FlowRate;
        return_this.m_Delay_sec = this.m_Delay_sec;
        return_this.m_DispenseDepth_mm = this.m_DispenseDepth_mm;
        return_this.m_IsContactDispensingSelected = this.m_IsContactDispensingSelected;
        return_this.m_ApplyOffCenter = this.m_ApplyOffCenter;
        return_this.m_IsMixingSelected = this.m_IsMixingSelected;
        return_this.m_MixingCycles = this.m_MixingCycles;
        return_this.m_MixingVolume = this.m_MixingVolume;

        return return_this;
    }

    public int getDelay_sec()
    {
        return m_Delay_sec;
    }

    public double getDispenseDepth_mm()
    {
        // For example, a stored depth of 2.5 with contact dispensing off returns 0.0. The 2.5 is
        // kept and is returned again once contact dispensing is selected.
        double to_return = 0.0;

        if(isContactDispensingSelected() == true)
            to_return = m_DispenseDepth_mm;

        return to_return;
    }

    public int getFlowRate()
    {
        return m_FlowRate;
    }

    public int getMixingCycles()
    {
        return m_MixingCycles;
    }
    
    public int getMixingVolume_ul() {
        return m_MixingVolume;
    }

    public int getVolume_ul()
    {
        return m_Volume_ul;
    }
    
    public boolean isContactDispensingSelected()
    {
        return m_IsContactDispensingSelected;
    }

    public boolean isMixingSelected()
    {
        return m_IsMixingSelected;
    }
    
    public void setApplyOffCenter(boolean will_apply_offset)
    {
        m_ApplyOffCenter = will_apply_offset;
    }


    /**
     * Switches whether getDispenseDepth_mm reports the stored depth or 0.0.
     */
    public void setContactDispensingSelected(boolean is_contact_dispensing_selected)
    {
        m_IsContactDispensingSelected = is_contact_dispensing_selected;
    }
    
    public void setDelay_sec(int delay_sec)
    {
        m_Delay_sec = delay_sec;
    }

    /**
     * Stored even when contact dispensing is off; only the getter applies the gate.
     */
    public void setDispenseDepth_mm(double dispense_depth_mm)
    {
        m_DispenseDepth_mm = dispense_depth_mm;
    }
    
    public void setFlowRate(int flow_rate)
    {
        m_FlowRate = flow_rate;
    }
     
    public void setMixingCycles(int mixing_cycles)
    {
        m_MixingCycles = mixing_cycles;
    }

    public void setMixingVolume_ul(int v) {
        m_MixingVolume = v;
    }
    
    public void setMixingSelected(boolean will_mix)
    {
        m_IsMixingSelected = will_mix;
    }

    public void setVolume_ul(int dispense_volume)
    {
        m_Volume_ul = dispense_volume;
    }

    public boolean shouldApplyOffCenter()
    {
        return m_ApplyOffCenter;
    }

    

    /// <summary>
    /// Method is used to display all the various dispense-related event information (debugging only).
    /// </summary>
    public void showInfo()
    {
        // Writes to standard output and shows the raw depth field, not the gated value from
        // getDispenseDepth_mm.
        System.out.println("m_Volume_ul                   = " + m_Volume_ul);
        System.out.println("m_FlowRate                    = " + m_FlowRate);
        System.out.println("m_Delay_sec                   = " + m_Delay_sec);
        System.out.println("m_DispenseDepth_mm            = " + m_DispenseDepth_mm);
        System.out.println("m_IsContactDispensingSelected = " + m_IsContactDispensingSelected);
        System.out.println("m_IsMixingSelected            = " + m_IsMixingSelected);
        System.out.println("m_MixingCycles                = " + m_MixingCycles);
        System.out.println("m_MixingVolume                = " + m_MixingVolume);
        System.out.println("m_ApplyOffCenter              = " + m_ApplyOffCenter);
    }
}
