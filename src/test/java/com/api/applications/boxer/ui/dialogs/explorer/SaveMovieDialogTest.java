/*
 * Writes a two-channel test stack of 5 Z slices for well A - 1, loads it, shows a
 * ColorViewerImagePanel in a frame and binds a MovieSetupDialog to it. The SaveMovieDialog owned
 * by that dialog saves a Z movie with an increment of 2. The Swing work runs on the event dispatch
 * thread, while the test thread polls for the finished AVI and reads its frame count.
 */
package com.api.applications.boxer.ui.dialogs.explorer;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.ui.datareview.models.DataReviewViewerModel;
import com.api.applications.boxer.ui.imageviewers.ColorViewerImagePanel;
import com.api.applications.boxer.ui.panels.RunningProgram;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A movie of a stack of 5 Z slices saved from the Movie Generator's Save Movie dialog. */
public class SaveMovieDialogTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void aZMovieSavedWithAnIncrementOfTwoHoldsEverySecondZ() throws Exception
	{
		RunningProgram.window();
		File xdce = TestImageStacks.write(m_Folder.getRoot(), "movie", new String[] { "DAPI", "FITC" }, 5, "A - 1");
		ImageStackConfig.loadFile(xdce, true);
		final ImageStack stack = ImageStackConfig.getOpenedImageStack();
		final DataReviewViewerModel model = new DataReviewViewerModel();
		// The one-element array lets the lambda store the dialog, which the finally block disposes
		// later.
		final MovieSetupDialog[] dialog = new MovieSetupDialog[1];
		final JFrame frame = new JFrame();
		// The file the save is expected to write for well A - 1, field 1.
		final File avi = new File(m_Folder.getRoot(), "A - 1(fld 1).avi");
		SwingUtilities.invokeAndWait(() -> {
			try {
				ColorViewerImagePanel panel = new ColorViewerImagePanel(null, model);
				model.setDRIWFZTIndices(stack, "A - 1", 0, 0, 0);
				// the frames are taken from the shown panel
				panel.setPreferredSize(new Dimension(200, 150));
				frame.getContentPane().add(panel);
				frame.pack();
				frame.setVisible(true);
				dialog[0] = new MovieSetupDialog((Window) null);
				dialog[0].setViewerPanel(null, panel, model);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			SaveMovieDialog save = null;
			for (Window w : dialog[0].getOwnedWindows())
				if (w instanceof SaveMovieDialog)
					save = (SaveMovieDialog) w;
			// all 5 Z slices, every second one
			save.m_ZSectionRadioButton.setSelected(true);
			save.m_ZSectionIncrementSpinner.setValue(2);
			save._saveMovie(Collections.singletonList(new MovieWellFieldData("A - 1", 0, m_Folder.getRoot())));
		});
		try (RandomAccessFile file = _finished(avi)) {
			// the main header's frame count, which finishAVI sets to the frames written
			file.seek(48);
			// Offset 48 is the RIFF header (12 bytes), the hdrl LIST header (12) and the avih id
			// and size (8), then four 4-byte fields. An increment of 2 over 5 slices takes Z 1, 3
			// and 5, so 3 frames; AVI is little-endian, hence reverseBytes.
			assertEquals(3, Integer.reverseBytes(file.readInt()));
		} finally {
			// Disposing the windows keeps them from outliving the test.
			SwingUtilities.invokeAndWait(() -> {
				dialog[0].dispose();
				frame.dispose();
			});
		}
	}

	/** The movie once finishAVI has written the RIFF size. */
	private static RandomAccessFile _finished(File avi) throws Exception
	{
		// Up to 1000 polls 20 ms apart, about 20 seconds in all.
		for (int i = 0; i < 1000; i++) {
			// More than 8 bytes means the RIFF size field at bytes 4 to 7 can be read.
			if (avi.length() > 8) {
				RandomAccessFile file = new RandomAccessFile(avi, "r");
				file.seek(4);
				// The size stays 0 until finishAVI writes it; a non-zero value reads as non-zero
				// in either byte order.
				if (file.readInt() != 0)
					return file;
				// Closed before the next poll; a returned file is closed by the caller's
				// try-with-resources.
				file.close();
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the movie was not finished");
	}
}
