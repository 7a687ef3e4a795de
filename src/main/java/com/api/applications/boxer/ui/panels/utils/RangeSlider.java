/*
 * A two-thumb slider panel for choosing an integer sub-range inside a fixed minimum and maximum.
 * The outer panel holds the range, the selected values, the colours, the locked flag and the event
 * notifier; the inner PaintingComponent fills the panel, draws the bar, gradient, thumbs and
 * labels, and turns mouse drags and arrow keys into new values. Each thumb's position is kept both
 * as a fraction of the bar and as a pixel x, and the two are resynchronised on paint, resize, show
 * and release. Listeners are notified only from drags and key presses; the public value setters
 * just move the thumbs and repaint.
 */
package com.api.applications.boxer.ui.panels.utils;

import com.api.applications.boxer.events.LclRangeSliderEvent;
import com.api.applications.boxer.events.LclRangeSliderListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.framework.util.SimpleImageIcon;
import com.api.iwl.util.GuiUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class RangeSlider extends JPanel
{
   private static final long         	serialVersionUID          = 2311683585880114623L;
   /**
    * Bounds of the whole range; thumb fractions are computed relative to these, so they must
    * differ or the fraction divisions have a zero divisor.
    */
   private int 						  m_MinValue					= 0;				
   private int 						  m_MaxValue					= 100;			
   private int 						  m_CurrentMinValue				= 0;		
   /**
    * Starting selection before the constructors run their setters; the constructors set the
    * maximum first so the minimum is not clamped against this 1.
    */
   private int 						  m_CurrentMaxValue				= 1;
   /**
    * The enabled colours are remembered separately so setEnabled(true) can restore them after the
    * gray pair has been swapped into m_StartColor and m_EndColor.
    */
   private Color 		m_EnabledStartColor	   		            = new Color(0, 225, 113);
   private Color 		m_EnabledEndColor   		            = new Color(242, 161, 0);
   private final Color 	m_DisabledStartColor   		            = Color.GRAY;
   private final Color 	m_DisabledEndColor   		            = Color.GRAY;
   private Color 		m_StartColor							= m_EnabledStartColor;
   private Color		m_EndColor								= m_EnabledEndColor;
   /**
    * Read once by the PaintingComponent constructor when it derives the label font, so it must be
    * assigned before that component is created.
    */
   private int 	        m_labelFontSize			   	            = 8;  
   private boolean		m_Enabled 								= true;
   /**
    * When true, dragging or arrowing one end moves the other end by the same amount, keeping the
    * selection width.
    */
   private boolean		m_Locked 								= false;
   private PaintingComponent 	  m_PaintingComponent                   = null;
   /**
    * Receives range events built by the PaintingComponent from user input; calls to
    * setCurrentMinValue, setCurrentMaxValue or setRange do not post to it.
    */
   public	LocalEventNotifier<LclRangeSliderEvent, LclRangeSliderListener> LocalRangeSliderEvents       = new LocalEventNotifier<LclRangeSliderEvent, LclRangeSliderListener> (LclRangeSliderListener.class);
   
   /*****************************************************************
    * Constructor.
    *
    * @param minValue
    * @param maxValue
    ****************************************************************/
   public RangeSlider(int minValue, int maxValue)
   {
      // This constructor does not set m_labelFontSize, so the label font uses the default of 8.
      m_PaintingComponent = new PaintingComponent(false);
      m_MinValue = minValue;
      m_MaxValue = maxValue;
      // The maximum is set first: the minimum setter clamps to the current maximum, which still
      // holds its initial 1, so setting a minimum of 10 first would clamp it to 1, fall below the
      // range and be ignored.
      setCurrentMaxValue(maxValue);
      setCurrentMinValue(minValue);
      
      setLayout(new BorderLayout());
      add(m_PaintingComponent, BorderLayout.CENTER);
   }
   
   /*****************************************************************
    * Constructor.
    *
    * @param minValue
    * @param maxValue
    * @param labelFontSize (pt)
    ****************************************************************/
   public RangeSlider(int minValue, int maxValue, int labelFontSize)
   {
	  this(minValue,  maxValue, new Color(0, 225, 113), new Color(242, 161, 0), labelFontSize, false);
   }
   
   /*****************************************************************
    * Constructor.
    *
    * @param minValue
    * @param maxValue
    * @param startColor
    * @param endColor
    * @param labelFontSize 
    ****************************************************************/
   public RangeSlider(int minValue, int maxValue, Color startColor, Color endColor, int labelFontSize)
   {
	  this(minValue, maxValue, startColor, endColor, labelFontSize, false);
   }
   
   /*****************************************************************
    * Constructor.
    *
    * @param minValue
    * @param maxValue
    * @param startColor
    * @param endColor
    * @param labelFontSize (pt)
    * @param inPopup 
    *****************************************************************/
   public RangeSlider(int minValue, int maxValue, Color startColor, Color endColor, int labelFontSize, boolean inPopup)
   {      
      // Font size and colours are stored before the PaintingComponent is built, because its
      // constructor derives the label font from m_labelFontSize.
      m_labelFontSize = labelFontSize;
      m_StartColor = startColor;
      m_EnabledStartColor = startColor;
      m_EndColor = endColor;
      m_EnabledEndColor = endColor;
      
      m_PaintingComponent = new PaintingComponent(inPopup);
      
      m_MinValue = minValue;
      m_MaxValue = maxValue;
      // Same ordering as the two-value constructor: the maximum must be in place before the
      // minimum is clamped against it.
      setCurrentMaxValue(maxValue);
      setCurrentMinValue(minValue);
      
      setLayout(new BorderLayout());
      add(m_PaintingComponent, BorderLayout.CENTER);
   }
   
   /******************************************************************************************
    * 
    * @return
    ******************************************************************************************/
   public boolean isLocked()
   {
	   return m_Locked;
   }
   
   /******************************************************************************************
    * 
    * @param locked
    ******************************************************************************************/
   public void setLocked(boolean locked)
   {
	   m_Locked = locked;
   }
   
   /******************************************************************************************
    * 
    * @return
    ******************************************************************************************/
   public boolean isFocusable()
   {
      // Always reports focusable; keyboard input itself is handled by the PaintingComponent, which
      // requests focus on a mouse press.
      return true;
   }
   
   /******************************************************************************************
    * 
    * @return
    ******************************************************************************************/
   public int getCurrentMinValue()
   {
      return m_CurrentMinValue;
   }
   
   /******************************************************************************************
    * 
    * @return
    ******************************************************************************************/
   public int getCurrentMaxValue()
   {
      return m_CurrentMaxValue;
   }
   
   /******************************************************************************************
    * 
    * @param value
    ******************************************************************************************/
   public void setCurrentMinValue(int value)
   {
	  // Clamping happens before the range check, so with a current maximum of 40 a request for 60
	  // becomes 40.
	  if (value > m_CurrentMaxValue) value = m_CurrentMaxValue; // cannot be > max value
      // A value below the range minimum is dropped entirely: the current minimum, thumb and
      // display stay as they were.
      if (value < m_MinValue) return; // keep unchanged
      else m_CurrentMinValue = value;
      // The cast makes the division floating point, giving the thumb's fraction along the bar;
      // with a range of 0 to 100 and a value of 25 the fraction is 0.25.
      m_PaintingComponent.setMinControlPosition((float)(m_CurrentMinValue - m_MinValue) / (m_MaxValue - m_MinValue));
      repaint();
   }
   
   /******************************************************************************************
    * 
    * @param value
    ******************************************************************************************/
   public void setCurrentMaxValue(int value)
   {
	  // Mirror of the minimum setter: raise to the current minimum first, then drop any value
	  // above the range maximum.
	  if (m_CurrentMinValue > value) value = m_CurrentMinValue; // cannot be < min value
      // The out-of-range request leaves the value and thumb unchanged and skips the repaint.
      if (value > m_MaxValue) return;
      else m_CurrentMaxValue = value;
      m_PaintingComponent.setMaxControlPosition((float)(m_CurrentMaxValue - m_MinValue) / (m_MaxValue - m_MinValue));     
      repaint();
   }
   
   /******************************************************************************************
    * 
    * @param minValue
    * @param maxValue
    ******************************************************************************************/
   public void setRange(int minValue, int maxValue)
   {
      m_MinValue = minValue;
      m_MaxValue = maxValue;
      // Assigning the new maximum directly lets the following minimum setter clamp against the new
      // bound; with an old maximum of 30 and a new range of 50 to 100, setCurrentMinValue(50)
      // would otherwise clamp to 30, fall below 50 and be ignored.
      m_CurrentMaxValue = maxValue;
      setCurrentMinValue(minValue);
      setCurrentMaxValue(maxValue);
   }
   
   /******************************************************************************************
    * 
    * @param enabled
    ******************************************************************************************/
   public void setEnabled(boolean enabled)
   {
	   // The PaintingComponent reads m_Enabled to ignore mouse and key input and to draw gray thumbs.
	   m_Enabled = enabled;
	   if (m_Enabled)
	   {
	      // Restores the colours chosen at construction, which the gradient and value labels read
	      // on the next paint.
	      m_StartColor = m_EnabledStartColor;
	      m_EndColor = m_EnabledEndColor;
	   }
	   else
	   {
	      m_StartColor = m_DisabledStartColor;
	      m_EndColor = m_DisabledEndColor;
	   }
	   
	   // Only the painting component is repainted, since it alone draws the colours and thumb
	   // images.
	   m_PaintingComponent.repaint();
   }
   
   /******************************************************************************************
    * 
    * @return
    ******************************************************************************************/
   public int getMinValue()
   {
      return m_MinValue;
   }
   
   /******************************************************************************************
    * 
    * @return
    ******************************************************************************************/
   public int getMaxValue()
   {
      return m_MaxValue;
   }
   
   /**
    * Inner class is responsible for the painting
    *
    */
   private class PaintingComponent extends JComponent implements MouseListener, MouseMotionListener, ComponentListener, KeyListener
   {
      /**
       * Status constants record which thumb a mouse press grabbed, so subsequent drag events know
       * which end to move.
       */
      private static final long 		serialVersionUID           	        = 5860316749803352778L;
      public static final int    		STATUS_NONE                             = 0;
      public static final int    		STATUS_MIN_CONTROL_ACTIVE               = 1;
      public static final int    		STATUS_MAX_CONTROL_ACTIVE               = 2;
      private final   int        		m_Gap                                   = 10;
      private final   int        		m_SliderBarMargin                       = 10;
      private final   int        		m_SliderBarHeight                       = 4;
      private         int        		m_SliderBarWidth                        = 0;
      private         int        		m_SliderBarStartX                       = 0;
      private         int        		m_SliderBarStartY                       = 0;
      private         Stroke     		m_FrameStroke                           = null;
      private         Color      		m_FrameColor                            = null;
      private         boolean    		m_IsFirstTime                           = true;
      private         Stroke     		m_SliderBarStroke                       = null;
      private         Color      		m_SliderBarColor                        = null;
      private         Color      		m_SliderBarEdgeColor                    = null;
      private final float[]      		m_DashPattern                           = { 2f, 2f, 2f, 2f};
      private         Font       		m_LabelFont                             = null;
      private         Image      		m_MinControlImage                       = null;
      private         Image      		m_MaxControlImage                       = null;
      private         Image      		m_DisabledControlImage                  = null;
      private         int        		m_MinControlImageHeight                 = 0;
      private         int       		 	m_MinControlImageWidth                  = 0;
      private         int        		m_DisabledControlImageHeight            = 0;
      private         int       		 	m_DisabledControlImageWidth             = 0;
      private         int        		m_MaxControlImageHeight                 = 0;
      private         int        		m_MaxControlImageWidth                  = 0;
      private         int               m_CanvasWidth                           = 0;
      private         int               m_CanvasHeight                          = 0;
      /**
       * Set by mousePressed, consulted by mouseDragged and reset to none by mouseReleased.
       */
      private         int               m_CurrentStatus                         = STATUS_NONE;
      /**
       * Pixel x of each thumb's centre, used for drawing, hit testing and converting back to
       * values.
       */
      private         float             m_MinControlPositionX                   = 0;
      private         float             m_MaxControlPositionX                   = 0;
      /**
       * Each thumb's position as a fraction of the bar width, from 0 at the start to 1 at the end;
       * pixel positions are rebuilt from these whenever the bar width is known or changes.
       */
      private         float             m_MinPosX;
      private         float             m_MaxPosX;
      /**
       * When set, resize and show events leave the thumbs alone and mouse release snaps them back
       * to their values.
       */
      private 		  boolean			m_InPopup;
      /**
       * Constructor.
       */
      public PaintingComponent(boolean inPopup)
      {
         // The enabled thumbs use separate images for the minimum and maximum end; the sizes are
         // cached for centring and hit testing.
         m_MinControlImage = SimpleImageIcon.loadImageIcon("/images/slidebar_black16.png").getImage();
         m_MinControlImageHeight = m_MinControlImage.getHeight(null);
         m_MinControlImageWidth = m_MinControlImage.getWidth(null);
         m_MaxControlImage = SimpleImageIcon.loadImageIcon("/images/slidebar_white16.png").getImage();
         m_MaxControlImageHeight = m_MaxControlImage.getHeight(null);
         m_MaxControlImageWidth = m_MaxControlImage.getWidth(null);
         m_DisabledControlImage = SimpleImageIcon.loadImageIcon("/images/slidebar_gray16.png").getImage();
         m_DisabledControlImageHeight = m_DisabledControlImage.getHeight(null);
         m_DisabledControlImageWidth = m_DisabledControlImage.getWidth(null);
         
         m_InPopup = inPopup;
         
         // Add listeners
         addMouseListener(this);
         addMouseMotionListener(this);
         addComponentListener(this);
         addKeyListener(this);
         
         m_FrameColor = Color.LIGHT_GRAY;
         m_FrameStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, m_DashPattern, 0f);
         m_SliderBarStroke = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
         m_SliderBarColor = Color.WHITE;
         m_SliderBarEdgeColor = Color.GRAY;
         
         // Uses the outer m_labelFontSize as it is at construction time, as a float point size for
         // deriveFont.
         m_LabelFont = IUIResources.getStandardFont(IUIResources.StandardFont.BOLD).deriveFont((float)m_labelFontSize);
      }
      
      /**
       * Set the position of the minimum control.
       * @param position
       */
      protected void setMinControlPosition(float position)
      {
         m_MinPosX = position;
         // Before the first paint the bar width is still 0, so this pixel position collapses to
         // the bar start; the stored fraction is what paintComponent later uses to place the
         // thumb.
         m_MinControlPositionX = m_SliderBarStartX + (position * m_SliderBarWidth);
      }
      
      /**
       * Set the position of the maximum control.
       * @param position
       */
      protected void setMaxControlPosition(float position)
      {
         m_MaxPosX = position;
         m_MaxControlPositionX = m_SliderBarStartX + (position * m_SliderBarWidth);
      }
      
      /**
       * Paint.
       */
      @Override
      protected void paintComponent(Graphics g)
      {
         Graphics2D g2d = (Graphics2D)g;
         
         // Anti-alias
         GuiUtil.antiAlias(g2d);
         
         // Geometry is recomputed from the current size on every paint, and the hit tests rely on
         // the m_CanvasHeight stored here.
         m_CanvasWidth = getWidth();
         m_CanvasHeight = getHeight();
         if ((m_CanvasWidth > 0) && (m_CanvasHeight > 0))
         {
            // Set rendering surface
            g2d.setColor(m_FrameColor);
            g2d.setStroke(m_FrameStroke);
            
            // Initialize positions to match canvas dimensions
            m_SliderBarWidth = (m_CanvasWidth - (m_SliderBarMargin * 2));
            m_SliderBarStartX = (m_SliderBarMargin);
            // Example: a 200 by 40 canvas gives a bar 180 wide starting at x 10 and y (40 - 4) / 2
            // = 18.
            m_SliderBarStartY = (m_CanvasHeight - m_SliderBarHeight) / 2;
            
            // On the first paint with a real size the thumbs are placed from their stored
            // fractions. This replaces any positions computed while the bar width was still 0.
            if (m_IsFirstTime == true)
            {
               m_IsFirstTime = false;
               m_MinControlPositionX = m_SliderBarStartX + (m_MinPosX * m_SliderBarWidth);
               m_MaxControlPositionX = m_SliderBarStartX + (m_MaxPosX * m_SliderBarWidth);
            }
            
            // Background bar
            g2d.setColor(m_SliderBarColor);
            g2d.setStroke(m_SliderBarStroke);
            g2d.fillRect(m_SliderBarStartX, m_SliderBarStartY, m_SliderBarWidth, m_SliderBarHeight);
            
                        
            // Selected range
            g2d.setPaint(new GradientPaint(m_MinControlPositionX, (m_CanvasHeight - m_MinControlImageHeight) / 2, m_StartColor,
                                           m_MaxControlPositionX, (m_CanvasHeight - m_MinControlImageHeight) / 2, m_EndColor));
            // The gradient above runs horizontally from the minimum thumb in the start colour to
            // the maximum thumb in the end colour; the rounded thumb positions give the filled
            // width of the selected part of the bar.
            int x1 = Math.round(m_MinControlPositionX);
            int x2 = Math.round(m_MaxControlPositionX);
            g2d.fillRect(
        		 x1,
                 m_SliderBarStartY,
                 x2-x1,
                 m_SliderBarHeight);
            
            g2d.setColor(m_SliderBarEdgeColor);
            g2d.drawRoundRect(m_SliderBarStartX, m_SliderBarStartY, m_SliderBarWidth, m_SliderBarHeight, 5, 5);
            
            // Draw or move selectors
            if (m_Enabled && m_MinControlImage != null && m_MaxControlImage != null)
            {
	            // Each thumb image is centred horizontally on its position and vertically in the
	            // canvas, matching the rectangles used by the hit tests.
	            g2d.drawImage(
	                  m_MinControlImage,
	                  Math.round(m_MinControlPositionX) - (m_MinControlImageWidth / 2),
	                  (m_CanvasHeight - m_MinControlImageHeight) / 2, null);
	            
	            g2d.drawImage(
	                  m_MaxControlImage,
	                  Math.round(m_MaxControlPositionX) - (m_MaxControlImageWidth / 2),
	                  (m_CanvasHeight - m_MaxControlImageHeight) / 2, null);
            }
            else
            {
	            // Disabled state, or a missing enabled image, draws both thumbs with the single
	            // gray image.
	            g2d.drawImage(
		                  m_DisabledControlImage,
		                  Math.round(m_MinControlPositionX) - (m_DisabledControlImageWidth / 2),
		                  (m_CanvasHeight - m_DisabledControlImageHeight) / 2, null);
            	
            	g2d.drawImage(
		                  m_DisabledControlImage,
		                  Math.round(m_MaxControlPositionX) - (m_DisabledControlImageWidth / 2),
		                  (m_CanvasHeight - m_DisabledControlImageHeight) / 2, null);
            }
            
            // Draw labels
            // Label for start of slider
            g2d.setColor(Color.BLACK);
            g2d.setFont(m_LabelFont);
            String data = m_MinValue + "";
            FontRenderContext frc = g2d.getFontRenderContext();
            TextLayout tl = new TextLayout(data, m_LabelFont, frc);
            double width = tl.getBounds().getWidth();
            double height = tl.getBounds().getHeight();
            // The range-minimum label is centred under the bar start and pushed right to x 2 if
            // centring would put it off the left edge.
            int xLabel = Math.round(m_SliderBarStartX - ((float)width / 2));
            if (xLabel < 2)
            {
               xLabel = 2; // compensate for out of bounds
            }
            // Baseline sits below the bar by the text height plus the bar margin.
            g2d.drawString(data, xLabel, Math.round(m_SliderBarStartY + m_SliderBarHeight + (float)height + m_SliderBarMargin));
            
            // Label for end of slider
            data = m_MaxValue + "";
            tl = new TextLayout(data, m_LabelFont, frc);
            width = tl.getBounds().getWidth();
            height = tl.getBounds().getHeight();
            // The range-maximum label is centred under the bar end, then pulled left so its right
            // edge stays 2 pixels inside the component.
            int xEndLabel = Math.round(m_SliderBarStartX + m_SliderBarWidth - ((float)width / 2));
            if (xEndLabel > this.getWidth() - width - 2)
            {
            	xEndLabel = this.getWidth() - (int)width - 2; // compensate for out of bounds
            }
            g2d.drawString(data, xEndLabel, Math.round(m_SliderBarStartY + m_SliderBarHeight + (float)height + m_SliderBarMargin));
            
            // Label for min control
            String startData = m_CurrentMinValue + "";
            // Both current-value widths are measured first because the overlap step below needs
            // them together; data now holds the current maximum text, drawn at the end.
            tl = new TextLayout(startData, m_LabelFont, frc);
            double widthStartMin = tl.getBounds().getWidth();
            data = m_CurrentMaxValue + "";
            tl = new TextLayout(data, m_LabelFont, frc);
            double widthStartMax = tl.getBounds().getWidth();
            // Current-value labels follow their thumbs, clamped to the edges as the range labels
            // are.
            int xStartMinLabel = Math.round(m_MinControlPositionX - ((float)widthStartMin / 2));
            if (xStartMinLabel < 2)
            {
               xStartMinLabel = 2; // compensate for out of bounds
            }
            int xStartMinDataLabel = xStartMinLabel;
            int xStartMaxLabel = Math.round(m_MaxControlPositionX - ((float)widthStartMax / 2));
            if (xStartMaxLabel > this.getWidth() - widthStartMax - 2)
            {
            	xStartMaxLabel = this.getWidth() - (int)widthStartMax - 2; // compensate for out of bounds
            }
            int xStartMaxDataLabel = xStartMaxLabel;
            // Baseline of the current-value labels sits one bar margin above the bar, so they are
            // drawn over it.
            int yStartDataLabel = m_SliderBarStartY - m_SliderBarMargin;
            
            // Compensate for label overlap
            double gap = xStartMaxDataLabel - (xStartMinLabel + widthStartMin + 5d);
            // A negative gap means the two current-value labels would be closer than 5 pixels or
            // overlap; the overlap is then shared between them.
            if (gap < 0)
            {
               double bias = Math.abs(gap);
               // If moving the minimum label left by half the overlap would cross the left edge,
               // it is pinned at 2 and the maximum label is placed just to its right.
               if (xStartMinLabel - bias / 2 < 2d)
            	   {
                   xStartMinLabel = 2;
                   xStartMinDataLabel = xStartMinLabel;
                   xStartMaxDataLabel = xStartMinDataLabel + (int)(widthStartMin + 5);
            	   }
            	else if (xStartMaxLabel + widthStartMax + bias / 2 > this.getWidth() - 2)
                {
            		// Otherwise if the maximum label would cross the right edge, it is pinned
            		// there and the minimum label is placed just to its left.
            		xStartMaxLabel = (int) (this.getWidth() - widthStartMax - 2);
            		xStartMaxDataLabel = xStartMaxLabel;
            		xStartMinDataLabel = xStartMaxDataLabel - (int)(widthStartMin + 5);
                }
            	else
                {
                   // Otherwise each label moves out by half the overlap; for a minimum label at
                   // 100 of width 20 and a maximum label at 110, the gap is -15 and they move to
                   // 93 and 117.
                   xStartMinDataLabel = xStartMinLabel - (int)(bias / 2);
                   xStartMaxDataLabel = xStartMaxLabel + (int)(bias / 2);
                }
            }
            
            // Current values are drawn in twice-darkened versions of their thumb colours.
            g2d.setColor(m_StartColor.darker().darker());
            g2d.drawString(startData, xStartMinDataLabel, yStartDataLabel);
            g2d.setColor(m_EndColor.darker().darker());
            g2d.drawString(data, xStartMaxDataLabel, yStartDataLabel);
            
         }
      }
      
      /**
       * Manage mouse pressed.
       */
      @Override
      public void mousePressed(MouseEvent e)
      {
    	  // Disabled sliders ignore the press, so no thumb is grabbed and later drags do nothing.
    	  if(!m_Enabled)return;
    	  
    	  // Taking focus here lets the arrow keys reach keyPressed after a click.
    	  requestFocusInWindow();
    	  
    	  // Both thumbs are tested because they can overlap when the selected range is narrow.
    	  boolean minActive = _mouseIsInMinControl(e.getX(), e.getY());
          boolean maxActive = _mouseIsInMaxControl(e.getX(), e.getY());
          
          // If both are active, choice is made by user click
          if (minActive && maxActive)
          {
              // With overlapping thumbs the grabbed one is the one that can still move: at the bar
              // start only the maximum can go right, at the bar end only the minimum can go left.
              if (e.getX() == m_SliderBarStartX)
              {
                  m_CurrentStatus = STATUS_MAX_CONTROL_ACTIVE;
              }
              else if (e.getX() == m_SliderBarStartX + m_SliderBarWidth)
              {
                  m_CurrentStatus = STATUS_MIN_CONTROL_ACTIVE;
              }
              else if (e.getX() >= m_SliderBarStartX + (m_SliderBarWidth / 2))
              {
                  // On the right half the overlapping thumbs are more likely near the end, so the
                  // minimum is chosen; on a bar from 10 to 190, a click at 150 picks the minimum.
                  m_CurrentStatus = STATUS_MIN_CONTROL_ACTIVE;
              }
              else
              {
                  m_CurrentStatus = STATUS_MAX_CONTROL_ACTIVE;
              }
          }
          else if (minActive && (!maxActive))
          {
              m_CurrentStatus = STATUS_MIN_CONTROL_ACTIVE;
          }
          else if ((!minActive) && maxActive)
          {
              m_CurrentStatus = STATUS_MAX_CONTROL_ACTIVE;
          }
          else
          {
              m_CurrentStatus = STATUS_NONE;
          }
      }
      
      /* (non-Javadoc)
       * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
       */
      public void mouseDragged(MouseEvent e)
      {
      	// Disabled sliders ignore drags even if a thumb was grabbed before disabling.
      	if(!m_Enabled)return;
      	
      	if (m_CurrentStatus == STATUS_MIN_CONTROL_ACTIVE)
	      {
	      	 int ex = e.getX();
	         // The minimum thumb follows the pointer only between the bar start and the maximum
	         // thumb; drags outside that band are ignored, leaving the thumb where the last
	         // accepted event put it.
	         if ((ex >= m_SliderBarStartX) && (ex <= m_MaxControlPositionX))
	         {
	        	 if(isLocked())
	        	 {
	        		 // When locked, the maximum thumb is moved by the same pixel delta; if that
	        		 // would pass the bar end the whole step is dropped so the width is kept.
	        		 float max = m_MaxControlPositionX + (ex - m_MinControlPositionX);
	        		 if(max > m_SliderBarStartX + m_SliderBarWidth)return;
	        		 m_MaxControlPositionX = max;
	        		 m_MaxPosX = (m_MaxControlPositionX - m_SliderBarStartX) / m_SliderBarWidth;
	        	 }
	        	 // Pixel and fraction are updated together so later resizes and repaints keep the
	        	 // thumb where it was dragged.
	        	 m_MinControlPositionX = ex;
	             m_MinPosX = ((m_MinControlPositionX - m_SliderBarStartX) / m_SliderBarWidth);
	             
	             // Converts the new pixel positions to values and notifies listeners if either
	             // value changed.
	             _handleRangeChanged();
	             repaint();
	         }
	      }
	      else if (m_CurrentStatus == STATUS_MAX_CONTROL_ACTIVE)
	      {
	      	 int	ex = e.getX();
	         // Mirror of the minimum case: the maximum thumb moves only between the minimum thumb
	         // and the bar end.
	         if ((ex >= m_MinControlPositionX) && (ex <= m_SliderBarStartX + m_SliderBarWidth))
	         {
	        	 if(isLocked())
	        	 {
	        		 // When locked, the minimum thumb follows by the same delta, and a step that
	        		 // would take it before the bar start is dropped.
	        		 float min = m_MinControlPositionX + (ex - m_MaxControlPositionX);
	        		 if(min < m_SliderBarStartX)return;
	        		 m_MinControlPositionX = min;
	        		 m_MinPosX = (m_MinControlPositionX - m_SliderBarStartX) / m_SliderBarWidth;
	        	 }
	        	 m_MaxControlPositionX = ex;
	             m_MaxPosX = ((m_MaxControlPositionX - m_SliderBarStartX) / m_SliderBarWidth);

	             _handleRangeChanged();
	             repaint();
	         }
	      }
      }
      
      /* (non-Javadoc)
       * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
       */
      public void mouseReleased(MouseEvent e)
      {
    	  if(!m_Enabled)return;
    	  
    	  // In this mode the thumbs are snapped back to the pixel positions of their integer
    	  // values, replacing the free position left by dragging.
    	  if(m_InPopup)
    	  {
    		  //Check for out of bounds
    		  setMaxControlPosition((float)(m_CurrentMaxValue - m_MinValue) / (m_MaxValue - m_MinValue));     
    	      setMinControlPosition((float)(m_CurrentMinValue - m_MinValue) / (m_MaxValue - m_MinValue));
    	      repaint();
    	  }
    	  // Clearing the status ends the drag, so further motion moves nothing until the next
    	  // press.
    	  m_CurrentStatus = STATUS_NONE;
      }
      
      /* (non-Javadoc)
       * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
       */
      public void mouseClicked(MouseEvent e)
      {
      }
      
      /* (non-Javadoc)
       * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
       */
      public void mouseEntered(MouseEvent e)
      {
      }
      
      /* (non-Javadoc)
       * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
       */
      public void mouseExited(MouseEvent e)
      {
      }
      
      /* (non-Javadoc)
       * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
       */
      public void mouseMoved(MouseEvent e)
      {
      }
      
      /******************************************************************************************
       * Fires change in range control ranges.
       ******************************************************************************************/
      private void _handleRangeChanged()
      {
    	  // The reason stays UNKNOWN only if neither value changed, and in that case no event is
    	  // sent.
    	  LclRangeSliderEvent.Reason reason = LclRangeSliderEvent.Reason.UNKNOWN;
    	  // Pixel positions are turned into whole values, so small drags within one value step
    	  // produce no event.
    	  float	min = _getRangeValue(m_MinControlPositionX);
    	  float max = _getRangeValue(m_MaxControlPositionX);
    	  // Float results are compared against the stored int values to decide which ends changed.
    	  if(min != m_CurrentMinValue && max != m_CurrentMaxValue)
    	  {
    		  reason = LclRangeSliderEvent.Reason.MIN_AND_MAX_CHANGED;
    	  }
    	  else if(min != m_CurrentMinValue)
    	  {
    		  reason = LclRangeSliderEvent.Reason.MIN_CHANGED;
    	  }
    	  else if(max != m_CurrentMaxValue)
    	  {
    		  reason = LclRangeSliderEvent.Reason.MAX_CHANGED;
    	  }
    	     	  
    	  if(min != m_CurrentMinValue || max != m_CurrentMaxValue)
    	  {
    		  // The converted values are already whole numbers, so rounding only converts them to
    		  // int before storing and sending.
    		  m_CurrentMinValue = Math.round(min);
        	  m_CurrentMaxValue = Math.round(max);   
        	  LclRangeSliderEvent event = new LclRangeSliderEvent(RangeSlider.this, reason, m_CurrentMinValue, m_CurrentMaxValue);
        	  LocalRangeSliderEvents.notifyListeners(event);           
    	  }
      }
      
      /**
       * Check if the mouse is in the minimum control.
       * @param x
       * @param y
       * @return
       */
      private boolean _mouseIsInMinControl(int x, int y)
      {
          boolean rc = false;
          // The hit rectangle matches exactly where paintComponent draws the minimum thumb image.
          Rectangle rectangle = new Rectangle(Math.round(m_MinControlPositionX) - (m_MinControlImageWidth / 2),
                                              (m_CanvasHeight - m_MinControlImageHeight) / 2,
                                              m_MinControlImageWidth,
                                              m_MinControlImageHeight);
          
          if (rectangle.contains(x, y))
          {
              rc = true;
          }
          
          return (rc);
      }
      
      /**
       * Check if the mouse is in the maximum control.
       * @param x
       * @param y
       * @return
       */
      private boolean _mouseIsInMaxControl(int x, int y)
      {
          boolean rc = false;
          // Same as the minimum test but for the maximum thumb image.
          Rectangle rectangle = new Rectangle(Math.round(m_MaxControlPositionX) - (m_MaxControlImageWidth / 2),
                                              (m_CanvasHeight - m_MaxControlImageHeight) / 2,
                                              m_MaxControlImageWidth,
                                              m_MaxControlImageHeight);
          
          if (rectangle.contains(x, y))
          {
              rc = true;
          }
          
          return (rc);
      }
      
      /**
       * Get the range values, from position provided.
       * @param position
       * @return
       */
      private float _getRangeValue(float position)
      {
          float rc = -1;
          
          // Example: with a bar from 10 of width 180 and a range of 0 to 100, position 55 gives 0
          // + round(45 * 100 / 180) = 25.
          rc = m_MinValue + Math.round(((position - m_SliderBarStartX) * (m_MaxValue - m_MinValue)) / m_SliderBarWidth);
          return (rc);
      }
      
	  public void componentResized(ComponentEvent e) 
	  {
		  // Skipped in popup mode, where thumb positions are only reset on mouse release.
		  if(!m_InPopup)
		  {
			  // Uses the bar start from the most recent paint and the bar width from the new
			  // component width.
			  m_SliderBarWidth = (getWidth() - (m_SliderBarMargin * 2));
			  m_MinControlPositionX = m_SliderBarStartX + (m_MinPosX * m_SliderBarWidth);
		      m_MaxControlPositionX = m_SliderBarStartX + (m_MaxPosX * m_SliderBarWidth);
		      repaint();
		  }
	  }
	  
	  public void componentMoved(ComponentEvent e) {}

	  public void componentShown(ComponentEvent e) 
	  {
		  if(!m_InPopup)
		  {
			  // Rebuilds pixel positions from the stored fractions using the bar geometry from the
			  // last paint or resize.
			  m_MinControlPositionX = m_SliderBarStartX + (m_MinPosX * m_SliderBarWidth);
		      m_MaxControlPositionX = m_SliderBarStartX + (m_MaxPosX * m_SliderBarWidth);
		      repaint();
		  }
	  }
	  
	  public void componentHidden(ComponentEvent e) {}

	  public void keyTyped(KeyEvent e) {}

	  public void keyPressed(KeyEvent e) 
	  {
		  if(!m_Enabled)return;
		  
		  // Only left and right arrows are handled: without Shift they move the current minimum by
		  // one value, with Shift the current maximum.
		  boolean move_left = e.getKeyCode() == KeyEvent.VK_LEFT;
		  boolean move_right = e.getKeyCode() == KeyEvent.VK_RIGHT;
		  if(!(move_left || move_right))return;
		  int prev;
		  LclRangeSliderEvent.Reason reason = LclRangeSliderEvent.Reason.UNKNOWN;
		  boolean shift = e.isShiftDown();
		  if(shift)
		  {
			  // A locked left step needs room for the minimum to follow; if the minimum is already
			  // at the range minimum, nothing moves.
			  if(isLocked() && move_left)
			  {
				  if(m_CurrentMinValue - 1 < m_MinValue)return;
			  }
			  // The previous value lets the locked case move the other end by the change actually
			  // applied, which is 0 when the setter refused or clamped it.
			  prev = m_CurrentMaxValue;
			  if(move_left)
			  {
				  setCurrentMaxValue(m_CurrentMaxValue - 1);
			  }
			  else
			  {
				  setCurrentMaxValue(m_CurrentMaxValue + 1);
			  }
				 
			  reason = LclRangeSliderEvent.Reason.MAX_CHANGED;
			  if(isLocked())
			  {
				  // Example: locked at 20 to 40, Shift+Right moves the maximum to 41 and then the
				  // minimum by 41 - 40 = 1 to 21.
				  setCurrentMinValue(m_CurrentMinValue + (m_CurrentMaxValue - prev));
				  reason = LclRangeSliderEvent.Reason.MIN_AND_MAX_CHANGED;
			  }
		  }
		  else
		  {
			  // A locked right step needs room for the maximum to follow; if it is already at the
			  // range maximum, nothing moves.
			  if(isLocked() && move_right)
			  {
				  if(m_CurrentMaxValue + 1 > m_MaxValue)return;
			  }
			  prev = m_CurrentMinValue;
			  if(move_left)
				  setCurrentMinValue(m_CurrentMinValue - 1);
			  else
				  setCurrentMinValue(m_CurrentMinValue + 1); 
			  reason = LclRangeSliderEvent.Reason.MIN_CHANGED;
			  if(isLocked())
			  {
				  // The maximum follows the minimum's real change; a minimum held by the clamp
				  // adds 0 here.
				  setCurrentMaxValue(m_CurrentMaxValue + (m_CurrentMinValue - prev));
				  reason = LclRangeSliderEvent.Reason.MIN_AND_MAX_CHANGED;
			  }
		  }
		  // An event with the resulting values is sent for every handled arrow press, and the
		  // setters above have already moved the thumbs to match.
		  LclRangeSliderEvent event = new LclRangeSliderEvent(RangeSlider.this, reason, m_CurrentMinValue, m_CurrentMaxValue);
    	  LocalRangeSliderEvents.notifyListeners(event);  
    	  repaint();
	  }

	  public void keyReleased(KeyEvent e) {}
   }

}
