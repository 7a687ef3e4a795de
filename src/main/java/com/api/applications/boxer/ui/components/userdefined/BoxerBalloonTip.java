/*
 * A floating balloon whose body and pointer are laid out by refreshLocation and drawn by a
 * BoxerBalloonTipStyle. refreshLocation moves the balloon into the pop-up layer of the attached
 * component's window. It sizes the bounds as the body plus the pointer's length, and stores the
 * pointer tip in m_Tip. paintComponent hands the body rectangle and m_Tip to the style. Moving or
 * resizing the attached component, changing the text or icon, and showing the balloon all call
 * refreshLocation again.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A balloon with a caption and a text that points at a component. It is drawn in the pop-up
 * layer of the component's window, so it floats over the other components, and it follows the
 * component when the window is resized. It starts hidden.
 */
public class BoxerBalloonTip
	extends JComponent
{
	/** Where the balloon's body lies from the point it is attached to. */
	public enum Orientation
	{
		ABOVE_RIGHT,
		BELOW_RIGHT
	}

	/** Which point of the component the balloon is attached to. */
	public enum AttachLocation
	{
		/** The component's edge nearest the balloon, the horizontal offset in from its left. */
		ALIGNED,
		/** The middle of the component's bottom edge. */
		SOUTH
	}

	/**
	 * The attached component is protected, so a subclass can point at part of it by overriding
	 * getAttachedRectangle.
	 */
	protected final JComponent m_AttachedComponent;
	private final BoxerBalloonTipStyle m_Style;
	private final Orientation m_Orientation;
	private final AttachLocation m_AttachLocation;
	private final int m_HorizontalOffset;
	private final int m_VerticalOffset;
	private final JLabel m_CaptionLabel = new JLabel();
	private final JLabel m_TextLabel = new JLabel();

	/** Hides the balloon after a timed show; see BoxerBalloonTipTimingUtil. */
	Timer m_HideTimer;

	/** The point the pointer ends at, in this component's coordinates. */
	private Point m_Tip = new Point();

	/**
	 * @param attachedComponent the component pointed at
	 * @param caption the first line, shown with the icon
	 * @param text the text under the caption
	 * @param style how the balloon is drawn
	 * @param orientation where the body lies from the attach point
	 * @param attachLocation which point of the component is pointed at
	 * @param horizontalOffset distance from the body's left edge to the attach point
	 * @param verticalOffset length of the pointer between the body and the attach point
	 * @param useCloseButton whether the balloon has a button that hides it
	 */
	public BoxerBalloonTip(JComponent attachedComponent, String caption, String text, BoxerBalloonTipStyle style,
		Orientation orientation, AttachLocation attachLocation, int horizontalOffset, int verticalOffset,
		boolean useCloseButton)
	{
		m_AttachedComponent = attachedComponent;
		m_Style = style;
		m_Orientation = orientation;
		m_AttachLocation = attachLocation;
		m_HorizontalOffset = horizontalOffset;
		m_VerticalOffset = verticalOffset;

		setLayout(new BorderLayout());
		setOpaque(false);
		JPanel content = new JPanel(new BorderLayout());
		content.setOpaque(false);
		m_CaptionLabel.setText(caption);
		m_TextLabel.setText(text);
		content.add(m_CaptionLabel, BorderLayout.NORTH);
		content.add(m_TextLabel, BorderLayout.CENTER);
		if (useCloseButton) {
			JButton close = new JButton("x");
			close.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
			close.setContentAreaFilled(false);
			close.setFocusable(false);
			close.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The close button only hides the balloon; it stays in the layered pane.
					setVisible(false);
				}
			});
			JPanel closePanel = new JPanel(new BorderLayout());
			closePanel.setOpaque(false);
			closePanel.add(close, BorderLayout.NORTH);
			content.add(closePanel, BorderLayout.EAST);
		}
		add(content, BorderLayout.CENTER);
		// The inherited setVisible is called directly, so construction does not run
		// refreshLocation or add the balloon to a window.
		super.setVisible(false);

		// Only the attached component's own moves and resizes are followed; a move of one of its
		// parents fires no event here.
		m_AttachedComponent.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentMoved(ComponentEvent e)
			{
				refreshLocation();
			}

			@Override
			public void componentResized(ComponentEvent e)
			{
				refreshLocation();
			}
		});
	}

	public void setCaption(String caption)
	{
		m_CaptionLabel.setText(caption);
		// A change of text can change the preferred size, so the bounds are worked out again.
		refreshLocation();
	}

	public void setText(String text)
	{
		m_TextLabel.setText(text);
		refreshLocation();
	}

	public void setIcon(Icon icon)
	{
		m_CaptionLabel.setIcon(icon);
		refreshLocation();
	}

	public void setIconTextGap(int gap)
	{
		m_CaptionLabel.setIconTextGap(gap);
		refreshLocation();
	}

	/**
	 * The rectangle pointed at, in the attached component's coordinates.
	 */
	protected Rectangle getAttachedRectangle()
	{
		return new Rectangle(0, 0, m_AttachedComponent.getWidth(), m_AttachedComponent.getHeight());
	}

	/**
	 * The attach point in the attached component's coordinates.
	 */
	Point getAttachPoint()
	{
		Rectangle r = getAttachedRectangle();
		if (m_AttachLocation == AttachLocation.SOUTH) {
			// SOUTH ignores the orientation and the horizontal offset when picking the attach
			// point, although refreshLocation still uses the offset to place the body.
			return new Point(r.x + r.width / 2, r.y + r.height);
		}
		// ABOVE_RIGHT attaches to the top edge and BELOW_RIGHT to the bottom edge. With a 100x30
		// component, offset 20 and BELOW_RIGHT, the point is (20, 30).
		int y = (m_Orientation == Orientation.ABOVE_RIGHT) ? r.y : r.y + r.height;
		return new Point(r.x + m_HorizontalOffset, y);
	}

	/**
	 * Puts the balloon into the pop-up layer of the attached component's window, if it is not
	 * there yet, and places it at the attach point. Nothing happens while the component is not in
	 * a window.
	 */
	public void refreshLocation()
	{
		JRootPane rootPane = SwingUtilities.getRootPane(m_AttachedComponent);
		// A component that is not yet in a window has no root pane, so the balloon stays unplaced
		// until a later refresh.
		if (rootPane == null) {
			return;
		}
		JLayeredPane layeredPane = rootPane.getLayeredPane();
		// The balloon is re-parented when the attached component has moved to another window.
		if (getParent() != layeredPane) {
			if (getParent() != null) {
				getParent().remove(this);
			}
			layeredPane.add(this, JLayeredPane.POPUP_LAYER);
		}
		Point attach = SwingUtilities.convertPoint(m_AttachedComponent, getAttachPoint(), layeredPane);
		Insets insets = m_Style.getInsets();
		// Child 0 is the content panel added in the constructor.
		Dimension content = getComponent(0).getPreferredSize();
		int bodyWidth = content.width + insets.left + insets.right;
		int bodyHeight = content.height + insets.top + insets.bottom;
		// The body's left edge is set so the attach point lies horizontalOffset pixels in from it.
		int left = attach.x - m_HorizontalOffset;
		if (m_Orientation == Orientation.ABOVE_RIGHT) {
			// For attach y 200, pointer 15 and body height 50, the bounds start at y 135 with
			// height 65 and the tip is at y 65. The extra bottom border keeps the contents inside
			// the body, clear of the pointer.
			setBounds(left, attach.y - m_VerticalOffset - bodyHeight, bodyWidth, bodyHeight + m_VerticalOffset);
			m_Tip = new Point(m_HorizontalOffset, bodyHeight + m_VerticalOffset);
			setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom + m_VerticalOffset, insets.right));
		} else {
			// Below, the bounds start at the attach point, and the top border makes room for the
			// pointer over the body.
			setBounds(left, attach.y, bodyWidth, bodyHeight + m_VerticalOffset);
			m_Tip = new Point(m_HorizontalOffset, 0);
			setBorder(BorderFactory.createEmptyBorder(insets.top + m_VerticalOffset, insets.left, insets.bottom, insets.right));
		}
		revalidate();
		repaint();
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible) {
			refreshLocation();
		}
		super.setVisible(visible);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			// The body rectangle leaves out the pointer strip, which is at the bottom for
			// ABOVE_RIGHT and at the top otherwise.
			int bodyTop = (m_Orientation == Orientation.ABOVE_RIGHT) ? 0 : m_VerticalOffset;
			Rectangle body = new Rectangle(0, bodyTop, getWidth(), getHeight() - m_VerticalOffset);
			// For ABOVE_RIGHT the tip y equals the height, one past the last pixel row, so 1 is
			// taken off to keep it painted.
			m_Style.paint(g2, body, m_Tip.x, (m_Orientation == Orientation.ABOVE_RIGHT) ? m_Tip.y - 1 : m_Tip.y);
		} finally {
			g2.dispose();
		}
	}
}
