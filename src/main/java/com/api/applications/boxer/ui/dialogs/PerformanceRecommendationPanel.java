/*
 * Works out the performance settings recommended for one protocol without applying them. configure
 * first copies every current setting into passive controls. Only for a burst-mode time series does
 * it then override each setting not yet at its burst value, and it reports whether anything
 * changed. applyPerformanceOptions later writes whatever the controls hold, including edits made
 * by the user, to PerformanceManager, Debug and PerfUtil. The two calls share state only through
 * the controls.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.ui.components.userdefined.AcquisitionThumbnailComboBox;
import com.api.applications.boxer.ui.components.userdefined.DataReviewThumbnailComboBox;
import com.api.applications.boxer.ui.components.userdefined.DebugLevelComboBox;
import com.api.applications.boxer.ui.components.userdefined.PerformanceTuningCheckBox;
import com.api.applications.boxer.ui.components.userdefined.RefreshRateSpinner;
import com.api.framework.util.Debug;
import com.api.iwl.util.PerfUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Part of the Run dialog: the performance settings recommended for the protocol about to run,
 * shown only when the protocol calls for settings other than the current ones. The controls here
 * change nothing by themselves; the Run button applies them through applyPerformanceOptions.
 * <p>
 * A burst-mode time series acquires as fast as the instrument can, so for it the thumbnails are
 * turned off (during acquisition and for Review), the display is refreshed every 10th image, and
 * logging is kept out of the way (no verbose level, no performance diagnostics).
 */
public class PerformanceRecommendationPanel extends JPanel
{
	/**
	 * In images: with 10, the display is redrawn for every 10th image.
	 */
	static final int BURST_MODE_REFRESH_RATE = 10;

	private final AcquisitionThumbnailComboBox m_AcquisitionThumbnails;
	private final DataReviewThumbnailComboBox m_DataReviewThumbnails;
	private final RefreshRateSpinner m_RefreshRate;
	private final DebugLevelComboBox m_DebugLevel;
	private final PerformanceTuningCheckBox m_PerformanceDiagnostics;

	public PerformanceRecommendationPanel()
	{
		// The passive forms of the controls: they follow setting changes made elsewhere but do not
		// change the settings themselves.
		m_AcquisitionThumbnails = new AcquisitionThumbnailComboBox(true);
		m_DataReviewThumbnails = new DataReviewThumbnailComboBox(true);
		m_RefreshRate = new RefreshRateSpinner(true);
		m_DebugLevel = new DebugLevelComboBox(true);
		m_PerformanceDiagnostics = new PerformanceTuningCheckBox(true);

		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Recommended Performance Settings"),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		setLayout(new GridBagLayout());
		int row = 0;
		row = _addRow(row, "Acquisition Thumbnails:", m_AcquisitionThumbnails);
		row = _addRow(row, "Review Thumbnails:", m_DataReviewThumbnails);
		row = _addRow(row, "Display Refresh Rate:", m_RefreshRate);
		row = _addRow(row, "Log Level:", m_DebugLevel);
		add(m_PerformanceDiagnostics, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
	}

	/**
	 * Returns the next free row index so consecutive calls stack label-and-control pairs down the
	 * grid.
	 */
	private int _addRow(int row, String label, JComponent control)
	{
		add(new JLabel(label, JLabel.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
		add(control, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		return row + 1;
	}

	/**
	 * Sets the controls to the settings recommended for the protocol and returns whether any of
	 * them differs from the current setting, that is whether the panel has anything to offer.
	 */
	public boolean configure(AcquisitionProtocol protocol)
	{
		PerformanceManager manager = PerformanceManager.getSharedInstance();
		// The controls start from the current settings.
		m_AcquisitionThumbnails.setSelectedValue(manager.getAcquisitionThumbnailResolution());
		m_DataReviewThumbnails.setSelectedValue(manager.getDataReviewThumbnailResolution());
		m_DebugLevel.setDebugLevel(Debug.getDebugMode());
		m_PerformanceDiagnostics.setSelected(PerfUtil.arePerfMarksOn());
		m_RefreshRate.setValue(manager.getRefreshRate());

		// A protocol that is not burst returns false with the controls at the current settings, so
		// applying them then would write back the same values.
		if (!isBurstMode(protocol))
		{
			return false;
		}

		// Set by any override, so a burst protocol whose settings are already thumbnails off, INFO
		// or lower, marks off and rate 10 returns false.
		boolean differs = false;
		// Decided by the manager's isGenerate flags, not by comparing the resolution with
		// THUMBNAILS_OFF.
		if (manager.isGenerateAcquisitionThumbnails())
		{
			m_AcquisitionThumbnails.setSelectedValue(PerformanceManager.THUMBNAILS_OFF);
			differs = true;
		}
		if (manager.isGenerateDataReviewThumbnails())
		{
			m_DataReviewThumbnails.setSelectedValue(PerformanceManager.THUMBNAILS_OFF);
			differs = true;
		}
		// Only levels above MODE_INFO are lowered; a level at or below INFO is kept.
		if (Debug.getDebugMode() > Debug.MODE_INFO)
		{
			m_DebugLevel.setDebugLevel(Debug.MODE_INFO);
			differs = true;
		}
		if (PerfUtil.arePerfMarksOn())
		{
			m_PerformanceDiagnostics.setSelected(false);
			differs = true;
		}
		// Any other rate, lower or higher, is replaced, e.g. a rate of 1 becomes 10.
		if (manager.getRefreshRate() != BURST_MODE_REFRESH_RATE)
		{
			m_RefreshRate.setValue(BURST_MODE_REFRESH_RATE);
			differs = true;
		}
		return differs;
	}

	/**
	 * Makes the settings shown the current ones.
	 */
	public void applyPerformanceOptions()
	{
		PerformanceManager manager = PerformanceManager.getSharedInstance();
		// The thumbnail, refresh and logging settings each take effect here, not in configure.
		manager.setAcquisitionThumbnailResolution(m_AcquisitionThumbnails.getSelectedValue());
		manager.setDataReviewThumbnailResolution(m_DataReviewThumbnails.getSelectedValue());
		manager.setRefreshRate((Integer) m_RefreshRate.getValue());
		// The log level and performance marks are global settings held by Debug and PerfUtil, not
		// by PerformanceManager.
		Debug.setDebugMode(m_DebugLevel.getDebugLevel());
		PerfUtil.setPerfMarksOn(m_PerformanceDiagnostics.isSelected());
	}

	/**
	 * True for a protocol with an enabled time schedule in burst mode.
	 */
	static boolean isBurstMode(AcquisitionProtocol protocol)
	{
		// A null protocol, or one without a plate map, counts as not burst, so configure leaves
		// the current settings and returns false.
		if ((protocol == null) || (protocol.getPlateMap() == null))
		{
			return false;
		}
		TimeSchedule timeSchedule = protocol.getPlateMap().getTimeSchedule();
		return (timeSchedule != null) && timeSchedule.isEnabled() && timeSchedule.isBurstMode();
	}
}
