/*
 * Base of the pipeline stages that serve pixel data. setSourceImage records the source; for a
 * stage that is not an image, it also clones the source into a destination image that points back
 * at this stage, which the initializeFromSource hook then adapts. Data requests go to the reader
 * set with setDataReader, and generateDataProcessingEvent tells processing listeners of changes.
 */
package com.api.image.processing.dataprocessors;

import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.processing.readers.IDataReader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * Base of every stage that serves five dimensional pixel data: an image itself, or a processor
 * that derives a destination image from a source image (cropping, scaling). Pixel requests go
 * through the data reader set with setDataReader; the destination image describes the data
 * served (size, data type, intensities).
 */
public abstract class FiveDImageDataProcessor
{
	private final String m_ProcessorName;
	/**
	 * Only index 0 is ever filled, because setSourceImage clears the list before adding.
	 */
	private final Vector<FiveDImage> m_SourceImages = new Vector<FiveDImage>();
	private FiveDImage m_DestinationImage;
	private IDataReader m_DataReader;
	private int m_DataReaderType;
	/**
	 * Read by PDBCroppingReader, which shifts its reads by the crop corner only when this is true.
	 */
	private boolean m_DataTransformed;
	private int m_DestinationDataType = 4;
	private final Vector<ActionListener> m_ProcessingListeners = new Vector<ActionListener>();

	protected FiveDImageDataProcessor(String processorName)
	{
		m_ProcessorName = processorName;
	}

	public String getProcessorName()
	{
		return m_ProcessorName;
	}

	/**
	 * Makes source the image this processor reads from. A processor that is not an image gets a
	 * copy of the source as its destination image, which initializeFromSource then adapts.
	 */
	public void setSourceImage(FiveDImage source)
	{
		// Clearing first makes each call replace the source rather than add one.
		m_SourceImages.clear();

		if (source != null) {
			m_SourceImages.add(source);

			if (!(this instanceof FiveDImage)) {
				FiveDImage dest = (FiveDImage) source.clone();

				if (dest != null) {
					// The copy is pointed at this stage before the hook runs, so the hook sees it
					// as this stage's output.
					dest.setDataSource(this);
				}
				m_DestinationImage = dest;
				// Taken from the source before initializeFromSource runs, so the hook starts from
				// the source's output type.
				m_DestinationDataType = source.getDestinationDataType();

				if (dest != null) {
					initializeFromSource(source, dest);
				}
			}
		}
	}

	/** The image at the given source position, or null when there is none. */
	public FiveDImage getSourceImage(int index)
	{
		if (index >= 0 && index < m_SourceImages.size()) {
			return m_SourceImages.get(index);
		}
		return null;
	}

	public FiveDImage getDataProcessorSourceImage()
	{
		return getSourceImage(0);
	}

	/** The image describing the data this processor serves; an image serves itself. */
	public FiveDImage getDestinationImage()
	{
		if (m_DestinationImage == null && this instanceof FiveDImage) {
			return (FiveDImage) this;
		}
		return m_DestinationImage;
	}

	/**
	 * Hook for subclasses to adapt the destination copy (its size or type) to their processing;
	 * the default keeps it as cloned. setSourceImage ignores the return value.
	 */
	public boolean initializeFromSource(FiveDImage origImage, FiveDImage destImage)
	{
		return true;
	}

	public void setDataReader(int type, IDataReader dataReader)
	{
		m_DataReaderType = type;
		m_DataReader = dataReader;
	}

	public IDataReader getDataReaderObject()
	{
		return m_DataReader;
	}

	public void setDataTransformed(boolean transformed)
	{
		m_DataTransformed = transformed;
	}

	public boolean isDataTransformed()
	{
		return m_DataTransformed;
	}

	public int getDestinationDataType()
	{
		return m_DestinationDataType;
	}

	public void setDestinationDataType(int type)
	{
		m_DestinationDataType = type;
	}

	/** Bytes of one sample of the destination data type (0 for an unknown type). */
	public int getDestinationDataTypeByteSize()
	{
		return FiveDImage.getDataTypeByteSize(getDestinationDataType());
	}

	/**
	 * Copies the data at domain (a Point5D, Line5D or Region5D) into data through the reader.
	 * False when there is no reader or the reader fails.
	 */
	public boolean getDataAtDomain(Object domain, byte[] data)
	{
		// Shorthand with no encoder and offset 0.
		return getDataAtDomain(domain, null, 0, data);
	}

	public boolean getDataAtDomain(Object domain, IDataEncoder dataEncoder, int arrayOffset, byte[] data)
	{
		if (m_DataReader == null) {
			Debug.warn(this, "getDataAtDomain() - No data reader set for processor " + m_ProcessorName);
			return false;
		}
		// The reader decides the layout of the data; a null encoder means unencoded bytes.
		return m_DataReader.getDataAtDomain(domain, dataEncoder, arrayOffset, data);
	}

	public synchronized void addDataProcessingListener(ActionListener listener)
	{
		m_ProcessingListeners.add(listener);
	}

	public synchronized void removeDataProcessingListener(ActionListener listener)
	{
		m_ProcessingListeners.remove(listener);
	}

	/** Sends an event with the given ID to every processing listener. */
	@SuppressWarnings("unchecked")
	protected void generateDataProcessingEvent(int eventID)
	{
		Vector<ActionListener> copy;

		synchronized (this) {
			// Copied under the lock and walked outside it, so listeners run without holding this
			// stage's monitor and may add or remove listeners during dispatch.
			copy = (Vector<ActionListener>) m_ProcessingListeners.clone();
		}

		// One event is shared by all listeners, and its command string is the processor name.
		final ActionEvent event = new ActionEvent(this, eventID, getProcessorName());

		for (ActionListener listener : copy) {
			listener.actionPerformed(event);
		}
	}
}
