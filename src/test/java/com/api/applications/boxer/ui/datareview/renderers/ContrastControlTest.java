/*
 * Checks that the contrast sliders reach three viewers of the running window: the acquisition
 * renderer's focused panel, the review explorer's focused viewer, and the preview once an image
 * arrives after a clear. Each test first has RunningProgram.window() bring up the window, then
 * does all its Swing work inside invokeAndWait, so components are read and changed on the event
 * thread. The helpers find the toolbar sliders by walking the component tree and drive the second
 * slider found, which the tests treat as the maximum.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.DisplayScalingToolbarPanel;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The contrast sliders of the running program's viewers act on the viewer shown (and focused), and
 * come back after the preview clears its image.
 */
public class ContrastControlTest
{
	/**
	 * Depth-first walk that gathers the direct JSlider children of every
	 * DisplayScalingToolbarPanel under root, in component order. A panel is also recursed into
	 * like any container, which finds panels nested deeper but never adds a slider twice. Returns
	 * an empty list when there is no such panel.
	 */
	private static List<JSlider> _sliders(Container root)
	{
		List<JSlider> found = new ArrayList<JSlider>();
		for (Component c : root.getComponents())
		{
			if (c instanceof DisplayScalingToolbarPanel)
				for (Component s : ((Container) c).getComponents())
					if (s instanceof JSlider)
						found.add((JSlider) s);
			if (c instanceof Container)
				found.addAll(_sliders((Container) c));
		}
		return found;
	}

	/** Moves the maximum slider and checks that the scaling of the given panel took it. */
	private static void _assertMaximumReaches(Container viewer, DisplayScalingModel scaling)
	{
		// Index 1 assumes the first toolbar found lists its minimum slider before its maximum;
		// with fewer than two sliders, get throws IndexOutOfBoundsException. The midpoint is
		// always inside the slider's range: a range of 0 to 4095 gives 2047 by integer division.
		JSlider maximum = _sliders(viewer).get(1);
		int value = (maximum.getMinimum() + maximum.getMaximum()) / 2;
		maximum.setValue(value);
		// The 0.5 tolerance lets an int slider value match the double display maximum.
		assertEquals(value, scaling.getDisplayMax(scaling.getSelectedChannel()), 0.5);
	}

	@Test
	public void theAcquisitionContrastActsOnTheViewersOfTheProtocolChannels() throws Exception
	{
		RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionByChannelRenderer acquisition = BoxerAppWindow.getAcquisitionByChannelRenderer();
			// Gives the renderer two channels before its focused panel is asked for.
			acquisition.setFilterNameList(new String[] { "DAPI/DAPI", "FITC/FITC" });
			_assertMaximumReaches(acquisition, acquisition.getFocusedImagePanel().getDisplayScalingModel());
		});
	}

	@Test
	public void theReviewContrastActsOnTheFocusedViewer() throws Exception
	{
		BoxerAppWindow window = RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			DataReviewCompositeRenderer explorer = window.getActiveImageExplorer();
			// Focusing the viewer keyed "KEY | 1" makes it the one the explorer's sliders are
			// expected to drive.
			explorer.getDataReviewModel("KEY | 1").setFocusWindow(true);
			_assertMaximumReaches(explorer, explorer.getImageExplorerPanel("KEY | 1").getDisplayScalingModel());
		});
	}

	@Test
	public void thePreviewContrastComesBackWithTheNextImage() throws Exception
	{
		RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			ProtocolByChannelRenderer preview = BoxerAppWindow.getProtocolByChannelRenderer();
			// A null image must leave every slider disabled; unlockUI, which the preview calls
			// when an image arrives, must enable them all again.
			preview.set5DImage(null);
			for (JSlider slider : _sliders(preview))
				assertFalse(slider.isEnabled());

			// what the preview does when an image has arrived
			preview.getToolbar().unlockUI();
			for (JSlider slider : _sliders(preview))
				assertTrue(slider.isEnabled());
		});
	}
}
