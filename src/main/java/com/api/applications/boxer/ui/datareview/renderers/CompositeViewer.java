/*
 * Builds a multi-channel viewer around one shared data review model and keeps its parts in step
 * with that model. Each event that changes the stack, the well or the field renames the viewer.
 * When the stack's channel count changes, the single channel panels and their proxy models are
 * released and made again. A main area holds either the color panel or one channel panel, and the
 * strip below it holds every other channel panel. Movie mode stops the rebuild until it is turned
 * off again.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.datareview.models.DataReviewByChannelProxyModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.StatusBarModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.ColorViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.SingleChannelViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.panels.utils.DataReviewTransferHandler;
import com.api.framework.util.Debug;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.tools.displayscaling.ColorDisplayScalingModel;
import com.api.tools.displayscaling.DisplayScalingModel;
import com.api.tools.roi.ImageRoiTool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A viewer of all channels of a field: a title over the main panel, by default a color panel that
 * blends the enabled channels as the viewer's color display scaling model sets them, and a strip
 * with one single channel panel per channel of the stack. Double clicking a strip panel makes it
 * the main one; setColorMainRenderer brings the color panel back. The viewer loads the image its
 * data review model names, and takes visuals dropped on it.
 */
@SuppressWarnings("serial")
public class CompositeViewer extends BaseViewer implements DataReviewTransferHandler.IVisualsTransfer, PropertyChangeListener
{
	/** The title of a viewer that shows no image. */
	public static final String EMPTY_TITLE = "Empty";

	/**
	 * The strip's preferred height in pixels; its width is 0 because the south area of the
	 * BorderLayout stretches it to the viewer's width.
	 */
	private static final int STRIP_HEIGHT = 90;

	private final BoxerAppWindow m_MainFrame;
	private final StatusBarModel m_StatusBarModel;
	private final ColorDisplayScalingModel m_ColorDisplayScalingModel;
	private final ColorViewerImagePanel m_ColorPanel;
	/**
	 * Kept in step with m_ChannelModels: the panel and the model at the same index belong to the
	 * same channel, and they are released together.
	 */
	private final List<SingleChannelViewerImagePanel> m_ChannelPanels = new ArrayList<SingleChannelViewerImagePanel>();
	private final List<DataReviewByChannelProxyModel> m_ChannelModels = new ArrayList<DataReviewByChannelProxyModel>();
	private final JPanel m_MainHolder = new JPanel(new BorderLayout());
	private final JPanel m_Strip = new JPanel();
	/**
	 * Always either m_ColorPanel or one of m_ChannelPanels, and the only component in
	 * m_MainHolder.
	 */
	private ViewerImagePanel m_MainPanel;
	/**
	 * While true, model events still update the title but do not rebuild the channel panels.
	 */
	private boolean m_MovieMode = false;

	public CompositeViewer(BoxerAppWindow mainFrame, IMultipleRendererContainer parent, IDataReviewViewerModel model,
			StatusBarModel statusBarModel, ImageRoiTool imageRoiTool, String key, String title) throws FailedToAllocateMemoryException
	{
		super(model, imageRoiTool, key, title);
		m_MainFrame = mainFrame;
		m_StatusBarModel = statusBarModel;
		m_ColorDisplayScalingModel = new ColorDisplayScalingModel(key, true);
		m_ColorPanel = new ColorViewerImagePanel(mainFrame, model, m_ColorDisplayScalingModel, statusBarModel);
		m_MainPanel = m_ColorPanel;
		m_MainHolder.add(m_ColorPanel, BorderLayout.CENTER);
		m_Strip.setPreferredSize(new Dimension(0, STRIP_HEIGHT));
		// Hidden until _rebuildStrip finds more than one channel.
		m_Strip.setVisible(false);
		add(m_MainHolder, BorderLayout.CENTER);
		add(m_Strip, BorderLayout.SOUTH);
		// Registered last, so every field is set before the first event can arrive.
		model.addPropertyChangeListener(this);
	}

	/** The panel that shows the blended channels. */
	public ViewerImagePanel getColorRenderer()
	{
		return m_ColorPanel;
	}

	public ColorDisplayScalingModel getColorDisplayScalingModel()
	{
		return m_ColorDisplayScalingModel;
	}

	/**
	 * Makes the color panel the main one again and draws it anew from the model's current image:
	 * used once a stack has been (re)loaded.
	 */
	public void setColorMainRenderer()
	{
		_setMainPanel(m_ColorPanel);
		m_ColorPanel.refresh(true);
	}

	/** Swaps the given panel into the main area; the panel that was there goes back to its place. */
	private void _setMainPanel(ViewerImagePanel panel)
	{
		// Swapping in the panel that is already main would only force a relayout.
		if (panel == m_MainPanel)
			return;
		m_MainHolder.removeAll();
		m_MainPanel = panel;
		// A Swing component has only one parent, so adding a strip panel here takes it out of the
		// strip; _rebuildStrip then puts the former main channel panel back. With 3 channels,
		// double clicking channel 1 leaves channels 0 and 2 in the strip. The color panel never
		// goes into the strip and comes back only through setColorMainRenderer.
		m_MainHolder.add(panel, BorderLayout.CENTER);
		_rebuildStrip();
		revalidate();
		repaint();
	}

	private void _rebuildStrip()
	{
		m_Strip.removeAll();
		// With one row set, GridLayout takes the column count from the panels actually added, so
		// the strip's panels share its width evenly; the Math.max keeps the column value at least
		// 1 when there are no channels.
		m_Strip.setLayout(new GridLayout(1, Math.max(1, m_ChannelPanels.size())));
		for (SingleChannelViewerImagePanel panel : m_ChannelPanels)
		{
			// The channel panel in the main area is left out of the strip.
			if (panel != m_MainPanel)
				m_Strip.add(panel);
		}
		// A single channel stack shows only the main area, because one strip panel would repeat
		// what the color panel already shows.
		m_Strip.setVisible(m_ChannelPanels.size() > 1);
		m_Strip.revalidate();
	}

	/**
	 * Makes one single channel panel per channel of the model's stack, each with its own channel
	 * of the shared model, when the number of channels changed.
	 */
	private void _updateChannelPanels()
	{
		ImageStack stack = m_Model.getDRImageStack();
		// No stack counts as zero channels, so the loop below releases every channel panel and
		// makes none.
		int channels = stack != null ? m_Model.getDRNumberOfChannels() : 0;
		// If a new stack has the same channel count, the panels are kept; they see the new image
		// through their proxy models over the shared model.
		if (channels == m_ChannelPanels.size())
			return;
		// Done first so that no channel panel about to be released is still in the main area.
		setColorMainRenderer();
		for (int c = 0; c < m_ChannelPanels.size(); c++)
		{
			m_ChannelPanels.get(c).release();
			m_ChannelModels.get(c).release();
		}
		m_ChannelPanels.clear();
		m_ChannelModels.clear();
		for (int c = 0; c < channels; c++)
		{
			// Each proxy wraps the shared model and holds one fixed channel index, so every panel
			// follows the same well, field and time point as the viewer.
			DataReviewByChannelProxyModel channelModel = new DataReviewByChannelProxyModel(m_Model);
			channelModel.setDRChannelIndex(c, _channelName(stack, c));
			try
			{
				final SingleChannelViewerImagePanel panel = new SingleChannelViewerImagePanel(m_MainFrame, channelModel, null, m_StatusBarModel);
				panel.addMouseListener(new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent e)
					{
						// Only a double click swaps; a single click goes on to the panel's own
						// handling.
						if (e.getClickCount() == 2)
							_setMainPanel(panel);
					}
				});
				m_ChannelModels.add(channelModel);
				m_ChannelPanels.add(panel);
			}
			catch (Exception e)
			{
				// A channel whose panel cannot be made is left out. The lists are then shorter
				// than the channel count, so the next model event tries the whole rebuild again.
				channelModel.release();
				Debug.warn(this, "Cannot create the viewer of channel " + c, e);
			}
		}
		_rebuildStrip();
		revalidate();
	}

	private static String _channelName(ImageStack stack, int channel)
	{
		try
		{
			// Any failure falls back to the numbered name below, for example a stack with no
			// protocol, or fewer wavelengths than channels.
			return stack.getProtocol().getWavelengths().get(channel).wavelengthPairAsStrings();
		}
		catch (Exception e)
		{
			// The number is 1-based: channel 0 gives "Channel 1".
			return "Channel " + (channel + 1);
		}
	}

	/**
	 * While a movie is made from this viewer, its layout is kept: the channel panels are not
	 * rebuilt as the movie steps through wells, fields and time points.
	 */
	public void setMovieMode(boolean movieMode)
	{
		m_MovieMode = movieMode;
		// Leaving movie mode brings the panels up to date with any channel change that happened
		// during the movie.
		if (!movieMode)
			_updateChannelPanels();
	}

	/**
	 * Follows the model: the title names the well and field shown ("Empty" without a stack), and
	 * the channel panels follow the stack's channels.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		String name = evt.getPropertyName();
		if (IDataReviewViewerModel.IMAGE_STACK_PROPERTY.equals(name) || IDataReviewViewerModel.DATA_RESET_PROPERTY.equals(name)
				|| IDataReviewViewerModel.WELLID_PROPERTY.equals(name) || IDataReviewViewerModel.F_INDEX_PROPERTY.equals(name))
		{
			// Both a stack and a well id are needed for a real title. The field index is 0-based,
			// so index 0 is shown as "Field 1".
			setTitle(m_Model.getDRImageStack() == null || m_Model.getDRWellId() == null ? EMPTY_TITLE
					: "<HTML><B>" + m_Model.getDRWellId() + " | Field " + (m_Model.getDRFieldIndex() + 1));
			if (!m_MovieMode)
				_updateChannelPanels();
		}
	}

	@Override
	public DisplayScalingModel getDisplayScalingModel()
	{
		// Always the color model, even while a channel panel is in the main area.
		return m_ColorDisplayScalingModel;
	}

	/** The panel in the main area. */
	@Override
	public ViewerImagePanel getFocusedImagePanel()
	{
		return m_MainPanel;
	}

	/** The single channel panels, in channel order, then the color panel. */
	@Override
	public List<ViewerImagePanel> getAllImagePanels()
	{
		// A new list on each call, so callers can change it without touching the viewer's own
		// list.
		List<ViewerImagePanel> panels = new ArrayList<ViewerImagePanel>(m_ChannelPanels);
		panels.add(m_ColorPanel);
		return panels;
	}
}
