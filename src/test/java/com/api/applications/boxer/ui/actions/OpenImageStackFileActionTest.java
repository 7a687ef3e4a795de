/*
 * Drives the running program's Open Image Stack submenu and checks what Review shows afterwards.
 * Test stacks are written into a temporary folder. ProgramDriver.s_ChosenFile is set just before a
 * click so that the file chooser the action opens is answered with that file. It is cleared
 * afterwards so that later choosers in the shared program are not answered with it. Clicks run
 * inside invokeAndWait, and the display-mode and stack assertions read the window once that call
 * has returned.
 */
package com.api.applications.boxer.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.components.userdefined.ColorCameraButton;
import com.api.applications.boxer.ui.components.userdefined.DataReviewOpenButton;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;

import java.awt.Component;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Application > Open Image Stack > File... and Current Image Stack... of the running program, as
 * the user uses them.
 */
public class OpenImageStackFileActionTest
{
	private static final String PREFIX = "OPEN:";

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/**
	 * A scan shown in Review is stopped; back in Setup a stack opened from the menu is shown in
	 * Review.
	 */
	@Test
	public void aStackOpenedInSetupAfterAStoppedScanIsShownInReview() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		// The stack holds wells A - 1 and B - 2 in the root of the temporary folder.
		final File xdce = TestImageStacks.write(m_Folder.getRoot(), "plate", 1, "A - 1", "B - 2");
		// Leaves the program after a scan stopped at its first well, the state the test starts
		// from; the empty callback adds nothing.
		ProgramDriver.scanToFirstWellThenStop(window, PREFIX, () -> {});

		ProgramDriver.s_ChosenFile = xdce;
		SwingUtilities.invokeAndWait(() -> {
			// The assertion sits in the same event-thread task, so Setup is known to be showing
			// before File... is clicked.
			ProgramDriver.find(window, AbstractButton.class, "Setup").doClick();
			assertEquals(BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT, window.getCurrentDisplayMode());
			_openImageStackItem(window, "File...").doClick();
		});
		ProgramDriver.s_ChosenFile = null;
		assertEquals(BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW, window.getCurrentDisplayMode());
		// Review must hold the very file that was chosen, not just some stack.
		assertEquals(xdce, BoxerAppWindow.getDataReviewOverviewRenderer().getDataReviewModel().getDRImageStack().getFile());
	}

	/** A stack opened from the menu heads the recent files of Review's Open button. */
	@Test
	public void aStackOpenedFromTheMenuHeadsTheRecentFilesOfReviewsOpenButton() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		final File xdce = TestImageStacks.write(m_Folder.getRoot(), "recent", 1, "A - 1");
		// Message boxes raised while opening are acknowledged, so the click returns.
		ProgramDriver.answerDialogs(PREFIX, null);
		ProgramDriver.s_ChosenFile = xdce;
		SwingUtilities.invokeAndWait(() -> _openImageStackItem(window, "File...").doClick());
		ProgramDriver.s_ChosenFile = null;
		JPopupMenu recent = ProgramDriver.find(window, DataReviewOpenButton.class, null).getMenu();
		// The first entry of the recent-files popup carries the path as its tooltip; an empty
		// popup is compared as "no recent files" so the failure names that case.
		assertEquals(xdce.getPath(), recent.getComponentCount() > 0 ? ((JComponent) recent.getComponent(0)).getToolTipText() : "no recent files");
	}

	/**
	 * A colour image taken in Setup (a mini scan, which takes the time series out of its protocol)
	 * is the current image stack that Review shows.
	 */
	@Test
	public void theCurrentStackOfAColourImageTakenInSetupIsShownInReview() throws Exception
	{
		final BoxerAppWindow window = RunningProgram.window();
		SwingUtilities.invokeAndWait(() -> {
			ProgramDriver.find(window, AbstractButton.class, "Setup").doClick();
			// A colour image runs as a mini scan, which adds the MINSCAN protocol while it runs,
			// so its presence right after the click shows that the image started.
			ProgramDriver.find(window, ColorCameraButton.class, null).getMainButton().doClick();
		});
		assertNotNull("the colour image was not started", ProtocolConfig.findProtocolByName("MINSCAN"));
		// Waits up to 600 polls of 100 ms for MINSCAN to be removed, which marks the colour image
		// as finished.
		for (int i = 0; i < 600 && ProtocolConfig.findProtocolByName("MINSCAN") != null; i++)
			Thread.sleep(100);

		SwingUtilities.invokeAndWait(() -> _openImageStackItem(window, "Current Image Stack...").doClick());
		assertEquals(BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW, window.getCurrentDisplayMode());
		// assertSame requires Review to show the acquired stack object itself rather than an equal
		// one.
		assertSame(ImageStackConfig.getAcquiredImageStack(), BoxerAppWindow.getDataReviewOverviewRenderer().getDataReviewModel().getDRImageStack());
	}

	/** The item of the Application menu's Open Image Stack menu. */
	private static JMenuItem _openImageStackItem(BoxerAppWindow window, String text)
	{
		// Checks every top-level menu and its direct submenus for "Open Image Stack...", then
		// returns the first item whose text matches exactly; a missing item fails the test instead
		// of returning null.
		for (int m = 0; m < window.getBoxerMenuBar().getMenuCount(); m++)
		{
			for (Component sub : window.getBoxerMenuBar().getMenu(m).getMenuComponents())
			{
				if (!(sub instanceof JMenu) || !"Open Image Stack...".equals(((JMenu) sub).getText()))
					continue;
				for (Component item : ((JMenu) sub).getMenuComponents())
				{
					if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText()))
						return (JMenuItem) item;
				}
			}
		}
		throw new AssertionError("No Open Image Stack item " + text);
	}
}
