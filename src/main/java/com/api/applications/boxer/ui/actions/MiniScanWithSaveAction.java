package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.ui.components.userdefined.IRunScanSource;

/**
 * MiniScanWithSaveAction.class
 */
public class MiniScanWithSaveAction extends MiniScanAction
									implements ImgAcquisitionListener
{	
	// Construction //
	
	/**
	 * Static accessor.
	 */
	public static void exec(IRunScanSource scanSource) { (new MiniScanWithSaveAction(scanSource)).execute(); }
	
	/**
	 * Constructor.
	 */
	public MiniScanWithSaveAction(IRunScanSource iRunScanSource)
	{
		// Replaces the default MiniScanSource that the superclass constructor has already created.
		m_ScanSource = iRunScanSource;
	}

	
	// Base Template Method Override //
	
	/**
	 * The MiniScan protocol keeps the name of the current protocol.
	 */
	protected boolean isSaving() { return true; }
	
}
