/*
 * Offers thumbnail sizes for acquisition: an "off" entry first, then the sizes ThumbnailUtils
 * derives from the configured limits, with the maximum capped to the camera image. The acquisition
 * variant writes each user choice to PerformanceManager, while the data-review variant only shows
 * it. Both register for performance-setting events and select the size reported in
 * "acq_thumbnails" events.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthPerformanceSettingEvent;
import com.api.applications.boxer.events.OthPerformanceSettingListener;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.utils.ThumbnailUtils;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComboBox;

/**
 * A JCombo box which sizes are possible thumbnail sizes during acquisition in Boxer.
 */
public class AcquisitionThumbnailComboBox extends JComboBox implements
        OthPerformanceSettingListener
{
    /** tooltip */
    public static final String toolTip =
            "<HTML>" +
                    "By default, the plate view displays thumbnails of the images collected<BR>" +
                    "during acquisition. In some cases, the resources needed to generate the thumbnails can slow the acquisition.<BR>" +
                    "Lower the resolution of the thumbnails or turn them off to display a default black box instead of the image<BR>" +
                    "thumbnails during acquisition.";

    /**
     * Configuration of the combo box.
     */
    public enum Configuration
    {
        DATA_REVIEW,
        ACQUISITION;
    }

    /**
     * Public constructor
     */
    public AcquisitionThumbnailComboBox(boolean forDataReview)
    {

        this.setToolTipText(AcquisitionThumbnailComboBox.toolTip);

        BoxerApplicationConfigInfo aci =
                BoxerConfigEngine.getSharedInstance().getAppConfig();

        final int minWidth = aci.getAcqThumbnailMinWidth();
        final int minHeight = aci.getAcqThumbnailMinHeight();
        int maxWidth = aci.getAcqThumbnailMaxWidth();
        int maxHeight = aci.getAcqThumbnailMaxHeight();
        // Rows bound the thumbnail height and columns its width in the check below.
        final int rows = ICScanner.getSharedInstance().getCamera().getRows();
        final int columns = ICScanner.getSharedInstance().getCamera().getColumns();

        // thumbnails can not be larger than the camera image
        if (maxHeight > rows || maxWidth > columns)
        {
            // If either limit exceeds the camera, both are replaced by the camera size, even the
            // one that fit: a 512x512 limit on a camera with 256 columns and 1024 rows becomes 256
            // wide by 1024 high.
            maxHeight = rows;
            maxWidth = columns;
        }
        // The minimum sizes are passed through unchanged; only the maximum is capped.
        List<Dimension> possibleDimensions = ThumbnailUtils.getPossibleThumbnailSizes(
                minWidth,
                minHeight,
                maxWidth,
                maxHeight);

        // option to turn off thumbnail generation
        addItem(new DimensionComboBoxWrapper(PerformanceManager.THUMBNAILS_OFF));

        for (Dimension dim : possibleDimensions)
        {

            addItem(new DimensionComboBoxWrapper(dim));
        }

        // The stored resolution is selected before the item listener exists, so this initial
        // selection is not written back to PerformanceManager.
        setSelectedValue(PerformanceManager.getSharedInstance().getAcquisitionThumbnailResolution());

        // Only the acquisition variant writes selections back; in a data-review combo, picking an
        // item changes no setting.
        if (forDataReview == false)
        {
            addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent itemEvent)
                {
                    // The deselection event for the previous item is ignored, so each change is
                    // stored once.
                    if (itemEvent.getStateChange() == ItemEvent.SELECTED)
                    {
                        Object selectedItem = itemEvent.getItem();
                        if (selectedItem instanceof DimensionComboBoxWrapper)
                        {
                            DimensionComboBoxWrapper d = (DimensionComboBoxWrapper) selectedItem;
                            PerformanceManager.getSharedInstance().setAcquisitionThumbnailResolution(d.m_Dim);
                        }
                    }
                }
            });
        }

        EventNotifier.addOthPerformanceSettingEventListener(this);
    }

    /**
     * The selected item is cast to DimensionComboBoxWrapper to unwrap its dimension.
     */
    public Dimension getSelectedValue()
    {
        return ((DimensionComboBoxWrapper) this.getSelectedItem()).m_Dim;
    }

    public void setSelectedValue(Dimension selectedValue)
    {
        setSelectedItem(new DimensionComboBoxWrapper(selectedValue));
    }

    @Override
    public void evtOthPerformanceSetting(OthPerformanceSettingEvent event)
    {
        // Only "acq_thumbnails" events carrying a Dimension change the selection; the Dimension is
        // passed as given, not wrapped as setSelectedValue does.
        if (event.getProperty().equals("acq_thumbnails")
                && event.getValue() instanceof Dimension)
        {
            this.setSelectedItem(event.getValue());
        }
    }
}
