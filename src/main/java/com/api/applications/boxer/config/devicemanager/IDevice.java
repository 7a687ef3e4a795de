/*
 * Declares what a device in an acquisition protocol exposes: a name, label and version, a grid of
 * rows by columns with well geometry in millimetres, substrate and bottom-height data, and optical
 * values derived from them. Many values come as a getter/setter pair plus a matching pair for
 * their display label. An implementation can also copy itself into another protocol, export its
 * geometry as a PlateTypeConfigInfo, list the other devices of its type, and supply a writer that
 * emits it as XML.
 */
package com.api.applications.boxer.config.devicemanager;

import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.IProtocolParameter;
import com.api.applications.boxer.data.xml.IXmlDeviceWriter;
import com.api.icsconnector.data.WellInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public interface IDevice extends IProtocolParameter
{
    
	String getName();
	void setName(String name);
    
    String getLabel();
    void setLabel(String label);
    
    String getVersion();
    void setVersion(String version);
    
    String getDeviceTypeLabel();
    
    int getRows();
    void setRows(int rows);
    
    int getColumns();
    void setColumns(int columns);
    
    String getRowsLabel();
    void setRowsLabel(String rowsLabel);
    
    double getTopLeftWellCenterOffsetHorizontal_MM();
    void setTopLeftWellCenterOffsetHorizontal_MM(double topLeftWellCenterOffsetHorizontal_MM);
    
    double getTopLeftWellCenterOffsetVertical_MM();
    void setTopLeftWellCenterOffsetVertical_MM(double topLeftWellCenterOffsetVertical_MM);
    
    String getTopLeftWellCenterOffsetLabel();
    void setTopLeftWellCenterOffsetLabel(String topLeftWellCenterOffsetLabel);
    
    /**
     * Has no setter, so callers reach the well map only through this getter.
     */
    HashMap<String, WellInfo> getWellMap();
    
    String getWellParametersShape();
    void setWellParametersShape(String wellParametersShape);
    
    double getWellParametersWidth_MM();
    void setWellParametersWidth_MM(double wellParametersWidth_MM);
    
    double getWellParametersHeight_MM();
    void setWellParametersHeight_MM(double wellParametersHeight_MM);
    
    double getWellSpacingHorizontal_MM();
    void setWellSpacingHorizontal_MM(double wellSpacingHorizontal_MM);
    
    double getWellSpacingVertical_MM();
    void setWellSpacingVertical_MM(double wellSpacingVertical_MM);
    
    String getWellParametersShapeLabel();
    void setWellParametersShapeLabel(String wellParametersShapeLabel);
    
    String getWellParametersWidthLabel();
    void setWellParametersWidthLabel(String wellParametersWidthLabel);
    
    String getWellParametersHeightLabel();
    void setWellParametersHeightLabel(String wellParametersHeightLabel);
    
    String getWellSpacingLabel();
    void setWellSpacingLabel(String wellSpacingLabel);
    
    String getSubstrateMaterial();
    void setSubstrateMaterial(String substrateMaterial);
    
    double getRefractiveIndex();
    
    /**
     * Bottom height has accessors in both millimetres and micrometres; Plate's focus calculation
     * reads the millimetre form and multiplies it by 1000.
     */
    double getBottomHeight_mm();
    double getBottomHeight_um();
    void setBottomHeight_mm(double bottomHeight_mm);
    void setBottomHeight_um(double bottomHeight_um);
    
    String getBottomHeightLabel();
    void setBottomHeightLabel(String bottomHeightLabel);
    
    double getBottomHeightVariability_um();
    void setBottomHeightVariability_um(double bottomHeightVariability_um);
    void setBottomHeightVariabilityLabel(String bottomHeightVariabilityLabel);
    String getBottomHeightVariabilityLabel();

    double getSubstrateThickness_um();
    
    String getFileConfiguration( );
    void setFileConfiguration(String fileConfig);

    /**
     * Result is in micrometres; Plate adds its bottom height to the value
     * getOpticalBottomThickness_um computes.
     */
    double calculateNominalFocus_um();
    double getOpticalBottomThickness_um();
    
    boolean isLocal();
    void setLocal(boolean isLocal);
    
    /**
     * Plate answers with a new instance built by its copy constructor and attached to the given
     * protocol.
     */
    IDevice copyObject(AcquisitionProtocol parentProtocol);
    
    /**
     * In Plate, true starts from the config engine's default plate so unset fields keep default
     * values, and false starts from an empty info object.
     */
    PlateTypeConfigInfo getPlateTypeConfigInfo(boolean allFields);
    
    /**
     * Plate answers both from the PlateConfig registry, once as a map and once as a sorted vector.
     */
    Map<String, ? extends Device> getDevicesOfSameType();
    Vector<? extends Device> getDevicesOfSameType_Sorted();
    
    IXmlDeviceWriter getXmlDeviceWriter();
}
