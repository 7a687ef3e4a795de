package com.api.applications.boxer.ui.dialogs.volumeviewer;

import com.api.applications.boxer.data.volumeviewer.VolumeViewerDataModel;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources;
import com.api.framework.util.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

/**
 * A view class that represents the image panel of VolumeViewer.
 * 
 *
 */
class VolumeViewerImagePanel
    extends VolumeViewerImagePanel_Base
{

  private BufferedImage m_Bi;
  public volatile boolean m_Stop = false;
  private int m_Angle;

  private boolean m_WaitForFrameUpdateThenCenter = false;

  /**
   * Creates the panel and registers it as a listener on the model.
   * 
   * @param aModel
   *          the volume viewer data model
   */
  public VolumeViewerImagePanel(VolumeViewerDataModel aModel)
  {
    m_Model = aModel;

    m_Model.addPropertyChangeListener(this);

    addMouseListener(this);
    addMouseMotionListener(this);

  }

  @Override
  public Dimension getPreferredSize()
  {
    // 512 x 512 is used until an image is set.
    int x = (m_Bi == null ? 512 : m_Bi.getWidth());
    int y = (m_Bi == null ? 512 : m_Bi.getHeight());

    return new Dimension(x, y);
  }

  public void setImage(int frameNumber, BufferedImage aBi)
  {
    this.m_Bi = aBi;
    m_Model.setCurrentFrame(frameNumber);
    // 5 degrees per frame; for example frame 36 gives 180.
    m_Angle = (int) Math.round(frameNumber * 5.0);
  }

  @Override
  public void propertyChange(PropertyChangeEvent aEvent)
  {
    String name = aEvent.getPropertyName();

    if (name.equals("VV.display_frame"))
    {
      int newFrame = m_Model.getCurrentFrame();
      Integer oldFrame = (Integer) aEvent.getOldValue();
      // Accept the frame only when the previous frame equals the new one modulo 36, or is
      // negative.
      if (oldFrame == newFrame % 36 || oldFrame < 0)
      {
        setImage(newFrame, m_Model.getBufferedImage(newFrame));
        newFrame = m_Model.getCurrentFrame();
        // First frame after a ROI change: clear the flag so painting resumes, and recenter the
        // view.
        if (m_WaitForFrameUpdateThenCenter)
        {
          m_WaitForFrameUpdateThenCenter = false;
          m_Translate.setLocation(0.0, 0.0);
        }
      }
      this.repaint();
    }
    else if (name.equals("VV.state"))
    {
      VolumeViewerResources.State state = (VolumeViewerResources.State) aEvent.getNewValue();
      if (state == VolumeViewerResources.State.LOADING_IMAGE_STACK_START || 
          state == VolumeViewerResources.State.LOADING_DATA)
      {
        // Clearing the image makes paintComponent show the loading message instead of a stale
        // frame.
        setImage(m_Model.getCurrentFrame(), null);
      }
      this.repaint();
    }
    else if (name.equals("VV.assigned_color"))
    {
      m_Model.updateFrames(VolumeViewerResources.ResetReason.BLENDING_CHANGE, new ArrayList<>());
    }

    // The image panel will respond to zoom commands if it is in render mode
    if (m_Model.getDisplayMode() == VolumeViewerResources.DisplayMode.RENDER)
    {
      if (name.equals("VV.zoom_in"))
      {
        m_Zoom.increaseZoom();
        this.repaint();
      }
      else if (name.equals("VV.zoom_out"))
      {
        m_Zoom.decreaseZoom();
        this.repaint();
      }
      else if (name.equals("VV.zoom_home"))
      {
        m_Zoom.setZoom(100);
        m_Translate.setLocation(0.0, 0.0);
        this.repaint();
      }
      else if (name.equals("VV.fill"))
      {
        try
        {
          // map this component's bounds back into the data
          BufferedImage bi = _getImage();
          if (bi != null)
          {
            m_WaitForFrameUpdateThenCenter = true; // wait for new frame
            AffineTransform inverse = _getTransform(true).createInverse();
            Rectangle destinationBounds = new Rectangle(0, 0, getWidth(), getHeight());
            // Inverting the view transform maps the visible panel area into image coordinates; the
            // image covers only the ROI, so the result is shifted by the ROI origin.
            Rectangle clippedBounds = inverse.createTransformedShape(destinationBounds).getBounds();
            clippedBounds.translate(m_Model.getROI().x, m_Model.getROI().y);
            m_Model.setROI(clippedBounds);
            m_Zoom.setZoom(100);
            m_Translate.setLocation(0.0, 0.0);
          }
        }
        catch (Exception e)
        {
          Debug.warn("Failed to map screen coordinates to data", e);
        }
      }
      else if (name.equals("VV.clip_start"))
      {
        m_SelectionMode = VolumeViewerResources.SelectionMode.CLIP;
        // inform the tool bar so it can change its mode
        firePropertyChange("VV.clip_start", false, true);
      }
    }
  }

  @Override
  public void mouseReleased(MouseEvent aE)
  {
    // If we are in clip mode, use the drag box to set the ROI
    if (m_SelectionMode == VolumeViewerResources.SelectionMode.CLIP)
    {
      // map this component's bounds back into the data
      BufferedImage bi = _getImage();
      if (bi != null)
      {
        try
        {
          AffineTransform inverse = _getTransform(true).createInverse();
          // Normalised so the width and height are non-negative whichever way the box was dragged.
          Rectangle destinationBounds = new Rectangle(Math.min(m_DragStart.x, m_DragEnd.x),
              Math.min(m_DragStart.y, m_DragEnd.y), Math.abs(m_DragEnd.x - m_DragStart.x), Math.abs(m_DragEnd.y
                  - m_DragStart.y));
          // Each frame is 5 degrees (PI/36 radians), the same step setImage uses for m_Angle.
          double angle = m_Model.getCurrentFrame() * (Math.PI / 36);

          // At 90 or 270 degrees the cosine is zero, so the x extent of the drag box cannot be mapped back;
          // keep the old x range of the roi and only clip in y
          if (angle == Math.PI / 2.0 || angle == 3 * Math.PI / 2.0)
          {
            Rectangle clippedBoundsX = inverse.createTransformedShape(destinationBounds).getBounds();
            clippedBoundsX.translate(m_Model.getROI().x, m_Model.getROI().y);

            // Use the old position of the roi
            int clippedPositionX = m_Model.getROI().x;

            // create new roi
            Rectangle newROI = new Rectangle(clippedPositionX, clippedBoundsX.y, m_Model.getROI().width,
                clippedBoundsX.height);
            m_Model.setROI(newROI);
          }
          else
          {
            Rectangle clippedBoundsX = inverse.createTransformedShape(destinationBounds).getBounds();
            clippedBoundsX.translate(m_Model.getROI().x, m_Model.getROI().y);

            // Delta X is the distance from the center of the drag to the center of the roi
            double deltaX = (clippedBoundsX.getCenterX() - m_Model.getROI().getCenterX()) / Math.cos(angle);

            // Example: a 100-pixel-wide box at 60 degrees gives 200, then capped at the current
            // ROI width so the ROI can only shrink in x.
            int roiWidth = (int) Math.abs((clippedBoundsX.width / Math.cos(angle)));

            roiWidth = Math.min(m_Model.getROI().width, roiWidth);

            // The value of the new x location is the old center location + change in center location - half of the new
            // roi width
            int clippedPositionX = (int) Math.max(0, (m_Model.getROI().getCenterX() + deltaX - roiWidth / 2));

            // create new roi
            Rectangle newROI = new Rectangle(clippedPositionX, clippedBoundsX.y, roiWidth, clippedBoundsX.height);

            m_Model.setROI(newROI);
          }
        }
        catch (Exception e)
        {
          Debug.warn("Failed to clip region", e);
        }

        m_WaitForFrameUpdateThenCenter = true; // wait for new frame

      }

      // inform the tool bar so it can change its mode
      firePropertyChange("VV.clip_end", false, true);
    }
    super.mouseReleased(aE);
  }

  @Override
  protected void paintComponent(Graphics aG)
  {
    try
    {
      // don't paint if the component is not visible
      if (!isVisible())
      {
        return;
      }

      int x = (m_Bi == null ? 512 : m_Bi.getWidth());
      Graphics2D g2d = (Graphics2D) aG.create();
      g2d.setColor(Color.black);
      g2d.fillRect(0, 0, getWidth(), getHeight());

      // Just paint a 'Buffering' message when the image panel is
      // 'wait for frame update'
      if (m_WaitForFrameUpdateThenCenter)
      {
        String msg = "Buffering...";
        _addCenterString(g2d, msg);
        return;
      }

      // If we have no image to display, just draw something to the screen indicating the application state.
      if (m_Bi == null && m_Model.getState() != VolumeViewerResources.State.IDLE)
      {
        String state = "Buffering...";
        if (m_Model.getState() == VolumeViewerResources.State.LOADING_IMAGE_STACK_START)
        {
          state = "Reading image stack...";
        }
        if (m_Model.getState() == VolumeViewerResources.State.LOADING_IMAGE_STACK_END)
        {
          state = "Reading image stack done.";
        }
        else if (m_Model.getState() == VolumeViewerResources.State.LOADING_IMAGE_STACK_FAILED)
        {
          state = "Reading image stack failed.";
        }
        else if (m_Model.getState() == VolumeViewerResources.State.LOADING_DATA)
        {
          state = "Loading images...";
        }
        else if (m_Model.getState() == VolumeViewerResources.State.INIT_NO_IMAGE_STACK)
        {
          state = "Open an image stack";
        }

        _addCenterString(g2d, state);
        return;
      }

      // Mirror the image horizontally for angles of 180 degrees and more
      BufferedImage bi = m_Bi;
      // The transform maps column x to width - x, so with a width of 512, column 0 lands at 512. A
      // new mirrored image is made on each paint.
      if (m_Bi != null && m_Angle > 179)
      {
        AffineTransform bx = new AffineTransform(-1.0, 0.0, 0.0, 1.0, x, 0.0);
        AffineTransformOp op = new AffineTransformOp(bx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        bi = op.filter(m_Bi, null);
      }

      // Set up interpolation and draw the image
      g2d.transform(_getTransform(true));
      g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      if (bi != null)
      {
        g2d.drawImage(bi, 0, 0, null);
        firePropertyChange("VV.image_drawn", false, bi);
      }

      // Paint the angle
      g2d = (Graphics2D) aG.create();
      g2d.setColor(Color.yellow);
      g2d.drawString("Angle = " + m_Angle, 5, 20);

      // Paint the selection rectangle in clip mode
      if (m_SelectionMode == VolumeViewerResources.SelectionMode.CLIP && m_DragStart != null && m_DragEnd != null)
      {
        g2d.setColor(Color.green);
        g2d.drawRect(Math.min(m_DragStart.x, m_DragEnd.x), Math.min(m_DragStart.y, m_DragEnd.y), Math.abs(m_DragEnd.x
            - m_DragStart.x), Math.abs(m_DragEnd.y - m_DragStart.y));
      }

    }
    catch (Exception e)
    {
      Debug.warn("Exception during rendering", e);
    }
  }

  @Override
  protected BufferedImage _getImage()
  {
    return m_Bi;
  }


  private void _addCenterString(Graphics2D aG2d, String msg)
  {
    aG2d.setFont(getFont().deriveFont(16.0f));
    aG2d.setColor(Color.yellow);
    FontMetrics fm = aG2d.getFontMetrics();
    Rectangle2D bounds = fm.getStringBounds(msg, aG2d);
    aG2d.drawString(msg, (int) ((getWidth() - bounds.getWidth()) / 2), (int) ((getHeight() - bounds.getHeight()) / 2));
  }
}
