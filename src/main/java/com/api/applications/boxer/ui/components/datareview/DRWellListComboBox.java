/*
 * Keeps a combo box of well labels in step with a data review model. A data reset or a new image
 * stack rebuilds the list from the scanned wells, and a well id change moves the selection; both
 * run with m_IsListening cleared, so they are not taken for user choices. A user choice is turned
 * from its label back into a well id in itemStateChanged, written to the model and sent on to
 * synced viewers. The items are labels only, so the well id is recovered through WellInfo every
 * time.
 */
package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthDataReviewRequestEvent;
import com.api.applications.boxer.ui.datareview.models.DataReviewSyncModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.icsconnector.data.WellInfo;
import com.api.scripting.IJyWell;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Lists the scanned wells of the data review model's image stack by label (such as "B - 3") and
 * selects the model's well. A user selection selects the well in the model and, when viewers are
 * synced, in the others.
 */
public class DRWellListComboBox extends JComboBox<String> implements PropertyChangeListener, ItemListener
{
    private final IDataReviewViewerModel m_Model;

    /** False while the list is rebuilt or follows the model, so that is not sent back. */
    private boolean m_IsListening = true;

    public DRWellListComboBox(IDataReviewViewerModel model)
    {
        super(new DefaultComboBoxModel<String>());
        m_Model = model;
        setToolTipText("Well");
        // Filled before the listeners are added, so the first fill reaches neither the model nor
        // itemStateChanged.
        _rebuild();
        addItemListener(this);
        m_Model.addPropertyChangeListener(this);
    }

    private void _rebuild()
    {
        m_IsListening = false;
        try
        {
            DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) getModel();
            // Clearing and re-adding makes DefaultComboBoxModel select the first well by itself;
            // that fires item events, which itemStateChanged ignores while m_IsListening is false.
            model.removeAllElements();
            for (IJyWell well : m_Model.getDRScannedWells())
            {
                model.addElement(WellInfo.wellIdToWellLabel(well.getWellId()));
            }
            _selectModelWell();
        }
        finally
        {
            m_IsListening = true;
        }
    }

    private void _selectModelWell()
    {
        String wellId = m_Model.getDRWellId();
        // With no well id in the model, the selection stays where the rebuild or the last choice
        // left it, which after a rebuild is the first well.
        if (wellId != null && !wellId.isEmpty())
        {
            // Selection is by label; a label that is not in the list leaves a non-editable combo
            // box's selection unchanged.
            setSelectedItem(WellInfo.wellIdToWellLabel(wellId));
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        String name = event.getPropertyName();
        if (name.equals(IDataReviewViewerModel.DATA_RESET_PROPERTY) || name.equals(IDataReviewViewerModel.IMAGE_STACK_PROPERTY))
        {
            _rebuild();
        }
        else if (name.equals(IDataReviewViewerModel.WELLID_PROPERTY))
        {
            m_IsListening = false;
            try
            {
                _selectModelWell();
            }
            finally
            {
                m_IsListening = true;
            }
        }
    }

    @Override
    public void itemStateChanged(ItemEvent event)
    {
        // A change of selection fires DESELECTED for the old item and SELECTED for the new one;
        // only the second is acted on.
        if (!m_IsListening || event.getStateChange() != ItemEvent.SELECTED)
        {
            return;
        }
        String wellId = WellInfo.wellLabelToWellId((String) event.getItem());
        // A label WellInfo cannot convert, or the well the model already has, is neither written
        // nor sent.
        if (wellId != null && !wellId.equals(m_Model.getDRWellId()))
        {
            m_Model.setDRWellId(wellId);
            if (DataReviewSyncModel.getInstance().isSynced())
            {
                EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.SYNC_WELLID_CHANGE, -1, wellId);
            }
        }
    }
}
