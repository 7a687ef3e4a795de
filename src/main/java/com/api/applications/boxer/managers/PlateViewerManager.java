package com.api.applications.boxer.managers;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.ThumbnailHolder;
import com.api.applications.boxer.data.ThumbnailInfo;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.components.userdefined.FocusFinderZControl;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.ByteArrayIOSwapped;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.ScanArea;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.image.ImageUtil;
import com.api.image.formats.ScannerImage;
import com.api.image.processing.readers.MemoryImageReader;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>This class is a singleton. It collects the thumbnail info of each
 * channel.</p>
 */

public class PlateViewerManager implements PropertyChangeListener {

	private static PlateViewerManager s_Instance = null;

	private ByteArrayIOSwapped m_ByteArrayIO = null;

	private int m_TotalNumberOfPanels = 0;

	protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	/**
	 * Counted in panels. This class only stores the value and does not compare it with the panel
	 * count.
	 */
	private int m_CachingAlertLevel = 20000;

	private ICSlide m_Slide = null;
	private ICCamera m_Camera = null;

	// thumbnail holder of each channel, keyed by getKey()
	private Hashtable m_ThumbnailHolderTable = null;
	private ThumbnailHolder m_PreviewThumbnailHolder = null;

	// keep track of the preview channel
	private ChannelSetupInfo m_PreviewChannel = null;

	// placeholder thumbnail used by panelDataAcquired()
	private BufferedImage m_dummyImage = null;

	private ScanArea m_ScanArea = new ScanArea(0.0, 0.0, 0.0, 0.0);

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PlateViewerManager getSharedInstance() {
		if (s_Instance == null) {
			s_Instance = new PlateViewerManager();
		}
		return s_Instance;
	}

	/**
	 * The slide and camera are fetched once here, so stage and panel sizes always come from these
	 * two objects.
	 */
	private PlateViewerManager() {
		ICScanner scanner = ICScanner.getSharedInstance();
		m_Slide = scanner.getSlide();
		m_Camera = scanner.getCamera();
		m_ThumbnailHolderTable = new Hashtable();
		m_ByteArrayIO = new ByteArrayIOSwapped();
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		pcs.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		pcs.removePropertyChangeListener(l);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// Only the preview holder registers this listener, so only its list events are forwarded,
		// under the same property names.
		if (evt.getPropertyName().equals("ThumbnailHolder.thumbnail_added") ||
				evt.getPropertyName().equals("ThumbnailHolder.list_set") ||
				evt.getPropertyName().equals("ThumbnailHolder.list_cleared")) {
			// With a null old value PropertyChangeSupport always fires, even when the new value
			// has not changed.
			pcs.firePropertyChange(evt.getPropertyName(), null, evt.getNewValue());
		}
	}

	/**
	 * Get the slide Stage Width
	 */
	public double getScannerStageWidth_um() {
		return m_Slide.getSlideWidth_um();
	}

	public ScanArea getPreviewScanArea() {
		return m_ScanArea;
	}

	public void setPreviewScanArea(ScanArea m_ScanArea) {
		// The reference is stored as given and returned as-is by getPreviewScanArea().
		this.m_ScanArea = m_ScanArea;
	}

	/**
	 * Get the slide Stage Height
	 */
	public double getScannerStageHeight_um() {
		return m_Slide.getSlideHeight_um();
	}

	/**
	 * Get the camera Panel Width
	 */
	public double getCameraPanelWidth_um() {
		return m_Camera.getPanelWidth_um();
	}

	/**
	 * Get the camera Panel Height
	 */
	public double getCameraPanelHeight_um() {
		return m_Camera.getPanelHeight_um();
	}

	/**
	 * Returns the caching alert level, given as a number of panels.
	 *
	 * @return m_CachingAlertLevel
	 */
	public int getCachingAlertLevel() { return m_CachingAlertLevel; }

	/**
	 * Sets the caching alert level, given as a number of panels.
	 *
	 * @param cachingAlertLevel The number of panels alert level.
	 */
	public void setCachingAlertLevel(int cachingAlertLevel) {
		m_CachingAlertLevel = cachingAlertLevel;
	}

	public ThumbnailHolder getPreviewThumbnailHolder() {
		return m_PreviewThumbnailHolder;
	}

	public int getTotalNumberOfPanels() {
		return m_TotalNumberOfPanels;
	}

	// ---------------------------- public set() methods -----------------------
	/**
	 * This method records the preview channel and create new ThumbnailHolder for
	 * it if not done yet
	 *
	 * @return true if it is a new channel (or exFilter or emFilter changed),
	 * otherwise false
	 */
	public boolean setPreviewChannel(ChannelSetupInfo channel) {
		boolean isChanged = false;

		// A null channel clears the preview and returns true, but fires no event and leaves the
		// current holder as it is.
		if (channel == null) {
			m_PreviewChannel = channel;
			return true;
		}

		// A channel with the same index and the same excitation and emission filter names counts
		// as unchanged, so no holder switch, no event and a false return.
		if ((m_PreviewChannel == null) ||
				(m_PreviewChannel.getIndex() != channel.getIndex()) ||
				!m_PreviewChannel.getEmFilterName().equals(channel.getEmFilterName()) ||
				!m_PreviewChannel.getExFilterName().equals(channel.getExFilterName())) {

			isChanged = true;
			m_PreviewChannel = channel;

			// initialize hashtable and its thumbnail holders for each channel
			if (m_ThumbnailHolderTable.isEmpty()) {

				Vector channelsInfo =
						BoxerAppWindow.getProtocolEditorWizardUI().getChannelSetupInfoList();
				for (int i = 0; i < channelsInfo.size(); i++) {
					ChannelSetupInfo info = (ChannelSetupInfo) channelsInfo.elementAt(i);
					ThumbnailHolder holder =
							new ThumbnailHolder(info.getIndex(), info.getExFilterName(), info.getEmFilterName());

					// key is the find tool for finding thumbnailholder
					String key =
							getKey(info.getIndex(), info.getExFilterName(), info.getEmFilterName());
					m_ThumbnailHolderTable.put(key, holder);
				}
			}

			// set the ThumbnailHolder for preview channel
			String key =
					getKey(m_PreviewChannel.getIndex(), m_PreviewChannel.getExFilterName(), m_PreviewChannel.getEmFilterName());

			// remove an object as a listener
			if (m_PreviewThumbnailHolder != null) {
				// Unregister from the old holder first so its events are no longer forwarded once
				// another channel is the preview.
				m_PreviewThumbnailHolder.removePropertyChangeListener(this);
			}

			// create and register a holder if the channel is not in the table yet
			Object obj = m_ThumbnailHolderTable.get(key);
			if (obj != null) {
				m_PreviewThumbnailHolder = (ThumbnailHolder) obj;
			}
			else {
				m_PreviewThumbnailHolder = new ThumbnailHolder(m_PreviewChannel.getIndex(), m_PreviewChannel.getExFilterName(),
						m_PreviewChannel.getEmFilterName());
				m_ThumbnailHolderTable.put(key, m_PreviewThumbnailHolder);
			}

			if (m_PreviewThumbnailHolder != null) {
				// add an object as a listener
				m_PreviewThumbnailHolder.addPropertyChangeListener(this);
			}
		}

		if (isChanged) {
			// notify the main frame request listeners of the new preview channel
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.NEW_PREVIEW_CHANNEL,
					m_PreviewChannel, null);
		}

		return isChanged;
	}

	public ChannelSetupInfo getPreviewChannel() {
		return m_PreviewChannel;
	}

	/**
	 * This method is to clean all data related to thumbnail
	 */
	public void clean() {
		// clean all values in m_ThumbnailHolderTable
		Enumeration enumeration = m_ThumbnailHolderTable.keys();
		// Holders keep their keys and stay in the table. Only their contents are cleared.
		while (enumeration != null && enumeration.hasMoreElements()) {

			String key = (String) enumeration.nextElement();
			Object obj = m_ThumbnailHolderTable.get(key);
			if (obj != null) {
				((ThumbnailHolder) obj).clean();
			}
		}

		m_TotalNumberOfPanels = 0;
	}

	/**
	 * This method is to create a thumbnail from ScannerImage and add the
	 * thumbnail to the ThumbnailHolder for the channel of the ScannerImage.
	 */
	public void panelDataAcquired(ScannerImage scImg, int thumbnailResolution, WellInfo wInfo) {
		panelDataAcquired(scImg, thumbnailResolution, wInfo, false);
	}

	public void panelDataAcquired(ScannerImage scImg, int thumbnailResolution, WellInfo wInfo, boolean isThumbnailWrong) {

		// do nothing if focus finder is doing focus finding
		if (FocusFinderZControl.isRunning()) {
			return;
		}

		BufferedImage thumbnail = null;
		PerformanceManager.getSharedInstance().getAcquisitionThumbnailResolution();
		if (!isThumbnailWrong) {

			thumbnail = _processRawDataFromScanner(scImg, thumbnailResolution);
		}
		else {
			// use a 2x2 placeholder image
			try {
				// The placeholder is created lazily and the same instance is shared by every panel
				// flagged as wrong.
				if (m_dummyImage == null) {
					m_dummyImage = ImageUtil.createThumbnailBufferedImage(2, 2);
				}
				thumbnail = m_dummyImage;
			}
			catch (Exception e) {
				Debug.warn("Failed to create dummy image. No thumbnail displayed");
			}
		}

		if (thumbnail != null) {

			// create ThumbnailInfo
			ThumbnailInfo thumbnailInfo = new ThumbnailInfo();
			thumbnailInfo.setPositionX(scImg.getStagePositionX_cc());
			thumbnailInfo.setPositionY(scImg.getStagePositionY_cc());
			thumbnailInfo.setPositionZ(scImg.getStagePositionZ_cc());
			thumbnailInfo.setPanelWidth(getCameraPanelWidth_um());
			thumbnailInfo.setPanelHeight(getCameraPanelHeight_um());
			thumbnailInfo.setThumbnail(thumbnail);

			// Add wellInfo to ThumbnailInfo
			if (wInfo != null) {

				thumbnailInfo.setWellId(wInfo.getWellID());
				thumbnailInfo.setRow(wInfo.getWellRow());
				thumbnailInfo.setColumn(wInfo.getWellCol());
			}

			// get scImg's channelIndex, emFilter and exFilter

			if (scImg.getChannelIndex() < 0) {
				// Check if it comes as wavelength instead of a channel
				Wavelength wavelength =
						NonProtocolModel.getInstance().getCurrentWavelength();
				// A negative index means the image came with a wavelength instead of a channel.
				// The resolved index is written back into scImg before the key is built, so the
				// image itself is changed.
				scImg.setChannelIndex(ProtocolConfig.getCurrentProtocol().getWavelengthIndex(wavelength));
			}

			String key = getKey(scImg.getChannelIndex(), scImg.getExFilterName(), scImg.getEmFilterName());

			Object obj = m_ThumbnailHolderTable.get(key);
			ThumbnailHolder holder;

			if (obj != null) {
				holder = (ThumbnailHolder) obj;
				// Intensity statistics are always taken from channel 0 of the scanner image.
				holder.addThumbnailInfo(thumbnailInfo, scImg.getChannelMinInten(0),
						scImg.getChannelMaxInten(0), scImg.getChannelMeanInten(0));
			}
			else {
				// no holder for this channel yet, create one
				holder = new ThumbnailHolder(scImg.getChannelIndex(), scImg.getExFilterName(), scImg.getEmFilterName());

				holder.addThumbnailInfo(thumbnailInfo,
						scImg.getChannelMinInten(0), scImg.getChannelMaxInten(0),
						scImg.getChannelMeanInten(0));

				m_ThumbnailHolderTable.put(key, holder);
			}
			// Only panels that produced a thumbnail are counted, and clean() resets the count.
			m_TotalNumberOfPanels++;
		}
		else {
			Debug.warn(this, "Failed to generate thumbnail for channel " + scImg.getChannelIndex());
		}
	}

	/**
	 * Process the raw image data of the ScannerImage. The data is contained
	 * in a <code>byte[]</code> array of unsigned shorts.
	 *
	 * @param sourceImage is the scanner image holding the raw data.
	 * @param desiredResolution is not used; the resolution comes from the PerformanceManager
	 * @return a <code>BufferedImage</code> thumbnail of the raw data.
	 */
	private BufferedImage _processRawDataFromScanner(ScannerImage sourceImage, int desiredResolution) {

		// first create a buffer for storing the thumbnail's data
		int width = sourceImage.getImageWidth();
		int height = sourceImage.getImageHeight();

		Dimension dimension2D = PerformanceManager.getSharedInstance().getAcquisitionThumbnailResolution();
		// The pixel array is row-major with the thumbnail width per row. Its size comes from the
		// PerformanceManager resolution, not from desiredResolution.
		final short[] slicePixelData = new short[dimension2D.width * dimension2D.height];
		BufferedImage bufferedImage = null;

		// read the raw bytes through the memory image reader
		byte[] srcImageData =
				((MemoryImageReader) sourceImage.getDataReaderObject()).getDataBuffer(0, 0, 0);

		// U/Short is 2 bytes
		int xPosition = 0;
		int yRowPos = 0;
		int yPosition;
		int byteIndex;
		// One step size serves both axes and is the smaller of the two ratios, so the aspect ratio
		// is kept and the larger source axis is only partly sampled. For a 1000x800 source and a
		// 100x100 thumbnail: min(999/99, 799/99) = 8.07, so x reaches only source column 799.
		float deltaXPixel =
				Math.min(((float) (width - 1)) / (dimension2D.width - 1),
						((float) (height - 1)) / (dimension2D.height - 1));
		float deltaYPixel = deltaXPixel;

		// sample rows bottom-up so the thumbnail is flipped vertically
		for (int y = 0; y < dimension2D.height; y++) {
			yPosition = y * dimension2D.width;
			// The source row is counted from the bottom and multiplied by the source width to give
			// a pixel offset. In the example above, y = 0 reads source row round(99 * 8.07) = 799.
			yRowPos = Math.round((dimension2D.height - y - 1) * deltaYPixel) * width;
			for (int x = 0; x < dimension2D.width; x++) {
				xPosition = Math.round(x * deltaXPixel);
				// Each pixel takes two bytes, so the pixel offset is doubled to give a byte
				// offset.
				byteIndex = (yRowPos + xPosition) << 1;
				// keep the index inside the buffer
				assert byteIndex < srcImageData.length;
				// Assertions may be disabled at run time, so the index is also clamped to the last
				// byte of the buffer.
				byteIndex = Math.min(byteIndex, srcImageData.length - 1);
				slicePixelData[yPosition + x] = (short) m_ByteArrayIO.readUShort(byteIndex, srcImageData);
			}
		}

		try {
			bufferedImage = ImageUtil.createThumbnailBufferedImage(slicePixelData, dimension2D.width, dimension2D.height);
		}
		catch (Exception e) {
			Debug.warn("Failed to create thumbnail from scanner image. No thumbnail displayed");
		}
		// create the display image and return it
		return bufferedImage;
	}

	// helper method for creating one UNIQUE key for ThumbnailHolderTable
	public String getKey(int channelIndex, String exFilter, String emFilter) {
		// Example: ("ex1", "em1", 2) gives "ex1 | em1 | 2". A null filter name appears as "null".
		return exFilter + " | " + emFilter + " | " + channelIndex;
	}

	public void showInfo() {
		System.out.println("m_TotalNumberOfPanels = " + m_TotalNumberOfPanels);
		System.out.println("------------ m_ThumbnailHolderTable Info ---------------");

		Enumeration enumeration = m_ThumbnailHolderTable.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			Object obj = m_ThumbnailHolderTable.get(key);

			if (obj != null) {
				((ThumbnailHolder) obj).showInfo();
				System.out.println();
			}
		}
	}
}
