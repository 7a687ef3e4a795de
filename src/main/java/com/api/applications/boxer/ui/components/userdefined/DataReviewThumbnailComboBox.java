/*
 * A combo box for the Data Review thumbnail resolution with two entries: off, and the default size
 * from the application config, or PerformanceManager's fallback size if that default equals the
 * off value. It starts on the resolution currently held by PerformanceManager. Unless constructed
 * with noListener, choosing an entry writes it back to PerformanceManager. Performance-setting
 * events for "dr_thumbnails" move the selection, which keeps several such boxes in step.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthPerformanceSettingEvent;
import com.api.applications.boxer.events.OthPerformanceSettingListener;
import com.api.applications.boxer.managers.PerformanceManager;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class DataReviewThumbnailComboBox extends JComboBox<DimensionComboBoxWrapper> implements OthPerformanceSettingListener {
    public static final String toolTip = "<HTML>By default, during acquisition, image thumbnails are created and stored for later<BR>"
                                               + "use in Data Review Mode. In some cases, the resources needed to generate the thumbnails can slow the acquisition.<BR>"
                                               + "If you turn this option off, the thumbnails will not be stored during acqusition. If needed, the thumbnails will be<BR>"
                                               + "generated if you choose to view them in Data Review. The generation process may be slow at that point.";

    /**
     * Default thumbnail size read once from the application config when the box is built.
     */
    private Dimension m_DefDimension;
    public DataReviewThumbnailComboBox(boolean noListener) { 
        setToolTipText(toolTip);
        BoxerApplicationConfigInfo appConfig = BoxerConfigEngine.getSharedInstance().getAppConfig();
        m_DefDimension = new Dimension(appConfig.getDrThumbnailDefWidth(), appConfig.getDrThumbnailDefHeight());
        addItem(new DimensionComboBoxWrapper(PerformanceManager.THUMBNAILS_OFF));
        // Prevents two identical "off" entries when the configured default is the off value.
        if (!m_DefDimension.equals(PerformanceManager.THUMBNAILS_OFF)) {
            addItem(new DimensionComboBoxWrapper(m_DefDimension));
        } else {
            addItem(new DimensionComboBoxWrapper(PerformanceManager.THUMBNAIL_FALLBACK));
        }

        // JComboBox selects only an existing item equal to the given wrapper; if none matches, the
        // non-editable box keeps its current selection, which is the first entry added, "off".
        setSelectedValue(PerformanceManager.getSharedInstance().getDataReviewThumbnailResolution());

        // With noListener set, selections only change the box and are not pushed to
        // PerformanceManager; the caller reads getSelectedValue instead.
        if (!noListener) {
            addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Each change also fires a DESELECTED event for the old item, which is ignored
                    // here so only the new value is stored.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        Object item = e.getItem();
                        if (item instanceof DimensionComboBoxWrapper) {
                            DimensionComboBoxWrapper dw = (DimensionComboBoxWrapper) item;
                            PerformanceManager.getSharedInstance().setDataReviewThumbnailResolution(dw.m_Dim);

                        }
                    }
                }
            });
        }
        // Registered whether or not noListener is set, so the box follows outside setting changes
        // either way.
        EventNotifier.addOthPerformanceSettingEventListener(this);
    }
    public Dimension getSelectedValue() {
        return ((DimensionComboBoxWrapper) getSelectedItem()).m_Dim;
    }
    
    public void setSelectedValue(Dimension state) {
        setSelectedItem(new DimensionComboBoxWrapper(state));
    }
    /* (non-Javadoc)
     * @see com.api.applications.boxer.events.OthPerformanceSettingListener#evtOthPerformanceSetting(com.api.applications.boxer.events.OthPerformanceSettingEvent)
     */
    @Override
    public void evtOthPerformanceSetting(OthPerformanceSettingEvent event) {
        // Since this will be called regardless of what setting has been changed, make sure this is for us
        if (!event.getProperty().equals("dr_thumbnails"))
            return;
        // Only Dimension values are acted on; any other value type for this property is ignored.
        if (event.getValue() instanceof Dimension) {
            setSelectedItem(event.getValue()); // this will trigger the listener
        }
    }

}
