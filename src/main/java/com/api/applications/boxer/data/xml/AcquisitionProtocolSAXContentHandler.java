/*
 * Builds one AcquisitionProtocol from an XML protocol document as a SAX parser streams it.
 * startElement routes each opening tag by its name and by the m_In* flags that record which
 * enclosing element is open. Private _parse helpers read attributes, supplying defaults for absent
 * ones, and write into the protocol or into a pending object such as m_Wavelength, m_Plate,
 * m_Slide, m_Operation, m_TimePoint or m_FieldOffsets. endElement commits the gathered lists, sets
 * and maps to the protocol and clears the flags, and characters collects text for the user comment
 * and the camera description. The closing AutoLeadAcquisitionProtocol element fills in derived
 * values, then throws EndOfProtocolException so the parse stops there; getProtocol hands back the
 * filled object.
 */
package com.api.applications.boxer.data.xml;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.data.protocoldesign.AcqWave;
import com.api.applications.boxer.data.protocoldesign.AcquisitionMap;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.AddTopBatchAnalysisQueue;
import com.api.applications.boxer.data.protocoldesign.Aspirate;
import com.api.applications.boxer.data.protocoldesign.Camera;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.Combining;
import com.api.applications.boxer.data.protocoldesign.ControlMap;
import com.api.applications.boxer.data.protocoldesign.Deconvolution;
import com.api.applications.boxer.data.protocoldesign.Direction;
import com.api.applications.boxer.data.protocoldesign.Dispense;
import com.api.applications.boxer.data.protocoldesign.Event;
import com.api.applications.boxer.data.protocoldesign.Exclude;
import com.api.applications.boxer.data.protocoldesign.ExcludeMutable;
import com.api.applications.boxer.data.protocoldesign.FieldOffsets;
import com.api.applications.boxer.data.protocoldesign.Flush;
import com.api.applications.boxer.data.protocoldesign.ImmersionFluidApplicationIntervals;
import com.api.applications.boxer.data.protocoldesign.LaserAutoFocus;
import com.api.applications.boxer.data.protocoldesign.Layout;
import com.api.applications.boxer.data.protocoldesign.LiquidHandling;
import com.api.applications.boxer.data.protocoldesign.LiquidOperation;
import com.api.applications.boxer.data.protocoldesign.Microscopy;
import com.api.applications.boxer.data.protocoldesign.NamingConvention;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.OffsetPoint;
import com.api.applications.boxer.data.protocoldesign.Operation;
import com.api.applications.boxer.data.protocoldesign.Output;
import com.api.applications.boxer.data.protocoldesign.PlateHeater;
import com.api.applications.boxer.data.protocoldesign.PlateMapAcquisitionMode;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.Prime;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;
import com.api.applications.boxer.data.protocoldesign.ProtocolLiquidHandlingEvent;
import com.api.applications.boxer.data.protocoldesign.ReviewScanProtocol;
import com.api.applications.boxer.data.protocoldesign.RowColNaming;
import com.api.applications.boxer.data.protocoldesign.SegmentationParameters;
import com.api.applications.boxer.data.protocoldesign.Shifting;
import com.api.applications.boxer.data.protocoldesign.SoftwareAutoFocus;
import com.api.applications.boxer.data.protocoldesign.Spacing;
import com.api.applications.boxer.data.protocoldesign.Specimen;
import com.api.applications.boxer.data.protocoldesign.StackDestination;
import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.data.protocoldesign.Wash;
import com.api.applications.boxer.data.protocoldesign.Wave;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.components.userdefined.ReportPathWrapper;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.util.Debug;
import com.api.framework.util.SortableVector;
import com.api.framework.util.XmlParserUtil;
import com.api.icsconnector.data.ControlWellFunction;
import com.api.icsconnector.data.ControlWellType;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.icsconnector.hardware.ICScanner;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Use SAX to parse an XML-format Acquisition/Batch Analysis/Export Point protocol document.
 */
@SuppressWarnings("unused")
public class AcquisitionProtocolSAXContentHandler extends DefaultHandler
{
    /**
     * Each m_In flag is set true when its element opens and false when it closes; the else-if
     * chain in startElement tests them so that a shared child name such as BottomHeight,
     * Polychroic or Description is routed by its parent. m_HaveCombining is only ever set true,
     * and it decides at the protocol end whether the phase image geometry is derived from the
     * camera.
     */
    private boolean m_InCamera, m_InCameraDescription, m_InWavelengths, m_InWavelength, m_HaveCombining;
    /**
     * Which of m_InSlide or m_InPlate is set depends on SampleHolderType in _parsePlate; both are
     * cleared when the Plate element closes.
     */
    private boolean m_InSlide, m_InPlate, m_InPlateMap, m_InLiquidHandling, m_InOperation, m_InTimeSchedule, m_InWaves, m_InTimes;
    private boolean m_InTimePoint, m_InTimePointEvents, m_InNamingConvention, m_InControlWells, m_InAcquisitionMode, m_InFieldOffsets;
    private boolean m_InAcquisitionMap, m_InOutput, m_InReviewScanProtocol;
    private boolean m_Optimize;
    /**
     * While true, characters() appends incoming text to m_UserComment; UserComment's end tag
     * copies the buffer to the protocol and clears the flag.
     */
    private boolean m_InUserComment = false;
    /**
     * Both buffers are created once per handler and only appended to by characters(); each is read
     * when its element closes.
     */
    private StringBuffer m_UserComment = new StringBuffer();
    private StringBuffer m_CameraDescription = new StringBuffer();
    /**
     * The single result object; every helper writes either into it or into an object it owns or
     * later receives.
     */
    private AcquisitionProtocol protocol = new AcquisitionProtocol(false);
    /**
     * Absolute points from Point children of a PointList, each stored as {x, y, z_initial}, where
     * the third entry is null when the attribute is absent. The list is cleared when each
     * PointList opens and passed to m_FieldSetupModel when it closes.
     */
    private List<Double[]> m_FieldOffsetsAbsPoints = new ArrayList<>();
    /**
     * The working lists below are created when their parent element opens and committed to the
     * protocol when it closes, so child tags need the parent to be open first.
     */
    private ArrayList<Wave> m_Waves;
    private ArrayList<Operation> m_Operations;
    private ArrayList<ProtocolLiquidHandlingEvent> m_LiquidEvents;
    private ArrayList<Wavelength> m_Wavelengths;
    /**
     * The wavelength under construction between a Wavelength start and end tag; the filter,
     * exposure and offset children write into it, and it is reset to null once appended to
     * m_Wavelengths.
     */
    private Wavelength m_Wavelength;
    /**
     * Exactly one of m_Slide and m_Plate is created per Plate element, chosen by SampleHolderType;
     * the slide or plate children fill it, and both are reset to null at the Plate end tag.
     */
    private Slide m_Slide;
    private Plate m_Plate;
    /**
     * The operation and the time point currently open; nested LiquidEvent, Events and
     * LiquidOperation tags write into them.
     */
    private Operation m_Operation;
    private TimePoint m_TimePoint;
    /**
     * AcqWave entries collected under one Events element and turned into an Event when it closes.
     */
    private Set<AcqWave> m_AcqWaves;
    /**
     * Time points collected under Times, sorted with sort(0) and stored in the time schedule when
     * Times closes.
     */
    private SortableVector<TimePoint> m_TimePoints;
    /**
     * Excludes collected under AcquisitionMap; an exclude with no fields carries the -1 marker
     * that endElement expands at the protocol end.
     */
    private HashSet<Exclude> m_Excludes;
    private HashSet<RowColNaming> m_NamingRows, m_NamingColumns;
    private HashSet<String> m_Analyses;
    /**
     * The FieldOffsets built by the latest FieldOffsets or PointList element; offset points are
     * attached to it when FieldOffsets closes.
     */
    private FieldOffsets m_FieldOffsets;
    private HashSet<OffsetPoint> m_Offset_points;
    /**
     * Created and cleared for each PointList; the absolute points are added to it when the
     * PointList closes.
     */
    private FieldSetupModel m_FieldSetupModel = null;
    /**
     * Set true for a PointList and false for a FieldOffsets element just before that element's
     * attributes are parsed.
     */
    private boolean m_IsNewPointList = false;
    /**
     * Control well types keyed by name, and control wells keyed by well id; both maps are
     * recreated for each ControlWells element.
     */
    private HashMap<String, ControlWellType> m_ControlWellTypes;
    private HashMap<String, ControlWellType> m_ControlWells;    
    /**
     * The slide or plate from the last Plate element, stored as the protocol's device when that
     * element closes.
     */
    private IDevice m_Device;
    /**
     * The source file, recorded on the protocol only; the XML itself comes from whatever input the
     * SAX parser was given.
     */
    private File m_File = null;
    
    /**
     * The file is only stored here; _parseAutoLeadAcquisitionProtocol passes it to the protocol
     * when the root element opens.
     */
    public AcquisitionProtocolSAXContentHandler (File file) {
        m_File = file;
    }
    
    /**
     * Returns the same object that parsing fills; it is complete only after the protocol end
     * element has been handled, including the derived geometry and expanded excludes.
     */
    public AcquisitionProtocol getProtocol() {
    	return protocol;
    }
    
    /**
     * Whether parsing stops once the protocol's end element has been read.
     * If true, an EndOfProtocolException is thrown at the end element.
     * 
     * @return true
     */
    protected boolean _IsEndAtProtocolEnd () {
    	// Overriding this to return false lets the parse go on past the protocol's end element
    	// instead of being stopped by the exception.
    	return true;
    }

    /**
     * Matching uses the qualified tagName. The first matching branch wins, so while a context flag
     * such as m_InCamera, m_InWavelengths, m_InSlide, m_InPlate, m_InPlateMap or m_InOutput is
     * set, that branch takes every tag the earlier tests let through and silently ignores names it
     * does not know. The order of the tests is therefore part of the format: tags tested before a
     * context branch are recognised anywhere.
     */
    @Override
	public void startElement (String nsURI, String strippedName, String tagName, Attributes attributes)
        throws SAXException
    {
        String value;
        
        // The application configuration is fetched for every element, but only a slide's
        // BottomHeight uses it, as the default bottom height.
        BoxerApplicationConfigInfo app_config = BoxerConfigEngine.getSharedInstance().getAppConfig();
        
        if (tagName.equals("AutoLeadAcquisitionProtocol"))
            _parseAutoLeadAcquisitionProtocol(attributes);
        
        else if (tagName.equals("UserComment"))
            m_InUserComment = true;
        
        else if (tagName.equals("User")) {
            value = XmlParserUtil.getValue("name", attributes, "");
            protocol.getMetaData().setUser(value);
        } else if (tagName.equals("Project")) {
            value = XmlParserUtil.getValue("name", attributes, "");
            protocol.getMetaData().setProject(value);
            
        } else if (tagName.equals("Screen")) {
            value = XmlParserUtil.getValue("name", attributes, "");
            protocol.getMetaData().setScreen(value);
            
        } else if (tagName.equals("PlateInfoFile")){
            _parsePlateInfoTransferFile(attributes);
            
        } else if (tagName.equals("Microscopy")){
            _parseMicroscopy(attributes);
            
        } else if (tagName.equals("ObjectiveCalibration")){
            _parseObjectiveCalibration(attributes);
            
        } else if (tagName.equals("Camera"))
        {
            // The flag is set before the camera's attributes are read; Description, ROI, Binning,
            // Gain and Bias are recognised only while it stays set.
            m_InCamera = true;
            _parseCamera(attributes);
        }
        else if (m_InCamera)
        {
            // All camera children modify the protocol's existing Camera in place rather than
            // building a new one.
            Camera c = protocol.getCamera();
            if (tagName.equals("Description"))
                m_InCameraDescription = true;
            else if (tagName.equals("ROI")){
                _parseCameraRoi(c, attributes);
                
            } else if (tagName.equals("Binning")) {
                _parseCameraBinning(c, attributes);
                
            } else if (tagName.equals("Gain")) {
                _parseCameraGain(c, attributes);
                
            } else if (tagName.equals("Bias")) {
                _parseCameraBias(c, attributes);
                
            } else if (tagName.equals("Size")) {
                // the camera size is not taken from the protocol
            }
            
        } else if (!m_InWavelength && tagName.equals("Polychroic")) {
            _parsePolychroic(attributes);
        } else if (tagName.equals("Wavelengths")) {
            // A fresh list for each Wavelengths element; the protocol receives it when the element
            // closes, replacing any earlier list.
            m_Wavelengths = new ArrayList<>();
            m_InWavelengths = true;
        } else if (m_InWavelengths) {
            if (tagName.equals("Wavelength"))
            {
                // _parseWavelength creates m_Wavelength, which the child tags below need to exist.
                m_InWavelength = true;
                _parseWavelength(protocol, attributes);
            }
            else if (m_InWavelength)
            {
                if (tagName.equals("Polychroic")){
                    _parseWavelengthPolychroic(attributes);
                    
                } else if (tagName.equals("ExcitationFilter")) {
                    _parseWavelengthExcitationFilter(attributes);
                    
                } else if (tagName.equals("EmissionFilter")) {
                    _parseWavelengthEmissionFilter(attributes);
                    
                } else if (tagName.equals("TargetType")) {
                    _parseWavelengthTargetType(attributes);
                    
                } else if (tagName.equals("Exposure")) {
                    _parseWavelengthExposure(attributes);
                    
                } else if (tagName.equals("HWAFOffset")) {
                    _parseWavelengthHWAFOffset(attributes);
                    
                } else if (tagName.equals("FocusOffset")) {
                    _parseWavelengthFocusOffset(attributes);
                }
            }
        }
        else if (tagName.equals("SoftwareAutoFocus")){
            _parseSoftwareAutoFocus(attributes);
        }
        else if (tagName.equals("LaserAutoFocus")){
            _parseLaserAutoFocus(attributes);
            
        }
        else if (tagName.equals("ImmersionFluidApplyAtStartOfScan")){
            _parseApplyAtStartOfScan(attributes);

        } else if (tagName.equals("ImmersionFluidApplicationIntervals")) {
            _parseImmFluidIntervals(attributes);
            
        } else if (tagName.equals("Combining")) {
            // Recording that a Combining element was seen stops endElement from overwriting the
            // phase image geometry at the protocol end.
            m_HaveCombining = true;
            _parseCombining(attributes);
        }
        else if (tagName.equals("Plate")) {
            // Plate is tested before the m_InSlide and m_InPlate branches, so it is always
            // recognised and is what sets one of those two flags.
            _parsePlate (attributes);
        }
        else if (m_InSlide) {
            if (tagName.equals("SlideThickness")){
                _parseSlideThickness(attributes);
                
            }
            else if (tagName.equals("BottomHeight")){
                // Only the slide form of BottomHeight gets the application configuration, which
                // supplies its default.
                _parseSlideBottomHeight(attributes, app_config);
                
            }
            else if (tagName.equals("SlideInterface")){
                _parseSlideInterface(attributes);
            }
            
            else if (tagName.equals("SampleAreaParameters")){
                _parseSlideSampleAreaParameters(attributes);
                
            } else if (tagName.equals("SampleAreaSpacing")){
                _parseSlideSampleAreaSpacing(attributes);
                
            } else if (tagName.equals("TopLeftSampleAreaCenterOffset")){
                _parseSlideTopLeftSampleAreaCenterOffset(attributes);
                
            } else if (tagName.equals("CoverSlip")) {
                _parseSlideCoverslip(attributes);
            }
        } 
        else if (m_InPlate) {
            if (tagName.equals("PlateHeight")) {
                // The plate branch sits after the slide branch, but the two flags are never both
                // set by _parsePlate, so the same child names cannot be claimed by both.
                _parsePlateHeight(attributes);
                
            } else if (tagName.equals("BottomThickness")) {
                _parsePlateBottomThickness(attributes);
                
            } else if (tagName.equals("BottomInterface")) {
                _parsePlateBottomInterface(attributes);
                
            } else if (tagName.equals("BottomHeight")) {
                _parsePlateBottomHeight(attributes);
                
            } else if (tagName.equals("WellVolume")) {
                _parsePlateWellVolume(attributes);
                
            } else if (tagName.equals("WellParameters")) {
                _parsePlateWellParameters(attributes);
                
            } else if (tagName.equals("TopLeftWellCenterOffset")) {
                _parsePlateTopLeftWellCenterOffset(attributes);
                
            } else if (tagName.equals("WellSpacing")) {
                _parsePlateWellSpacing(attributes);
            }
        }
        else if (tagName.equals("Specimen")) {
            _parseSpecimen(attributes);
        }
        else if (tagName.equals("Deconvolution")) {
            _parseDeconvolution(attributes);
        }
        else if (tagName.equals("PlateHeater")){
            _parsePlateHeater(attributes);
            
        }
        else if (tagName.equals("PlateMap")) {
            // Every tag from here until PlateMap closes is routed by the nested flags below; a
            // PlateMap child with an unknown name is ignored.
            m_InPlateMap = true;
        }
        else if (m_InPlateMap) {
            if (tagName.equals("LiquidHandling")) {
                // The list of operations is created after the LiquidHandling attributes are read,
                // ready for Operation children.
                m_InLiquidHandling = true;
                _parseLiquidHandling(attributes);
                m_Operations = new ArrayList<>();
            }
            else if (m_InLiquidHandling) {
                if (tagName.equals("Operation")) {
                    m_InOperation = true;
                    _parseOperation(attributes);
                    // A new event list is started for each Operation, so events never carry over
                    // from the previous operation.
                    m_LiquidEvents = new ArrayList<>();
                }
                else if (m_InOperation) {
                    if (tagName.equals("LiquidEvent")) {
                        _parseLiquidEvent(attributes);
                    }
                }
            }
            else if (tagName.equals("ZDimensionParameters")) {
                _parseZDimensionParameters(attributes);
            }
            else if (tagName.equals("TimeSchedule")) {
                m_InTimeSchedule = true;
                _parseTimeSchedule(attributes);
                // Waves children can be collected only after this list exists, so a Wave outside a
                // TimeSchedule is ignored.
                m_Waves = new ArrayList<>();
            }
            else if (m_InTimeSchedule) {
                if (tagName.equals("Waves"))
                    m_InWaves = true;
                else if (m_InWaves) {
                    if (tagName.equals("Wave")) {
                        _parseWave(attributes);
                    }
                }
                else if (tagName.equals("Times")) {
                    m_InTimes = true;
                    // A new vector for each Times element, given a TimePoint object type before
                    // any time point is added.
                    m_TimePoints = new SortableVector<>();
                    m_TimePoints.setObjectType(new TimePoint(protocol));
                }
                else if (m_InTimes) {
                    if (tagName.equals("TimePoint")) {
                        m_InTimePoint = true;
                        _parseTimePoint(attributes);
                    }
                    else if (m_InTimePoint) {
                        if (tagName.equals("Events")) {
                            m_InTimePointEvents = true;
                            // A new set for each Events element, so each time point's Event only
                            // holds its own AcqWave entries.
                            m_AcqWaves = new HashSet<>();
                        }
                        else if (m_InTimePointEvents) {
                            if (tagName.equals("AcqWave")) {
                                _parseTimePointAcqWave(attributes);
                            }
                        }
                        else if (tagName.equals("LiquidOperation")) {
                            // LiquidOperation is recognised inside a TimePoint but outside its
                            // Events element, and it is attached to the current time point.
                            _parseTimePointLiquidOperation(attributes);
                        }
                    }
                }
            }
            else if (tagName.equals("SegmentationParameters")) {
                _parseSegmentationParameters(attributes);
            }
            else if (tagName.equals("NamingConvention")) {
                m_InNamingConvention = true;
                _parseNamingConvention(attributes);
                // Row and column naming sets are recreated for each NamingConvention, and they are
                // stored only if non-empty when it closes.
                m_NamingRows = new HashSet<>();
                m_NamingColumns = new HashSet<>();
            }
            else if (m_InNamingConvention) {
                if (tagName.equals("NamingRows")) {
                    _parseNamingRows(attributes);
                }
                else if (tagName.equals("NamingColumns")) {
                    _parseNamingColumns(attributes);
                }
            }
            else if (tagName.equals("ControlWells")) {
                m_InControlWells = true;
                // Both maps are reset here. _parseControlWell looks up a type as soon as a well is
                // read, so ControlWellType entries must come before the ControlWell entries that
                // name them.
                m_ControlWellTypes = new HashMap<>();
                m_ControlWells = new HashMap<>();
            }
            else if (m_InControlWells) {
                if (tagName.equals("ControlWellType")) {
                    _parseControlWellType(attributes);
                }
                else if (tagName.equals("ControlWell")) {
                    _parseControlWell(attributes);
                }
            }
            else if (tagName.equals("AcquisitionMode")) {
                m_InAcquisitionMode = true;
                // A new acquisition mode replaces any earlier one; the Layout, Spacing, Shifting,
                // Direction and field offset children then fill it.
                protocol.getPlateMap().setAcquisitionMode(new PlateMapAcquisitionMode(protocol));
            }
            else if (m_InAcquisitionMode) {
                if (tagName.equals("Layout")) {
                    _parseAcquisitionModeLayout(attributes);
                }
                else if (tagName.equals("Spacing")) {
                    _parseAcquisitionModeSpacing(attributes);
                }
                else if (tagName.equals("Shifting")) {
                    _parseAcquisitionModeShifting(attributes);
                }
                else if (tagName.equals("Direction")) {
                    _parseAcquisitionModeDirection(attributes);
                }
                else if (tagName.equals("FieldOffsets")) {
                    // For FieldOffsets the parsed offsets reach the acquisition mode when the
                    // element closes, together with its offset points, rather than here.
                    m_InFieldOffsets = true;
                    m_IsNewPointList = false;
                    _parseAcquisitionModeFieldOffsets(attributes);
                    m_Offset_points = new HashSet<>();
                    if (m_IsNewPointList)
                    {
	                    protocol.getPlateMap().getAcquisitionMode().setFieldOffsets(m_FieldOffsets);
	                    m_FieldSetupModel = new FieldSetupModel(protocol);
	                    m_FieldSetupModel.clear();
                    }
                }
                else if (tagName.equals("PointList")) {
                    m_InFieldOffsets = true;
                    // The flag is set before the attributes are parsed, and the PointList's
                    // FieldOffsets goes into the acquisition mode at once. The earlier absolute
                    // points are cleared and a fresh FieldSetupModel is made, ready to take this
                    // list's points when it closes.
                    m_IsNewPointList = true;
                    _parseAcquisitionModePointList(attributes);
                    m_Offset_points = new HashSet<>();
                    protocol.getPlateMap().getAcquisitionMode().setFieldOffsets(m_FieldOffsets);
                    m_FieldOffsetsAbsPoints.clear();
                    m_FieldSetupModel = new FieldSetupModel(protocol);
                    m_FieldSetupModel.clear();
                }
                else if (m_InFieldOffsets){
                    if (tagName.equals("offset_point")){
                        _parseAcquisitionModeFieldOffsetsOffsetPoint(attributes);
                        
                    }
                    else if (tagName.equals("Point")){
                        _parseAcquisitionModeFieldOffsetsAbsPoint(attributes);
                    }
                }
            }
            else if (tagName.equals("AcquisitionMap")) {
                // A new acquisition map replaces any earlier one, and its excludes are gathered
                // into a fresh set.
                m_InAcquisitionMap = true;
                m_Excludes = new HashSet<>();
                protocol.getPlateMap().setAcquisitionMap(new AcquisitionMap(protocol));
            }
            else if (m_InAcquisitionMap) {
                if (tagName.equals("Exclude")) {
                    _parseAcquisitionMapExclude(attributes);
                }
            }
        }
        else if (tagName.equals("Output")) {
            // Report children are recognised only between Output's start and end tags.
            m_InOutput = true;
            _parseOutput(attributes);
        }
        else if (m_InOutput) {
            if (tagName.equals("Report")) {
                _parseOutputReport(attributes);
            }
        }
        else if (tagName.equals("StackDestination")) {
            _parseStackDestination(attributes);
        }
        else if (tagName.equals("AddToBatchAnalysisQueue")) {
            _parseAddToBatchAnalysisQueue(attributes);
        }
        else if (tagName.equals("ReviewScanProtocol")) {
            // The flag m_InReviewScanProtocol is set inside _parseReviewScanProtocol; the analysis
            // set is created here so that Analysis children have somewhere to go.
            _parseReviewScanProtocol(attributes);
            m_Analyses = new HashSet<>();
        }
        else if (m_InReviewScanProtocol) {
            if (tagName.equals("Analysis")) {
                _parseReviewScanAnalysis(attributes);
            }
        }
    }

    /**
     * Mirrors startElement: each closing tag commits what its element gathered into the protocol
     * and clears its flag, and the routing depends on the same flags, tested in the same kind of
     * order.
     */
    @Override
    public void endElement (String nsURI, String strippedName, String tagName)
        throws SAXException
    {
        if (tagName.equals("AutoLeadAcquisitionProtocol")) {
            
            // Without a Combining element, the phase image geometry is derived from the live
            // camera and the protocol's lens. The sensor pixel size is multiplied by the protocol
            // binning, so a 6.5 µm pixel at binning 2 gives 13 µm. A missing lens gives a depth
            // of field of 1.
            if (!m_HaveCombining) {
                ICLen len = protocol.getObjectiveLensInfo().getICLen();
                double dof_um = len != null ? len.getDepthOfField_um() : 1.;
                ICCamera cam = ICScanner.getSharedInstance().getCamera();
                protocol.getCombining().getPhaseImage().setImageGeometry(cam.getColumns(), cam.getRows(), 
                        cam.getBitsPerPixel(), 
                        cam.getCCDPixelSizeX_um() * protocol.getCamera().getBinning(), 
                        protocol.getObjectiveLensInfo().getMagnification(), dof_um);
            }

            // Each exclude is copied into an ExcludeMutable, and a fields list that starts with
            // the -1 marker is replaced by every field index. For example, with number_of_fields
            // "4" an exclude read as [-1] becomes [0, 1, 2, 3]. The count is a string read through
            // Integer.parseInt, so a non-numeric count raises NumberFormatException here.
            HashSet<Exclude> expanded_excludes = null;
            if (protocol.getPlateMap().getAcquisitionMap().getExcludes() != null)
            {
            	String field_count = protocol.getPlateMap().getAcquisitionMode().getFieldOffsets().getNumber_of_fields();
            	expanded_excludes = new HashSet<>();
            	for (Exclude ex : protocol.getPlateMap().getAcquisitionMap().getExcludes())
            	{
            		ExcludeMutable e = new ExcludeMutable(ex, protocol);
            		List l = null;
            		if (((l = e.getFields()) != null) && (l.size() > 0))
            		{
            			// -1 marks a well whose fields are all excluded
            			if (((Integer) l.get(0)) == -1)
            			{
            				e.getFields().clear();
            				int f_count = Integer.parseInt(field_count);
            				for (int f = 0; f < f_count; ++f)
            					l.add(f);
            			}
            		}
            		expanded_excludes.add(e);
            	}
                // The expanded set replaces the map's excludes, including those that needed no
                // change.
                protocol.getPlateMap().getAcquisitionMap().setExcludes(expanded_excludes);
            }
            
            if(_IsEndAtProtocolEnd()){
                // Throwing from inside the parse stops the SAX parser, so nothing after the
                // protocol's end element is read; the caller receives this exception instead of a
                // normal return.
                throw new EndOfProtocolException();
            }
        }
        
        else if (tagName.equals("UserComment")) {        
            // The whole buffered text becomes the comment, including any whitespace the parser
            // reported.
            protocol.setUserComment(m_UserComment.toString());
            m_InUserComment = false;
        }
        
        else if (tagName.equals("Camera")) {
            m_InCamera = false;
        
        }
        else if (m_InCamera && tagName.equals("Description")) {
            // Description is treated as the camera's own only while m_InCamera is set, so a
            // Description elsewhere takes no part here.
            protocol.getCamera().setDescription(m_CameraDescription.toString());
            m_InCameraDescription = false;
        }
        else if (tagName.equals("Wavelengths")) {
            // Each Wavelength has already been appended when it closed, so the protocol receives
            // the complete list here.
            protocol.setWavelengths(m_Wavelengths);
            m_InWavelengths = false;
        }
        else if (m_InWavelengths && tagName.equals("Wavelength")) {
            // Manually add wavelength to the list of protocol wavelengths
            m_Wavelengths.add(m_Wavelength);
            
            m_Wavelength = null;
            m_InWavelength = false;
        }
        else if (tagName.equals("Plate")) {
            // The device is stored only when Plate closes, after all slide or plate children have
            // filled it; clearing the flags stops later tags from being taken as holder
            // properties.
            protocol.setDevice(m_Device);
            m_InSlide = false;
            m_InPlate = false;
            m_Slide = null;
            m_Plate = null;
        }
        else if (tagName.equals("PlateMap")) {
            m_InPlateMap = false;
        }
        else if (m_InPlateMap) {
            if (tagName.equals("LiquidHandling")) {
                // sort operations by id before setting
                protocol.getPlateMap().getLiquidHandling().setOperations(ImageStackXMLUtils._sortOperationsById(m_Operations.toArray(new Operation[0])));
                m_InLiquidHandling = false;
            }
            else if (m_InLiquidHandling) {
                if (tagName.equals("Operation")) {
                    // The operation is appended at its own end tag, by which time its events have
                    // been attached.
                    if (m_Operations != null)
                         m_Operations.add(m_Operation);
                    m_InOperation = false;
                }
                else if (m_InOperation)
                    if (tagName.equals("LiquidEvent")) {
                        // The event list is sorted and stored again at every LiquidEvent end tag,
                        // so after the last event the operation holds all its events ordered by
                        // id. An Operation with no events keeps whatever it had.
                        if (m_LiquidEvents != null && !m_LiquidEvents.isEmpty())
                            // sort events by id before setting
                            m_Operation.setProtocolLiquidHandlingEvents(ImageStackXMLUtils._sortEventsById(m_LiquidEvents.toArray(new ProtocolLiquidHandlingEvent[0])));
                }
            }
            else if (tagName.equals("TimeSchedule")) {
                m_InTimeSchedule = false;
            }
            else if (m_InTimeSchedule) {
                if (tagName.equals("Waves")) {
                    // An empty Waves element leaves the time schedule's existing waves unchanged.
                    if (m_Waves != null && !m_Waves.isEmpty())
                        protocol.getPlateMap().getTimeSchedule().setWaves(m_Waves.toArray(new Wave[0]));
                    m_InWaves = false;
                }
                else if (tagName.equals("Times")) {
                    m_InTimes = false;
                    // Sorting happens before storing, so the schedule receives the time points in
                    // sorted order whatever order the file used.
                    m_TimePoints.sort(0);
                    protocol.getPlateMap().getTimeSchedule().getTimes().setTimes(m_TimePoints);
                }
                else if (m_InTimes) {
                    if (tagName.equals("TimePoint")) {
                        m_InTimePoint = false;
                        // The time point is added only at its end tag, after its Events and
                        // LiquidOperation have been attached.
                        m_TimePoints.add(m_TimePoint);
                    }
                    else if (m_InTimePoint) {
                        if (tagName.equals("Events")) {
                            m_InTimePointEvents = false;
                            // The Event takes the AcqWave entries in the iteration order of the
                            // set, not in file order.
                            Event e = new Event(protocol);
                            e.setAcqWaves(m_AcqWaves.toArray(new AcqWave[0]));
                            m_TimePoint.setEvents(e);
                        }
                    }
                }
            }
            else if (tagName.equals("NamingConvention")) {
                m_InNamingConvention = false;
                // Empty row or column sets leave the convention's existing naming unchanged.
                if (m_NamingRows != null && !m_NamingRows.isEmpty())
                    protocol.getPlateMap().getNamingConvention().setNamingRows(m_NamingRows);
                if (m_NamingColumns != null && !m_NamingColumns.isEmpty())
                    protocol.getPlateMap().getNamingConvention().setNamingColumns(m_NamingColumns);
            }
            else if (tagName.equals("ControlWells")) {
                m_InControlWells = false;
                // Only the well-to-type map goes into the ControlMap; the type map serves only to
                // resolve types while wells are read.
                ControlMap cm = new ControlMap(protocol);
                cm.setControlMap(m_ControlWells);
                protocol.getPlateMap().setControlMap(cm);
            }
            else if (tagName.equals("AcquisitionMode")) {
                m_InAcquisitionMode = false;
            }
            else if (m_InAcquisitionMode) {
                if (tagName.equals("FieldOffsets")) {
                    m_InFieldOffsets = false;
                    if (m_FieldOffsets != null) {
                        // The offset points are attached before the offsets are stored, so the
                        // acquisition mode gets offsets complete with their points.
                        m_FieldOffsets.setOffset_point(m_Offset_points);
                        protocol.getPlateMap().getAcquisitionMode().setFieldOffsets(m_FieldOffsets);
                    }
                    // Excludes gathered under AcquisitionMap reach the map here and when the
                    // AcquisitionMap element closes. Here they are applied only if a FieldOffsets
                    // element closes after the AcquisitionMap start tag, which also replaces the
                    // map. An empty set leaves the map's current excludes in place.
                    if (m_Excludes != null && !m_Excludes.isEmpty()) {
                         protocol.getPlateMap().getAcquisitionMap().setExcludes(m_Excludes);
                    }
                }
                else if (tagName.equals("PointList")) {
                    // Points go to the FieldSetupModel only if at least one Point child was read.
                    if (m_FieldOffsetsAbsPoints.size() > 0)
                        m_FieldSetupModel.addPointListFields(m_FieldOffsetsAbsPoints);
                    m_InFieldOffsets = false;
                }
            }
            else if ((tagName.equals("AcquisitionMap"))) {
                m_InAcquisitionMap = false;
                // An empty exclude set leaves the map that was created at the AcquisitionMap start
                // tag without excludes from this document.
                if (m_Excludes != null && !m_Excludes.isEmpty())
                    protocol.getPlateMap().getAcquisitionMap().setExcludes(m_Excludes);
            }
            
        }
        else if (tagName.equals("Output")) {
            m_InOutput = false;
        }        
        else if (tagName.equals("ReviewScanProtocol")) {
            m_InReviewScanProtocol = false;
            // The analyses gathered from Analysis children replace the review scan protocol's
            // analyses.
            protocol.getReviewScanProtocol().setAnalyses(m_Analyses);
        }
    }
    
    /**
     * A SAX parser may deliver one element's text in several calls, so the text is appended rather
     * than assigned; text outside those two elements is dropped.
     */
    @Override
    public void characters (char[] chars, int startIndex, int length) throws SAXException
    {
        if (m_InUserComment)
            m_UserComment.append(new String(chars, startIndex, length));
        else if (m_InCameraDescription)
            m_CameraDescription.append(new String(chars, startIndex, length));
    }

	/**
	 * Reads one Analysis element's Parameters string and adds it to m_Analyses. A string
	 * containing ClassName=Threshold has every occurrence renamed, for example
	 * ClassName=Threshold;Level=5 becomes ClassName=ImageThresholding;Level=5, and a status
	 * message is posted for each renamed analysis.
	 */
	private void _parseReviewScanAnalysis(Attributes attributes) {
		String analysis;
		analysis = XmlParserUtil.getValue("Parameters", attributes, "");
		if( analysis != null && analysis.contains("ClassName=Threshold") ) {
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
					"Review Scan Upgraded",
					"The review scan class 'Threshold' has been automatically upgraded to 'ImageThresholding'.");
			analysis = analysis.replace("ClassName=Threshold", "ClassName=ImageThresholding");
		}
		// Identical strings collapse into one entry, since m_Analyses is a set.
		m_Analyses.add(analysis);
	}
    
    /**
     * Sets the review scan flags on the protocol's existing ReviewScanProtocol. When
     * usePreviewAnalysis is absent it defaults to useScanAnalysis or (use and useAnalysis); for
     * example useScanAnalysis false, use true and useAnalysis true give true. The local String
     * named protocol declared below hides the field, so rsp must be fetched first.
     */
    private void _parseReviewScanProtocol(Attributes attributes) {
        m_InReviewScanProtocol = true;
        ReviewScanProtocol rsp = protocol.getReviewScanProtocol();

        Boolean useScan = XmlParserUtil.getValue("useScanAnalysis", attributes, new Boolean(false));
        Boolean use = XmlParserUtil.getValue("use", attributes, new Boolean(false));
        Boolean useAnalysis = XmlParserUtil.getValue("useAnalysis", attributes, new Boolean(false));
        
        Boolean usePreviewAnalysis = XmlParserUtil.getValue("usePreviewAnalysis", attributes,
        		(useScan | (use & useAnalysis)));
        
        // From here to the end of the method, protocol means this string, the name of the next
        // protocol file, not the AcquisitionProtocol field.
        String protocol = XmlParserUtil.getValue("reviewScanProtocol", attributes, new String(""));
        String analyses = XmlParserUtil.getValue("activeAnalyses", attributes, new String(""));
        // Only a leading Threshold. prefix is renamed, and only once: Threshold.Cells becomes
        // ImageThresholding.Cells, while a later Threshold. in the string stays as it is.
        if (analyses != null && analyses.startsWith("Threshold.")) {
            analyses = analyses.replaceFirst("Threshold\\.", "ImageThresholding.");
        }
        
        rsp.setUsePreviewAnalysis(usePreviewAnalysis);
        rsp.setUseScanAnalysis(useScan);
        rsp.setUseReviewScanProtocol(use);
        rsp.setUseReviewScanAnalysis(useAnalysis);
        // The active analyses arrive as one string and are split into a vector by BoxerUtil.
        rsp.setActiveAnalyses(BoxerUtil.unstringifyStringVector(analyses));
        rsp.setNextProtocolFile(protocol);
    }
    /**
     * The queue entry is enabled only when a non-empty analysis protocol name is given; otherwise
     * the protocol's queue settings are not touched.
     */
    private void _parseAddToBatchAnalysisQueue(Attributes attributes) {

        String analysis_protocol_name = XmlParserUtil.getValue("analysis_protocol_name", attributes, "");
        if(analysis_protocol_name.length() > 0){
            AddTopBatchAnalysisQueue addToBatchAnalysisQueue = protocol.getAddToBatchAnalysisQueue();
            addToBatchAnalysisQueue.setAnalysis_protocol_name(analysis_protocol_name);
            addToBatchAnalysisQueue.setAddToBatchAnalysisQueueCheckBox(true);
            protocol.setAddToBatchAnalysisQueue(addToBatchAnalysisQueue);
        }
    }
    /**
     * Missing attributes default to system_default for the base path, date_time for the current
     * path and an empty image folder; a new StackDestination replaces any earlier one.
     */
    private void _parseStackDestination(Attributes attributes) {
        String str = XmlParserUtil.getValue("base_path", attributes, new String("system_default"));
        String cp = XmlParserUtil.getValue("current_path", attributes, new String("date_time"));
        String fp = XmlParserUtil.getValue("image_folder", attributes, new String(""));
        StackDestination stackDestination = new StackDestination(protocol);
        stackDestination.setBase_path(str);
        stackDestination.setCurrent_path(cp);
        stackDestination.setImage_folder(fp);
        protocol.setStackDestination(stackDestination);
    }
    
    /**
     * Adds one selected report to the output. The type chooses the folder: system uses the system
     * report directory, and any other type, including the default custom, uses the custom
     * directory. A name Summary becomes Summary.xatt in that folder. A report with no name is
     * skipped.
     */
    private void _parseOutputReport(Attributes attributes) {
        String name = XmlParserUtil.getValue("name", attributes, "");
        String type = XmlParserUtil.getValue("type", attributes, "custom");
        if (!name.isEmpty()) {
            Path reportPath;
            if (type.equals("system")) {
                reportPath = Paths.get(ReportPathWrapper.getSystemReportDir());
            } else {
                reportPath = Paths.get(ReportPathWrapper.getCustomReportDir());
            }
            ReportPathWrapper selectedReport = new ReportPathWrapper(reportPath.resolve(name + ".xatt"), type);
            selectedReport.setSelected(true);
            protocol.getOutput().getReports().add(selectedReport);
        }
    }

    /**
     * Fills the protocol's existing Output, defaulting to TIFF with both save options off.
     */
    private void _parseOutput(Attributes attributes) {
        String f = XmlParserUtil.getValue("image_format", attributes, "TIFF");
        Boolean sd = XmlParserUtil.getValue("save_3d_image_in_dv", attributes, new Boolean(false));
        Boolean sc = XmlParserUtil.getValue("save_as_cellprofiler", attributes, new Boolean(false));
        
        Output m = protocol.getOutput();
        m.setImage_format(f);
        m.setSave3DImageAsDV(sd);
        m.setSaveAsCellProfiler(sc);
    }
    
    /**
     * Row and column default to 1. Each comma-separated item of fields goes through
     * Integer.parseInt as it stands, so "1,3" gives [1, 3], and a space or non-numeric item raises
     * NumberFormatException. An empty or absent list stores the single marker -1, which endElement
     * expands into every field at the protocol end.
     */
    private void _parseAcquisitionMapExclude(Attributes attributes) {
        Integer row = XmlParserUtil.getValue("row", attributes, new Integer(1));
        Integer col = XmlParserUtil.getValue("col", attributes, new Integer(1));
        String fields = XmlParserUtil.getValue("fields", attributes, "");
        
        ExcludeMutable e = new ExcludeMutable(protocol);
        e.setCol(col);
        e.setRow(row);

        ArrayList<Integer> fl = new ArrayList<>();
        if ((fields != null) && !fields.equals(""))
        {
        	String[] lst = fields.split(",");
        	for (String f : lst)
        		fl.add(Integer.parseInt(f));
        }
        else
        {
        	//exclude all fields from this well
        	fl.add(-1);
        }
        
        e.setFields(fl);
        m_Excludes.add(e);
    }
    
    /**
     * A Direction without a value defaults to Horizontal Snake and replaces any earlier direction.
     */
    private void _parseAcquisitionModeDirection (Attributes attributes) {
        String value = XmlParserUtil.getValue("value", attributes, new String("Horizontal Snake"));
        Direction direction = new Direction(protocol);
        direction.setValue(value);
        protocol.getPlateMap().getAcquisitionMode().setDirection(direction);
    }
    
    /**
     * Builds one relative offset point, with x, y and index each defaulting to 0, and adds it to
     * the set that FieldOffsets receives when it closes.
     */
    private void _parseAcquisitionModeFieldOffsetsOffsetPoint (Attributes attributes) {
        Double x = XmlParserUtil.getValue("x", attributes, new Double(0.));
        Double y = XmlParserUtil.getValue("y", attributes, new Double(0.));
        int index = XmlParserUtil.getValue("index", attributes, new Integer(0)).intValue();
        
        OffsetPoint p = new OffsetPoint(protocol);
        p.setX(x);
        p.setY(y);
        p.setIndex(index);
        m_Offset_points.add(p);
    }
    /**
     * z_initial is checked by attribute index so that an absent value is stored as null, unlike x
     * and y, which default to 0.
     */
    private void _parseAcquisitionModeFieldOffsetsAbsPoint (Attributes attributes) {
        Double x = XmlParserUtil.getValue("x", attributes, new Double(0.));
        Double y = XmlParserUtil.getValue("y", attributes, new Double(0.));
        Double zStart = null;
        int ndx = attributes.getIndex("z_initial");
        if (ndx > -1)
        	zStart = XmlParserUtil.getValue("z_initial", attributes, new Double(0.));
        
        // Each point becomes a three-element array {x, y, zStart}; a point at 1.5, 2.0 with no
        // z_initial is stored as {1.5, 2.0, null}.
        m_FieldOffsetsAbsPoints.add(new Double[]{x, y, zStart});
    }

    /**
     * Builds a new FieldOffsets from the attributes, keeping most values as strings. A non-empty
     * incell_mode overrides mode, so mode="formation" with incell_mode="random" stores random. The
     * number of fields defaults to "1", and this string is what endElement later parses to expand
     * the excludes.
     */
    private void _parseAcquisitionModeFieldOffsets (Attributes attributes) {
        String number_of_fields = XmlParserUtil.getValue("number_of_fields", attributes, new String("1"));
        String mode = XmlParserUtil.getValue("mode", attributes, new String("formation"));
        String incell_mode = XmlParserUtil.getValue("incell_mode", attributes, new String(""));
        String custom_loc_x = XmlParserUtil.getValue("custom_loc_x", attributes, new String("0."));
        String custom_loc_y = XmlParserUtil.getValue("custom_loc_y", attributes, new String("0."));
        String weight = XmlParserUtil.getValue("weight", attributes, new String("user_defined"));
        String margin = XmlParserUtil.getValue("margin", attributes, new String("0."));
        Boolean optimize = XmlParserUtil.getValue("optimize", attributes, new Boolean(true));
        Boolean flex_num_fields = XmlParserUtil.getValue("flex_num_fields", attributes, new Boolean(false));
        String pattern = XmlParserUtil.getValue("pattern", attributes, ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_RASTER.text());
        Boolean field_selection = XmlParserUtil.getValue("field_selection", attributes, new Boolean(false));
        if ((incell_mode != null) && !incell_mode.isEmpty())
        	mode = incell_mode;
        
        m_FieldOffsets = new FieldOffsets(protocol);
        m_FieldOffsets.setCustom_loc_x(custom_loc_x);
        m_FieldOffsets.setCustom_loc_y(custom_loc_y);
        m_FieldOffsets.setMargin(margin);
        m_FieldOffsets.setOptimize(optimize);
        m_FieldOffsets.setMode(mode);
        m_FieldOffsets.setNumber_of_fields(number_of_fields);
        m_FieldOffsets.setWeight(weight);
        m_FieldOffsets.setFlex_num_fields(flex_num_fields);
        m_FieldOffsets.setPattern(pattern);
        m_FieldOffsets.setAllowFieldSelection(field_selection);
    }
    /**
     * A point list reads only the field count, mode, pattern and snap; the location, margin and
     * weight are fixed at 0.0, and flexible field count and field selection are turned off. A
     * non-empty incell_mode overrides mode here as well.
     */
    private void _parseAcquisitionModePointList (Attributes attributes) {
        String number_of_fields = XmlParserUtil.getValue("number_of_fields", attributes, new String("1"));
        String mode = XmlParserUtil.getValue("mode", attributes, new String("formation"));
        String incell_mode = XmlParserUtil.getValue("incell_mode", attributes, new String(""));
        String pattern = XmlParserUtil.getValue("pattern", attributes, ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_RASTER.text());
        Boolean snap = XmlParserUtil.getValue("snap", attributes, new Boolean(false));
        if ((incell_mode != null) && !incell_mode.isEmpty())
        	mode = incell_mode;
        
        m_FieldOffsets = new FieldOffsets(protocol);
        m_FieldOffsets.setCustom_loc_x("0.0");
        m_FieldOffsets.setCustom_loc_y("0.0");
        m_FieldOffsets.setMargin("0.0");
        m_FieldOffsets.setMode(mode);
        m_FieldOffsets.setNumber_of_fields(number_of_fields);
        m_FieldOffsets.setWeight("0.0");
        m_FieldOffsets.setFlex_num_fields(false);
        m_FieldOffsets.setPattern(pattern);
        m_FieldOffsets.setAllowFieldSelection(false);
        m_FieldOffsets.setPointListSnap(snap);
    }
    /**
     * Missing shifts default to 0, and a new Shifting replaces any earlier one.
     */
    private void _parseAcquisitionModeShifting (Attributes attributes) {
        float shift_x = XmlParserUtil.getValue("shift_x", attributes, new Float(0)).floatValue();
        float shift_y = XmlParserUtil.getValue("shift_y", attributes, new Float(0)).floatValue();
        
        Shifting s = new Shifting(protocol);
        s.setShift_x(shift_x);
        s.setShift_y(shift_y);
        protocol.getPlateMap().getAcquisitionMode().setShifting(s);
    }
    
    /**
     * Without spacing_percentage the value stored is -Double.MAX_VALUE; the x and y spacing
     * default to 0.
     */
    private void _parseAcquisitionModeSpacing (Attributes attributes) {
        Double spacing_percentage = XmlParserUtil.getValue("spacing_percentage", attributes, new Double(-Double.MAX_VALUE));
        Double spacing_x = XmlParserUtil.getValue("spacing_x", attributes, new Double(0));
        Double spacing_y = XmlParserUtil.getValue("spacing_y", attributes, new Double(0));
        
        Spacing s = new Spacing(protocol);
        s.setSpacing_percentage(spacing_percentage);
        s.setSpacing_x(spacing_x);
        s.setSpacing_y(spacing_y);
        protocol.getPlateMap().getAcquisitionMode().setSpacing(s);
    }
    
    /**
     * Rows or columns that are absent or not positive are not set, so the new Layout keeps its own
     * defaults for them.
     */
    private void _parseAcquisitionModeLayout (Attributes attributes) {
        int rows = XmlParserUtil.getValue("rows", attributes, new Integer(-1)).intValue();
        int columns = XmlParserUtil.getValue("columns", attributes, new Integer(-1)).intValue();
        
        Layout l = new Layout(protocol);
        if(rows > 0)
            l.setRows(rows);
        if(columns > 0)
            l.setColumns(columns);
       
        protocol.getPlateMap().getAcquisitionMode().setLayout(l);
    }
    
    /**
     * A type without a name is skipped. The rescan value is lowercased before
     * ControlWellFunction.fromString, so Always and always read the same. The type gets no colour
     * here, and a later type with the same name replaces the earlier one.
     */
    private void _parseControlWellType (Attributes attributes) {
    	String name = XmlParserUtil.getValue("name", attributes, "");
    	if ((name == null) || name.isEmpty())
    		return;
    	
    	String rescan = XmlParserUtil.getValue("rescan", attributes, "always");
    	ControlWellType cwt = new ControlWellType(name, ControlWellFunction.fromString(rescan.toLowerCase()),
    			null);
    	
    	m_ControlWellTypes.put(name, cwt);
    }
    
    /**
     * A well without an id is skipped. A type name not found among the types read so far,
     * including an empty one, gives a new Positive type with rescan always and the standard green
     * foreground colour; each such fallback is its own object.
     */
    private void _parseControlWell (Attributes attributes) {
    	String id = XmlParserUtil.getValue("wellId", attributes, "");
    	if ((id == null) || (id.isEmpty()))
    		return;
    	
    	String type = XmlParserUtil.getValue("type", attributes, "");
    	ControlWellType cwt = m_ControlWellTypes.get(type);
    	if (cwt == null)
    		cwt = new ControlWellType("Positive", ControlWellFunction.fromString("always"),
    				IUIResources.getStandardColor(IUIResources.StandardColor.GREEN_FOREGROUND));
    	// A repeated well id replaces the earlier entry, so the last ControlWell for a well wins.
    	m_ControlWells.put(id, cwt);
    }
    
    /**
     * All four naming attributes default to empty strings; the new naming is added to the column
     * set that endElement stores.
     */
    private void _parseNamingColumns (Attributes attributes) {
        String type = XmlParserUtil.getValue("type", attributes, "");
        String prefix = XmlParserUtil.getValue("prefix", attributes, "");
        String begin = XmlParserUtil.getValue("begin", attributes, "");
        String format = XmlParserUtil.getValue("format", attributes, "");
        
        RowColNaming r = new RowColNaming(protocol);
        r.setBegin(begin);
        r.setFormat(format);
        r.setPrefix(prefix);
        r.setType(type);
        
        m_NamingColumns.add(r);
    }
    /**
     * As for the columns, but the naming goes to the row set.
     */
    private void _parseNamingRows (Attributes attributes) {
        String type = XmlParserUtil.getValue("type", attributes, "");
        String prefix = XmlParserUtil.getValue("prefix", attributes, "");
        String begin = XmlParserUtil.getValue("begin", attributes, "");
        String format = XmlParserUtil.getValue("format", attributes, "");
        
        RowColNaming r = new RowColNaming(protocol);
        r.setBegin(begin);
        r.setFormat(format);
        r.setPrefix(prefix);
        r.setType(type);
        
        m_NamingRows.add(r);
    }
    /**
     * Sets the rows, columns and type directly on the plate map's existing naming convention, with
     * rows and columns defaulting to 1.
     */
    private void _parseNamingConvention (Attributes attributes) {
        NamingConvention convention = protocol.getPlateMap().getNamingConvention(); 
        
        int rows = XmlParserUtil.getValue("rows", attributes, new Integer(1)).intValue();
        int columns = XmlParserUtil.getValue("columns", attributes, new Integer(1)).intValue();
        String type = XmlParserUtil.getValue("type", attributes, "");
        convention.setRows(rows);
        convention.setColumns(columns);
        convention.setType(type);
    }
    
    /**
     * Chooses between the current area attributes and the cc_* pair. If cc_max_area_microns2 is
     * above 0, the cc pair supplies the minimum and maximum areas. For example cc 50 and 5000 give
     * min 50, max 5000 and the old-areas flag false. Without it, nucleus 100 with max 1000000 is
     * also flagged false, and any other pair is flagged true.
     */
    private void _parseSegmentationParameters (Attributes attributes) {
        SegmentationParameters segmentation = protocol.getPlateMap().getSegmentationParameters();
        int number_of_cells = XmlParserUtil.getValue("number_of_cells", attributes,  new Integer(10000)).intValue();
        int cellSize = XmlParserUtil.getValue("nucleus_area_microns2", attributes,  new Integer(0)).intValue();
        int maxCellSize = XmlParserUtil.getValue("max_area_microns2", attributes,  new Integer(0)).intValue();
        int ccMinCellArea = XmlParserUtil.getValue("cc_min_area_microns2", attributes,  new Integer(0)).intValue();
        int ccMaxCellArea = XmlParserUtil.getValue("cc_max_area_microns2", attributes,  new Integer(0)).intValue();
        boolean need_legacy_areas = (ccMaxCellArea > 0);
        boolean legacy_defaults = (!need_legacy_areas && (cellSize == 100) && (maxCellSize == 1000000));
        segmentation.setOldCellCountCellAreas(!need_legacy_areas && !legacy_defaults);
        if (need_legacy_areas) {
	        cellSize = ccMinCellArea;
	        maxCellSize = ccMaxCellArea;
        }
        // A maximum of 0, meaning absent or zero, becomes 1000000, so nucleus 80 with no maximum
        // gives the range 80 to 1000000.
        if (maxCellSize == 0)
        	maxCellSize = 1000000;
        double sensitivity = XmlParserUtil.getValue("sensitivity", attributes,  new Double(3)).doubleValue();
        String segmentation_method = XmlParserUtil.getValue("segmentation_method", attributes,  "Enhanced");
        Boolean force_cell_count = XmlParserUtil.getValue("force_cell_count", attributes, true);
        String wavelength = XmlParserUtil.getValue("filterset", attributes, "");
        int wave_index = XmlParserUtil.getValue("wave_index", attributes, 0);

        segmentation.setNumber_of_cells(number_of_cells);
        segmentation.setMinCellArea_um2(cellSize);
        segmentation.setMaxCellArea_um2(maxCellSize);
        // The sensitivity is read as a double and truncated, so 3.7 is stored as 3.
        segmentation.setSensitivity((int) sensitivity);
        segmentation.setForce_cell_count(force_cell_count);
        segmentation.setSegmentation_method(segmentation_method);
        segmentation.setFilterset(wavelength);
        segmentation.setWave_index(wave_index);
    }
    /**
     * The starting position is always set to 0.0, whatever the attributes say. When start_index is
     * absent it defaults to -(number_of_slices / 2) in integer division: 5 slices give -2, and 4
     * slices also give -2.
     */
    private void _parseZDimensionParameters (Attributes attributes) {
        ZDimensionParameters zstack = protocol.getPlateMap().getZdimensionsParameters();
        Boolean linked = XmlParserUtil.getValue("linked", attributes, new Boolean(true));
        int number_of_slices = XmlParserUtil.getValue("number_of_slices", attributes, new Integer(1)).intValue();
        double step_um = XmlParserUtil.getValue("step", attributes, new Double(0)).doubleValue();
        double starting_position = 0.0; //defaulting this field to 0.0
        int start_index = XmlParserUtil.getValue("start_index", attributes, new Integer(-(number_of_slices/2))).intValue();
        
        zstack.setLinked(linked);
        zstack.setNumber_of_slices(number_of_slices);
        zstack.setStep_um(step_um);
        zstack.setStarting_position(starting_position);
        zstack.setStart_index(start_index);
    }
    /**
     * The liquid operation goes straight onto the time point that is currently open, replacing any
     * earlier one on it.
     */
    private void _parseTimePointLiquidOperation (Attributes attributes) {
        LiquidOperation liquid = new LiquidOperation(protocol);
        String name = XmlParserUtil.getValue("name", attributes,  "");
        liquid.setName(name);
        m_TimePoint.setLiquidOperation(liquid);
    }
    /**
     * Only the wave id is kept; ids default to 0.
     */
    private void _parseTimePointAcqWave (Attributes attributes) {
        int id = XmlParserUtil.getValue("id", attributes,  new Integer(0)).intValue();
        AcqWave wave = new AcqWave(protocol, id);
        m_AcqWaves.add(wave);
    }
    /**
     * Creates the time point that endElement adds when TimePoint closes. selected defaults to
     * "true" and goes through Boolean.parseBoolean, so any value other than true, in any case,
     * deselects the point; an empty value leaves the point's own default.
     */
    private void _parseTimePoint (Attributes attributes) {
        m_TimePoint = new TimePoint(protocol);
        int index = XmlParserUtil.getValue("index", attributes,  new Integer(0)).intValue();
        m_TimePoint.setIndex(index);
        long ms = XmlParserUtil.getValue("ms", attributes,  new Long(0)).longValue();
        m_TimePoint.setPlannedAcqTime_ms(ms);
    	String selected = XmlParserUtil.getValue("selected", attributes, "true");
    	if ((selected != null) && (selected.length() > 0))
    		m_TimePoint.setSelected(Boolean.parseBoolean(selected));
    }
    /**
     * Waves are stored with their id and filter names in file order; the schedule receives them
     * when Waves closes.
     */
    private void _parseWave (Attributes attributes) {
        String emission_filter = XmlParserUtil.getValue("emission_filter", attributes,  "");
        String excitation_filter = XmlParserUtil.getValue("excitation_filter", attributes,  "");
        int id = XmlParserUtil.getValue("id", attributes,  new Integer(0)).intValue();
        Wave w = new Wave(protocol, id, excitation_filter, emission_filter);
        m_Waves.add(w);
    }
    /**
     * Fills the plate map's existing time schedule. A non-empty incell_mode overrides mode, and
     * the boolean flags are strings read with Boolean.parseBoolean, so only true, in any case,
     * turns them on. Bursts default to 10.0 seconds and 100 images.
     */
    private void _parseTimeSchedule (Attributes attributes) {
        String mode_name = XmlParserUtil.getValue("mode", attributes,  "Spit and stare");
        String incell_mode = XmlParserUtil.getValue("incell_mode", attributes,  "");
        String timeUnit = XmlParserUtil.getValue("time_unit", attributes,  "sec");
        String enabled = XmlParserUtil.getValue("enabled", attributes,  "false");
        String displayHms = XmlParserUtil.getValue("displayHms", attributes,  "false");
        String incubate_between_time_points = XmlParserUtil.getValue("incubate_between_time_points", attributes,  "false");
        double burst_duration = XmlParserUtil.getValue("burst_duration", attributes,  new Double(10.0)).doubleValue();
        int burst_count = XmlParserUtil.getValue("burst_count", attributes,  new Integer(100)).intValue();
        if ((incell_mode != null) && !incell_mode.isEmpty())
        	mode_name = incell_mode;

        TimeSchedule t = protocol.getPlateMap().getTimeSchedule();
        t.setEnabled(Boolean.parseBoolean(enabled));
        t.setDisplayHms(Boolean.parseBoolean(displayHms));
        t.setModeName(mode_name);
        t.setTime_unit(timeUnit);
        t.setIncubate_between_time_points(Boolean.parseBoolean(incubate_between_time_points));
        t.setBurstDuration_sec(burst_duration);
        t.setBurstImageCount(burst_count);
    } 
    /**
     * The thickness is stored in microns: with unit mm a value of 0.01 becomes 10, and any other
     * unit, or none, is taken as microns. on_slide defaults to false.
     */
    private void _parseSpecimen (Attributes attributes) {
        String on_slide = XmlParserUtil.getValue("on_slide", attributes,  "");
        Double expected_thickness = XmlParserUtil.getValue("expected_thickness", attributes,  new Double(10));
        String unit = XmlParserUtil.getValue("unit", attributes, "");
        if(unit.equalsIgnoreCase("mm")) {
            // convert to microns for protocol
            expected_thickness = expected_thickness*1000d;
        }

        Specimen s = protocol.getSpecimen();
        s.setOn_slide(Boolean.parseBoolean(on_slide));
        s.setExpected_thickness_um(expected_thickness);
    }
    /**
     * Writes into the protocol's existing Deconvolution. The noise filter defaults to the first
     * name of ProtocolConfigConstants.NoiseFiltering.
     */
    private void _parseDeconvolution (Attributes attributes) {
        String method = XmlParserUtil.getValue("method", attributes,  ProtocolConfigConstants.DeconvolutionMethods.RATIO.value());
        int number_cycles = XmlParserUtil.getValue("number_cycles", attributes,  new Integer(5)).intValue();
        boolean normalize_intensity = XmlParserUtil.getValue("normalize_intensity", attributes,  new Boolean(true)).booleanValue();
        double camera_intensity_offset = XmlParserUtil.getValue("camera_intensity_offset", attributes,  new Double(100.0)).doubleValue();
        boolean correct_bleaching = XmlParserUtil.getValue("correct_bleaching", attributes,  new Boolean(false)).booleanValue();
        boolean replaceZlines = XmlParserUtil.getValue("replace_zlines", attributes,  new Boolean(false)).booleanValue();
        boolean smoothZlines = XmlParserUtil.getValue("smooth_zlines", attributes,  new Boolean(false)).booleanValue();

        String filter = XmlParserUtil.getValue("noise_filtering", attributes,  ProtocolConfigConstants.NoiseFiltering.nameList()[0]);
        
        // if the method isn't Ratio or Efficient Ratio then make it Ratio 
        Deconvolution d = protocol.getDeconvolution(); 
        if (!method.equals(ProtocolConfigConstants.DeconvolutionMethods.RATIO.value()) && !method.equals(ProtocolConfigConstants.DeconvolutionMethods.ERATIO.value())){
            method = ProtocolConfigConstants.DeconvolutionMethods.RATIO.value();
        }
        d.setMethod(method);
        d.setNumber_cycles(number_cycles);
        d.setNormalize_intensity(normalize_intensity);
        d.setCamera_intensity_offset(camera_intensity_offset);
        d.setNoise_filtering(filter);
        d.setReplace_zlines(replaceZlines);
        d.setSmooth_zlines(smoothZlines);
        d.setCorrect_bleaching(correct_bleaching);
    }

    /**
     * The temperature is stored in Celsius: a unit containing F or f is converted, so 98.6 becomes
     * 37.0. Without a temperature the default -1.0 is stored as is, or converted when the unit is
     * Fahrenheit. use and use_lid_heater come from Boolean.parseBoolean, so they are off when
     * absent.
     */
    private void _parsePlateHeater (Attributes attributes) {
        String val = XmlParserUtil.getValue("use", attributes,  "");
        boolean use = Boolean.parseBoolean(val);
        double temperature_C = XmlParserUtil.getValue("temperature", attributes,  new Double(-1.0)).doubleValue();
        val = XmlParserUtil.getValue("use_lid_heater", attributes,  "");
        boolean use_lid_heater = Boolean.parseBoolean(val);
        Boolean recordPlateHeaterTemperatures = XmlParserUtil.getValue("record", attributes, false);
        String unit = XmlParserUtil.getValue("unit", attributes, "");
        if (unit.contains("F") || unit.contains("f"))
            temperature_C = (temperature_C - 32) * (5.0 / 9.0);
    	PlateHeater ph = new PlateHeater(protocol);
    	ph.setUse(use);
    	ph.setUse_lid_heater(use_lid_heater);
    	ph.setTemperature_C(temperature_C);
    	ph.setRecordPlateHeaterTemperatures(recordPlateHeaterTemperatures);
        protocol.setPlateHeater(ph);
    }
    /**
     * An empty plate name is stored as null rather than an empty string; from_bottle is off unless
     * it reads true.
     */
    private void _parseLiquidHandling (Attributes attributes) {
        LiquidHandling lh = protocol.getPlateMap().getLiquidHandling();
       
        String plate_name = XmlParserUtil.getValue("plate_name", attributes,  "");
        String from_bottle = XmlParserUtil.getValue("from_bottle", attributes,  "");
        lh.setFrom_bottle(Boolean.parseBoolean(from_bottle));
        lh.setPlate_name(((plate_name != null) && (plate_name.length() > 0)) ? plate_name : null);
    }
    /**
     * A new set of immersion fluid intervals replaces any earlier one; each interval defaults to
     * 0.
     */
    private void _parseImmFluidIntervals (Attributes attributes) {
        ImmersionFluidApplicationIntervals ipa = new ImmersionFluidApplicationIntervals(protocol);
        int wells = XmlParserUtil.getValue("wells", attributes,  new Integer(0)).intValue();
        double time = XmlParserUtil.getValue("time_min", attributes,  new Double(0)).doubleValue();
        double last_distance = XmlParserUtil.getValue("last_distance_mm", attributes,  new Double(0)).doubleValue();
        double total_distance = XmlParserUtil.getValue("total_distance_mm", attributes,  new Double(0)).doubleValue();
        
        ipa.setWellInterval(wells);
        ipa.setTimeInterval_min(time);
        ipa.setLastDistanceInterval_mm(last_distance);
        ipa.setTotalDistanceInterval_mm(total_distance);
        
        protocol.setImmersionFluidApplicationIntervals(ipa);
    }
    /**
     * Creates the operation that collects LiquidEvent children and that endElement appends when
     * Operation closes. The three flags come from Boolean.parseBoolean, and the id, by which the
     * operations are later sorted, defaults to 0.
     */
    private void _parseOperation (Attributes attributes) {
        String title = XmlParserUtil.getValue("title", attributes,  "");
        String pre = XmlParserUtil.getValue("pre_experiment", attributes,  "");
        String post = XmlParserUtil.getValue("post_experiment", attributes,  "");
        String end_row_column = XmlParserUtil.getValue("end_row_column", attributes,  "");
        int id = XmlParserUtil.getValue("id", attributes,  new Integer(0)).intValue();
        m_Operation = new Operation(protocol);
        
        m_Operation.setTitle(title);
        m_Operation.setPre_experiment(Boolean.parseBoolean(pre));
        m_Operation.setPost_experiment(Boolean.parseBoolean(post));
        m_Operation.setEnd_row_column(Boolean.parseBoolean(end_row_column));
        m_Operation.setId(id);
    }
    /**
     * An event is kept only if its name matches Dispense, Flush, Prime, Wash or Aspirate, ignoring
     * case, and the name is stored as written. Events with no name or another name are dropped
     * without notice. Each event carries its id, the key used to sort the operation's events.
     */
    private void _parseLiquidEvent (Attributes attributes) {
        int id;
        
        String name = XmlParserUtil.getValue("name", attributes,  "");
        
        if ((name == null) || (name.length() <= 0)) {
            return;
        }
        
        id = XmlParserUtil.getValue("id", attributes, new Integer(0)).intValue();
        
        // A dispense defaults to 3 mixing cycles of 10 µl, and its other numbers default to 0. The
        // dispense_height attribute is stored as the dispense depth.
        if (name.equalsIgnoreCase("Dispense")) {
            Dispense d = new Dispense(protocol);
            d.setName(name);
            d.setId(id);
            
            int volume = XmlParserUtil.getValue("volume", attributes,  new Integer(0)).intValue();
            boolean contact_dispensing = XmlParserUtil.getValue("contact_dispensing", attributes,  false).booleanValue();
            boolean mixing = XmlParserUtil.getValue("mixing", attributes,  false).booleanValue();
            int delay = XmlParserUtil.getValue("delay", attributes,  new Integer(0)).intValue();
            int flow_rate = XmlParserUtil.getValue("flow_rate", attributes,  new Integer(0)).intValue();
            int mixing_cycles = XmlParserUtil.getValue("mixing_cycles", attributes,  new Integer(3)).intValue();
            int mixing_volume = XmlParserUtil.getValue("mixing_volume", attributes,  new Integer(10)).intValue();
            double dispense_height = XmlParserUtil.getValue("dispense_height", attributes,  new Double(0)).doubleValue();
            String dispense_off_center = XmlParserUtil.getValue("dispense_off_center", attributes,  "");
            
            d.setVolume_ul(volume);
            d.setContact_dispensing(contact_dispensing);
            d.setDelay_sec(delay);
            d.setFlow_rate(flow_rate);
            d.setDispense_depth_mm(dispense_height);
            d.setDispense_off_center(Boolean.parseBoolean(dispense_off_center));
            d.setMixing(mixing);
            d.setMixingCycles(mixing_cycles);
            d.setMixingVolume_ul(mixing_volume);
            
            m_LiquidEvents.add(d);
        }
        
        else if (name.equalsIgnoreCase("Flush")) {
            Flush f = new Flush(protocol);
            f.setName(name);
            f.setId(id);
            
            m_LiquidEvents.add(f);
        }
        
        else if (name.equalsIgnoreCase("Prime")) {
            Prime p = new Prime(protocol);
            p.setName(name);
            p.setId(id);
            
            m_LiquidEvents.add(p);
        }
        
        else if (name.equalsIgnoreCase("Wash")) {
            Wash w = new Wash(protocol);
            w.setName(name);
            w.setId(id);
        
            int volume = XmlParserUtil.getValue("volume", attributes,  new Integer(0)).intValue();
            w.setVolume_ul(volume);
            
            m_LiquidEvents.add(w);
        }
        
        else if (name.equalsIgnoreCase("Aspirate")) {
            Aspirate a = new Aspirate(protocol);
            a.setName(name);
            a.setId(id);
        
            // For aspirate the speed attribute is stored as the flow rate in µl per second.
            int volume = XmlParserUtil.getValue("volume", attributes,  new Integer(0)).intValue();
            int speed = XmlParserUtil.getValue("speed", attributes,  new Integer(0)).intValue();
            int delay = XmlParserUtil.getValue("delay", attributes,  new Integer(0)).intValue();
            a.setVolume_ul(volume);
            a.setFlowRate_ul_psec(speed);
            a.setDelay_sec(delay);
            
            m_LiquidEvents.add(a);
        } 
    }

    
    /**
     * Missing enabled defaults to false.
     */
    private void _parseApplyAtStartOfScan(Attributes attributes) {
        Boolean enabled = XmlParserUtil.getValue("enabled", attributes, new Boolean(false));
        
        protocol.setApplyLiquidAtStartOfScan(enabled);
    }

	private void _parseLaserAutoFocus(Attributes attributes) {
		// get focus component
		Boolean enabled = XmlParserUtil.getValue("enabled", attributes, new Boolean(false));
		LaserAutoFocus focus = new LaserAutoFocus(protocol);
		focus.setEnabled(enabled);
		// get power component, clamped to [0, 1]
		double power_level = XmlParserUtil.getValue(
				"power_level",
				attributes, new Double(0.1)).doubleValue();
		// Example: 1.5 is stored as 1.0 and -0.2 as 0.0; without the attribute the power is 0.1.
		if(power_level >1.0) power_level = 1.0;
		else if (power_level < 0.0) power_level = 0.0;
		focus.setPowerLevel_frac(power_level);
		// save in protocol
		protocol.setLaserAutoFocus(focus);
	}
	
    /**
     * A new SoftwareAutoFocus replaces any earlier one. The search range and the initial stepping
     * default to 10.0 and 5.0, the mode to Adaptive and Large, and skip_field and skip_well to
     * "1".
     */
    private void _parseSoftwareAutoFocus(Attributes attributes) {
        Boolean enabled = XmlParserUtil.getValue("enabled", attributes, new Boolean(false));
        Boolean refocusEachTimePoint = XmlParserUtil.getValue("refocusEachTimePoint", attributes, new Boolean(false));        

        double max_search_range_cc = XmlParserUtil.getValue("max_search_range", attributes, new Double(10.0)).doubleValue();
        double min_stepping = XmlParserUtil.getValue("min_stepping", attributes, new Double(2.0)).doubleValue();
        double init_stepping = XmlParserUtil.getValue("init_stepping", attributes, new Double(5.0)).doubleValue();
        
        SoftwareAutoFocus focus = new SoftwareAutoFocus(protocol);
        focus.setEnabled(enabled);
        focus.setRefocusEachTimePoint(refocusEachTimePoint);
        focus.setInitFocus_cc(init_stepping);
        focus.setMax_search_range_cc(max_search_range_cc);
        
        String modeType = XmlParserUtil.getValue("mode_type", attributes, new String("Adaptive"));
        String modeValue = XmlParserUtil.getValue("mode_value", attributes, new String("Large"));
        // fall back to the older attribute name
        String wave_name = XmlParserUtil.getValue("focus_wavelength", attributes, new String(""));
        // An absent or empty focus_wavelength falls back to focus_channel, which defaults to
        // first.
        if (wave_name == null || wave_name.isEmpty()) {
        	wave_name = XmlParserUtil.getValue("focus_channel", attributes, new String("first"));
        }
        String skip_field = XmlParserUtil.getValue("skip_field", attributes, new String("1"));
        String skip_well = XmlParserUtil.getValue("skip_well", attributes, new String("1"));
        
        focus.setMode(modeType,modeValue);
        focus.setFocus_channel(wave_name);
        focus.setSkip_field(skip_field);
        focus.setSkip_well(skip_well);
        
        protocol.setSoftwareAutofocus(focus);
    }    

    /**
     * The spacing is stored in millimetres: with unit µm, 9000 becomes 9.0. Only the micro sign
     * form of µm, in any case, is converted; any other unit is taken as mm. Without attributes the
     * spacing is 9 mm.
     */
    private void _parsePlateWellSpacing (Attributes attributes) {
        double wellSpacingHorizontal = XmlParserUtil.getValue("horizontal", attributes, new Double(9)).doubleValue();
        double wellSpacingVertical = XmlParserUtil.getValue("vertical", attributes, new Double(9)).doubleValue();
        String unit = XmlParserUtil.getValue("unit", attributes, "mm");
        if(unit.equalsIgnoreCase("\u00b5m")) {
            // convert to mm
            wellSpacingHorizontal = wellSpacingHorizontal/1000d;
            wellSpacingVertical = wellSpacingVertical/1000d;
        }
        
        m_Plate.setWellSpacingHorizontal_MM(wellSpacingHorizontal);
        m_Plate.setWellSpacingVertical_MM(wellSpacingVertical);
    }
    
    /**
     * Same unit handling as the well spacing; a missing offset defaults to 2 on each axis.
     */
    private void _parsePlateTopLeftWellCenterOffset (Attributes attributes) {
        //these values are in mm !!!
        double topLeftWellCenterOffsetHorizontal = XmlParserUtil.getValue("horizontal", attributes, new Double(2)).doubleValue();
        double topLeftWellCenterOffsetVertical = XmlParserUtil.getValue("vertical", attributes, new Double(2)).doubleValue();
        
        String unit = XmlParserUtil.getValue("unit", attributes, "mm");
        if(unit.equalsIgnoreCase("\u00b5m")) {
            // convert to mm
            topLeftWellCenterOffsetHorizontal = topLeftWellCenterOffsetHorizontal/1000d;
            topLeftWellCenterOffsetVertical = topLeftWellCenterOffsetVertical/1000d;
        }
        
        m_Plate.setTopLeftWellCenterOffsetHorizontal_MM(topLeftWellCenterOffsetHorizontal);
        m_Plate.setTopLeftWellCenterOffsetVertical_MM(topLeftWellCenterOffsetVertical);
    }
    /**
     * If width or height is absent (default -1) or negative, both take the single size value, so
     * size 6.4 alone gives a 6.4 by 6.4 well. The µm to mm conversion happens after that choice,
     * so it applies to a size used as a fallback too.
     */
    private void _parsePlateWellParameters (Attributes attributes) {
        //this value is in mm !!!
        String shape = XmlParserUtil.getValue("shape", attributes, new String("Square"));
        double size = XmlParserUtil.getValue("size", attributes, new Double(1000)).doubleValue();
        double width = XmlParserUtil.getValue("width", attributes, new Double(-1)).doubleValue();
        double height = XmlParserUtil.getValue("height", attributes, new Double(-1)).doubleValue();
        String unit = XmlParserUtil.getValue("unit", attributes, "mm");
        if (width < 0 || height < 0) {
            // use original size (edge length)
            width = size;
            height = size;
        } 
        if(unit.equalsIgnoreCase("\u00b5m")) {
            // convert to mm
            width = width/1000d;
            height = height/1000d;
        }
        
        m_Plate.setWellParametersShape(shape);

        m_Plate.setWellParametersWidth_MM(width);
        m_Plate.setWellParametersHeight_MM(height);
    }
    
    /**
     * The volume is stored without any unit conversion and defaults to 1000.
     */
    private void _parsePlateWellVolume (Attributes attributes) {
        //this value is in ul !!!
        double wellVolume = XmlParserUtil.getValue("value", attributes, new Double(1000)).doubleValue();
        
        m_Plate.setWellVolume_ul(wellVolume);
    }
    
    private void _parsePlateBottomHeight (Attributes attributes) {
        
        // bottom height in mm, independent of any unit attribute
        Double bottomHeight = XmlParserUtil.getValue("value", attributes, new Double(1.0));
        
        m_Plate.setBottomHeight_mm(bottomHeight);
        
        // bottom height variability (um)
        double bottomHeightVariability = XmlParserUtil.getValue("variability", attributes, new Double(0)).doubleValue();
        // the writer gives the value as variability_um; prefer it, as for slides
        bottomHeightVariability = Math.abs(XmlParserUtil.getValue("variability_um", attributes, new Double(Math.abs(bottomHeightVariability))));
        // Example: variability="-3" with no variability_um stores 3; variability_um="5" stores 5
        // whatever variability says.
        m_Plate.setBottomHeightVariability_um(bottomHeightVariability);
    }
    
    /**
     * The bottom interface name goes into the plate's substrate material, empty when absent.
     */
    private void _parsePlateBottomInterface (Attributes attributes) {
        String name = XmlParserUtil.getValue("name", attributes, "");
        m_Plate.setSubstrateMaterial(name);
    }
    
    /**
     * The default unit is µm; with mm the value is multiplied by 1000, so 0.17 mm becomes 170 µm.
     */
    private void _parsePlateBottomThickness (Attributes attributes) {
        //this value is in um !!!
        double bottomThickness = XmlParserUtil.getValue("value", attributes, new Double(1000)).doubleValue();
        String unit = XmlParserUtil.getValue("unit", attributes, "\u00b5m");
        if(unit.equalsIgnoreCase("mm")) {
            // convert to microns
            bottomThickness *= 1000d;
        }
        
        m_Plate.setBottomThickness_um(bottomThickness);
    }
    
    /**
     * The height is stored in millimetres, with µm values divided by 1000: 14200 µm becomes 14.2
     * mm.
     */
    private void _parsePlateHeight (Attributes attributes) {
        //this value is in mm !!!
        Double plateHeight = XmlParserUtil.getValue("value", attributes, new Double(1.0));
        String unit = XmlParserUtil.getValue("unit", attributes, "mm");
        if(unit.equalsIgnoreCase("\u00b5m")) {
            // convert to mm
            plateHeight = plateHeight/1000d;
        }
        
        m_Plate.setPlateHeight_mm(plateHeight);
    }
    
    /**
     * The coverslip sits at the bottom with a thickness of 170 µm unless given otherwise; with
     * unit mm a value of 0.17 becomes 170.
     */
    private void _parseSlideCoverslip (Attributes attributes) {
        // slip position and thickness
        String position = XmlParserUtil.getValue("position", attributes, new String("Bottom"));
        Double thickness = XmlParserUtil.getValue("thickness", attributes, new Double(170));
        String unit = XmlParserUtil.getValue("unit", attributes, "\u00b5m");
        if(unit.equalsIgnoreCase("mm")) {
            // convert to microns
            thickness = thickness*1000d;
        }
        m_Slide.setCoverSlipPosition(position);
        m_Slide.setCoverSlipThickness_um(thickness);
    }
    
    /**
     * Same unit rule as the plate offset, but each axis defaults to 1 mm.
     */
    private void _parseSlideTopLeftSampleAreaCenterOffset (Attributes attributes) {
        //these values are in mm !!!
        Double a_fTopLeftWellCenterOffsetHorizontal = XmlParserUtil.getValue("horizontal", attributes, new Double(1));
        Double a_fTopLeftWellCenterOffsetVertical = XmlParserUtil.getValue("vertical", attributes, new Double(1));
        String unit = XmlParserUtil.getValue("unit", attributes, "mm");
        if(unit.equalsIgnoreCase("\u00b5m")) {
            // convert to mm
            a_fTopLeftWellCenterOffsetHorizontal = a_fTopLeftWellCenterOffsetHorizontal/1000d;
            a_fTopLeftWellCenterOffsetVertical = a_fTopLeftWellCenterOffsetVertical/1000d;
        }
        m_Slide.setTopLeftWellCenterOffsetHorizontal_MM(a_fTopLeftWellCenterOffsetHorizontal);
        m_Slide.setTopLeftWellCenterOffsetVertical_MM(a_fTopLeftWellCenterOffsetVertical);
    }
    
    /**
     * Both spacings default to 1 mm; µm values are divided by 1000, so 4500 µm gives 4.5 mm.
     */
    private void _parseSlideSampleAreaSpacing (Attributes attributes) {
        //these values are in mm !!!
        Double a_fWellSpacingHorizontal = XmlParserUtil.getValue("horizontal", attributes, new Double(1));
        Double a_fWellSpacingVertical = XmlParserUtil.getValue("vertical", attributes, new Double(1));
        
        String unit = XmlParserUtil.getValue("unit", attributes, "mm");
        if(unit.equalsIgnoreCase("\u00b5m")) {
            // convert to mm
            a_fWellSpacingHorizontal = a_fWellSpacingHorizontal/1000d;
            a_fWellSpacingVertical = a_fWellSpacingVertical/1000d;
        }
        m_Slide.setWellSpacingHorizontal_MM(a_fWellSpacingHorizontal);
        m_Slide.setWellSpacingVertical_MM(a_fWellSpacingVertical);
    }
    /**
     * As for plate wells, a negative or absent width or height makes both equal to size, which
     * defaults to 1. The unit conversion is applied afterwards.
     */
    private void _parseSlideSampleAreaParameters (Attributes attributes) {
        //this value is in mm !!!
        String shape = XmlParserUtil.getValue("shape", attributes, new String("Square"));
        Double size = XmlParserUtil.getValue("size", attributes, new Double(1));
        Double width = XmlParserUtil.getValue("width", attributes, new Double(-1));
        Double height = XmlParserUtil.getValue("height", attributes, new Double(-1));
        String unit = XmlParserUtil.getValue("unit", attributes, "mm");
        if (width < 0 || height < 0) {
            // use original size (edge length)
            width = size;
            height = size;
        } 
        if(unit.equalsIgnoreCase("\u00b5m")) {
            // convert to mm
            width = width/1000d;
            height = height/1000d;
        }
        m_Slide.setWellParametersShape(shape);
        m_Slide.setWellParametersWidth_MM(width);
        m_Slide.setWellParametersHeight_MM(height);
    }
    
    /**
     * A slide interface without a name defaults to Glass as its substrate material.
     */
    private void _parseSlideInterface (Attributes attributes) {
        String name = XmlParserUtil.getValue("name", attributes, "Glass");
        
        m_Slide.setSubstrateMaterial(name);
    }
    
    /**
     * The default bottom height is the slide holder height from the application configuration,
     * divided by 1000, so 1000 becomes 1.0. That default is treated like a read value, so with
     * unit µm it is divided by 1000 again. The variability is stored as an absolute value in
     * microns, with variability_um preferred over variability.
     */
    private void _parseSlideBottomHeight (Attributes attributes, BoxerApplicationConfigInfo appConfig) {
        //this value is in mm !!!
        
        // default slide bottom height from the configuration (um), converted to mm
        Double default_bottom_pad = appConfig.getSlideHolderBottomHeight() / 1000.0d;
        Double bottomHeight = XmlParserUtil.getValue("value", attributes, default_bottom_pad);
        
        //this value is in um !!!
        double bottomHeightVariability;
        // get bottom height variability
        bottomHeightVariability = XmlParserUtil.getValue("variability", attributes, new Double(0)).doubleValue();
        // prefer the explicit micron value, always positive
        bottomHeightVariability = Math.abs(XmlParserUtil.getValue("variability_um", attributes, new Double(Math.abs(bottomHeightVariability))));
        String unit = XmlParserUtil.getValue("unit", attributes, new String("mm"));
        if(unit.equalsIgnoreCase("\u00b5m")) {
            // convert to mm
            bottomHeight = bottomHeight/1000d;
        }
        
        // set slide bottom height in mm and variability in um
        m_Slide.setBottomHeight_mm(bottomHeight);
        m_Slide.setBottomHeightVariability_um(bottomHeightVariability);
    }
    
    /**
     * The thickness is stored in microns and defaults to 1000; with unit mm a value of 1 becomes
     * 1000.
     */
    private void _parseSlideThickness (Attributes attributes) {
        Double slideThickness = XmlParserUtil.getValue("value", attributes, new Double(1000));
        String unit = XmlParserUtil.getValue("unit", attributes, "\u00b5m");
        if(unit.equalsIgnoreCase("mm")) {
            // convert to microns
            slideThickness = slideThickness*1000d;
        }
        m_Slide.setSlideThickness_um(slideThickness);
    }
    
    /**
     * A SampleHolderType equal, ignoring case, to the SLIDE value builds a Slide and sets
     * m_InSlide; anything else, including an absent attribute, builds a Plate and sets m_InPlate.
     * Only the slide records the holder type. The name, version (default 1.0), rows and columns
     * (default 1) go on either.
     */
    private void _parsePlate (Attributes attributes) {
        String displayName = XmlParserUtil.getValue("name", attributes, "");
        String version = XmlParserUtil.getValue("version", attributes, new String("1.0"));
        Integer rows = XmlParserUtil.getValue("rows", attributes, new Integer(1));
        Integer columns = XmlParserUtil.getValue("columns", attributes, new Integer(1));
        
        String sampleHolderType = XmlParserUtil.getValue("SampleHolderType", attributes, "");
        if ((sampleHolderType != null) && (sampleHolderType.length() > 0) &&
                sampleHolderType.equalsIgnoreCase(ProtocolConfigConstants.SampleHolderType.SLIDE.value())) {
            m_InSlide = true;
            m_Slide = new Slide(protocol);
            m_Slide.setName(displayName);
            m_Slide.setVersion(version);
            m_Slide.setRows(rows);
            m_Slide.setColumns(columns);
            m_Slide.setSampleHolderType(sampleHolderType);
            m_Device = m_Slide;
        } else {
            m_InPlate = true;
            m_Plate = new Plate(protocol);
            m_Plate.setName(displayName);
            m_Plate.setVersion(version);
            m_Plate.setRows(rows);
            m_Plate.setColumns(columns);
            m_Device = m_Plate;
        }
    }
    /**
     * Fills the protocol's existing Combining. Its boolean settings come from
     * Boolean.parseBoolean, so they are off unless they read true, and the numeric settings
     * default to 0.
     */
    private void _parseCombining (Attributes attributes) {
        String version = XmlParserUtil.getValue("version", attributes, "");
        String enabled = XmlParserUtil.getValue("enabled", attributes, "");
        int planes = XmlParserUtil.getValue("planes", attributes, 0).intValue();
        String adjust = XmlParserUtil.getValue("adjust", attributes, "");
        String bright_background = XmlParserUtil.getValue("bright_background", attributes, "");
        String auto = XmlParserUtil.getValue("auto", attributes, "");
        int data_weight_percent = XmlParserUtil.getValue("data_weight_percent", attributes, 0).intValue();
        double step_size = XmlParserUtil.getValue("step_size", attributes, 0.0).doubleValue();
        String start_at = XmlParserUtil.getValue("start_at", attributes, "");
        double phase_contrast_high_pass_filter = XmlParserUtil.getValue("phase_contrast_high_pass_filter", attributes, 0.0).doubleValue();
        int phase_contrast_invert_phase_out = XmlParserUtil.getValue("phase_contrast_invert_phase_out", attributes, 0).intValue();
        int phase_contrast_illumination_type = XmlParserUtil.getValue("phase_contrast_illumination_type", attributes, 0).intValue();
        double dic_contrast_angle = XmlParserUtil.getValue("dic_contrast_angle", attributes, 0.0).doubleValue();
        int dic_modulation_mode = XmlParserUtil.getValue("dic_modulation_mode", attributes, 0).intValue();
        double dic_absorption = XmlParserUtil.getValue("dic_absorption", attributes, 0.0).doubleValue();
        double dic_combiner_prism = XmlParserUtil.getValue("dic_combiner_prism", attributes, 0.0).doubleValue();
        
        Combining c = protocol.getCombining();
        c.setAdjust(Boolean.parseBoolean(adjust));
        c.setAuto(Boolean.parseBoolean(auto));
        c.setBright_background(Boolean.parseBoolean(bright_background));
        c.setData_weight_percent(data_weight_percent);
        c.setDic_absorption(dic_absorption);
        c.setDic_combiner_prism(dic_combiner_prism);
        c.setDic_contrast_angle(dic_contrast_angle);
        c.setDic_modulation_mode(dic_modulation_mode);
        c.setPhase_contrast_high_pass_filter(phase_contrast_high_pass_filter);
        c.setPhase_contrast_illumination_type(phase_contrast_illumination_type);
        c.setPhase_contrast_invert_phase_out(phase_contrast_invert_phase_out);
        c.setPlanes(planes);
        c.setStart_at(start_at);
        c.setStep_size(step_size);
        c.setVersion(version);
    }
    /**
     * The protocol parameter hides the field; startElement passes the field itself, so both refer
     * to the same object. When z_start_index is absent it defaults to -(z_slice / 2) in integer
     * division, so 5 slices start at -2. The index, which defaults to 0, is stored last.
     */
    private void _parseWavelength (AcquisitionProtocol protocol, Attributes attributes) {
        m_Wavelength = new Wavelength(protocol);
        Boolean show = XmlParserUtil.getValue("show", attributes, new Boolean(false));
        
        String s_visuals = XmlParserUtil.getValue("visuals", attributes, "");
        
        Boolean fusion_wave = XmlParserUtil.getValue("fusion_wave", attributes, new Boolean(false));
        String imagingMode = XmlParserUtil.getValue("imaging_mode", attributes, new String("2-D"));
        Boolean open_aperture = XmlParserUtil.getValue("open_aperture", attributes, new Boolean(true));
        Boolean edge_mode = XmlParserUtil.getValue("edge_confocal_mode", attributes, new Boolean(false));
        Integer edge_width = XmlParserUtil.getValue("edge_confocal_width", attributes, new Integer(-1));
        Integer laserPower = XmlParserUtil.getValue("laser_power", attributes, new Integer(100));
        Integer aperture = XmlParserUtil.getValue("aperture_rows", attributes, new Integer(50));
        Double z_section = XmlParserUtil.getValue("z_section", attributes, new Double(0.0));
        Double z_step_value = XmlParserUtil.getValue("z_step", attributes, new Double(1.0));
        Integer z_slice_value = XmlParserUtil.getValue("z_slice", attributes, new Integer(1));
        Integer z_start_index = XmlParserUtil.getValue("z_start_index", attributes, new Integer(-(z_slice_value/2))); 
        int index = XmlParserUtil.getValue("index", attributes, new Integer(0)).intValue();
        Integer frames_to_avg = XmlParserUtil.getValue("num_frames_to_avg", attributes, new Integer(1));
        Double dof_factor = XmlParserUtil.getValue("dof_factor", attributes, new Double(8.0));
        
        String name = XmlParserUtil.getValue("name", attributes, "");
        
        // Without a name the wavelength keeps its default name and user-defined state.
        if((name != null) && (name.length() > 0)) {
            // a named wavelength is user defined
            m_Wavelength.setName(name);
            m_Wavelength.setUser_defined(true);
        }
        String label = XmlParserUtil.getValue("label", attributes, "");
        m_Wavelength.setLabel(label);
        
        // The imaging mode string Phase Constrast, exactly as written, is replaced by the name
        // ImageModeConfig gives for the phase contrast image type; other modes are stored
        // unchanged, 2-D by default.
        if (imagingMode.equals("Phase Constrast"))
        	imagingMode = ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST); 
        m_Wavelength.setShow(show);
        // An empty visuals string is stored as null.
        m_Wavelength.setVisuals((s_visuals != null) && (s_visuals.length() > 0) ? s_visuals : null);
        m_Wavelength.setImageModeName(imagingMode);
        m_Wavelength.setOpenAperture(open_aperture);
        m_Wavelength.setEdgeConfocalMode(edge_mode);
        m_Wavelength.setEdgeConfocalWidth(edge_width);
        m_Wavelength.setLaser_power_pct(laserPower);
        m_Wavelength.setAperture_rows(aperture);
        m_Wavelength.setZ_section(z_section);
        m_Wavelength.setZ_start_index(z_start_index);
        m_Wavelength.setZ_step_um(z_step_value);
        m_Wavelength.setNumZ_steps(z_slice_value);
        m_Wavelength.setFramesToAvg(frames_to_avg);
        m_Wavelength.setDOF_Factor(dof_factor);
        
        m_Wavelength.setIndex(index);
    }
    /**
     * Text after the first comma is dropped, so "Name,extra" keeps Name. A name matching a
     * configured mirror's displayed name stores that mirror's displayed and internal names; an
     * unknown name is stored with a null internal name. An empty name leaves the wavelength's
     * polychroic unset.
     */
    private void _parseWavelengthPolychroic (Attributes attributes) {
        String polychroicString = XmlParserUtil.getValue("name", attributes, "");
        if( polychroicString.contains(",")){
        	// only keep the polychroic name, not the information that follows it
        	Debug.warn("Polychroic name contains invalid character. Version mis-match? Only using valid portion.");
        	polychroicString = polychroicString.substring(0, polychroicString.indexOf(','));
        }

        Polychroic polychroic = null;
        if((polychroicString != null) && (polychroicString.length() > 0)){
            // use the configured mirror's names if it is known
            ICPolychroicMirror polychroicMirror = ICScanner.getSharedInstance().getICPolychroicMirrorList()
                    .getPolychroicMirrorByDisplayedName(polychroicString);

            if(polychroicMirror != null){
                polychroic = new Polychroic(protocol,polychroicMirror.getDisplayedName(), polychroicMirror.getName());
            }
            else
                polychroic = new Polychroic(protocol,polychroicString, null);

            m_Wavelength.setWave_polychroic(polychroic);
        }
    }
    /**
     * Any name that ImageModeConfig counts as a brightfield channel is normalised to Brightfield.
     * The wavelength is stored in nm: 0.5 µm becomes 500, and any unit other than µm is taken as
     * nm. The default is 500.
     */
    private void _parseWavelengthExcitationFilter (Attributes attributes) {
        String name = XmlParserUtil.getValue("name", attributes, "");
        if (ImageModeConfig.isBrightFieldChannelName(name))
        	name = "Brightfield";
        double wavelength = XmlParserUtil.getValue("wavelength", attributes, new Double(500)).doubleValue();
        String unit = XmlParserUtil.getValue("unit", attributes, "nm");
        if(unit.equalsIgnoreCase("\u00b5m")) {
            // convert to nm for config
            wavelength = wavelength*1000d;
        }

        m_Wavelength.setExFilterName(name);
        m_Wavelength.setExFilterWavelength_nm(wavelength);
    }
    /**
     * Same unit rule as the excitation filter, with a default of 550 nm; the name is stored
     * unchanged.
     */
    private void _parseWavelengthEmissionFilter (Attributes attributes) {
        String name = XmlParserUtil.getValue("name", attributes, "");
        double wavelength = XmlParserUtil.getValue("wavelength", attributes, new Double(550)).doubleValue();
        String unit = XmlParserUtil.getValue("unit", attributes, "nm");
        if(unit.equalsIgnoreCase("\u00b5m")) {
            // convert to nm for config
            wavelength = wavelength*1000d;
        }

        m_Wavelength.setEmFilterName(name);
        m_Wavelength.setEmFilterWavelength_nm(wavelength);
    }
    
    /**
     * The target type string is stored as given, empty when absent.
     */
    private void _parseWavelengthTargetType (Attributes attributes) {
        String type = XmlParserUtil.getValue("type", attributes, "");
        
        m_Wavelength.setTargetType(type);
    }
    
    /**
     * Only a unit of sec, in any case, is taken as seconds; every other unit, including the
     * default ms, is divided by 1000, so 250 becomes 0.25 s and the default 10 becomes 0.01 s.
     */
    private void _parseWavelengthExposure (Attributes attributes) {
        String unit = XmlParserUtil.getValue("unit", attributes, new String("ms"));
        double time = XmlParserUtil.getValue("time", attributes, new Double(10)).doubleValue();
        // convert from milliseconds to seconds
        if(!unit.equalsIgnoreCase("sec")) {
            time = time/1000;
        }
        m_Wavelength.setExposure_sec(time);
    }

    /**
     * The offset is stored in microns; with unit mm, 0.002 becomes 2.0, and any other unit is
     * taken as microns.
     */
    private void _parseWavelengthHWAFOffset (Attributes attributes) {
        Double offset = XmlParserUtil.getValue("value", attributes, new Double(0.0d));
        String unit = XmlParserUtil.getValue("unit", attributes, new String("\u00b5m"));
        if (unit.equalsIgnoreCase("mm") ) {
            // convert to microns (protocol save unit)
            offset = offset*1000d;
        }
        m_Wavelength.setHwafOffset_um(offset);
    }
    
    /**
     * Same conversion as the HWAF offset, stored as the focus offset.
     */
    private void _parseWavelengthFocusOffset (Attributes attributes) {
        Double offset = XmlParserUtil.getValue("value", attributes, new Double(0.0d));
        String unit = XmlParserUtil.getValue("unit", attributes, new String("\u00b5m"));
        if (unit.equalsIgnoreCase("mm") ) {
            // convert to microns (protocol save unit)
            offset = offset*1000d;
        }
        m_Wavelength.setFocusOffset_um(offset);
    }
    
    /**
     * The protocol mirror is set only when both name and id are non-empty; otherwise the existing
     * one stays.
     */
    private void _parsePolychroic (Attributes attributes) {
        String name = XmlParserUtil.getValue("name", attributes, "");
        String id = XmlParserUtil.getValue("id", attributes, "");
        if(name != null && name.length() > 0 && id != null && id.length() > 0){
            Polychroic p = new Polychroic(protocol, name, id);
            protocol.setPolychroic(p);
        }
    }
    /**
     * Reads width and height, each defaulting to 2048, into the camera's columns and rows.
     */
    private void _parseCameraSize (Camera c, Attributes attributes) {
        int width = XmlParserUtil.getValue("width", attributes, new Integer(2048)).intValue();
        int height = XmlParserUtil.getValue("height", attributes, new Integer(2048)).intValue();
        
        c.setCols(width);
        c.setRows(height);
    }
    /**
     * Bias defaults to 100.
     */
    private void _parseCameraBias (Camera c, Attributes attributes) {
        Double bias = XmlParserUtil.getValue("value", attributes, new Double(100));
        c.setBias(bias.doubleValue());
    }
    /**
     * Gain defaults to 1.0.
     */
    private void _parseCameraGain (Camera c, Attributes attributes) {
        Double gain = XmlParserUtil.getValue("value", attributes, new Double(1.0));
        c.setGain(gain.doubleValue());
    }
    /**
     * The binning is the number before the first space: "2 X 2" gives 2. A value with no space
     * makes indexOf return -1, so substring throws StringIndexOutOfBoundsException, and
     * non-numeric text raises NumberFormatException. A number outside 1 to 32, such as 64, is
     * stored as 1.
     */
    private void _parseCameraBinning (Camera c, Attributes attributes) {
        String binningStr = XmlParserUtil.getValue("value", attributes, "1 X 1");

        int binning = Integer.parseInt(binningStr.substring(0, binningStr.indexOf(" ")));
        
        if(binning < 1 || binning > 32)
            binning = 1;
        
        c.setBinning(binning);
    }

    private void _parseCameraRoi(Camera c, Attributes attributes) {
        // Absent ROI rows or columns are passed on as -1.
        int rows = XmlParserUtil.getValue("rows", attributes, -1).intValue();
        int columns = XmlParserUtil.getValue("columns", attributes, -1).intValue();

        CameraRoiSettings roi = new CameraRoiSettings(rows, columns);
        c.setRoiValue(roi);
    }
    
    /**
     * Fills the protocol's existing Camera; the three correction flags default to false.
     */
    private void _parseCamera(Attributes attributes) {
        String name = XmlParserUtil.getValue("name", attributes, "");
        String version = XmlParserUtil.getValue("version", attributes, "");
        Boolean use_ffc = XmlParserUtil.getValue("use_ffc", attributes, new Boolean(false));
        Boolean apply_ffc = XmlParserUtil.getValue("apply_ffc", attributes, new Boolean(false));
        Boolean apply_Chromatic_Correction = XmlParserUtil.getValue("apply_chromatic_correction", attributes, new Boolean(false));
        
        Camera c = protocol.getCamera();
        c.setName(name);
        c.setUse_ffc(use_ffc);
        c.setApply_ffc(apply_ffc);
        c.setApply_Chromatic_Correction(apply_Chromatic_Correction);
        c.setVersion(version);
    }
    
    /**
     * Works on a copy built from the protocol's current lens info, which then replaces it. The id
     * defaults to 12111, and the sac collar defaults to 0.
     */
    private void _parseObjectiveCalibration(Attributes attributes) {        
        ObjectiveLensInfo objectiveLensInfo = new ObjectiveLensInfo(protocol.getObjectiveLensInfo(), protocol);
        String name = XmlParserUtil.getValue("objective_name", attributes, "");
        double mag = XmlParserUtil.getValue("magnification", attributes, new Double(10)).doubleValue();
        float na = XmlParserUtil.getValue("numerical_aperture", attributes, new Float(0.45)).floatValue();
        float ri = XmlParserUtil.getValue("refractive_index", attributes, new Float(1)).floatValue();
        float fl = XmlParserUtil.getValue("focal_length", attributes, new Float(20)).floatValue();
        int id = XmlParserUtil.getValue("id", attributes, new Integer(12111)).intValue();
        float sacCollar = XmlParserUtil.getValue("sac_collar", attributes, new Float(0)).floatValue();
        
        // the other lens properties are resolved from the id
        objectiveLensInfo.setId(id, true);
        objectiveLensInfo.setSac_collar(sacCollar);
        
        protocol.setObjectiveLensInfo(objectiveLensInfo);
    }
    
    /**
     * The stored path is src_path, the platform separator and file joined, so "C:\data" and
     * "plate.txt" give "C:\data\plate.txt" on Windows. Using the file is off unless enabled is
     * true.
     */
    private void _parsePlateInfoTransferFile (Attributes attributes) {
        String path = XmlParserUtil.getValue("src_path", attributes, "");
        String name = XmlParserUtil.getValue("file", attributes, new String(""));
        
        protocol.getMetaData().setPlateInfoTransferFile(path + File.separator + name);
        protocol.getMetaData().setUsePlateInfoTransferFile(
                XmlParserUtil.getValue("enabled", attributes, new Boolean(false)).booleanValue());
    }

    /**
     * Any non-empty type is stored as given.
     */
    private void _parseMicroscopy(Attributes attributes) {
    	Microscopy m = protocol.getMicroscopy();
    	String mtype = XmlParserUtil.getValue("type", attributes, "");
    	// default to fluorescence when no type is given
    	if ((mtype != null) && !mtype.isEmpty())
    		m.setType(mtype);
    	else
    		m.setType("Fluorescence");
    }

    /**
     * Parse the protocol element's attributes.
     * 
     * @param attributes
     */
    private void _parseAutoLeadAcquisitionProtocol (Attributes attributes) {
        // The name is trimmed before it is stored and defaults to Unknown; the application
        // defaults to Unspecified, and subfolders are used unless use_subfolders says otherwise.
        String name = XmlParserUtil.getValue("name", attributes, "Unknown");
        String app = XmlParserUtil.getValue("app", attributes, "Unspecified");
        Boolean use_sub_folders = XmlParserUtil.getValue("use_subfolders", attributes, new Boolean(true));
        protocol.setNameP(name.trim());
        protocol.setFileP(m_File);
        protocol.setUseSubFolders(use_sub_folders);
        protocol.setApplication(app);

        // Access control to protocols
        String encryptedPassword = XmlParserUtil.getValue("password", attributes, "");
        // An absent or empty password is stored as null; any other value is stored exactly as
        // read, with no decoding here.
        if( (encryptedPassword == null) || (encryptedPassword.length() == 0) ){
            // There is no password
            // This is not a protected protocol.
            protocol.setEncryptedPassword(null);
        }
        else{
            // set the password
            protocol.setEncryptedPassword(encryptedPassword);
        }
        
        // Protocol uuid
        String u = XmlParserUtil.getValue("uuid", attributes, "");
        // A non-empty uuid goes through UUID.fromString, so malformed text raises
        // IllegalArgumentException and ends the parse; an absent one clears the protocol's uuid to
        // null.
        if (u != null && u.length() != 0) {
            protocol.setUuid(UUID.fromString(u));
        }
        else {
            protocol.setUuid(null);
        }
        
        // Protocol fingerPrint
        String h = XmlParserUtil.getValue("fingerprint", attributes, "");
        // An absent or empty fingerprint clears it to null; otherwise the string is stored
        // unchanged.
        if (h != null && h.length() != 0) {
            protocol.setfingerPrint(h);
        }
        else {
            protocol.setfingerPrint(null);
        }
        
    }
}
