package com.api.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.TestImageStacks;
import com.api.applications.boxer.ui.datareview.models.DataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.dialogs.explorer.MovieSetupDialog;
import com.api.applications.boxer.ui.imageviewers.ColorViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.framework.util.Debug;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A movie played from the Movie Generator through the colour viewer of a stack of 5 Z slices, and
 * the movie model's run(), which plays in the thread that calls it, as the dialog's worker expects,
 * and its loop delay.
 */
public class AnimationToolModelTest
{
	private static final String PLAY = "Display the selected frames as a movie...";
	private static final String STOP = "Stop the movie that is currently being displayed...";
	private static final String SAVE = "Save an AVI movie...";

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	private final List<Integer> m_Shown = new CopyOnWriteArrayList<Integer>();
	private final List<Long> m_ShownAt = new CopyOnWriteArrayList<Long>();

	@Test
	public void aLoopMoviePlaysUntilStopAndStopsPastTheZItOpenedAtWithoutAnException() throws Exception
	{
		TemporaryHome.use();
		File xdce = TestImageStacks.write(m_Folder.getRoot(), "movie", new String[] { "DAPI", "FITC" }, 5, "A - 1");
		ImageStackConfig.loadFile(xdce, true);
		final ImageStack stack = ImageStackConfig.getOpenedImageStack();
		final DataReviewViewerModel model = new DataReviewViewerModel();
		final ColorViewerImagePanel[] panel = new ColorViewerImagePanel[1];
		final MovieSetupDialog[] dialog = new MovieSetupDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				panel[0] = new ColorViewerImagePanel(null, model);
				model.setDRIWFZTIndices(stack, "A - 1", 0, 0, 0);
				// opened on the colour viewer at Z 1, as the viewer's tool bar opens it
				dialog[0] = new MovieSetupDialog((Window) null);
				dialog[0].setViewerPanel(null, panel[0], model);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// heard after the viewer has loaded the frame; Stop is pressed once Z 5 is shown the
			// second time, before the next frame is due
			model.addPropertyChangeListener(evt -> {
				if (evt.getPropertyName().equals(IDataReviewViewerModel.Z_INDEX_PROPERTY)) {
					m_Shown.add(model.getDRZIndex());
					if (m_Shown.size() == 9)
						SwingUtilities.invokeLater(() -> _button(dialog[0], STOP).doClick());
				}
			});
		});
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			SwingUtilities.invokeAndWait(() -> _button(dialog[0], PLAY).doClick());
			for (int i = 0; i < 400 && m_Shown.size() < 3; i++)
				Thread.sleep(10);
			assertTrue("Stop enabled while playing", _enabled(dialog[0], STOP));
			assertFalse("Play disabled while playing", _enabled(dialog[0], PLAY));
			assertFalse("Save disabled while playing", _enabled(dialog[0], SAVE));
			for (int i = 0; i < 500 && !_enabled(dialog[0], PLAY); i++)
				Thread.sleep(10);
			assertTrue("Play enabled after Stop", _enabled(dialog[0], PLAY));
			assertFalse("Stop disabled after Stop", _enabled(dialog[0], STOP));
			// Z 1 was shown when the movie started, so its first frame changes nothing
			List<Integer> stopped = new ArrayList<Integer>(m_Shown);
			assertEquals(Arrays.asList(1, 2, 3, 4, 0, 1, 2, 3, 4), stopped);
			Thread.sleep(300);
			assertEquals("no frame after Stop", stopped, m_Shown);
			assertEquals("the viewer shows the model's Z", model.getDRZIndex(), panel[0].get5DImage().getCurrentZSection());

			// a print thread writes the log in order: once the mark is out, all before it is
			Debug.warn("end of the movie test");
			for (int i = 0; i < 200 && !log.toString().contains("end of the movie test"); i++)
				Thread.sleep(10);
			assertTrue(log.toString().contains("end of the movie test"));
			assertFalse(log.toString(), log.toString().contains("outside the image"));
		} finally {
			System.setOut(out);
			SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
		}
	}

	@Test
	public void aForwardMovieWithAZIncrementOfTwoShowsEverySecondZ() throws Exception
	{
		TemporaryHome.use();
		File xdce = TestImageStacks.write(m_Folder.getRoot(), "movie", new String[] { "DAPI", "FITC" }, 5, "A - 1");
		ImageStackConfig.loadFile(xdce, true);
		final ImageStack stack = ImageStackConfig.getOpenedImageStack();
		final DataReviewViewerModel model = new DataReviewViewerModel();
		final MovieSetupDialog[] dialog = new MovieSetupDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				ColorViewerImagePanel panel = new ColorViewerImagePanel(null, model);
				model.setDRIWFZTIndices(stack, "A - 1", 0, 0, 0);
				dialog[0] = new MovieSetupDialog((Window) null);
				dialog[0].setViewerPanel(null, panel, model);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			model.addPropertyChangeListener(evt -> {
				if (evt.getPropertyName().equals(IDataReviewViewerModel.Z_INDEX_PROPERTY))
					m_Shown.add(model.getDRZIndex());
			});
			// the Z slice increment (the second spinner) set to 2, played Forward
			List<BoxerNumberSpinner> spinners = new ArrayList<BoxerNumberSpinner>();
			_spinners(dialog[0], spinners);
			spinners.get(1).setValue(2);
			_radio(dialog[0], "Forward").setSelected(true);
		});
		try {
			SwingUtilities.invokeAndWait(() -> _button(dialog[0], PLAY).doClick());
			for (int i = 0; i < 500 && !_enabled(dialog[0], PLAY); i++)
				Thread.sleep(10);
			assertTrue("Play enabled after the movie", _enabled(dialog[0], PLAY));
			// Z 1 was shown when the movie started, so its first frame changes nothing
			assertEquals(Arrays.asList(2, 4), m_Shown);
		} finally {
			SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
		}
	}

	@Test
	public void aForwardMovieReturnsFromRunAfterItsLastFrame() throws Exception
	{
		AnimationToolModel movie = _movie(AnimationToolModel.PlayMode.PLAY_METHOD_FORWARD);
		movie.run();
		assertEquals(Arrays.asList(1, 2, 3), m_Shown);
		assertFalse(movie.isRunning());
	}

	@Test
	public void aLoopMovieWaitsItsLoopDelayInMillisecondsBetweenPasses() throws Exception
	{
		final AnimationToolModel movie = _movie(AnimationToolModel.PlayMode.PLAY_METHOD_LOOP);
		// the Movie Generator's repeat delay of 0.30 s
		movie.setLoopDelay(300);
		Thread player = new Thread(() -> movie.run());
		player.start();
		for (int i = 0; i < 300 && m_Shown.size() < 4; i++)
			Thread.sleep(10);
		movie.synchronizedStop();
		assertEquals(Arrays.asList(1, 2, 3, 1), m_Shown.subList(0, Math.min(4, m_Shown.size())));
		assertTrue(m_ShownAt.get(3) - m_ShownAt.get(2) >= 300);
	}

	/** A movie of Z 1 to 3, 1 ms a frame, through a review model that notes the Z shown and when. */
	private AnimationToolModel _movie(AnimationToolModel.PlayMode mode) throws Exception
	{
		IDataReviewViewerModel model = (IDataReviewViewerModel) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IDataReviewViewerModel.class }, (proxy, method, args) -> {
					if (method.getName().equals("setDRZIndex")) {
						m_ShownAt.add(System.currentTimeMillis());
						m_Shown.add((Integer) args[0]);
					}
					return null;
				});
		AnimationToolModel movie = new AnimationToolModel();
		movie.setViewerImagePanel(new ViewerImagePanel(null, null, null, null, 64, 64), model);
		movie.setPlayMode(mode);
		movie.setLoopThruZ(true);
		movie.setStartZ(1);
		movie.setEndZ(3);
		movie.setDelay(1);
		return movie;
	}

	private static boolean _enabled(final MovieSetupDialog dialog, final String tip) throws Exception
	{
		final boolean[] enabled = new boolean[1];
		SwingUtilities.invokeAndWait(() -> enabled[0] = _button(dialog, tip).isEnabled());
		return enabled[0];
	}

	/** The dialog's spinners, in the order they are laid out. */
	private static void _spinners(Container parent, List<BoxerNumberSpinner> spinners)
	{
		for (Component c : parent.getComponents()) {
			if (c instanceof BoxerNumberSpinner)
				spinners.add((BoxerNumberSpinner) c);
			else if (c instanceof Container)
				_spinners((Container) c, spinners);
		}
	}

	/** The dialog's radio button of that text. */
	private static JRadioButton _radio(Container parent, String text)
	{
		for (Component c : parent.getComponents()) {
			if (c instanceof JRadioButton && text.equals(((JRadioButton) c).getText()))
				return (JRadioButton) c;
			if (c instanceof Container) {
				JRadioButton b = _radio((Container) c, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** The dialog's button of that tool tip (its buttons show icons only). */
	private static JButton _button(Container parent, String tip)
	{
		for (Component c : parent.getComponents()) {
			if (c instanceof JButton && tip.equals(((JButton) c).getToolTipText()))
				return (JButton) c;
			if (c instanceof Container) {
				JButton b = _button((Container) c, tip);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
