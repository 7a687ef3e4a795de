/*
 * Drives a grid of SingleChannelViewer panels during acquisition. setFilterNameList rebuilds one
 * viewer per channel index under _key(index) and sizes the grid. clearPanelsContent empties the
 * viewers and locks the tool bar before a scan. evtImgAcqusition then sends each received scanner
 * image to the viewer whose key matches the image's channel index, and unlocks the tool bar. Once
 * the user sets rows or columns, m_IsLayoutChosen stops the automatic grid size from being
 * applied.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.MultiImageMasterToolBar;
import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.formats.ScannerImage;

import javax.swing.SwingUtilities;

/**
 * The acquisition view: one single channel viewer per channel of the scan, titled with the
 * channel's filter pair, each showing the last image acquired in its channel. The viewers are laid
 * out in a grid that fits them all unless the user chose rows and columns.
 */
@SuppressWarnings("serial")
public class AcquisitionByChannelRenderer extends BaseMultipleRenderer implements ImgAcquisitionListener
{
	private boolean m_IsLayoutChosen = false;

	protected AcquisitionByChannelRenderer(BoxerAppWindow mainFrame)
	{
		super(mainFrame);
		// Starts with one untitled viewer before the tool bar exists; setFilterNameList skips the
		// tool bar update while m_MasterToolBar is still null.
		setFilterNameList(new String[] { "" });

		m_MasterToolBar = new MultiImageMasterToolBar(mainFrame, this, this, this, this);
		m_MasterToolBar.addZoomControls(true);
		m_MasterToolBar.addVisualsControl();
		m_MasterToolBar.addScaleBarControl();
		m_MasterToolBar.addExportControls(this, true);
		m_MasterToolBar.addContrastControl();
		m_MasterToolBar.addTableControl(true);
		m_MasterToolBar.addRefreshRateControl();
		_addToolBarGridAndStatusBar();
	}

	@Override
	public String getRendererTypeName()
	{
		return "Acquisition";
	}

	/**
	 * Makes one viewer per channel, titled with the given filter pair names, in channel order.
	 */
	public void setFilterNameList(String[] filterNames)
	{
		String[] names = filterNames != null ? filterNames : new String[0];
		m_RendererContainer.clear();
		for (int c = 0; c < names.length; c++)
		{
			try
			{
				// A viewer that fails to build is logged and left out, so its channel's key stays
				// empty and evtImgAcqusition drops that channel's images.
				SingleChannelViewer viewer = new SingleChannelViewer(m_MainFrame, this, null, m_StatusBarModel, m_ImageRoiTool, _key(c),
						"<HTML><B>" + names[c]);
				m_RendererContainer.put(_key(c), viewer);
			}
			catch (Exception e)
			{
				Debug.warn(this, "Cannot create the viewer of channel " + c, e);
			}
		}
		if (!m_IsLayoutChosen)
		{
			// The automatic grid is near-square: 5 viewers give ceil(√5) = 3 columns and ceil(5/3)
			// = 2 rows; 0 viewers still give a 1 × 1 grid.
			m_Columns = Math.max(1, (int) Math.ceil(Math.sqrt(m_RendererContainer.size())));
			m_Rows = Math.max(1, (int) Math.ceil(m_RendererContainer.size() / (double) m_Columns));
		}
		refreshLayout();
		// the tool bar (contrast, image tools) takes the new viewers' panels
		if (m_MasterToolBar != null)
			m_MasterToolBar.setViewerPanelProvider(this);
	}

	/** Shows the viewers, laid out again, before an acquisition. */
	public void open()
	{
		refreshLayout();
		setVisible(true);
	}

	/** Empties every viewer, before a new acquisition. */
	public void clearPanelsContent()
	{
		for (ISingleRendererContainer viewer : m_RendererContainer.values())
			viewer.getFocusedImagePanel().set5DImageCopySrcImage(null);
		m_StatusBarModel.set5DImage(null);
		m_MasterToolBar.lockUI();
	}

	/**
	 * Shows each image received during a scan in the viewer of its channel.
	 */
	@Override
	public void evtImgAcqusition(ImgAcquisitionEvent event)
	{
		if (event.getEventID() != ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED)
			return;
		// The image is read from the scan manager when the event arrives, not inside the later
		// Swing task.
		final ScannerImage image = ScanManager.getSharedInstance().getScannerImage();
		if (image == null)
			return;
		// The UI updates are queued to the Swing event thread and use the image captured above.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				ISingleRendererContainer viewer = m_RendererContainer.get(_key(image.getChannelIndex()));
				if (viewer == null)
					return;
				viewer.getFocusedImagePanel().set5DImageCopySrcImage(image);
				m_StatusBarModel.set5DImage(image);
				// The pointer is reset to the off-image position for the new image.
				m_StatusBarModel.setPos(-1, -1);
				m_MasterToolBar.unlockUI();
			}
		});
	}

	@Override
	public void setCurrentRows(int rows)
	{
		// Values below 1 become 1. Nothing is laid out again until refreshLayout or open is
		// called.
		m_Rows = Math.max(1, rows);
		m_IsLayoutChosen = true;
	}

	@Override
	public void setCurrentCols(int cols)
	{
		m_Columns = Math.max(1, cols);
		m_IsLayoutChosen = true;
	}

	@Override
	public void refreshLayout()
	{
		_layOutGrid(m_Rows, m_Columns);
	}

	/** Acquisition images are set directly, so there is no data review model. */
	@Override
	public IDataReviewViewerModel getDataReviewModel()
	{
		return null;
	}
}
