/*
 * Builds a grid of CompositeViewer panels, each with its own DataReviewViewerModel that this
 * renderer listens to, and keeps the viewers in step through propertyChange. A mouse press in a
 * viewer sets its model's focus flag; propertyChange then clears the flag on every other model,
 * reattaches the visuals dialog to the focused viewer and hands the tool bar the viewer panels
 * again. Image changes on the focused model are copied to every other slaved model, and
 * m_IsPropagating stops those copies from echoing back. Viewers are made lazily: a few at
 * construction and the rest by _refreshGrid as the grid grows.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.ui.actions.ImageInspectAction;
import com.api.applications.boxer.ui.datareview.models.DataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.dialogs.DisplayScalingDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.MultiImageMasterToolBar;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerMouseAdapter;
import com.api.applications.boxer.ui.panels.utils.DataReviewTransferHandler;
import com.api.framework.util.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * A grid of composite (color) viewers under one master tool bar. Each viewer has its own data
 * review model; the viewer clicked last is the focused one, whose model this renderer's model is.
 * A change of well, field, time point or Z section in the focused model is followed by every
 * viewer that is slaved. The viewers are kept under the keys "KEY | 0", "KEY | 1", ...
 */
@SuppressWarnings("serial")
public abstract class BaseCompositeRenderer extends BaseMultipleRenderer
		implements IBaseCompositeRenderer, PropertyChangeListener, DataReviewTransferHandler.IKeyProvider
{
	/** Viewers made at once when the layout can hold several; more are made as the grid grows. */
	private static final int INITIAL_VIEWERS = 4;

	/** Below this share of the maximum heap left, memory is limited; below the second, critical. */
	private static final double MEMORY_LIMITED_FRACTION = 0.25;
	private static final double MEMORY_CRITICAL_FRACTION = 0.10;

	protected DisplayScalingDialog m_VisualsDialog;

	private final ViewerMouseAdapter m_MouseAdapter;
	private boolean m_IsPropagating = false;

	/**
	 * @param dataReviewControls adds the well/field/time/Z, animation, movie and drag and drop
	 *            controls of data review
	 * @param multipleViewers lets the user lay out several viewers in rows and columns
	 */
	protected BaseCompositeRenderer(BoxerAppWindow mainFrame, boolean dataReviewControls, boolean multipleViewers)
	{
		super(mainFrame);
		m_MouseAdapter = new ViewerMouseAdapter(this);

		// A single-viewer renderer makes one viewer, the others INITIAL_VIEWERS. These are made
		// before the tool bar exists, so _createViewer gives them no transfer handler; the loop
		// below adds one when data review controls are on.
		for (int i = 0; i < (multipleViewers ? INITIAL_VIEWERS : 1); i++)
			_createViewer(i);
		getFocusedRenderer();

		m_MasterToolBar = new MultiImageMasterToolBar(mainFrame, this, this, this, this);
		m_MasterToolBar.addZoomControls(true);
		m_MasterToolBar.addVisualsControl(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_showVisualsDialog();
			}
		});
		m_MasterToolBar.addScaleBarControl();
		m_MasterToolBar.addCrossHairControl(this);
		// TIFF only for the protocol and acquisition by-channel renderers, as in the viewer popup menu
		m_MasterToolBar.addExportControls(this, false);
		m_MasterToolBar.addContrastControl();
		m_MasterToolBar.addMeasurementsSupport();
		m_MasterToolBar.addDataInspectionControl();
		m_MasterToolBar.addCombinedWavelengthControl();
		if (multipleViewers)
			m_MasterToolBar.addTableControl(true);
		if (dataReviewControls)
		{
			// The well/field/time/Z and animation controls are bound to the model of the viewer
			// focused at this point.
			m_MasterToolBar.addWFTZControls(getDataReviewModel());
			m_MasterToolBar.addAnimationControl(getDataReviewModel());
			m_MasterToolBar.addMovieControl();
			m_MasterToolBar.addDnDSupport();
			for (ISingleRendererContainer viewer : m_RendererContainer.values())
				((JPanel) viewer).setTransferHandler(new DataReviewTransferHandler(m_MasterToolBar));
		}

		// The dialog starts on the focused viewer's scaling model and colour renderer.
		CompositeViewer first = (CompositeViewer) getFocusedRenderer();
		m_VisualsDialog = new DisplayScalingDialog(mainFrame, true, first.getColorDisplayScalingModel(), false);
		m_VisualsDialog.attachTo(first.getColorRenderer());

		_addToolBarGridAndStatusBar();
		// At this point the grid is 1 × 1, the base class defaults, so this lays out the first
		// viewer and makes none.
		_refreshGrid(m_Rows, m_Columns);
	}

	public abstract String getRendererTypeName();

	/** The text a viewer shows while it has no image. */
	public String getNoImageText()
	{
		return "No Image.";
	}

	private CompositeViewer _createViewer(int index)
	{
		// Keys follow creation order, so viewer i is always at _key(i), and _refreshGrid can use
		// the container size as the next index.
		String key = _key(index);
		DataReviewViewerModel model = new DataReviewViewerModel();
		// Viewers follow the focused one until they are unslaved.
		model.setSlaved(true);
		CompositeViewer viewer;
		try
		{
			viewer = new CompositeViewer(m_MainFrame, this, model, m_StatusBarModel, m_ImageRoiTool, key, CompositeViewer.EMPTY_TITLE);
		}
		catch (Exception e)
		{
			Debug.warn(this, "Cannot create the image viewer " + key, e);
			return null;
		}
		viewer.getColorRenderer().getImageCanvas().setNoImageText(getNoImageText());
		// A press anywhere in the colour renderer takes the focus through the model, and that
		// change reaches propertyChange.
		MouseAdapter focusAdapter = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				model.setFocusWindow(true);
			}
		};
		viewer.getColorRenderer().addMouseListener(focusAdapter);
		viewer.getColorRenderer().addMouseListener(m_MouseAdapter);
		viewer.getColorRenderer().addMouseWheelListener(m_MouseAdapter);
		// Viewers made after drag and drop is set up get their transfer handler here; the
		// constructor's loop covers the first viewers.
		if (m_MasterToolBar != null && m_MasterToolBar.getTransferHandler() != null)
			viewer.setTransferHandler(new DataReviewTransferHandler(m_MasterToolBar));
		// Every model reports to this renderer; this is how focus and slaving reach the other
		// viewers.
		model.addPropertyChangeListener(this);
		m_RendererContainer.put(key, viewer);
		return viewer;
	}

	/**
	 * Lays out the first rows x cols viewers, making those still missing.
	 */
	protected void _refreshGrid(int rows, int cols)
	{
		rows = Math.max(1, rows);
		cols = Math.max(1, cols);
		// Only missing viewers are made. Growing from 2 × 2 (4 viewers) to 2 × 3 makes viewers 4
		// and 5. Shrinking makes none, and the extra viewers stay in the container without being
		// laid out.
		for (int i = m_RendererContainer.size(); i < rows * cols; i++)
		{
			// A failed creation ends the loop, so the grid may hold fewer viewers than rows ×
			// cols.
			if (_createViewer(i) == null)
				break;
		}
		_layOutGrid(rows, cols);
		// the tool bar takes the viewers' panels (scrolling in step, image tools, contrast)
		if (m_MasterToolBar != null)
			m_MasterToolBar.setViewerPanelProvider(this);
	}

	/**
	 * Whether the free heap is short for more viewers (below a quarter of the maximum), after a
	 * garbage collection when asked.
	 */
	public boolean isMemoryLimited(boolean collectFirst)
	{
		if (collectFirst)
			System.gc();
		return _freeMemoryFraction() < MEMORY_LIMITED_FRACTION;
	}

	/** Whether the free heap is too short to show another image (below a tenth of the maximum). */
	public boolean isMemoryCritical()
	{
		return _freeMemoryFraction() < MEMORY_CRITICAL_FRACTION;
	}

	private static double _freeMemoryFraction()
	{
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		// Heap still obtainable is the maximum less what is in use. With a 1000 MB maximum and 800
		// MB used, the fraction is 0.2: limited but not critical.
		return (double) (rt.maxMemory() - used) / rt.maxMemory();
	}

	public ISingleRendererContainer getImageExplorerPanelHolder(String key)
	{
		return m_RendererContainer.get(key);
	}

	/** The action that shows the pixel values of the focused viewer's image. */
	public ImageInspectAction getDataInspectionAction()
	{
		return m_MasterToolBar.getDataInspectionAction();
	}

	/**
	 * The data review model of the viewer with the given key; a null key gives the focused
	 * viewer's model, as getDataReviewModel() does.
	 */
	public IDataReviewViewerModel getDataReviewModel(String key)
	{
		if (key == null)
			return getDataReviewModel();
		ISingleRendererContainer viewer = m_RendererContainer.get(key);
		// A key with no viewer gives null.
		return viewer != null ? viewer.getDataReviewModel() : null;
	}

	/**
	 * The panel in the main area of the viewer with the given key; a null key gives the focused
	 * viewer's.
	 */
	public ViewerImagePanel getImageExplorerPanel(String key)
	{
		ISingleRendererContainer viewer = key == null ? getFocusedRenderer() : m_RendererContainer.get(key);
		return viewer != null ? viewer.getFocusedImagePanel() : null;
	}

	public MultiImageMasterToolBar getToolbar()
	{
		return m_MasterToolBar;
	}

	private void _showVisualsDialog()
	{
		// The dialog is reattached to the focused viewer before it is shown; with no focused
		// viewer it keeps its last attachment.
		CompositeViewer viewer = (CompositeViewer) getFocusedRenderer();
		if (viewer != null)
			m_VisualsDialog.attachTo(viewer.getColorRenderer());
		m_VisualsDialog.setVisible(true);
	}

	/**
	 * The focus moves to the viewer whose model took it; a change of image in the focused model is
	 * passed on to the slaved viewers, and "slave all" slaves or frees every viewer.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Only model events are handled, and none while a change is being passed on, so setting
		// other models' properties from here does not re-enter this method.
		if (!(evt.getSource() instanceof IDataReviewViewerModel) || m_IsPropagating)
			return;
		IDataReviewViewerModel source = (IDataReviewViewerModel) evt.getSource();
		String name = evt.getPropertyName();
		m_IsPropagating = true;
		try
		{
			// Only a viewer gaining focus counts here; the events from clearing the other models'
			// focus are stopped by the m_IsPropagating guard.
			if (IDataReviewViewerModel.FOCUS_WINDOW_PROPERTY.equals(name) && source.isFocusWindow())
			{
				for (ISingleRendererContainer viewer : m_RendererContainer.values())
				{
					if (viewer.getDataReviewModel() != source)
						viewer.getDataReviewModel().setFocusWindow(false);
					else if (viewer instanceof CompositeViewer && m_VisualsDialog != null) // the constructor focuses a viewer before the dialog exists
						m_VisualsDialog.attachTo(((CompositeViewer) viewer).getColorRenderer());
				}
				// the tool bar's contrast and image tools act on the focused viewer
				if (m_MasterToolBar != null)
					m_MasterToolBar.setViewerPanelProvider(this);
			}
			else if (IDataReviewViewerModel.SLAVE_ALL_PROPERTY.equals(name))
			{
				// Any new value other than Boolean.TRUE, null included, frees every viewer.
				boolean slaved = Boolean.TRUE.equals(evt.getNewValue());
				for (ISingleRendererContainer viewer : m_RendererContainer.values())
					viewer.getDataReviewModel().setSlaved(slaved);
			}
			else if (source.isFocusWindow() && !source.isNoActions() && _isImageChange(name))
			{
				// Only the focused model leads, and not while it is marked no-actions. Each slaved
				// model gets stack, well, field, Z and time at once, whichever of them changed.
				ImageStack stack = source.getDRImageStack();
				for (ISingleRendererContainer viewer : m_RendererContainer.values())
				{
					IDataReviewViewerModel model = viewer.getDataReviewModel();
					if (model != source && model.isSlaved())
						model.setDRIWFZTIndices(stack, source.getDRWellId(), source.getDRFieldIndex(), source.getDRZIndex(), source.getDRTimeIndex());
				}
			}
		}
		finally
		{
			// Cleared in finally, so an exception while passing a change on does not leave all
			// later events ignored.
			m_IsPropagating = false;
		}
	}

	private static boolean _isImageChange(String name)
	{
		return IDataReviewViewerModel.IMAGE_STACK_PROPERTY.equals(name) || IDataReviewViewerModel.WELLID_PROPERTY.equals(name)
				|| IDataReviewViewerModel.F_INDEX_PROPERTY.equals(name) || IDataReviewViewerModel.T_INDEX_PROPERTY.equals(name)
				|| IDataReviewViewerModel.Z_INDEX_PROPERTY.equals(name) || IDataReviewViewerModel.DATA_RESET_PROPERTY.equals(name);
	}

	//==============================================================================================
	// IMultipleRendererContainer, IKeyProvider
	//==============================================================================================

	@Override
	public IDataReviewViewerModel getDataReviewModel()
	{
		ISingleRendererContainer focused = getFocusedRenderer();
		// Null while no viewer is focused.
		return focused != null ? focused.getDataReviewModel() : null;
	}

	@Override
	public Object getKey()
	{
		ISingleRendererContainer focused = getFocusedRenderer();
		// The drag key is the focused viewer's own key when it provides one, and null otherwise.
		return focused instanceof DataReviewTransferHandler.IKeyProvider ? ((DataReviewTransferHandler.IKeyProvider) focused).getKey() : null;
	}

	@Override
	public void refreshLayout()
	{
		// Uses the stored rows and columns, so a grid size set earlier takes effect here, and any
		// missing viewers are made.
		_refreshGrid(m_Rows, m_Columns);
	}
}
