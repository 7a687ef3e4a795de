package com.api.applications.boxer.ui.panels.protocoleditor;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.PhaseContrastDIC;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclLink3DEvent;
import com.api.applications.boxer.events.PclLink3DListener;
import com.api.applications.boxer.events.PclPolychroicListener;
import com.api.applications.boxer.ui.components.userdefined.IApertureSpinnerTableSupport;
import com.api.applications.boxer.ui.components.userdefined.ImageTypeComboBoxModel;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.ui.components.ComboBoxTableCellEditor;
import com.api.ui.components.ComboBoxTableCellRenderer;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;

/**
 * Microscopy step of the protocol editor: one table row per protocol wavelength, plus flat-field,
 * chromatic-registration and Link3D checkboxes. It feeds aperture data to the aperture spinner and
 * listens to protocol panel events.
 */
public class MicroscopyCardPanel extends ProtocolEditorWizardCard implements IApertureSpinnerTableSupport, TableModelListener, PclChannelListListener, PclCameraRoiListener
					, CrtProtocolListener, PclChannelModifiedListener, PclPolychroicListener
					, PclLink3DListener
{
    // Column Ids
    private static int EXCITATION_COL_INDEX = -1;
    private static int EMISSION_COL_INDEX = -1;
    private static int IMAGE_TYPE_COL_INDEX = -1;
    private static int OPEN_APERTURE_COL_INDEX = -1;
    private static int EDGE_CONFOCAL_MODE_COL_INDEX = -1;
    private static int EXPOSURE_COL_INDEX = -1;
    private static int APERTURE_COL_INDEX = -1;
    private static int Z_SLICES_COL_INDEX = -1;
    /**
     * The Z ids start at distinct negative values, unlike the -1 shared by the other columns.
     */
    private static int Z_STEP_COL_INDEX = -2;
    private static int Z_START_COL_INDEX = -3;
    private static int Z_SECTION_COL_INDEX = -4;
    
    // GUI elements that need to be referred to by name
	private final JCheckBox m_SaveFlatFieldCorrectionCheckBox;
	private final JCheckBox m_Link3DParametersCheckBox;

	private final JCheckBox m_ApplyFlatFieldCorrectionCheckBox;
	private final JCheckBox m_ApplyChromaticRegistrationCheckBox;
    
    final JTable m_MicroscopyTable;
    final MicroscopyTableModel m_MicroscopyTableModel;
    boolean m_IsUILocked = false;
    
    private final ComboBoxTableCellRenderer m_ImageTypeCellRenderer;

	/**
	 * m_IsListening is off only while a Link3D event is being applied.
	 */
	private boolean m_IsListening = true;	// flag to support bi-directional firing of events between this class and the protocol panel
	private boolean m_IsNotifying = true;	// flag to support bi-directional firing of events between this class and the protocol panel
	
	/**
	 * evtPclLink3D
	 * 
	 * called when a Link3D event is received
	 */
	public void evtPclLink3D(PclLink3DEvent a_Event)
	{
		// flag intra-panel listening
		m_IsListening = false;
		
		// Link3D events for any protocol other than the current one are ignored.
		if( a_Event.isFromCurrentProtocol())
		{
			AcquisitionProtocol protocol = a_Event.getProtocol();
			if( protocol != null)
			{
				ZDimensionParameters zDimensionParameters = a_Event.getZDimensionParameters();
				// The checkbox follows the event's linked state even when the link is being
				// cleared.
				m_Link3DParametersCheckBox.setSelected( zDimensionParameters.isLinked());
				if( zDimensionParameters.isLinked())
				{
					// if 3D, find feeder wavelength and set the values of the zDimensionParameters object accordingly
					Wavelength feederWavelength = _findFeederWavelength( protocol);
					if( feederWavelength != null )
					{
						// make sure zDimensionParameters is updated
						zDimensionParameters.setStarting_position( 0.0);
						// The Z settings are copied from the feeder wavelength, and the starting
						// position is always reset to 0.0.
						zDimensionParameters.setStart_index( feederWavelength.getZ_start_index());
						zDimensionParameters.setNumber_of_slices( feederWavelength.getNumZ_steps());
						zDimensionParameters.setStep_um( feederWavelength.getZ_step_um());
					}
					else
					{
						// no feeder wavelength: use defaults
						zDimensionParameters.setStarting_position( 0.0);
						// Defaults when no wavelength feeds Z: start index -1, 3 slices, and the
						// Wavelength default step.
						zDimensionParameters.setStart_index( -1);
						zDimensionParameters.setNumber_of_slices( 3);
						zDimensionParameters.setStep_um( Wavelength.getDefaultZStep_um());
						Debug.info( "There is no 3D wavelength to set Z dimension parameters...using defaults");
					}
					// push the settings back to the GUI
					updateLink3DParameters( protocol);
				}
			}
		}
		
		// undo flagging of intra-panel listening
		m_IsListening = true;
	}
	
	/**
	 * Update fields affected by user modification. Specifically, flat field correction and chromatic
	 * registration.
	 */
	public void retrieveProtocolInfoFromGui()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// With no current protocol, the checkbox states are not stored.
		if (protocol != null) {
			protocol.getCamera().setUse_ffc( m_SaveFlatFieldCorrectionCheckBox.isSelected() );
			protocol.getCamera().setApply_ffc( m_ApplyFlatFieldCorrectionCheckBox.isSelected() );
			protocol.getCamera().setApply_Chromatic_Correction( m_ApplyChromaticRegistrationCheckBox.isSelected());
		}
	}
	
	public Boolean isUILocked()
	{
		return m_IsUILocked;
	}

    //=================================================
    //
    // IApertureSpinnerTableSupport Implementation
    ///////////////////////////////////////////////////
	public Boolean isOpenAperture( int a_RowIndex)
    { 
		 return (Boolean) m_MicroscopyTableModel.getValueAt( a_RowIndex, OPEN_APERTURE_COL_INDEX);
    }
    
    public Boolean isEdgeConfocalMode( int a_RowIndex)
    { 
    	// A value of -1 means the edge-confocal column is absent, so every row answers false.
    	if( EDGE_CONFOCAL_MODE_COL_INDEX != - 1)
    	{
    		return (Boolean) m_MicroscopyTableModel.getValueAt( a_RowIndex, EDGE_CONFOCAL_MODE_COL_INDEX);
    	}
    	else
    	{
    		return false;
    	}
    }
    
	public String getExFilterName( int a_RowIndex)
    { 
		 return (String) m_MicroscopyTableModel.getValueAt( a_RowIndex, EXCITATION_COL_INDEX);
    }

	public Double getAperture( int a_RowIndex)
    { 
		 return Dbl( m_MicroscopyTableModel.getValueAt( a_RowIndex, APERTURE_COL_INDEX));
    }

    public int getSelectedRow()
    {
    	return m_MicroscopyTable.getSelectedRow(); 
    }

	public void setAperture( int a_RowIndex, Double a_ApertureValue)
    { 
		m_MicroscopyTableModel.setValueAt( a_ApertureValue, a_RowIndex, APERTURE_COL_INDEX);
    }
	
	private class ImageTypeCellRenderer extends ComboBoxTableCellRenderer
	{
	    public ImageTypeCellRenderer()
	    {
	        super(new ImageTypeComboBoxModel());
	    }
	}

	private class ImageTypeCellEditor extends ComboBoxTableCellEditor implements ActionListener
	{
		public ImageTypeCellEditor()
		{
			super(new ImageTypeComboBoxModel());

			this.setPopupMenuWidth(150);
			
			// The editor listens to its own combo box, so each choice is checked as it is made,
			// not on commit.
			addActionListener(this);
		}

		@Override
        public void actionPerformed( ActionEvent ae )
        {
			 String imageMode = (String)this.getCellEditorValue();
        	 int selectedRow = m_MicroscopyTable.getSelectedRow();
        	 
        	 // Easily backtrack to previous value...
        	 String oldValue = (String) m_MicroscopyTableModel.getValueAt(selectedRow, IMAGE_TYPE_COL_INDEX);
        	 
        	 // Whether the new value may be set in the Microscopy table
        	 boolean isValid = true;
        	 
        	 // Verify for the default value
        	 if (imageMode == null){
        		 // A null choice falls back to the 2D image type name.
        		 m_MicroscopyTable.setValueAt(ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_2D), 
        				 selectedRow, IMAGE_TYPE_COL_INDEX);
        	 } else{
        		 
        		 // Verify if user-input is valid or not
        		 // Brightfield Imaging modes
        		 if ( ImageModeConfig.isBrightFieldImagingMode(imageMode)){
        			 // Maybe excitation wavelength is not visualized in Microscopy panel 
        			 String excitationName = (String) m_MicroscopyTableModel.getValueAt(selectedRow, EXCITATION_COL_INDEX);
        			 // A row whose excitation is literally "Brightfield" passes. Any other name
        			 // must match a user-defined wavelength whose excitation filter is
        			 // "Brightfield".
        			 if (excitationName != null && !excitationName.equals("Brightfield")){
        				 DefinedWavelengthBase dWavelength = _findMatchingUserDefinedWavelength( excitationName);
        				 if (dWavelength == null || !dWavelength.getExFilterName().equals("Brightfield") ){
        					 // Rollback
        					 m_ImageTypeCellRenderer.setSelectedItem(oldValue);
        					 setSelectedItem(oldValue);
        					 String destination = imageMode +  " imaging only works with Brightfield illumination";
        					 m_MainFrame.displayStatus("Invalid imaging mode", destination);
        					 isValid = false;
        				 }
        			 }        				 
        		 }
        		 
        		 boolean is3DDeconvolutionImageMode = ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);
        		 
        		 boolean isAdvanced2DDeconvolutionImageMode = ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_ADV_2DD);
        		 
        		 // Maybe scan analysis is ticked??
        		 if ( (is3DDeconvolutionImageMode || isAdvanced2DDeconvolutionImageMode) 
        				 && ProtocolConfig.getCurrentProtocol().getReviewScanProtocol().isUseScanAnalysis() ){
        			 // Rollback
					 m_ImageTypeCellRenderer.setSelectedItem(oldValue);
					 setSelectedItem(oldValue);
					 m_MainFrame.displayStatus("Invalid imaging mode", "Advanced 2D and 3D Deconvolution are not allowed with analysis");
					 isValid = false;
				 }
        		 
        		 if (isValid){
        			 // Now set this imaging mode in m_MicroscopyTable
            		 m_MicroscopyTable.setValueAt(imageMode, selectedRow, IMAGE_TYPE_COL_INDEX);
            		 int objectiveId = m_ParentInternalFrame.getObjectiveCardPanel().getSelectedLensId();
            		 // A value of -1 means no objective is selected, and the Z step is then left
            		 // as it is.
            		 if( objectiveId != -1)
            		 {
            			 LensIdMap lensIdMap = (LensIdMap) ScanManager.getSharedInstance().getLensIdMapList().get( objectiveId);
            			 if( lensIdMap != null)
            			 {
                			// Send the Z step information to the appropriate location
                 			 ICLen objective = ICScanner.getSharedInstance().getICLenList().getLensById( objectiveId);
                			 // This reads back the mode that was just written to the row.
                			 String imageModeString = (String) m_MicroscopyTableModel.getValueAt( selectedRow, IMAGE_TYPE_COL_INDEX);
                			 
                 			 // 2D Advanced Deconvolution?
                  			if (ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_ADV_2DD)){
            					String filterCubeName = (String) m_MicroscopyTableModel.getValueAt( selectedRow, EXCITATION_COL_INDEX);
            					String secondaryEmFilter = (String) m_MicroscopyTableModel.getValueAt( selectedRow, EMISSION_COL_INDEX);            				
            					
            					DefinedWavelengthBase m_Temp_DefinedWavelength = _findMatchingUserDefinedWavelength(filterCubeName);
            				    String primaryExFilter = "";
            				    String primaryEmFilter = "";
            				    if( m_Temp_DefinedWavelength != null)
            				    {
            				    	primaryExFilter = m_Temp_DefinedWavelength.getExFilterName();
            				    	primaryEmFilter = m_Temp_DefinedWavelength.getEmFilterName();
            				    }

            					// For Advanced 2D deconvolution, the Z step is the objective's
            					// depth of field.
            					double zStepSize_um = objective.getDepthOfField_um();
            					_setZValue(zStepSize_um, selectedRow, Z_STEP_COL_INDEX);
                			 }
                			 else
                			 {
                    			 // Phase Contrast Imaging?
                    			if (ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST) ||
                    				ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_DIC)){
                    				double depth_of_field = objective.getDepthOfField_um();
                    				// For phase contrast and DIC, the Z step is derived from the
                    				// depth of field by PhaseContrastDIC.
                    				double zStepSize_um = PhaseContrastDIC.getIatiaZStepSize_um( depth_of_field); 
                    				_setZValue(zStepSize_um, selectedRow, Z_STEP_COL_INDEX);                    				
                    			}
                    			else if (ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_2D) ||
                    					 ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_2D_PSF_DECON) ||
                    					 ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_2D_REFL_DECON) ||
                    					 ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D)){
                    				// Set Z step value to 0, potentially changing Z-Section, m_Link3DParameters...!
                    				// The non-linked Z spacing is set to 0.0
                    				m_IsNotifying = false;
                    				_setZValue(0.0, selectedRow, Z_STEP_COL_INDEX);
                    				m_IsNotifying = true;
                    				_setZValue(0.0, selectedRow, Z_SECTION_COL_INDEX);
                    			}
                			 }
                 		}
        			 }

        			 // Changing to a mode with a fixed number of 3 Z slices?
        			 if (ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_DIC) ||
        					 ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST) ||
        					 ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_ADV_2DD))
        			 {
        				 // These modes always get exactly 3 slices, whatever the row held before.
        				 _setZValue(3, selectedRow, Z_SLICES_COL_INDEX);
        			 }
        			 // Changing to one of the 3D imaging mode?
        			 else if (ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_3D) || 
        					 ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION) ||
        					 ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY)) 
        			 {
        				// Ensure at least 3 Z slices
        	            Object obj = _getZValue(selectedRow, Z_SLICES_COL_INDEX);
        				// Counts already at 3 or more are kept, together with their start index.
        				int nz_step_value = Int(obj);
        				
        				if (nz_step_value < 3){
                        	// The same pattern as above: the slice count is set silently, and the
                        	// start index write notifies. With 3 slices, the start index is 1.
                        	m_IsNotifying = false;
                        	_setZValue( 3, selectedRow, Z_SLICES_COL_INDEX);
        					m_IsNotifying = true;
        					_setZValue( 1, selectedRow, Z_START_COL_INDEX);
        				}
        			
        				double zStepSize = Dbl( _getZValue( selectedRow, Z_STEP_COL_INDEX));
        					
            			// A zero step is only logged, not corrected.
            			if (zStepSize == 0){
            				Debug.info("Warning: the Z step size is zero.");
            			}
            			
						// Changing the image type affects the current feeder wavelength
						// update the link 3D parameters...
						if( m_Link3DParametersCheckBox.isSelected())
						{
							updateLink3DParameters( ProtocolConfig.getCurrentProtocol());
						}
               		 }
        			 else
        			 {
        				 // Changing to one of the fixed-z imaging modes?
            			 // Set Z slices value to 1
        				int nz_step_value = 1;
        				
                        // Fixed-Z modes get 1 slice starting at 0. The slice write is silent and
                        // the start write notifies.
                        int startingSection = 0;
                        
    					m_IsNotifying = false;
    					// force setting Z slices value to 1 with Z start set to 0
						_setZValue(nz_step_value, selectedRow, Z_SLICES_COL_INDEX);
    					m_IsNotifying = true;
    					_setZValue(startingSection, selectedRow, Z_START_COL_INDEX);
            		}
        		 }
        	 }

			// Limit exposure value to the valid range
			Wavelength wavelength = (Wavelength)ProtocolConfig.getCurrentProtocol().getWavelengths().get( selectedRow);
			Double newExposure = wavelength.validateExposure( Double.valueOf( wavelength.getExposure_sec()));
			// Comparing a Double with a double unboxes it, so this compares values, not
			// references. The table is written only when validation changed the exposure.
			if( newExposure != wavelength.getExposure_sec())
			{
				// clamp exposure value
				m_MicroscopyTable.setValueAt(newExposure, selectedRow, EXPOSURE_COL_INDEX);
			}
        }
	}
}
