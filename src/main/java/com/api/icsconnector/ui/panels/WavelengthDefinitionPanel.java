/*
 * Provides a Swing editor for a single named channel definition: a name, an excitation filter, an
 * emission filter, and either polychroic mirror check boxes or a laser power spinner, depending on
 * the hardware reported by the running application. The filter and mirror choices come from the
 * shared defined-wavelength config and scanner at construction. update() loads a definition into
 * the controls. Name edits go through commitNameEdit() and renameUserDefinedWavelength(), and the
 * Save button builds the arguments for saveUserDefinedWavelength() on the shared config. A
 * listening flag stops listeners from reacting while update() fills the controls from code.
 */
package com.api.icsconnector.ui.panels;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DefinedWavelengthConfigInfo;
import com.api.applications.boxer.ui.components.userdefined.BoxerComboBox;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.data.SystemDefinedWavelength;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;
import com.api.ui.components.ComboBoxItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * Everything here runs on the Swing event thread; the panel holds no copy of the definition and
 * reads the current values straight from its controls when renaming or saving.
 */
public class WavelengthDefinitionPanel extends JPanel
{

	/** the Defined Wavelength Config Manager */
	private final DefinedWavelengthConfigInfo m_DefinedWavelengthConfigInfo;

	/**
	 * Each item wraps a filter name in a ComboBoxItem, and the code reads it back with
	 * getObject().toString(), so the item order matches the config's name array.
	 */
	private final BoxerComboBox m_ExFilterListComboBox;
	private final BoxerComboBox m_EmFilterListComboBox;
	/**
	 * Stays empty unless the application has a polychroic changer, so every loop over it does
	 * nothing on other systems.
	 */
	private ArrayList<PolychroicCheckBox> m_Quads = new ArrayList<PolychroicCheckBox>();

	private final JButton m_SaveButton;

	private final JTextField m_DefinitionNameTextField;

	/**
	 * Holds the text the name field had before the current edit began, or null when no edit is
	 * pending; commitNameEdit() always resets it to null.
	 */
	private String m_OldName = null;

	/**
	 * Set to false by update() while it fills the controls from code, so the excitation listener
	 * and the focus-lost rename don't react to those changes.
	 */
	boolean m_IsListening = true;

	// laser power spinner, only created for confocals
	private BoxerNumberSpinner m_LaserPowerSpinner = null;

	public WavelengthDefinitionPanel()
	{
		// get the config manager
		m_DefinedWavelengthConfigInfo = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo();

		// All three text-like controls use this fixed 160-pixel width as their minimum, maximum
		// and preferred size, so the grid columns line up.
		Dimension textSize = new Dimension(160, UIUtility.getDefaultWidgetHeight());

		// create a text box to show the defined wavelength's name
		m_DefinitionNameTextField = new JTextField();
		m_DefinitionNameTextField.setEditable(true);
		m_DefinitionNameTextField.setMinimumSize(textSize);
		m_DefinitionNameTextField.setMaximumSize(textSize);
		m_DefinitionNameTextField.setPreferredSize(textSize);
		m_DefinitionNameTextField.addKeyListener(new KeyListener()
		{
			@Override
			public void keyTyped(KeyEvent event)
			{
				// nothing to do
			}

			@Override
			public void keyPressed(KeyEvent event)
			{
				// Records the name only on the first key press of an edit; later key presses keep
				// the first value, so a rename compares against the name the edit started from.
				if (m_OldName == null)
				{
					m_OldName = m_DefinitionNameTextField.getText();
				}
			}

			@Override
			public void keyReleased(KeyEvent event)
			{
				// Enter commits the rename at once, while any other key re-enables the filter
				// combos and mirror boxes, which update() may have disabled.
				switch (event.getKeyCode())
				{
					case KeyEvent.VK_ENTER:
					{
						commitNameEdit();
						break;
					}
					default:
					{
						m_ExFilterListComboBox.setEnabled(true);
						m_EmFilterListComboBox.setEnabled(true);

						if (m_Quads.size() > 0)
						{
							for (JCheckBox box : m_Quads)
							{
								box.setEnabled(true);
							}
						}
						break;
					}
				}
			}
		});

		m_ExFilterListComboBox = new BoxerComboBox();
		// add the list of defined excitation filters to the Excitation Filter List
		String[] exFilterNameList = m_DefinedWavelengthConfigInfo.getExFilterNameList();
		for (int i = 0; i < exFilterNameList.length; i++)
		{
			m_ExFilterListComboBox.addItem(new ComboBoxItem(exFilterNameList[i], true));
		}
		m_ExFilterListComboBox.setEditable(false);
		m_ExFilterListComboBox.setMinimumSize(textSize);
		m_ExFilterListComboBox.setMaximumSize(textSize);
		m_ExFilterListComboBox.setPreferredSize(textSize);
		// Starts with no selection, so saving is blocked until the user picks a filter in both
		// combos.
		m_ExFilterListComboBox.setSelectedIndex(-1);

		m_EmFilterListComboBox = new BoxerComboBox();
		// add the list of defined emission filters to the Emission Filter List
		String[] emFilterNameList = m_DefinedWavelengthConfigInfo.getEmFilterNameList();
		for (int i = 0; i < emFilterNameList.length; i++)
		{
			m_EmFilterListComboBox.addItem(new ComboBoxItem(emFilterNameList[i], true));
		}
		m_EmFilterListComboBox.setEditable(false);
		m_EmFilterListComboBox.setMinimumSize(textSize);
		m_EmFilterListComboBox.setMaximumSize(textSize);
		m_EmFilterListComboBox.setPreferredSize(textSize);
		m_EmFilterListComboBox.setSelectedIndex(-1);

		// check quad changer
		if (BaseApplication.getInstance().hasPolychroicChanger())
		{
			// Builds one check box per mirror the scanner reports, in the scanner's list order,
			// which is also the grid order below.
			for (ICPolychroicMirror mirror : ICScanner.getSharedInstance()
					.getICPolychroicMirrorList()
					.getPolychroicMirrorList())
			{
				m_Quads.add(new PolychroicCheckBox(mirror.getName(), mirror.getDisplayedName()));
			}
		}

		m_SaveButton = new JButton("Save");
		m_SaveButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				saveUserDefinedWavelength();
			}
		});

		// laser power spinner for confocals
		BoxerSpinnerNumberModel model = new BoxerSpinnerNumberModel(100d, 1d, 100d,
			2d);

		// The spinner exists only on confocal systems, so m_LaserPowerSpinner stays null
		// otherwise; every later use checks for null first.
		if (BaseApplication.getInstance().isConfocal())
		{
			m_LaserPowerSpinner = new BoxerNumberSpinner(model);
			m_LaserPowerSpinner.enforceLimits(true);
			m_LaserPowerSpinner.setSmallIncrement(2d);

			// The "%" suffix would normally multiply by 100. A multiplier of 1 makes a value of 50
			// show as "50%" instead of "5000%", so the spinner value is already a percentage.
			DecimalFormat format = new DecimalFormat("0%");
			format.setMultiplier(1);

			NumberFormatter formatter = new NumberFormatter(format);
			formatter.setValueClass(Double.class);

			DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
			m_LaserPowerSpinner.setNumberFormatter(factory);
		}
		// border
		setBorder(GuiUtil.etchedBorder);

		// build UI
		setLayout(new BorderLayout());

		// Name UI
		JPanel nameView = new JPanel();
		nameView.setLayout(new GridBagLayout());
		nameView.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(
			16, 0, 16, 0)));
		add(nameView, BorderLayout.NORTH);

		// name
		int gridRow = 0;

		nameView.add(new JLabel("     Name : ", SwingConstants.RIGHT),
			new GridBagConstraints(0, gridRow, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

		// name textfield
		nameView.add(m_DefinitionNameTextField, new GridBagConstraints(1, gridRow, 1,
			1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
			new Insets(1, 1, 1, 1), 0, 0));

		// Detail UI
		JPanel definitionView = new JPanel();
		definitionView.setLayout(new GridBagLayout());
		definitionView.setBorder(new EtchedBorder());
		add(definitionView, BorderLayout.CENTER);

		// excitation
		gridRow = 0;
		definitionView.add(new JLabel("Excitation : ", SwingConstants.RIGHT),
			new GridBagConstraints(0, gridRow, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

		// excitation combo box
		definitionView.add(m_ExFilterListComboBox, new GridBagConstraints(1, gridRow,
			1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
			new Insets(1, 1, 1, 1), 0, 0));

		gridRow++;
		definitionView.add(new JLabel("      ", SwingConstants.RIGHT),
			new GridBagConstraints(0, gridRow, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

		gridRow++;
		definitionView.add(new JLabel("Emission : ", SwingConstants.RIGHT),
			new GridBagConstraints(0, gridRow, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

		definitionView.add(m_EmFilterListComboBox, new GridBagConstraints(1, gridRow,
			1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
			new Insets(1, 1, 1, 1), 0, 0));

		gridRow++;
		definitionView.add(new JLabel("      ", SwingConstants.RIGHT),
			new GridBagConstraints(0, gridRow, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

		// The polychroic and laser power layouts are exclusive: a confocal that also has a
		// polychroic changer gets the mirror boxes added to the layout but no laser power row,
		// even though the spinner is still created.
		if (BaseApplication.getInstance().hasPolychroicChanger())
		{
			JPanel quadsView = new JPanel();
			quadsView.setBorder(new TitledBorder("Polychroic(s)"));
			quadsView.setLayout(new GridBagLayout());

			// Fills two columns per row. For example, three mirrors land at (col 0,row 0), (1,0)
			// and (0,1).
			int row = 0, col = 0;
			for (JCheckBox box : m_Quads)
			{
				quadsView.add(box, new GridBagConstraints(col, row, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 20, 1,
						1), 0, 0));
				// two check boxes per row
				col++;
				if (col == 2)
				{
					col = 0;
					row++;
				}
			}

			gridRow++;
			definitionView.add(quadsView, new GridBagConstraints(0, gridRow, 2, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1,
					1, 1), 0, 0));
		}
		else if (BaseApplication.getInstance().isConfocal())
		{
			gridRow++;
			definitionView.add(new JLabel(" Laser Power: ", SwingConstants.RIGHT),
				new GridBagConstraints(0, gridRow, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

			definitionView.add(m_LaserPowerSpinner, new GridBagConstraints(1, gridRow, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(1, 1, 1, 1), 0, 0));

			gridRow++;
			definitionView.add(new JLabel("      ", SwingConstants.RIGHT),
				new GridBagConstraints(0, gridRow, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		}

		m_EmFilterListComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// nothing to do
			}
		});

		// Disables laser power when the chosen excitation filter is the one named "Brightfield",
		// and enables it for any other filter.
		m_ExFilterListComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (m_IsListening)
				{
					// Reads the selected item's wrapped object, so this assumes a selection exists
					// whenever the listener fires with m_IsListening true.
					boolean isBrightfield = ((ComboBoxItem) m_ExFilterListComboBox.getSelectedItem()).getObject()
							.toString()
							.equals("Brightfield");

					if (m_LaserPowerSpinner != null)
					{
						m_LaserPowerSpinner.setEnabled(!isBrightfield);
					}
				}
			}
		});

		if (m_LaserPowerSpinner != null)
		{
			((JSpinner.DefaultEditor) m_LaserPowerSpinner.getEditor()).getTextField()
					.addFocusListener(new FocusListener()
					{
						@Override
						public void focusLost(FocusEvent e)
						{
							// nothing to do
						}

						@Override
						public void focusGained(FocusEvent e)
						{
							// nothing to do
						}
					});
		}

		// the user has finished entering a new name
		m_DefinitionNameTextField.addFocusListener(new FocusListener()
		{
			// Leaving the name field commits the rename, which covers edits that never end with
			// Enter.
			@Override
			public void focusLost(FocusEvent e)
			{
				// While update() is running, a focus change caused by setEnabled(false) on the
				// field must not commit the text update() is writing.
				if (m_IsListening == true)
				{
					commitNameEdit();
				}
			}

			@Override
			public void focusGained(FocusEvent e)
			{
				// nothing to do
			}
		});

		JPanel buttonView = new JPanel();
		buttonView.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonView.setBorder(new EtchedBorder());
		buttonView.add(m_SaveButton);

		add(buttonView, BorderLayout.SOUTH);
	}

	// called when the user has entered a new name
	// the old name is stored in m_OldName
	public boolean commitNameEdit()
	{
		// On failure the field is reset to the pre-edit name. In both cases m_OldName is cleared
		// so the next key press starts a fresh edit.
		boolean didRename = false;

		didRename = renameUserDefinedWavelength(m_OldName);

		// if the rename succeeded
		if (didRename == true)
		{
			// clear the old name so a later focus change doesn't repeat the rename
			m_OldName = null;
		}
		else
		{
			// put back the old name
			m_DefinitionNameTextField.setText(m_OldName);
			m_OldName = null;
		}
		return didRename;
	}

	// renames the current defined wavelength
	public boolean renameUserDefinedWavelength(String oldName)
	{
		String newName = m_DefinitionNameTextField.getText()
				.trim();

		// Returns true without renaming when there is nothing to do: an empty new name, no
		// recorded old name, or an unchanged name. With no edit pending, commitNameEdit() sees
		// success and leaves the text as it is.
		if (newName != null && !newName.equals("") && oldName != null &&
				!oldName.isEmpty() && !newName.equals(oldName))
		{
			// The duplicate check runs before the '|' check, so a taken name that also contains
			// '|' only reports the duplicate.
			if (m_DefinedWavelengthConfigInfo.getDefinedWavelengthByName(newName) != null)
			{
				// can't use the same name
				JOptionPane.showMessageDialog(this, "The channel name '" + newName +
						"'  is already in use. \n" +
						"Please use a different name.",
					"Could not save the channel",
					JOptionPane.ERROR_MESSAGE);
				m_DefinitionNameTextField.requestFocus();
				return false;
			}
			else if (newName.contains("|"))
			{
				// can't use the '|' character
				JOptionPane.showMessageDialog(this, "The channel name '" + newName +
						"'  must not contain the '|' character. \n" +
						"Please use a different name.",
					"Could not save the channel",
					JOptionPane.ERROR_MESSAGE);
				m_DefinitionNameTextField.requestFocus();
				return false;
			}

			// The config performs the rename; the panel keeps no record of it beyond the text
			// already in the field.
			m_DefinedWavelengthConfigInfo.renameUserDefinedWavelength(oldName, newName);
		}
		return true;
	}

	public void saveUserDefinedWavelength()
	{
		String newName = m_DefinitionNameTextField.getText()
				.trim();
		// Saving silently does nothing until there is a non-empty name and both filters are
		// selected.
		if (newName != null && !newName.equals("") && m_ExFilterListComboBox.getSelectedItem() != null &&
				m_EmFilterListComboBox.getSelectedItem() != null)
		{
			String exFilterName = ((ComboBoxItem) m_ExFilterListComboBox.getSelectedItem()).getObject()
					.toString();
			String emFilterName = ((ComboBoxItem) m_EmFilterListComboBox.getSelectedItem()).getObject()
					.toString();

			if (newName.contains("|"))
			{
				// can't use the '|' character
				JOptionPane.showMessageDialog(this, "The channel name '" + newName +
						"'  must not contain the '|' character. \n" +
						"Please use a different name.",
					"Could not save the channel",
					JOptionPane.ERROR_MESSAGE);
				m_DefinitionNameTextField.requestFocus();
			}
			else
			{
				// check laser power
				int laserPct = -1;
				// Without a spinner, -1 is passed as the laser percentage; otherwise the value is
				// cut to an int, so 57.9 is saved as 57.
				if (m_LaserPowerSpinner != null)
				{
					laserPct = ((Number) m_LaserPowerSpinner.getValue()).intValue();
				}

				// polychroics
				ArrayList<String> polychroics = new ArrayList<String>();

				for (JCheckBox box : m_Quads)
				{
					if (box.isSelected())
					{
						polychroics.add(box.getName());
					}
				}

				// Joins the names of the checked boxes with commas, for example "A,B", and passes
				// null when none are checked.
				String quadsStr = null;
				if (polychroics.size() > 0)
				{
					quadsStr = StringUtils.join(polychroics.iterator(), ",");
				}

				// The only result the panel reacts to is the read-only system-name code; every
				// other return value ends the save with no message.
				switch (m_DefinedWavelengthConfigInfo.saveUserDefinedWavelength(newName,
					exFilterName,
					emFilterName,
					quadsStr,
					laserPct))
				{
					// the name belongs to a read-only system defined channel
					case DefinedWavelengthConfigInfo.RET_VAL_SYSTEM_NAME:
					{
						JOptionPane.showMessageDialog(this, "The channel name, '" +
								newName + "' is used by a system defined channel shortcut.\n" +
								"Please use a different name.",
							"Cannot save READ ONLY channel",
							JOptionPane.ERROR_MESSAGE);
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Deletes the definition named in the field unless it is a system-defined one, then resets the
	 * filter combos, the mirror boxes and the laser power. It leaves the name text as it was.
	 */
	private void _deleteUserDefinedWavelength()
	{
		// get the name
		String wave = m_DefinitionNameTextField.getText()
				.trim();

		if (wave != null && !wave.equals(""))
		{
			DefinedWavelengthBase currentWavelength = null;

			currentWavelength = m_DefinedWavelengthConfigInfo.getDefinedWavelengthByName(wave);

			if (currentWavelength != null)
			{
				// System-defined channels are read-only, so only user-defined ones reach the
				// delete call.
				if (currentWavelength instanceof SystemDefinedWavelength)
				{
					// can't delete a system defined Shortcut
					JOptionPane.showMessageDialog(this,
						"Cannot delete READ ONLY channel " +
								currentWavelength.getName(),
						"Deletion is not allowed",
						JOptionPane.ERROR_MESSAGE);
				}
				else
				{
					// delete the wavelength from the current config
					m_DefinedWavelengthConfigInfo.deleteUserDefinedWavelength(currentWavelength.getName());

					// clear the display
					m_ExFilterListComboBox.setSelectedIndex(-1);
					m_EmFilterListComboBox.setSelectedIndex(-1);

					// After a delete every mirror box is checked, while update() unchecks all
					// boxes for a definition with no polychroics.
					if (m_Quads.size() > 0)
					{
						for (JCheckBox box : m_Quads)
						{
							box.setSelected(true);
						}
					}

					if (m_LaserPowerSpinner != null)
					{
						m_LaserPowerSpinner.setValue(100);
					}
				}
			}
		}
	}

	// when a new defined wavelength is selected, the UI is updated to display the
	// new item
	public void update(DefinedWavelengthBase definedWavelength)
	{
		// Turned off before any control is changed; the finally block turns it back on even if a
		// getter on the definition throws.
		m_IsListening = false;
		try
		{
			// A null definition clears nothing; it only re-enables every control so a new channel
			// can be entered over the current values.
			if (definedWavelength != null)
			{
				m_DefinitionNameTextField.setText(definedWavelength.getName());
				// set the excitation filter combobox
				m_ExFilterListComboBox.setSelectedIndex(((DefaultComboBoxModel) m_ExFilterListComboBox.getModel()).getIndexOf(new ComboBoxItem(definedWavelength.getExFilterName(),
					true)));
				// set the emission filter combobox
				m_EmFilterListComboBox.setSelectedIndex(((DefaultComboBoxModel) m_EmFilterListComboBox.getModel()).getIndexOf(new ComboBoxItem(definedWavelength.getEmFilterName(),
					true)));

				// Each box is checked exactly when its getName() value appears in the definition's
				// polychroic list; an empty list unchecks them all.
				if (m_Quads.size() > 0)
				{
					List<String> polychroics = definedWavelength.getPolychroics();
					if (polychroics.size() > 0)
					{
						for (PolychroicCheckBox box : m_Quads)
						{
							box.setSelected(polychroics.contains(box.getName()));
						}
					}
					else
					{
						for (JCheckBox box : m_Quads)
						{
							box.setSelected(false);
						}
					}
				}

				if (m_LaserPowerSpinner != null)
				{
					m_LaserPowerSpinner.setValue(definedWavelength.getLaserPower_pct());
				}

				// enable the controls (only User defined shortcuts can be edited)
				if (definedWavelength instanceof SystemDefinedWavelength)
				{
					// System-defined channels are shown read-only, so every editable control,
					// including the name, is disabled.
					m_DefinitionNameTextField.setEnabled(false);
					m_ExFilterListComboBox.setEnabled(false);
					m_EmFilterListComboBox.setEnabled(false);

					for (JCheckBox box : m_Quads)
					{
						box.setEnabled(false);
					}

					if (m_LaserPowerSpinner != null)
					{
						m_LaserPowerSpinner.setEnabled(false);
					}
				}
				else
				{
					m_DefinitionNameTextField.setEnabled(true);
					m_ExFilterListComboBox.setEnabled(true);
					m_EmFilterListComboBox.setEnabled(true);

					for (JCheckBox box : m_Quads)
					{
						box.setEnabled(true);
					}

					// This test uses the item's own toString() rather than its wrapped object as
					// the listener does, and treats no selection as not brightfield, so the
					// spinner stays enabled.
					boolean isBrightfield = m_ExFilterListComboBox.getSelectedItem() != null &&
							m_ExFilterListComboBox.getSelectedItem()
							.toString()
							.equals("Brightfield");

					if (m_LaserPowerSpinner != null)
					{
						m_LaserPowerSpinner.setEnabled(!isBrightfield);
					}
				}
			}
			else
			{
				m_DefinitionNameTextField.setEnabled(true);
				m_ExFilterListComboBox.setEnabled(true);
				m_EmFilterListComboBox.setEnabled(true);

				for (JCheckBox box : m_Quads)
				{
					box.setEnabled(true);
				}

				if (m_LaserPowerSpinner != null)
				{
					m_LaserPowerSpinner.setEnabled(true);
				}
			}
		}
		finally
		{
			// Listening resumes only after all controls hold the new definition's values.
			m_IsListening = true;
		}
	}

	/**
	 * A check box whose getName() returns its own stored string; the save and update code match
	 * polychroics against that value.
	 */
	private class PolychroicCheckBox extends JCheckBox
	{
		private String m_Name;

		public PolychroicCheckBox(String name, String displayedName)
		{
			super(displayedName);

			// The value stored, and so returned by getName(), is the displayed name; the first
			// constructor argument is not kept.
			m_Name = displayedName;
		}

		@Override
		public String getName()
		{
			return m_Name;
		}
	}
}
