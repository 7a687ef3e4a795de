/*
 * Builds six spinner rows in order with _addRow in a GridBag layout, with a link-style button
 * below them. show picks which rows are visible from mode tests that rest on
 * ImageModeConfig.isMatchingAndValid. updateGuiInfoFromChannel fills the spinners from a
 * Wavelength, and retrieveChannelInfoFromGui writes them back. validate and validateAndCorrect
 * check the spinners against the channel's image mode. m_MaxSize is measured once with every row
 * visible, before the first call to show hides some rows.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The imaging parameters of a channel that depend on its image mode: the Z slices, step and start
 * index of a Z stack, the section thickness of 2D deconvolution, the depth of field factor of
 * advanced 2D deconvolution and the frames averaged. show(mode) leaves only the fields of that
 * mode. The "Z stack setup" link sends the property "EDITZSTACK" to the listeners.
 */
@SuppressWarnings("serial")
public class ImgParamsEditorPanel extends JPanel
{
	/**
	 * The value goes from false to true, so the property change fires on every click.
	 */
	public static final String EDIT_Z_STACK_PROPERTY = "EDITZSTACK";

	/**
	 * The spinner models set the bounds and steps of each field: for example, 1 to 1000 slices, a
	 * start index from -1000 to 1000, and 1 to 100 frames.
	 */
	private final JSpinner m_SlicesSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
	private final JSpinner m_StepSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1000.0, 0.1));
	private final JSpinner m_StartSpinner = new JSpinner(new SpinnerNumberModel(0, -1000, 1000, 1));
	private final JSpinner m_SectionSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1000.0, 0.1));
	private final JSpinner m_DofSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 100.0, 0.1));
	private final JSpinner m_FramesSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
	private final JButton m_EditZStackButton = new JButton("Z stack setup...");
	/**
	 * The rows in the order they were added; its size is the grid row that the next row or the
	 * button takes.
	 */
	private final List<JComponent[]> m_Rows = new ArrayList<JComponent[]>();
	private final JComponent[] m_SlicesRow, m_StepRow, m_StartRow, m_SectionRow, m_DofRow, m_FramesRow;
	private Dimension m_MaxSize;

	public ImgParamsEditorPanel()
	{
		this(false);
	}

	/**
	 * @param compact short labels, for a drop-down
	 */
	public ImgParamsEditorPanel(boolean compact)
	{
		setLayout(new GridBagLayout());
		m_SlicesRow = _addRow(compact ? "Slices:" : "Number of Z slices:", m_SlicesSpinner);
		m_StepRow = _addRow(compact ? "Step (um):" : "Z step (um):", m_StepSpinner);
		m_StartRow = _addRow(compact ? "Start:" : "Z start index:", m_StartSpinner);
		m_SectionRow = _addRow(compact ? "Section (um):" : "Section thickness (um):", m_SectionSpinner);
		m_DofRow = _addRow(compact ? "DOF factor:" : "Depth of field factor:", m_DofSpinner);
		m_FramesRow = _addRow(compact ? "Averaging:" : "Frames to average:", m_FramesSpinner);
		m_EditZStackButton.setBorderPainted(false);
		m_EditZStackButton.setContentAreaFilled(false);
		m_EditZStackButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				firePropertyChange(EDIT_Z_STACK_PROPERTY, false, true);
			}
		});
		// The button takes the grid row after the last spinner row and spans both columns.
		add(m_EditZStackButton, new GridBagConstraints(0, m_Rows.size(), 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(2, 2, 2, 2), 0, 0));
		// This is measured before show hides rows, so getMaxSize reports the size with every field
		// shown.
		m_MaxSize = getPreferredSize();
		// The panel opens showing the fields of the 2D mode.
		show(ImageModeConfig.IMAGE_TYPE_2D_STR);
	}

	private JComponent[] _addRow(String label, JSpinner spinner)
	{
		int row = m_Rows.size();
		JLabel l = new JLabel(label);
		add(l, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		// The weight of 1 gives the spinner column the extra width, and the internal padding of 30
		// widens each spinner.
		add(spinner, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 30, 0));
		JComponent[] components = { l, spinner };
		m_Rows.add(components);
		return components;
	}

	/** The size with every field shown. */
	public Dimension getMaxSize()
	{
		return m_MaxSize;
	}

	private static boolean _is(String mode, Integer type)
	{
		return ImageModeConfig.isMatchingAndValid(mode, type);
	}

	private static boolean _isZStack(String mode)
	{
		return _is(mode, ImageModeConfig.IMAGE_TYPE_3D) || _is(mode, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);
	}

	private static boolean _isProjection(String mode)
	{
		return _is(mode, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D) || _is(mode, ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY);
	}

	private static boolean _isSectioned(String mode)
	{
		return _is(mode, ImageModeConfig.IMAGE_TYPE_2D_PSF_DECON) || _is(mode, ImageModeConfig.IMAGE_TYPE_2D_REFL_DECON);
	}

	private static void _setRowVisible(JComponent[] row, boolean visible)
	{
		for (JComponent c : row)
			c.setVisible(visible);
	}

	/** Shows the fields of the image mode: a Z stack, a projection or a single plane. */
	public void show(String imageModeName)
	{
		boolean zStack = _isZStack(imageModeName);
		// Projections share the slice count and step with Z stacks, but not the start index or the
		// Z stack button.
		boolean slices = zStack || _isProjection(imageModeName);
		_setRowVisible(m_SlicesRow, slices);
		_setRowVisible(m_StepRow, slices);
		_setRowVisible(m_StartRow, zStack);
		_setRowVisible(m_SectionRow, _isSectioned(imageModeName));
		_setRowVisible(m_DofRow, _is(imageModeName, ImageModeConfig.IMAGE_TYPE_ADV_2DD));
		// Every mode except no image shows the frames to average.
		_setRowVisible(m_FramesRow, !_is(imageModeName, ImageModeConfig.IMAGE_TYPE_NO_IMAGE));
		m_EditZStackButton.setVisible(zStack);
		// The GridBag layout has to run again so that hidden rows collapse.
		revalidate();
		repaint();
	}

	public void updateGuiInfoFromChannel(Wavelength channel)
	{
		// Only the lower ends are raised to the spinner minimums, so a stored slice count of 0
		// shows as 1; the start index is taken as it is.
		m_SlicesSpinner.setValue(Integer.valueOf(Math.max(1, channel.getNumZ_steps())));
		m_StepSpinner.setValue(Double.valueOf(Math.max(0.0, channel.getZ_step_um())));
		m_StartSpinner.setValue(Integer.valueOf(channel.getZ_start_index()));
		m_SectionSpinner.setValue(Double.valueOf(Math.max(0.0, channel.getZ_section_um())));
		m_DofSpinner.setValue(Double.valueOf(Math.max(0.0, channel.getDOF_Factor())));
		m_FramesSpinner.setValue(Integer.valueOf(Math.max(1, channel.getFramesToAvg())));
	}

	public void retrieveChannelInfoFromGui(Wavelength channel)
	{
		// The values are read as Number because the spinner models hold Integer or Double values.
		channel.setNumZ_steps(((Number) m_SlicesSpinner.getValue()).intValue());
		channel.setZ_step_um(((Number) m_StepSpinner.getValue()).doubleValue());
		channel.setZ_start_index(((Number) m_StartSpinner.getValue()).intValue());
		channel.setZ_section(((Number) m_SectionSpinner.getValue()).doubleValue());
		channel.setDOF_Factor(((Number) m_DofSpinner.getValue()).doubleValue());
		channel.setFramesToAvg(((Number) m_FramesSpinner.getValue()).intValue());
	}

	/**
	 * The faults of the values shown for the channel's image mode, one message each; empty when
	 * they are valid. A Z stack of several slices needs a positive step and a start index that
	 * keeps the focus plane (index 0) in the stack.
	 */
	public List<String> validate(Wavelength channel)
	{
		List<String> messages = new ArrayList<String>();
		String mode = channel.getImageModeName();
		int slices = ((Number) m_SlicesSpinner.getValue()).intValue();
		double step = ((Number) m_StepSpinner.getValue()).doubleValue();
		int start = ((Number) m_StartSpinner.getValue()).intValue();
		if (_isZStack(mode) || _isProjection(mode))
		{
			// A single slice may have a step of 0.
			if (slices > 1 && step <= 0)
				messages.add("The Z step must be greater than 0 for more than one slice.");
		}
		// For example, 5 slices allow start indexes from -4 to 0: a start of -5 ends at -1 and a
		// start of 1 begins above 0, so both fail.
		if (_isZStack(mode) && (start > 0 || start + slices - 1 < 0))
			messages.add("The Z start index must be between " + (1 - slices) + " and 0, so that the stack holds the focus plane.");
		if (_isSectioned(mode) && ((Number) m_SectionSpinner.getValue()).doubleValue() <= 0)
			messages.add("The section thickness must be greater than 0.");
		if (_is(mode, ImageModeConfig.IMAGE_TYPE_ADV_2DD) && ((Number) m_DofSpinner.getValue()).doubleValue() <= 0)
			messages.add("The depth of field factor must be greater than 0.");
		return messages;
	}

	/**
	 * Brings invalid values shown back into range: a positive step for several slices, and a start
	 * index that centres the stack on the focus plane when it left it out.
	 */
	public void validateAndCorrect(Wavelength channel)
	{
		String mode = channel.getImageModeName();
		int slices = ((Number) m_SlicesSpinner.getValue()).intValue();
		// Only the step shown in the spinner is checked here, and the same limits as in validate
		// apply.
		if ((_isZStack(mode) || _isProjection(mode)) && slices > 1 && ((Number) m_StepSpinner.getValue()).doubleValue() <= 0)
			m_StepSpinner.setValue(Double.valueOf(1.0));
		int start = ((Number) m_StartSpinner.getValue()).intValue();
		if (_isZStack(mode) && (start > 0 || start + slices - 1 < 0))
			m_StartSpinner.setValue(Integer.valueOf(-slices / 2));
		// A thickness or factor of 0 or less is reset to 1.0.
		if (_isSectioned(mode) && ((Number) m_SectionSpinner.getValue()).doubleValue() <= 0)
			m_SectionSpinner.setValue(Double.valueOf(1.0));
		if (_is(mode, ImageModeConfig.IMAGE_TYPE_ADV_2DD) && ((Number) m_DofSpinner.getValue()).doubleValue() <= 0)
			m_DofSpinner.setValue(Double.valueOf(1.0));
	}
}
