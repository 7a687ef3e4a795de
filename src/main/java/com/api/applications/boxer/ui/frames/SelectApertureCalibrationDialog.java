/*
 * Keeps a single modeless dialog in which the user picks an objective lens and a colour, then
 * hides it and passes both to the shared RefreshApertureCalibrationDialog. open() refills both
 * lists from the scanner every time before showing, while the dialog object itself is reused. The
 * lens is handed on as its magnification text and its id, and the colour as its name.
 */
package com.api.applications.boxer.ui.frames;

import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Hardware/Refresh aperture calibration: chooses the objective lens and the colour whose aperture
 * calibration is refreshed, then hands them to the calibration dialog.
 */
public class SelectApertureCalibrationDialog extends JDialog
{
	/**
	 * Created on the first getSharedInstance call and kept from then on; the mainFrame given to
	 * later calls is ignored.
	 */
	private static SelectApertureCalibrationDialog s_Instance = null;

	private final BoxerAppWindow m_MainFrame;
	private final JComboBox<ICLen> m_LensComboBox = new JComboBox<ICLen>();
	private final JComboBox<String> m_ColorComboBox = new JComboBox<String>();
	private final JButton m_NextButton = new JButton("Next >");

	/**
	 * Synchronized, so two threads calling at once cannot both build a dialog.
	 */
	public static synchronized SelectApertureCalibrationDialog getSharedInstance(BoxerAppWindow mainFrame)
	{
		if (s_Instance == null)
		{
			s_Instance = new SelectApertureCalibrationDialog(mainFrame);
		}
		return s_Instance;
	}

	private SelectApertureCalibrationDialog(BoxerAppWindow mainFrame)
	{
		super(mainFrame, "Aperture Calibration", false);
		m_MainFrame = mainFrame;
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		m_LensComboBox.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// A lens appears as its magnification and name, e.g. a 20.0 lens named "Plan" as
				// "20x (Plan)".
				Object text = (value instanceof ICLen) ? getMagString((ICLen) value) + " (" + ((ICLen) value).getName() + ")" : value;
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});

		JPanel choicePanel = new JPanel(new GridBagLayout());
		choicePanel.setBorder(GuiUtil.etchedBorder);
		choicePanel.add(new JLabel("Objective lens:", JLabel.RIGHT), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		choicePanel.add(m_LensComboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
		choicePanel.add(new JLabel("Colour:", JLabel.RIGHT), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		choicePanel.add(m_ColorComboBox, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

		m_NextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				_next();
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(m_NextButton);
		buttonPanel.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(choicePanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(mainFrame);
	}

	/**
	 * Lists the lenses of the instrument (the current one chosen) and the colours: RGB, which the
	 * calibration dialog maps to its default colour, and each excitation filter but Brightfield.
	 */
	public void open()
	{
		// Both lists are rebuilt on every open, so they follow the lenses and filters the scanner
		// reports now.
		m_LensComboBox.removeAllItems();
		for (ICLen lens : ICScanner.getSharedInstance().getICLenList().getLensList())
		{
			m_LensComboBox.addItem(lens);
		}
		ICLen current = m_MainFrame.getScanManager().getCurrentLens();
		if (current != null)
		{
			// Selected only if an equal lens is listed; otherwise the first lens added stays
			// selected.
			m_LensComboBox.setSelectedItem(current);
		}
		m_ColorComboBox.removeAllItems();
		// "RGB" always comes first, so the colour list is never empty.
		m_ColorComboBox.addItem("RGB");
		ICFilterWheel wheel = ICScanner.getSharedInstance().getFilterSet().getExFilterWheel();
		for (int i = 0; i < wheel.getNumberOfFilters(); i++)
		{
			String name = wheel.getFilterAt(i).getFilterName();
			// Brightfield is left out by exact, case-sensitive name.
			if (!"Brightfield".equals(name))
			{
				m_ColorComboBox.addItem(name);
			}
		}
		// With no lenses Next stays disabled; _next also returns on a null lens.
		m_NextButton.setEnabled(m_LensComboBox.getItemCount() > 0);
		setVisible(true);
	}

	/**
	 * The magnification as the calibration shows it, for example "20x" or "2.5x".
	 */
	static String getMagString(ICLen lens)
	{
		float mag = lens.getMagnification();
		// Whole magnifications drop the decimal: 20.0f gives "20x" and 2.5f gives "2.5x".
		return ((mag == Math.rint(mag)) ? String.valueOf((int) mag) : String.valueOf(mag)) + "x";
	}

	private void _next()
	{
		ICLen lens = (ICLen) m_LensComboBox.getSelectedItem();
		String color = (String) m_ColorComboBox.getSelectedItem();
		if (lens == null || color == null)
		{
			return;
		}
		// Hidden before the calibration dialog opens; reset, cacheSettings and open are called on
		// it in that order.
		setVisible(false);
		RefreshApertureCalibrationDialog dialog = (RefreshApertureCalibrationDialog) RefreshApertureCalibrationDialog.getSharedInstance(m_MainFrame);
		dialog.reset(getMagString(lens), lens.getId(), color);
		dialog.cacheSettings();
		dialog.open();
	}
}
