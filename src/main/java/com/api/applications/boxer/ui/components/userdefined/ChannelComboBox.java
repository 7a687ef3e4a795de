/*
 * Lists the current protocol's wavelengths as wrappers, enabling only those whose image mode is 3D
 * deconvolution, 3D or maximum intensity. A selection change pushes the chosen wavelength into
 * NonProtocolModel as the current one. Protocol, channel-list and channel-modified events rebuild
 * the list. A rebuild keeps the previous wavelength if it is still an imaging mode, and otherwise
 * picks the first imaging one. m_IsListening is cleared during a rebuild, which keeps the model
 * clearing and reselection from writing a wavelength back or triggering another rebuild. getSize
 * reports at least the preferred width, except while doLayout runs.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtChannelEvent;
import com.api.applications.boxer.events.CrtChannelListener;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.events.IcsScannerStatusListener;
import com.api.applications.boxer.events.PclChannelListEvent;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedEvent;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ChannelComboBox extends JComboBox<ChannelComboBoxItemWrapper>
        implements IcsScannerStatusListener, CrtProtocolListener,
        PclChannelListListener, PclChannelModifiedListener, CrtChannelListener,
        ItemListener {

    private boolean m_IsListening = true; // Off while the list is being rebuilt

    // Constructor - Build and populate the comboBox
    public ChannelComboBox(IProtocolEditorWizardUI wizardImpl) {
        // The list is built before this box registers as its own item listener, so the initial
        // selection is not pushed to NonProtocolModel.
        super(new DefaultComboBoxModel());
        _buildComboBox();
        // A non-null tooltip registers the box with Swing's ToolTipManager, so the
        // getToolTipText(MouseEvent) override below is consulted.
        this.setToolTipText(" ");
        this.addItemListener(this);
        EventNotifier.addCrtProtocolEventListener(this);
        EventNotifier.addPclChannelListEventListener(this);
        EventNotifier.addCrtChannelEventListener(this);
        EventNotifier.addPclChannelModifiedEventListener(this);
    }

    /**
     * Returns null when nothing is selected, for example when there is no current protocol.
     */
    public Wavelength getSelectedWavelength() {
        Object selObj = this.getSelectedItem();
        if (selObj == null)
            return null;
        else {
            assert (selObj instanceof ChannelComboBoxItemWrapper);

            return ((ChannelComboBoxItemWrapper) selObj).getWavelength();
        }
    }

    // Private method
    private void _buildComboBox() {
        // The previous choice is captured before the model is cleared, so it can be restored after
        // the rebuild.
        Wavelength lastWavelength = getSelectedWavelength();

        this.setMaximumSize(new Dimension(1000, UIUtility.getDefaultWidgetHeight()));
        DefaultComboBoxModel model = (DefaultComboBoxModel) this.getModel();
        m_IsListening = false;

        model.removeAllElements();
        if (ProtocolConfig.getCurrentProtocol() != null)
        {
            List wavelengthList = ProtocolConfig.getCurrentProtocol().getWavelengths();
            Wavelength firstImaging = null;

            for (Iterator iter = wavelengthList.iterator(); iter.hasNext(); ) {
                Wavelength wavelength = (Wavelength) iter.next();

                // Only these three image modes count as imaging channels.
                boolean isImagingMode =
                        ImageModeConfig.isMatchingAndValid(wavelength.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION)
                                || ImageModeConfig.isMatchingAndValid(wavelength.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D)
                                || ImageModeConfig.isMatchingAndValid(wavelength.getImageModeName(), ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY);

                ChannelComboBoxItemWrapper wrapper = new ChannelComboBoxItemWrapper(wavelength);
                // Channels that are not imaging channels are still listed, but are marked
                // disabled.
                wrapper.setEnabled(isImagingMode);
                model.addElement(wrapper);

                // Set selected index to the first imaging channel
                if (isImagingMode && firstImaging == null)
                    firstImaging = wavelength;
            }

            // Was a selection done? And is it compatible?
            boolean isLastImaging = (lastWavelength != null) &&
                    (ImageModeConfig.isMatchingAndValid(lastWavelength.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION.intValue())
                            || ImageModeConfig.isMatchingAndValid(lastWavelength.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D.intValue())
                            || ImageModeConfig.isMatchingAndValid(lastWavelength.getImageModeName(), ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY.intValue()));

            // Select imaging Item if any
            if (lastWavelength != null && isLastImaging) {
                // A new wrapper is passed in. JComboBox selects an item only if some listed
                // element equals it, so this depends on wrapper equality. Because m_IsListening is
                // still false, the item event it fires does not update NonProtocolModel.
                setSelectedItem(new ChannelComboBoxItemWrapper(lastWavelength));
            } else if (firstImaging != null) {
                setSelectedItem(new ChannelComboBoxItemWrapper(firstImaging));
            }
        }

        // Listening is re-enabled only after the selection has settled, so later user changes
        // propagate again.
        m_IsListening = true;
    }


    public void cleanup() {
        EventNotifier.removePropertyListener("current.protocol", this);
        EventNotifier.removePropertyListener("protocol.channels", this);
        EventNotifier.removePropertyListener("channelmodel.channel", this);
        EventNotifier.removePropertyListener("protocol.channels.channel_modified", this);
    }

// **** UI Interface
    @Override
    public void itemStateChanged(ItemEvent evt) {
        Wavelength selWavelength = getSelectedWavelength();
        // Writes to NonProtocolModel only outside rebuilds, and only when a wavelength is
        // selected.
        if (m_IsListening && selWavelength != null) {
            NonProtocolModel.getInstance().setCurrentWavelength(selWavelength);
        }
    }

    @Override
    public String getToolTipText(MouseEvent evt) {
        // The tooltip shows the selected item's text, or "" when there is no selection.
        if (this.getModel() != null &&
                this.getModel().getSelectedItem() != null) {
            return this.getModel().getSelectedItem().toString();
        } else
            return "";
    }

// **** Protocol and events ****
@Override
public void evtCrtProtocol(CrtProtocolEvent event) {
    // A rebuild is skipped when it is already in progress or when the event is for another
    // protocol.
    if (m_IsListening && event.isFromCurrentProtocol())
    {
        _buildComboBox();
    }
}

@Override
public void evtPclChannelList(PclChannelListEvent event) {
    if (m_IsListening && event.isFromCurrentProtocol())
        _buildComboBox();
}

@Override
public void evtPclChannelModified(PclChannelModifiedEvent event) {
    if (m_IsListening && event.isFromCurrentProtocol())
        _buildComboBox();
}

@Override
public void evtCrtChannel(CrtChannelEvent event) {
    // Follows an externally changed current channel, but only for imaging channels. Non-imaging or
    // null channels leave the selection as it is. This handler has no m_IsListening gate.
    Wavelength newChannel = event.getChannel();
    if ((newChannel != null) &&
            (ImageModeConfig.isMatchingAndValid(newChannel.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION.intValue())
                    || ImageModeConfig.isMatchingAndValid(newChannel.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D.intValue())
                    || ImageModeConfig.isMatchingAndValid(newChannel.getImageModeName(), ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY.intValue()))) {
        setSelectedItem(new ChannelComboBoxItemWrapper(newChannel));
    }
}

// **** Scanner status
@Override
public void evtIcsScannerStatus(IcsScannerStatusEvent event) {
}


// Fix the non-persistent preferred size of the area clipping the combo
@Override
public void doLayout() {
    // The finally block resets the flag even if layout throws, so getSize does not stay stuck
    // reporting the real size.
    try {
        layingOut = true;
        super.doLayout();
    } finally {
        layingOut = false;
    }
}

/**
 * True only for the duration of doLayout.
 */
private boolean layingOut = false;


@Override
public Dimension getSize() {
    Dimension dim = super.getSize();
    // During layout the real width is used, so the box's own children are placed within its actual
    // bounds. At other times callers see a width of at least the preferred width.
    if (!layingOut)
        dim.width = Math.max(dim.width, getPreferredSize().width);
    return dim;
}

}
