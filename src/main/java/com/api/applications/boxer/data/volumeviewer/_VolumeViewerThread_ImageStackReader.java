package com.api.applications.boxer.data.volumeviewer;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.framework.util.Debug;
import com.api.scripting.impl_p.JyImageStack;

import java.io.File;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * SwingWorker-based thread to load an image stack in a background thread. This
 * thread loads the stack and interprets it in order to generate model data
 * suitable for volume rendering. If the <code>loadData</code> argument to the
 * constructor is set to true, then the data loader thread is started once the
 * image stack thread completes successfully. When this thread finishes, it
 * notifies listeners and, unless the data loader is started, sets the model's
 * state to "IDLE".
 */
class _VolumeViewerThread_ImageStackReader extends SwingWorker<Void, Void> {

	/** The model data. */
	private final VolumeViewerDataModel	m_Model;

	/** The image stack file. */
	protected File						m_File;

	/** Indicates whether to load data after image stack is loaded. */
	private boolean						m_LoadData;

	/** Indicates whether to process frames after data are loaded. */
	private boolean						m_CreateFrames;

	/** The error indicator. */
	private boolean						m_Error;

	/**
	 * Constructor.
	 * @param model The model data
	 * @param file The image stack file
	 * @param loadData Indicates whether to load data after image stack is loaded
	 * @param createFrames Indicates whether to process frames after data are loaded
	 */
	public _VolumeViewerThread_ImageStackReader(VolumeViewerDataModel model, File file,
			boolean loadData, boolean createFrames) {
		m_Model = model;
		m_File = file;
		m_LoadData = loadData;
		m_CreateFrames = createFrames;
		m_Error = false;

	} // _VolumeViewerThread_ImageStackReader

	@Override
	protected Void doInBackground() throws Exception {
		try {
			// Runs on the worker thread; done() runs afterwards on the event dispatch thread.
			m_Model.setState(VolumeViewerResources.State.LOADING_IMAGE_STACK_START);
			m_Model.notifyPropertyChange("VV.status",
					"Reading image stack " + m_File.getName(), null);

			// Load the image stack config data model with the image stack
			// and get back the image stack object. Validate the image stack.
			//
			ImageStackConfig.loadFile(m_File);
			ImageStack imgStack = ImageStackConfig.getOpenedImageStack();
			List<String> sts = VolumeViewerUtils.validateImageStack(imgStack);
			// Warnings are stored before the check so listeners can show them, and any message at
			// all stops the load.
			m_Model.setWarnings(sts);
			if (sts.size() > 0) {
				m_Error = true;
				return null;
			} // if

			// The model data will use a scriptable image stack object. Create
			// and set it.
			//
			JyImageStack jyImgStack = new JyImageStack(imgStack);
			m_Model.setJyImageStack(jyImgStack);

			// Set the data region indicators to an image that exists in the
			// image stack.
			//
			// Make sure the image type map is valid.
			//
			imgStack.refreshMap();
			ImageStack.WFTZCKey key = imgStack.findFirstImage();
			// This return sets m_Error, so done() reports failure and does not start the
			// data loader.
			if ((key.wellId == null) || key.wellId.isEmpty() || (key.fieldIndex < 0)
					|| (key.timeIndex < 0)) {
				Debug.warn("No images found");
				m_Error = true;
				return null;
			}

			// The z index always starts at 0.
			m_Model.getDRModel().setDRIWFZTIndices(imgStack, key.wellId,
					key.fieldIndex, 0, key.timeIndex);

			// Also, set the channel index to the first channel available in the
			// protocol.
			//
			String newValue = imgStack.getProtocol().getWavelengths().get(0)
					.wavelengthPairAsStrings();
			m_Model.getDRModel().setDRChannelIndex(0, newValue);

		} catch (Exception e) {
			m_Error = true;

			Debug.warn("Image stack read failed", e);
			m_Model.notifyPropertyChange("VV.status", "Image stack read failed. See log for details.", true);
		} // try

		return null;
	} // doInBackground

	@Override
	public void done() {
		if (m_Error) {
			m_Model.setState(VolumeViewerResources.State.LOADING_IMAGE_STACK_FAILED);
			m_Model.notifyPropertyChange("VV.status", "Image stack read failed: "+m_File.getName(), null);
		} else {
			m_Model.setState(VolumeViewerResources.State.LOADING_IMAGE_STACK_END);
			m_Model.notifyPropertyChange("VV.status",
					"Done reading image stack " + m_File.getName(), null);
		} // if

		// If there were no errors, and if there is a need to load the
		// data, then create the loading thread.
		//
		if (!m_Error && m_LoadData) {
			_VolumeViewerThread_DataLoader dataLoader = new _VolumeViewerThread_DataLoader(m_Model,
					m_CreateFrames);
			dataLoader.execute();
		} else
			m_Model.setState(VolumeViewerResources.State.IDLE);

	} // done

} // class _VolumeViewerThread_ImageStackReader
