/*
 * Keeps a toggle button and the PerformanceManager's acquisition thumbnail resolution in step, in
 * both directions. A click writes the resolution to the shared manager: a remembered size or the
 * fallback when selected, THUMBNAILS_OFF otherwise. Events from EventNotifier for the same
 * property update the selection and the remembered size. m_LastResolution is shared by both paths,
 * so a size set elsewhere is the one restored by the next click that turns thumbnails on.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthPerformanceSettingEvent;
import com.api.applications.boxer.events.OthPerformanceSettingListener;
import com.api.applications.boxer.managers.PerformanceManager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

/**
 * Turns the thumbnails of the plate view during acquisition on (selected) and off. Turning them
 * off remembers the thumbnail size, and turning them on again restores it (the fallback size
 * when none was remembered). The button follows changes of the setting made elsewhere.
 */
public class AcquisitionThumbnailToggleButton
	extends JToggleButton
	implements OthPerformanceSettingListener
{
	/**
	 * The last resolution seen that was not off; it stays null until one is seen, and selecting
	 * then uses THUMBNAIL_FALLBACK.
	 */
	private Dimension m_LastResolution = null;

	public AcquisitionThumbnailToggleButton()
	{
		super("Thumbnails");
		setToolTipText(AcquisitionThumbnailComboBox.toolTip);
		setFocusable(false);
		// Only an exact THUMBNAILS_OFF starts the button unselected, so a null resolution starts
		// it selected.
		setSelected(!PerformanceManager.THUMBNAILS_OFF.equals(
			PerformanceManager.getSharedInstance().getAcquisitionThumbnailResolution()));
		addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				PerformanceManager manager = PerformanceManager.getSharedInstance();
				if (isSelected()) {
					manager.setAcquisitionThumbnailResolution(
						(m_LastResolution != null) ? m_LastResolution : PerformanceManager.THUMBNAIL_FALLBACK);
				} else {
					Dimension current = manager.getAcquisitionThumbnailResolution();
					// Null and off sizes are not stored, so turning off twice keeps the size saved
					// the first time.
					if (current != null && !PerformanceManager.THUMBNAILS_OFF.equals(current)) {
						m_LastResolution = current;
					}
					manager.setAcquisitionThumbnailResolution(PerformanceManager.THUMBNAILS_OFF);
				}
			}
		});
		EventNotifier.addOthPerformanceSettingEventListener(this);
	}

	@Override
	public void evtOthPerformanceSetting(OthPerformanceSettingEvent event)
	{
		if (OthPerformanceSettingEvent.ACQUISITION_THUMBNAIL_RESOLUTION.equals(event.getProperty())
			&& event.getValue() instanceof Dimension) {
			Dimension value = (Dimension) event.getValue();
			boolean on = !PerformanceManager.THUMBNAILS_OFF.equals(value);
			if (on) {
				m_LastResolution = value;
			}
			// setSelected fires no ActionEvent, so following an outside change does not write back
			// to the manager.
			setSelected(on);
		}
	}
}
