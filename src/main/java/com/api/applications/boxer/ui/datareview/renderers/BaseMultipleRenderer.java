/*
 * The base that owns what every multi-viewer view needs: the renderer container, one
 * StatusBarModel and one ImageRoiTool shared by all viewers, the requested grid size, and the
 * panel that holds the grid. Subclasses must build m_MasterToolBar in their constructors before
 * calling _addToolBarGridAndStatusBar, which adds it to this panel. Container queries go straight
 * to m_RendererContainer. The zoom model and image panels are read from the viewers on each call,
 * so they follow focus changes.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.datareview.models.StatusBarModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.MultiImageMasterToolBar;
import com.api.applications.boxer.ui.imageviewers.RendererContainer;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerStatusBar;
import com.api.tools.ZoomModel;
import com.api.tools.roi.ImageRoiTool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Base of the views made of a grid of viewers under a master tool bar, over a status bar. The
 * viewers are kept in a renderer container under the keys "KEY | 0", "KEY | 1", ...; the image
 * tools act on the focused viewer's panel.
 */
@SuppressWarnings("serial")
public abstract class BaseMultipleRenderer extends JPanel implements IMultipleRendererContainer, IViewerImagePanelProvider
{
	protected final BoxerAppWindow m_MainFrame;
	protected final RendererContainer m_RendererContainer = new RendererContainer();
	protected final StatusBarModel m_StatusBarModel = new StatusBarModel();
	protected final ImageRoiTool m_ImageRoiTool;
	protected MultiImageMasterToolBar m_MasterToolBar;
	/** The grid asked for; a subclass may lay out fewer viewers. */
	protected int m_Rows = 1;
	protected int m_Columns = 1;

	private final JPanel m_GridPanel = new JPanel();

	protected BaseMultipleRenderer(BoxerAppWindow mainFrame)
	{
		m_MainFrame = mainFrame;
		// The ROI tool is built before any viewer exists; subclasses pass it to each viewer they
		// create.
		m_ImageRoiTool = new ImageRoiTool(this);
		setLayout(new BorderLayout());
	}

	protected static String _key(int index)
	{
		// For example, _key(3) gives "KEY | 3".
		return "KEY | " + index;
	}

	/** Puts the master tool bar on top, the grid of viewers in the centre and the status bar below. */
	protected void _addToolBarGridAndStatusBar()
	{
		add(m_MasterToolBar, BorderLayout.PAGE_START);
		add(m_GridPanel, BorderLayout.CENTER);
		ViewerStatusBar statusBar = new ViewerStatusBar();
		statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
		add(statusBar, BorderLayout.SOUTH);
		// The status bar listens to the shared model, so any viewer that sets the image or
		// position updates the one bar.
		m_StatusBarModel.addPropertyChangeListener(statusBar);
	}

	/** Lays out the first rows x cols viewers, in the order they were made. */
	protected void _layOutGrid(int rows, int cols)
	{
		// All viewers are removed and added again, so a viewer left out of a smaller grid is
		// detached but stays in the container.
		m_GridPanel.removeAll();
		m_GridPanel.setLayout(new GridLayout(rows, cols, 2, 2));
		int n = 0;
		for (ISingleRendererContainer viewer : m_RendererContainer.values())
		{
			// With a 2 × 2 grid and 6 viewers, only the first 4 the container yields are added.
			if (n++ >= rows * cols)
				break;
			m_GridPanel.add((JPanel) viewer);
		}
		// Needed because components were changed after the panel may already be on screen.
		m_GridPanel.revalidate();
		m_GridPanel.repaint();
	}

	@Override
	public int getCurrentRows()
	{
		return m_Rows;
	}

	@Override
	public int getCurrentCols()
	{
		return m_Columns;
	}

	@Override
	public void setCurrentRows(int rows)
	{
		// Nothing is laid out here; the new value is used on the next refreshLayout.
		m_Rows = rows;
	}

	@Override
	public void setCurrentCols(int cols)
	{
		m_Columns = cols;
	}

	@Override
	public List<? extends ViewerImagePanel> asListOfViewerPanels()
	{
		return m_RendererContainer.asListOfViewerPanels();
	}

	@Override
	public Set<Map.Entry<String, ISingleRendererContainer>> getEntrySet()
	{
		return m_RendererContainer.getEntrySet();
	}

	@Override
	public ISingleRendererContainer getRenderer(String key)
	{
		return m_RendererContainer.getRenderer(key);
	}

	@Override
	public ISingleRendererContainer getFocusedRenderer()
	{
		return m_RendererContainer.getFocusedRenderer();
	}

	@Override
	public List<ISingleRendererContainer> getActionableRenderers()
	{
		return m_RendererContainer.getActionableRenderers();
	}

	@Override
	public List<ISingleRendererContainer> getAllRenderers()
	{
		return m_RendererContainer.getAllRenderers();
	}

	@Override
	public ViewerImagePanel getFocusedImagePanel()
	{
		return m_RendererContainer.getFocusedImagePanel();
	}

	@Override
	public ZoomModel getZoomModel()
	{
		ViewerImagePanel panel = getFocusedImagePanel();
		// Null when no viewer is focused.
		return panel != null ? panel.getZoomModel() : null;
	}

	@Override
	public ImageRoiTool getImageRoiTool()
	{
		return m_ImageRoiTool;
	}

	@Override
	public List<ViewerImagePanel> getAllImagePanels()
	{
		// A new list on each call, gathering every image panel of every viewer.
		List<ViewerImagePanel> panels = new ArrayList<ViewerImagePanel>();
		for (ISingleRendererContainer viewer : m_RendererContainer.values())
			panels.addAll(viewer.getAllImagePanels());
		return panels;
	}
}
