/*
 * Collects a run's folder naming choices in a grid: the plate ID text, the prepend check box,
 * three radio buttons in one group for the folder style, and an optional review scan folder row.
 * The getters read the controls directly and trim text, and getFolderStyle maps the selected
 * button to a ProtocolConfigConstants style. The review scan row stays hidden until
 * setReviewScanProtocol is called with true on a panel built to allow it.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * How the folder of a new image stack is named: the annotation (plate ID) entered, whether it is
 * also put before the name of each image file, and the folder style: a new folder named by date
 * and time, a new uniquely numbered folder, or the one scratch folder that each run overwrites.
 * With review scans the panel also takes the folder the review scan images go to.
 */
@SuppressWarnings("serial")
public class DataNamingFolderPanel extends JPanel
{
	private final JTextField m_AnnotationField = new JTextField(20);
	private final JCheckBox m_PrependCheckBox = new JCheckBox("Prepend plate ID to the image file names");
	private final JRadioButton m_DateTimeRadioButton = new JRadioButton("New folder named by date and time");
	private final JRadioButton m_UniqueRadioButton = new JRadioButton("New folder with a unique number");
	private final JRadioButton m_ScratchRadioButton = new JRadioButton("Scratch folder (overwritten by each run)");
	private final JLabel m_ReviewScanLabel = new JLabel("Review scan folder:");
	private final JTextField m_ReviewScanField = new JTextField("ReviewScan", 20);
	private final boolean m_AllowsReviewScan;

	/**
	 * @param allowsReviewScan whether the review scan folder can be shown (see setReviewScanProtocol)
	 */
	public DataNamingFolderPanel(boolean allowsReviewScan)
	{
		m_AllowsReviewScan = allowsReviewScan;
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder("Data Naming"));
		// In one group, so exactly one style is selected; date and time is selected from the
		// start.
		ButtonGroup styles = new ButtonGroup();
		styles.add(m_DateTimeRadioButton);
		styles.add(m_UniqueRadioButton);
		styles.add(m_ScratchRadioButton);
		m_DateTimeRadioButton.setSelected(true);
		m_PrependCheckBox.setSelected(true);

		int row = 0;
		_add(new JLabel("Plate ID:"), 0, row, 1);
		_add(m_AnnotationField, 1, row++, 1);
		_add(m_PrependCheckBox, 0, row++, 2);
		_add(m_DateTimeRadioButton, 0, row++, 2);
		_add(m_UniqueRadioButton, 0, row++, 2);
		_add(m_ScratchRadioButton, 0, row++, 2);
		_add(m_ReviewScanLabel, 0, row, 1);
		_add(m_ReviewScanField, 1, row++, 1);
		// Starts hidden; the constructor's flag alone never shows the row.
		setReviewScanProtocol(false);
	}

	private void _add(JComponent c, int x, int y, int width)
	{
		// weightx equals x, so column 1 takes all extra width and its fields stretch, while column
		// 0 keeps labels at their own size. For example, the annotation field at x 1 grows with
		// the panel.
		add(c, new GridBagConstraints(x, y, width, 1, x, 0, GridBagConstraints.WEST, x == 1 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE,
				new Insets(2, 4, 2, 4), 0, 0));
	}

	public String getAnnotation()
	{
		return m_AnnotationField.getText().trim();
	}

	public void setAnnotation(String annotation)
	{
		m_AnnotationField.setText(annotation != null ? annotation : "");
	}

	public void clearAnnotation()
	{
		m_AnnotationField.setText("");
	}

	public void giveAnnotationFocus()
	{
		m_AnnotationField.requestFocusInWindow();
		// Everything is selected so that typing replaces the previous ID.
		m_AnnotationField.selectAll();
	}

	public boolean isPrependPlateID()
	{
		return m_PrependCheckBox.isSelected();
	}

	/** The folder style: DATETIME, UNIQUE or SCRATCH. */
	public String getFolderStyle()
	{
		// Checked in this order. Because the date and time button is selected at construction and
		// the group keeps one on, falling through means date and time.
		if (m_ScratchRadioButton.isSelected())
			return ProtocolConfigConstants.FOLDER_STYLE_SCRATCH;
		if (m_UniqueRadioButton.isSelected())
			return ProtocolConfigConstants.FOLDER_STYLE_UNIQUE;
		return ProtocolConfigConstants.FOLDER_STYLE_DATETIME;
	}

	/** Shows the review scan folder when the protocol has a review scan and the panel allows it. */
	public void setReviewScanProtocol(boolean hasReviewScan)
	{
		boolean show = m_AllowsReviewScan && hasReviewScan;
		m_ReviewScanLabel.setVisible(show);
		m_ReviewScanField.setVisible(show);
		// Revalidated so that the grid lays out again with or without the review row.
		revalidate();
	}

	/** The folder for review scan images; empty when no review scan is shown. */
	public String getReviewScanFolder()
	{
		// Visibility decides: a hidden field gives an empty string even when it holds text.
		// isVisible is the component's own flag, so this also holds before the panel is shown.
		return m_ReviewScanField.isVisible() ? m_ReviewScanField.getText().trim() : "";
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Every child is set too, since the panel's own flag does not reach them. The review row
		// is enabled along with the rest while its visibility is left unchanged.
		for (Component c : getComponents())
			c.setEnabled(enabled);
	}
}
