package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Exclude;
import com.api.applications.boxer.data.protocoldesign.ExcludeMutable;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.ControlWellFunction;
import com.api.icsconnector.data.ControlWellType;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.utils.PlateUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Holds the wells of one plate type. One instance is shared through getCurrentProtocolInstance,
 * while the static methods work on the lists passed in and leave it untouched.
 */
public class WellInfoModel
{
    //
    //	Private data
    //
    private Vector<WellInfo> m_WellInfoList = null;
	
	
	// protocol info that describes the plate-type
	private PlateTypeConfigInfo m_PlateTypeConfigInfo = null;
    
	
	
	/************************************************************************
	 * Member Variables
	 ***********************************************************************/ 	
	/** Singleton instance */
	private static WellInfoModel s_Instance = null;
	
    /**
     * <code>getCurrentProtocolInstance</code>
     * Singleton accessor.
     *
     * @return s_Instance - current instance
     */
    public static WellInfoModel getCurrentProtocolInstance()
    {
        if(s_Instance == null)
        {
            // Created lazily. The instance has no plate type and no wells until
            // setPlateTypeConfigInfo is called.
            s_Instance = new WellInfoModel();
        }
        return s_Instance;
    }
	
	
	
	/************************************************************************
	 * Static Utility Methods
	 ***********************************************************************/
	/************************************************************************
	 * <code>buildRepresentativeWellInfo</code>
	 * Builds a WellInfo describing the first well of the plate type. The
	 * Y origin is mirrored when the Y axis is not inverted.
	 *
	 * @param inPlateTypeConfigInfo
	 * @return
	 ***********************************************************************/
    public static WellInfo buildRepresentativeWellInfo( PlateTypeConfigInfo inPlateTypeConfigInfo )
	{
		WellInfo retWellInfo = new WellInfo();
		
		if(inPlateTypeConfigInfo != null)
		{
			int rows = inPlateTypeConfigInfo.getRows();
			int cols = inPlateTypeConfigInfo.getColumns();
			
			// WellInfo positions are returned as SYSTEM positions. No need
			// to translate, these should be natural positions.
			float originPositionX = inPlateTypeConfigInfo.getWellOriginX_um();
			float originPositionY = inPlateTypeConfigInfo.getWellOriginY_um();
			
			if(BoxerAppWindow.isReady() && !BoxerAppWindow.getSharedInstance().isYAxisInverted())
			{
				// Mirrors the origin about 85480 um, so an origin of 11240 becomes 74240. If the
				// window is not ready, the configured origin is kept.
				originPositionY = 85480.0F - inPlateTypeConfigInfo.getWellOriginY_um();
			}
			
			float wellSpacingX_um = inPlateTypeConfigInfo.getWellSpacingX_um();
			float wellSpacingY_um = inPlateTypeConfigInfo.getWellSpacingY_um();
			
			if(rows == 1)
				wellSpacingY_um = 0;
			if(cols == 1)
				wellSpacingX_um = 0;
			// If either spacing is zero, both are replaced by the well size. A 1 x 12 strip
			// therefore reports its well size as X spacing even when its configured X spacing is
			// nonzero.
			if(wellSpacingX_um == 0 || wellSpacingY_um == 0)
			{
				wellSpacingX_um = inPlateTypeConfigInfo.getWellSizeX_um();
				wellSpacingY_um = inPlateTypeConfigInfo.getWellSizeY_um();
			}
			
			float wellWidth_um = inPlateTypeConfigInfo.getWellSizeX_um();
			float wellHeight_um = inPlateTypeConfigInfo.getWellSizeY_um();
			// 0 = round, 1 = square
			int wellShape = 0;
			// A null or unrecognised shape leaves the well round.
			if(inPlateTypeConfigInfo.getPlateShape() != null)
			{
				if(inPlateTypeConfigInfo.getPlateShape().equalsIgnoreCase("round"))
				{
					wellShape = 0;
				}
				else if(inPlateTypeConfigInfo.getPlateShape().equalsIgnoreCase("square"))
				{
					wellShape = 1;
				}
			}
			
			// Row step direction depends on the Y axis orientation
			double spacingY = inPlateTypeConfigInfo.getWellSpacingY_um();
			if(BoxerAppWindow.isReady() && !BoxerAppWindow.getSharedInstance().isYAxisInverted())
			{
				spacingY = spacingY * -1.0;
			}
			
			retWellInfo.setNominalCenterPositionX_um( originPositionX );
			retWellInfo.setNominalCenterPositionY_um( originPositionY );
			retWellInfo.setWellColLabel( PlateUtility.getPlateColumnLabel(0) );
			retWellInfo.setWellRowLabel( PlateUtility.getPlateRowLabel(0) );
			retWellInfo.setWellCol(0);
			retWellInfo.setWellRow(0);
			retWellInfo.setWellSpacingY_um( wellSpacingY_um );
			retWellInfo.setWellSpacingX_um( wellSpacingX_um );
			retWellInfo.setInternalWellWidth_um( wellWidth_um );
			retWellInfo.setInternalWellHeight_um( wellHeight_um );
			retWellInfo.setWellShape( wellShape );
		}
		return retWellInfo;
	}
	
	
	/************************************************************************
	 * <code>initWellInfoList</code>
	 *
	 * @param inPlateTypeConfigInfo
	 * @param inWellInfoList
	 ***********************************************************************/
    public static void initWellInfoList( PlateTypeConfigInfo inPlateTypeConfigInfo, Vector<WellInfo> inWellInfoList )
    {
		// Appends to the given list without clearing it; a null config adds nothing. With a
		// config, the list must be non-null. Wells are added row by row, so index = row * cols +
		// col.
		if(inPlateTypeConfigInfo != null)
		{
			int rows = inPlateTypeConfigInfo.getRows();
			int cols = inPlateTypeConfigInfo.getColumns();
			
			// WellInfo positions are returned as SYSTEM positions. No need
			// to translate, these should be natural positions.
			float originPositionX = inPlateTypeConfigInfo.getWellOriginX_um();
			float originPositionY = inPlateTypeConfigInfo.getWellOriginY_um();
			if(BoxerAppWindow.isReady() && !BoxerAppWindow.getSharedInstance().isYAxisInverted())
			{
				// Same mirroring as in buildRepresentativeWellInfo. It pairs with the sign flip of
				// spacingY below.
				originPositionY = 85480.0F - inPlateTypeConfigInfo.getWellOriginY_um();
			}
			float wellSpacingX_um = inPlateTypeConfigInfo.getWellSpacingX_um();
			float wellSpacingY_um = inPlateTypeConfigInfo.getWellSpacingY_um();
			if(rows == 1)
				wellSpacingY_um = 0;
			if(cols == 1)
				wellSpacingX_um = 0;
			// Same fallback as in buildRepresentativeWellInfo: one zero spacing replaces both
			// spacings with the well size.
			if(wellSpacingX_um == 0 || wellSpacingY_um == 0)
			{
				wellSpacingX_um = inPlateTypeConfigInfo.getWellSizeX_um();
				wellSpacingY_um = inPlateTypeConfigInfo.getWellSizeY_um();
			}
			float wellWidth_um = inPlateTypeConfigInfo.getWellSizeX_um();
			float wellHeight_um = inPlateTypeConfigInfo.getWellSizeY_um();
			// 0 = round, 1 = square
			int wellShape = 0;
			if(inPlateTypeConfigInfo.getPlateShape() != null)
			{
				if(inPlateTypeConfigInfo.getPlateShape().equalsIgnoreCase("round"))
				{
					wellShape = 0;
				}
				else if(inPlateTypeConfigInfo.getPlateShape().equalsIgnoreCase("square"))
				{
					wellShape = 1;
				}
			}
			
			// Row step direction depends on the Y axis orientation
			double spacingY = inPlateTypeConfigInfo.getWellSpacingY_um();
			if(BoxerAppWindow.isReady() && !BoxerAppWindow.getSharedInstance().isYAxisInverted())
			{
				// Together with the mirrored origin, rows step downward. An origin of 74240 with
				// spacing 9000 puts row 1 at 65240, so the sign flip and the mirroring must change
				// together.
				spacingY = spacingY * -1.0;
			}
			
			float nominalCenterY_um = originPositionY;
			for(int row = 0; row < rows; row++)
			{
				float nominalCenterX_um = originPositionX;
				for(int col = 0; col < cols; col++)
				{
					WellInfo wellInfo = new WellInfo();
					wellInfo.setNominalCenterPositionX_um( nominalCenterX_um );
					wellInfo.setNominalCenterPositionY_um(nominalCenterY_um );
					wellInfo.setWellColLabel( PlateUtility.getPlateColumnLabel( col ) );
					wellInfo.setWellRowLabel( PlateUtility.getPlateRowLabel( row ) );
					wellInfo.setWellCol( col );
					wellInfo.setWellRow( row );
					wellInfo.setWellSpacingY_um( wellSpacingY_um );
					wellInfo.setWellSpacingX_um( wellSpacingX_um );
					wellInfo.setInternalWellWidth_um( wellWidth_um );
					wellInfo.setInternalWellHeight_um( wellHeight_um );
					wellInfo.setWellShape( wellShape );
					inWellInfoList.addElement(wellInfo);
					// The X step uses the configured spacing, not the adjusted wellSpacingX_um
					// stored on the well. Falling back to the well size therefore never moves a
					// well.
					nominalCenterX_um = nominalCenterX_um + inPlateTypeConfigInfo.getWellSpacingX_um();
				}
				nominalCenterY_um = (float)(nominalCenterY_um + spacingY);
			}
		}
    }
    	
    
    	
    /************************************************************************
     * <code>buildWellInfoList</code>
     * @param inPlateTypeConfigInfo
     * @param inCurrentProtocol
     * @return
     ***********************************************************************/
    public static Vector<WellInfo> buildWellInfoList( PlateTypeConfigInfo inPlateTypeConfigInfo, 
    		AcquisitionProtocol inCurrentProtocol )
    {
        // The assert is checked only when assertions are enabled. A null protocol falls back to
        // the current protocol inside updateWellInfoListPanels.
        assert (inCurrentProtocol != null);
        Vector<WellInfo> wellInfoList = new Vector<WellInfo>();
        // This is a fresh model, not the singleton, so the singleton's list stays as it was.
        WellInfoModel wellInfoModel = new WellInfoModel();
        wellInfoModel.setPlateTypeConfigInfo( inPlateTypeConfigInfo );
        // Never null here, because setPlateTypeConfigInfo always assigns a new list.
        wellInfoList = wellInfoModel.getWellInfoList();
        
        updateWellInfoListPanels( inCurrentProtocol, wellInfoList );
        return wellInfoList;
    }
    
    
    
    
    /**
     * <code>buildFieldToWellMap</code>
     * Create a map connecting 0 based field index to corresponding well that that
     * field is part of.
     * 
     * @param inPlateTypeConfigInfo
     * @param inExcludes
     * @param inNbrFields
     * @param inWellInfoList
     * @return fieldToWellMap indexed by field number to WellInfo
     */
    public static Map<Integer, WellInfo> buildFieldToWellMap( PlateTypeConfigInfo inPlateTypeConfigInfo, 
    		Set<Exclude> inExcludes, int inNbrFields, Vector<WellInfo> inWellInfoList ) 
    {
    	Map<Integer, WellInfo> fieldToWellMap = new HashMap<Integer, WellInfo>();
    	
    	// early out if there is no plate viewer UI
    	if(null == BoxerAppWindow.getPlateViewerUI())
    	{
    		return fieldToWellMap;
    	}
    	
    	
    	// map excludes by row, column so we can associate them with
    	// wells
    	if(inExcludes == null)
    	{
    		// prevent an error below
    		inExcludes = new HashSet<>();
    	}
    	
    	// map 1 based row, col to WellInfo
    	Map<RowColumn, WellInfo> rowColToWellInfoMap = new HashMap<RowColumn, WellInfo>();
    	for (WellInfo wi: inWellInfoList) 
    	{
    		// note the well info is 0 based while the exclude is 1 based
    		rowColToWellInfoMap.put(new RowColumn(wi.getWellRow()+1, wi.getWellCol()+1), wi);
    	}
    	
    	// map 1 based row, col to Exclude
    	Map<RowColumn, Exclude> rowColToExcludeMap = new HashMap<RowColumn, Exclude>();
    	for (Exclude ex : inExcludes) 
    	{
    		// If two excludes share a row and column, the one iterated last wins.
    		rowColToExcludeMap.put(new RowColumn(ex.getRow(), ex.getCol()), ex);
    	}
    	
    	// Create well mapping for each field, taking into accounts all excludes
		for (int field = 0; field<inNbrFields; field++)
		{
			rowColLoop:
			for (int col = 1; col<= inPlateTypeConfigInfo.getColumns(); col++)
			{
				for (int row = 1; row<= inPlateTypeConfigInfo.getRows(); row++)
				{
					RowColumn rowCol = new RowColumn(row, col);
					// only consider the well to match when we have no exclude for the row, col
					// entirely, or when the exclude lists fields that do not include this field
					if (!rowColToExcludeMap.containsKey(rowCol)) 
					{
						// If the well list has no well at this row and column, the field maps to
						// null.
						fieldToWellMap.put(field, rowColToWellInfoMap.get(rowCol));
						break rowColLoop; // break out of all loops; found the well the field corresponds to
					}
					else 
					{
						// found a row, col exclude record
						Exclude e = rowColToExcludeMap.get(rowCol);
						// An exclude that lists no fields excludes the whole well, so the scan
						// moves to the next row.
						if (e.getImmutableFields().size() > 0 ) 
						{
							// exclude record with specific fields
							if (!e.getImmutableFields().contains(Integer.valueOf(field))  ) 
							{
								// the field is not excluded for this well
								fieldToWellMap.put(field, rowColToWellInfoMap.get(rowCol));
								break rowColLoop; // break out of all loops; found the well the field corresponds to
							}
						}
					}
				}
			} 
		}
    	// A field that every well excludes is absent from the map.
    	return fieldToWellMap;
    }
    
    
    
    
    /************************************************************************
     * <code>findNearestWell</code>
     * Convenience method. Returns closest well of first argument to supplied
     * point. The well center positions are in system positional values which 
     * is the same reference system we expect for the x and y values.
     * 
     * @param inWellInfoList
     * @param inX system position x in um
     * @param inY system position y in um
     * @return
     ***********************************************************************/
    public static WellInfo findNearestWell( Vector<WellInfo> inWellInfoList, double inX, double inY)
    {
    	WellInfo nearestWellInfo = null;
    	// Squared distances keep the same order as distances, without a square root. Ties keep the
    	// earlier well, and an empty list returns null.
    	double minimumSquaredDistance = Double.MAX_VALUE;
    	for (WellInfo wi: inWellInfoList) 
    	{
    		// the positions are intended as system positional values as are X, Y
    		double cX = wi.getCenterPositionX_um();
    		double cY = wi.getCenterPositionY_um();
    		
    		double squaredDistance = (inX-cX)*(inX-cX) + (inY-cY)*(inY-cY);
    		if (squaredDistance < minimumSquaredDistance)
    		{
    			minimumSquaredDistance = squaredDistance;
    			nearestWellInfo = wi;
    		}
    	}
    	return nearestWellInfo;
    }
    
    
    
    
    public static void updateWellInfoListPanels( AcquisitionProtocol inCurrentProtocol,
    		Vector<WellInfo> inWellInfoList )
    {
    	FieldSetupModel fieldSetupModel = null;
    	
    	if (inCurrentProtocol == null)
    	{
    		inCurrentProtocol = ProtocolConfig.getCurrentProtocol();
    	}
    	
    	// If both the argument and the current protocol are null, the singleton model is fetched
    	// but nothing below runs.
    	if (	inCurrentProtocol == null || 
				ProtocolConfig.getCurrentProtocol() == inCurrentProtocol )
		{
    		// normal situation; the protocol is the current protocol,
    		// so the singleton field setup model applies
			fieldSetupModel = FieldSetupModel.getInstance();
		}
		else
		{
			// A protocol other than the current one gets its own model, so the singleton's
			// settings are not applied to it.
			fieldSetupModel = new FieldSetupModel(inCurrentProtocol);	
		}
    	
    	if ((inCurrentProtocol != null) && (inWellInfoList != null))
    	{
			// Get all the panels and update the WellInfoList.
			Vector<CCDPanelInfo> CCDPanelInfoList = null;
			CCDPanelInfo ccdPanelInfoSrc = null;
			
			//
			//	Set all of the panels
			//
			double panelSpaceX = 0.0;
			double panelSpaceY = 0.0;
			
			// A failing getter leaves its spacing at 0.0. If only the Y getter fails, X keeps its
			// value.
			try	{
				panelSpaceX = fieldSetupModel.getFixedSpacingXY_X();
				panelSpaceY = fieldSetupModel.getFixedSpacingXY_Y();
			}
			catch (Exception exception)	{
				// ignore, just use defaults
			}
			
			CCDPanelInfoList = fieldSetupModel.getPanelInfoList();
			
			
			for(int nIndex = 0; nIndex < inWellInfoList.size(); nIndex++)
			{
				WellInfo wellInfo = inWellInfoList.elementAt(nIndex);
				wellInfo.setNumberOfCCDRows(fieldSetupModel.getCurrentNumRows());
				wellInfo.setNumberOfCCDCols(fieldSetupModel.getCurrentNumCols());
				
				// SYSTEM position
				double wellIndexPositionXBefore = wellInfo.getNominalCenterPositionX_um();
				double wellIndexPositionYBefore = wellInfo.getNominalCenterPositionY_um();
				// Center = nominal + shift, so nominal 14380 with shift 250 gives 14630. The sum
				// starts from the nominal position on each call, so repeated updates do not add
				// the shift twice.
				wellIndexPositionXBefore += fieldSetupModel.getShiftPositionX();
				wellIndexPositionYBefore += fieldSetupModel.getShiftPositionY();
				
				// SYSTEM position. These correspond to CENTER POSITION of panel
				double positionX = wellIndexPositionXBefore;
				double positionY = wellIndexPositionYBefore;
				wellInfo.setCenterPositionX_um(positionX);
				wellInfo.setCenterPositionY_um(positionY);
				wellInfo.setPanelSpaceX(panelSpaceX);
				wellInfo.setPanelSpaceY(panelSpaceY);
				
				Vector<CCDPanelInfo> hashCCDPanelInfoList = new Vector<CCDPanelInfo>();
				// With no panel list, each well still gets an empty panel vector.
				if(CCDPanelInfoList != null)
				{
					for (int i = 0; i < CCDPanelInfoList.size(); i++)
					{
						ccdPanelInfoSrc = CCDPanelInfoList.elementAt(i);
									
						// Each well gets its own panel copies. Sorting one well's panels later
						// leaves the other wells and the model's list untouched.
						CCDPanelInfo ccdPanelInfo = new CCDPanelInfo();
						ccdPanelInfo.setCCDPanelHeight(ccdPanelInfoSrc.getCCDPanelHeight());
						ccdPanelInfo.setCCDPanelWidth(ccdPanelInfoSrc.getCCDPanelWidth());
						ccdPanelInfo.setRowIndexInWell(ccdPanelInfoSrc.getRowIndexInWell());
						ccdPanelInfo.setColIndexInWell(ccdPanelInfoSrc.getColIndexInWell());
						ccdPanelInfo.setFieldIndex(ccdPanelInfoSrc.getFieldIndex());
									
						// SYSTEM positions. These correspond to the CENTER POSITION of the panel,
						// offset from the well center
						double panelCenterX = wellInfo.getCenterPositionX_um() + ccdPanelInfoSrc.getPanelCenterPositionX();
						double panelCenterY = wellInfo.getCenterPositionY_um() + ccdPanelInfoSrc.getPanelCenterPositionY();
						ccdPanelInfo.setPanelCenterPositionX(panelCenterX);
						ccdPanelInfo.setPanelCenterPositionY(panelCenterY);
						hashCCDPanelInfoList.addElement(ccdPanelInfo);
					}
				}
				wellInfo.setCCDPanelVector( hashCCDPanelInfoList );
				// Every field is selected until the protocol's excludes below leave some out.
				wellInfo.setExcludedFields( new ArrayList<Integer>() );
			}
			
			//
			//	Set the excluded fields
			//
			if(inCurrentProtocol.getPlateMap().getAcquisitionMap() != null)
			{
				//	Create a hash map of all of the wells that can be compared to
				// the exclusion list. Note that the exclusion list is 1 based,
				// 1 being the first column and first row
				HashMap<String, WellInfo> hashWellInfoList = new HashMap<String, WellInfo>();
				for(int nIndex = 0; nIndex < inWellInfoList.size(); nIndex++)
				{
					WellInfo wellInfo = inWellInfoList.elementAt(nIndex);
					Integer rowInt = new Integer(0);
					Integer colInt = new Integer(0);
					rowInt = new Integer(wellInfo.getWellRow());
					colInt = new Integer(wellInfo.getWellCol());
						
					// This 0 based "row.col" format must match the keys built from the excludes
					// below.
					String wellKeyString = ""+rowInt+"."+colInt;
					hashWellInfoList.put(wellKeyString, wellInfo);
				}
				
				Set<Exclude> stringListSet = null;
				stringListSet = inCurrentProtocol.getPlateMap().getAcquisitionMap().getExcludes();
				if((stringListSet != null) && (stringListSet.size() > 0))
				{
					Object [] objectListSet = null;
					objectListSet = stringListSet.toArray(new Exclude[0]);
					Exclude exclude = null;
					for(int nIndex = 0; nIndex < objectListSet.length; nIndex++)
					{
						exclude = (Exclude)objectListSet[nIndex];
						Integer rowInt = new Integer(0);
						Integer colInt = new Integer(0);
						// Excludes are 1 based and the well keys are 0 based, so an exclude at row
						// 2, column 3 looks up "1.2". An exclude outside the plate finds no well
						// and is skipped.
						rowInt = new Integer(exclude.getRow()-1);
						colInt = new Integer(exclude.getCol()-1);
						
						String wellKeyString = ""+rowInt+"."+colInt;
						WellInfo wellInfo = hashWellInfoList.get(wellKeyString);
						// A well with no matching exclude keeps every field selected.
						if(wellInfo != null)
						{
							// Every exclude must be an ExcludeMutable; any other Exclude
							// implementation throws a ClassCastException here.
							wellInfo.setExcludedFields(((ExcludeMutable)exclude).getFields());
						}
					}
				}
			}
			
			//
			//	Set ControlWell info
			//
				if(inCurrentProtocol.getPlateMap().getControlMap() != null)
				{
					// control wells are not applied to point-list protocols
			        if(!inCurrentProtocol.isPointList())
			        {
						WellInfo wellInfo = null;
						HashMap<String, ControlWellType> hashWellInfoList = inCurrentProtocol.getPlateMap().getControlMap().getControlWells();
						if(hashWellInfoList != null)
						{
							for(int nIndex = 0; nIndex < inWellInfoList.size(); nIndex++)
							{
								wellInfo = inWellInfoList.elementAt(nIndex);
								String wellKeyString = wellInfo.getWellID();
								if(hashWellInfoList.containsKey(wellKeyString) == true)
								{
									ControlWellType controlWellType = hashWellInfoList.get(wellKeyString);
									// This runs after the excludes were set, so ALWAYS drops every
									// exclusion and NEVER_RS overwrites them. Running it before
									// the exclude pass would let that pass undo both.
									if(controlWellType.m_Function == ControlWellFunction.ALWAYS)
									{
										// ALWAYS do this Control Well.  So clear the excluded list.
										wellInfo.getExcludedFields().clear();
									}
									if(controlWellType.m_Function == ControlWellFunction.NEVER_RS)
									{
										// NEVER do this Control Well.  Set the exclude field to -1 which is invalid.
										List<Integer> excludedFields = new ArrayList<Integer> ();
										excludedFields.add(-1);
										wellInfo.setExcludedFields(excludedFields);
									}
									// Wells missing from the control map get a null type below. If
									// the control map or its well map is null, or the protocol is
									// a point list, control types keep their earlier values.
									wellInfo.setControlWellType(hashWellInfoList.get(wellKeyString));
								}
								else
								{
									// not a control well do no processing
									wellInfo.setControlWellType(null);
								}
							}
						}
			        }
				}
    	}
    }
    
    

    
    /**
     * <code>containsWellsNearTheEdge</code>
     * @return
     */
    public boolean containsWellsNearTheEdge()
    {
        boolean inputFile = false;
        Vector<WellInfo> wellInfoList = getWellInfoList();
        if(wellInfoList != null)
        {
            // Stops at the first enabled well that is close to the edge. Disabled wells are
            // ignored, and a null list gives false.
            for(int i = 0; i < wellInfoList.size() && !inputFile; i++)
            {
                WellInfo transWellInfo = wellInfoList.elementAt(i);
                if(transWellInfo.isEnabled())
                {
                    if(transWellInfo.isCloseToEdge())
                    {
                        inputFile = true;
                    }
                }
            }
        }
        return inputFile;
    }
	
	
	
    /************************************************************************
     * Data accessors
     ***********************************************************************/
    /**
     * <code>getWellInfoList</code>
     * return WellInfo objects used during this Scan Setup operation
     *
     * @return m_WellInfoList
     */
    public Vector<WellInfo> getWellInfoList()
    {
        return m_WellInfoList;
    }
    
    
	/**
	 * <code>clearWellInfoList</code>
	 */
	public void clearWellInfoList()
	{
		//
		//	Objects will be garbage collected as appropriate
		//
		m_WellInfoList = null;
	}
    

	
	
	/************************************************************************
	 * <code>getPlateTypeConfigInfo</code>
	 *
	 * @return m_PlateTypeConfigInfo
	 ***********************************************************************/
	public PlateTypeConfigInfo getPlateTypeConfigInfo()
	{
		return m_PlateTypeConfigInfo;
	}
		
		
	/************************************************************************
	 * <code>setPlateTypeConfigInfo</code>
	 *
	 * @param plateTypeConfigInfo
	 ***********************************************************************/
	public void setPlateTypeConfigInfo( PlateTypeConfigInfo plateTypeConfigInfo)
	{
		m_PlateTypeConfigInfo = plateTypeConfigInfo;
		// Replaces the list and discards panels, excludes and control types set earlier. Call
		// updateSelectedWells afterwards to set them again.
		m_WellInfoList = new Vector<WellInfo>();
		initWellInfoList( m_PlateTypeConfigInfo, m_WellInfoList );
	}
	
	
	
	/************************************************************************
	 * <code>getRepresentativeWellInfo</code>
	 * @return
	 ***********************************************************************/
	public WellInfo getRepresentativeWellInfo()
	{
		// Built fresh from the config on each call, with no shift or panels applied.
		return buildRepresentativeWellInfo( m_PlateTypeConfigInfo );
	}
	
	
	
	/************************************************************************
	 * Utility Methods
	 ***********************************************************************/
	
	/**
	 * <code>updateSelectedWells</code>
	 * Completely recalculate the wellInfoList object within the scope of this
	 * model.
	 * 
	 * @param inCurrentProtocol
	 */
	public void updateSelectedWells(AcquisitionProtocol inCurrentProtocol)
	{
		updateWellInfoListPanels(inCurrentProtocol, m_WellInfoList);
	}
	
	

	/************************************************************************
	 * <code>updateScanSetupInfoFromGUI</code>
	 *
	 * @param scanSetupInfo
	 ***********************************************************************/
	public synchronized void updateScanSetupInfoFromGUI( ScanSetupInfo scanSetupInfo )
	{
		Vector<WellInfo> wellInfoList = getWellInfoList();
		if(wellInfoList != null)
		{
			//
			//	Just for convenience
			//
			PlateTypeConfigInfo plateTypeConfigInfo = getPlateTypeConfigInfo();
			// Without a plate type the loops below add nothing, and an empty selection is stored.
			int rows = plateTypeConfigInfo != null ? plateTypeConfigInfo.getRows() : 0;
			int cols = plateTypeConfigInfo != null ? plateTypeConfigInfo.getColumns() : 0;
			
			Vector<WellInfo> selectedWellInfoList = new Vector<WellInfo>();
			HashMap<Integer, WellInfo> wellMap = new HashMap<Integer, WellInfo>();
			for(WellInfo wellInfo : wellInfoList)
			{
				// The key is row + 100000 * col, so row 3, column 12 gives 1200003. Keys stay
				// distinct while rows stay below 100000, and the lookups below must use the same
				// formula.
				Integer hashKey = new Integer(wellInfo.getWellRow() + (100000 * wellInfo.getWellCol()));
				wellMap.put(hashKey, wellInfo);
			}
			
			Integer hashKey = null;
			WellInfo wellInfo = null;
			// Only wells with at least one selected field enter the list. An unrecognised pattern
			// leaves it empty, and the empty list is still stored.
			if(scanSetupInfo.getAcquisitionPattern() == ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_RASTER)
			{
				for(int row = 0; row < rows; row++)
				{
					for(int col = 0; col < cols; col++)
					{
						hashKey = new Integer(row + (100000 * col));
						// Every row and column of the plate type needs a well in the list. A
						// missing one yields null, and hasSelectedFields then throws.
						wellInfo = wellMap.get(hashKey);
						if(wellInfo.hasSelectedFields())
						{
							selectedWellInfoList.addElement(wellInfo);
						}
					}
				}
			}
			else if(scanSetupInfo.getAcquisitionPattern() == ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_SNAKE)
			{
				Vector<Vector<WellInfo>> rowList = new Vector<Vector<WellInfo>>();
				for(int row = 0; row < rows; row++)
				{
					Vector<WellInfo> colRowList = new Vector<WellInfo>();
					for(int col = 0; col < cols; col++)
					{
						hashKey = new Integer(row + (100000 * col));
						wellInfo = wellMap.get(hashKey);
						if(wellInfo.hasSelectedFields())
						{
							colRowList.addElement(wellInfo);
						}
					}
					if(colRowList.size() > 0)
					{
						rowList.addElement(colRowList);
					}
				}
				
				Vector<WellInfo> rowValue = null;
				for(int row = 0; row < rowList.size(); row++)
				{
					rowValue = rowList.elementAt(row);
					// Parity counts only rows that kept at least one selected well, since empty
					// rows were dropped above. With wells selected in plate rows 0 and 2 only, row
					// 2 is the second entry and runs in reverse.
					if((row % 2) == 0)
					{
						//	Even numbered rows go forward
						for(int col = 0; col < rowValue.size(); col++)
						{
							selectedWellInfoList.addElement( rowValue.elementAt(col));
						}
					}
					else
					{
						//	Odd numbered rows go reverse
						if(rowValue.size() > 0)
						{
							for(int col = (rowValue.size() - 1); col >= 0; col--)
							{
								selectedWellInfoList.addElement(rowValue.elementAt(col));
							}
						}
					}
				}
			}
			else if(scanSetupInfo.getAcquisitionPattern() == ProtocolConfigConstants.AcquisitionModeDirection.VERTICAL_RASTER)
			{
				for(int col = 0; col < cols; col++)
				{
					for(int row = 0; row < rows; row++)
					{
						hashKey = new Integer(row + (100000 * col));
						wellInfo = wellMap.get(hashKey);
						if(wellInfo.hasSelectedFields())
						{
							selectedWellInfoList.addElement(wellInfo);
						}
					}
				}
			}
			else if(scanSetupInfo.getAcquisitionPattern() == ProtocolConfigConstants.AcquisitionModeDirection.VERTICAL_SNAKE)
			{
				Vector<Vector<WellInfo>> colList = new Vector<Vector<WellInfo>>();
				for(int col = 0; col < cols; col++)
				{
					Vector<WellInfo> rowColList = new Vector<WellInfo>();
					for(int row = 0; row < rows; row++)
					{
						hashKey = new Integer(row + (100000 * col));
						wellInfo = wellMap.get(hashKey);
						if(wellInfo.hasSelectedFields())
						{
							rowColList.addElement(wellInfo);
						}
					}
					if(rowColList.size() > 0)
					{
						colList.addElement(rowColList);
					}
				}
				
				Vector<WellInfo> colValue = null;
				for(int col = 0; col < colList.size(); col++)
				{
					colValue = colList.elementAt(col);
					// Parity counts only columns that kept at least one selected well, since empty
					// columns were dropped above. The direction alternates over non-empty columns,
					// not over plate columns.
					if((col % 2) == 0)
					{
						//	Even numbered columns go forward
						for(int row = 0; row < colValue.size(); row++)
						{
							selectedWellInfoList.addElement(colValue.elementAt(row));
						}
					}
					else
					{
						//	Odd numbered columns go reverse
						if(colValue.size() > 0)
						{
							for(int row = colValue.size() - 1; row >= 0; row--)
							{
								selectedWellInfoList.addElement(colValue.elementAt(row));
							}
						}
					}
				}
			}
			
			//
			//	Sort the panels of each selected well unless a mini scan is running
			//
			if(!NonProtocolModel.getInstance().isMiniScanInProgress())
			{
				// Uses the current protocol's model, which may differ from the one the wells were
				// updated with. Sorting is skipped while a mini scan is in progress.
				FieldSetupModel fieldSetupModel = new FieldSetupModel( ProtocolConfig.getCurrentProtocol() );
				for(WellInfo wellInfoValue : selectedWellInfoList)
				{
					// method does not return any value, it is a sort
					fieldSetupModel.sortFields( wellInfoValue.getCCDPanelVector() );
				}
			}
		
			scanSetupInfo.setSelectedWellInfoList( selectedWellInfoList );
		}
	}
	
	
	
	
	
}
