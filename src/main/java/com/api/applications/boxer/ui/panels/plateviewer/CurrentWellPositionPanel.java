/*
 * A small bordered panel shows a scaled image of the plate, with four corner toggle buttons that
 * pick which corner of the current well is selected. The four buttons share one ButtonGroup. Each
 * click stores the matching corner constant and notifies every registered ChangeListener, which
 * can then read the corner through getCurrentWellPosition. updateWellInfoList rebuilds the plate
 * image from the scanner's shared slide and the given list, then repaints the inner
 * PaintingComponent, which draws that image fitted to its size with the aspect ratio kept.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.applications.boxer.ui.components.userdefined.ToggleActionButton;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.iwl.util.GuiUtil;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CurrentWellPositionPanel extends JPanel
{
	/**
	 * Corner codes stored in m_CurrentWellPosition; each button's action listener writes exactly
	 * one of them.
	 */
	public static final int CURRENT_WELL_POSITION_UP_LEFT = 0;
	public static final int CURRENT_WELL_POSITION_UP_RIGHT = 1;
	public static final int CURRENT_WELL_POSITION_BOTTOM_LEFT = 2;
	public static final int CURRENT_WELL_POSITION_BOTTOM_RIGHT = 3;
	
	private IPlateViewerUI m_Parent = null;

	private final Vector<ChangeListener> m_Listeners;
	/**
	 * Slide is taken once from the scanner's shared instance in the constructor and reused for
	 * every image rebuild.
	 */
	private final ICSlide m_Slide;
	
	private Vector m_CurrentWellInfoList = null;
	/**
	 * Last image built by updateWellInfoList; it is null until the first call, and paintComponent
	 * draws nothing while it is null.
	 */
	private BufferedImage m_PlateViewerImage = null;
	
	private PaintingComponent m_PaintingComponent = null;
	/**
	 * Starts as BOTTOM_RIGHT and afterwards changes only when a corner button fires its action.
	 */
	private int m_CurrentWellPosition;

	private final ToggleActionButton m_UpperLeftButton;
	private final ToggleActionButton m_UpperRightButton;
	private final ToggleActionButton m_LowerLeftButton;
	private final ToggleActionButton m_LowerRightButton;
	/**
	 * Keeps at most one corner button selected at a time, so the highlighted button always matches
	 * a single corner.
	 */
	private final ButtonGroup m_ButtonGroup;
	
	/**
	 * Constructor
	 */
	public CurrentWellPositionPanel(IPlateViewerUI as_Parent)
	{
		m_Parent = as_Parent;
		m_Slide = ICScanner.getSharedInstance().getSlide();
		
		setBorder(GuiUtil.etchedBorder);
		setLayout(new GridBagLayout());
		// Fixed preferred size of 291 by 200 pixels for the whole panel.
		setPreferredSize(new Dimension(291, 200));
		
		m_Listeners = new Vector<ChangeListener>();
		m_ButtonGroup = new ButtonGroup();
		
		m_UpperLeftButton = new ToggleActionButton();
		m_UpperLeftButton.setText(null);
		m_UpperLeftButton.setIcon(null);
		m_UpperLeftButton.setToolTipText("Upper left");
		// One shared 30 by 30 Dimension sizes all four buttons. It is set as the size, preferred,
		// minimum and maximum size, so the layout cannot stretch or shrink them.
		Dimension buttonSize = new Dimension(30, 30);
		m_UpperLeftButton.setSize(buttonSize);
		m_UpperLeftButton.setPreferredSize(buttonSize);
		m_UpperLeftButton.setMinimumSize(buttonSize);
		m_UpperLeftButton.setMaximumSize(buttonSize);
			
		m_ButtonGroup.add(m_UpperLeftButton);
		m_UpperLeftButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The field is updated before listeners run, so a listener calling
				// getCurrentWellPosition sees the new corner.
				m_CurrentWellPosition = CURRENT_WELL_POSITION_UP_LEFT;
				fireChangeEvent();
			}
		});
		
		// Zero weights and the FIRST_LINE_START anchor keep this button in the top-left corner of
		// cell (0,0). The other three buttons use the matching corner anchors in cells (1,0),
		// (0,1) and (1,1).
		add(m_UpperLeftButton, new GridBagConstraints(0, 0, 1, 1, 0, 0,
			GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
		
		m_UpperRightButton = new ToggleActionButton();
		m_UpperRightButton.setText(null);
		m_UpperRightButton.setIcon(null);
		m_UpperRightButton.setToolTipText("Upper right");
		m_UpperRightButton.setSize(buttonSize);
		m_UpperRightButton.setPreferredSize(buttonSize);
		m_UpperRightButton.setMinimumSize(buttonSize);
		m_UpperRightButton.setMaximumSize(buttonSize);
			
		m_ButtonGroup.add(m_UpperRightButton);
		m_UpperRightButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_CurrentWellPosition = CURRENT_WELL_POSITION_UP_RIGHT;
				fireChangeEvent();
			}
		});
		
		add(m_UpperRightButton, new GridBagConstraints(1, 0, 1, 1, 0, 0,
			GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
		
		m_LowerLeftButton = new ToggleActionButton();
		m_LowerLeftButton.setText(null);
		m_LowerLeftButton.setIcon(null);
		m_LowerLeftButton.setToolTipText("Lower left");
		m_LowerLeftButton.setSize(buttonSize);
		m_LowerLeftButton.setPreferredSize(buttonSize);
		m_LowerLeftButton.setMinimumSize(buttonSize);
		m_LowerLeftButton.setMaximumSize(buttonSize);
			
		m_ButtonGroup.add(m_LowerLeftButton);
		m_LowerLeftButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_CurrentWellPosition = CURRENT_WELL_POSITION_BOTTOM_LEFT;
				fireChangeEvent();
			}
		});
		
		add(m_LowerLeftButton, new GridBagConstraints(0, 1, 1, 1, 0, 0,
			GridBagConstraints.LAST_LINE_START, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
	
		m_LowerRightButton = new ToggleActionButton();
		m_LowerRightButton.setText(null);
		m_LowerRightButton.setIcon(null);
		m_LowerRightButton.setToolTipText("Lower right");
		m_LowerRightButton.setSize(buttonSize);
		m_LowerRightButton.setPreferredSize(buttonSize);
		m_LowerRightButton.setMinimumSize(buttonSize);
		m_LowerRightButton.setMaximumSize(buttonSize);
			
		m_ButtonGroup.add(m_LowerRightButton);
		m_LowerRightButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_CurrentWellPosition = CURRENT_WELL_POSITION_BOTTOM_RIGHT;
				fireChangeEvent();
			}
		});
		
		add(m_LowerRightButton, new GridBagConstraints(1, 1, 1, 1, 0, 0,
			GridBagConstraints.LAST_LINE_END, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));

		m_PaintingComponent = new PaintingComponent();
		// The image component spans the same 2 by 2 cells as the buttons, with weight 1 and BOTH
		// fill, so it takes all spare space. It is added last and so has the highest child index,
		// which makes Swing paint it first and leaves the buttons drawn over its corners.
		add(m_PaintingComponent, new GridBagConstraints(0, 0, 2, 2, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		
		// Selection and field are set together so the highlighted button matches
		// getCurrentWellPosition. fireChangeEvent is not called here, and no listener can be
		// registered yet anyway.
		m_LowerRightButton.setSelected(true);
		m_CurrentWellPosition = CURRENT_WELL_POSITION_BOTTOM_RIGHT;
	}

	/**
	 * Each call replaces the stored list and builds a new image through PlateViewerUtil from the
	 * slide and that list. It then repaints only the painting component, not the buttons.
	 */
	public void updateWellInfoList(Vector av_WellInfoList)
	{
		// Store the well info list
		m_CurrentWellInfoList = av_WellInfoList;
		
		// Create an image which represents the plate viewer
		m_PlateViewerImage = new PlateViewerUtil(m_Slide, 
			m_CurrentWellInfoList).createPlateViewerBufferedImage();
		
		m_PaintingComponent.repaint();
	}
	
	public int getCurrentWellPosition()
	{
		return m_CurrentWellPosition;
	}
	
	public void addChangeListener(ChangeListener changeListener)
	{
		m_Listeners.add(changeListener);
	}
	
	public void removeChangeListener(ChangeListener changeListener)
	{
		m_Listeners.remove(changeListener);
	}
	
	/**
	 * Returns a new array sized to the current listener count, so changes to the array do not
	 * affect the registered list.
	 */
	public ChangeListener[] getChangeListeners()
	{
		ChangeListener[] listeners = new ChangeListener[m_Listeners.size()];
		m_Listeners.toArray(listeners);
		return listeners;
	}

	private void fireChangeEvent()
	{
		if (m_Listeners != null)
		{
			Iterator iterator = m_Listeners.iterator();
			while (iterator.hasNext())
			{
				ChangeListener listener = (ChangeListener) iterator.next();
				// A fresh ChangeEvent with this panel as its source is created for each listener.
				listener.stateChanged(new ChangeEvent(this));
			}
		}
	}
	
	
	
	//
	// PaintingComponent class
	//

	private class PaintingComponent
		extends JComponent
	{
		private final int m_Gap = 0;
		private int m_CurrentWellSize = 0;
		
		public PaintingComponent()
		{
		}

		/**
		 * Fits the image inside the component, keeping its aspect ratio and centering it along the
		 * axis that has spare room.
		 */
		protected void paintComponent(Graphics g)
		{
			Graphics2D g2d = (Graphics2D) g;
			GuiUtil.antiAlias(g2d);
			
			Dimension compBounds = getSize();
			
			m_CurrentWellSize = compBounds.width / 8;
	
			int w = compBounds.width-m_Gap;
			int h = compBounds.height-m_Gap;
			
			// A zero or negative size, as before the first layout, skips drawing and avoids
			// dividing by a zero height.
			if(w>0 && h>0)
			{
				// Calculate image size using FIT mode...
				if(m_PlateViewerImage!=null)
				{
					int imageWidth = m_PlateViewerImage.getWidth();
					int imageHeight = m_PlateViewerImage.getHeight();
		
					float tileFactor = 0;
					int fitWidth = 0;
					int fitHeight = 0;
					int fitX = 0;
					int fitY = 0;
					tileFactor = (float)w/h;
					float imageFactor = (float)imageWidth/imageHeight;
					// When the component's ratio is at least the image's, height fills and width
					// is centered. For example, a 300x200 component with a 100x100 image gives
					// tileFactor 1.5 >= 1.0, fitWidth 200, fitHeight 200 and fitX 50.
					if(tileFactor>=imageFactor)
					{
						fitWidth = Math.round(h*imageFactor);
						fitHeight = h;
						fitX = m_Gap+(w-fitWidth)/2;
						fitY = 0;
					}
					else
					{
						// When the image is relatively wider, width fills and height is centered.
						// For example, a 300x200 component with a 400x100 image gives imageFactor
						// 4.0, fitHeight round(300/4) = 75 and fitY (200-75)/2 = 62.
						fitWidth = w;
						fitHeight = Math.round(w/imageFactor);
						fitX = 0;
						fitY = m_Gap+(h-fitHeight)/2;
					}
					
					//..and draw the image.
					g2d.drawImage(m_PlateViewerImage, fitX, fitY, fitWidth, fitHeight, this);
				}
			}
		}
		
	}
	
}
