/*
 * A tool bar button that paints its own rounded, coloured background and then lets the inherited
 * painting draw the label on top. The colour comes from _background. It checks the enabled state
 * first, then the highlight flag. highlight sets that flag and asks for a repaint so the new
 * colour shows at once.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A run button of the main tool bar (Scan, Acquire, Preview, Stop, ...): its label on a coloured
 * background, green while it can be pressed, red while highlighted (its run is going on), grey
 * while disabled. Subclasses may choose the colour otherwise.
 */
public class BoxerToolBarRunActionButton extends IUIActionButton {

    protected static final Color disabledBackground = new Color(200, 200, 200);
    protected static final Color activeBackground_green = new Color(120, 200, 120);
    protected static final Color activeBackground_red = new Color(230, 110, 100);

    /**
     * Set only through highlight and read by _background on each paint.
     */
    private boolean m_Highlighted = false;

    public BoxerToolBarRunActionButton(final String text) {
        super(text);
        setFont(getFont().deriveFont(Font.BOLD));
        // Turns off the standard button fill so the inherited painting does not cover the rounded
        // background drawn in paintComponent.
        setContentAreaFilled(false);
    }

    /**
     * Shows (true) or clears the highlight.
     */
    public void highlight(final boolean highlighted) {
        m_Highlighted = highlighted;
        repaint();
    }

    /**
     * The colour behind the label.
     */
    protected Color _background() {
        // The disabled state wins over the highlight: a button that is highlighted but disabled is
        // grey.
        if (!isEnabled()) {
            return disabledBackground;
        }
        return m_Highlighted ? activeBackground_red : activeBackground_green;
    }

    @Override
    protected void paintComponent(final Graphics g) {
        // Draws on a copy of the graphics, so the antialiasing hint and fill colour do not carry
        // over into super.paintComponent, which gets the original context.
        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(_background());
            // Inset by one pixel on each side with 8-pixel corner arcs; for example, an 80x24
            // button fills 78x22 starting at (1,1).
            g2.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 8, 8);
        } finally {
            g2.dispose();
        }
        // Runs after the fill so the label is drawn over the background.
        super.paintComponent(g);
    }
}
