/*
 * Configures a single-file chooser whose only filters are the protocol filter and, when asked, a
 * .xdce extension filter. The protocol filter is preselected and the accept-all filter is removed,
 * so other files are not listed. The chooser opens in the protocol folder from the preferences
 * when one is set.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.utils.ProtocolFileChooserFilter;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser for acquisition protocols (.xaqp), starting in the protocol folder of the
 * application. The chooser for opening a protocol also offers image stacks (.xdce), whose
 * protocol is then opened; the chooser for picking the next protocol of a review scan offers
 * protocols only.
 */
public class ProtocolFileChooser extends BugFixFileChooser
{
	/**
	 * @param includeImageStacks when true, image stacks (.xdce) may be chosen as well
	 */
	public ProtocolFileChooser(boolean includeImageStacks)
	{
		super();
		ProtocolFileChooserFilter protocolFilter = new ProtocolFileChooserFilter();
		addChoosableFileFilter(protocolFilter);
		if (includeImageStacks)
		{
			addChoosableFileFilter(new FileNameExtensionFilter("Protocols in Image Stacks (*.xdce)", "xdce"));
		}
		// Set after both filters are added, so the protocol filter, not the image stack filter, is
		// the active one.
		setFileFilter(protocolFilter);
		setFileSelectionMode(JFileChooser.FILES_ONLY);
		setMultiSelectionEnabled(false);
		setAcceptAllFileFilterUsed(false);

		String defaultDir = PreferenceConfigInfo.getSharedInstance().getApplicationAcquisitionProtocolDir();
		// With no configured folder, the chooser keeps the start directory JFileChooser gave it.
		if (defaultDir != null)
		{
			setCurrentDirectory(new File(defaultDir));
		}
	}
}
