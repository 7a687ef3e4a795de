/*
 * Drives DataNamingFolderPanel through its own components and reads the outcome back through its
 * getters. _select picks radio buttons by the start of their text, and text fields and check boxes
 * are set directly. The boolean constructor argument decides whether a review scan folder can be
 * given at all.
 */
package com.api.applications.boxer.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The folder of a new image stack is named as the panel says: the chosen folder style, and the
 * review scan folder only when a review scan is shown.
 */
public class DataNamingFolderPanelTest
{
	/**
	 * Looks only at the panel's direct children and selects every radio button whose text starts
	 * with the prefix.
	 */
	private static void _select(Container root, String textStart)
	{
		for (Component c : root.getComponents())
			if (c instanceof JRadioButton && ((JRadioButton) c).getText().startsWith(textStart))
				((JRadioButton) c).setSelected(true);
	}

	@Test
	public void theFolderStyleFollowsTheChoice()
	{
		DataNamingFolderPanel panel = new DataNamingFolderPanel(true);
		// DATETIME is the style before any choice is made.
		assertEquals("DATETIME", panel.getFolderStyle());
		_select(panel, "Scratch");
		assertEquals("SCRATCH", panel.getFolderStyle());
		// The prefix is long enough to pick out the one button meant.
		_select(panel, "New folder with a unique");
		assertEquals("UNIQUE", panel.getFolderStyle());
	}

	/**
	 * The plate ID always names the folder; the check box decides whether it also starts each
	 * image file name (TiffNamer prepends it where the run source says so), and says that.
	 */
	@Test
	public void thePrependCheckBoxNamesTheImageFilesItPrependsThePlateIDTo()
	{
		DataNamingFolderPanel panel = new DataNamingFolderPanel(false);
		// Every direct check box must carry this text; unticking it turns prepending off.
		for (Component c : panel.getComponents())
			if (c instanceof JCheckBox)
			{
				assertEquals("Prepend plate ID to the image file names", ((JCheckBox) c).getText());
				((JCheckBox) c).setSelected(false);
			}
		assertFalse(panel.isPrependPlateID());
	}

	@Test
	public void theReviewScanFolderIsGivenOnlyWhenShown()
	{
		DataNamingFolderPanel panel = new DataNamingFolderPanel(true);
		// Empty, not null, until a review scan protocol is set.
		assertEquals("", panel.getReviewScanFolder());
		panel.setReviewScanProtocol(true);
		assertEquals("ReviewScan", panel.getReviewScanFolder());

		// Built with false, the panel leaves the folder empty even after a review scan protocol is
		// set, so the constructor flag gates it.
		DataNamingFolderPanel noReviewScan = new DataNamingFolderPanel(false);
		noReviewScan.setReviewScanProtocol(true);
		assertEquals("", noReviewScan.getReviewScanFolder());

		// Every empty direct text field gets the text; the annotation field is among them.
		for (Component c : panel.getComponents())
			if (c instanceof JTextField && ((JTextField) c).getText().isEmpty())
				((JTextField) c).setText("  Plate 7 ");
		// getAnnotation trims the surrounding spaces.
		assertEquals("Plate 7", panel.getAnnotation());
	}
}
