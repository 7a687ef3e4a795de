/*
 * Starts the application and reports its fixed capability profile. The constructor hands the name
 * and preference root from CellDiveConstants to the base class, then parses the arguments and
 * initialises. The feature methods return constants: isConfocal and isCytell are false, and every
 * other one is true.
 */
package com.api.applications.boxer;

import java.text.DecimalFormat;

import javax.swing.text.NumberFormatter;

public final class CellDive extends Base2X00Application {
	public CellDive(String[] args)  {
		super(CellDiveConstants.APP_NAME, CellDiveConstants.ROOT_PREFERENCE_NAME);
		
		m_Args = args;		
		_parseArgs(args);		
		_init();		
	}
	
	public boolean isCytell() {
		return !isINCell();
	}

	public boolean isINCell() {
		return true;
	}
	
	public boolean hasAutoSAC() {
		return true;		
	}
	
	public boolean hasPolychroicChanger() {
		return true;
	}
	
	public boolean isConfocal() {
		return false;
	}
	
	public boolean hasLaserAF() {
		return true;
	}
	
	public boolean hasPlateSensor() {
		return true;
	}

	public boolean mayHaveGasFlowControl() { 
		return true;
	}
	
	public boolean mayHaveLiquidHandling() { 
		return true;
	}

	public boolean hasPlateHeater() {
		return true;
	}
	
	public boolean usesIncellECStandalone() {
		return true;
	}
	
	/**
	 * The pattern keeps exactly five decimals and at least one integer digit, so 0.0015 shows as
	 * "0.00150" and 3 as "3.00000"; setValueClass makes committed edits come back as Double.
	 */
	public NumberFormatter getExpTimeFormatter() {
		// for incell, we support very small exposure times
		NumberFormatter n = new NumberFormatter(new DecimalFormat("###########0.00000"));
        n.setValueClass(Double.class);	
        return n;
	}
	
	// main routine...
	public static void main (String[] args) {
		// The constructor performs all start-up work; the instance is not kept.
		new CellDive(args);
	}
}
