/*
 * Holds the exposure and binning that a preview scan uses, and shows the pixel size they give.
 * getPreviewExposureTime and getPreviewBinning read the two controls. updateExposure swaps the
 * spinner's value per excitation filter: it saves the old value into a map before loading the new
 * one. refresh recomputes the pixel-size label from the shared scan manager's lens and the shared
 * scanner's camera; it runs at construction and after every binning change. The parent passed to
 * the constructor is not kept.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The settings of a preview scan, shown in the drop-down of the plate viewer's tool bar: the
 * exposure time and the binning, and the pixel size of the preview that they give with the
 * current objective.
 */
@SuppressWarnings("serial")
public class PreviewParameterSetupPanel extends JPanel
{
	/**
	 * The binning choices offered; the constructor preselects 4.
	 */
	private static final Integer[] BINNINGS = { 1, 2, 4, 8 };

	/**
	 * Exposure in seconds, from 0.001 to 10 in steps of 0.005, starting at 0.01;
	 * getPreviewExposureTime narrows it to float.
	 */
	private final JSpinner m_ExposureSpinner = new JSpinner(new SpinnerNumberModel(0.01, 0.001, 10.0, 0.005));
	private final JComboBox<Integer> m_BinningComboBox = new JComboBox<Integer>(BINNINGS);
	private final JLabel m_PixelSizeLabel = new JLabel(" ");
	/** The preview exposure chosen for each excitation filter. */
	private final Map<String, Object> m_ExposureByFilter = new HashMap<String, Object>();
	/**
	 * Null until the first updateExposure call, so that first call stores nothing in the map.
	 */
	private String m_CurrentFilter = null;

	public PreviewParameterSetupPanel(IPlateViewerUI parent)
	{
		setLayout(new GridBagLayout());
		add(new JLabel("Exposure (s):"), _gbc(0, 0));
		add(m_ExposureSpinner, _gbc(1, 0));
		add(new JLabel("Binning:"), _gbc(0, 1));
		add(m_BinningComboBox, _gbc(1, 1));
		add(m_PixelSizeLabel, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
		// This selection is made before the listener is added, so it does not trigger refresh; the
		// explicit refresh call after the listener covers it.
		m_BinningComboBox.setSelectedItem(4);
		m_BinningComboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				refresh();
			}
		});
		refresh();
	}

	private static GridBagConstraints _gbc(int x, int y)
	{
		// weightx equals the column index, so the label column keeps its width and the control
		// column takes all extra space.
		return new GridBagConstraints(x, y, 1, 1, x, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0);
	}

	public float getPreviewExposureTime()
	{
		return ((Number) m_ExposureSpinner.getValue()).floatValue();
	}

	/**
	 * Each excitation filter keeps its own preview exposure: the exposure shown is kept for the
	 * filter used so far, and the one kept for the new filter, if any, is shown.
	 */
	public void updateExposure(String exFilterName)
	{
		// Saving the shown value before switching means that returning to a filter restores what
		// was last shown for it; a filter not seen before keeps the value currently shown.
		if (m_CurrentFilter != null)
			m_ExposureByFilter.put(m_CurrentFilter, m_ExposureSpinner.getValue());
		m_CurrentFilter = exFilterName;
		Object exposure = m_ExposureByFilter.get(exFilterName);
		if (exposure != null)
			m_ExposureSpinner.setValue(exposure);
	}

	public int getPreviewBinning()
	{
		// The model holds only Integers from BINNINGS, and one is selected in the constructor, so
		// the cast and unboxing always find a value.
		return (Integer) m_BinningComboBox.getSelectedItem();
	}

	/**
	 * Shows the preview's pixel size for the current objective (camera pixel times binning over
	 * magnification), after the objective or binning changed.
	 */
	public void refresh()
	{
		ICLen lens = ScanManager.getSharedInstance().getCurrentLens();
		ICScanner scanner = ICScanner.getSharedInstance();
		// Any missing lens, scanner or camera, or a zero or negative magnification, shows unknown
		// instead of reaching the division.
		if (lens == null || scanner == null || scanner.getCamera() == null || lens.getMagnification() <= 0)
		{
			m_PixelSizeLabel.setText("Preview pixel size: unknown");
			return;
		}
		// Example: a 6.45 um camera pixel with binning 4 under a 20x objective gives 6.45 * 4 / 20
		// = 1.29 um, shown as 1.29.
		double pixelSize = scanner.getCamera().getCCDPixelSizeX_um() * getPreviewBinning() / lens.getMagnification();
		m_PixelSizeLabel.setText(String.format("Preview pixel size: %.2f um", pixelSize));
	}
}
