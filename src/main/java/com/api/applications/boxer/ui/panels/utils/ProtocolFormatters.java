/*
 * Holds shared Swing text formatters for protocol entry fields, all built once in the static
 * initializer when the class loads. Each NumberFormatter wraps a DecimalFormat pattern and sets
 * Double as the value class, so fields that use it turn edited text into Double values. The
 * HH:MM:SS formatter wraps an HMSFormatter inside an InternationalFormatter.
 */
package com.api.applications.boxer.ui.panels.utils;

import javax.swing.text.InternationalFormatter;
import javax.swing.text.NumberFormatter;

public class ProtocolFormatters
{
    /** Formatter for Initial focus position */
    public static final NumberFormatter InitialFocusPositionFormatter;
    /** Formatter for Laser Power */
    public final static NumberFormatter LaserPowerFormatter;
    /** Formatter for Z Offset */
    public final static NumberFormatter ZOffsetFormatter;
    /** Formatter for ZSliceFormatter */
    public final static NumberFormatter ZSliceFormatter;
    /** Formatter for ZStepFormatter */
    public final static NumberFormatter ZStepFormatter;
    /** Formatter for ZSectionFormatter */
    public final static NumberFormatter ZSectionFormatter;
    /** Formatter for Timepoint */
    public final static InternationalFormatter TimePointFormatter;
    /** Formatter for Timepoint as HH:MM:SS */
    public static InternationalFormatter TimePointHMSFormatter;
      
    /**
     * The final fields must be assigned here; TimePointHMSFormatter is the only non-final one.
     */
    static
    {
            // Initial focus position
            InitialFocusPositionFormatter = new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#########0.0"));
            // Always shows one decimal place, so 12.34 displays as "12.3".
            InitialFocusPositionFormatter.setValueClass(Double.class);
            // Laser power
            java.text.DecimalFormat decimalFormat = new java.text.DecimalFormat("0%");
            // The "%" in the pattern would otherwise set the multiplier to 100; with 1, a value of
            // 45.0 shows as "45%" rather than "4500%", and "45%" parses back to 45.
            decimalFormat.setMultiplier(1);
            LaserPowerFormatter = new javax.swing.text.NumberFormatter(decimalFormat);
            LaserPowerFormatter.setValueClass(Double.class);
            // Z Offset
            ZOffsetFormatter = new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("###0.00"));
            ZOffsetFormatter.setValueClass(Double.class);
            // Z Slice 
            ZSliceFormatter = new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("###0"));
            // No decimal places are shown, but the value stays a Double, so 3.6 displays as "4".
            ZSliceFormatter.setValueClass(Double.class);
            // Z Step
            ZStepFormatter = new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("###0.00"));
            ZStepFormatter.setValueClass(Double.class);
            // Z Section
            ZSectionFormatter = new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("###0.00"));
            ZSectionFormatter.setValueClass(Double.class);
            // Timepoint
            TimePointFormatter = new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("###0.000"));
            // Shows three decimal places, so 1.5 displays as "1.500".
            TimePointFormatter.setValueClass(Double.class);
            // Timepoint (HH:MM:SS)
            TimePointHMSFormatter = new InternationalFormatter(new HMSFormatter());
            TimePointHMSFormatter.setValueClass(Double.class);

    }
}
