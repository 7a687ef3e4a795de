/*
 * Builds XML documents through a cursor-based fluent builder over a W3C DOM, then serializes them
 * to a file or a string. The writer holds one document and one current node: element() appends a
 * child and descends into it, attribute() and text() decorate the node under the cursor, and end()
 * climbs back to the parent. Every element() must therefore be balanced by exactly one end() on
 * every path, or later output lands in the wrong parent. The domain methods walk an acquisition
 * protocol, images, statistics and analyses, and emit nested elements through those primitives.
 * Output is ISO-8859-1 with four-space indentation for files, and single-line for logging.
 */
package com.api.applications.boxer.data.xml;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.data.imagestack.ConfocalSettings;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.PerformanceEvent;
import com.api.applications.boxer.data.imagestack.TimeSeriesStats;
import com.api.applications.boxer.data.protocoldesign.AcqWave;
import com.api.applications.boxer.data.protocoldesign.AcquisitionMap;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.AddTopBatchAnalysisQueue;
import com.api.applications.boxer.data.protocoldesign.Aspirate;
import com.api.applications.boxer.data.protocoldesign.ControlMap;
import com.api.applications.boxer.data.protocoldesign.Deconvolution;
import com.api.applications.boxer.data.protocoldesign.Dispense;
import com.api.applications.boxer.data.protocoldesign.Event;
import com.api.applications.boxer.data.protocoldesign.Exclude;
import com.api.applications.boxer.data.protocoldesign.Flush;
import com.api.applications.boxer.data.protocoldesign.ImmersionFluidApplicationIntervals;
import com.api.applications.boxer.data.protocoldesign.LaserAutoFocus;
import com.api.applications.boxer.data.protocoldesign.LiquidHandling;
import com.api.applications.boxer.data.protocoldesign.LiquidOperation;
import com.api.applications.boxer.data.protocoldesign.OffsetPoint;
import com.api.applications.boxer.data.protocoldesign.Operation;
import com.api.applications.boxer.data.protocoldesign.PlateMap;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.Prime;
import com.api.applications.boxer.data.protocoldesign.ProjectInformation;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;
import com.api.applications.boxer.data.protocoldesign.ProtocolLiquidHandlingEvent;
import com.api.applications.boxer.data.protocoldesign.SoftwareAutoFocus;
import com.api.applications.boxer.data.protocoldesign.StackDestination;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.data.protocoldesign.Wash;
import com.api.applications.boxer.data.protocoldesign.Wave;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.applications.boxer.ui.components.userdefined.ReportPathWrapper;
import com.api.applications.boxer.ui.panels.protocoleditor.TimeSeriesCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.ControlWellFunction;
import com.api.icsconnector.data.ControlWellType;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICLen;
import com.api.scripting.IJyAnalysis;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.python.google.common.base.Joiner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlWriter
{
  /**
   * The DOM being built; element() and text() create their nodes through it, and write(),
   * asString() and asLogString() serialize it as a whole.
   */
  private Document document = null;
  /**
   * Insertion cursor shared by every builder method: it is the document itself at the start, an
   * Element while one is open, and it moves only through element() and end().
   */
  private Node currentNode = null;


  /**
   * Constructor.
   *
   */
  public XmlWriter()
  {
    try
    {
      // A fresh, empty DOM; the first element() call creates the root under it.
      document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
    catch (ParserConfigurationException pcex)
    {
    }

    // Starting the cursor at the document node makes the first element() become the document root,
    // and end() on that root returns the cursor here.
    currentNode = document;
  }


  /**
   * Constructor.
   *
   * @param newDoc
   *  the new document to use
   * @param newNode
   *  the current node to write into
   */
  public XmlWriter(Document newDoc, Node newNode)
  {
    // Lets a caller continue writing inside an existing document at an arbitrary node, for example
    // a device writer appending into a larger tree; both objects are shared with the caller.
    document = newDoc;
    currentNode = newNode;
  }


  /**
   * Adds a new element to the document.
   *
   * @param tag
   *  the tag name
   * @return
   *  the xml writer
   */
  public XmlWriter element(String tag)
  {
    // The new element is attached to the current node before the cursor moves into it, so nesting
    // is decided by the call order rather than by the indentation of chained calls.
    Element elem = document.createElement(tag);
    currentNode.appendChild(elem);
    // Descending here is why each element() needs a matching end(); a missing end() would nest
    // every following sibling inside this element.
    currentNode = elem;
    return this;
  }


  /**
   * Adds a new attribute to the current node.
   *
   * @param name
   *  the attribute name
   * @param value
   *  the attribute value
   * @return
   *  the xml writer
   */
  public XmlWriter attribute(String name, String value)
  {
    // null values are not written
    if (value != null)
    {
      ((Element) currentNode).setAttribute(name, value);
    }
    // Returning the same writer lets calls chain. The cast above requires the cursor to be an
    // Element, so attributes may only be added between an element() and its end(), never at the
    // document root. Because null values are skipped, callers can pass a possibly-null getter
    // result and the attribute simply disappears.
    return this;
  }


  /**
   * Adds a new text node to the current node.
   *
   * @param value
   *  the text field value
   * @return
   *  the xml writer
   */
  public XmlWriter text(String value)
  {
    // A null value still produces a text node, just an empty one, so the element is written with
    // content rather than as an empty tag.
    currentNode.appendChild(document.createTextNode(value != null ? value : ""));
    return this;
  }


  /**
   * Ends the current node.
   *
   * @return
   *  the xml writer
   */
  public XmlWriter end()
  {
    // Moves the cursor to the parent; after the root is closed the cursor is back on the document
    // node.
    currentNode = currentNode.getParentNode();
    return this;
  }


  /**
   * Writes the document out to the given file.
   *
   * @param file
   *  the file to write to
   * @return
   *  a list of error strings
   */
  public List<String> write(File file)
  {
    // Kept outside the try so the finally block can close the stream whether or not the transform
    // succeeded.
    FileOutputStream stream = null;
    // Each failure adds one "Failed to save file" message; an empty list tells the caller the file
    // was written.
    List<String> errors = new ArrayList<String>();

    try
    {
      stream = new FileOutputStream(file);
      TransformerFactory trFactory = TransformerFactory.newInstance();
      // The "indent-number" factory attribute gives four spaces per nesting level; it only matters
      // because INDENT is set to "yes" below.
      trFactory.setAttribute("indent-number", 4);
      Transformer transformer = trFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
      // The writer's charset matches the declared ENCODING property, so the XML declaration and
      // the actual bytes agree, including the micro sign used in unit attributes.
      StreamResult streamResult = new StreamResult(new BufferedWriter(new OutputStreamWriter(stream, "ISO-8859-1")));
      DOMSource domSource = new DOMSource(document);
      // Serializes the whole document from its root, not just the subtree under the cursor.
      transformer.transform(domSource, streamResult);
      // Closing here flushes the buffered writer's output through to the file; the later close in
      // finally has no effect on an already closed FileOutputStream.
      stream.close();
    }
	catch (FileNotFoundException fnfex)
	{
      Debug.warn(this, "@@ transformer file not found" + fnfex.getMessage());
      errors.add("Failed to save file: " + fnfex.getMessage());
	}
	catch (UnsupportedEncodingException uec)
	{
      Debug.warn(this, "@@ transformer unsupported encoding" + uec.getMessage());

      errors.add("Failed to save file: " + uec.getMessage());
	}
	catch (IOException ioex)
	{
      Debug.warn(this, "@@ tranformer io exception");
      errors.add("Failed to save file: " + ioex.getMessage());
	}
    catch (TransformerConfigurationException tcex)
    {
      Debug.warn(this, "@@ transformer config ex " + tcex.getMessage());
      errors.add("Failed to save file: " + tcex.getMessage());
    }
    catch (TransformerFactoryConfigurationError cfex)
    {
      Debug.warn(this, "@@ transformer factory config exception " + cfex.getMessage());
      errors.add("Failed to save file: " + cfex.getMessage());
    }
    catch (TransformerException tex)
    {
      Debug.warn(this, "@@  transformer general exception " + tex.getMessage());
      errors.add("Failed to save file: " + tex.getMessage());
    }
    finally
    {
      try
      {
        // Only non-null when the FileOutputStream was opened, so a failure to open the file skips
        // the close.
        if ( stream != null )
          stream.close();
      }
      catch ( IOException e )
      {
        // Not much we can do.
      }
    }

    return errors;
  }


  /**
   * Returns the document as a single-line string without Exclude elements, for logging.
   *
   * @return
   *  the document as a string
   */
  public String asLogString()
  {
    // An identity stylesheet copies every node and attribute, while the empty template for Exclude
    // drops those elements and their children, so acquisition-map exclusions never reach the log
    // text.
    String xslt = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" +
      "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">" +
      "   <xsl:template match=\"node() | @*\">" +
      "     <xsl:copy>" +
      "       <xsl:apply-templates select=\"node() | @*\"/>" +
      "     </xsl:copy>" +
      "   </xsl:template>" +
      "   <xsl:template match=\"Exclude\"/>" +
      "</xsl:stylesheet>";

    // Indentation off and the declaration kept with an ISO-8859-1 encoding; removing the platform
    // line separator then joins everything onto one line for the log.
    return _asString(new StreamSource(new StringReader(xslt)), "no", "no", true).replaceAll(System.lineSeparator(), "");
  }


  /**
   * Returns the document as a string.
   *
   * @return
   *  the document as a string
   */
  public String asString()
  {
    // Indented, with no XML declaration and the transformer's default encoding, and no stylesheet,
    // so Exclude elements are kept.
    return _asString(null, "yes", "yes", false);
  }


  /**
   * Returns the document as a string.
   *
   * @return
   *  the document as a string
   */
  private String _asString(Source xslt, String indent, String omitDecl, boolean setEnc)
  {
    // Output goes to an in-memory StringWriter, so the result is whatever text was produced before
    // any failure; it may be empty if the transformer could not be built.
    StreamResult streamResult = new StreamResult(new StringWriter());

    try
    {
      TransformerFactory trFactory = TransformerFactory.newInstance();
      trFactory.setAttribute("indent-number", 4);
      // With no stylesheet the factory gives an identity transformer; otherwise the given XSLT
      // filters the document during serialization.
      Transformer transformer = xslt == null ? trFactory.newTransformer() : trFactory.newTransformer(xslt);
      transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
      transformer.setOutputProperty(OutputKeys.INDENT, indent);
      // Both settings are "yes"/"no" strings passed straight to the transformer as output
      // properties.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDecl);
      // Only the log form fixes the encoding; asString leaves the transformer default.
      if ( setEnc )
      {
        transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
      }
      DOMSource domSource = new DOMSource(document);
      transformer.transform(domSource, streamResult);
    }
    catch (TransformerConfigurationException tcex)
    {
      Debug.warn(this, "@@ transformer config ex " + tcex.getMessage());
    }
    catch (TransformerFactoryConfigurationError cfex)
    {
      Debug.warn(this, "@@ transformer factory config exception " + cfex.getMessage());
    }
    catch (TransformerException tex)
    {
      Debug.warn(this, "@@  transformer general exception " + tex.getMessage());
    }

    // Failures are only logged, so this never throws for transform errors and returns the partial
    // or empty text.
    return streamResult.getWriter().toString();
  }


  /**
   * Returns the given number as a properly formatted string for use as an image count.
   *
   * @param number
   *  the number
   * @return
   *  the formatted string
   */
  public static String formatNumberOfImages(int number)
  {
    // Pads to ten characters with spaces, then turns the spaces into zeros; for example 42 becomes
    // "0000000042".
    return String.format("%10d", number).replace(" ", "0");
  }


  /**
   * Adds an auto lead acquisition protocol element to the document.
   *
   * @param protocol
   *  the acquisition protocol
   * @param binning
   *  the binning level (1, 2, 4, etc.)
   * @param pixelWidth
   * @param pixelHeight
   *  the (un-binned) pixel dimensions
   * @param convertForInvestigator
   *  convert FieldOffsets mode for compatibility with Investigator? 
   * @return
   *  the xml writer
   *
   * TODO move this into the AcquisitionProtocol?
   */
  public XmlWriter elementAutoLeadAcquisitionProtocol(
    Object protocol, int binning, double pixelWidth, double pixelHeight, boolean convertForInvestigator)
  {
    // Any object that is not an AcquisitionProtocol, including null, writes nothing and leaves the
    // cursor where it was.
    if  ( protocol != null && protocol instanceof AcquisitionProtocol )
    {
      AcquisitionProtocol ap = (AcquisitionProtocol) protocol;
      // May be null; the shift attributes below then fall back to 0.0.
      ICLen le = ap.getObjectiveLensInfo().getICLen();

      ProjectInformation pi = ap.getMetaData();
      // A missing transfer path yields an empty-path File object; it is created here but not
      // written into the document.
      File plateInfoFile = pi.getPlateInfoTransferFile()==null ? new File("") :
          new File( pi.getPlateInfoTransferFile());

      // Opens the root protocol element, which stays open across all the sections below and is
      // closed only by the final end() of this method. A null UUID is written as an empty string,
      // and a null user comment becomes an empty UserComment text node through text().
      element("AutoLeadAcquisitionProtocol")
        .attribute("app",
          BaseApplication.getInstance().getApplicationName())
        .attribute("version",    ap.getXAQP_Version())
        .attribute("name",       ap.getNameP().trim())
        .attribute("use_subfolders",
          Boolean.toString(       ap.getUseSubFolders()))
        .attribute("password",   ap.getEncryptedPassword())
        .attribute("uuid",  ap.getUuid() != null ? ap.getUuid().toString() : "")
        .attribute("fingerprint",ap.getFingerPrint())
        .element("UserComment")
        .text(ap.getUserComment() == null ? null : ap.getUserComment())
        .end()
        .element("ProjectInformation")
        .element("User")
          .attribute("name", pi.getUser())
        .end()
        .element("Project")
          .attribute("name", pi.getProject())
        .end()
        .element("Screen")
          .attribute("name", pi.getScreen())
        .end()
        .end()
        .element("Microscopy")
          .attribute("type",     ap.getMicroscopy().getType())
        .end()
        .element("ObjectiveCalibration")
          .attribute("objective_name",
              ap.getObjectiveLensInfo().getObjective_name())
          .attribute("magnification",
              String.format("%.2f", ap.getObjectiveLensInfo().getMagnification()))
          .attribute("numerical_aperture",
              String.format("%.2f", ap.getObjectiveLensInfo().getNumerical_aperture()))
          .attribute("refractive_index",                  //tag name
              String.format("%.5f", ap.getObjectiveLensInfo().getObjImmersion_index()))  //tag value
          .attribute("focal_length",
              String.format("%.3f", ap.getObjectiveLensInfo().getFocal_length_mm()))
          .attribute("pixel_width",
              String.format("%.4f", pixelWidth * binning / ap.getObjectiveLensInfo().getMagnification()))
          .attribute("pixel_height",
              String.format("%.4f", pixelHeight * binning / ap.getObjectiveLensInfo().getMagnification()))
          .attribute("lineartype", "7")
          .attribute("unit", "µm")
          .attribute("id",    Integer.toString(ap.getObjectiveLensInfo().getId()))
          .attribute("sac_collar", String.format("%.3f", ap.getObjectiveLensInfo().getSac_collar()))
          .attribute("x_shift",
              String.format("%.1f", le != null ? le.getXShift() : 0d))
          .attribute("y_shift",
              String.format("%.1f", le != null ? le.getYShift() : 0d))
          .attribute("z_shift",
              String.format("%.1f", le != null ? le.getZShift() : 0d))
        .end()
        .elementPolychroic(protocol)
        .element("Camera")
          .attribute("version",    ap.getCamera().getVersion())
          .attribute("name",       ap.getCamera().getName())
          .attribute("apply_ffc",
              Boolean.toString(ap.getCamera().isApply_ffc()))
          .attribute("use_ffc",
              Boolean.toString(ap.getCamera().isUse_ffc()))
          .attribute("apply_chromatic_correction",
              Boolean.toString(ap.getCamera().isApply_Chromatic_Correction()))
          .element("Description")
            .text(ap.getCamera().getDescription())
          .end()
          .element("ROI")
          .attribute("rows",    String.format("%d", ap.getCamera().getRoiValue().getRows()))
          .attribute("columns", String.format("%d", ap.getCamera().getRoiValue().getColumns()))
          .end()
          .element("Binning")
          .attribute("value",   String.format("%d X %d", binning, binning))
          .end()
          .element("Bias")
          .attribute("value",   String.format("%.1f", ap.getCamera().getBias()))
          .end()
          .element("Gain")
          .attribute("value",   String.format("%.1f", ap.getCamera().getGain()))
          .end()
          .element("Size")
            .attribute("width",  Integer.toString(ap.getCamera().getCols()))
            .attribute("height", Integer.toString(ap.getCamera().getRows()))
          .end()
        .end()
        .element("Wavelengths")
          .elementWavelengths(ap.getWavelengths())
        .end();

      // When the protocol holds no software autofocus settings, a freshly constructed instance for
      // this protocol supplies the values, so the SoftwareAutoFocus element is always written.
      SoftwareAutoFocus sw_af = ap.getSoftwareAutofocus();
      if ( sw_af == null )
      {
        sw_af = new SoftwareAutoFocus(ap);
      }
      element("SoftwareAutoFocus")
        .attribute("enabled",                  String.valueOf(sw_af.isEnabled()))
        .attribute("refocusEachTimePoint",     String.valueOf(sw_af.isRefocusEachTimePoint()))
        .attribute("max_search_range",     String.format("%.1f", sw_af.getMax_search_range_cc()))
        .attribute("min_stepping", "1.0")
        .attribute("init_stepping",            String.format("%.1f", sw_af.getInitFocus_cc()))
        .attribute("mode_type",                          sw_af.getMode_type())
        .attribute("mode_value",                        sw_af.getMode_value())
        .attribute("skip_field",                        sw_af.getSkip_field())
        .attribute("skip_well",                          sw_af.getSkip_well())
        .attribute("focus_channel",                      sw_af.getFocus_channel())
        .attribute("show_live_image",  "false")
        .end();

      // Same fallback as software autofocus: the LaserAutoFocus element is always present, with
      // values from a newly built instance when the protocol has none.
      LaserAutoFocus laf = ap.getLaserAutoFocus();
      if ( laf == null )
      {
        laf = new LaserAutoFocus(ap);
      }
      element("LaserAutoFocus")
        .attribute("enabled",             String.valueOf(laf.isEnabled()))
        .attribute("power_level",         String.valueOf(laf.getPowerLevel_frac()))
        .end();

      // Written unconditionally as its own element with a single enabled flag.
      boolean applyAtStart = ap.isApplyAtStartOfScan();
      element("ImmersionFluidApplyAtStartOfScan")
        .attribute("enabled",          String.valueOf(applyAtStart))
        .end();

      // Falls back to a new instance so the intervals element always appears; distances are
      // formatted with three decimals and the well interval as an integer.
      ImmersionFluidApplicationIntervals ifai = ap.getImmersionFluidApplicationIntervals();
      if ( ifai == null )
      {
        ifai = new ImmersionFluidApplicationIntervals(ap);
      }
      element("ImmersionFluidApplicationIntervals")
        .attribute("wells",         String.format("%d", ifai.getWellInterval()))
        .attribute("time_min",      String.format("%.3f", ifai.getTimeInterval_min()))
        .attribute("last_distance_mm",      String.format("%.3f", ifai.getLastDistanceInterval_mm()))
        .attribute("total_distance_mm",      String.format("%.3f", ifai.getTotalDistanceInterval_mm()))
        .end();

      // The Combining element is emitted only if at least one wavelength uses a phase-contrast or
      // DIC imaging mode.
      boolean showCombining = false;
      List<Wavelength> eachW = ap.getWavelengths();
      if ( eachW != null && eachW.size() > 0 )
      {
        // The loop condition stops at the first matching wavelength, since one match is enough to
        // decide.
        for (int i = 0; i < eachW.size() && ! showCombining; i++)
        {
          Wavelength wave = eachW.get(i);
          String imageModeName = wave.getImageModeName();

          if (  ImageModeConfig.isMatchingAndValid(imageModeName, ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST) ||
                ImageModeConfig.isMatchingAndValid(imageModeName, ImageModeConfig.IMAGE_TYPE_DIC) )
          {
            showCombining = true;
          }
        }
      }

      // For protocols with only other imaging modes no Combining element is written at all, rather
      // than one with enabled set to false.
      if ( showCombining )
      {
        element("Combining")
          .attribute("version", ap.getCombining().getVersion())
          .attribute("enabled", "true")
          .attribute("step_size", String.valueOf(ap.getCombining().getStep_size()))
  
          .attribute("phase_contrast_high_pass_filter", String.valueOf(ap.getCombining().getPhase_contrast_high_pass_filter()))
          .attribute("phase_contrast_invert_phase_out", String.valueOf(ap.getCombining().getPhase_contrast_invert_phase_out()))
          .attribute("phase_contrast_illumination_type", String.valueOf(ap.getCombining().getPhase_contrast_illumination_type()))
  
          .attribute("dic_contrast_angle", String.valueOf(ap.getCombining().getDic_contrast_angle()))
          .attribute("dic_modulation_mode", String.valueOf(ap.getCombining().getDic_modulation_mode()))
          .attribute("dic_absorption", String.valueOf(ap.getCombining().getDic_absorption()))
          .attribute("dic_combiner_prism", String.valueOf(ap.getCombining().getDic_combiner_prism()))
          .end();
      }


      // Device output is delegated to the device's own XML writer, with fine-tuning data requested
      // for this protocol form.
      elementDevice(ap.getDevice(), true);

      // Without specimen settings the defaults written are on_slide "false" and expected_thickness
      // "1.0" µm.
      element("Specimen")
          .attribute("on_slide", (ap.getSpecimen() == null ? "false" : String.valueOf(ap.getSpecimen().isOn_slide())))
          .attribute("expected_thickness", (ap.getSpecimen() == null ? "1.0" : Double.toString(ap.getSpecimen().getExpected_thickness_um())))
          .attribute("unit", "µm")
      .end();


      // Writes PlateHeater directly under the protocol root, between Specimen and PlateMap.
      elementPlateHeater(ap);

      // The field count passed on comes from parsing the number_of_fields string, so it must hold
      // a plain integer. Each nested call adds its own child element to PlateMap and returns with
      // the cursor back on PlateMap, which the end() below then closes.
      element("PlateMap")
        .elementAcquisitionMap(ap, Integer.parseInt(ap.getPlateMap().getAcquisitionMode().getFieldOffsets().getNumber_of_fields()) )
        .elementAcquisitionMode(ap, convertForInvestigator)
        .elementControlMap(ap)
        .elementSegmentationParameters(ap)
        .elementZDimensionParameters(ap)
        .elementTimeSchedule(ap, convertForInvestigator)
        .elementLiquidHandling(ap)
      .end()

      .element("Output")
        .attribute("image_format", ap.getOutput().getImage_format())
        .attribute("write_stack_to_dce", "")
        .attribute("write_stack_to_xml", "")
        .attribute("save_3d_image_in_dv",Boolean.toString(ap.getOutput().shouldSave3DImageAsDV()))
        .attribute("save_as_cellprofiler",Boolean.toString(ap.getOutput().shouldSaveAsCellProfiler()));

      // Output is still open here, so each selected report becomes a child of Output.
      for ( ReportPathWrapper rpw : ap.getOutput().getReports() )
      {
        // A report is listed only when it is selected and has a path; the path itself is not
        // written, only type and name.
        if ( rpw.getPath() != null && rpw.isSelected() )
          element("Report")
            .attribute("type", rpw.getType())
            .attribute("name", rpw.getName())
          .end();
      }

      // Closes Output, which the chained element("Output") above left open for the report loop.
      end();

      // Defaults used when there is no stack destination or when one of its parts is null.
      String basePath = "system_default";
      String currentPath = "date_time";
      String imageFolder = "";

      // Each part is overridden separately, so a destination with only a base path still gets
      // "date_time" and an empty image folder.
      StackDestination sd = ap.getStackDestination();
      if ( sd != null )
      {
        if ( sd.getBase_path() != null )
        {
          basePath = sd.getBase_path();
        }
        if ( sd.getCurrent_path() != null )
        {
          currentPath = sd.getCurrent_path();
        }
        if ( sd.getImage_folder() != null )
        {
          imageFolder = sd.getImage_folder();
        }
      }
      // After StackDestination is closed the chain continues with the batch-analysis element at
      // the same level.
      element("StackDestination")
        .attribute("base_path",    basePath)
        .attribute("current_path", currentPath)
        .attribute("image_folder", imageFolder)
      .end()

      .elementAddToBatchAnalysisQueue(ap);

      // Deconvolution is optional and omitted entirely when absent.
      Deconvolution deConvolution = ap.getDeconvolution();
      if ( deConvolution != null)
      {
        element("Deconvolution")
          .attribute("method",         deConvolution.getMethod())
          .attribute("number_cycles",  String.format("%d", deConvolution.getNumber_cycles()))
          .attribute("normalize_intensity",
                                        String.valueOf(deConvolution.isNormalize_intensity()))
          .attribute("correct_bleaching",
                                        String.valueOf(deConvolution.isCorrect_bleaching()))
          .attribute("replace_zlines",  String.valueOf(deConvolution.isReplace_zlines()))
          .attribute("smooth_zlines",   String.valueOf(deConvolution.isSmooth_zlines()))
          .attribute("noise_filtering", deConvolution.getNoise_filtering())
          .attribute("camera_intensity_offset",
                                        String.format("%.0f", deConvolution.getCamera_intensity_offset()))
        .end();
      }

      // When there is no review-scan protocol every null-valued attribute is skipped by
      // attribute(), leaving only activeAnalyses as an empty string.
      element("ReviewScanProtocol")
        .attribute("usePreviewAnalysis", ap.getReviewScanProtocol()==null? null :
                String.valueOf(ap.getReviewScanProtocol().isUsePreviewAnalysis()))
        .attribute("useScanAnalysis", ap.getReviewScanProtocol()==null? null :
                String.valueOf(ap.getReviewScanProtocol().isUseScanAnalysis()))

        .attribute("use", ap.getReviewScanProtocol()==null? null :
                String.valueOf(ap.getReviewScanProtocol().isUseReviewScanProtocol()))
        .attribute("useAnalysis", ap.getReviewScanProtocol()==null? null :
                String.valueOf(ap.getReviewScanProtocol().isUseReviewScanAnalysis()))
        .attribute("activeAnalyses", ap.getReviewScanProtocol()==null? "" :
                BoxerUtil.stringifyStringVector(ap.getReviewScanProtocol().getActiveAnalyses()))
        .attribute("reviewScanProtocol", ap.getReviewScanProtocol()==null? null :
                ap.getReviewScanProtocol().getNextProtocolFile(true));

      // An empty set stands in for a missing review-scan protocol, so the loop simply writes no
      // Analysis children.
      for ( String anal : ap.getReviewScanProtocol() == null ? new HashSet<String>() : ap.getReviewScanProtocol().getAnalyses() )
      {
        element("Analysis")
          .attribute("Parameters", anal)
        .end();
      }

      // The first end() closes ReviewScanProtocol, which was left open for the Analysis children;
      // the second closes the root AutoLeadAcquisitionProtocol element.
      end()

    .end();
    }
    return this;
  }

  
  /**
   * Adds an add to batch analysis queue element to the document.
   *
   * @param protocol
   *  the acquisition protocol
   * @return
   *  the xml writer
   */
  public XmlWriter elementAddToBatchAnalysisQueue(Object protocol)
  {
    // Non-protocol input writes nothing and returns the writer unchanged.
    if  ( protocol != null && protocol instanceof AcquisitionProtocol )
    {
      AcquisitionProtocol ap = (AcquisitionProtocol) protocol;
      AddTopBatchAnalysisQueue atbaq = ap.getAddToBatchAnalysisQueue();
    
      // The element appears only when the checkbox is set and a non-empty analysis protocol name
      // exists; otherwise no element is written.
      if ( atbaq != null && atbaq.isAddToBatchAnalysisQueueCheckBox() &&
          atbaq.getAnalysis_protocol_name() != null && atbaq.getAnalysis_protocol_name().length() > 0 )
      {
        element("AddToBatchAnalysisQueue")
          .attribute("analysis_protocol_name", ap.getAddToBatchAnalysisQueue().getAnalysis_protocol_name())
        .end();
      }
    }
    return this;
  }
  
  /**
   * Adds a device to the document
   *
   * @param device
   *  the device
   * @param fineTuning
   *  should fine tuning data be written?
   * @return
   *  the xml writer
   *
   * TODO move this into the Device?
   */
  public XmlWriter elementDevice(IDevice device, boolean fineTuning)
  {
    if  ( device != null )
    {
      // The device receives this writer and its flag, so whatever it writes is inserted at the
      // current cursor position.
      device.getXmlDeviceWriter().writeDeviceAsXml(this, fineTuning);
    }
    return this;
  }


  /**
   * This method is manipulating xml output directly.
   * If a particular method of manipulation exists then it should be all that happens here.
   * In the case of a slide @see Slide
   *
   * @param slide
   */
  public void elementDevice_Slide(Slide slide)
  {
    // A slide is written with the same Plate tag as a plate, distinguished by SampleHolderType
    // "Slide Holder". Both size and width come from the well-parameter width. Every child element
    // is closed before the final end() closes Plate.
    element("Plate")
      .attribute("version",    "1.0")
      .attribute("name",       slide.getName())
      .attribute("rows",       Integer.toString(slide.getRows()))
      .attribute("columns",    Integer.toString(slide.getColumns()))
      .attribute("SampleHolderType", "Slide Holder")
      .element("SlideThickness")
        .attribute("value",    Double.toString(slide.getSlideThickness_um()))
        .attribute("unit",     "µm")
      .end()
      .element("BottomHeight")
        .attribute("value",    String.format("%.4f", slide.getBottomHeight_mm()))
        .attribute("unit",     "mm")
        .attribute("variability_um",    String.format("%.1f", slide.getBottomHeightVariability_um()))
      .end()
      .element("SlideInterface")
        .attribute("name", slide.getSubstrateMaterial())
      .end()
      .element("SampleAreaParameters")
        .attribute("shape",    slide.getWellParametersShape())
        .attribute("size",     Double.toString(slide.getWellParametersWidth_MM()))
        .attribute("width",    Double.toString(slide.getWellParametersWidth_MM()))
        .attribute("height",   Double.toString(slide.getWellParametersHeight_MM()))
        .attribute("unit",     "mm")
      .end()
      .element("TopLeftSampleAreaCenterOffset")
        .attribute("horizontal", Double.toString(slide.getTopLeftWellCenterOffsetHorizontal_MM()))
        .attribute("vertical",   Double.toString(slide.getTopLeftWellCenterOffsetVertical_MM()))
        .attribute("unit",     "mm")
      .end()
      .element("SampleAreaSpacing")
        .attribute("horizontal", Double.toString(slide.getWellSpacingHorizontal_MM()))
        .attribute("vertical",   Double.toString(slide.getWellSpacingVertical_MM()))
        .attribute("unit",     "mm")
      .end()
      .element("CoverSlip")
        .attribute("position",   slide.getCoverSlipPosition())
        .attribute("thickness",  Double.toString(slide.getCoverSlipThickness_um()))
        .attribute("unit",     "µm")
      .end()
    .end();
  }


  /**
   * This method is manipulating xml output directly.
   * If a particular method of manipulation exists then it should be all that happens here.
   * In the case of a Plate @see Plate
   *
   * @param plate
   */
  public void elementDevice_Plate(Plate plate, boolean fineTuning)
  {
    // Fine-tuning coordinates are rounded to at most one decimal without trailing zeros: 12.34
    // gives "12.3" and 5.0 gives "5", using DecimalFormat's default half-even rounding.
    DecimalFormat df = new DecimalFormat("#.#");

    // The returned writer is this same object with the cursor still on the open Plate element, so
    // FineTuning below becomes its child.
    XmlWriter writer = element("Plate")
      .attribute("version",    "1.0")
      .attribute("name",       plate.getName())
      .attribute("rows",       Integer.toString(plate.getRows()))
      .attribute("columns",    Integer.toString(plate.getColumns()))
      .element("PlateHeight")
        .attribute("value",    String.format("%.3f", plate.getPlateHeight_mm()))
        .attribute("unit",     "mm")
      .end()
      .element("BottomThickness")
        .attribute("value",    String.format("%.3f", plate.getBottomThickness_um()))
        .attribute("unit",     "µm")
      .end()
      .element("BottomInterface")
        .attribute("name",     plate.getSubstrateMaterial())
      .end()
      .element("BottomHeight")
        .attribute("value",    String.format("%.3f", plate.getBottomHeight_mm()))
        .attribute("variability_um",    String.format("%.1f", plate.getBottomHeightVariability_um()))
      .end()
      .element("WellVolume")
          .attribute("value",    String.format("%.3f", plate.getWellVolume_ul()))
      .end()
      .element("WellParameters")
        .attribute("shape",    plate.getWellParametersShape())
        .attribute("size",     String.format("%.3f", plate.getWellParametersWidth_MM()))
        .attribute("width",    String.format("%.3f", plate.getWellParametersWidth_MM()))
        .attribute("height",   String.format("%.3f", plate.getWellParametersHeight_MM()))
        .attribute("unit",     "mm")
      .end()
      .element("TopLeftWellCenterOffset")
        .attribute("horizontal", String.format("%.3f", plate.getTopLeftWellCenterOffsetHorizontal_MM()))
        .attribute("vertical",   String.format("%.3f", plate.getTopLeftWellCenterOffsetVertical_MM()))
        .attribute("unit",     "mm")
      .end()
      .element("WellSpacing")
        .attribute("horizontal", String.format("%.3f", plate.getWellSpacingHorizontal_MM()))
        .attribute("vertical",   String.format("%.3f", plate.getWellSpacingVertical_MM()))
        .attribute("unit",     "mm")
      .end();

  // FineTuning is written only when the caller asks for it and the plate reports a fine-tuned
  // state.
  if (fineTuning && plate.getFineTunedState())
  {
    writer.
        element("FineTuning")
        .attribute("unit",     "µm")
          .element("UpperLeft")
            .attribute("x",    df.format(plate.getFineTunedUpperLeftX()))
            .attribute("y",    df.format(plate.getFineTunedUpperLeftY()))
          .end()
          .element("UpperRight")
            .attribute("x",    df.format(plate.getFineTunedUpperRightX()))
            .attribute("y",    df.format(plate.getFineTunedUpperRightY()))
          .end()
          .element("LowerLeft")
            .attribute("x",    df.format(plate.getFineTunedLowerLeftX()))
            .attribute("y",    df.format(plate.getFineTunedLowerLeftY()))
          .end()
        .end();
   }

    // Closes Plate whether or not FineTuning was added.
    writer.
      end();
  }


  /**
   * Adds the given wavelengths to the document.
   *
   * @param wavelengths
   *  a list of wavelengths to write
   * @return
   *  the xml writer
   *
   * TODO move this into the Wavelength?
   */
  public XmlWriter elementWavelengths(List<Wavelength> wavelengths)
  {
    // A null or empty list writes no Wavelength elements; the surrounding Wavelengths element is
    // handled by the caller.
    if  ( wavelengths != null )
    {
      Wavelength wave = null;

      if ( wavelengths.size() > 0 )
      {
        // List of Wave(s) ...
        for (Iterator<Wavelength> it = wavelengths.iterator(); it.hasNext();)
        {
          wave = it.next();

          String exFilterName = wave.getExFilterName();

          // Only the exact, case-sensitive filter name "Brightfield" is rewritten, and only for
          // the ExcitationFilter output; the wavelength object keeps its own name.
          if ( exFilterName.equals("Brightfield") )
          {
            // The result is "TL-" plus either "Brightfield" or the image-type name for phase
            // contrast, DIC or flat phase, checked in that order, so the first matching mode
            // decides.
            String prefix = "TL-";
            exFilterName = prefix + "Brightfield";

            if ( ImageModeConfig.isMatchingAndValid(wave.getImageModeName(), ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST) )
            {
              exFilterName = prefix + ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST);
            }
            else if ( ImageModeConfig.isMatchingAndValid(wave.getImageModeName(), ImageModeConfig.IMAGE_TYPE_DIC) )
            {
              exFilterName = prefix + ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_DIC);
            }
            else if ( ImageModeConfig.isMatchingAndValid(wave.getImageModeName(), ImageModeConfig.IMAGE_TYPE_FLAT_PHASE) )
            {
              exFilterName = prefix + ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_FLAT_PHASE);
            }
          }

          // Each Wavelength holds ExcitationFilter, EmissionFilter, TargetType, an optional
          // Polychroic, Exposure, HWAFOffset, FocusOffset and an empty FusionData. Exposure is
          // converted from seconds to milliseconds: 0.025 s becomes "25.0000". The last end()
          // closes Wavelength before the next list entry.
          element("Wavelength")
            .attribute("show",        String.valueOf(wave.isShow()))

            .attribute("fusion_wave", "false")
            .attribute("visuals",     wave.getVisuals())
            .attribute("imaging_mode", wave.getImageModeName())
            .attribute("z_section",   String.format("%.3f", wave.getZ_section_um()))
            .attribute("z_step",      String.format("%.3f", wave.getZ_step_um()))
            .attribute("z_slice",     String.valueOf(wave.getNumZ_steps()))
            .attribute("z_start_index",     String.valueOf(wave.getZ_start_index()))
            .attribute("num_frames_to_avg",   String.valueOf(wave.getFramesToAvg()))
            .attribute("dof_factor",  String.format("%.2f", wave.getDOF_Factor()))
            .attribute("open_aperture", Boolean.valueOf(wave.getOpenAperture()).toString())
            .attribute("edge_confocal_mode", Boolean.valueOf(wave.getEdgeConfocalMode()).toString())
            .attribute("edge_confocal_width", String.valueOf(wave.getEdgeConfocalWidth()))
            .attribute("laser_power", String.valueOf(wave.getLaser_power_pct()))
            .attribute("aperture_rows", String.valueOf(wave.getAperture_rows()))
            .attribute("index",       String.valueOf(wave.getIndex()))
            .attribute("name",        wave.getName())
          .attribute("label",       wave.hasLabel() ? wave.getLabel_Em() : "")

          .element("ExcitationFilter")
            .attribute("name",        exFilterName)
            .attribute("wavelength",  String.format("%.0f", wave.getExFilterWavelength_nm()))
            .attribute("unit",        "nm")
          .end()
          .element("EmissionFilter")
            .attribute("name",        wave.getEmFilterName())
            .attribute("wavelength",  String.format("%.0f", wave.getEmFilterWavelength_nm()))
            .attribute("unit",        "nm")
          .end()
          .element("TargetType")
              .attribute("type",        wave.getTargetType())
          .end()
          .elementPolychroicForWavelength(wave)
          .element("Exposure")
            .attribute("time",        String.format("%.4f", wave.getExposure_sec() * 1000.0d))
          .attribute("unit",        "ms")
          .end()
          .element("HWAFOffset")
            .attribute("value",        String.valueOf(wave.getHwafOffset_um()))
            .attribute("unit",        "µm")
          .end()
          .element("FocusOffset")
            .attribute("value",        String.valueOf(wave.getFocusOffset_um()))
            .attribute("unit",        "µm")
          .end()
          .element("FusionData")
          .end()
          .end();
        }
      }
    }
    return this;
  }

  private XmlWriter elementPolychroicForWavelength(
      Wavelength wave)
    {
      // Adds a per-wavelength Polychroic child; without a polychroic on the wavelength nothing is
      // written.
      if  ( wave != null )
      {
        Polychroic polychroic = wave.getWave_polychroic();
        if  ( polychroic != null )
        {
          // A null or empty name suppresses the element, so a polychroic without a name leaves no
          // trace.
          if (polychroic.getName()!=null && polychroic.getName().length()>0)
          {
            element("Polychroic")
              .attribute("name", polychroic.getName())
            .end();
          }
        }
      }
      return this;
    }

  /**
   * Writes af infos to the document.
   *
   * @param obj
   *  a set of images
   * @return
   *  the xml writer
   *
   * TODO move these into the AFinfo?
   */
  public XmlWriter writeAFInfos(Object obj)
  {
    // Input other than a Set, including null, is ignored; elements cannot be cast safely from any
    // other type here.
    if  ( obj != null && obj instanceof Set )
    {
      Set<Image> images = (Set<Image>) obj;

      Image image = null;
      Image[] eachI = images.toArray(new Image[0]);
      
      // One AutoFocusResult per image, in the set's iteration order.
      if ( eachI.length > 0 )
      {
        for (int i = 0; i < eachI.length; i++)
        {
          image = eachI[i];
          writeAFInfo(image);
        }
      }
    }
    return this;
  }


  /**
   * Writes each image of the given set to the document.
   *
   * @param obj
   *  a set of images
   * @return
   *  the xml writer
   *
   * TODO move these into the ImageSet?
   */
  public XmlWriter writeImages(Object obj)
  {
    // Same Set-only rule as writeAFInfos; the order of Image elements follows the set's iteration
    // order.
    if  ( obj != null && obj instanceof Set )
    {
      Set<Image> images = (Set<Image>) obj;

      Image image = null;
      Image[] eachI = images.toArray(new Image[0]);
      for (int i = 0; i < eachI.length; i++)
      {
        image = eachI[i];
        // Flat-field data is written only when the image has FFC information that is marked as
        // applied.
        writeImage(image, image.getFFC() != null && image.getFFC().isApplied());
      }
    }
    return this;
  }


  /**
   * Writes AF images to the document.
   *
   *
   * @param imageSet
   *    the image array containing the AF infos.
   */
  public void writeAFInfoSet( Image[] imageSet )
  {
    Image image = null;
    // Array counterpart of writeAFInfos; images without metadata are skipped inside writeAFInfo.
    for (int i = 0; i < imageSet.length; i++)
    {
      image = imageSet[i];
      writeAFInfo(image);
    }
  }


  /**
   * Writes images to the document.
   *
   *
   * @param imageSet
   */
  public void writeImageSet(Image[] imageSet)
  {
    Image image = null;
    for (int i = 0; i < imageSet.length; i++)
    {
      image = imageSet[i];
      // Same applied-FFC rule as writeImages, so both entry points produce identical Image
      // elements.
      boolean applyFfc = image.getFFC() != null && image.getFFC().isApplied();
      writeImage(image, applyFfc);
    }
  }


  /**
   * Writes an auto focus info to the document.
   *
   *
   * @param image
   *      the image
   */
  public void writeAFInfo(Image image)
  {
    // The image's metadata map supplies every attribute of the element; without entries no element
    // is written and the cursor does not move.
    HashMap<String, String> InfoMap = image.getMetaInfoMap();
    if (InfoMap==null || InfoMap.size()==0) return;

    if (InfoMap != null)
    {
    // The GUID is written first, then one attribute per map entry; a map key equal to "GUID" would
    // replace it, and null map values are skipped by attribute().
    element("AutoFocusResult")
      .attribute("GUID", image.getGUID().toString());

      Iterator<Entry<String, String>> it = InfoMap.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry<java.lang.String,java.lang.String> pair = it.next();
        // Map keys become attribute names directly, so they must be valid XML names for the DOM to
        // accept them.
        this.attribute(pair.getKey(),pair.getValue());
      }

    end();
  }
  }


  /**
   * Writes an image to the document.
   *
   *
   * @param image
   *  the image
   * @param flatFieldCorrected
   *  a flag indicating if flat field correction is used
   *
   * TODO move this into the Image
   */
  public void writeImage(Image image, boolean flatFieldCorrected)
  {
    // Opens Image and chains its fixed children; each child is closed right away, so the cursor is
    // back on Image for the sections that follow. Acquisition time is converted to milliseconds,
    // for example 0.0123 s gives "12.30".
    element("Image")
      .attribute("version",    image.getVersion())
      .attribute("filename",   image.getFilename())
      .attribute("acquisition_time_ms", String.format("%.2f", image.getAcquisitionTime_sec()*1000.0d))
      .attribute("timestamp_sec", String.format("%.5f", image.getTimestamp_sec()))
      .attribute("GUID", image.getGUID() == null ? null : image.getGUID().toString())
      .attribute("cell_count", Integer.toString(image.getCell_count()))
      .element("Well")
        .attribute("label",    image.getWellLabel())
        .element("Row")
          .attribute("number", Integer.toString(image.getWellRowNum()))
        .end()
        .element("Column")
          .attribute("number", Integer.toString(image.getWellColNum()))
        .end()
      .end()
      .element("OffsetFromWellCenter")
        .attribute("version", "1.0")
        .attribute("x",               String.format("%.3f", image.getOffsetFromWellCenterX_um()))
        .attribute("y",               String.format("%.3f", image.getOffsetFromWellCenterY_um()))
        .attribute("unit",            "µm")
      .end()
      .element("MinMaxMean")
        .attribute("min",     String.format("%.0f", image.getMinInten()))
        .attribute("max",     String.format("%.0f", image.getMaxInten()))
        .attribute("mean",    String.format("%.2f", image.getMeanInten()))
        .attribute("sbr",     String.format("%.2f", image.getSBR()))
      .end()
      .element("FocusPosition")
        .attribute("z",               String.format("%.3f", image.getFocusPosition_cc_um()))
        .attribute("unit",            "µm")
      .end();

      // Plate position is written with one decimal in micrometres, as another direct child of
      // Image.
      element("PlatePosition_um")
          .attribute("x",               String.format("%.1f", image.getPlatePosition_X_cc_um()))
          .attribute("y",               String.format("%.1f", image.getPlatePosition_Y_cc_um()))
        .end();

    // ConfocalSettings exists only when the application runs in confocal mode.
    if ( BaseApplication.getInstance().isConfocal() )
    {
      try
      {
        // confocal settings are taken from the image itself
        ConfocalSettings confocalSettings = image.getConfocalSettings();
        int   apertureRows = confocalSettings.getApertureRows();
        double aperture = confocalSettings.getAperture();
        // Rounds the fraction to the nearest whole percent, halves upward for non-negative values:
        // 0.456 gives 45.6 + 0.5 = 46.1, cast to 46.
        int   laserPower_pct = (int)( confocalSettings.getLaserPower_frac()*100.0 + 0.5 );

        // The aperture counts as open when its row count equals the configured open-aperture row
        // count.
        boolean openAperture = apertureRows == BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows();
        
        element("ConfocalSettings")
              .attribute("open_aperture", String.valueOf(openAperture))
              .attribute("laser_power",   String.valueOf(laserPower_pct))
              .attribute("aperture_rows", String.valueOf(apertureRows))
              .attribute("aperture", String.format("%.2f", aperture ))
              .end();
      }
      catch (Exception e)
      {
        // Any failure while reading the confocal settings is printed and the element is skipped,
        // so the image is still written without it; the element is appended only after all values
        // have been read, so no half-open element is left behind.
        e.printStackTrace();
      }
    }

      // These children follow ConfocalSettings and are closed one by one; the cursor stays on
      // Image throughout.
      element("Exposure")
        .attribute("time",    String.format("%.4f", image.getExposure_sec() * 1000.0d))
        .attribute("unit",    "ms")
      .end()
      .element("UseOZModule")
        .attribute("state", "")
      .end()
      .element("Identifier")
        .attribute("version",         "1.1")
        .attribute("field_index",     Integer.toString(image.getFieldIndex()))
        .attribute("wave_index",      Integer.toString(image.getWaveIndex()))
        .attribute("time_index",      Integer.toString(image.getTimeIndex()))
        .attribute("z_index",         Integer.toString(image.getZIndex()))
      .end()
      .element("ExcitationFilter")
        .attribute("name",            image.getExFilterName())
      .end()
      .element("EmissionFilter")
        .attribute("name",            image.getEmFilterName())
      .end()
      .element("ImageErrorLog")
        .attribute("acquisition",     image.getAcquisitionSessionType())
      .end();

      // Applied flat-field correction writes the offset file as Additive and the gain file as
      // Shading, both with the same date and time.
      if ( flatFieldCorrected )
      {
      element("FFC")
        .attribute("applied",         "true")
        .element("Additive")
          .attribute("file",            image.getFFC().getOffsetFileName())
          .attribute("date",            image.getFFC().getDate())
          .attribute("time",            image.getFFC().getTime())
        .end()
        .element("Shading")
          .attribute("file",            image.getFFC().getGainFileName())
          .attribute("date",            image.getFFC().getDate())
          .attribute("time",            image.getFFC().getTime())
        .end()
      .end();
      }
      else
      {
      // Without correction the FFC element is still written, with applied set to "false" and no
      // children.
      element("FFC")
          .attribute("applied",         "false")
        .end();
      }

      // Closes the Image element opened at the start of this method.
      end();
  }


  /**
   * Writes (adds) the offsetPoints from the given acquisition protocol and the current plate to the xml.
   *
   * @param protocol
   *  the acquisition protocol
   * @param mode
   *  the field offsets mode
   * @param tagName
   *  the tagname for the offset points
   * @return
   *  the xml writer
   *
   * TODO move this into the protocol?
   */
  public XmlWriter elementOffsetPoint(Object protocol, String mode, String tagName)
  {
    // Emits one child with the given tag per offset point, into whichever element is currently
    // open.
    if  ( protocol != null && protocol instanceof AcquisitionProtocol )
    {
      AcquisitionProtocol ap = (AcquisitionProtocol) protocol;
      // Outside point-list mode the points come from the stored field offsets; in point-list mode
      // they come from the field setup model's absolute coordinates.
      if (!"pointlist".equals(mode))
      {
        Set<OffsetPoint> offsetPoints = null;
        try
        {
          // Any null link in this getter chain is treated like an absent set and falls back to
          // default points.
          offsetPoints = ap.getPlateMap().getAcquisitionMode().getFieldOffsets().getOffset_point();
          if (offsetPoints==null)
          {
            offsetPoints = _defaultOffsetPoints();
          }
        }
        catch (
          NullPointerException e)
        {
        // Reached when a link in the chain is null; defaults built from the current well info are
        // used instead.
        Debug.info(this, "LOG:: User did not act on the FieldSetupDialog, defaults please ...");
          offsetPoints = _defaultOffsetPoints();
        }

        if (offsetPoints != null && offsetPoints.size()>0)
        {
          // Copied into a list so the points can be written in ascending index order regardless of
          // the set's order.
          List<OffsetPoint> offsetPointList = new ArrayList<OffsetPoint>(offsetPoints);
          Collections.sort(offsetPointList, new Comparator<OffsetPoint>()
          {
            @Override public int compare(OffsetPoint op1,
              OffsetPoint op2)
            {
              if (op1==null || op2 == null)
                return 0;
              // Sorts by index by subtraction; null entries compare as equal to anything.
              return op1.getIndex()-op2.getIndex();
            }
          });

          // Each point is written with x and y at three decimals and its stored index.
          for (OffsetPoint offsetPoint : offsetPointList)
          {
           element(tagName)
            .attribute("x", String.format("%.3f", offsetPoint.getX()))
            .attribute("y", String.format("%.3f", offsetPoint.getY()))
            .attribute("index", String.valueOf(offsetPoint.getIndex()))
             .end();
          }
        }
      }
      else
      {
        // Each inner vector holds x at 0, y at 1 and an optional z at 2.
        Vector<Vector<Double>> absoluteFields =
            new FieldSetupModel(ap).getFieldsInAbsoluteCoordinates();
        int index = 0;
        for (Vector<Double>  offsetPoint : absoluteFields)
        {
          
          element(tagName)
            .attribute("x", String.format("%.3f", offsetPoint.get(0)))
            .attribute("y", String.format("%.3f", offsetPoint.get(1)));
          // z_initial is written only when the third value is present.
          if (offsetPoint.get(2)!=null)
            attribute("z_initial", String.format("%.3f", offsetPoint.get(2)));
           // Point-list indices are assigned here, counting from 0 in the order the model returns
           // them, not taken from the points.
           attribute("index", String.valueOf(index++))
           .end();
        }
      }
    }
    return this;
  }


  /*
   * Initialize a valid offsetPoints|set(with defaulted offsets)
   *
   */
  private Set<OffsetPoint> _defaultOffsetPoints()
  {
    // Stays null when no well or CCD panel data is available; the caller then writes no offset
    // points.
    Set<OffsetPoint> offsetPoints = null;
    // Defaults come from the current protocol's well info model, not from the protocol passed to
    // the caller.
    Vector<?> wellInfoList = WellInfoModel.getCurrentProtocolInstance().getWellInfoList();
    if ( wellInfoList != null && wellInfoList.size() > 0 )
    {
      // Only the first well is used; its panel layout supplies the defaults for every well.
      WellInfo wellInfo = (WellInfo) wellInfoList.elementAt(0);
      Vector<?> ccdPanelVector = wellInfo.getCCDPanelVector();

      if ( ccdPanelVector != null && ccdPanelVector.size() > 0 )
      {
        // One point per CCD panel, using the panel centre as x and y and the panel's field index
        // as the index.
        offsetPoints = new HashSet<OffsetPoint>();

        for ( int i = 0; i < ccdPanelVector.size(); i++ )
        {
          CCDPanelInfo panelInfo = (CCDPanelInfo) ccdPanelVector.elementAt(i);

          //create offset_point with defaults
          OffsetPoint offsetPoint = new OffsetPoint(null);
          // The point is built with a null owner, so it exists only for output.
          offsetPoint.setX(panelInfo.getPanelCenterPositionX());
          offsetPoint.setY(panelInfo.getPanelCenterPositionY());
          offsetPoint.setIndex(panelInfo.getFieldIndex());

          offsetPoints.add(offsetPoint);
        }
      }
      else
      {
        Debug.info(this, "LOG:: offsetPoints could not be defaulted "
            + " because of null|empty ccdPanelVector...");
      }
    }
    else
    {
      Debug.info(this, "LOG:: offsetPoints could not be defaulted "
          + "because null|empty wellInfoList...");
    }
    // Either a filled set or null; it is never an empty set.
    return offsetPoints;
  }


  /**
   * Adds the given protocols specimen holder to the document.
   *
   * @param protocol
   *  the acquisition protocol
   * @return
   *  the xml writer
   *
   * TODO move this into the protocol?
   */
  public XmlWriter elementSpecimenHolder(Object protocol)
  {
    if  ( protocol != null && protocol instanceof AcquisitionProtocol )
    {
      AcquisitionProtocol ap = (AcquisitionProtocol) protocol;

      IDevice dev = ap.getDevice();
      // No device means no SpecimenHolder element; slashes in the device name are replaced by
      // spaces in the label.
      if ( dev != null )
        element("SpecimenHolder")
          .attribute("type",   dev.getDeviceTypeLabel())
          .attribute("label",  dev.getName().replace("/", " "))
        .end();
    }
    return this;
  }


  /**
   * Adds the current plates acquisition map exclusions, if any, to the document.
   *
   * @param protocol
   *  the acquisition protocol
   * @param numberOfFields
   *  the number of image fields per well
   * @return
   *  the xml writer
   *
   * TODO move this into the protocol?
   */
  public XmlWriter elementAcquisitionMap(Object protocol, int numberOfFields)
  {
    // Writes AcquisitionMap only when the protocol has exclusions, and never in point-list mode.
    if  ( protocol != null && protocol instanceof AcquisitionProtocol )
    {
      AcquisitionProtocol ap = (AcquisitionProtocol) protocol;

      // exclusions are not written in pointlist mode
      if ( !"pointlist".equals(_getMode(ap))) {

        // A null plate map or acquisition map writes nothing.
        PlateMap pm = ap.getPlateMap();
        if  ( pm != null )
        {
          AcquisitionMap acquisitionMap = pm.getAcquisitionMap();
          if  ( acquisitionMap != null )
          {
            Set<Exclude> excludedWellIds = acquisitionMap.getExcludes();
            // An empty exclusion set writes no AcquisitionMap element rather than an empty one.
            if ( excludedWellIds != null && excludedWellIds.size() > 0 )
              element("AcquisitionMap")
                ._elementExcludesList(excludedWellIds, numberOfFields)
              .end();
          }
        }
      }
    }
    return this;
  }


  /**
   * Adds an Exclude element per entry; the fields attribute is written unless
   * the number of fields equals numberOfFields.
   *
   * @param ids
   * @param numberOfFields --- total number of image fields per well
   * @return
   *  the xml writer
   */
  private XmlWriter _elementExcludesList(Set<Exclude> ids, int numberOfFields)
  {
    // Each Exclude records a well by row and column, plus the excluded fields when they are not
    // all of them.
    if ( ids != null && ids.size() > 0 )
    {
      Exclude exclude   = null;
      Exclude[] eachWid = ids.toArray(new Exclude[0]);
      
      for (int i = 0; i < eachWid.length; i++)
      {
        exclude = eachWid[i];
        element("Exclude")
          .attribute("row", String.valueOf(exclude.getRow()))
          .attribute("col", String.valueOf(exclude.getCol()));
          // The fields attribute is omitted when the count of listed fields equals the fields per
          // well; with 9 fields per well and fields {1, 4} it is written as "1,4".
          if (exclude.getImmutableFields().size() != numberOfFields)
            attribute("fields", Joiner.on(",").join(exclude.getImmutableFields()));
          // Closes Exclude whether or not the fields attribute was added.
          end();
      }
    }
    return this;
  }


  /**
   * Adds the control well types and control wells of the given protocol.
   *
   * @param protocol
   * @return
   *  the xml writer
   */
  public XmlWriter elementControlMap(Object protocol)
  {
    if  ( protocol != null && protocol instanceof AcquisitionProtocol )
    {
      AcquisitionProtocol ap = (AcquisitionProtocol) protocol;

      PlateMap pm = ap.getPlateMap();
      if  ( pm != null )
      {
        ControlMap controlMap = pm.getControlMap();
        if  ( controlMap != null )
        {
          // Entries are keyed by well id, with the control-well type as the value.
          Set<Entry<String, ControlWellType>> controlWells = controlMap.getControlWells().entrySet();
          // The ControlWells element, with its types and wells, appears only when at least one
          // control well exists; the types alone are never written.
          if ( controlWells.size() > 0 )
            element("ControlWells")
              ._elementControlWellTypes(controlMap.getControlWellTypes())
              ._elementControlWells(controlWells)
            .end();
        }
      }
    }
    return this;
  }


  /**
   * Adds a ControlWell element per control well.
   *
   * @param controlWells
   * @return
   *  the xml writer
   */
  private XmlWriter _elementControlWells(Set<Entry<String, ControlWellType>> controlWells)
  {
    if ( controlWells != null )
    {
      String wellId;

      for ( Iterator<Entry<String, ControlWellType>> it = controlWells.iterator(); it.hasNext(); )
      {
        Entry<String, ControlWellType> entry = it.next();
        // Each entry gives one ControlWell, with the map key written as wellId.
        element("ControlWell");
        wellId = String.valueOf(entry.getKey());
        attribute("wellId", wellId);

        // The type attribute holds the type's name and is omitted when that name is null or empty.
        String name = entry.getValue().m_Name;
        if ( name != null && ! name.isEmpty() )
          attribute("type", name);

          end();
      }
    }
    return this;
  }


  /**
   * Adds the ControlWellTypes element.
   *
   * @param cwellTypes
   * @return
   *  the xml writer
   */
  private XmlWriter _elementControlWellTypes(Set<ControlWellType> cwellTypes)
  {
    if ( cwellTypes != null )
    {
      String name;
      ControlWellFunction function;

      // The ControlWellTypes wrapper is written even for an empty set, as long as the set itself
      // is not null.
      element("ControlWellTypes");

      ControlWellType type;
      for ( Iterator<ControlWellType> it = cwellTypes.iterator(); it.hasNext(); )
      {
        type = it.next();

        element("ControlWellType");
        name = type.m_Name;
        type.getColor();
        function = type.m_Function;
        // rescan is written only for functions other than ALWAYS, so a missing attribute reads as
        // ALWAYS or no function.
        if ( function != null && function != ControlWellFunction.ALWAYS )
          attribute("rescan", function.toString());

        if ( name != null && ! name.isEmpty() )
          attribute("name", name);

          end();
      }
    // Closes ControlWellTypes after all ControlWellType children.
    end();
    }
    return this;
  }


  /**
   * Adds the acquisition mode to the document.
   *
   * @param protocol
   *  the acquisition protocol
   * @param convertForInvestigator
   *  convert FieldOffsets mode for compatibility with Investigator? 
   * @return
   *  the xml writer
   *
   * TODO move this into the protocol?
   */
  public XmlWriter elementAcquisitionMode(Object protocol, boolean convertForInvestigator)
  {
    if  ( protocol != null && protocol instanceof AcquisitionProtocol )
    {
      AcquisitionProtocol ap = (AcquisitionProtocol) protocol;
      // A null mode from the getter chain would fail the "custom" comparison below, so a mode is
      // expected here.
      String mode

        = _getMode(ap);
      String origMode = mode;   // in case we have to convert it for Investigator, we will track it here

      // TODO: convert all non-Investigator compatible modes to some default that Investigator can load
      if (convertForInvestigator && mode.equals("custom")) {
        // With conversion requested, "custom" is written as "random", and the native mode is kept
        // in the incell_mode attribute below.
        mode = "random";
        Debug.info("FieldOffsets mode in XDCE output for Investigator compatibility:");
        Debug.info(origMode + "\" converted to \"" + mode + "\"");
      }

      // Decides between a PointList and a FieldOffsets child; the converted mode is never
      // "pointlist" unless it already was.
      boolean isPointListMode = "pointlist".equals(mode);

      // Layout, Spacing and Shifting are always written. A spacing percentage equal to
      // -Double.MAX_VALUE is written as an empty string; any other value is written as is.
      element("AcquisitionMode")
         .element("Layout")
          .attribute("rows", _getLayoutRows(ap))
          .attribute("columns", _getLayoutColumns(ap))
        .end()
        .element("Spacing")

        .attribute("spacing_percentage", (ap.getPlateMap().getAcquisitionMode().getSpacing().getSpacing_percentage()==-1.7976931348623157E308)? "" : String.valueOf(ap.getPlateMap().getAcquisitionMode().getSpacing().getSpacing_percentage()))
          .attribute("spacing_x", String.valueOf(ap.getPlateMap().getAcquisitionMode().getSpacing().getSpacing_x()))
          .attribute("spacing_y", String.valueOf(ap.getPlateMap().getAcquisitionMode().getSpacing().getSpacing_y()))
        .end()
        .element("Shifting")
          .attribute("shift_x", String.valueOf(ap.getPlateMap().getAcquisitionMode().getShifting().getShift_x()))
          .attribute("shift_y", String.valueOf(ap.getPlateMap().getAcquisitionMode().getShifting().getShift_y()))
        .end();

        // Point-list mode writes a PointList with pattern and snap and its points under the tag
        // "Point".
        if ( isPointListMode ) {
          element("PointList")
              .attribute("mode", mode);
                // incell_mode appears only when a conversion actually changed the mode.
                if (convertForInvestigator && ! mode.equals(origMode)) {
                  attribute("incell_mode", origMode);
                }
              attribute("pattern", _getPattern(ap))
              .attribute("snap", _getPointListSnap(ap))
              .elementOffsetPoint(ap, mode, "Point")
            .end();
        }
        else {
          // Other modes write FieldOffsets with layout options and points under the tag
          // "offset_point"; getters that hit a null link return null and their attributes are
          // omitted.
          element("FieldOffsets")
              .attribute("number_of_fields", _getFieldsPerWell(ap))
              .attribute("mode", mode);
                if (convertForInvestigator && ! mode.equals(origMode)) {
                  attribute("incell_mode", origMode);
                }
              attribute("weight",            _getWeight(ap))
              .attribute("margin",            _getMargin(ap))
              .attribute("optimize",         _getOptimize(ap))
              .attribute("custom_loc_x",        _getCustomLocX(ap))
              .attribute("custom_loc_y",        _getCustomLocY(ap))
              .attribute("pattern",            _getPattern(ap))
              .attribute("flex_num_fields",
                  Boolean.toString(ap.getPlateMap().getAcquisitionMode().getFieldOffsets().isFlex_num_fields()))
              .attribute("field_selection",
                  Boolean.toString(ap.getPlateMap().getAcquisitionMode().getFieldOffsets().getAllowFieldSelection()))
              .elementOffsetPoint(ap, mode, "offset_point")
            .end();
        }
        // Direction falls back to horizontal-snake text when the acquisition mode or its direction
        // is missing; the final end() closes AcquisitionMode.
        element("Direction")
          .attribute("value", ap.getPlateMap().getAcquisitionMode() == null ? ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_SNAKE.text() :
               ap.getPlateMap().getAcquisitionMode().getDirection() == null ? ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_SNAKE.text() :
                     ap.getPlateMap().getAcquisitionMode().getDirection().getValue())
        .end()
      .end();
    }
    return this;
  }


  /**
   * Adds the given acquisition protocols polychroic element to the xml.
   *
   * @param protocol
   *  the acquisition protocol
   * @return
   *  the xml writer
   */
  public XmlWriter elementPolychroic(Object protocol)
  {
    if  ( protocol != null && protocol instanceof AcquisitionProtocol )
    {
      AcquisitionProtocol ap = (AcquisitionProtocol) protocol;
      Polychroic polychroic = ap.getPolychroic();

      // Protocol-level polychroic, written with both name and id; nothing is written when there is
      // none.
      if ( polychroic != null)
        element("Polychroic")
          .attribute("name",       polychroic.getName())
          .attribute("id",         polychroic.getId())
        .end();
    }
    return this;
  }


  /**
   * @param ap protocol which does know about layout details
   * @return
   */
  private String _getLayoutColumns(AcquisitionProtocol ap)
  {
    // Like the other getters below, this returns null when any link of the chain is null, and
    // attribute() then drops the attribute.
    String result = null;
    try
    {
      result = String.valueOf(ap.getPlateMap().getAcquisitionMode().getLayout().getColumns());
    }
    catch (NullPointerException e)
    {
    }
    return result;
  }


  /**
   * @param ap protocol which does know about layout details
   * @return
   */
  private String _getLayoutRows(AcquisitionProtocol ap)
  {
    String result = null;
    try
    {
      result = String.valueOf(ap.getPlateMap().getAcquisitionMode().getLayout().getRows());
    }
    catch (NullPointerException e)
    {
    }
    return result;
  }


  /**
   * @param ap protocol which does know about margin
   * @return
   */
  private String _getMargin(AcquisitionProtocol ap)
  {
    String result = null;
    try
    {
      result = ap.getPlateMap().getAcquisitionMode().getFieldOffsets().getMargin();
    }
    catch (NullPointerException e)
    {
    }
    return result;
  }


  /**
   * @param ap protocol which does know about optimize
   * @return
   */
  private String _getOptimize(AcquisitionProtocol ap)
  {
    // Unlike most getters here, a broken chain yields "true" rather than an omitted attribute.
    Boolean result = new Boolean(true);

    try
    {
      result = ap.getPlateMap().getAcquisitionMode().getFieldOffsets().isOptimize();
    }
    catch (NullPointerException e)
    {
    }
    return result.toString();
  }


  /**
   * @param ap protocol which does know about CustomLocY
   * @return
   */
  private String _getCustomLocY(AcquisitionProtocol ap)
  {
    String result = null;
    try
    {
      result = ap.getPlateMap().getAcquisitionMode().getFieldOffsets().getCustom_loc_y();
    }
    catch (NullPointerException e)
    {
    }
    return result;
  }


  /**
   * @param ap protocol which does know about CustomLocX
   * @return
   */
  private String _getCustomLocX(AcquisitionProtocol ap)
  {
    String result = null;
    try
    {
      result = ap.getPlateMap().getAcquisitionMode().getFieldOffsets().getCustom_loc_x();
    }
    catch (NullPointerException e)
    {
    }
    return result;
  }


  /**
   * @param ap protocol which does know the pattern
   * @return
   */
  private String _getPattern(AcquisitionProtocol ap)
  {
    String result = null;
    try
    {
      result = ap.getPlateMap().getAcquisitionMode().getFieldOffsets().getPattern();
    }
    catch (NullPointerException e)
    {
    }
    return result;
  }

  private String _getPointListSnap(AcquisitionProtocol ap)
  {
    // A broken chain yields "false", so the snap attribute is always written.
    boolean result = false;
    try
    {
      result = ap.getPlateMap().getAcquisitionMode().getFieldOffsets().getPointListSnap();
    }
    catch (NullPointerException e)
    {
    }
    return Boolean.toString(result);
  }



  /**
   * @param ap protocol which does know the weight
   * @return
   */
  private String _getWeight(AcquisitionProtocol ap)
  {
    String result = null;
    try
    {
      result = ap.getPlateMap().getAcquisitionMode().getFieldOffsets().getWeight();
    }
    catch (NullPointerException e)
    {
    }
    return result;
  }


  /**
   * @param ap protocol which does know the mode
   * @return
   */
  private String _getMode(AcquisitionProtocol ap)
  {
    // Also consulted by elementAcquisitionMap to skip exclusions in point-list mode.
    String result = null;
    try
    {
      result = ap.getPlateMap().getAcquisitionMode().getFieldOffsets().getMode();
    }
    catch (NullPointerException e)
    {
    }
    return result;
  }


  /**
   * @param ap protocol which does know the number_of_fields
   * @return
   */
  private String _getFieldsPerWell(AcquisitionProtocol ap)
  {
    String result = null;
    try
    {
      result = String.valueOf(ap.getPlateMap().getAcquisitionMode().getFieldOffsets().getNumber_of_fields());
    }
    catch (NullPointerException e)
    {
    }
    return result;
  }


  /**
   * Adds the given acquisition protocols segmentation parameters
   *
   * @param protocol
   *  the acquisition protocol
   * @return
   *  the xml writer
   *
   * TODO move this into the protocol?
   */
  public XmlWriter elementSegmentationParameters(Object protocol)
  {
    // only written if flex_num_fields is set in the field offsets
    if  ( protocol != null && protocol instanceof AcquisitionProtocol )
    {
      AcquisitionProtocol ap = (AcquisitionProtocol) protocol;
      // SegmentationParameters is written only when flexible field counts are enabled, as one
      // element with all settings from the plate map.
      if ( ap.getPlateMap().getAcquisitionMode().getFieldOffsets().isFlex_num_fields() )
        element("SegmentationParameters")
        .attribute("number_of_cells"
          , Integer.toString( ap.getPlateMap().getSegmentationParameters().getNumber_of_cells() ))
        .attribute("filterset"
          , ap.getPlateMap().getSegmentationParameters().getFilterset()
          )
        .attribute("cc_min_area_microns2"
          , Integer.toString( ap.getPlateMap().getSegmentationParameters().getMinCellArea_um2() ))
        .attribute("cc_max_area_microns2"
          , Integer.toString( ap.getPlateMap().getSegmentationParameters().getMaxCellArea_um2() ))
        .attribute("sensitivity"
          , Integer.toString( ap.getPlateMap().getSegmentationParameters().getSensitivity()))
        .attribute("segmentation_method"
          , ap.getPlateMap().getSegmentationParameters().getSegmentation_method() )
        .attribute("force_cell_count"
            , Boolean.toString( ap.getPlateMap().getSegmentationParameters().isForce_cell_count() ))
        .attribute("wave_index"
          , Integer.toString( ap.getPlateMap().getSegmentationParameters().getWave_index()) ).end();
    }
    return this;
  }


  /**
   * Adds the ZDimensionParameters element of the given protocol.
   *
   * @param protocol the current protocol which does know about ZDimensionsParameters
   * @return
   *  the xml writer
   */
  public XmlWriter elementZDimensionParameters(Object protocol)
  {
    if  ( protocol != null && protocol instanceof AcquisitionProtocol )
    {
      AcquisitionProtocol ap = (AcquisitionProtocol) protocol;
      ZDimensionParameters zdp = ap.getPlateMap().getZdimensionsParameters();
      if (zdp != null)
      {
        // Holder for the slice count that the check fills in as a second result.
        RefInt numberSlices = new RefInt();
        // When enabled, the slice count reported by the check is written, with starting_position
        // fixed at "0.0".
        if ( _zDimParametersIsEnabled(ap, numberSlices) )
        {
          element("ZDimensionParameters")
            .attribute("linked",
              Boolean.toString(      ap.getPlateMap().getZdimensionsParameters().isLinked()))
            .attribute("enabled", "true")
            .attribute("number_of_slices",
              numberSlices.value.toString())
            .attribute("starting_position",
              "0.0")
            .attribute("start_index",
              Integer.toString(zdp.getStart_index()))
            .attribute("step",
              String.format("%.3f", zdp.getStep_um()))
          .end();
        }
        else
        {
          // Disabled parameters still produce an element, with only linked and enabled="false".
          element("ZDimensionParameters")
          .attribute("linked",
            Boolean.toString(      ap.getPlateMap().getZdimensionsParameters().isLinked()))
          .attribute("enabled", "false")
          .end();
        }
      }
    }
    return this;
  }


  /**
   * <p>Return whether the z-dimension parameters are enabled.  The current
   * algorithm is to check if the wavelengths contain any 3D or projection
   * wavelength.  If so, and if the number of slices is positive, then return
   * true, false otherwise.
   * <p/>
   *
   * @param protocol
   * @param numberOfSlices set from the first 3D wavelength, or from the parameters if linked
   * @return true if z-dimension parameters are enabled
   */
  public boolean _zDimParametersIsEnabled(AcquisitionProtocol protocol, RefInt numberOfSlices)
  {
    // Without z-dimension parameters the result is false and the slice holder is left unchanged.
    ZDimensionParameters zdp = protocol.getPlateMap().getZdimensionsParameters();
    if (zdp == null)
    {
        return false;
      }

    boolean hasZWave = false;
    // Only the first wavelength that is 3D or a projection is used; its z-step count becomes the
    // slice count.
    for ( Wavelength wave : protocol.getWavelengths() )
    {
      wave.getImageModeName();

      if (wave.is3DorProjection())
      {
        hasZWave = true;
        numberOfSlices.value = wave.getNumZ_steps();
        break;
      }
    }

    // Linked parameters override the wavelength's count with their own slice count.
    if (zdp.isLinked())
      numberOfSlices.value = zdp.getNumber_of_slices();
    // Even linked parameters are disabled when no wavelength is 3D or a projection.
    if (!hasZWave)
          return false;
    // The decision uses the parameters' own slice count whether or not they are linked: unlinked,
    // a 5-step wavelength with parameters of 10 slices is enabled and reports 5 slices.
    return zdp.getNumber_of_slices() > 0;
  }


  /**
   * Adds the given acquisition protocols timeSchedule xml tag.
   *
   * @param protocol
   *  the acquisition protocol
   * @param convertForInvestigator
   *  convert TimeSchedule mode for compatibility with Investigator?
   * @return
   *  the xml writer
   *
   * TODO move this into the protocol?
   */
  public XmlWriter elementTimeSchedule(Object protocol, boolean convertForInvestigator)
  {
    if  ( protocol != null && protocol instanceof AcquisitionProtocol )
    {
      AcquisitionProtocol ap = (AcquisitionProtocol) protocol;
      // No TimeSchedule element is written when the plate map has no schedule.
      TimeSchedule time = ap.getPlateMap().getTimeSchedule();
      if ( time != null)
      {
        // Mode names are compared and written in lower case.
        String origTimingModeXml = time.getModeName().toLowerCase();
        String timingModeXml = origTimingModeXml;   // still may be converted
        // Planned times for the time points are always computed from this native mode, even when
        // the written mode is converted.
        String mode = origTimingModeXml;            // always native
        
        // With conversion requested, the scan modes at positions 2 and 3 of the mode list are
        // written as the mode at position 0.
        if (convertForInvestigator
            && (  
                timingModeXml.equals(TimeSeriesCardPanel.TIME_SERIES_SCAN_MODE_LIST_XML[2].toLowerCase())
             || timingModeXml.equals(TimeSeriesCardPanel.TIME_SERIES_SCAN_MODE_LIST_XML[3].toLowerCase())  ) ) 
        {
          // TODO: take care of plate-level repeats here !!!
          Debug.info("Timing mode conversion in XDCE output for Investigator compatibility:");
          String timingModeText  = timingModeXml.toLowerCase();
          String replacementText = TimeSeriesCardPanel.TIME_SERIES_SCAN_MODE_LIST_XML[0].toLowerCase();
          Debug.info(timingModeText + "\" converted to \"" + replacementText + "\"");
          // Only the written mode changes; the original is recorded as incell_mode below.
          timingModeXml = replacementText;
        }


        // The chain is broken here so incell_mode can be inserted conditionally between mode and
        // time_unit.
        element("TimeSchedule")
          .attribute("enabled", Boolean.toString(time.isEnabled()))
          .attribute("displayHms", Boolean.toString(time.isDisplayHms()))
          .attribute("mode", timingModeXml);
            // incell_mode is written only when the mode actually changed.
            if (convertForInvestigator && ! timingModeXml.equals(origTimingModeXml)) {
              attribute("incell_mode", origTimingModeXml);
            }
          attribute("time_unit", time.getTime_unit())
          .attribute("incubate_between_time_points",
            Boolean.toString(time.isIncubate_between_time_points()))
          .attribute("burst_duration",
            Double.toString(time.getBurstDuration_sec()))
          .attribute("burst_count",
            Integer.toString(time.getBurstImageCount()));

        // Waves and Times are each written only when their lists are not empty; both sit directly
        // under TimeSchedule.
        if (!time.isEmptyWavesList())
        {
          Wave[] eachW = time.getWaves();

          element("Waves");
          for (int i = 0; i < eachW.length; i++)
          {
            element("Wave")
              .attribute("id", Integer.toString(eachW[i].getId()))
              .attribute("excitation_filter", eachW[i].getExcitation_filter())
              .attribute("emission_filter", eachW[i].getEmission_filter())
              .attribute("optical_z_sectioning", "0")
            .end();
          }
          end();
        }

        // One TimePoint per entry, each with its planned time in milliseconds and its selection
        // flag.
        if ( !time.isEmptyTimePointsList())
        {
          element("Times");
          for (int i=0; i < time.getTimes().getTimePoints().length; i++)
          {// for each point
           // The TimePoint stays open while Events and LiquidOperation are added under it.
           element("TimePoint")
           .attribute("index",
                Integer.toString( time.getTimes().getTimePoints()[i].getIndex())
            );

            // The planned acquisition time is computed from the native mode, not from the
            // converted one.
            attribute("ms", Long.toString(time.getTimes().getTimePoints()[i].getPlannedAcqTime_ms(mode)));
            attribute("selected", Boolean.toString(time.getTimes().getTimePoints()[i].isSelected()));
              Event events = time.getTimes().getTimePoints()[i].getEvents();
              // Events is written only when the time point has acquisition waves, with one AcqWave
              // id each.
              if ( null != events && !events.isEmptyAcqWavesList())
              {
                element("Events");
                {
                  for ( AcqWave acqWave : events.getAcqWaves() )
                  {
                    element("AcqWave")
                      .attribute("id", Integer.toString(acqWave.getId()))
                    .end();
                  }
                }

                end();
              }

            LiquidOperation lo = time.getTimes().getTimePoints()[i].getLiquidOperation();
            // A liquid operation is referenced by name only, and only when the name is non-empty.
            if ( null != lo && lo.getName() != null && lo.getName().length() > 0)
              {
                element("LiquidOperation")
                  .attribute("name", lo.getName())
                .end();
              }
          // Closes the TimePoint opened at the top of this iteration.
          end();
        }
        // Closes Times after all time points.
        end();
      }
      // Closes TimeSchedule.
      end();
      }
    }
    return this;
  }


  /**
   * Adds the liquid handling operations of the given protocol.
   *
   *
   * @param protocol
   * @return
   *  the xml writer
   */
  public XmlWriter elementLiquidHandling(Object protocol)
  {
    if  ( protocol != null && protocol instanceof AcquisitionProtocol )
    {
      AcquisitionProtocol ap = (AcquisitionProtocol) protocol;

      // No LiquidHandling element is written when the plate map has none.
      LiquidHandling lh = ap.getPlateMap().getLiquidHandling();
      if ( lh != null )
      {
      // A null plate name is written as an empty string.
      element("LiquidHandling")
          .attribute("plate_name",
            lh.getPlate_name() != null ? lh.getPlate_name() : "")
        .attribute("from_bottle", Boolean.toString(lh.isFrom_bottle()));

      // The Operations wrapper appears only when at least one operation slot exists; null slots
      // are skipped inside it.
      Operation[] op = lh.getOperations();
      if ( op != null && op.length > 0 )
      {
        element("Operations");
        for (int i = 0; i < op.length; i++)
          {
            Operation eachOp = op[i];
            if ( eachOp != null )
            {
            // The Operation element stays open to collect its LiquidEvent children, and is closed
            // after them.
            element("Operation")
                    .attribute("title", eachOp.getTitle())
                    .attribute("id", Integer.toString(eachOp.getId()))
                    .attribute(
                         "pre_experiment",
                         Boolean.toString(eachOp.isPre_experiment()))
                    .attribute(
                         "post_experiment",
                         Boolean.toString(eachOp.isPost_experiment()))
                    .attribute(
                         "end_row_column",
                         Boolean.toString(eachOp.isEnd_row_column()));


              ProtocolLiquidHandlingEvent[] protoLiqHndlEvents = eachOp
                  .getProtocolLiquidHandlingEvents();

              // An operation with no events is written without children.
              if ( protoLiqHndlEvents != null && protoLiqHndlEvents.length > 0 )
              {
                Aspirate aspirate = null;
                Dispense dispense = null;
                Flush flush = null;
                Prime prime = null;
                Wash wash = null;


                for (int j = 0; j < protoLiqHndlEvents.length; j++)
                {
                  ProtocolLiquidHandlingEvent protoLiqHndlEvent = protoLiqHndlEvents[j];

                  if ( protoLiqHndlEvent != null )
                  {

                  // Each non-null event gets a LiquidEvent with name and id; the extra attributes
                  // depend on the name.
                  element("LiquidEvent");
                  String name = protoLiqHndlEvent.getName();
                  attribute("name", name)
                      .attribute("id", Integer.toString(protoLiqHndlEvent.getId()));
                      

                    // Names are matched case-insensitively and the event is cast to the matching
                    // type, so a name must agree with its class. Aspirate adds delay, speed and
                    // volume; Dispense adds its dispensing and mixing settings; Wash adds volume;
                    // Flush and Prime carry only name and id.
                    if (name.equalsIgnoreCase("Aspirate"))
                    {
                    aspirate = (Aspirate) protoLiqHndlEvent;
                    attribute("delay",
                            Integer.toString(aspirate.getDelay_sec()))
                          .attribute("speed",
                            Integer.toString(aspirate.getFlowRate_ul_psec()))
                          .attribute("volume",
                            Integer.toString(aspirate.getVolume_ul()));
                    }
                    else if (name.equalsIgnoreCase("Dispense"))
                    {
                    dispense = (Dispense) protoLiqHndlEvent;
                    attribute("delay",
                            Integer.toString(dispense.getDelay_sec()))
                          .attribute("dispense_height",
                            Double.toString(dispense.getDispense_depth_mm()))
                          .attribute("flow_rate",
                            Integer.toString(dispense.getFlow_rate()))
                          .attribute("volume",
                            Integer.toString(dispense.getVolume_ul()))
                          .attribute("contact_dispensing",
                            Boolean.toString(dispense.isContact_dispensing()))
                          .attribute("dispense_off_center",
                            Boolean.toString(dispense.isDispense_off_center()))
                          .attribute("mixing",
                            Boolean.toString(dispense.isMixing()))
                          .attribute("mixing_cycles",
                            Integer.toString(dispense.getMixingCycles()))
                          .attribute("mixing_volume",
                            Integer.toString(dispense.getMixingVolume_ul()));
                    }
                    else if (name.equalsIgnoreCase("Flush"))
                    {
                    flush = (Flush) protoLiqHndlEvent;
                    }
                    else if (name.equalsIgnoreCase("Prime"))
                    {
                    prime = (Prime) protoLiqHndlEvent;
                    }
                    else if (name.equalsIgnoreCase("Wash"))
                    {
                    wash = (Wash) protoLiqHndlEvent;
                    attribute("volume", 
                        Integer.toString(wash.getVolume_ul()));
                    }
                  // Closes LiquidEvent for every non-null event, whichever branch was taken.
                  end();
                }
              }
            }
            // Closes the Operation element.
            end();
          }
        }
        // Closes Operations.
        end();
      }
      // Closes LiquidHandling.
      end();
      }
    }
    return this;
  }

  /**
   * Adds the given stacks UUID to the XML
   * 
   * @param stack
   *          the image stack
   * 
   * @return the XmlWriter
   */
  public XmlWriter elementGUID(ImageStack stack)
  {
    // A stack without a UUID writes no UUID element.
    UUID uuid = stack.getUuid();

    if (uuid != null)
    {
      element("UUID").attribute("value", uuid.toString()).end();
    }

    return this;
  }

  public XmlWriter elementPlateHeater(Object protocol)
  {
    if  ( protocol != null && protocol instanceof AcquisitionProtocol )
    {
      AcquisitionProtocol ap = (AcquisitionProtocol) protocol;

      // PlateHeater is always written for a protocol, even when no heater settings exist.
      element("PlateHeater");

      // A heater in use writes use, use_lid_heater, temperature and a Celsius unit; otherwise only
      // use is written, as "false" when there are no heater settings.
      if (ap.getPlateHeater() != null && ap.getPlateHeater().isUse())
      {
        if (ap.getPlateHeater() != null && ap.getPlateHeater().isUse())
        {
          attribute("use",  Boolean.toString(ap.getPlateHeater().isUse()))
          .attribute("use_lid_heater",  ap.getPlateHeater() == null ? "false" : Boolean.toString(ap.getPlateHeater().isUse_lid_heater()))
          .attribute("temperature",   Double.toString(ap.getPlateHeater().getTemperature_C()))
          .attribute("unit",   "Celsius");
        }
      }
      else
      {
        attribute("use",  
            ap.getPlateHeater() == null ? "false" :
              Boolean.toString(ap.getPlateHeater().isUse()));
      }
      
      // The record flag is written in both cases, "false" when there are no heater settings.
      attribute("record", ap.getPlateHeater() == null ? "false" :
          Boolean.toString(ap.getPlateHeater().isRecordPlateTemperatures()));

      end();
    }
    return this;
  }

  public XmlWriter writePerfTimesElement(ArrayList<PerformanceEvent> timePerfEvents)
  {
      // The PerformanceEvents wrapper is written even for an empty list; each event becomes an
      // Event with type and time.
      element("PerformanceEvents");

      for (PerformanceEvent event : timePerfEvents)
      {
        element("Event");
        attribute("type", event.m_Type).attribute("time", Long.toString(event.m_Time));

        // Optional key/value data becomes Data children of the event, one per map entry.
        if( event.m_Data != null )
        {
            for (Entry<String,String> entry : event.m_Data.entrySet() )
            {
              element("Data");
              attribute("key", entry.getKey()).attribute("value", entry.getValue());
              end();
            }
        }
        end();
    }
    end();

    return this;
  }

  /**
   * Adds the TimeSeriesStats records to the xml.
   *
   * @param obj
   *  ArrayList of TimeSeriesStats data records
   * @return
   *  the xml writer
   */
  public XmlWriter writeTimeSeriesStatsElement(Object obj)
  {
    // Only an ArrayList is accepted; other input writes nothing.
    if  ( obj != null && obj instanceof ArrayList )
    {
      @SuppressWarnings("unchecked")
      ArrayList<TimeSeriesStats> statList = (ArrayList<TimeSeriesStats>) obj;

      TimeSeriesStats stat = null;
      TimeSeriesStats[] eachStat = statList.toArray(new TimeSeriesStats[0]);

      // An empty list writes no TimeSeriesLog element rather than an empty one.
      if ( eachStat.length > 0 )
      {

      element("TimeSeriesLog");

      for (int i = 0; i < eachStat.length; i++)
        {
        stat = eachStat[i];

        element("Event");

        // Event names are matched case-insensitively; each known kind writes its own attribute
        // set, all with a "ms" time unit.
        if (stat.getEvent_name().equalsIgnoreCase("TIME_SERIES_START"))
        {
          attribute("name", stat.getEvent_name())
            .attribute("time_elapsed_since_scan_started", Long.toString(stat.getTime_elapsed_since_scan_started()));
          attribute("time_elapsed_unit", "ms");
        }
        else if (stat.getEvent_name().equalsIgnoreCase("IMAGE_RECEIVED"))
        {
          attribute("name", stat.getEvent_name())
            .attribute("time_elapsed", Long.toString(stat.getTime_elapsed()))
            .attribute("image_file_name", stat.getImage_file_name())
            .attribute("well", stat.getWell())
            .attribute("field_index", Integer.toString(stat.getField_index()))
            .attribute("z_index", Integer.toString(stat.getZ_index()))
            .attribute("t_index", Integer.toString(stat.getT_index()))
            .attribute("wavelength", stat.getChannel_pair_name())
            .attribute("wavelength_index", Integer.toString(stat.getWavelength_index()));

          attribute("time_elapsed_unit", "ms");
        }
        else if (stat.getEvent_name().equalsIgnoreCase("WAVELENGTH_IMAGE_ACQUISITION_START"))
        {
          attribute("name", stat.getEvent_name())
            .attribute("time_elapsed", Long.toString(stat.getTime_elapsed()))
            .attribute("well", stat.getWell())
            .attribute("field_index", Integer.toString(stat.getField_index()))
            .attribute("wavelength", stat.getChannel_pair_name())
            .attribute("wavelength_index", Integer.toString(stat.getWavelength_index()));

          attribute("time_elapsed_unit", "ms");
        }
        else if (stat.getEvent_name().equalsIgnoreCase("WAVELENGTH_IMAGE_ACQUISITION_END"))
        {
          attribute("name", stat.getEvent_name())
            .attribute("time_elapsed", Long.toString(stat.getTime_elapsed()))
            .attribute("well", stat.getWell())
            .attribute("field_index", Integer.toString(stat.getField_index()))
            .attribute("wavelength", stat.getChannel_pair_name())
            .attribute("wavelength_index", Integer.toString(stat.getWavelength_index()));

          attribute("time_elapsed_unit", "ms");
        }
        else
        {
          // Any other event name is written with liquid-handling fields and the channel pair; null
          // values such as a missing lh_event are skipped.
          attribute("name", stat.getEvent_name())
            .attribute("time_elapsed", Long.toString(stat.getTime_elapsed()))
            .attribute("time_point_value", Double.toString(stat.getTime_point_value()))
            .attribute("lh_operation", stat.getLh_operation())
            .attribute("lh_event", stat.getLh_event())
            .attribute("channel_pair_name", stat.getChannel_pair_name())
            .attribute("time_elapsed_unit", "ms")
            .attribute("well", stat.getWell());
        }
        // Closes Event for every record, whichever branch was taken.
        end();
        }
      end();
      }
    }
    return this;
  }
  
  /**
  * Writes an analysis protocol to the document.
  *
  * @param analyses
  *  the analyses
  * @param activeAnalyses
  *  the active analyses
  * @return
  *  the xml writer
  */
 public XmlWriter writeAnalysesElement(Object analyses, Collection<IJyAnalysis> activeAnalyses)
 {
   // The Analyses element is written for any non-null input, but it only gets children when the
   // input is a Collection.
   if  ( analyses != null )
   {
     element("Analyses");

     // Each analysis is written as an Analysis element with its parameters string.
     if ( analyses instanceof Collection<?> )
     {
       @SuppressWarnings("unchecked")
       Collection<IJyAnalysis> analysesList = (Collection<IJyAnalysis>) analyses;

       for ( IJyAnalysis analysis : analysesList )
       {
        element("Analysis");
        attribute( "parameters", analysis.getParams());
        end();
       }
       
       // Active analyses are named as class name, dot, instance name, and all the names are
       // written in one attribute; activeAnalyses must not be null here.
       Vector<String> analysisNames = new Vector<String>();
       for (IJyAnalysis anal : activeAnalyses)
       {
         analysisNames.add(anal.getClassName() + '.' + anal.getInstanceName());
       }
       element("ActiveAnalyses");
       attribute("names",  BoxerUtil.stringifyStringVector(analysisNames));
       end();
     }
      // Closes Analyses.
      end();
   }
   return this;
 }

  /**
   * Mutable integer holder, so the z-dimension check can hand back a slice count next to its
   * boolean result.
   */
  private class RefInt
  {
    /**
     * The starting value is replaced whenever the check finds a 3D or projection wavelength, which
     * is the only case in which it returns true.
     */
    Integer value = 3;
  }
}
