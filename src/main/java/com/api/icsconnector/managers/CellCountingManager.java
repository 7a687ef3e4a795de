/*
 * Counts cells in acquired images and moves the scan to the next well once that well's running
 * cell total passes a configured maximum. One lazily created instance registers itself for
 * image-acquisition events when it is built. On a cell-counting request it counts the current
 * scanner image only at center Z, for scan type 3, with counting enabled, and when the image's
 * channel is the configured counting channel. Each count is added to a per-well total, which a
 * new-well event resets to zero. countCells can also be called directly, and it records its last
 * result for getCurrentCellCount.
 */
package com.api.icsconnector.managers;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.image.FiveDImage;
import com.api.image.formats.ScannerImage;
import com.api.image.processing.readers.MemoryImageReader;
import com.api.iwl.util.PerfUtil;
import com.api.tools.cellcounting.CellCountingModel;
import com.api.tools.cellcounting.ICellAcceptor;

public class CellCountingManager implements ImgAcquisitionListener
{
	private static CellCountingManager s_Instance = null;

	private final CellCountingModel m_CellCountingModel;
	/**
	 * Result of the most recent countCells call, including direct calls; a null image stores 0
	 * here.
	 */
	private int m_CurrentCellCount = 0;
	/**
	 * Sum of counts for the current well; only EID_START_SCAN_NEW_WELL sets it back to 0.
	 */
	private int m_TotalCellCountingForOneWell = 0;

	public static synchronized CellCountingManager getSharedInstance()
	{
		if (s_Instance == null) {
			s_Instance = new CellCountingManager();
		}// if
		return (s_Instance);
	}// of getSharedInstance

	private CellCountingManager()
	{
		m_CellCountingModel = new CellCountingModel();
		// The listener is attached only when the singleton is first requested, so events fired
		// before then are not received.
		EventNotifier.addImgAcquisitionEventListener(this);

	}// of CellCountingManager private

	public CellCountingModel getCellCountingModel()
	{
		return (m_CellCountingModel);
	}// of getCellCountingModel

	public void setCellAcceptorHandler(ICellAcceptor ca)
	{
		m_CellCountingModel.setCellAcceptorHandler(ca);
	}// of setCellAcceptorHandler

	/**
	 * Counts number of cells based on a live 5d image.
	 * 
	 * @param src the image to count
	 * @return the number of cells counted
	 */
	public int countCells(FiveDImage src)
	{
		int count = 0;

		if (src != null) {
			// The cast throws ClassCastException if the image uses another reader type; the buffer
			// at indices 0,0,0 is passed to the model as raw intensity data.
			MemoryImageReader mir = (MemoryImageReader) src.getDataReaderObject();
			byte[] mem = mir.getDataBuffer(0, 0, 0);
			boolean mirrorY = src.isImageInvertedAlongY();
			m_CellCountingModel.readIntensityData(mem, src.getImageWidth(), src.getImageHeight(), mirrorY, true, true);
			count = m_CellCountingModel.countCells();
		}// if
		else {
			Debug.info(this, "countCells() - Source image is null");
		}// else
		// Runs on both branches, so a null image overwrites the previous count with 0.
		m_CurrentCellCount = count;
		return count;
	}// of countCells

	public int getCurrentCellCount()
	{
		return (m_CurrentCellCount);
	}// of getCurrentCellCount

	@Override
	public void evtImgAcqusition(final ImgAcquisitionEvent event)
	{
		PerfUtil.PerfMark pfmCCE = PerfUtil.getMark(this);
		int eid = event.getEventID();
		if (eid == ImgAcquisitionEvent.EID_CELL_COUNTING_REQUEST) {

			ScanManager sm = ScanManager.getSharedInstance();
			ScannerImage si = sm.getScannerImage();
			PerfUtil.PerfMark pfmCC = PerfUtil.getMark(this);
			// Returning here also skips the final performance mark for this event.
			if (!si.isCenterZ()) {
				return;// We only do cell counting in center-Z
			}// if
			BoxerAppWindow bw = BoxerAppWindow.getSharedInstance();

			if (event.getScanType() == 3
					&& bw.getScanManager().getScanSetupInfo().isCellCountingEnabled()) {
				ChannelSetupInfo cellCountingChannel = bw.getScanManager().getScanSetupInfo().getCellCountingChannel();
				if (null != cellCountingChannel && cellCountingChannel.getIndex() == si.getChannelIndex()) {
					m_TotalCellCountingForOneWell += countCells(sm.getScannerImage());
					Debug.info("Total cell count for well = " + m_TotalCellCountingForOneWell);

					int maxCC = bw.getScanManager().getScanSetupInfo().getMaxNumberOfCellCounting();
					// The test is strictly greater: with a maximum of 500, a total of exactly 500
					// keeps scanning the well and 501 moves on.
					if (m_TotalCellCountingForOneWell > maxCC) {
						// cell counts have exceeded the configured threshold...
						// terminate scanning in well; go to next well...
						WellInfo currentWell = event.getCurrentWellInfo();
						String wellLabel = currentWell != null ? currentWell.getGEWellLabel() : "Unknown";
						String msg = "Cell count threshold achieved in well " + wellLabel + ". Proceeding to next well.";
						// The total is not cleared here; it is cleared only when the new-well
						// event arrives.
						bw.getScanManager().jumpToNextWellDirectly();
						EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, msg, null/* src */);
					}// if
				}// if
				pfmCC.mark("cellCounting event");
			}// if
		}// if
		else if (eid == ImgAcquisitionEvent.EID_START_SCAN_NEW_WELL) {
			Debug.debug("New well. Cell count reset");
			m_TotalCellCountingForOneWell = 0;
		}// else if
		pfmCCE.mark("event " + eid);
	}// of evtImgAcqusition

}// of class CellCountingManager
