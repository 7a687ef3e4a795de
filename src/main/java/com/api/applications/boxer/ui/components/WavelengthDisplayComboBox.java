/*
 * Keeps a combo box of channel labels in step with a data review model in both directions. A new
 * image stack or a data reset rebuilds the list, and a channel index change moves the selection. A
 * user selection goes back to the model through itemStateChanged and setDRChannelIndex.
 * m_IsListening is cleared around every change that comes from the model, so those changes are not
 * written back as if the user had chosen them.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Lists the channels of the data review model's image stack by label and shows the model's
 * channel. Choosing a channel makes it the model's channel.
 */
public class WavelengthDisplayComboBox extends JComboBox<String> implements PropertyChangeListener, ItemListener {

    private final IDataReviewViewerModel m_Model;
    /**
     * Same order as the combo box items, so a selected index also indexes this list; both are
     * filled in the same loop.
     */
    private final List<Wavelength> m_Wavelengths = new ArrayList<Wavelength>();

    /** False while the list is rebuilt or follows the model, so that is not sent back. */
    private boolean m_IsListening = true;

    public WavelengthDisplayComboBox(final IDataReviewViewerModel model) {
        super(new DefaultComboBoxModel<String>());
        m_Model = model;
        setToolTipText("Channel shown");
        // Filled before the listeners are added, so the first fill reaches neither the model nor
        // itemStateChanged.
        _rebuild();
        addItemListener(this);
        m_Model.addPropertyChangeListener(this);
    }

    private void _rebuild() {
        m_IsListening = false;
        try {
            final DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) getModel();
            // Clearing the items and adding the first one makes DefaultComboBoxModel select it by
            // itself, which fires item events; m_IsListening is false here, so they are ignored.
            model.removeAllElements();
            m_Wavelengths.clear();
            // With no image stack or no protocol, the list stays empty and nothing is selected.
            if (m_Model.getDRImageStack() != null && m_Model.getDRImageStack().getProtocol() != null) {
                for (final Object w : m_Model.getDRImageStack().getProtocol().getWavelengths()) {
                    final Wavelength wavelength = (Wavelength) w;
                    m_Wavelengths.add(wavelength);
                    model.addElement(wavelength.getLabel());
                }
            }
            _selectModelChannel();
        } finally {
            m_IsListening = true;
        }
    }

    private void _selectModelChannel() {
        final int index = m_Model.getDRChannelIndex();
        // An index outside the items, such as -1 or one past the last, leaves the selection as it
        // is.
        if (index >= 0 && index < getItemCount()) {
            setSelectedIndex(index);
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        final String name = event.getPropertyName();
        if (name.equals(IDataReviewViewerModel.IMAGE_STACK_PROPERTY) || name.equals(IDataReviewViewerModel.DATA_RESET_PROPERTY)) {
            _rebuild();
        } else if (name.equals(IDataReviewViewerModel.WV_INDEX_PROPERTY)) {
            m_IsListening = false;
            try {
                _selectModelChannel();
            } finally {
                m_IsListening = true;
            }
        }
    }

    @Override
    public void itemStateChanged(final ItemEvent event) {
        if (!m_IsListening || event.getStateChange() != ItemEvent.SELECTED) {
            return;
        }
        final int index = getSelectedIndex();
        // With three channels, choosing the second gives index 1; it is written, with that
        // wavelength's pair, only if the model's index is not already 1.
        if (index >= 0 && index < m_Wavelengths.size() && index != m_Model.getDRChannelIndex()) {
            m_Model.setDRChannelIndex(index, m_Wavelengths.get(index).wavelengthPairAsStrings());
        }
    }
}
