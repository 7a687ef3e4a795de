/*
 * Lays out the performance controls in a two-column grid, in one shared dialog created on first
 * use. The controls are built with false or with no argument, not with the passive true form that
 * PerformanceRecommendationPanel uses. The dialog keeps no reference to them and holds no setting
 * of its own.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.ui.components.userdefined.AcquisitionThumbnailComboBox;
import com.api.applications.boxer.ui.components.userdefined.DataReviewThumbnailComboBox;
import com.api.applications.boxer.ui.components.userdefined.DebugLevelComboBox;
import com.api.applications.boxer.ui.components.userdefined.PerformanceTuningCheckBox;
import com.api.applications.boxer.ui.components.userdefined.RefreshRateSpinner;
import com.api.applications.boxer.ui.components.userdefined.XDCEUpdateIntervalSpinner;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.iwl.util.GuiUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Application/Performance Manager: the software settings that affect acquisition performance.
 * Each control changes its setting as soon as it is used, and follows changes made elsewhere
 * (for example by the Run dialog's recommendations).
 */
public class PerformanceManagerDialog extends HidingDialog
{
	private static PerformanceManagerDialog s_Instance = null;

	/**
	 * Created on the first call, owned by the main window when it exists.
	 */
	public static synchronized PerformanceManagerDialog getSharedInstance()
	{
		if (s_Instance == null)
		{
			s_Instance = new PerformanceManagerDialog(BoxerAppWindow.isReady() ? BoxerAppWindow.getSharedInstance() : null);
		}
		return s_Instance;
	}

	private PerformanceManagerDialog(BoxerAppWindow mainFrame)
	{
		super(mainFrame, "Performance Manager");

		JPanel settingsPanel = new JPanel(new GridBagLayout());
		settingsPanel.setBorder(GuiUtil.etchedBorder);
		// row counts grid rows: each _addRow fills one and returns the next index, so the five
		// labelled controls take rows 0 to 4.
		int row = 0;
		row = _addRow(settingsPanel, row, "Acquisition Thumbnails:", new AcquisitionThumbnailComboBox(false));
		row = _addRow(settingsPanel, row, "Review Thumbnails:", new DataReviewThumbnailComboBox(false));
		row = _addRow(settingsPanel, row, "Display Refresh Rate:", new RefreshRateSpinner());
		row = _addRow(settingsPanel, row, "XDCE Update Interval (s):", new XDCEUpdateIntervalSpinner());
		row = _addRow(settingsPanel, row, "Log Level:", new DebugLevelComboBox());
		// The unlabelled check box goes in column 1 at row 5, under the other controls.
		settingsPanel.add(new PerformanceTuningCheckBox(), new GridBagConstraints(1, row, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		layOut(settingsPanel, null);
		pack();
	}

	/**
	 * The label goes in column 0, anchored east, with no stretch. The control goes in column 1
	 * with weightx 1.0 and HORIZONTAL fill, so only the control column grows when the dialog
	 * widens.
	 */
	private static int _addRow(JPanel panel, int row, String label, JComponent control)
	{
		JLabel jLabel = new JLabel(label, JLabel.RIGHT);
		// Copies the control's tooltip once, so hovering over the label shows the same help; a
		// tooltip set on the control later is not followed.
		jLabel.setToolTipText(control.getToolTipText());
		panel.add(jLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		panel.add(control, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		// Returning row + 1 lets the constructor chain calls down the grid.
		return row + 1;
	}
}
