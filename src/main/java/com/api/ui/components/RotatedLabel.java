/*
 * Paints text turned a quarter turn counter-clockwise, so it reads bottom to top. The preferred
 * size swaps the text's measures (its width becomes the height), and paintComponent rotates a copy
 * of the Graphics to centre the text in both directions; setText asks for a new layout because the
 * size depends on the text.
 */
package com.api.ui.components;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * A label whose text reads upwards, turned a quarter counter-clockwise, for the side of a
 * vertical control.
 */
public class RotatedLabel extends JComponent
{
	private static final long serialVersionUID = 1L;

	private String m_Text;

	public RotatedLabel(String text)
	{
		m_Text = text;
	}

	public void setText(String text)
	{
		m_Text = text;
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet())
		{
			return super.getPreferredSize();
		}
		FontMetrics fm = getFontMetrics(getFont());
		Insets in = getInsets();
		int textWidth = (m_Text != null) ? fm.stringWidth(m_Text) : 0;
		// Width is one line of font height and height is the text's length, each plus the insets;
		// null text gives only the insets' height.
		return new Dimension(fm.getHeight() + in.left + in.right, textWidth + in.top + in.bottom);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		if (m_Text == null || m_Text.isEmpty())
		{
			return;
		}
		// A copy is rotated, so the caller's Graphics keeps its transform; it is disposed once the
		// text is drawn.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setFont(getFont());
		g2.setColor(getForeground());
		FontMetrics fm = g2.getFontMetrics();
		int textWidth = fm.stringWidth(m_Text);
		// Turned about the origin, x runs up the component and y to its right.
		g2.translate(0, getHeight());
		g2.rotate(-Math.PI / 2);
		// Centres the text along the height: at a height of 100 and a text width of 60, x is 20,
		// so the text spans 20 to 80 up from the bottom.
		int x = (getHeight() - textWidth) / 2;
		int y = (getWidth() - fm.getHeight()) / 2 + fm.getAscent();
		g2.drawString(m_Text, x, y);
		g2.dispose();
	}
}
