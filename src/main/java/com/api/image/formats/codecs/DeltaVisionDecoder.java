/*
 * Decodes DeltaVision images from a URI, a byte array, a four-level byte array, a plain input
 * stream or a segmented stream. Each readMetaData overload names the image and then calls
 * _readHeader. _readHeader fills the shared DeltaVisionImage from the fixed 1024-byte main header
 * and, through _parseExtendedHeader, from the per-section extended header that follows it. The
 * readPixelData overloads use the counts and plane order stored by that header pass to find a
 * frame with _getFrameOffset. They then copy a run of whole lines into the caller's buffer, so
 * metadata must be read before any pixel request.
 */
package com.api.image.formats.codecs;

import com.api.framework.location.LocationUtility;
import com.api.framework.util.Debug;
import com.api.framework.util.InterfaceByteArrayIO;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.exception.InvalidRequestForDecoderTypeException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.exception.UnsupportedFileFormatException;
import com.api.image.formats.DeltaVisionConstants;
import com.api.image.formats.DeltaVisionImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reads the header once into the image object, then serves line strips of single Z/C/T planes from
 * whichever source the matching constructor supplied.
 */
public class DeltaVisionDecoder extends ImageDecoder
{
  /**
   * Receives every header value and later supplies the frame geometry and plane order that the
   * pixel readers depend on.
   */
  private final DeltaVisionImage m_DeltaVisionImage;
  /**
   * Static, so one lock is shared by every decoder instance in the process.
   */
  public static ReentrantLock s_DVLock = new ReentrantLock();
  
  /**
   * Each constructor hands its source to ImageDecoder and keeps the image that all later header
   * and pixel reads fill.
   */
  public DeltaVisionDecoder(DeltaVisionImage deltaVisionImage, URI uri)
  {
    super(uri);
    m_DeltaVisionImage = deltaVisionImage;
  }
  
  public DeltaVisionDecoder(DeltaVisionImage deltaVisionImage, String fileName)
  {
    super(fileName);
    m_DeltaVisionImage = deltaVisionImage;
  }
  
  public DeltaVisionDecoder(DeltaVisionImage deltaVisionImage, byte[] fileDataBuffer)
  {
    super(fileDataBuffer);
    m_DeltaVisionImage = deltaVisionImage;
  }
  
  public DeltaVisionDecoder(DeltaVisionImage deltaVisionImage, byte[][][][] fileDataBuffer)
  {
    super(fileDataBuffer);
    m_DeltaVisionImage = deltaVisionImage;
  }
  
  public DeltaVisionDecoder(DeltaVisionImage deltaVisionImage, InputStream inputStream)
  {
    super(inputStream);
    m_DeltaVisionImage = deltaVisionImage;
  }
  
  public DeltaVisionDecoder(DeltaVisionImage deltaVisionImage, SegmentedStream segmentedStream)
  {
    super(segmentedStream);
    m_DeltaVisionImage = deltaVisionImage;
  }
  
  /**
   * Only the file reader is released here; the fields set on the image stay as they are.
   */
  @Override
  public void closeDecoder()
  {
    deleteFileReader();
  }
  
  @Override
  public boolean readMetaData(URI uri) throws  ErrorProcessingFileException, FileNotFoundException, 
                                                                                                            FailedToAllocateMemoryException, InvalidFileFormatException,
                                                                                                            InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException,
                                                                                                            UnsupportedFileFormatException
  {
    boolean opened = true;
    // The file must be open before _readHeader, because the URI branch there reads its 1024 header
    // bytes from this reader.
    openFileForRandomReadAccess(uri, m_DeltaVisionImage);
    String displayedFileName = LocationUtility.getLocationCorrectedUriPath(uri);
    m_DeltaVisionImage.setDisplayedImagePath(displayedFileName);
    m_DeltaVisionImage.setFullFilename(displayedFileName);
    m_DeltaVisionImage.setReferenceName(displayedFileName);
    // The header is taken from getMemoryBuffer() rather than from the argument, so the bytes seen
    // by _readHeader are whatever that buffer holds.
    _readHeader();
    return opened;
  }
  
  @Override
  public boolean readMetaData(byte[] byteArray) throws  ErrorProcessingFileException, FileNotFoundException, 
                                                                                                             FailedToAllocateMemoryException, InvalidFileFormatException,
                                                                                                             InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException,
                                                                                                             UnsupportedFileFormatException
  {
    boolean opened = true;
    String fileName = "Memory:DeltaVisionImage";
    m_DeltaVisionImage.setDisplayedImagePath(fileName);
    m_DeltaVisionImage.setFullFilename(fileName);
    // Adding the current time in milliseconds gives two in-memory images loaded at different
    // moments different reference names, even though both share the same displayed name.
    m_DeltaVisionImage.setReferenceName(fileName + ":" + System.currentTimeMillis());
    _readHeader();
    return opened;
  }
  
  @Override
  public boolean readMetaData(InputStream inputStream) throws  ErrorProcessingFileException, FileNotFoundException, 
                                                                                                                         FailedToAllocateMemoryException, InvalidFileFormatException,
                                                                                                                         InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException,
                                                                                                                         UnsupportedFileFormatException
  {
    boolean opened = true;
    String fileName = "InputStream:DeltaVisionImage";
    m_DeltaVisionImage.setDisplayedImagePath(fileName);
    m_DeltaVisionImage.setFullFilename(fileName);
    m_DeltaVisionImage.setReferenceName(fileName);
    // A plain stream is read once, in order, so the header must be consumed before
    // readStreamPixelData buffers the pixel bytes that follow it.
    _readHeader();
    // The buffered pixels are read later by readPixelData(InputStream), which skips no header
    // bytes because they were already consumed here.
    readStreamPixelData(m_DeltaVisionImage);
    return opened;
  }
  
  @Override
  public boolean readMetaData(SegmentedStream segmentedStream) throws  ErrorProcessingFileException, FileNotFoundException, 
                                                                                                                                       FailedToAllocateMemoryException, InvalidFileFormatException,
                                                                                                                                       InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException,
                                                                                                                                       UnsupportedFileFormatException
  {
    boolean opened = true;
    // The stream is installed before the URI check, because _readHeader reads its header bytes
    // through this reader.
    setInputStreamReader(segmentedStream.getReader().readMetaData(segmentedStream.getUri()));
    URI uri = segmentedStream.getUri();
    if(uri != null)
    {
      String displayedFileName = uri.getPath();
      m_DeltaVisionImage.setDisplayedImagePath(displayedFileName);
      m_DeltaVisionImage.setFullFilename(displayedFileName);
      m_DeltaVisionImage.setReferenceName(uri.toString());
      _readHeader();
    }
    else throw new ErrorProcessingFileException("readMetaData() - URI cannot be null");
    return opened;
  }
  
  @Override
  public boolean readPixelData(URI uri, int zSectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer) throws ErrorProcessingFileException
  {
    long lineOffset = 0;
    boolean success = false;
    
    try
    {
      // Passing true lets _getFrameOffset add the main and extended header sizes when the source
      // also holds the metadata.
      long filePixelDataOffset = _getFrameOffset(zSectionNumber, channelNumber, timePointNumber, true);
      // The line range is inclusive, so startLine 10 and endLine 19 request a strip of 10 lines.
      int bytesToRead = m_DeltaVisionImage.getXYStripSizeInBytes(endLine - startLine + 1);
      lineOffset = m_DeltaVisionImage.getLineOffsetInFrame(filePixelDataOffset, startLine);
      if(getRandomAccessFileReader() != null)
      {
        readFileBytes(lineOffset, bytesToRead, destinationBuffer);
        success = true;
      }
      else
      {
        Debug.warn(DeltaVisionDecoder.this, "readPixelData() - File handle has been prematurely closed for image:" + m_DeltaVisionImage.getFullFilename());
        // This exception is caught by the handler below, so callers see a false return and a
        // warning rather than the exception.
        throw new ErrorProcessingFileException("File handle has been prematurely closed for image:" + m_DeltaVisionImage.getFullFilename());
      }
    }
    catch(Exception ex)
    {
      // Any failure, including an offset past the end of the file, ends here and leaves success
      // false.
      Debug.warn(DeltaVisionDecoder.this, "readPixelData() - Exception reading file data. Image:" + DeltaVisionDecoder.this + " C:" + zSectionNumber + " Z:" + channelNumber + " T:" + timePointNumber + " Offset:" + lineOffset + " Image:" + m_DeltaVisionImage + " Decoder:" + DeltaVisionDecoder.this, ex);
    }
    return success;
  }
  
  @Override
  public boolean readPixelData(byte[] sourceBuffer, int sectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer) throws  ErrorProcessingFileException,
                                                                                                                                                                                InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException
  {
    boolean success = false;
    try
    {
      byte[] sourceByteArray = null;
      long filePixelDataOffset = 0;
      // The offset is computed as for a file, so header bytes are skipped when the memory buffer
      // holds the whole file.
      filePixelDataOffset = _getFrameOffset(sectionNumber, channelNumber, timePointNumber, true);
      int bytesToRead = m_DeltaVisionImage.getXYStripSizeInBytes(endLine - startLine + 1);
      // The long offset is narrowed to int because Java arrays are indexed with int.
      int lineOffset = (int)m_DeltaVisionImage.getLineOffsetInFrame(filePixelDataOffset, startLine);
      sourceByteArray = getMemoryBuffer();
      // The copy reads bytesToRead bytes from the computed offset, so the destination must hold at
      // least one full strip. An undersized buffer or a short source throws, which the empty
      // handler below turns into false.
      for(int preloopCount=0; preloopCount < bytesToRead ; preloopCount++)
        destinationBuffer[preloopCount] = sourceByteArray[lineOffset+preloopCount];
      success = true;
    }
    catch(Exception ex)
    {
    }
    return success;
  }
  
  @Override
  public boolean readPixelData(byte[][][][] sourceBuffer, int sectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer) throws  ErrorProcessingFileException,
                                                                                                                                                                                    InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException
  {
    boolean success = false;
    try
    {
      // This buffer holds one byte array per plane, so no frame offset is needed: the plane is
      // picked by index and only the line offset applies.
      byte[][][][] four_D_sourceBuffer = get4DMemoryBuffer();
      int lineBytesToRead = 0;
      byte[] arrayBuffer = null;
      // The index order of the four-level array follows the stored plane sequence. For example,
      // with sequence 1, Z=2, C=0, T=3 selects four_D_sourceBuffer[2][0][3].
      switch(m_DeltaVisionImage.getDVImageSequence())
      {
        case 0:
          arrayBuffer = four_D_sourceBuffer[channelNumber][timePointNumber][sectionNumber];
          break;
        case 1:
          arrayBuffer = four_D_sourceBuffer[sectionNumber][channelNumber][timePointNumber];
          break;
        case 2:
          arrayBuffer = four_D_sourceBuffer[channelNumber][sectionNumber][timePointNumber];
          break;
        default:
          // Any other sequence leaves arrayBuffer null, so the copy below throws and the method
          // returns false.
          break;
      }
      
      lineBytesToRead = m_DeltaVisionImage.getXYStripSizeInBytes(endLine - startLine + 1);
      // Within a single plane, the offset is simply whole lines before startLine. For example,
      // 1024-byte lines with startLine 3 start the copy at byte 3072.
      int lineOffset = m_DeltaVisionImage.getXYLineSizeBytes() * startLine;
      for(int preloopCount=0; preloopCount < lineBytesToRead ; preloopCount++)
      {
        destinationBuffer[preloopCount] = arrayBuffer[lineOffset+preloopCount];
      }
      success = true;
    }
    catch(Exception ex)
    {      
    }
    return success;
  }
  
  @Override
  public boolean readPixelData(InputStream inputStream, int sectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer) throws  ErrorProcessingFileException,
                                                                                                                                                                        InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException
  {
    boolean success = false;
    try
    {
      byte[] sourceByteArray = null;
      long filePixelDataOffset = 0;
      // Passing false keeps header sizes out of the offset, because the stream pixel buffer starts
      // after the header that readMetaData(InputStream) already consumed.
      filePixelDataOffset = _getFrameOffset(sectionNumber, channelNumber, timePointNumber, false);
      int bytesToRead = m_DeltaVisionImage.getXYStripSizeInBytes(endLine - startLine + 1);
      int lineOffset = (int)m_DeltaVisionImage.getLineOffsetInFrame(filePixelDataOffset, startLine);
      sourceByteArray = getStreamPixelBuffer();
      for(int preloopCount=0; preloopCount < bytesToRead ; preloopCount++)
      {
        destinationBuffer[preloopCount] = sourceByteArray[lineOffset+preloopCount];
      }
      success = true;
    }
    catch(Exception ex)
    {
    }
    return success;
  }
  
  @Override
  public boolean readPixelData(SegmentedStream segmentedStream, int sectionNumber, int channelNumber, int timePointNumber, int startLine, int endLine, byte[] destinationBuffer) throws  ErrorProcessingFileException,
                                                                                                                                                                                         InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException
  {
    boolean success = false;
    try
    {
      // Each request fetches a fresh stream from the segment reader for this one plane and line
      // range, and records it as the current input reader.
      InputStream imageInputStream = segmentedStream.getReader().readPixelData(segmentedStream.getUri(), sectionNumber, channelNumber, timePointNumber, startLine, endLine);
      setInputStreamReader(imageInputStream);
      int bytesToRead = m_DeltaVisionImage.getXYStripSizeInBytes(endLine - startLine + 1);
      // The frame base is 0, so the offset counts from the first byte the fetched stream returns.
      long lineOffset = m_DeltaVisionImage.getLineOffsetInFrame(0, startLine);
      long remaining = lineOffset;
      // skip may advance fewer bytes than asked, or none, so the loop repeats until the full
      // offset is passed.
      while(remaining > 0)
      {
        long skipped = imageInputStream.skip(remaining);
        // A zero skip does not by itself mean end of stream. One read tells the two cases apart:
        // -1 ends the request with an IOException, while any byte counts as one skipped byte.
        if(skipped <= 0)
        {
          if(imageInputStream.read() < 0) throw new IOException("Unexpected end of stream");
          skipped = 1;
        }
        remaining -= skipped;
      }
      for(int preloopCount=0; preloopCount < bytesToRead ; preloopCount++)
      {
        // Bytes are read one at a time and narrowed to byte, filling exactly one strip.
        int value = imageInputStream.read();
        destinationBuffer[preloopCount] = (byte)value;
      }
      success = true;
    }
    catch(Exception ex)
    {
    }
    return success;
  }
  
  /*
    Byte offset of the requested frame; skips the main and extended headers
    when they precede the pixel data in the source.
   */
  private long _getFrameOffset(int zSectionNumber, int channelNumber, int timePointNumber,   boolean isUriResource)
  {
    // The offset starts at 0 for sources whose pixel data begins at their first byte, such as the
    // stream buffer.
    long offSet = 0;
    if(isUriResource && isMetadataContainedInSource())
    {
      // The main header is the same 1024 bytes that _readHeader reads, and the extended header
      // follows it directly.
      offSet = 1024 + m_DeltaVisionImage.getExtendedHeaderSize();
    }
    long frameSizeBytes = m_DeltaVisionImage.getXYFrameSizeBytes();
    // Each sequence nests the three plane counts in a different order, so the same Z/C/T triple
    // maps to a different frame position in each.
    switch(m_DeltaVisionImage.getDVImageSequence())
    {
      case 0:
        long timeFrameSizeBytes = (frameSizeBytes * m_DeltaVisionImage.getNumZSections());
        // Worked example for sequence 0: with a 524288-byte frame, 10 Z sections and 3 time
        // points, the block size is 5242880. Then Z=1, T=2, C=4 gives 15728640 + 10485760 +
        // 2097152 = 28311552 bytes past the headers.
        offSet = offSet + (timeFrameSizeBytes * m_DeltaVisionImage.getNumTimePoints()* zSectionNumber) + (timeFrameSizeBytes * timePointNumber) + (frameSizeBytes * channelNumber);
        break;
      case 1:
        timeFrameSizeBytes = (frameSizeBytes * m_DeltaVisionImage.getNumChannels());
        // For sequence 1, the block is one frame per channel. Time points are the outermost
        // stride, then channels, then single frames for Z.
        offSet = offSet + (timeFrameSizeBytes * m_DeltaVisionImage.getNumZSections() * timePointNumber) + (timeFrameSizeBytes * channelNumber) + (frameSizeBytes * zSectionNumber);
        break;
      case 2:
        timeFrameSizeBytes = (frameSizeBytes * m_DeltaVisionImage.getNumZSections());
        // For sequence 2, the block spans the Z sections. Time points are scaled by channels times
        // that block, and Z is scaled by the block, while channel is the innermost single-frame
        // step.
        offSet = offSet + (timeFrameSizeBytes * m_DeltaVisionImage.getNumChannels() * timePointNumber) + (timeFrameSizeBytes * zSectionNumber) + (frameSizeBytes * channelNumber);
        break;
      default:
        // An unknown sequence adds nothing, so every plane maps to the first frame after the
        // headers.
        break;
    }    
    return offSet;
  }
  
  private void _readHeader() throws                         ErrorProcessingFileException,           FailedToAllocateMemoryException,
                                                                                                                                         InvalidFileFormatException,            InvalidRequestForDecoderTypeException,
                                                                                                                                         UnsupportedFileFormatException
  {
    byte[] headerBytes  = null;
    // The header always starts at byte 0 of the source. File and stream sources copy 1024 bytes,
    // while a memory source is read in place.
    switch(getDecoderType())
    {
      case URI_DECODER:
        headerBytes = new byte[1024];
        readFileBytes(1024, headerBytes);
        break;
      case MEMORY_DECODER:
        headerBytes = getMemoryBuffer();
        break;
      case STREAM_DECODER:
      case SEGMENTED_STREAM_DECODER:
        headerBytes = new byte[1024];
        readStreamBytes(1024, headerBytes);
      // Both stream cases fall into the empty default after reading, which does nothing further.
      default:
        break;
    }
    // All numeric fields are read at fixed byte positions through the image's own byte-array
    // reader, so field byte order follows that object.
    InterfaceByteArrayIO io = m_DeltaVisionImage.getByteArrayIOObject();
    short fileID = io.readShort(96, headerBytes);
    // The identifier at byte 96 must equal this fixed value. Otherwise decoding stops before any
    // other field is stored on the image.
    if(fileID != -16224) throw new InvalidFileFormatException("Not a valid DV File");
    m_DeltaVisionImage.setFileID(fileID);
    m_DeltaVisionImage.setImageWidth(io.readInt(0, headerBytes));
    m_DeltaVisionImage.setImageHeight(io.readInt(4, headerBytes));
    // The count at byte 8 covers every plane, so it is kept here and divided below once the
    // channel and time counts are known.
    int totalZSections = io.readInt(8, headerBytes);
    m_DeltaVisionImage.setDVPixelType(io.readInt(12, headerBytes));
    m_DeltaVisionImage.setStartPoint(0, io.readInt(16, headerBytes));
    m_DeltaVisionImage.setStartPoint(1, io.readInt(20, headerBytes));
    m_DeltaVisionImage.setStartPoint(2, io.readInt(24, headerBytes));
    m_DeltaVisionImage.setSamplesPerPixel(io.readInt(28, headerBytes));
    m_DeltaVisionImage.setPixelDimension_um(0, io.readFloat(40, headerBytes));
    m_DeltaVisionImage.setPixelDimension_um(1, io.readFloat(44, headerBytes));
    m_DeltaVisionImage.setPixelDimension_um(2, io.readFloat(48, headerBytes));
    m_DeltaVisionImage.setColumnIndex(io.readInt(64, headerBytes));
    m_DeltaVisionImage.setRowIndex(io.readInt(68, headerBytes));
    m_DeltaVisionImage.setSectionIndex(io.readInt(72, headerBytes));
    // Minimum and maximum intensities for the five channels sit at scattered offsets, while the
    // first channel's mean follows directly at byte 84.
    m_DeltaVisionImage.setChannelMinInten(0, io.readFloat(76, headerBytes));
    m_DeltaVisionImage.setChannelMaxInten(0, io.readFloat(80, headerBytes));
    m_DeltaVisionImage.setChannelMinInten(1, io.readFloat(136, headerBytes));
    m_DeltaVisionImage.setChannelMaxInten(1, io.readFloat(140, headerBytes));
    m_DeltaVisionImage.setChannelMinInten(2, io.readFloat(144, headerBytes));
    m_DeltaVisionImage.setChannelMaxInten(2, io.readFloat(148, headerBytes));
    m_DeltaVisionImage.setChannelMinInten(3, io.readFloat(152, headerBytes));
    m_DeltaVisionImage.setChannelMaxInten(3, io.readFloat(156, headerBytes));
    m_DeltaVisionImage.setChannelMinInten(4, io.readFloat(172, headerBytes));
    m_DeltaVisionImage.setChannelMaxInten(4, io.readFloat(176, headerBytes));
    m_DeltaVisionImage.setChannelMeanInten(0, io.readFloat(84, headerBytes));
    m_DeltaVisionImage.setChannelMeanInten(1, io.readFloat(864, headerBytes));
    m_DeltaVisionImage.setChannelMeanInten(2, io.readFloat(868, headerBytes));
    m_DeltaVisionImage.setChannelMeanInten(3, io.readFloat(872, headerBytes));
    m_DeltaVisionImage.setChannelMeanInten(4, io.readFloat(876, headerBytes));
    m_DeltaVisionImage.setExtHdrSize(io.readInt(92, headerBytes));
    // These per-section counts decide whether _parseExtendedHeader reads the extended header at
    // all.
    m_DeltaVisionImage.setExtendedHdrIntsPerSection(io.readShort(128, headerBytes));
    m_DeltaVisionImage.setExtendedHdrFloatsPerSection(io.readShort(130, headerBytes));
    short dvImageType = io.readShort(160, headerBytes);
    // An unexpected image type is only logged, and decoding goes on with the same layout.
    if(dvImageType != 100)
    {
      Debug.warn(this, "Invalid DV image type " + dvImageType + ". Only type 100 is supported. Continuing anyway...");
    }
    m_DeltaVisionImage.setLensID(io.readShort(162, headerBytes));
    short numTimePoints = io.readShort(180, headerBytes);
    // A zero or negative count becomes 1, so the division below never divides by zero and the time
    // range is at least 0..0.
    if(numTimePoints < 1) numTimePoints = 1;
    m_DeltaVisionImage.setNumTimePoints(numTimePoints);
    m_DeltaVisionImage.setCurrentTimeStartPoint(0);
    m_DeltaVisionImage.setCurrentTimeEndPoint(numTimePoints-1);
    // The stored sequence value drives the plane order in _getFrameOffset, _parseExtendedHeader
    // and the four-level buffer lookup.
    m_DeltaVisionImage.setDVImageSequence(io.readShort(182, headerBytes));
    short numChannels = io.readShort(196, headerBytes);
    // Channel counts below 1 are raised to 1 for the same reason as time points.
    if(numChannels < 1) numChannels = 1;
    m_DeltaVisionImage.setNumChannels(numChannels);
    // Integer division splits the total evenly. For example, 60 total planes with 3 channels and 4
    // time points gives 5 Z sections, and any remainder is dropped.
    int numZSections = totalZSections / m_DeltaVisionImage.getNumChannels() / m_DeltaVisionImage.getNumTimePoints();
    m_DeltaVisionImage.setNumZSections(numZSections);
    m_DeltaVisionImage.setChannelLabel(0, io.readShort(198, headerBytes));
    m_DeltaVisionImage.setChannelLabel(1, io.readShort(200, headerBytes));
    m_DeltaVisionImage.setChannelLabel(2, io.readShort(202, headerBytes));
    m_DeltaVisionImage.setChannelLabel(3, io.readShort(204, headerBytes));
    m_DeltaVisionImage.setChannelLabel(4, io.readShort(206, headerBytes));
    m_DeltaVisionImage.setOrigin(0, io.readFloat(208, headerBytes));
    m_DeltaVisionImage.setOrigin(1, io.readFloat(212, headerBytes));
    m_DeltaVisionImage.setOrigin(2, io.readFloat(216, headerBytes));
    short numTitles = io.readShort(222, headerBytes);
    // At most four titles are read, because only four title offsets are indexed. A zero or
    // negative count reads none.
    if(numTitles > 4)
    {
      Debug.warn(this, "Invalid number of titles within DV image " + numTitles + ". Setting to " + 4 + " and continuing...");
      numTitles = 4;
    }
    for(int trackCount=0; trackCount < numTitles ; trackCount++)
    {
      String title = InterfaceByteArrayIO.readString(DeltaVisionConstants.TITLE_OFFSETS[trackCount], headerBytes, 80);
      // Each 80-byte title is trimmed and appended only when it is non-empty.
      if(title != null && title.length() > 0) m_DeltaVisionImage.appendImageComments(title.trim());
    }
    // The extended header is parsed after the counts above are set, because its layout and arrays
    // depend on them.
    _parseExtendedHeader();
    // The pixel type is checked last, so an unsupported type still leaves the header and
    // extended-header values stored before the exception is thrown.
    if(_isSupportedPixelType(m_DeltaVisionImage.getDVPixelType()))
    {
      m_DeltaVisionImage.applyChannelPolicy();
      // Sets the current Z/T section to the middle Z section and the first time point. For
      // example, 5 sections select section 2.
      m_DeltaVisionImage.setCurrentZTSection((m_DeltaVisionImage.getNumZSections()/2), 0);
    }
    else throw new UnsupportedFileFormatException();
  }
  
  private void _parseExtendedHeader()
  {
    int intsPerSection = m_DeltaVisionImage.getExtendedHdrIntsPerSection();
    int floatsPerSection = m_DeltaVisionImage.getExtendedHdrFloatsPerSection();
    // Type 1 is chosen when either count matches 8 ints or 32 floats. For example, 8 ints with 0
    // floats still selects type 1.
    if((intsPerSection != 8) && (floatsPerSection != 32))
    {
      m_DeltaVisionImage.setExtHdrType(0);
    }
    else
    {
      m_DeltaVisionImage.setExtHdrType(1);
    }
    // A reported size of zero skips all reading, whatever type was chosen above.
    if(m_DeltaVisionImage.getExtendedHeaderSize() > 0)
    {
      try
      {
        int extHdrType = m_DeltaVisionImage.getExtHdrType();
        if(extHdrType != 0)
        {
          byte[] headerBytes = null;
          int positionIndex = 0;
          int extendedHeaderSize = m_DeltaVisionImage.getExtendedHeaderSize();
          int numZSect = m_DeltaVisionImage.getNumZSections();
          int numTimePoints = m_DeltaVisionImage.getNumTimePoints();
          int numChannels = m_DeltaVisionImage.getNumChannels();
          // The bytes read come from the computed layout of 160 bytes per plane, not from the size
          // reported in the header.
          int actualExtendedHeaderSize = _allocateExtendedHeaderArrays(numZSect, numTimePoints, numChannels, extHdrType);
          if(actualExtendedHeaderSize > extendedHeaderSize)
          {
            // A too-small reported size is only logged, and the full computed size is still read.
            Debug.warn(DeltaVisionDecoder.this, "Incorrect extended header size. Reported:" + extendedHeaderSize + " Actual:" + actualExtendedHeaderSize + ". DV file:" + m_DeltaVisionImage.getFullFilename());
          }
          switch(getDecoderType())
          {
            case URI_DECODER:
              headerBytes = new byte[actualExtendedHeaderSize];
              // No offset is passed, so these bytes come from wherever the file reader stands
              // after the main header was read.
              readFileBytes(actualExtendedHeaderSize, headerBytes);
              break;
            case MEMORY_DECODER:
              headerBytes = getMemoryBuffer();
              // The memory buffer holds the whole file, so the extended header starts right after
              // the 1024-byte main header.
              positionIndex = 1024;
              break;
            case STREAM_DECODER:
            case SEGMENTED_STREAM_DECODER:
              headerBytes = new byte[actualExtendedHeaderSize];
              readStreamBytes(actualExtendedHeaderSize, headerBytes);
              break;
          }
  
          // The loop nesting matches the plane sequence, so sections are consumed in the same
          // order they are stored. positionIndex advances 160 bytes per section.
          switch(m_DeltaVisionImage.getDVImageSequence())
          {
            case 0:
              for(int channelCounter = 0;channelCounter<numChannels ; channelCounter++)
              {
                for(int timePointCounter = 0 ; timePointCounter < numTimePoints; timePointCounter++)
                {
                  for(int zSectionCounter = 0 ; zSectionCounter < numZSect; zSectionCounter++)
                  {
                    positionIndex = _readExtendedHeaderAttributes(extHdrType, zSectionCounter, timePointCounter, channelCounter, positionIndex, headerBytes);
                  }
                }
              }
              break;
            case 1:
              for(int timePointCounter = 0 ; timePointCounter < numTimePoints; timePointCounter++)
              {
                for(int zSectionCounter = 0 ; zSectionCounter < numZSect; zSectionCounter++)
                {
                  for(int channelCounter = 0;channelCounter<numChannels ; channelCounter++)
                  {
                    positionIndex = _readExtendedHeaderAttributes(extHdrType, zSectionCounter, timePointCounter, channelCounter, positionIndex, headerBytes);
                  }
                }
              }
              break;
            case 2:
              for(int timePointCounter = 0 ; timePointCounter < numTimePoints; timePointCounter++)
              {
                for(int channelCounter = 0;channelCounter<numChannels ; channelCounter++)
                {
                  for(int zSectionCounter = 0 ; zSectionCounter < numZSect; zSectionCounter++)
                  {
                    positionIndex = _readExtendedHeaderAttributes(extHdrType, zSectionCounter, timePointCounter, channelCounter, positionIndex, headerBytes);
                  }
                }
              }
              break;
            default:
              break;
          }
          // For type 1, float 1 of every section is copied as that plane's relative time in
          // seconds.
          if(extHdrType == 1)
          {
            m_DeltaVisionImage.allocateTimeValueArray(numChannels, numZSect, numTimePoints);
            for(int channelCounter = 0;channelCounter<numChannels ; channelCounter++)
            {
              for(int timePointCounter = 0 ; timePointCounter < numTimePoints; timePointCounter++)
              {
                for(int zSectionCounter = 0 ; zSectionCounter < numZSect; zSectionCounter++)
                {
                  float relativeTime = m_DeltaVisionImage.getExtHdrValue_Float(zSectionCounter, timePointCounter, channelCounter, 1);
                  m_DeltaVisionImage.setTimeValue_sec(channelCounter, zSectionCounter, timePointCounter, relativeTime);
                }
              }
            }
    
          }
        }
      }
      catch(Exception ex)
      {
        m_DeltaVisionImage.setExtHdrType(0);
        Debug.warn(DeltaVisionDecoder.this, "_parseExtendedHeader() - Failed to parse Extended Header", ex);
      }
    }
  }
  
  private int _allocateExtendedHeaderArrays(int numZSect, int numTimePoints, int numChannels, int extHdrType)
  {
    int actualExtendedHeaderSize = 0;
    if(extHdrType != 0)
    {
      int intsPerSection = 8;
      int floatsPerSection = 32;
      // Each section takes 4*8 + 4*32 = 160 bytes. The product starts as a long, so 5 Z, 3 C and 4
      // T gives 9600 without any risk of int overflow.
      long requiredSize = (4L * intsPerSection + 4L * floatsPerSection) * numZSect * numChannels * numTimePoints;
      // Negative counts or a total beyond the largest int are rejected before any arrays are
      // allocated.
      if(numZSect < 0 || numChannels < 0 || numTimePoints < 0 || requiredSize > Integer.MAX_VALUE)
        throw new IllegalArgumentException("Extended header size out of range: Z:" + numZSect + " C:" + numChannels + " T:" + numTimePoints);
      m_DeltaVisionImage.allocateExtendedFloatsArray(numZSect, numTimePoints, numChannels, floatsPerSection);
      m_DeltaVisionImage.allocateExtendedIntsArray(numZSect, numTimePoints, numChannels, intsPerSection);
      // The per-section counts are overwritten with the fixed 8 and 32, whatever values the header
      // reported.
      m_DeltaVisionImage.setExtendedHdrIntsPerSection((short)intsPerSection);
      m_DeltaVisionImage.setExtendedHdrFloatsPerSection((short)floatsPerSection);
      actualExtendedHeaderSize = (int)requiredSize;
    }
    return actualExtendedHeaderSize;
  }
  
  private int _readExtendedHeaderAttributes(int extHdrType, int zSectionNumber, int timePointNumber, int channelNumber, int positionIndex, byte[] headerByteArray)
  {
    
    int startIndex = positionIndex;
    InterfaceByteArrayIO io = m_DeltaVisionImage.getByteArrayIOObject();
    if(extHdrType == 0)
    {
      // Type 0 stores nothing and returns 0 instead of advancing the position.
      return 0;
    }
    else
    {
      int tempInt = io.readInt(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Int(zSectionNumber, timePointNumber, channelNumber, 0, tempInt);
      positionIndex += 4 ; // advance past the integer just read
      // The first float therefore sits 32 bytes into the section.
      positionIndex += 28; // skip the remaining integers; each section starts with 8 integers and only the first is read
      float tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 0, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 1, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 2, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 3, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      // Floats 0 to 14 are stored, covering bytes 32 to 91 of the section. The rest of the 32
      // floats are not read.
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 4, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 5, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 6, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 7, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 8, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 9, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 10, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 11, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 12, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 13, tempFloat);
  
      positionIndex += 4;
      tempFloat = io.readFloat(positionIndex, headerByteArray);
      m_DeltaVisionImage.setExtHdrValue_Float(zSectionNumber, timePointNumber, channelNumber, 14, tempFloat);
    }
    // each section holds 8 integers and 32 floats
    return startIndex + 160;
  }

  
  private boolean _isSupportedPixelType(int pixelType)
  {
    boolean support = false;
    // Only these four pixel type codes are accepted. Any other code makes _readHeader throw
    // UnsupportedFileFormatException.
    if(pixelType == 0 || pixelType == 1 || pixelType == 6 || pixelType == 2)
      support = true;
    return support;
  }

    }
