package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.frames.panels.ToolPanelBase;
import com.api.framework.util.Debug;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;

/**
 * A base class for non-modal Tool Dialog objects. This class is supported by a
 * corresponding internal frame panel that manages toolbar widgets and other
 * UI features and behavior for the object.
 */
public abstract class ToolDialogBase extends JDialog implements PropertyChangeListener {
    /**
     * Package-private, so classes in this package can reach the panel directly.
     */
    ToolPanelBase m_InternalProxy = null;

    // Construct the object, displaying it as a component of a floating,
    // non-modal dialog
    public ToolDialogBase(final ToolPanelBase internalProxy) {

        // Define the dialog as a child of the main application window
        super(BoxerAppWindow.getSharedInstance());
        setLayout(new BorderLayout());
        m_InternalProxy = internalProxy;
        add(m_InternalProxy, BorderLayout.CENTER);

        // Do any final preparations
        pack();

        // Listen for renderer change events from the content pane
        m_InternalProxy.addPropertyChangeListener(this);
        // The dialog is sized by pack() before this point, so it starts at the panel's preferred
        // size.
        Debug.info(this, "Finished creating dialog " + getClass().getName());
    }

    /**
     * Displays this object.
     */
    // Prepare the dialog for immediate use
    public void open() {
        // The panel is opened before the dialog becomes visible.
        m_InternalProxy.open();
        setVisible(true);
    }

    /**
     * Removes this object from the screen.
     */
    public void close() {
        // The panel's close() runs here and again in setVisible(false), so it must tolerate
        // repeated calls.
        m_InternalProxy.close();
        setVisible(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Dialog#setVisible(boolean)
     */
    // Conditionally respond before showing or hiding the dialog
    @Override
    public void setVisible(final boolean showOrHide) {

        // Hiding closes the panel before the window goes. Showing does not open it, so open() is
        // the way to show the dialog with a prepared panel.
        if (showOrHide == false) {
            m_InternalProxy.close();
        }
        super.setVisible(showOrHide);
        // Sent after every show and every hide, once the visibility has changed.
        EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.TOOL_VISIBILITY_CHANGED, true, false);
    }

    /**
     * Sets the image renderer provider for this object.
     * 
     * @param rendererProvider
     *            a renderer provider to this object
     */
    public void setRendererProvider(final IImageRendererProvider rendererProvider) {
        m_InternalProxy.setRendererProvider(rendererProvider);
    }

    /**
     * Returns this object's title, minus any additional text which may have
     * been added to indicate the type of renderer the object is using.
     * 
     * @return the object's title without the added tab renderer type text
     */
    // Each subclass implements this method
    public abstract String getTitleBase();

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
     * )
     */
    // Show the renderer in the title
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        String name = event.getPropertyName();

        // Other property names are ignored.
        if (name.equals("renderer.changed")) {
            // For example, a base title "Histogram" with new value "Tab" gives "Histogram (Tab)".
            setTitle(getTitleBase() + " (" + event.getNewValue() + ")");
        }
    }
}
