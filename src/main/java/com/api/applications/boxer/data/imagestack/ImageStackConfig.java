/*
 * Static hub for image stack XDCE files and for three shared image stack slots. Reading sends the
 * file through _XdceContentHandler. That handler passes the embedded protocol on to the protocol
 * reader and builds the stack, its images, its auto focus data and its performance events itself.
 * Writing builds an XmlWriter document, writes it, and points the XDCE manager at the file. It
 * also records the stack's UUID, and setAcquiredImageStack fires ACQUIRED_STACK only for that
 * UUID. So writeFile must run before the session sets the stack for the event to fire. The slots
 * are volatile fields with no locking.
 */
package com.api.applications.boxer.data.imagestack;

import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.xml.AcquisitionProtocolSAXContentHandler;
import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.events.CrtImageStackEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.framework.util.Debug;
import com.api.framework.util.XmlParserUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads and writes image stack descriptions (XDCE files) and holds the image stacks the
 * application works with: the one last opened, the one the data review shows (current) and the
 * one being acquired.
 * <p>
 * An XDCE file is an XML document with the root element ImageStack (attributes version, app,
 * app_version, app_label, app_serial_number, annotation, computer_name, operator_login, user and
 * review_mode) holding, in order, Creation (date, time and created_ms), UUID, the acquisition
 * protocol (AutoLeadAcquisitionProtocol, as protocol files hold it), Images (number_of_images and
 * version) with one Image element per image as XmlWriter.writeImage writes it, AutoFocusResults
 * with the images' auto focus meta data, and the optional PerformanceEvents and TimeSeriesLog.
 * The image files are in the folder of the XDCE file.
 */
public class ImageStackConfig
{
	public static final String ROOT = "ImageStack";
	public static final String VERSION = "1.0";

	/**
	 * Set by loadFile and writeFile.
	 */
	private static volatile ImageStack s_OpenedImageStack = null;
	private static volatile ImageStack s_CurrentImageStack = null;
	private static volatile ImageStack s_AcquiredImageStack = null;
	/**
	 * UUID of the last stack passed to writeFile. It is null until a stack has been written.
	 */
	private static volatile UUID s_WrittenImageStackUuid = null;

	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private ImageStackConfig()
	{
	}

	public static ImageStack getOpenedImageStack()
	{
		return s_OpenedImageStack;
	}

	public static void setOpenedImageStack(ImageStack imageStack)
	{
		s_OpenedImageStack = imageStack;
	}

	public static ImageStack getCurrentImageStack()
	{
		return s_CurrentImageStack;
	}

	/**
	 * The data review's listeners hear of the new current image stack (CURRENT_STACK).
	 */
	public static void setCurrentImageStack(ImageStack imageStack)
	{
		s_CurrentImageStack = imageStack;
		// The event fires on every call, including with null or with the stack that is already
		// current.
		EventNotifier.notifyCrtImageStackListeners(CrtImageStackEvent.CURRENT_STACK);
	}

	public static ImageStack getAcquiredImageStack()
	{
		return s_AcquiredImageStack;
	}

	/**
	 * The acquisition session sets its image stack when a scan starts it, at each well and at the
	 * scan's end; the data review's listeners hear of it (ACQUIRED_STACK) once the scan passed its
	 * checks and wrote the stack's XDCE, not for a stack whose scan was refused.
	 */
	public static void setAcquiredImageStack(ImageStack imageStack)
	{
		// The field is assigned before the check, so listeners that call getAcquiredImageStack see
		// the new stack.
		s_AcquiredImageStack = imageStack;
		// For example, after writeFile on a stack with UUID u, each later call with a stack whose
		// UUID is u notifies the listeners. A null stack, a stack with no UUID or a stack with any
		// other UUID is stored without notice.
		if (imageStack != null && imageStack.getUuid() != null && imageStack.getUuid().equals(s_WrittenImageStackUuid))
			EventNotifier.notifyCrtImageStackListeners(CrtImageStackEvent.ACQUIRED_STACK);
	}

	/**
	 * True when the data review shows the image stack being acquired.
	 */
	public static boolean isCurrentImageStackAcquiredImageStack()
	{
		// The volatile field is read once, so the null test and the comparison use the same value.
		// The comparison is by identity.
		ImageStack current = s_CurrentImageStack;
		return current != null && current == s_AcquiredImageStack;
	}

	/**
	 * Reads the XDCE file into a new image stack, which becomes the opened image stack.
	 */
	public static void loadFile(File file) throws Exception
	{
		loadFile(file, false);
	}

	/**
	 * Reads the XDCE file into a new image stack, which becomes the opened image stack. Without
	 * reload, an opened image stack read from the same, unchanged file is kept. An interrupted
	 * thread cancels the reading with InterruptedException.
	 */
	public static void loadFile(File file, boolean reload) throws Exception
	{
		ImageStack opened = s_OpenedImageStack;
		// The file is read again when reload is set, when no stack is opened, or when the opened
		// stack has no file. ImageStack.sameFile decides the remaining case.
		if (!reload && opened != null && opened.getFile() != null && opened.sameFile(file))
			return;
		// The field is assigned only after reading succeeds, so a failed read throws and leaves
		// the previous opened stack in place.
		s_OpenedImageStack = readFile(file);
	}

	/**
	 * Reads an XDCE file.
	 */
	private static ImageStack readFile(File file) throws Exception
	{
		_XdceContentHandler handler = new _XdceContentHandler(file);
		try
		{
			SAXParserFactory.newInstance().newSAXParser().parse(file, handler);
		}
		catch (SAXException e)
		{
			// startElement wraps a cancellation in a SAXException. It is unwrapped here, so
			// callers see the InterruptedException itself. IOException and other parser errors
			// propagate unchanged.
			if (e.getCause() instanceof InterruptedException)
				throw (InterruptedException) e.getCause();
			throw e;
		}
		ImageStack stack = handler.m_Stack;
		stack.setProtocol(handler.getProtocol());
		Images images = handler.m_Images;
		// A file without an Images element still gets an empty, non-null image set, the same kind
		// of set the reader makes.
		if (images == null)
		{
			images = new Images();
			images.setImageSet(new LinkedHashSet<Image>());
		}
		// getAbsoluteFile matters for a relative path. For File("a.xdce"), getParent alone is
		// null, while this gives the working directory.
		images.setPath(file.getAbsoluteFile().getParent());
		stack.setImagesElement(images);
		// The map is never null. It is empty when the file has no PerformanceEvents.
		stack.setPerformanceEvents(handler.m_PerformanceEvents);
		stack.setImageStackDestinationFolder(file.getAbsoluteFile().getParent());
		stack.setFile(file);
		return stack;
	}

	/**
	 * Writes the image stack to its file and makes that file the one the XDCE manager adds images
	 * to. The image stack becomes the opened image stack: a scan's Review shows the stack it
	 * writes until a file is opened. A scan writes it once it passed its checks: from then on the
	 * data review hears when the session sets it as the acquired image stack.
	 *
	 * @param user the user who starts the acquisition
	 */
	public static void writeFile(ImageStack imageStack, String user)
	{
		XmlWriter writer = buildDocument(imageStack, user);
		// Write errors are only logged. The file is still registered and the UUID recorded below,
		// even when the write failed.
		List<String> errors = writer.write(imageStack.getFile());
		for (String error : errors)
			Debug.warn(error);
		// From here on, the XDCE manager works on this stack's file.
		XDCEManagerFactory.getXDCEManager().setTheFile(imageStack.getFile());
		XDCEManagerFactory.setTheDocument(null);
		s_OpenedImageStack = imageStack;
		// The UUID is recorded last. It is what lets setAcquiredImageStack notify for this stack.
		s_WrittenImageStackUuid = imageStack.getUuid();
	}

	/**
	 * The XDCE document of the image stack.
	 */
	private static XmlWriter buildDocument(ImageStack imageStack, String user)
	{
		XmlWriter writer = new XmlWriter();
		// review_mode is written as "true" or "false". The reader parses it with
		// Boolean.parseBoolean, so a missing attribute reads back as false.
		writer.element(ROOT)
			.attribute("version", VERSION)
			.attribute("app", imageStack.getAppName())
			.attribute("app_version", imageStack.getAppVersion())
			.attribute("app_label", imageStack.getAppLabel())
			.attribute("app_serial_number", imageStack.getAppSerialNumber())
			.attribute("annotation", imageStack.getAnnotation())
			.attribute("computer_name", imageStack.getComputerName())
			.attribute("operator_login", imageStack.getOperatorLogin())
			.attribute("user", user)
			.attribute("review_mode", Boolean.toString(imageStack.shouldDisplayReviewMode()));
		Creation creation = imageStack.getCreation();
		// Without a Creation, no element is written, and a later read leaves the stack's creation
		// unset.
		if (creation != null)
		{
			writer.element("Creation")
				.attribute("date", creation.getDate())
				.attribute("time", creation.getTime())
				.attribute("created_ms", creation.getCreationDate() != null ? Long.toString(creation.getCreationDate().getTime()) : null)
				.end();
		}
		writer.elementGUID(imageStack);
		if (imageStack.getProtocol() != null)
			ProtocolConfig.writeFile(imageStack.getProtocol(), null, writer, false, null);

		Images images = imageStack.getImagesElement();
		List<Image> imageList = new ArrayList<Image>();
		if (images != null && images.getImageSet() != null)
		{
			// The copy is made under the set's own lock, so threads that add images while holding
			// that lock cannot change the set mid-copy. Images and AutoFocusResults are both
			// written from this one snapshot, so they describe the same images.
			synchronized (images.getImageSet())
			{
				imageList.addAll(images.getImageSet());
			}
		}
		writer.element("Images")
			.attribute("number_of_images", XmlWriter.formatNumberOfImages(imageList.size()))
			.attribute("version", images != null ? images.getVersion() : VERSION);
		writer.writeImageSet(imageList.toArray(new Image[0]));
		writer.end();
		writer.element("AutoFocusResults");
		writer.writeAFInfoSet(imageList.toArray(new Image[0]));
		writer.end();
		// The PerformanceEvents element is written only when there is at least one event.
		if (imageStack.getPerformanceEvents() != null && !imageStack.getPerformanceEvents().isEmpty())
			writer.writePerfTimesElement(new ArrayList<PerformanceEvent>(imageStack.getPerformanceEvents().values()));
		// This closes the root element opened at the start.
		writer.end();
		return writer;
	}

	/**
	 * Reads an XDCE file: the protocol through the protocol reader, which goes on after the
	 * protocol's end, and the image stack's own elements here.
	 */
	private static class _XdceContentHandler extends AcquisitionProtocolSAXContentHandler
	{
		/**
		 * The reader's results: readFile takes m_Stack, m_Images and m_PerformanceEvents after
		 * parsing ends.
		 */
		final ImageStack m_Stack = new ImageStack();
		/**
		 * This stays null when the file has no Images element.
		 */
		Images m_Images;
		/**
		 * Events are keyed by type, so a later event of the same type replaces the earlier one but
		 * keeps its place in the order.
		 */
		final Map<String, PerformanceEvent> m_PerformanceEvents = new LinkedHashMap<String, PerformanceEvent>();
		/**
		 * This lets AutoFocusResult find its image. It works because AutoFocusResults follows
		 * Images, and a result for a GUID not seen yet is ignored.
		 */
		private final Map<String, Image> m_ImagesByGuid = new HashMap<String, Image>();
		/**
		 * True from the protocol's start tag to its end tag. Every element in between goes to the
		 * protocol reader.
		 */
		private boolean m_InProtocol = false;
		private boolean m_InImage = false;
		private boolean m_InPerformanceEvents = false;
		private Image m_Image;
		private String m_EventType;
		private long m_EventTime;
		private Map<String, String> m_EventData;

		_XdceContentHandler(File file)
		{
			super(file);
		}

		/**
		 * Returning false keeps the parse going past the protocol, because Images,
		 * AutoFocusResults and PerformanceEvents all come after it.
		 */
		@Override
		protected boolean _IsEndAtProtocolEnd()
		{
			return false;
		}

		private static String _value(Attributes a, String name)
		{
			return a.getValue(name);
		}

		private static double _double(Attributes a, String name, double def)
		{
			return XmlParserUtil.getValue(name, a, Double.valueOf(def));
		}

		private static int _int(Attributes a, String name, int def)
		{
			// The attribute is read as a double and rounded, so "4" gives 4 and "2.6" gives 3.
			return (int) Math.round(_double(a, name, def));
		}

		@Override
		public void startElement(String nsURI, String strippedName, String tagName, Attributes a) throws SAXException
		{
			// The check runs at every start tag, so a cancel takes effect at the next element.
			if (Thread.currentThread().isInterrupted())
				throw new SAXException(new InterruptedException("Image stack reading cancelled"));
			// The protocol test comes first, so elements inside the protocol are never taken for
			// the stack's own elements, even when their names match.
			if (m_InProtocol || tagName.equals("AutoLeadAcquisitionProtocol"))
			{
				m_InProtocol = true;
				super.startElement(nsURI, strippedName, tagName, a);
			}
			else if (tagName.equals(ROOT))
			{
				m_Stack.setAppName(_value(a, "app"));
				m_Stack.setAppVersion(_value(a, "app_version"));
				m_Stack.setAppLabel(_value(a, "app_label"));
				m_Stack.setAppSerialNumber(_value(a, "app_serial_number"));
				// A missing annotation becomes "", while the other missing attributes stay null.
				m_Stack.setAnnotation(_value(a, "annotation") != null ? _value(a, "annotation") : "");
				m_Stack.setComputerName(_value(a, "computer_name"));
				m_Stack.setOperatorLogin(_value(a, "operator_login"));
				m_Stack.setShouldDisplayReviewMode(Boolean.parseBoolean(_value(a, "review_mode")));
			}
			else if (tagName.equals("Creation"))
			{
				Creation creation = new Creation();
				creation.setDate(_value(a, "date"));
				creation.setTime(_value(a, "time"));
				String created = _value(a, "created_ms");
				// trim allows surrounding whitespace. A value that is not a number makes parseLong
				// throw, and the whole read fails.
				if (created != null && !created.isEmpty())
					creation.setCreationDate(new java.util.Date(Long.parseLong(created.trim())));
				m_Stack.setCreation(creation);
			}
			else if (tagName.equals("UUID"))
			{
				// The value attribute must be present and in UUID form, or UUID.fromString throws
				// and the read fails.
				m_Stack.setUuid(UUID.fromString(_value(a, "value")));
			}
			else if (tagName.equals("Images"))
			{
				m_Images = new Images();
				m_Images.setVersion(_value(a, "version") != null ? _value(a, "version") : VERSION);
				// The stated count is stored as read. The set's real size comes from the Image
				// elements.
				m_Images.setNumberOfImages(_int(a, "number_of_images", 0));
				m_Images.setImageSet(new LinkedHashSet<Image>());
			}
			else if (tagName.equals("Image"))
			{
				m_InImage = true;
				m_Image = new Image();
				m_Image.setVersion(_value(a, "version"));
				m_Image.setFilename(_value(a, "filename"));
				// Milliseconds to seconds, so 2500 becomes 2.5.
				m_Image.setAcquisitionTime_sec(_double(a, "acquisition_time_ms", 0) / 1000.0);
				m_Image.setTimestamp_sec(_double(a, "timestamp_sec", 0));
				if (_value(a, "GUID") != null)
					m_Image.setGUID(UUID.fromString(_value(a, "GUID")));
				m_Image.setCell_count(_int(a, "cell_count", 0));
			}
			else if (m_InImage)
			{
				// Every element nested in an Image goes to _imageElement until the Image end tag.
				// Unknown names are ignored there.
				_imageElement(tagName, a);
			}
			else if (tagName.equals("AutoFocusResult"))
			{
				// A missing GUID looks up null, which is never a key, so the result is ignored
				// like an unknown GUID.
				Image image = m_ImagesByGuid.get(_value(a, "GUID"));
				if (image != null)
				{
					HashMap<String, String> meta = new HashMap<String, String>();
					for (int i = 0; i < a.getLength(); i++)
					{
						// Every attribute except GUID is kept, keyed by its qualified name.
						if (!a.getQName(i).equals("GUID"))
							meta.put(a.getQName(i), a.getValue(i));
					}
					image.setMetaInfoMap(meta);
				}
			}
			else if (tagName.equals("PerformanceEvents"))
			{
				m_InPerformanceEvents = true;
			}
			else if (m_InPerformanceEvents && tagName.equals("Event"))
			{
				m_EventType = _value(a, "type");
				m_EventTime = (long) _double(a, "time", 0);
				// Reset here, so Data from the previous event does not carry over. It stays null
				// for an event without Data.
				m_EventData = null;
			}
			else if (m_InPerformanceEvents && tagName.equals("Data"))
			{
				if (m_EventData == null)
					m_EventData = new LinkedHashMap<String, String>();
				// Data without a key is skipped, while a missing value is stored as null.
				if (_value(a, "key") != null)
					m_EventData.put(_value(a, "key"), _value(a, "value"));
			}
		}

		/**
		 * The parts of an Image element, in the units XmlWriter.writeImage writes.
		 */
		private void _imageElement(String tagName, Attributes a)
		{
			if (tagName.equals("Well"))
			{
				m_Image.setWellLabel(_value(a, "label"));
			}
			else if (tagName.equals("Row"))
			{
				m_Image.setWellRowNum(_int(a, "number", 0));
			}
			else if (tagName.equals("Column"))
			{
				m_Image.setWellColNum(_int(a, "number", 0));
			}
			else if (tagName.equals("OffsetFromWellCenter"))
			{
				m_Image.setOffsetFromWellCenterX_um(_double(a, "x", 0));
				m_Image.setOffsetFromWellCenterY_um(_double(a, "y", 0));
			}
			else if (tagName.equals("MinMaxMean"))
			{
				m_Image.setMinInten(_double(a, "min", 0));
				m_Image.setMaxInten(_double(a, "max", 0));
				m_Image.setMeanInten(_double(a, "mean", 0));
				m_Image.setSBR(_double(a, "sbr", 0));
			}
			else if (tagName.equals("FocusPosition"))
			{
				m_Image.setFocusPosition_cc_um(_double(a, "z", 0));
			}
			else if (tagName.equals("PlatePosition_um"))
			{
				m_Image.setPlatePosition_cc_um(_double(a, "x", 0), _double(a, "y", 0));
			}
			else if (tagName.equals("ConfocalSettings"))
			{
				ConfocalSettings cs = new ConfocalSettings();
				cs.setApertureRows(_int(a, "aperture_rows", 0));
				cs.setAperture(_double(a, "aperture", 0));
				// Percent to fraction, so 50 becomes 0.5.
				cs.setLaserPower_frac(_double(a, "laser_power", 0) / 100.0);
				m_Image.setConfocalSettings(cs);
			}
			else if (tagName.equals("Exposure"))
			{
				// Milliseconds to seconds, so 250 becomes 0.25.
				m_Image.setExposure_sec(_double(a, "time", 0) / 1000.0);
			}
			else if (tagName.equals("Identifier"))
			{
				m_Image.setFieldIndex(_int(a, "field_index", 0));
				m_Image.setWaveIndex(_int(a, "wave_index", 0));
				m_Image.setTimeIndex(_int(a, "time_index", 0));
				m_Image.setZIndex(_int(a, "z_index", 0));
			}
			else if (tagName.equals("ExcitationFilter"))
			{
				m_Image.setExFilterName(_value(a, "name"));
			}
			else if (tagName.equals("EmissionFilter"))
			{
				m_Image.setEmFilterName(_value(a, "name"));
			}
			else if (tagName.equals("ImageErrorLog"))
			{
				m_Image.setAcquisitionSessionType(_value(a, "acquisition"));
			}
			else if (tagName.equals("FFC"))
			{
				FFC ffc = new FFC();
				ffc.setApplied(Boolean.parseBoolean(_value(a, "applied")));
				m_Image.setFFC(ffc);
			}
			else if (tagName.equals("Additive") && m_Image.getFFC() != null)
			{
				m_Image.getFFC().setOffsetFileName(_value(a, "file"));
			}
			else if (tagName.equals("Shading") && m_Image.getFFC() != null)
			{
				m_Image.getFFC().setGainFileName(_value(a, "file"));
				m_Image.getFFC().setDate(_value(a, "date"));
				m_Image.getFFC().setTime(_value(a, "time"));
			}
		}

		@Override
		public void endElement(String nsURI, String strippedName, String tagName) throws SAXException
		{
			if (m_InProtocol)
			{
				// The protocol's own end tag clears the flag and is still passed to the protocol
				// reader.
				if (tagName.equals("AutoLeadAcquisitionProtocol"))
					m_InProtocol = false;
				super.endElement(nsURI, strippedName, tagName);
			}
			else if (tagName.equals("Image"))
			{
				m_InImage = false;
				// An Image outside any Images element is left out of the set, but it is still
				// indexed by its GUID below.
				if (m_Images != null)
					m_Images.getImageSet().add(m_Image);
				if (m_Image.getGUID() != null)
					m_ImagesByGuid.put(m_Image.getGUID().toString(), m_Image);
				m_Image = null;
			}
			else if (m_InPerformanceEvents && tagName.equals("Event"))
			{
				// An event without a type is dropped.
				if (m_EventType != null)
					m_PerformanceEvents.put(m_EventType, new PerformanceEvent(m_EventType, m_EventTime, m_EventData));
			}
			else if (tagName.equals("PerformanceEvents"))
			{
				m_InPerformanceEvents = false;
			}
		}
	}
}
