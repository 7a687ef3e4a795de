/*
 * Saves two display methods in turn through the preferences dialog under TemporaryHome.use().
 * After each save it drops the cached PreferenceConfigInfo so the next access reads the
 * preferences again, as after a restart. It then checks that both ColorMapManager's default color
 * map and a newly built dialog show the saved choice.
 */
package com.api.applications.boxer.ui.dialogs;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.tools.color.ColorMapComboBox;
import com.api.tools.color.ColorMapManager;
import com.api.tools.color.ColorMapModel;

import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Preferences saved on the shipped configuration (whose browser list lacks the preference's
 * default browser): the Default Display Method chosen is kept through Save and a new read of the
 * preferences, as after a restart, is the viewers' default color map and is shown again.
 */
public class BoxerPreferencesDialogTest
{
	@Test
	public void defaultDisplayMethodIsKeptThroughSaveAndANewRead() throws Exception
	{
		TemporaryHome.use();
		// Two names in turn, so the second save must replace the first; a value left over from the
		// first save would fail the check.
		for (String name : new String[] { ColorMapManager.MONOCHROME, ColorMapManager.AUTO_COLOR_HDR })
		{
			SwingUtilities.invokeAndWait(() -> {
				BoxerPreferencesDialog dialog = new BoxerPreferencesDialog(null);
				ProgramDriver.find(dialog, ColorMapComboBox.class, null).setSelectedItem(ColorMapManager.getSharedInstance().getColorMap(name));
				ProgramDriver.find(dialog, JButton.class, "Save").doClick();
			});
			// Setting the private static s_Instance to null makes the next PreferenceConfigInfo
			// access build a fresh instance instead of returning the cached one.
			Field instance = PreferenceConfigInfo.class.getDeclaredField("s_Instance");
			instance.setAccessible(true);
			instance.set(null, null);

			// Checked outside the event thread, after the reset, so the default comes from the
			// newly read preferences.
			assertEquals(name, ColorMapManager.getDefaultColorMap().getName());
			SwingUtilities.invokeAndWait(() -> assertEquals(name,
					((ColorMapModel) ProgramDriver.find(new BoxerPreferencesDialog(null), ColorMapComboBox.class, null).getSelectedItem()).getName()));
		}
	}
}
