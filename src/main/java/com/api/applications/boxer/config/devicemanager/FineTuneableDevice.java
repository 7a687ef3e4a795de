/*
 * Declares seven getter and setter pairs: the fine-tuned flag and the X and Y of three well
 * centres. Nothing here ties the flag to the coordinates, so setting a coordinate leaves the flag
 * as it is.
 */
package com.api.applications.boxer.config.devicemanager;

/**
 * A device whose well positions can be fine-tuned on the instrument: the measured upper left,
 * upper right and lower left well centres, in micrometres, replace the nominal ones while the
 * fine-tuned state is on.
 */
public interface FineTuneableDevice
{
	boolean getFineTunedState();
	void setFineTunedState(boolean fineTunedState);

	double getFineTunedLowerLeftX();
	void setFineTunedLowerLeftX(double value);

	double getFineTunedLowerLeftY();
	void setFineTunedLowerLeftY(double value);

	double getFineTunedUpperLeftX();
	void setFineTunedUpperLeftX(double value);

	double getFineTunedUpperLeftY();
	void setFineTunedUpperLeftY(double value);

	double getFineTunedUpperRightX();
	void setFineTunedUpperRightX(double value);

	double getFineTunedUpperRightY();
	void setFineTunedUpperRightY(double value);
}
