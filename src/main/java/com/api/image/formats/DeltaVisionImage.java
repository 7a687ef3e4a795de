/*
 * Reads and writes DeltaVision image files on top of the FiveDImage model. For reading, it builds
 * a DeltaVisionDecoder from a path, URI, byte array, stream or segmented stream. For writing, it
 * lays out a fixed 1024-byte header, an optional extended header of 160-byte per-section records,
 * and then the pixel frames. Both save5DImage and the incremental insert5DImage write the headers
 * first, stream frames through a PixelEncoder in the order picked by getDVImageSequence, then
 * reopen the file to patch intensity statistics at fixed offsets. The frame loops,
 * _createExtendedHeader and _updateExtHdrValue_float must follow the same Z, time and channel
 * order. Channel colors and default enablement are derived from numeric channel labels read as
 * wavelengths.
 */
package com.api.image.formats;

import com.api.framework.file.FileUtility;
import com.api.framework.geometry.RoiBox;
import com.api.framework.util.ByteArrayIOSwapped;
import com.api.framework.util.Debug;
import com.api.framework.util.InterfaceByteArrayIO;
import com.api.image.FileFormatManager;
import com.api.image.FiveDImage;
import com.api.image.FiveDImageConstants;
import com.api.image.analysis.FrameInfo;
import com.api.image.analysis.MinMaxMean;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.UnableToCreateFileException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.exception.UnsupportedFileFormatException;
import com.api.image.formats.attributes.GenericFileAttributesModel;
import com.api.image.formats.attributes.IDeltaVisionFileAttributes;
import com.api.image.formats.attributes.IGenericFileAttributes;
import com.api.image.formats.codecs.DeltaVisionDecoder;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.codecs.IFiveDImageDecoder;
import com.api.image.formats.codecs.SegmentedStream;
import com.api.image.processing.PixelEncoder;
import com.api.image.processing.PixelTransform;
import com.api.image.processing.dataprocessors.FiveDImageDataProcessor;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.text.NumberFormat;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Represents a DeltaVision Image.
 */
public class DeltaVisionImage extends FiveDImage implements DeltaVisionConstants, IFiveDImageDecoder {
	/**
	 * Format descriptor created by registerFileFormat and returned by getFileFormat; it stays null
	 * until registration runs, and also stays null if the FileFormat constructor throws.
	 */
	public static FileFormat s_FileFormat;
	private final static short DEFAULT_REDUCTION_QUOTIENT = 1;
	private final static int VERSION = 2;


	/**
	 * Registers the format under the canonical class name with the shared FileFormatManager,
	 * listing seven accepted extensions with .dv as the default, and marks signed 16-bit and float
	 * data as supported. Any Exception or Error raised during registration is only logged, so
	 * callers get no signal that registration failed.
	 */
	public static void registerFileFormat() {
		FileFormatManager fileFormatManager = FileFormatManager.getSharedInstance();
		try {
			s_FileFormat = new FileFormat(
					DeltaVisionImage.class.getCanonicalName(),
					"DeltaVision Image File",
					".dv",
					new String[]{".dv", ".stc", ".otf", ".r3d", ".d3d", ".pnl", ".cal"});
			s_FileFormat.setSigned16BitDataSupported(true);
			s_FileFormat.setFloatDataSupported(true);
			fileFormatManager.registerFileFormat(s_FileFormat);
		}
		catch (Exception ex) {
			Debug.warn("Exception registering DeltaVisionImage file format.");
		}
		catch (Error err) {
			Debug.warn("Error registering DeltaVisionImage file format.");
		}
	}

	@Override
	public FileFormat getFileFormat() {
		return s_FileFormat;
	}

	/**
	 * Total plane count, kept equal to channels × Z sections × time points by the overridden count
	 * setters; for example 2 × 10 × 5 gives 100.
	 */
	private int m_NumSections;
	/**
	 * Sub-image start for X, Y and Z, written at header offsets 16, 20 and 24; the index is the
	 * axis, 0 to 2.
	 */
	private int m_StartPoint[] = new int[3];
	/**
	 * Axis sequence values written at header offsets 64, 68 and 72; _init resets them to 1, 2 and
	 * 3.
	 */
	private int m_ColumnSeq = 1;
	private int m_RowSeq = 2;
	private int m_SectionSeq = 3;
	/**
	 * Byte size as set through setExtHdrSize; _createHeader does not read this field but
	 * recomputes the size it writes from the ROI.
	 */
	private int m_ExtendedHdrSize;
	/**
	 * Type 1 gives 8 ints and 32 floats per section, 160 bytes; every other value gives no
	 * extended header fields at all.
	 */
	private int m_ExtendedHeaderType = 0;
	/**
	 * Written as a short at header offset 96; isValidImage accepts a file only when that short
	 * equals the value _init sets here.
	 */
	private short m_ID;
	private int m_ExtHdrIntsPerSection;
	private int m_ExtHdrFloatsPerSection;
	/**
	 * Written as a short at header offset 162; _createHeader overwrites it from the DeltaVision
	 * attributes model when one is given.
	 */
	private short m_LensID;
	/**
	 * Origin for X, Y and Z, written as floats at header offsets 208, 212 and 216.
	 */
	private float m_Origin[] = new float[3];

	/**
	 * Both arrays are null until allocateExtendedFloatsArray and allocateExtendedIntsArray run;
	 * every accessor indexes them directly, so they must be allocated with dimensions covering the
	 * indices used.
	 */
	private float m_ExtHeaderFloats[][][][];  // [Z][T][C][field]
	private int m_ExtHeaderInts[][][][];      // [Z][T][C][field]
	/**
	 * Output stream kept open across insert5DImage calls: created on ADD_FIRST_IMAGE, flushed
	 * after every call, and closed and cleared on ADD_LAST_IMAGE.
	 */
	private BufferedOutputStream m_BOS;
	/**
	 * Attributes and per-frame statistics for the file built by insert5DImage; both are created on
	 * the first call and used to patch the header on the last.
	 */
	private GenericFileAttributesModel m_FileAttributes;
	private MinMaxMean m_FileMinMaxMeanArray;
	/**
	 * ROI of the file whose extended header _updateExtHdrValue_float is patching.
	 */
	private RoiBox m_ExtHdrUpdateRoi;


	public DeltaVisionImage() throws FailedToAllocateMemoryException {
		super();
		// Defaults are applied after the superclass constructor so they are the values the object
		// starts with.
		_init();
	}

	public DeltaVisionImage(int nFrameDimensionality) throws FailedToAllocateMemoryException {
		super(nFrameDimensionality);
		_init();
	}

	/**
	 * Sets the defaults a new image writes: Y inverted, no extended header, axis sequence 1, 2, 3,
	 * the DeltaVision file ID, and ZTC frame ordering (sequence 0).
	 */
	private void _init() {
		setImageInvertedAlongY(true);
		setExtHdrType(0);
		setColumnIndex(1);
		setRowIndex(2);
		setSectionIndex(3);
		setFileID((short) -16224);
		setDVImageSequence(0);
	}
	
	/**
	 * Builds a DeltaVisionDecoder from the source object, choosing the constructor by the source's
	 * runtime class. URI_DECODER takes a String or URI, MEMORY_DECODER takes a byte[] or
	 * byte[][][][], STREAM_DECODER an InputStream and SEGMENTED_STREAM_DECODER a SegmentedStream.
	 * Any other pairing throws UnsupportedDecoderTypeException and leaves m_Decoder as it was.
	 */
	@Override
	public void initializeDecoder(IDecoder.DECODER_TYPE decoderType, Object decoderSrcObject) 
			throws UnsupportedDecoderTypeException {
		switch (decoderType) {
		case URI_DECODER:
			if (decoderSrcObject instanceof String) {
				m_Decoder = new DeltaVisionDecoder(this, (String) decoderSrcObject);
			} else if (decoderSrcObject instanceof URI) {
				m_Decoder = new DeltaVisionDecoder(this, (URI) decoderSrcObject);
			} else {
				throw new UnsupportedDecoderTypeException("initializeDecoder() - Unknown argument class sent to URI_DECODER");
			}
			break;
		case MEMORY_DECODER:
			if (decoderSrcObject instanceof byte[]) {
				m_Decoder = new DeltaVisionDecoder(this, (byte[]) decoderSrcObject);
			} else if (decoderSrcObject instanceof byte[][][][]) {
				m_Decoder = new DeltaVisionDecoder(this, (byte[][][][]) decoderSrcObject);
			} else {
				throw new UnsupportedDecoderTypeException("initializeDecoder() - Unknown argument class sent to MEMORY_DECODER");
			}
			break;
		case STREAM_DECODER:
			if (decoderSrcObject instanceof InputStream) {
				m_Decoder = new DeltaVisionDecoder(this, (InputStream) decoderSrcObject);
			} else {
				throw new UnsupportedDecoderTypeException("initializeDecoder() - Unknown argument class sent to STREAM_DECODER");
			}
			break;
		case SEGMENTED_STREAM_DECODER:
			if (decoderSrcObject instanceof SegmentedStream) {
				m_Decoder = new DeltaVisionDecoder(this, (SegmentedStream) decoderSrcObject);
			} else {
				throw new UnsupportedDecoderTypeException("initializeDecoder() - Unknown argument class sent to SEGMENTED_STREAM_DECODER");
			}
			break;
		default:
			if (decoderType != null) {
				throw new UnsupportedDecoderTypeException("initializeDecoder() - Unsupported decoder type:" + decoderType);
			} else {
				throw new UnsupportedDecoderTypeException("initializeDecoder() - decoder type cannot be null");
			}
		}
	}

	@Override
	public boolean isDecoderSupported(IDecoder.DECODER_TYPE decoderType) {
		// All decoder types are supported by the DeltaVisionDecoder.
		return true;
	}

	/**
	 * Creates a new DeltaVision image object by copying another FiveD image object or processor.
	 * 
	 * @param source Image or processor to clone from.
	 * @param roi Area of the source image/processor to copy. If this is null, then a default ROI is used.
	 * 
	 * @return New FiveD image object, or null if the source image is null.
	 * 
	 * @throws FailedToAllocateMemoryException if unable to create new object due to insufficient memory.
	 */
	public static DeltaVisionImage copy5DImage(FiveDImageDataProcessor source, RoiBox roi) throws FailedToAllocateMemoryException {

		DeltaVisionImage dst = null;
		FiveDImage src = null;

		// A processor that is not itself an image contributes its destination image as the source.
		if (source instanceof FiveDImage) {
			src = (FiveDImage) source;
		} else {
			src = source.getDestinationImage();
		}

		if (src != null) {
			dst = new DeltaVisionImage();

			// With no ROI, the whole source, as described by its default ROI, is copied.
			if (roi == null) {
				roi = src.createDefaultRoi();
			}

			FiveDImage.cloneCommonAttributes(src, roi, dst);

			final int numChannels = roi.getNumEnabledChannels();
			final int numTimePoints = roi.getNumTimePoints();
			final int numZSections = roi.getNumZSections();
			// One section per enabled channel, time point and Z section in the ROI; for example 2
			// channels, 3 time points and 4 Z sections give 24.
			dst.setNumSections(numChannels * numTimePoints * numZSections);
			dst.setFileID((short) -16224);
			dst.setDVImageSequence(0);

			// The copy's sub-image start is 0 on all three axes, whatever the source's start was.
			for (int i = 0; i < 3; i++) {
				dst.setStartPoint(i, 0);
			}

			if (src instanceof DeltaVisionImage) {
				final DeltaVisionImage dImg = (DeltaVisionImage) src;
				final int extendedHeaderType = dImg.getExtHdrType();

				dst.setExtHdrType(extendedHeaderType);
				// The destination arrays are sized to the ROI, not to the source, and the returned
				// byte size, 160 per section for type 1, is stored as the header size.
				dst.setExtHdrSize(dst._allocateExtendedHeaderArrays(numZSections, numTimePoints, numChannels, extendedHeaderType));
				dst.setColumnIndex(dImg.getColumnIndex());
				dst.setRowIndex(dImg.getRowIndex());
				dst.setSectionIndex(dImg.getSectionIndex());
				dst.setDVImageSequence(dImg.getDVImageSequence());
				dst.setLensID(dImg.getLensID());

				if (extendedHeaderType != 0) {
					// Walks the five channel slots. getEnabledIndexFromChannelIndex returns the
					// channel's position among the ROI's enabled channels, or -1 when it is
					// disabled, so disabled channels are skipped and enabled ones are packed
					// densely in the destination.
					for (int c = 0; c < 5; ++c) {
						final int roicStart = roi.getEnabledIndexFromChannelIndex(c);

						if (roicStart != -1) {
							for (int t = 0; t < numTimePoints; ++t) {
								final int srcT = roi.getTimePointFromIndex(t);

								for (int z = 0; z < numZSections; ++z) {
									final int srcZ = roi.getZSectionFromIndex(z);

									// Source values are read at image coordinates (srcZ, srcT, c)
									// and stored at ROI-relative coordinates (z, t, roicStart).
									// Only int field 0 and float fields 0 to 14 are copied; the
									// remaining fields keep their zero defaults.
									dst.setExtHdrValue_Int(z, t, roicStart, 0, dImg.getExtHdrValue_Int(srcZ, srcT, c, 0));
									dst.setExtHdrValue_Float(z, t, roicStart, 0, dImg.getExtHdrValue_Float(srcZ, srcT, c, 0));
									dst.setExtHdrValue_Float(z, t, roicStart, 1, dImg.getExtHdrValue_Float(srcZ, srcT, c, 1));
									dst.setExtHdrValue_Float(z, t, roicStart, 2, dImg.getExtHdrValue_Float(srcZ, srcT, c, 2));
									dst.setExtHdrValue_Float(z, t, roicStart, 3, dImg.getExtHdrValue_Float(srcZ, srcT, c, 3));
									dst.setExtHdrValue_Float(z, t, roicStart, 4, dImg.getExtHdrValue_Float(srcZ, srcT, c, 4));
									dst.setExtHdrValue_Float(z, t, roicStart, 5, dImg.getExtHdrValue_Float(srcZ, srcT, c, 5));
									dst.setExtHdrValue_Float(z, t, roicStart, 6, dImg.getExtHdrValue_Float(srcZ, srcT, c, 6));
									dst.setExtHdrValue_Float(z, t, roicStart, 7, dImg.getExtHdrValue_Float(srcZ, srcT, c, 7));
									dst.setExtHdrValue_Float(z, t, roicStart, 8, dImg.getExtHdrValue_Float(srcZ, srcT, c, 8));
									dst.setExtHdrValue_Float(z, t, roicStart, 9, dImg.getExtHdrValue_Float(srcZ, srcT, c, 9));
									dst.setExtHdrValue_Float(z, t, roicStart, 10, dImg.getExtHdrValue_Float(srcZ, srcT, c, 10));
									dst.setExtHdrValue_Float(z, t, roicStart, 11, dImg.getExtHdrValue_Float(srcZ, srcT, c, 11));
									dst.setExtHdrValue_Float(z, t, roicStart, 12, dImg.getExtHdrValue_Float(srcZ, srcT, c, 12));
									dst.setExtHdrValue_Float(z, t, roicStart, 13, dImg.getExtHdrValue_Float(srcZ, srcT, c, 13));
									dst.setExtHdrValue_Float(z, t, roicStart, 14, dImg.getExtHdrValue_Float(srcZ, srcT, c, 14));
								}
							}
						}
					}
				}
			} else {
				// A source from another format gets a type 1 extended header whose values are all
				// zero, since new Java arrays start zeroed.
				dst.setExtHdrType(1);
				dst.setExtHdrSize(dst._allocateExtendedHeaderArrays(numZSections, numTimePoints, numChannels, 1));
			}
		} else {
			Debug.warn("DeltaVisionImage::copy5DImage() - Failed to copy null source image.");
		}

		return dst;
	}

	/**
	 * Writes the ROI of the source as a complete DeltaVision file. Header and extended header go
	 * first, then each enabled channel, time point and Z section as one frame, then the file is
	 * reopened to patch the measured statistics. The header fields other than size and statistics
	 * describe this object, while pixels and ROI come from source. Statistics are stored in
	 * MinMaxMean at ROI-relative indices (c, z, t), the indexing _updateFileAttributes reads back.
	 */
	@Override
	public void save5DImage(FiveDImageDataProcessor source,
			RoiBox roi,
			String destinationFile,
			IGenericFileAttributes iGnrcFileAttrsModel) 
	throws FailedToAllocateMemoryException, ErrorProcessingFileException,
	UnsupportedFileFormatException, UnableToCreateFileException,
	FileNotFoundException, IOException {
		int frameNum = 0;
		int numFrames = 0;
		double percentPerFrame = 0;
		BufferedOutputStream bos = null;

		try {
			FiveDImage src = null;

			if (source instanceof FiveDImage) {
				src = (FiveDImage) source;
			} else {
				src = source.getDestinationImage();
			}

			// Without an attributes model, pixels are written in the source's data type with no
			// scaling transform.
			if (iGnrcFileAttrsModel == null) {
				iGnrcFileAttrsModel = new GenericFileAttributesModel();
				iGnrcFileAttrsModel.setTransformPixelType( src.getDestinationDataType());
				iGnrcFileAttrsModel.setTransformScalingMethod(PixelTransform.TransformMethod.TRANSFORM_METHOD_NONE);
			}

			if (src != null) {
				try {
					// Any failure to create the output is rethrown as UnableToCreateFileException;
					// the finally block only closes the stream once it exists.
					bos = FileUtility.createBufferedOutputFile(destinationFile);
				} catch (Exception ex) {
					throw new UnableToCreateFileException(ex);
				}

				setProgressBusy(false);
				setProgressPercentDone(0);

				iGnrcFileAttrsModel.setDestinationFilePath(destinationFile);

				if (roi == null) {
					roi = source.getDestinationImage().createDefaultRoi();
				}

				// The ordering reads as -1 when the inherited frame ordering is null or unmapped.
				// Setting it here matters because the header, the extended header and the frame
				// loops all switch on it, and the frame loop writes no frames for -1.
				if (getDVImageSequence() == -1) {
					setDVImageSequence(0);   // Default to ZTC ordering.
				}

				setImageInvertedAlongY(true);

				// For example 2 channels, 2 time points and 2 Z sections give 8 frames, so
				// percentPerFrame is 12.5 and progress after the third frame is (int) 37.5 = 37.
				numFrames = roi.getNumEnabledChannels() * roi.getNumTimePoints() * roi.getNumZSections();

				// An empty ROI is counted as one frame so the division below never divides by
				// zero.
				if (numFrames == 0) {
					numFrames = 1;
				}

				percentPerFrame = 100.00 / numFrames;
				final MinMaxMean minMaxMean = new MinMaxMean(roi);

				// -1 in the model means no pixel type was chosen, so this object's destination
				// data type is used.
				if (iGnrcFileAttrsModel.getTransformPixelType() == -1) {
					iGnrcFileAttrsModel.setTransformPixelType(getDestinationDataType());
				}

				int extHdrSize = 0;
				// Null when the extended header type is 0, in which case only the 1024-byte header
				// precedes the pixels.
				byte[] extHdrBytes = _createExtendedHeader(roi);

				if (extHdrBytes != null) {
					extHdrSize = extHdrBytes.length;
				}

				// Write header and extended header
				final byte headerBytes[] = _createHeader(roi, iGnrcFileAttrsModel);
				bos.write(headerBytes, 0, 1024);

				if (extHdrSize > 0) {
					bos.write(extHdrBytes, 0, extHdrSize);
				}

				final PixelEncoder pe = createPixelEncoder(source, roi, bos);

				// The loop order must match _createExtendedHeader and _updateExtHdrValue_float for
				// the same sequence value. The ordering names list axes from fastest to slowest:
				// case 0 (ZTC) steps Z innermost and channel outermost, case 1 (CZT) steps channel
				// innermost and time outermost, case 2 (ZCT) steps Z innermost and time outermost.
				switch (getDVImageSequence()) {
				case 0:
					for (int c = 0; c < roi.getNumEnabledChannels(); ++c) {
						final int imgChannel = roi.getEnabledImageChannelIndex(c);

						for (int t = 0; t < roi.getNumTimePoints(); ++t) {
							final int timePoint = roi.getTimePointFromIndex(t);

							for (int z = 0; z < roi.getNumZSections(); ++z) {
								final FrameInfo fi = pe.writeFrameToDestinationFile(
										imgChannel,
										roi.getZSectionFromIndex(z),
										timePoint,
										0,
										iGnrcFileAttrsModel);

								// c, z and t here are ROI indices, not image indices, so the
								// statistics line up with the file's own sections.
								minMaxMean.setFrameMin(c, z, t, fi.getFrameMin());
								minMaxMean.setFrameMax(c, z, t, fi.getFrameMax());
								minMaxMean.setFrameMean(c, z, t, fi.getFrameMean());

								++frameNum;
								setProgressPercentDone((int) (frameNum * percentPerFrame));
							}
						}
					}

					break;
				case 1:
					for (int t = 0; t < roi.getNumTimePoints(); ++t) {
						final int timePoint = roi.getTimePointFromIndex(t);

						for (int z = 0; z < roi.getNumZSections(); ++z) {
							final int section = roi.getZSectionFromIndex(z);

							for (int c = 0; c < roi.getNumEnabledChannels(); ++c) {
								final FrameInfo fi = pe.writeFrameToDestinationFile(roi.getEnabledImageChannelIndex(c),
										section,
										timePoint,
										0,
										iGnrcFileAttrsModel);

								minMaxMean.setFrameMin(c, z, t, fi.getFrameMin());
								minMaxMean.setFrameMax(c, z, t, fi.getFrameMax());
								minMaxMean.setFrameMean(c, z, t, fi.getFrameMean());

								++frameNum;
								setProgressPercentDone((int) (frameNum * percentPerFrame));
							}
						}
					}

					break;
				case 2:
					for (int t = 0; t < roi.getNumTimePoints(); ++t) {
						final int timePoint = roi.getTimePointFromIndex(t);

						for (int c = 0; c < roi.getNumEnabledChannels(); ++c) {
							final int imgChannel = roi.getEnabledImageChannelIndex(c);

							for (int z = 0; z < roi.getNumZSections(); ++z) {
								final FrameInfo fi = pe.writeFrameToDestinationFile(imgChannel,
										roi.getZSectionFromIndex(z),
										timePoint,
										0,
										iGnrcFileAttrsModel);

								minMaxMean.setFrameMin(c, z, t, fi.getFrameMin());
								minMaxMean.setFrameMax(c, z, t, fi.getFrameMax());
								minMaxMean.setFrameMean(c, z, t, fi.getFrameMean());

								++frameNum;
								setProgressPercentDone((int) (frameNum * percentPerFrame));
							}
						}
					}

					break;
				}

				// Overwrites the header statistics and, for type 1, the per-frame extended header
				// fields, using the values measured while writing.
				_updateFileAttributes(destinationFile, iGnrcFileAttrsModel, roi, minMaxMean);
			}
		} finally {
			// Runs even when writing throws, so the output handle is released on every path once
			// it was opened.
			if (bos != null) {
				bos.flush();
				bos.close();
				bos = null;
			}
		}
	}

	/**
	 * Position of an insert5DImage call in the sequence that builds one file: the first call
	 * creates the file and writes the headers, middle calls only append a frame, and the last call
	 * also closes the stream and patches the statistics.
	 */
	public enum DvFileOperation {
		ADD_FIRST_IMAGE,
		ADD_NTH_IMAGE,
		ADD_LAST_IMAGE
	}

	/**
	 * Writes one Z section of the source into a DeltaVision file that is built up over several calls.
	 * The first call creates the file and writes the header, the last call closes it and updates the statistics.
	 */
	public void insert5DImage(final FiveDImageDataProcessor source,
			final RoiBox roi,
			final int sourceZIndex,
			final int destZIndex,
			final String destinationFile,
			final DvFileOperation dvFileOperation)
					throws FailedToAllocateMemoryException,
					ErrorProcessingFileException, UnsupportedFileFormatException,
					UnableToCreateFileException, FileNotFoundException, IOException {
		FiveDImage src = null;

		if (source instanceof FiveDImage) {
			src = (FiveDImage) source;
		} else {
			src = source.getDestinationImage();
		}

		// Later calls depend on the stream, attributes model and statistics created here, so
		// ADD_FIRST_IMAGE must come before any other operation on the same object.
		if (dvFileOperation == DvFileOperation.ADD_FIRST_IMAGE) {
			try {
				m_BOS = FileUtility.createBufferedOutputFile(destinationFile);
			} catch (Exception ex) {
				throw new UnableToCreateFileException(ex);
			}

			m_FileAttributes = new GenericFileAttributesModel();
			m_FileAttributes.setTransformPixelType(src.getDestinationDataType());
			m_FileAttributes.setTransformScalingMethod(PixelTransform.TransformMethod.TRANSFORM_METHOD_NONE);
			m_FileAttributes.setDestinationFilePath(destinationFile);
			m_FileMinMaxMeanArray = new MinMaxMean(roi);

			// Files built this way use CZT ordering and are not flagged as Y-inverted, unlike
			// save5DImage, which sets Y inversion.
			setDVImageSequence(1);   // Default to CZT ordering.
			setImageInvertedAlongY(false);

			if (m_FileAttributes.getTransformPixelType() == -1) {
				m_FileAttributes.setTransformPixelType(getDestinationDataType());
			}
		}

		try {
			if (src != null) {
				int extHdrSize = 0;

				if (dvFileOperation == DvFileOperation.ADD_FIRST_IMAGE) {
					// The headers are built only from the first call's ROI, so its counts fix the
					// section count and extended header size for the whole file; later calls only
					// append frames.
					final byte[] extHdrBytes = _createExtendedHeader(roi);

					if (extHdrBytes != null) {
						extHdrSize = extHdrBytes.length;
					}

					// Write header and extended header when file is first added
					final byte headerBytes[] = _createHeader(roi, m_FileAttributes);
					m_BOS.write(headerBytes, 0, 1024);

					if (extHdrSize > 0) {
						m_BOS.write(extHdrBytes, 0, extHdrSize);
					}
				}

				final PixelEncoder pe = createPixelEncoder(source, roi, m_BOS);

				// write channel 0, Z section sourceZIndex, time 0 of source image to destination DeltaVision image
				Debug.info("Adding Z Section " + destZIndex + " to DV file");
				// Always reads channel 0 and time 0 of the source. sourceZIndex picks the section
				// read, while destZIndex only decides where its statistics are kept, since frames
				// land in the file in call order.
				final FrameInfo fi = pe.writeFrameToDestinationFile(0, sourceZIndex, 0, 0, m_FileAttributes);
				m_FileMinMaxMeanArray.setFrameMin(0, destZIndex, 0, fi.getFrameMin());
				m_FileMinMaxMeanArray.setFrameMax(0, destZIndex, 0, fi.getFrameMax());
				m_FileMinMaxMeanArray.setFrameMean(0, destZIndex, 0, fi.getFrameMean());
			}
		} finally {
			// Flushing after every call pushes the frame out while leaving the stream open for the
			// next call.
			if (m_BOS != null) {
				m_BOS.flush();
			}
		}

		// Closing first makes every buffered frame reach the file before _updateFileAttributes
		// patches it in place.
		if (dvFileOperation == DvFileOperation.ADD_LAST_IMAGE) {
			if (m_BOS != null) {
				m_BOS.close();
				m_BOS = null;
			}

			_updateFileAttributes(m_FileAttributes.getDestinationFilePath(), m_FileAttributes, roi, m_FileMinMaxMeanArray);
		}
	}

	/**
	 * Reopens the written file for random access and overwrites the intensity statistics that
	 * _createHeader took from the image with the values measured while encoding. Per-channel
	 * values go to the same header offsets _createHeader uses. For extended header type 1, each
	 * frame's min, max and mean also go into float fields 5, 6 and 7 of its section record. Any
	 * exception is only logged.
	 */
	private void _updateFileAttributes(final String filePath, final IGenericFileAttributes iFileAttributesObject, final RoiBox roi, final MinMaxMean minMaxMean) {
		RandomAccessFile file = null;
		byte[] bytes = new byte[8];
		int channelZTMinimumOffset;
		int channelZTMaximumOffset;
		int channelZTMeanOffset;
		// Write Global DV file attributes for each channel

		try {
			file = new RandomAccessFile(filePath, "rw");

			if (file != null) {
				IDeltaVisionFileAttributes iDVFileAttributesObject = null;

				if (iFileAttributesObject != null && iFileAttributesObject instanceof IDeltaVisionFileAttributes) {
					iDVFileAttributesObject = (IDeltaVisionFileAttributes) iFileAttributesObject;
				}

				int extendedHeaderType = getExtHdrType();

				// c is the position among enabled ROI channels, and positions 0 to 4 select the
				// five channel statistic slots of the header.
				for (int c = 0; c < roi.getNumEnabledChannels(); ++c) {
					final float channelMinimum = minMaxMean.getChannelMin(c);
					final float channelMaximum = minMaxMean.getChannelMax(c);
					final float channelMean = minMaxMean.getChannelMean(c);

					switch( c ) {
					case 0:
						channelZTMinimumOffset = 76;
						channelZTMaximumOffset = 80;
						channelZTMeanOffset = 84;
						break;
					case 1:
						channelZTMinimumOffset = 136;
						channelZTMaximumOffset = 140;
						channelZTMeanOffset = 864;
						break;
					case 2:
						channelZTMinimumOffset = 144;
						channelZTMaximumOffset = 148;
						channelZTMeanOffset = 868;
						break;
					case 3:
						channelZTMinimumOffset = 152;
						channelZTMaximumOffset = 156;
						channelZTMeanOffset = 872;
						break;
					case 4:
						channelZTMinimumOffset = 172;
						channelZTMaximumOffset = 176;
						channelZTMeanOffset = 876;
						break;
					// Positions past the fifth reuse the first channel's offsets.
					default:
						channelZTMinimumOffset = 76;
						channelZTMaximumOffset = 80;
						channelZTMeanOffset = 84;
						break;
					};

					//Write Min Intensity value of specified channel
					m_ByteArrayIO.writeFloat(channelMinimum, 0, bytes);
					// Only the first 4 of the 8 scratch bytes, the float just encoded, are
					// written.
					file.seek(channelZTMinimumOffset);
					file.write(bytes, 0, 4);

					//Write Max Intensity value of specified channel
					m_ByteArrayIO.writeFloat(channelMaximum, 0, bytes);
					file.seek(channelZTMaximumOffset);
					file.write(bytes, 0, 4);

					//Write Mean Intensity value of specified channel
					m_ByteArrayIO.writeFloat(channelMean, 0, bytes);
					file.seek(channelZTMeanOffset);
					file.write(bytes, 0, 4);
				}

				// For extended header type 1, also update the per-frame intensity statistics.
				if (extendedHeaderType == 1) {
					// _updateExtHdrValue_float takes its Z, time and channel counts from this
					// field, so it must hold the ROI the file was written with before the loop
					// runs.
					m_ExtHdrUpdateRoi = roi;

					for (int t = 0; t < roi.getNumTimePoints(); ++t) {
						for (int c = 0; c < roi.getNumEnabledChannels(); ++c) {
							for (int z = 0; z < roi.getNumZSections(); ++z) {
								//Min
								_updateExtHdrValue_float(file, extendedHeaderType, 5, c, z, t, minMaxMean.getFrameMin(c, z, t));

								//Max
								_updateExtHdrValue_float(file, extendedHeaderType, 6, c, z, t, minMaxMean.getFrameMax(c, z, t));

								//Mean
								_updateExtHdrValue_float(file, extendedHeaderType, 7, c, z, t, minMaxMean.getFrameMean(c, z, t));
							}
						}
					}
				}

				file.close();
				file = null;
			} else {
				Debug.warn(this, "_updateFileAttributes() - Failed to open file to update it with correct image attributes. File:" + filePath);
			}
		} catch (Exception ex) {
			Debug.warn(this, "_updateFileAttributes() - Exception updating existing file with correct image attributes. File:" + filePath);
		}
	}

	/**
	 * Builds the 1024-byte main header for the ROI. Comments, lens ID, pixel sizes and pixel type
	 * come from a DeltaVision attributes model when one is given and from this image otherwise.
	 * Model pixel sizes replace the image's only when they are not NaN, and the model's pixel type
	 * only when it maps to a DeltaVision code. As a side effect, the model's lens ID is stored on
	 * this object before it is written at offset 162.
	 */
	private byte[] _createHeader(RoiBox roi, final IGenericFileAttributes iFileAttributesObject) {
		final byte header[] = new byte[1024];

		final int width = roi.getWidth();
		final int height = roi.getHeight();
		final int numChannels = roi.getNumEnabledChannels();
		final int numZSections = roi.getNumZSections();
		final int numTimePoints = roi.getNumTimePoints();
		// For example 2 channels, 10 Z sections and 5 time points give 100 planes, written at
		// offset 8.
		final int numPlanes = numChannels * numZSections * numTimePoints;
		int i;
		int numberComments = 0;
		float pixelDimXum = 0;
		float pixelDimYum = 0;
		float pixelDimZum = 0;
		int pixelType = 0;
		int extendedHeaderType = getExtHdrType();

		for (i = 0; i < 1024; i++) {
			header[i] = 0;
		}

		IDeltaVisionFileAttributes iDVFileAttributesObject = null;
		String comments[] = null;

		// Update image attributes using values from File Attributes Model if File Attribute Model is available 
		if (iFileAttributesObject instanceof IDeltaVisionFileAttributes) {
			iDVFileAttributesObject = (IDeltaVisionFileAttributes) iFileAttributesObject;
		}

		if (iDVFileAttributesObject != null) {
			// Comments (title)
			numberComments = iDVFileAttributesObject.getNumberComments();

			// At most four comments are written; any further ones are dropped.
			if (numberComments > 4) {
				numberComments = 4;
			}

			comments = new String[numberComments];

			for (i = 0; i < numberComments; ++i) {
				comments[i] = iDVFileAttributesObject.getComment(i);
			}

			// Lens ID
			setLensID(iDVFileAttributesObject.getLensID());

			// Pixel Dimensions
			pixelDimXum = (float) getPixelDimension_um(0);
			pixelDimYum = (float) getPixelDimension_um(1);
			pixelDimZum = (float) getPixelDimension_um(2);
			float val;
			val = (float) iDVFileAttributesObject.getPixelDimension_um(0);

			if (Float.isNaN(val) == false) {
				pixelDimXum = val;
			}

			val = (float) iDVFileAttributesObject.getPixelDimension_um(1);

			if (Float.isNaN(val) == false) {
				pixelDimYum = val;
			}

			val = (float) iDVFileAttributesObject.getPixelDimension_um(2);

			if (Float.isNaN(val) == false) {
				pixelDimZum = val;
			}

			// Pixel Type
			pixelType = getDVPixelType();

			// -1 means the model's pixel type has no DeltaVision code, so the image's own type is
			// kept.
			final int attrPixelType = getDVPixelType(iDVFileAttributesObject.getTransformPixelType());

			if (attrPixelType != -1) {
				pixelType = attrPixelType;
			}
		} else {
			// Get file attributes directly from image object.
			numberComments = getNumImageCommentLines();

			if (numberComments > 4) {
				numberComments = 4;
			}

			comments = new String[numberComments];

			for (i = 0; i < numberComments; ++i) {
				comments[i] = getImageCommentLine(i);
			}

			pixelDimXum = (float) getPixelDimension_um(0);
			pixelDimYum = (float) getPixelDimension_um(1);
			pixelDimZum = (float) getPixelDimension_um(2);
			pixelType = getDVPixelType();
		}

		m_ByteArrayIO.writeInt(width, 0, header);    // number of columns
		m_ByteArrayIO.writeInt(height, 4, header);   // number of rows
		m_ByteArrayIO.writeInt(numPlanes, 8, header);  // number of sections (numChannels x numZSections x numTimePoints)
		m_ByteArrayIO.writeInt(pixelType, 12, header);    // pixel type
		m_ByteArrayIO.writeInt(getStartPoint(0), 16, header);  // X start
		m_ByteArrayIO.writeInt(getStartPoint(1), 20, header);  // Y start
		m_ByteArrayIO.writeInt(getStartPoint(2), 24, header);  // Z start
		// The same samples-per-pixel value fills all three sample-size fields at 28, 32 and 36.
		m_ByteArrayIO.writeInt(getSamplesPerPixel(), 28, header);
		m_ByteArrayIO.writeInt(getSamplesPerPixel(), 32, header);
		m_ByteArrayIO.writeInt(getSamplesPerPixel(), 36, header);
		m_ByteArrayIO.writeFloat(pixelDimXum, 40, header); // X pixel length
		m_ByteArrayIO.writeFloat(pixelDimYum, 44, header); // Y pixel length
		m_ByteArrayIO.writeFloat(pixelDimZum, 48, header); // Z pixel length
		m_ByteArrayIO.writeInt(getColumnIndex(), 64, header);   // column axis sequence
		m_ByteArrayIO.writeInt(getRowIndex(), 68, header);      // row axis sequence
		m_ByteArrayIO.writeInt(getSectionIndex(), 72, header);  // section axis sequence

		// Write Global DV file attributes for the first selected channel
		final int firstSelectedChannel = roi.getEnabledImageChannelIndex(0);

		// getEnabledImageChannelIndex gives the image channel at a position among the ROI's
		// enabled channels, or -1 when there are fewer enabled channels. Each of the five
		// statistic slots is skipped on -1 and stays zero. The values written come from the image
		// and are replaced later by _updateFileAttributes.
		if (firstSelectedChannel != -1) {
			// Write Min Intensity value of first selected channel
			m_ByteArrayIO.writeFloat(getChannelMinInten(firstSelectedChannel), 76, header);

			//Write Max Intensity value of first selected channel
			m_ByteArrayIO.writeFloat(getChannelMaxInten(firstSelectedChannel), 80, header);

			//Write Mean Intensity value of first selected channel
			m_ByteArrayIO.writeFloat(getChannelMeanInten(firstSelectedChannel), 84, header);
		}

		m_ByteArrayIO.writeInt(0, 88, header);

		// Recomputed from the ROI, not read from m_ExtendedHdrSize, so it matches the length of
		// the array _createExtendedHeader builds for the same ROI and type.
		final int hdrExtensionSizeBytes = calculateExtendedHeaderSize(numChannels, numZSections, numTimePoints, extendedHeaderType);
		m_ByteArrayIO.writeInt(hdrExtensionSizeBytes, 92, header);

		// DeltaVision Image ID number
		m_ByteArrayIO.writeShort(getFileID(), 96, header);

		int fileSequence = getDVImageSequence();

		// Type 1 writes 8 and 32 here; other types write 0 and 0.
		m_ByteArrayIO.writeShort((short) calculateNumExtendedHdrIntegersPerSection(extendedHeaderType), 128, header);   // # ints per section
		m_ByteArrayIO.writeShort((short) calculateNumExtendedHdrFloatsPerSection(extendedHeaderType), 130, header); // # floats per section

		int colorAxisSeq = 1;
		m_ByteArrayIO.writeShort((short) colorAxisSeq, 132, header);
		m_ByteArrayIO.writeShort((short) 1, 134, header);

		// Channel 2
		final int secondSelectedChannel = roi.getEnabledImageChannelIndex(1);

		if (secondSelectedChannel != -1) {
			m_ByteArrayIO.writeFloat(getChannelMinInten(secondSelectedChannel), 136, header);
			m_ByteArrayIO.writeFloat(getChannelMaxInten(secondSelectedChannel), 140, header);
			m_ByteArrayIO.writeFloat(getChannelMeanInten(secondSelectedChannel), 864, header);
		}

		// Channel 3
		final int thirdSelectedChannel = roi.getEnabledImageChannelIndex(2);

		if (thirdSelectedChannel != -1) {
			m_ByteArrayIO.writeFloat(getChannelMinInten(thirdSelectedChannel), 144, header);
			m_ByteArrayIO.writeFloat(getChannelMaxInten(thirdSelectedChannel), 148, header);
			m_ByteArrayIO.writeFloat(getChannelMeanInten(thirdSelectedChannel), 868, header);
		}

		// Channel 4
		final int fourthSelectedChannel = roi.getEnabledImageChannelIndex(3);

		if (fourthSelectedChannel != -1) {
			m_ByteArrayIO.writeFloat(getChannelMinInten(fourthSelectedChannel), 152, header);
			m_ByteArrayIO.writeFloat(getChannelMaxInten(fourthSelectedChannel), 156, header);
			m_ByteArrayIO.writeFloat(getChannelMeanInten(fourthSelectedChannel), 872, header);
		}

		m_ByteArrayIO.writeShort((short) 100, 160, header);
		m_ByteArrayIO.writeShort(getLensID(), 162, header);

		// Channel 5
		final int fifthSelectedChannel = roi.getEnabledImageChannelIndex(4);

		if (fifthSelectedChannel != -1) {
			m_ByteArrayIO.writeFloat(getChannelMinInten(fifthSelectedChannel), 172, header);
			m_ByteArrayIO.writeFloat(getChannelMaxInten(fifthSelectedChannel), 176, header);
			m_ByteArrayIO.writeFloat(getChannelMeanInten(fifthSelectedChannel), 876, header);
		}

		// Timepoints
		m_ByteArrayIO.writeShort((short) numTimePoints, 180, header );

		// Image Sequence Type
		m_ByteArrayIO.writeShort((short) fileSequence, 182, header);

		//number of channels
		m_ByteArrayIO.writeShort((short) numChannels, 196, header);

		int colorID = 0;

		// Each enabled slot stores a numeric ID at 198 + 2i. The ID is the channel label, replaced
		// by a non-null model label, parsed as an integer, or the slot index i when it is not a
		// number. For example a label of 528 in slot 1 writes 528 at offset 200, and a label that
		// does not parse in slot 1 writes 1.
		for( i = 0; i < 5; i++ ) {
			final int imgChannel = roi.getEnabledImageChannelIndex(i);

			if (imgChannel != -1) { // Image channel enabled in ROI 
				String strChannelLabel = getChannelLabel(imgChannel);

				if (iDVFileAttributesObject != null) {	// overwrite channel label if necessary
					final String s = iDVFileAttributesObject.getChannelLabel(imgChannel);

					if (s != null) {
						strChannelLabel = s;
					}
				}

				try {
					colorID = Integer.parseInt(strChannelLabel);
				} catch (final NumberFormatException ex) {
					colorID = i;
				}

				m_ByteArrayIO.writeShort((short) colorID, 198 + i * 2, header);
			}
		}

		// Sample Origin
		m_ByteArrayIO.writeFloat(getOrigin(0), 208, header);
		m_ByteArrayIO.writeFloat(getOrigin(1), 212, header);
		m_ByteArrayIO.writeFloat(getOrigin(2), 216, header);

		// Write User Comments (titles), at most 80 characters each
		m_ByteArrayIO.writeShort((short) numberComments, 222, header);

		// Null or empty comments leave their slot zeroed but still count in the number written at
		// offset 222; each text is cut to its first 80 characters.
		for (i = 0; i < numberComments; i++) {
			if (comments[i] != null
					&& comments[i].length() > 0) {
				int len = comments[i].length();

				if (len > 80) {
					len = 80;
				}

				InterfaceByteArrayIO.writeString(comments[i].substring(0,len), TITLE_OFFSETS[i], header);
			}
		}

		// Intensity scaling
		for( i=0; i<numChannels; i++ ) {
			// Successive channels start 4 bytes apart, so with 2 channels the zeros written cover
			// bytes 700 to 715.
			m_ByteArrayIO.writeFloat(0, 700 + i * 4, header);
			m_ByteArrayIO.writeFloat(0, 700 + i * 4 + 4, header);
			m_ByteArrayIO.writeFloat(0, 700 + i * 4 + 8, header);
		}

		return header;
	}

	/**
	 * Serialises the stored extended header values into one 160-byte record per section, in the
	 * same frame order the pixel loops use, advancing byteOffset by each return of
	 * _writeExtendedHeaderAttributes. Returns null when the type is 0 or the computed size is 0;
	 * an unmapped sequence value leaves a correctly sized but all-zero array. Values are read at
	 * image channel, Z and time indices taken from the ROI.
	 */
	private byte[] _createExtendedHeader(RoiBox roi) {
		byte[] headerExtensionBytes = null;
		int byteOffset = 0;
		final int numSections = roi.getNumZSections();
		final int numTimePoints = roi.getNumTimePoints();
		final int numChannels = roi.getNumEnabledChannels();
		final int extendedHeaderType = getExtHdrType();
		final int hdrExtensionSizeBytes = calculateExtendedHeaderSize(numChannels, numSections, numTimePoints, extendedHeaderType);

		if (extendedHeaderType != 0 && hdrExtensionSizeBytes > 0) {
			headerExtensionBytes = new byte[hdrExtensionSizeBytes];

			switch (getDVImageSequence()) {
			case 0:
				for (int c = 0; c < numChannels; ++c) {
					final int channel = roi.getEnabledImageChannelIndex(c);

					for (int t = 0; t < numTimePoints; ++t) {
						final int timePoint = roi.getTimePointFromIndex(t);

						for (int s = 0; s < numSections; ++s) {
							byteOffset = _writeExtendedHeaderAttributes(channel, roi.getZSectionFromIndex(s), timePoint, byteOffset, headerExtensionBytes);
						}
					}
				}

				break;
			case 1:
				for (int t = 0; t < numTimePoints; ++t) {
					final int timePoint = roi.getTimePointFromIndex(t);

					for (int s = 0; s < numSections; ++s) {
						final int section = roi.getZSectionFromIndex(s);

						for (int c = 0; c < numChannels; ++c) {
							byteOffset = _writeExtendedHeaderAttributes(roi.getEnabledImageChannelIndex(c), section, timePoint, byteOffset, headerExtensionBytes);
						}
					}
				}
				break;
			case 2:
				for (int t = 0; t < numTimePoints; ++t) {
					final int timePoint = roi.getTimePointFromIndex(t);

					for (int c = 0; c < numChannels; ++c) {
						final int channel = roi.getEnabledImageChannelIndex(c);

						for (int s = 0; s < numSections; ++s) {
							byteOffset = _writeExtendedHeaderAttributes(channel, roi.getZSectionFromIndex(s), timePoint, byteOffset, headerExtensionBytes);
						}
					}
				}

				break;
			default:
				break;
			}
		}

		return headerExtensionBytes;
	}
	
	/**
	 * Accepts a file when the short at byte 96 of its first 128 bytes, read with
	 * ByteArrayIOSwapped, equals the DeltaVision file ID. A file shorter than 128 bytes makes
	 * readFully throw, and any exception yields false; the file is closed whenever it was opened.
	 */
	@Override
	public boolean isValidImage(String filePath) {
        boolean isValid = false;
        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(filePath, "r");
            byte[] buffer = new byte[128];
            raf.readFully(buffer, 0, 128);

            ByteArrayIOSwapped byteArrayIO = new ByteArrayIOSwapped();
            final short fileID = byteArrayIO.readShort(96, buffer);

            if (fileID == -16224) {
                isValid = true;
            }
        } catch (Exception ex) {
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ex) {
                }
            }
        }

        return isValid;
    }

	/**
	 * For a non-zero type, allocates both arrays as [Z][T][C][fields], records the per-section
	 * counts and returns the byte size, e.g. 160 × 10 × 5 × 2 = 16000 for type 1 with 10 Z
	 * sections, 5 time points and 2 channels. For type 0 it changes nothing and returns 0, leaving
	 * any earlier arrays in place.
	 */
	private int _allocateExtendedHeaderArrays(final int numZSections, final int numTimePoints, final int numChannels, final int extendedHeaderType) {
		int extHdrSize = 0;

		if (extendedHeaderType != 0) {
			final int numIntsPerSection = calculateNumExtendedHdrIntegersPerSection(extendedHeaderType);
			final int numFloatsPerSection = calculateNumExtendedHdrFloatsPerSection(extendedHeaderType);
			allocateExtendedFloatsArray(numZSections, numTimePoints, numChannels, numFloatsPerSection);
			allocateExtendedIntsArray(numZSections, numTimePoints, numChannels, numIntsPerSection);
			setExtendedHdrIntsPerSection(numIntsPerSection);
			setExtendedHdrFloatsPerSection(numFloatsPerSection);
			extHdrSize = calculateExtendedHeaderSize(numChannels, numZSections, numTimePoints, extendedHeaderType);
		}

		return extHdrSize;
	}

	/**
	 * Each section takes 4 bytes per int and per float, so type 1 gives 4 × 8 + 4 × 32 = 160 bytes
	 * per section and any other type gives 0 in total.
	 */
	public int calculateExtendedHeaderSize(int numChannels, int numZSections, int numTimePoints, int extendedHeaderType) {
		return (4 * calculateNumExtendedHdrIntegersPerSection(extendedHeaderType) +
				(4 * calculateNumExtendedHdrFloatsPerSection(extendedHeaderType))) *
				numZSections * numChannels * numTimePoints;
	}

	/**
	 * Type 1 sections carry 8 ints, 32 bytes; every other type carries none.
	 */
	public int calculateNumExtendedHdrIntegersPerSection(final int extendedHeaderType) {
		int numExtHdrIntegers = 0;

		if (extendedHeaderType == 1) {
			numExtHdrIntegers = 8;
		}

		return numExtHdrIntegers;
	}

	/**
	 * Type 1 sections carry 32 floats, 128 bytes; every other type carries none.
	 */
	public int calculateNumExtendedHdrFloatsPerSection(final int extendedHeaderType) {
		int numExtHdrFloats = 0;

		if (extendedHeaderType == 1) {
			numExtHdrFloats = 32;
		}

		return numExtHdrFloats;
	}

	/**
	 * Overwrites one float field of one section record directly in the file, for type 1 only. The
	 * section's position follows the ordering of _createExtendedHeader and uses the counts of
	 * m_ExtHdrUpdateRoi, which the caller must set first; chan, z and t are ROI indices. Field k
	 * sits at section start + 32 + 4k, so field 5 of the first section is at byte 1024 + 52 =
	 * 1076. An unmapped sequence leaves the offset at the first section; exceptions are logged,
	 * not rethrown.
	 */
	private void _updateExtHdrValue_float(RandomAccessFile file, int extendedHeaderType, int floatFieldIndex, int chan, int z, int t, float value) {
		byte[] bytes = new byte[8];

		if (extendedHeaderType != 1) {
			Debug.warn(this, "Invalid extended header type. Unable to store requested value.");
			return;
		}

		// 8 ints × 4 bytes + 32 floats × 4 bytes gives the 160-byte type 1 record.
		final int sectionSize = 160;

		try {
			// Extended header starts right after the 1024 byte header
			int sectionOffset = 1024;

			switch (getDVImageSequence()) {
			case 0: {
				final int stride = sectionSize * m_ExtHdrUpdateRoi.getNumZSections();
				// Offsets follow the ZTC write order of _createExtendedHeader: channel outermost,
				// then time, then Z. With 10 Z sections, 5 time points, chan 1, t 2 and z 3, the
				// stride is 1600, so the offset is 1024 + 8000 + 3200 + 480 = 12704. The counts
				// come from the ROI the file was written with.
				sectionOffset += stride * m_ExtHdrUpdateRoi.getNumTimePoints() * chan + stride * t + sectionSize * z;
				break;
			}
			case 1: {
				// CZT: channel fastest, then Z, then time. With 3 channels, 10 Z sections, chan 1,
				// t 2 and z 3, the stride is 480 and the offset is 1024 + 9600 + 1440 + 160 =
				// 12224.
				final int stride = sectionSize * m_ExtHdrUpdateRoi.getNumEnabledChannels();
				sectionOffset += stride * m_ExtHdrUpdateRoi.getNumZSections() * t + stride * z + sectionSize * chan;
				break;
			}
			case 2: {
				// ZCT: Z fastest, then channel, then time, so the stride spans one channel's Z
				// sections.
				final int stride = sectionSize * m_ExtHdrUpdateRoi.getNumZSections();
				sectionOffset += stride * m_ExtHdrUpdateRoi.getNumEnabledChannels() * t + stride * chan + sectionSize * z;
				break;
			}
			default:
				break;
			}

			// Floats follow the 8 ints (32 bytes) at the start of each section
			final int fieldOffset = sectionOffset + 32 + floatFieldIndex * 4;
			m_ByteArrayIO.writeFloat(value, 0, bytes);
			file.seek(fieldOffset);
			file.write(bytes, 0, 4);
		} catch (Exception ex) {
			Debug.warn(this, "Exception in updating extended header attribute. attr=" + floatFieldIndex + ", ch=" + chan + ", z=" + z + ", t=" + t);
		}
	}

	/**
	 * Writes one section record at byteOffset: int field 0 at its start, then float fields 0 to 14
	 * from byteOffset + 32 through byteOffset + 91. Ints 1 to 7 and floats 15 to 31 are not
	 * written here and keep the buffer's zeros. Values are read as [section][time][chan], so the
	 * arrays must cover the image indices passed in.
	 */
	private int _writeExtendedHeaderAttributes(int chan, int section, int time, int byteOffset, byte[] headerExtensionBytes) {
		int nextByteOffset = byteOffset;
		int val = 0;
		float val2 = 0;
        val = getExtHdrValue_Int(section, time, chan, 0);
        m_ByteArrayIO.writeInt(val, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 32; // Skip the 8 ints (32 bytes) to the first float
        val2 = getExtHdrValue_Float(section, time, chan, 0);
        m_ByteArrayIO.writeFloat( val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
        val2 = getExtHdrValue_Float(section,time,chan,1);
        m_ByteArrayIO.writeFloat( val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
        val2 = getExtHdrValue_Float(section,time,chan,2);
        m_ByteArrayIO.writeFloat( val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
        val2 = getExtHdrValue_Float(section,time,chan,3);
        m_ByteArrayIO.writeFloat(  val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
        val2 = getExtHdrValue_Float(section,time,chan,4);
        m_ByteArrayIO.writeFloat(  val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
        val2 = getExtHdrValue_Float(section,time,chan,5);
        m_ByteArrayIO.writeFloat(  val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
        val2 = getExtHdrValue_Float(section,time,chan,6);
        m_ByteArrayIO.writeFloat(  val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
        val2 = getExtHdrValue_Float(section,time,chan,7);
        m_ByteArrayIO.writeFloat(  val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
        val2 = getExtHdrValue_Float(section,time,chan,8);
        m_ByteArrayIO.writeFloat(  val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
        val2 = getExtHdrValue_Float(section,time,chan,9);
        m_ByteArrayIO.writeFloat(  val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
       val2 = getExtHdrValue_Float(section,time,chan,10);
        m_ByteArrayIO.writeFloat(  val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
        val2 = getExtHdrValue_Float(section,time,chan,11);
        m_ByteArrayIO.writeFloat(  val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
        val2 = getExtHdrValue_Float(section,time,chan,12);
        m_ByteArrayIO.writeFloat(  val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
        val2 = getExtHdrValue_Float(section,time,chan,13);
       m_ByteArrayIO.writeFloat(  val2, nextByteOffset, headerExtensionBytes);
        nextByteOffset += 4;
        val2 = getExtHdrValue_Float(section,time,chan,14);
        m_ByteArrayIO.writeFloat(  val2, nextByteOffset, headerExtensionBytes);

        return byteOffset + 160;    // 160 bytes per section
	}

	/**
	 * Derives the default set of enabled channels from channel labels: a label is accepted when it
	 * parses to a non-negative number or to one of the red, green and blue codes -71, -72 and -73.
	 * Under B_G_R_OFF coloring only accepted channels among the first three are enabled. If no
	 * default flag ends up set, channel 0 is enabled, and the most recently enabled channel
	 * becomes the first enabled one.
	 */
	public void enableDefaultChannels() {
		int channel;
		int channelNum;
		final int numberOfChannels = getNumChannels();

		// All 15 default flags are cleared first, so channels at or beyond getNumChannels end up
		// disabled by default.
		for( channel = 0; channel < 15; channel++ ) {
			setDefaultChannelEnabled(channel, false);
		}

		int i;

		for (i = 0; i < numberOfChannels; ++i) {
			final String channelLabel = getChannelLabel(i);

			// A channel with a null label keeps the cleared default flag and its current enabled
			// state.
			if (channelLabel != null) {
				// Wavelength
				try {
					channelNum = Integer.parseInt(channelLabel);
				} catch (final NumberFormatException ex) {
					// A non-numeric label becomes Integer.MIN_VALUE, which fails every test below.
					channelNum = Integer.MIN_VALUE;
				}

				if (channelNum >= 0 ||
						channelNum == -71 ||
						channelNum == -72 ||
						channelNum == -73) 			// wavelengths and the red, green, blue labels
				{
					if( getMultiChannelColoringMethod() == FiveDImageConstants.MultiChannelColoringMethod.MULTI_CHANNEL_COLORING_B_G_R_OFF )
					{ // Only the first three channels are enabled.
						if ( i < 3) {
							setDefaultChannelEnabled(i, true);
							// Both the default flag and the live enabled flag are set, so the
							// change takes effect immediately.
							setChannelEnabled(i, true);
						}
						else {
							setDefaultChannelEnabled(i, false);
							setChannelEnabled(i, false);
						}
					}
					else {
						setDefaultChannelEnabled(i, true);
						setChannelEnabled(i, true);
					}
				} else {
					// Rejected labels clear only the default flag; the channel's live enabled
					// state is not changed.
					setDefaultChannelEnabled(i, false);
				}
			}
		}

		// Only the default flags are checked here, not the live enabled state.
		boolean[] chansEnabled = getDefaultChannleEnabledArray();
		boolean oneIsOn = false;

		for( i = 0; i < 15; i++ ) {
			if( chansEnabled[i] ) {
				oneIsOn = true;
				break;
			}
		}

		if( !oneIsOn )// No channels enabled.
		{
			// Fallback so at least channel 0 is on by default and enabled.
			setDefaultChannelEnabled(0, true);
			setChannelEnabled(0, true);
		}

		setMostRecentlyEnabledChannel(getFirstEnabledChannel());
	}
	
	/**
	 * Every label change recomputes that channel's default and assigned color, since colors are
	 * derived from the label.
	 */
	@Override
	public void setChannelLabel( final int index, final String newLabel) {
		super.setChannelLabel(index, newLabel);
		_updateChannelColor(index);
	}
	
	/**
	 * Same recoloring as the String overload, for integer labels.
	 */
	@Override
	public void setChannelLabel( final int index, final int intLabel) {
		super.setChannelLabel(index, intLabel);
		_updateChannelColor(index);
	}

	/**
	 * Reapplies the label-driven policy to every channel: colors first, then default enablement.
	 */
	public void applyChannelPolicy() {
		final int n = getNumChannels();

		for (int i = 0; i < n; ++i) {
			_updateChannelColor(i);
		}

		enableDefaultChannels();
	}

	/**
	 * Sets both the default and the assigned color of one channel from its label. A single-channel
	 * image is white under greyscale coloring or takes the closest primary color. Multi-channel
	 * images take the closest primary color, and under B_G_R_OFF the first three channels prefer
	 * the wavelength-sorted color when it is not null. Coloring methods not handled in the
	 * switches leave the colors unchanged.
	 */
	private void _updateChannelColor(int index) {
		Color c;
		final String strLabel = getChannelLabel(index);

		// The choice depends only on the channel count, so a one-channel image uses single-channel
		// coloring whatever the index.
		if (getNumChannels() == 1) {
			final FiveDImageConstants.SingleChannelColoringMethod singleChannelColoringMethod = getSingleChannelColoringMethod();

			switch (singleChannelColoringMethod) {
			case SINGLE_CHANNEL_COLORING_GREYSCALE:

				c = Color.white;
				setDefaultChannelColor(index, c);
				setAssignedChannelColor(index, c);
				break;

			case SINGLE_CHANNEL_COLORING_CLOSEST_WAVELENGTH:

				c = getPrimaryColorFromWavelength(strLabel);
				setDefaultChannelColor(index, c);
				setAssignedChannelColor(index, c);
				break;
			}
		} else {
			// Not a one channel image, use multichannel coloring method
			final FiveDImageConstants.MultiChannelColoringMethod multiChannelColoringMethod = getMultiChannelColoringMethod();

			switch (multiChannelColoringMethod) {
			case MULTI_CHANNEL_COLORING_CLOSEST_WAVELENGTH:
				c = getPrimaryColorFromWavelength(strLabel);
				setDefaultChannelColor(index, c);
				setAssignedChannelColor(index, c);
				break;

			case MULTI_CHANNEL_COLORING_B_G_R_OFF:
				c = getPrimaryColorFromWavelength(strLabel);

				if (index < 3) {
					final Color[] arr = _getWavelengthSortedColors();

					if (arr[index] != null) {
						c = arr[index];
					}
				}

				setDefaultChannelColor(index, c);
				setAssignedChannelColor(index, c);
				break;
			}
		}
	}

	/**
	 * Assigns blue, green and red to the first three channels by wavelength, treating a label as a
	 * wavelength only when it parses to a number above 100. Returns a three-slot array with null
	 * for each channel that gets no color here; callers then fall back to the channel's own
	 * primary color.
	 */
	private Color[] _getWavelengthSortedColors() {
		int i;
		int shortestWavelengthIndex = 0;
		int middleWavelengthIndex = 0;
		int longestWavelengthIndex = 0;
		int lowestWavelength;
		int highestWavelength;
		String strLabel = null;
		// Colors for the first three channels, ordered by wavelength; null where no color is assigned
		Color colors[] = null;
		Color c;
		int numWithWavelength = 0;
		final int n = Math.min(3, getNumChannels());
		// mapping[i] is i for a channel whose label is a wavelength and -1 otherwise.
		final int mapping[] = new int[n];

		for (i = 0; i < n; ++i) {
			strLabel = getChannelLabel(i);

			try {
				final int channelID = Integer.parseInt(strLabel);

				// Labels of 100 or less, including the negative color codes, are not treated as
				// wavelengths here.
				if (channelID > 100) {
					mapping[i] = i;
					++numWithWavelength;
				} else {
					mapping[i] = -1;
				}
			} catch (final Exception ex) {
				mapping[i] = -1;
			}
		}

		switch (numWithWavelength) {
		case 0:
			colors = new Color[3];

			for (i = 0; i < 3; ++i) {
				colors[i] = null;
			}

			break;

		// One wavelength: that channel keeps its closest primary color, and the others stay null.
		case 1:
			colors = new Color[3];

			for (i = 0; i < 3; ++i) {
				colors[i] = null;
			}

			for (i = 0; i < n; ++i) {
				if (mapping[i] != -1) {
					colors[i] = getPrimaryColorFromWavelength(getChannelLabel(i));
				}
			}

			break;

		// Two wavelengths: the shorter keeps its primary color unless it is red, which becomes
		// green; the longer becomes green when the shorter is blue and red otherwise. For example
		// 488 and 594 give blue and green, 525 and 650 give green and red, and 600 and 700 give
		// green and red.
		case 2:
			colors = new Color[3];

			for (i = 0; i < 3; ++i) {
				colors[i] = null;
			}

			lowestWavelength = Integer.MAX_VALUE;
			highestWavelength = Integer.MIN_VALUE;

			for (i = 0; i < n; ++i) {
				if (mapping[i] != -1) {
					final int wavelength = Integer.parseInt(getChannelLabel(i));

					if (wavelength < lowestWavelength) {
						lowestWavelength = wavelength;
						shortestWavelengthIndex = mapping[i];
					}

					if (wavelength > highestWavelength) {
						highestWavelength = wavelength;
						longestWavelengthIndex = mapping[i];
					} else if (wavelength == highestWavelength) {
						longestWavelengthIndex = mapping[i];
					}
				}
			}

			int colorIndex = shortestWavelengthIndex;
			c = getPrimaryColorFromWavelength(Integer.parseInt(getChannelLabel(shortestWavelengthIndex)));

			if (c.equals(Color.red)) {
				c = Color.green;
			}

			colors[colorIndex] = c;
			colorIndex = longestWavelengthIndex;

			if (c.equals(Color.blue)) {
				c = Color.green;
			} else {
				c = Color.red;
			}

			colors[colorIndex] = c;
			break;

		// Three wavelengths: blue for the shortest, green for the middle and red for the longest;
		// for example labels 594, 488 and 525 give red, blue and green.
		case 3:
			colors = new Color[3];
			lowestWavelength = Integer.MAX_VALUE;
			highestWavelength = Integer.MIN_VALUE;

			for (i = 0; i < n; ++i) {
				if (mapping[i] != -1) {
					final int wavelength = Integer.parseInt(getChannelLabel(i));

					if (wavelength < lowestWavelength) {
						lowestWavelength = wavelength;
						shortestWavelengthIndex = mapping[i];
					}

					if (wavelength > highestWavelength) {
						highestWavelength = wavelength;
						longestWavelengthIndex = mapping[i];
					} else if (wavelength == highestWavelength) {
						longestWavelengthIndex = mapping[i];
					}
				}
			}

			// The remaining channel is the middle wavelength
			switch (shortestWavelengthIndex) {
			case 0:

				switch (longestWavelengthIndex) {
				case 1:
					middleWavelengthIndex = 2;
					break;
				case 2:
					middleWavelengthIndex = 1;
					break;
				default:
					break;
				}

				break;

			case 1:

				switch (longestWavelengthIndex) {
				case 0:
					middleWavelengthIndex = 2;
					break;
				case 2:
					middleWavelengthIndex = 0;
					break;
				default:
					break;
				}

				break;

			case 2:

				switch (longestWavelengthIndex) {
				case 0:
					middleWavelengthIndex = 1;
					break;
				case 1:
					middleWavelengthIndex = 0;
					break;
				default:
					break;
				}

				break;
			default:
				break;
			}

			colors[shortestWavelengthIndex] = Color.blue;
			colors[middleWavelengthIndex] = Color.green;
			colors[longestWavelengthIndex] = Color.red;
			break;

		default:
			break;
		}

		return colors;
	}

	/**
	 * Maps a label code to a primary color: -71, -72 and -73 give red, green and blue; values from
	 * 380 to 499 give blue, 500 to 559 green and 560 to 819 red; anything else, including other
	 * negative codes, gives white. For example 488 is blue, 525 green and 594 red.
	 */
	@Override
	public Color getPrimaryColorFromWavelength(int imgReaderWavelengthID) {
		Color c = null;

		if (imgReaderWavelengthID == -71) {
			c = Color.red;
		} else {
			if (imgReaderWavelengthID == -72) {
				c = Color.green;
			} else {
				if (imgReaderWavelengthID == -73) {
					c = Color.blue;
				} else {
					if (imgReaderWavelengthID < 380) {  // Too small to be a wavelength.
						c = Color.white;
					} else {
						if (imgReaderWavelengthID < 500) {
							c = Color.blue;
						} else {
							if (imgReaderWavelengthID < 560) {
								c = Color.green;
							} else {
								if (imgReaderWavelengthID < 820) {
									c = Color.red;
								} else {// Too large to be a wavelength.
									c = Color.white;
								}
							}
						}
					}
				}
			}
		}

		return (c);
	}

	/**
	 * Appends a DeltaVision Properties node to root listing this object's header-level values, one
	 * node per non-empty comment, the means of channels after the first, and an Extended Header
	 * Properties node with one child per Z, time and channel. The child labels name the extended
	 * header fields: int 0 and floats 0 to 14, with floats 5, 6 and 7 holding min, max and mean
	 * intensity. Every channel, time point and Z section is read, so the arrays must be allocated
	 * at least that large.
	 */
	@Override
	public void retrieveImageInfo(DefaultMutableTreeNode root) {
		NumberFormat format = NumberFormat.getInstance();

		DefaultMutableTreeNode node = null;
		DefaultMutableTreeNode extNode = null;
		DefaultMutableTreeNode categoryNode = new DefaultMutableTreeNode("DeltaVision Properties");
		categoryNode.setAllowsChildren(true);
		root.add(categoryNode);

		categoryNode.add(new DefaultMutableTreeNode("Num Columns: " + getImageWidth()));
		categoryNode.add(new DefaultMutableTreeNode("Num Rows: " + getImageHeight()));
		categoryNode.add(new DefaultMutableTreeNode("Num Sections: " + getNumSections()));
		categoryNode.add(new DefaultMutableTreeNode("Pixel Type: " + getDVPixelType()));
		categoryNode.add(new DefaultMutableTreeNode("Subimage X-Start: " + getStartPoint(0)));
		categoryNode.add(new DefaultMutableTreeNode("Subimage Y-Start: " + getStartPoint(1)));
		categoryNode.add(new DefaultMutableTreeNode("Subimage Z-Start: " + getStartPoint(2)));
		// The same samples-per-pixel value is shown for all three axes, matching what
		// _createHeader writes.
		categoryNode.add(new DefaultMutableTreeNode("X-Sample Size: " + getSamplesPerPixel()));
		categoryNode.add(new DefaultMutableTreeNode("Y-Sample Size: " + getSamplesPerPixel()));
		categoryNode.add(new DefaultMutableTreeNode("Z-Sample Size: " + getSamplesPerPixel()));
		categoryNode.add(new DefaultMutableTreeNode("X-Pixel Length: " + getPixelDimension_um(0)));
		categoryNode.add(new DefaultMutableTreeNode("Y-Pixel Length: " + getPixelDimension_um(1)));
		categoryNode.add(new DefaultMutableTreeNode("Z-Pixel Length: " + getPixelDimension_um(2)));
		categoryNode.add(new DefaultMutableTreeNode("Column Axis Sequence: " + getColumnIndex()));
		categoryNode.add(new DefaultMutableTreeNode("Row Axis Sequence: " + getRowIndex()));
		categoryNode.add(new DefaultMutableTreeNode("Section Axis Sequence: " + getSectionIndex()));
		categoryNode.add(new DefaultMutableTreeNode("Channel 1 Min: " + getChannelMinInten(0)));
		categoryNode.add(new DefaultMutableTreeNode("Channel 1 Max: " + getChannelMaxInten(0)));
		categoryNode.add(new DefaultMutableTreeNode("Channel 1 Mean: " + getChannelMeanInten(0)));
		String sType = format.format(getExtendedHeaderSize());
		categoryNode.add(new DefaultMutableTreeNode("Extended Header Size: " + sType));
		categoryNode.add(new DefaultMutableTreeNode("DeltaVision ID: " + getFileID()));
		categoryNode.add(new DefaultMutableTreeNode("Extended Header Integers per Section: " + getExtendedHdrIntsPerSection()));
		categoryNode.add(new DefaultMutableTreeNode("Extended Header Floats per Section: " + getExtendedHdrFloatsPerSection()));
		categoryNode.add(new DefaultMutableTreeNode("Channel 2 Min: " + getChannelMinInten(1)));
		categoryNode.add(new DefaultMutableTreeNode("Channel 2 Max: " + getChannelMaxInten(1)));
		categoryNode.add(new DefaultMutableTreeNode("Channel 3 Min: " + getChannelMinInten(2)));
		categoryNode.add(new DefaultMutableTreeNode("Channel 3 Max: " + getChannelMaxInten(2)));
		categoryNode.add(new DefaultMutableTreeNode("Channel 4 Min: " + getChannelMinInten(3)));
		categoryNode.add(new DefaultMutableTreeNode("Channel 4 Max: " + getChannelMaxInten(3)));
		categoryNode.add(new DefaultMutableTreeNode("Lens Number: " + getLensID()));
		categoryNode.add(new DefaultMutableTreeNode("Channel 5 Min: " + getChannelMinInten(4)));
		categoryNode.add(new DefaultMutableTreeNode("Channel 5 Max: " + getChannelMaxInten(4)));
		categoryNode.add(new DefaultMutableTreeNode("Number of Time Points: " + getNumTimePoints()));
		categoryNode.add(new DefaultMutableTreeNode("Image Sequence: " + getImageSequenceAsString()));
		categoryNode.add(new DefaultMutableTreeNode("Number Waves: " + getNumChannels()));
		categoryNode.add(new DefaultMutableTreeNode("Channel 1: " + getChannelLabel(0)));
		categoryNode.add(new DefaultMutableTreeNode("Channel 2: " + getChannelLabel(1)));
		categoryNode.add(new DefaultMutableTreeNode("Channel 3: " + getChannelLabel(2)));
		categoryNode.add(new DefaultMutableTreeNode("Channel 4: " + getChannelLabel(3)));
		categoryNode.add(new DefaultMutableTreeNode("Channel 5: " + getChannelLabel(4)));
		categoryNode.add(new DefaultMutableTreeNode("X-Origin: " + getOrigin(0)));
		categoryNode.add(new DefaultMutableTreeNode("Y-Origin: " + getOrigin(1)));
		categoryNode.add(new DefaultMutableTreeNode("Z-Origin: " + getOrigin(2)));
		categoryNode.add(new DefaultMutableTreeNode("Number of Titles: " + getNumImageCommentLines()));
		final int numUsedComments = getNumImageCommentLines();
		String comment = null;

		for (int i = 0; i < numUsedComments; ++i) {
			comment = getImageCommentLine(i);

			if (comment != null
					&& comment.length() > 0) {
				categoryNode.add(new DefaultMutableTreeNode("Comment " + (i + 1) + ": " + comment));
			}
		}

		int c;
		int z;
		int t;
		final int channels = getNumChannels();
		final int sections = getNumZSections();
		final int timePoints = getNumTimePoints();

		// Channel 1's mean is listed earlier, so this starts at the second channel.
		for (c = 1; c < channels; ++c) {
			categoryNode.add(new DefaultMutableTreeNode("Channel " + (c + 1) + " Mean: " + getChannelMeanInten(c)));
		}

		node = new DefaultMutableTreeNode("Extended Header Properties");
		node.setAllowsChildren(true);
		categoryNode.add(node);

		// Indices are shown 1-based, while the values are read with 0-based z, t and c.
		for (t = 0; t < timePoints; ++t) {
			for (c = 0; c < channels; ++c) {
				for (z = 0; z < sections; ++z) {
					extNode = new DefaultMutableTreeNode("Z: " + (z + 1) + " T: " + (t + 1) + " C: " + (c +
																										1));
					extNode.setAllowsChildren(true);
					node.add(extNode);
					extNode.add(new DefaultMutableTreeNode("PhotoInterp: " + String.valueOf(
																														 getExtHdrValue_Int(z,
																																							  t,
																																							  c,
																																							  0))));
					extNode.add(new DefaultMutableTreeNode("PhotoSensor Reading: " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 0))));
					extNode.add(new DefaultMutableTreeNode("Time Stamp:            " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 1))));
					extNode.add(new DefaultMutableTreeNode("Stage X Coord: " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 2))));
					extNode.add(new DefaultMutableTreeNode("Stage Y Coord: " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 3))));
					extNode.add(new DefaultMutableTreeNode("Stage Z Coord: " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 4))));
					extNode.add(new DefaultMutableTreeNode("Min Intensity: " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 5))));
					extNode.add(new DefaultMutableTreeNode("Max Intensity: " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 6))));
					extNode.add(new DefaultMutableTreeNode("Mean Intensity: " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 7))));
					extNode.add(new DefaultMutableTreeNode("Exposure Time: " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 8))));
					extNode.add(new DefaultMutableTreeNode("ND Filter: " + String.valueOf(
																																								getExtHdrValue_Float(z,
																																																					 t,
																																																					 c,
																																																					 9))));
					extNode.add(new DefaultMutableTreeNode("Ex Wavelength: " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 10))));
					extNode.add(new DefaultMutableTreeNode("Em Wavelength: " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 11))));
					extNode.add(new DefaultMutableTreeNode("Intensity Scaling: " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 12))));
					extNode.add(new DefaultMutableTreeNode("Energy Conversion Factor: " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 13))));
					extNode.add(new DefaultMutableTreeNode("Intensity Offset: " +
																								 String.valueOf(getExtHdrValue_Float(z, t, c, 14))));
				}
			}
		}
	}

	/**
	 * coord is 0, 1 or 2 for X, Y or Z; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public void setStartPoint(final int coord, int value) {
		m_StartPoint[coord] = value;
	}

	public int getStartPoint(final int coord) {
		return m_StartPoint[coord];
	}

	public void setColumnIndex(int index) {
		m_ColumnSeq = index;
	}

	public int getColumnIndex() {
		return m_ColumnSeq;
	}

	public void setRowIndex(int index) {
		m_RowSeq = index;
	}

	public int getRowIndex() {
		return m_RowSeq;
	}

	public void setSectionIndex(int index) {
		m_SectionSeq = index;
	}

	public int getSectionIndex() {
		return m_SectionSeq;
	}

	/** Returns the size of the DeltaVision extended header, which is stored in the DeltaVision image file.
	 * 
	 * @return Size of extended header in bytes.
	 */
	public int getExtendedHeaderSize() {
		return m_ExtendedHdrSize;
	}

	public void setExtHdrSize(int size) {
		m_ExtendedHdrSize = size;
	}

	@Override
	public String getDisplayedChannelLabel(final int index) {
		// Negative codes map to short names; any other label is shown as its text, and a null
		// label gives null.
		final String chanLabel = getChannelLabel(index);
		String s = null;

		if (chanLabel != null) {
			int colorID;

			try {
				colorID = Integer.parseInt(chanLabel);
			} catch (final NumberFormatException ex) {
				colorID = 0;
			}

			// For example the label -73 is shown as B, and 528 is shown as 528.
			switch( colorID ) {
			case -92: s = "ROI";                          break;
			case -91: s = "dI2";                          break;
			case -90: s = "dI";                           break;
			case -82: s = "%E";                           break;
			case -81: s = "nFT";                          break;
			case -80: s = "FT";                           break;
			case -73: s = "B";                            break;
			case -72: s = "G";                            break;
			case -71: s = "R";                            break;
			case -70: s = "?";                            break;
			case -60: s = "PH";                           break;
			case -50: s = "DIC";                          break;
			case -21: s = "BIN";                          break;
			case -20: s = "MSK";                          break;
			case -13: s = "( - )";                        break;
			case -12: s = "( + )";                        break;
			case -11: s = "( * )";                        break;
			case -10: s = "( / )";                        break;
			default: s = chanLabel;                       break;
			}
		}

		return s;
	}

	/** 
	 * Returns the ID that identifies a file as a DeltaVision file. DeltaVision files have the ID -16224
	 * stored 96 bytes into the file.
	 * 
	 * @return DeltaVision file identifier.
	 */
	public short getFileID() {
		return m_ID;
	}

	public void setFileID(short id) {
		m_ID = id;
	}

	/** Returns lens number. */
	public short getLensID() {
		return m_LensID;
	}

	public void setLensID(short lensID) {
		m_LensID = lensID;
	}

	public void setOrigin(final int coord, float value) {
		m_Origin[coord] = value;
	}

	public float getOrigin(final int coord) {
		return m_Origin[coord];
	}

	public int getNumSections() {
		return m_NumSections;
	}

	public void setNumSections(int numSections) {
		m_NumSections = numSections;
	}

	/**
	 * Maps the inherited frame ordering to the sequence code written at header offset 182: ZTC is
	 * 0, CZT 1 and ZCT 2. A null or any other ordering logs a warning and returns -1, which
	 * save5DImage replaces with 0.
	 */
	public int getDVImageSequence() {
		int dvSequence = -1;
		FRAME_SEQUENCE_ORDERING fso = getFrameSequenceOrdering();

		if (fso != null) {
			switch (fso) {
			case ZTC_ORDERING:
				dvSequence = 0;
				break;
			case CZT_ORDERING:
				dvSequence = 1;
				break;
			case ZCT_ORDERING:
				dvSequence = 2;
				break;
			default:
				Debug.warn(this, "getDVImageSequence() - Invalid ordering of Frame Sequence. Found value:" + fso);
				break;
			}
		} else {
			Debug.warn(this, "getDVImageSequence() - Null frame sequence ordering object found");
		}

		return dvSequence;
	}

	/**
	 * Inverse of getDVImageSequence; values other than 0, 1 and 2 are ignored and leave the
	 * ordering unchanged. The case labels write W where the ordering names write C.
	 */
	public void setDVImageSequence(int sequence) {
		switch (sequence) {
		case 0:  // ZTW
			setFrameSequenceOrdering(FRAME_SEQUENCE_ORDERING.ZTC_ORDERING);
			break;

		case 1:  // WZT
			setFrameSequenceOrdering(FRAME_SEQUENCE_ORDERING.CZT_ORDERING);
			break;

		case 2:  // ZWT
			setFrameSequenceOrdering(FRAME_SEQUENCE_ORDERING.ZCT_ORDERING);
			break;

		default:
			break;
		}
	}

	/**
	 * Returns null when the ordering maps to -1.
	 */
	public String getImageSequenceAsString() {
		String string = null;

		switch (getDVImageSequence()) {
		case 0:  // ZTW
			string = "ZTW";
			break;

		case 1:  // WZT
			string = "WZT";
			break;

		case 2:  // ZWT
			string = "ZWT";
			break;
		}

		return string;
	}

	/**
	 * Each of the three count setters recomputes the section count from all three current counts,
	 * so they can be called in any order; e.g. 3 channels on an image with 10 Z sections and 4
	 * time points give 120 sections.
	 */
	@Override
	public void setNumChannels( final int nNumChannels ) {
		super.setNumChannels( nNumChannels );
		this.setNumSections( this.getNumChannels() * this.getNumZSections() * this.getNumTimePoints() );
	}

	@Override
	public synchronized void setNumTimePoints(int timePoints) {
		super.setNumTimePoints(timePoints);
		setNumSections(getNumChannels() * getNumZSections() * getNumTimePoints());
	}

	@Override
	public synchronized void setNumZSections(int zSections) {
		super.setNumZSections(zSections);
		setNumSections(getNumChannels() * getNumZSections() * getNumTimePoints());
	}

	/** Extended header type. */
	public void setExtHdrType(int headerType) {
		m_ExtendedHeaderType = headerType;
	}

	public int getExtHdrType() {
		return m_ExtendedHeaderType;
	}

	public int getExtendedHdrIntsPerSection() {
		return m_ExtHdrIntsPerSection;
	}

	public void setExtendedHdrIntsPerSection(int value) {
		m_ExtHdrIntsPerSection = value;
	}

	public int getExtendedHdrFloatsPerSection() {
		return m_ExtHdrFloatsPerSection;
	}

	public void setExtendedHdrFloatsPerSection(int value) {
		m_ExtHdrFloatsPerSection = value;
	}

	/**
	 * Indices are [z][t][chan][field]; the arrays must be allocated first, and indices outside the
	 * allocated sizes throw ArrayIndexOutOfBoundsException.
	 */
	public void setExtHdrValue_Int(final int z, final int t, final int chan, final int extendedIntFieldIndex, int value) {
		m_ExtHeaderInts[z][t][chan][extendedIntFieldIndex] = value;
	}

	public int getExtHdrValue_Int(final int z, final int t, final int chan, final int extendedIntFieldIndex) {
		return m_ExtHeaderInts[z][t][chan][extendedIntFieldIndex];
	}

	/**
	 * Replaces the array with a new zero-filled one, discarding any earlier values.
	 */
	public void allocateExtendedIntsArray(final int numZ, final int numT, final int numChannels, final int numExtendedIntFields) {
		m_ExtHeaderInts = new int[numZ][numT][numChannels][numExtendedIntFields];
	}

	//
	// Extended Header Floats
	//
	public void setExtHdrValue_Float(final int z, final int t, final int chan, final int extendedFloatFieldIndex, float value) {
		m_ExtHeaderFloats[z][t][chan][extendedFloatFieldIndex] = value;
	}

	public float getExtHdrValue_Float(final int z, final int t, final int chan, final int extendedFloatFieldIndex) {
		return m_ExtHeaderFloats[z][t][chan][extendedFloatFieldIndex];
	}

	/**
	 * Replaces the array with a new zero-filled one, discarding any earlier values.
	 */
	public void allocateExtendedFloatsArray(final int numZ, final int numT, final int numChannels, final int numExtendedFloatFields) {
		m_ExtHeaderFloats = new float[numZ][numT][numChannels][numExtendedFloatFields];
	}

	/**
	 * Translates a framework data-type code into the DeltaVision pixel type written at header
	 * offset 12; only 2, 3, 4 and 7 have a translation, and anything else returns -1.
	 */
	public int getDVPixelType(int type) {
		int dvType = -1;

		switch (type) {
		case 2:
			dvType = 0;
			break;
		case 3:
			dvType = 1;
			break;
		case 4:
			dvType = 6;
			break;
		case 7:
			dvType = 2;
			break;
		default:
			break;
		}

		return dvType;
	}

	public int getDVPixelType() {
		return getDVPixelType(getDestinationDataType());
	}

	/**
	 * Inverse of getDVPixelType(int); an unknown DeltaVision type sets the destination data type
	 * to -1.
	 */
	public void setDVPixelType(int dvType) {
		int type = -1;

		switch (dvType) {
		case 0:
			type = 2;
			break;
		case 1:
			type = 3;
			break;
		case 2:
			type = 7;
			break;
		case 6:
			type = 4;
			break;
		default:
			break;
		}

		setDestinationDataType(type);
	}

	@Override
	public int getVersion() {
		return VERSION;
	}


	public String getComment(int index) {
		return getImageCommentLine(index);
	}


	public int getNumberComments() {
		return getNumImageCommentLines();
	}

	/**
	 * After the superclass copy, copies every DeltaVision field from another DeltaVisionImage and
	 * gives this object its own start-point and origin arrays. The extended header arrays are
	 * reallocated from the source's channel, time and Z counts and filled with int field 0 and
	 * float fields 0 to 14, leaving the other fields zero. For a type 0 source the existing arrays
	 * are kept. Any exception is logged and swallowed, so the copy can end partway.
	 */
	@Override
	public void copy(final FiveDImage img) {
		try {
			super.copy( img );

			if (img instanceof DeltaVisionImage) {
				final DeltaVisionImage dvi = (DeltaVisionImage) img;

				m_NumSections = dvi.m_NumSections;
				m_ColumnSeq = dvi.m_ColumnSeq;
				m_RowSeq = dvi.m_RowSeq;
				m_SectionSeq = dvi.m_SectionSeq;
				m_ExtendedHdrSize = dvi.m_ExtendedHdrSize;
				m_ExtendedHeaderType = dvi.m_ExtendedHeaderType;
				m_ID = dvi.m_ID;
				m_ExtHdrIntsPerSection = dvi.m_ExtHdrIntsPerSection;
				m_ExtHdrFloatsPerSection = dvi.m_ExtHdrFloatsPerSection;
				m_LensID = dvi.m_LensID;
				m_StartPoint = new int[3];
				m_Origin = new float[3];

				for (int i = 0; i < 3; ++i) {
					m_StartPoint[i] = dvi.m_StartPoint[i];
					m_Origin[i] = dvi.m_Origin[i];
				}

				final int extendedHeaderType = dvi.getExtHdrType();
				final int numCh = dvi.getNumChannels();
				final int nt = dvi.getNumTimePoints();
				final int nz = dvi.getNumZSections();
				// The returned size is not used here; m_ExtendedHdrSize was already taken from dvi
				// above.
				_allocateExtendedHeaderArrays(nz, nt, numCh, extendedHeaderType);

				if (extendedHeaderType != 0) {
					for (int c = 0; c < numCh; ++c) {
						for (int t = 0; t < nt; ++t) {
							for (int z = 0; z < nz; ++z) {
								setExtHdrValue_Int(z, t, c, 0, dvi.getExtHdrValue_Int(z, t, c, 0));
								setExtHdrValue_Float( z, t, c, 0, dvi.getExtHdrValue_Float(z, t, c, 0));
								setExtHdrValue_Float( z, t, c, 1, dvi.getExtHdrValue_Float(z, t, c, 1));
								setExtHdrValue_Float( z, t, c, 2, dvi.getExtHdrValue_Float(z, t, c, 2));
								setExtHdrValue_Float( z, t, c, 3, dvi.getExtHdrValue_Float(z, t, c, 3));
								setExtHdrValue_Float( z, t, c, 4, dvi.getExtHdrValue_Float(z, t, c, 4));
								setExtHdrValue_Float( z, t, c, 5, dvi.getExtHdrValue_Float(z, t, c, 5));
								setExtHdrValue_Float( z, t, c, 6, dvi.getExtHdrValue_Float(z, t, c, 6));
								setExtHdrValue_Float( z, t, c, 7, dvi.getExtHdrValue_Float(z, t, c, 7));
								setExtHdrValue_Float( z, t, c, 8, dvi.getExtHdrValue_Float(z, t, c, 8));
								setExtHdrValue_Float(z, t, c, 9, dvi.getExtHdrValue_Float(z, t, c, 9));
								setExtHdrValue_Float(z, t, c, 10, dvi.getExtHdrValue_Float(z, t, c, 10));
								setExtHdrValue_Float(z, t, c, 11, dvi.getExtHdrValue_Float(z, t, c, 11));
								setExtHdrValue_Float(z, t, c, 12, dvi.getExtHdrValue_Float(z, t, c, 12));
								setExtHdrValue_Float(z, t, c, 13, dvi.getExtHdrValue_Float(z, t, c, 13));
								setExtHdrValue_Float(z, t, c, 14, dvi.getExtHdrValue_Float(z, t, c, 14));
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Debug.warn(this, "copy() - Exception copying attributes.", ex);
		}
	}

	/**
	 * Runs copy on the new object so its start-point, origin and extended header arrays are newly
	 * allocated rather than this object's; returns null if anything throws.
	 */
	@Override
	public Object clone() {
		Object newObj = null;

		try {
			newObj = super.clone();
			((DeltaVisionImage) newObj).copy(this);
		} catch (Exception ex) {
			Debug.warn(this, "clone() - Exception performing clone.", ex);
			newObj = null;
		}

		return newObj;
	}
}
