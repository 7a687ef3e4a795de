/*
 * Wraps a DisplayScalingPanel in a fixed-size dialog and passes release, reinit, histogram
 * display, viewer attachment and colour map queries straight through to it. The title changes to
 * show whether a colour composite or a single-channel viewer is attached. Both public constructors
 * end in _init. The two-argument one goes through the private constructor with a null model and
 * colour merge turned off. Through IVisualsSource, callers get the panel's current colour map.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.ui.imageviewers.ColorViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.SingleChannelViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.panels.DisplayScalingPanel;
import com.api.framework.util.Debug;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;

public class DisplayScalingDialog extends JDialog implements IVisualsSource
{
    private static final long serialVersionUID = 3205170550660920664L;
    private DisplayScalingPanel m_DisplayScalingPanel;
    
    public DisplayScalingDialog(Frame _frame, boolean dataReviewMode )
    {
        // Equivalent to the four-argument constructor with a null DisplayScalingModel and
        // colorMerge false.
        this(_frame, dataReviewMode, null );
    }
    
    public DisplayScalingDialog(Frame _frame, boolean dataReviewMode, DisplayScalingModel ddModel, boolean colorMerge )
    {
        super(_frame);
        setTitle("Display Settings");
        _init(dataReviewMode, ddModel,colorMerge);
    }
    
    private DisplayScalingDialog(Frame _frame, boolean dataReviewMode, DisplayScalingModel ddModel )
    {
        super(_frame);
        setTitle("Display Settings");
        _init(dataReviewMode, ddModel,false);
    }
    
    public void release()
    {
        m_DisplayScalingPanel.release();
    }
    
    public void close()
    {
        setVisible(false);
    }
    
    private void _init( boolean dataReviewMode, DisplayScalingModel ddModel, boolean colorMerge)
    {
        setSize(480, 400);
        setLayout(new BorderLayout());
        
        // The panel is given this dialog, a null second argument, and the mode, model and merge
        // flag passed to the constructor.
        m_DisplayScalingPanel = new DisplayScalingPanel(this, null, dataReviewMode, ddModel, colorMerge);
        getContentPane().add(m_DisplayScalingPanel, BorderLayout.CENTER);
        // For a top-level dialog this position is in screen coordinates, so every instance opens
        // near the top-left of the screen.
        setLocation(20, 20);
    }
    
    public void open()
    {
        try
        {
            // The histogram is prepared before the dialog is shown; if either step throws, the
            // exception is only logged, and the dialog may stay hidden.
            m_DisplayScalingPanel.showHistogram();
            setVisible(true);
        }
        catch (Exception ex)
        {
            Debug.warn(this, "open() - Exception showing dialog", ex);
        }
    }
    
    public void attachTo(ViewerImagePanel viewerImagePanel)
    {
        m_DisplayScalingPanel.attachTo(viewerImagePanel);
        // Any other viewer type leaves the current title unchanged, which may still name the
        // previously attached viewer's type.
        if (viewerImagePanel instanceof ColorViewerImagePanel)
        {
            setTitle("Display Settings (Color Composite Image)");
        }
        else if (viewerImagePanel instanceof SingleChannelViewerImagePanel)
        {
            setTitle("Display Settings (Single Channel Image)");
        }
    }
    
    public void reinit()
    {
        m_DisplayScalingPanel.reinit();
    }
    
    @Override
    public int[] getImageColorMap()
    {
        return m_DisplayScalingPanel.getImageColorMap();
    }
}
