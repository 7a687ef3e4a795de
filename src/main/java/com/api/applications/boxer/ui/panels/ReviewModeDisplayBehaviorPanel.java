/*
 * Builds a Swing panel that stacks a save-direct-to-network checkbox, a checkbox for showing
 * Review Mode at the end of a scan, and a label explaining why automatic display is unavailable.
 * Subclasses supply the destination folder, a bitmask of UI state flags and the stored
 * auto-display preference, and updatePanel turns these into enabled, selected and text states. As
 * a DocumentListener, every edit to a watched document re-runs updatePanel. init refreshes the
 * network drive map before the first update, so network checks use current data.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.BoxerPreferences;
import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.managers.NetworkDriveManager;
import com.api.applications.boxer.utils.ToolTipHelper;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class ReviewModeDisplayBehaviorPanel extends JPanel implements DocumentListener {

    //
    // members
    //
    protected BoxerPreferences m_Preferences = BoxerConfigEngine.getSharedInstance().getBoxerPreferences();
	protected NetworkDriveManager m_NDM = NetworkDriveManager.getSharedInstance();
	/**
	 * m_AppInfo holds the local-caching setting, which the save checkbox both reads and overrides.
	 */
	protected BoxerApplicationConfigInfo m_AppInfo = BoxerConfigEngine.getSharedInstance().getAppConfig();
	protected _SaveToNetworkCheckBox m_SaveToNetworkCheckBox;
	protected _ReviewModeDisplayBehaviorCheckBox m_ReviewModeDisplayBehaviorCheckBox;
	protected _ReviewModeDisplayBehaviorLabel m_ReviewModeDisplayBehaviorLabel;

    //
    // constants
    //
	protected final int UI_STATE_SAVE_DIRECT_CB_ENABLED   = 0x0001;
	/**
	 * These are bit flags combined in the value returned by _getUIState, each tested with a
	 * bitwise AND; for example, a state of 0x0006 enables the auto-display checkbox and its label
	 * but leaves the save checkbox disabled.
	 */
	protected final int UI_STATE_AUTO_DR_CB_ENABLED       = 0x0002;
	protected final int UI_STATE_AUTO_DR_LABEL_ENABLED    = 0x0004;
	protected final int UI_STATE_AUTO_DISPLAY             = 0x0008;

    //
    // public methods
    //
	public ReviewModeDisplayBehaviorPanel() {
		
		// create the panel
		setLayout(new BorderLayout());
		m_SaveToNetworkCheckBox = new _SaveToNetworkCheckBox();
		m_ReviewModeDisplayBehaviorLabel = new _ReviewModeDisplayBehaviorLabel();
		m_ReviewModeDisplayBehaviorCheckBox = new _ReviewModeDisplayBehaviorCheckBox();

		// Re-evaluates the label on each click so its message matches the current caching and
		// protocol state.
		m_ReviewModeDisplayBehaviorCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_ReviewModeDisplayBehaviorLabel.checkForNetworkDrive();
			}
		});
		m_ReviewModeDisplayBehaviorCheckBox.setToolTipText("<HTML>Controls whether Review Mode will be automatically displayed at the end of a scan.<BR>Not available for Advanced 2D or 3D Deconvolution channels or when using file caching<BR>and remote drives.");
		
		add(m_SaveToNetworkCheckBox, BorderLayout.NORTH);
		add(m_ReviewModeDisplayBehaviorCheckBox, BorderLayout.CENTER);
		add(m_ReviewModeDisplayBehaviorLabel, BorderLayout.SOUTH);
	}

	public void init() {
		// refresh the network drive map
		m_NDM.retrieveNetworkDriveMap();
		updatePanel();
	}
	
	// implements DocumentListener
	public void insertUpdate        (DocumentEvent e)  { updatePanel(); }
    public void removeUpdate        (DocumentEvent e)  { updatePanel(); }
    public void changedUpdate       (DocumentEvent e)  { updatePanel(); }

	public void updatePanel() {
		m_SaveToNetworkCheckBox.checkForNetworkDrive();
		// The save checkbox is refreshed before this call because its handler may have just
		// changed the caching setting that the flags and label depend on.
		int uiState = _getUIState();
		// also implement enabled states
		boolean enabled = ((uiState & UI_STATE_AUTO_DR_CB_ENABLED) != 0);
		m_ReviewModeDisplayBehaviorCheckBox.setEnabled(enabled);
		// The selection is reset from the stored preference on every update, so a click that was
		// not written back through setAutoDisplayPreference is overwritten here.
		m_ReviewModeDisplayBehaviorCheckBox.setSelected(getAutoDisplayPreference());
		m_ReviewModeDisplayBehaviorLabel.checkForNetworkDrive();
	}
	
    public boolean isAutoDisplayChecked() {
    	return m_ReviewModeDisplayBehaviorCheckBox.isSelected();
    }

    public boolean isAutoDisplayMode() {
    	AcquisitionProtocol prot = ProtocolConfig.getCurrentProtocol();  
    	boolean usesDeconvolution = (prot != null) ? prot.usesDeconvolution() : false;
		// Auto display needs all three conditions; for example, a network destination with local
		// caching on returns false even when the preference is true.
		return !_isCachingFiles() && !usesDeconvolution && getAutoDisplayPreference();
	}

    //
    // abstract methods
    //
    public abstract boolean getAutoDisplayPreference();
    public abstract void setAutoDisplayPreference(boolean autoDisplay);

    protected abstract String _getDestinationFolder();
    protected abstract int _getUIState();
	
    //
    // protected methods
    //
	protected boolean _isCachingFiles() { 
		String destFolder = _getDestinationFolder();
		// A null destination counts as not caching.
		if(destFolder == null) return false;
		// caching applies only to network destinations with local caching configured
		return m_NDM.isNetworkDrive(destFolder) && m_AppInfo.shouldCacheFilesLocally(); 
	}
	
    //
    // internal classes
    //
	private class _SaveToNetworkCheckBox extends JCheckBox implements ActionListener {
		public _SaveToNetworkCheckBox() {
			super("Save direct to network storage");
			// Selected means write directly to network storage, the inverse of the caching
			// setting. The box starts disabled until checkForNetworkDrive applies the UI state.
			setSelected(!m_AppInfo.shouldCacheFilesLocally());
			setEnabled(false);
			addActionListener(this);
			setToolTipText(ToolTipHelper.autoBreakText("<HTML>Typically, for performance and robustness when using a mapped drive, INCell first saves acquired images to the local disk and then copys the images to the network storage. If your network storge is fast and reliable, check this box to write directly to the network storage without making a local copy.<BR><I>Hint: The default setting may be changed in the configuration file", 120));
		}
	
		public void actionPerformed(ActionEvent e) {
			// Stores the inverted selection as the caching override, then rebuilds the whole panel
			// because the auto-display checkbox and label depend on caching.
			m_AppInfo.overrideCacheFilesLocally(!this.isSelected());	
			updatePanel();
		}
		
		private void checkForNetworkDrive() {
			setEnabled((_getUIState() & UI_STATE_SAVE_DIRECT_CB_ENABLED) != 0);
			setSelected(!m_AppInfo.shouldCacheFilesLocally());
		}
	}

	private class _ReviewModeDisplayBehaviorLabel extends JLabel {
		public _ReviewModeDisplayBehaviorLabel() {
			super(" "); // label will be set inside checkForNetworkDrive
		}
		
		/**
		 * The text stays a single space unless the label flag is set; when both caching and
		 * deconvolution apply, the caching message wins because it is checked first.
		 */
		public void checkForNetworkDrive() {
			String text = " ";
			if((_getUIState() & UI_STATE_AUTO_DR_LABEL_ENABLED) != 0) {
				AcquisitionProtocol prot = ProtocolConfig.getCurrentProtocol();  
				boolean usesDeconvolution = (prot != null) ? prot.usesDeconvolution() : false;
				if(_isCachingFiles()) {
					text = "<HTML><I>&nbsp;&nbsp;&nbsp;Automatic Review Mode is not available when using cached files.";
				} else if(usesDeconvolution) {
					text = "<HTML><I>&nbsp;&nbsp;&nbsp;Automatic Review Mode is not available when using deconvolution.";
				}
			}

			// set the label text
			setText(text);
		}
	}
	
	/**
	 * Unlike the other inner classes this type is protected, so subclasses can name it through the
	 * m_ReviewModeDisplayBehaviorCheckBox field.
	 */
	protected class _ReviewModeDisplayBehaviorCheckBox extends JCheckBox {
		public _ReviewModeDisplayBehaviorCheckBox() {
			super("Display Review Mode at end of scan");
		}
	}
}
