/*
 * doInBackground runs on a worker thread. It picks each channel's images by matching field, time
 * and channel indices, and for channels already cached it only counts their z depth. done() then
 * runs on the Swing event thread and reads the error flag and the list of loaded channels that the
 * worker left behind.
 */
package com.api.applications.boxer.data.volumeviewer;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.framework.util.Debug;
import com.api.scripting.IJyImageStack;
import com.api.scripting.IJyImageStackImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * SwingWorker-based thread that reads the volume of each selected channel at the model's current
 * well, field and time point. Channels already loaded are kept. Each channel becomes a
 * {@code short[z][column][row]} array ordered by z index. When the data is loaded the z clip
 * range is fitted to the number of z sections, the state goes to LOADING_DATA_DONE and, if asked
 * for, frame creation starts; otherwise the model's state returns to IDLE.
 */
class _VolumeViewerThread_DataLoader extends SwingWorker<Void, Void> {

	/** The model data. */
	private final VolumeViewerDataModel m_Model;

	/** Indicates whether to create frames after the data is loaded. */
	private final boolean m_CreateFrames;

	/** The channels whose data this run has loaded. */
	private final List<Integer> m_LoadedChannels = new ArrayList<Integer>();

	/** The error indicator. */
	private boolean m_Error = false;

	/**
	 * Constructor.
	 * @param model The model data
	 * @param createFrames Indicates whether to create frames after the data is loaded
	 */
	public _VolumeViewerThread_DataLoader(VolumeViewerDataModel model, boolean createFrames) {
		m_Model = model;
		m_CreateFrames = createFrames;
	}

	@Override
	protected Void doInBackground() throws Exception {
		try {
			m_Model.setState(VolumeViewerResources.State.LOADING_DATA);

			IJyImageStack imageStack = m_Model.getJyImageStack();
			IDataReviewViewerModel drModel = m_Model.getDRModel();
			if (imageStack == null || drModel == null || drModel.getDRWellId() == null)
				return null;

			String wellId = drModel.getDRWellId();
			int fieldIndex = drModel.getDRFieldIndex();
			int timeIndex = drModel.getDRTimeIndex();
			List<IJyImageStackImage> wellImages = imageStack.getImages(wellId);

			int numberOfZ = 0;
			// Loops over a snapshot copy, so channels added or removed on another thread during
			// the load do not disturb the loop.
			for (Integer channelIndex : new ArrayList<Integer>(m_Model.getChannelIndices())) {
				if (m_Model.isChannelDataLoaded(channelIndex)) {
					numberOfZ = Math.max(numberOfZ, m_Model.getChannelData(channelIndex).length);
					continue;
				}

				// Channel numbers shown to the user are 1-based: index 0 shows as channel 1.
				m_Model.notifyPropertyChange("VV.status", "Loading data for channel " + (channelIndex + 1) + "...", null);

				List<IJyImageStackImage> sections = new ArrayList<IJyImageStackImage>();
				for (IJyImageStackImage image : wellImages) {
					if (image.getFieldIndex() == fieldIndex && image.getTimeIndex() == timeIndex
							&& image.getChannelIndex() == channelIndex)
						sections.add(image);
				}
				if (sections.isEmpty()) {
					Debug.info(this, "No images for channel " + channelIndex + " in well " + wellId
							+ ", field " + fieldIndex + ", time " + timeIndex);
					// A channel with no matching images is skipped without an error and stays
					// unloaded, so the next run tries it again.
					continue;
				}
				Collections.sort(sections, new Comparator<IJyImageStackImage>() {
					public int compare(IJyImageStackImage a, IJyImageStackImage b) {
						return Integer.compare(a.getZIndex(), b.getZIndex());
					}
				});

				short[][][] data = new short[sections.size()][][];
				for (int z = 0; z < data.length; z++) {
					// Cancellation is checked before each section is read; sections read so far
					// are dropped, because addChannelData has not been called yet.
					if (isCancelled())
						return null;
					data[z] = sections.get(z).getRawDataShort();
				}
				m_Model.addChannelData(channelIndex, data);
				m_LoadedChannels.add(channelIndex);
				numberOfZ = Math.max(numberOfZ, data.length);
			}

			// A new number of z sections resets the clip to the full range; otherwise the
			// user's clip is kept.
			if (numberOfZ > 0 && (m_Model.getZClipRangeMin() != 0 || m_Model.getZClipRangeMax() != numberOfZ - 1)) {
				// Example: with 30 sections, a clip range of 0..29 is left alone, while 0..19 or
				// 5..29 resets both the range and the clip to 0..29.
				m_Model.setZClipRange(0, numberOfZ - 1);
				m_Model.setZClip(0, numberOfZ - 1, false);
			}
		} catch (Exception e) {
			m_Error = true;
			Debug.warn("Volume data load failed", e);
			// The error flag set above makes done() skip the success message and frame creation.
			m_Model.notifyPropertyChange("VV.status", "Loading data failed. See log for details.", true);
		}
		return null;
	}

	@Override
	public void done() {
		// SwingWorker calls done() after doInBackground ends, including after a cancel or a caught
		// exception, so the model always passes through LOADING_DATA_DONE before going to IDLE or
		// to frame creation.
		m_Model.setState(VolumeViewerResources.State.LOADING_DATA_DONE);
		if (!m_Error)
			m_Model.notifyPropertyChange("VV.status", "Done loading data", null);

		// Only the channels loaded by this run lose their cached projections; the channel data
		// itself is kept.
		if (!m_Error && m_CreateFrames && !isCancelled())
			m_Model.updateFrames(VolumeViewerResources.ResetReason.CHANNEL_DATA_CHANGED, m_LoadedChannels);
		else
			m_Model.setState(VolumeViewerResources.State.IDLE);
	}
}
