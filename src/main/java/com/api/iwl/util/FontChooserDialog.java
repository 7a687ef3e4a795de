/*
 * A modeless font picker in which every control reports changes through one path: a family, size,
 * bold or italic change calls _fontChanged, which builds a Font from all four controls and
 * notifies LocalFontChooserEvents. update sets the controls in code and holds m_IsLoading up while
 * doing so, so the listener calls it causes send no event; the constructor uses it for the first
 * font. Closing only hides the dialog, so one instance can be shown again.
 */
package com.api.iwl.util;

import com.api.applications.boxer.events.LclFontChooserEvent;
import com.api.applications.boxer.events.LclFontChooserListener;
import com.api.applications.boxer.events.LocalEventNotifier;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A small dialog to choose a font family, size and style. Each choice the user makes is sent at
 * once to the listeners of LocalFontChooserEvents; loading a font with update sends nothing.
 */
public class FontChooserDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * Listeners registered here get one LclFontChooserEvent for each change the user makes.
	 */
	public final LocalEventNotifier<LclFontChooserEvent, LclFontChooserListener> LocalFontChooserEvents =
		new LocalEventNotifier<LclFontChooserEvent, LclFontChooserListener>(LclFontChooserListener.class);

	private final JComboBox<String> m_FamilyComboBox;
	private final JSpinner m_SizeSpinner;
	private final JCheckBox m_BoldCheckBox;
	private final JCheckBox m_ItalicCheckBox;
	/**
	 * Swing calls the controls' listeners inside the setters update uses, on the same thread, so
	 * the flag is still set when those listeners reach _fontChanged.
	 */
	private boolean m_IsLoading = false;

	/**
	 * @param parent a component in the window the dialog belongs to
	 * @param font the font shown first
	 */
	public FontChooserDialog(Component parent, Font font)
	{
		// getWindowAncestor gives null when parent is not inside a window, and the dialog then has
		// no owner.
		super(SwingUtilities.getWindowAncestor(parent), "Font", ModalityType.MODELESS);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		// Only the families installed on this machine are listed; setSelectedItem on this
		// non-editable combo box leaves the selection unchanged for a family that is not in the
		// list.
		String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		m_FamilyComboBox = new JComboBox<String>(families);
		// Starts at 12 and steps by 1 between 4 and 96.
		m_SizeSpinner = new JSpinner(new SpinnerNumberModel(12, 4, 96, 1));
		m_BoldCheckBox = new JCheckBox("Bold");
		m_ItalicCheckBox = new JCheckBox("Italic");

		// One listener serves the combo box and both check boxes; the spinner needs a
		// ChangeListener because JSpinner sends no action events.
		ActionListener actionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_fontChanged();
			}
		};
		m_FamilyComboBox.addActionListener(actionListener);
		m_BoldCheckBox.addActionListener(actionListener);
		m_ItalicCheckBox.addActionListener(actionListener);
		m_SizeSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				_fontChanged();
			}
		});

		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
		controls.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		controls.add(m_FamilyComboBox);
		controls.add(new JLabel("Size:"));
		controls.add(m_SizeSpinner);
		controls.add(m_BoldCheckBox);
		controls.add(m_ItalicCheckBox);

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(closeButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(controls, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		// With a null font the controls keep their defaults: the first listed family, size 12,
		// neither bold nor italic.
		if (font != null)
		{
			update(font.getFamily(), font.getSize(), font.getStyle());
		}
		// Sizes the dialog to its controls; the dialog is not shown until the caller makes it
		// visible.
		pack();
	}

	/**
	 * Shows the font in the controls without telling the listeners.
	 *
	 * @param style Font.PLAIN, or Font.BOLD and Font.ITALIC combined
	 */
	public void update(String family, int size, int style)
	{
		m_IsLoading = true;
		try
		{
			m_FamilyComboBox.setSelectedItem(family);
			m_SizeSpinner.setValue(size);
			// Each style bit is tested on its own, so Font.BOLD | Font.ITALIC, which is 3, checks
			// both boxes.
			m_BoldCheckBox.setSelected((style & Font.BOLD) != 0);
			m_ItalicCheckBox.setSelected((style & Font.ITALIC) != 0);
		}
		finally
		{
			// Clearing the flag in finally keeps later user changes reaching the listeners even
			// when a setter throws.
			m_IsLoading = false;
		}
	}

	/**
	 * The font the controls show.
	 */
	private Font _getSelectedFont()
	{
		// Bold and italic together give 1 | 2 = 3, the same value update accepts.
		int style = (m_BoldCheckBox.isSelected() ? Font.BOLD : 0) | (m_ItalicCheckBox.isSelected() ? Font.ITALIC : 0);
		// The size is read through Number, so the cast does not depend on which boxed type the
		// spinner model holds.
		return new Font((String) m_FamilyComboBox.getSelectedItem(), style, ((Number) m_SizeSpinner.getValue()).intValue());
	}

	private void _fontChanged()
	{
		// Each event carries the whole font, so a listener needs nothing from earlier events.
		if (!m_IsLoading)
		{
			LocalFontChooserEvents.notifyListeners(new LclFontChooserEvent(_getSelectedFont()));
		}
	}
}
