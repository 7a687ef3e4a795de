/*
 * Registers with JAXB the factory methods for this package's message classes and for wrapping
 * single values as named XML elements. The no-argument create methods return new instances of the
 * bound classes. Each @XmlElementDecl method pairs a value with one of the static QName constants,
 * so that value can be marshalled as a standalone element such as UsePlateHeater or NSteps. A
 * JAXBContext built on this registry reads these declarations. The QName constants are fixed at
 * class load and are read only by those methods.
 */
package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Every QName here uses the empty namespace URI, so the declared elements are unqualified,
     * like the elements of the message classes. The local part is the exact, case-sensitive XML
     * element name.
     */
    private final static QName _UsePlateHeater_QNAME = new QName("", "UsePlateHeater");
    private final static QName _User_QNAME = new QName("", "User");
    private final static QName _Screen_QNAME = new QName("", "Screen");
    private final static QName _ExposureTime_Ms_QNAME = new QName("", "ExposureTime_ms");
    private final static QName _SetPoint_QNAME = new QName("", "SetPoint");
    private final static QName _ImagingMode_QNAME = new QName("", "ImagingMode");
    private final static QName _Linked_QNAME = new QName("", "Linked");
    private final static QName _FocusOffset_Um_QNAME = new QName("", "FocusOffset_um");
    private final static QName _NSteps_QNAME = new QName("", "NSteps");
    private final static QName _ApplyFFC_QNAME = new QName("", "ApplyFFC");
    private final static QName _Record_QNAME = new QName("", "Record");
    private final static QName _CommandName_QNAME = new QName("", "CommandName");
    /**
     * The local part is lower case with an underscore, unlike the Java name createAperture_Rows.
     * Renaming the constant's text would change which XML element matches.
     */
    private final static QName _Aperture_Rows_QNAME = new QName("", "aperture_rows");
    private final static QName _Status_QNAME = new QName("", "Status");
    private final static QName _Comment_QNAME = new QName("", "Comment");
    private final static QName _ObjectiveID_QNAME = new QName("", "ObjectiveID");
    private final static QName _StartIndex_QNAME = new QName("", "StartIndex");
    private final static QName _PlateName_QNAME = new QName("", "PlateName");
    private final static QName _ErrorMsg_QNAME = new QName("", "ErrorMsg");
    private final static QName _Enabled_QNAME = new QName("", "Enabled");
    private final static QName _UID_QNAME = new QName("", "UID");
    private final static QName _Project_QNAME = new QName("", "Project");
    private final static QName _ZStart_QNAME = new QName("", "ZStart");
    /**
     * The x and y element names are single lower-case letters. These constants, not the method
     * names createX and createY, decide what appears in the XML.
     */
    private final static QName _X_QNAME = new QName("", "x");
    private final static QName _Y_QNAME = new QName("", "y");
    private final static QName _UseLidHeater_QNAME = new QName("", "UseLidHeater");
    private final static QName _WavelengthName_QNAME = new QName("", "WavelengthName");
    private final static QName _Open_Aperture_QNAME = new QName("", "open_aperture");

    /**
     * JAXB creates the registry by reflection, so this public no-argument constructor has to
     * remain.
     */
    public ObjectFactory() {
    }
    
    /**
     * Each plain create method returns a new, empty instance. Nothing is cached or shared between
     * calls, so the caller owns every object it gets back.
     */
    public Confocal createConfocal() {
        return new Confocal();
    }
    
    public SetAcquisitionMap createSetAcquisitionMap() {
        return new SetAcquisitionMap();
    }
    
    /**
     * The base class has its own factory method, so a bare message carrying only ProtocolName can
     * be built as well as any subclass.
     */
    public RCPCExtBase createRCPCExtBase() {
        return new RCPCExtBase();
    }
    
    public Exclude createExclude() {
        return new Exclude();
    }
    
    public ZStack createZStack() {
        return new ZStack();
    }
    
    public SetPlate createSetPlate() {
        return new SetPlate();
    }
    
    public CreateProtocol createCreateProtocol() {
        return new CreateProtocol();
    }
    
    public SetLaserAutoFocus createSetLaserAutoFocus() {
        return new SetLaserAutoFocus();
    }
    
    public Shift createShift() {
        return new Shift();
    }
    
    public Wavelength createWavelength() {
        return new Wavelength();
    }
    
    public Errors createErrors() {
        return new Errors();
    }
    
    public SetProjectInfo createSetProjectInfo() {
        return new SetProjectInfo();
    }
    
    public SetCamera createSetCamera() {
        return new SetCamera();
    }
    
    public SetPlateHeater createSetPlateHeater() {
        return new SetPlateHeater();
    }
    
    public CopyProtocol createCopyProtocol() {
        return new CopyProtocol();
    }
    
    public SetWavelengths createSetWavelengths() {
        return new SetWavelengths();
    }
    
    public SetObjective createSetObjective() {
        return new SetObjective();
    }
    
    public SetUserComment createSetUserComment() {
        return new SetUserComment();
    }
    
    public ProtocolStatus createProtocolStatus() {
        return new ProtocolStatus();
    }
    
    public SetZDimensionParameters createSetZDimensionParameters() {
        return new SetZDimensionParameters();
    }
    
    public Spacing createSpacing() {
        return new Spacing();
    }
    
    public Point createPoint() {
        return new Point();
    }
    
    public DeleteProtocol createDeleteProtocol() {
        return new DeleteProtocol();
    }
    
    public SetAcquisitionMode createSetAcquisitionMode() {
        return new SetAcquisitionMode();
    }
    
    public Layout createLayout() {
        return new Layout();
    }
    
    @XmlElementDecl(namespace = "", name = "UsePlateHeater")
    public JAXBElement<Boolean> createUsePlateHeater(Boolean value) {
        return new JAXBElement<Boolean>(_UsePlateHeater_QNAME, Boolean.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "User")
    public JAXBElement<String> createUser(String value) {
        return new JAXBElement<String>(_User_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Screen")
    public JAXBElement<String> createScreen(String value) {
        return new JAXBElement<String>(_Screen_QNAME, String.class, null, value);
    }

    /**
     * Adapter2 is attached to each Double-valued declaration, just as on the Double fields of the
     * message classes. The same conversion therefore applies whether a value is written alone or
     * inside a message.
     */
    @XmlElementDecl(namespace = "", name = "ExposureTime_ms")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Double> createExposureTime_Ms(Double value) {
        return new JAXBElement<Double>(_ExposureTime_Ms_QNAME, Double.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "SetPoint")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Double> createSetPoint(Double value) {
        return new JAXBElement<Double>(_SetPoint_QNAME, Double.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ImagingMode")
    public JAXBElement<String> createImagingMode(String value) {
        return new JAXBElement<String>(_ImagingMode_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Linked")
    public JAXBElement<Boolean> createLinked(Boolean value) {
        return new JAXBElement<Boolean>(_Linked_QNAME, Boolean.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "FocusOffset_um")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Double> createFocusOffset_Um(Double value) {
        return new JAXBElement<Double>(_FocusOffset_Um_QNAME, Double.class, null, value);
    }

    /**
     * Integer-valued declarations (NSteps, aperture_rows, ObjectiveID, StartIndex) carry Adapter1
     * instead. This matches Integer fields such as SetObjective.objectiveID and SetCamera.binning.
     */
    @XmlElementDecl(namespace = "", name = "NSteps")
    @XmlJavaTypeAdapter(Adapter1 .class)
    public JAXBElement<Integer> createNSteps(Integer value) {
        return new JAXBElement<Integer>(_NSteps_QNAME, Integer.class, null, value);
    }

    /**
     * Boolean and String declarations have no adapter, so JAXB's built-in conversion writes them.
     * For example, Boolean.TRUE passed here becomes an ApplyFFC element with the text true.
     */
    @XmlElementDecl(namespace = "", name = "ApplyFFC")
    public JAXBElement<Boolean> createApplyFFC(Boolean value) {
        return new JAXBElement<Boolean>(_ApplyFFC_QNAME, Boolean.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Record")
    public JAXBElement<Boolean> createRecord(Boolean value) {
        return new JAXBElement<Boolean>(_Record_QNAME, Boolean.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "CommandName")
    public JAXBElement<String> createCommandName(String value) {
        return new JAXBElement<String>(_CommandName_QNAME, String.class, null, value);
    }

    /**
     * The element name is aperture_rows in lower case, so a document must use that exact spelling
     * to match this declaration.
     */
    @XmlElementDecl(namespace = "", name = "aperture_rows")
    @XmlJavaTypeAdapter(Adapter1 .class)
    public JAXBElement<Integer> createAperture_Rows(Integer value) {
        return new JAXBElement<Integer>(_Aperture_Rows_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Status")
    public JAXBElement<String> createStatus(String value) {
        return new JAXBElement<String>(_Status_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Comment")
    public JAXBElement<String> createComment(String value) {
        return new JAXBElement<String>(_Comment_QNAME, String.class, null, value);
    }

    /**
     * ObjectiveID is also the name of the field in SetObjective. This global declaration uses the
     * same adapter, so both forms carry the value the same way.
     */
    @XmlElementDecl(namespace = "", name = "ObjectiveID")
    @XmlJavaTypeAdapter(Adapter1 .class)
    public JAXBElement<Integer> createObjectiveID(Integer value) {
        return new JAXBElement<Integer>(_ObjectiveID_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "StartIndex")
    @XmlJavaTypeAdapter(Adapter1 .class)
    public JAXBElement<Integer> createStartIndex(Integer value) {
        return new JAXBElement<Integer>(_StartIndex_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "PlateName")
    public JAXBElement<String> createPlateName(String value) {
        return new JAXBElement<String>(_PlateName_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ErrorMsg")
    public JAXBElement<String> createErrorMsg(String value) {
        return new JAXBElement<String>(_ErrorMsg_QNAME, String.class, null, value);
    }

    /**
     * The value here is a nullable Boolean wrapper, while SetLaserAutoFocus keeps Enabled in a
     * primitive field that is never null.
     */
    @XmlElementDecl(namespace = "", name = "Enabled")
    public JAXBElement<Boolean> createEnabled(Boolean value) {
        return new JAXBElement<Boolean>(_Enabled_QNAME, Boolean.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "UID")
    public JAXBElement<String> createUID(String value) {
        return new JAXBElement<String>(_UID_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Project")
    public JAXBElement<String> createProject(String value) {
        return new JAXBElement<String>(_Project_QNAME, String.class, null, value);
    }

    /**
     * ZStart, x and y follow the same Double pattern with Adapter2 as ExposureTime_ms and
     * SetPoint.
     */
    @XmlElementDecl(namespace = "", name = "ZStart")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Double> createZStart(Double value) {
    	return new JAXBElement<Double>(_ZStart_QNAME, Double.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "x")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Double> createX(Double value) {
    	return new JAXBElement<Double>(_X_QNAME, Double.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "y")
    @XmlJavaTypeAdapter(Adapter2 .class)
    public JAXBElement<Double> createY(Double value) {
    	return new JAXBElement<Double>(_Y_QNAME, Double.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "UseLidHeater")
    public JAXBElement<Boolean> createUseLidHeater(Boolean value) {
        return new JAXBElement<Boolean>(_UseLidHeater_QNAME, Boolean.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "WavelengthName")
    public JAXBElement<String> createWavelengthName(String value) {
        return new JAXBElement<String>(_WavelengthName_QNAME, String.class, null, value);
    }

    /**
     * open_aperture is lower case, like aperture_rows, and is Boolean-valued, so it is written
     * without an adapter.
     */
    @XmlElementDecl(namespace = "", name = "open_aperture")
    public JAXBElement<Boolean> createOpen_Aperture(Boolean value) {
        return new JAXBElement<Boolean>(_Open_Aperture_QNAME, Boolean.class, null, value);
    }
}
