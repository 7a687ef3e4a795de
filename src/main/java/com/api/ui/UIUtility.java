/*
 * Measures widget heights once from throwaway Swing components and keeps them for the rest of the
 * run.
 */
package com.api.ui;

import javax.swing.JButton;
import javax.swing.JComboBox;

/**
 * Default sizes of widgets under the current look and feel.
 */
public class UIUtility
{
	/**
	 * -1 marks a height not yet measured; the synchronized getters fill each one on first use,
	 * under the look and feel current at that moment.
	 */
	private static int s_WidgetHeight = -1;
	private static int s_ButtonHeight = -1;

	/**
	 * The preferred height of a combo box, the tallest of the one-line input widgets.
	 */
	public static synchronized int getDefaultWidgetHeight()
	{
		if (s_WidgetHeight < 0)
		{
			s_WidgetHeight = new JComboBox<String>(new String[] { "Xy" }).getPreferredSize().height;
		}
		return s_WidgetHeight;
	}

	/**
	 * The preferred height of a button with a line of text.
	 */
	public static synchronized int getDefaultButtonHeight()
	{
		if (s_ButtonHeight < 0)
		{
			s_ButtonHeight = new JButton("Xy").getPreferredSize().height;
		}
		return s_ButtonHeight;
	}
}
