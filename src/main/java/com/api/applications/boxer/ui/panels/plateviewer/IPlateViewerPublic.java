/*
 * Outward-facing plate viewer contract that combines image auto-scaling and current-operation
 * tracking with role permissions, updating a ScanSetupInfo from the GUI, and scanner available or
 * busy state.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.icsconnector.data.ScanSetupInfo;
import com.api.image.processing.dataprocessors.ICustomImageAutoScaler;

public interface IPlateViewerPublic
	extends ICustomImageAutoScaler, IPlateViewerCurrentOperation
{
	public void setRolePermissions(String asRole, String asPermissions);
	public void updateScanSetupInfoFromGUI(ScanSetupInfo scanSetupInfo);
	public void setScannerAvailable();
	public void setScannerBusy();


}
