/*
 * Wizard card where the user picks an objective lens from a combo box, adjusts a SAC slider and
 * sees the chosen lens's properties in a read-only two-column table. Current-protocol events call
 * updateGuiInfoFromProtocol, which pushes the selected lens magnification to the camera and
 * rebuilds the table. New-objective events also raise the ScanManager lens-change flag and notify
 * the microscopy and autofocus cards and the flat field correction frame.
 * retrieveProtocolInfoFromGui writes the camera geometry and lens data into the protocol's phase
 * image.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclObjectiveLensEvent;
import com.api.applications.boxer.events.PclObjectiveLensListener;
import com.api.applications.boxer.ui.components.userdefined.ObjectiveComboBox;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Wizard card for selecting the objective lens and showing its properties
 *
 */
public class ObjectiveCardPanel
  extends ProtocolEditorWizardCard
  implements TableModelListener, CrtProtocolListener, PclObjectiveLensListener
{
    private static final long serialVersionUID = 8155059717695467585L;
    
    
    private ObjectiveComboBox m_ObjectiveComboBox ;
    private JTable m_ObjectiveTable;
    /**
     * Same object as the table's model; _updateTable reaches it through
     * m_ObjectiveTable.getModel() instead of this field.
     */
    private ObjectiveTableModel m_TableModel ;
    private SacSlider m_SACSlider ;
    /**
     * Gates _objectiveUpdated, which pushes the magnification to the camera only while this is
     * true; it stays false until the constructor ends and is held false during setSelectedLenById.
     */
    private boolean m_NotifyOtherGuy;

    /** Whether current protocol events are handled */
    private boolean m_IsListening = true ;
    
    
  /**
   * Initialize a new instance
   */
  public ObjectiveCardPanel ( BoxerAppWindow aMainFrame, IProtocolEditorWizardUI theWizard, String theCardName )
    {
      super(aMainFrame, theWizard, theCardName) ;

      m_Description = "Specify the objective lens." ;

      updateTitleAndDescription();
      
      _initGUI( theWizard );

      JScrollPane sp = new JScrollPane(m_ObjectiveTable);
      // Equal preferred, minimum and maximum sizes fix the table's scroll pane at 500 by 220
      // pixels under GridBagLayout.
      Dimension scrollPaneDim = new Dimension( 500, 220 );
      sp.setPreferredSize( scrollPaneDim );
      sp.setMinimumSize( scrollPaneDim );
      sp.setMaximumSize( scrollPaneDim );

      JPanel panelObjective = new JPanel();
      add(panelObjective, BorderLayout.CENTER);
      panelObjective.setLayout(new GridBagLayout());

      // Grid rows from top to bottom are the combo box with its label, the SAC slider and the lens
      // table; y advances after each row.
      int y = 0;
      JPanel objLabelPanel = new JPanel();
      objLabelPanel.setBorder(new EmptyBorder(5,0,5,0));
      objLabelPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      objLabelPanel.add(new JLabel("Objective: ", SwingConstants.RIGHT));
      objLabelPanel.add( m_ObjectiveComboBox ) ;

      panelObjective.add(objLabelPanel, new GridBagConstraints(0,y,3,1,0,0,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0));
      y++;
      
      panelObjective.add(m_SACSlider, new GridBagConstraints(0,y,3,1,0,0,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0));
      y++;
      
      panelObjective.add(sp, new GridBagConstraints(0,y,6,1,0,0,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0));
      
      // DO THIS STUFF AT THE VERY END OF CONSTRUCTION
      EventNotifier.addPclObjectiveLensEventListener( this ) ;
      EventNotifier.addCrtProtocolEventListener( this ) ;
      
      m_NotifyOtherGuy = true;
    }

  @Override
  public void updateGuiInfoFromProtocol()
    {
      AcquisitionProtocol awp = ProtocolConfig.getCurrentProtocol(true);
      // The GUI is refreshed only when a current protocol exists; otherwise the combo and the
      // table keep their contents.
      if( awp != null )
      {
        _updateComboBox( awp ) ;
      }
    }

  @Override
  public void retrieveProtocolInfoFromGui()
    {
      AcquisitionProtocol awp = ProtocolConfig.getCurrentProtocol();

      if( awp != null )
      {
        updateProtocolWithSac() ;

        ICCamera cam = ICScanner.getSharedInstance().getCamera(); 
        
        // Pixel size is the CCD pixel size times the protocol's binning, so 6.45 µm pixels at
        // binning 2 give 12.9 µm. Magnification comes from the protocol's objective info and depth
        // of field from the ScanManager's current lens, so both must be non-null here.
        awp.getCombining().getPhaseImage().setImageGeometry(cam.getColumns(), 
                                                            cam.getRows(), 
                                                            cam.getBitsPerPixel(), 
                                                            cam.getCCDPixelSizeX_um() * awp.getCamera().getBinning(), 
                                                            Double.valueOf( awp.getObjectiveLensInfo().getMagnification() ), 
                                                            ScanManager.getSharedInstance().getCurrentLens().getDepthOfField_um());
      }
    }
  
  public float getSACCollarValue()
  {
    // The card stores no SAC value of its own; the getter and setter both use the slider.
    return m_SACSlider.getSACCollarValue();
  }

  public void setSACCollarValue( float theValue )
  {
    m_SACSlider.setSACCollarValue(theValue);
  }
  
  @Override
  public void lockUI()
    {
      // Locking disables the combo and the table and passes the lock on to the slider; unlockUI
      // reverses all three.
      m_ObjectiveComboBox.setEnabled( false );
      m_ObjectiveTable.setEnabled( false ) ;
      m_SACSlider.lockUI();
    }

  @Override
  public void unlockUI()
    {
      m_ObjectiveComboBox.setEnabled( true );
      m_ObjectiveTable.setEnabled( true ) ;
      m_SACSlider.unlockUI();
    }
  
  /**
   * Implements {@link TableModelListener#tableChanged(TableModelEvent)}
   */
  @Override
  public void tableChanged(TableModelEvent e) {
  }
  
  /**
   * Initialize the GUI
   */
  private void _initGUI( IProtocolEditorWizardUI theWizard )
    {
      m_ObjectiveComboBox = new ObjectiveComboBox( theWizard );
      Dimension sacMaxDim = new Dimension(500,UIUtility.getDefaultWidgetHeight());
      m_SACSlider = new SacSlider( null, 500 ) ;

      // Stays 0 when the combo has no selection; loadData rejects ids below 1, so the table then
      // starts empty.
      int defaultLensId = 0 ;

      // m_ObjectiveTable initialization
      if( m_ObjectiveComboBox.getSelectedItem() != null && m_ObjectiveComboBox.getSelectedItem().toString() != null )
      {
        // The selected item's text is read as the lens id; parseInt throws NumberFormatException
        // for text that is not an integer.
        defaultLensId = Integer.parseInt( m_ObjectiveComboBox.getSelectedItem().toString() ) ;
      }

      m_TableModel = new ObjectiveTableModel( defaultLensId ) ;

      m_ObjectiveTable = new JTable(m_TableModel);
      m_ObjectiveTable.getTableHeader().setReorderingAllowed(false); //don't allow user to drag columns around
      // Tooltips are turned off for both the table body and its header.
      ToolTipManager.sharedInstance().unregisterComponent( m_ObjectiveTable );
      ToolTipManager.sharedInstance().unregisterComponent( m_ObjectiveTable.getTableHeader() );
      // The card listens to its own model, and tableChanged ignores the events.
      m_TableModel.addTableModelListener(this);
    }
    
  public int getSelectedLensId()
    {
      // -1 is returned when nothing is selected or the selected entry's id is not positive;
      // _objectiveUpdated treats -1 as no lens.
      int objectiveRef = -1;
  
      Object selectedItem = m_ObjectiveComboBox.getSelectedItem();
      if( selectedItem != null )
      {
        // Combo items are cast to DeltaVisionObjectiveLensConfigInfo, so the combo must hold only
        // that type.
        DeltaVisionObjectiveLensConfigInfo obj = (DeltaVisionObjectiveLensConfigInfo)selectedItem ;
        if( obj.getId() > 0 )
        {
          objectiveRef = obj.getId();
        }
      }
      
      return objectiveRef ;
    }
    
  public void updateProtocolWithSac()
    {
      
    }
    
  public void setSelectedLenById(int theLensID)
  {
    // Suppress lens update notifications while the selection is changed programmatically
    m_NotifyOtherGuy = false;

    // Get currently selected objective and (if the combo is populated) the objective that matches the registered Id
    Object obj = null;
    // With item ids 3, 5 and 7 and theLensID 5, the loop stops at index 1. If no positive id
    // matches, the index stays -1, and JComboBox.setSelectedIndex(-1) clears the selection.
    int selectedIndex = m_ObjectiveComboBox.getSelectedIndex();
    int numItems = m_ObjectiveComboBox.getItemCount();
    DeltaVisionObjectiveLensConfigInfo dtObj = null;
    int desiredIdMatchinIndex = -1;
    for( int ii=0; ii<numItems; ii++ )
    {
      obj = m_ObjectiveComboBox.getItemAt(ii);
      if( obj != null )
      {
        dtObj = (DeltaVisionObjectiveLensConfigInfo)obj;
        int lensId = dtObj.getId();
        // Entries whose id is 0 or below are never matched, so they cannot be selected by id.
        if( lensId > 0 )
        {
          try
          {
            if( lensId == theLensID )
            {
              desiredIdMatchinIndex = ii;
              break;
            }
          }
          catch( Exception exc )
          {
            Debug.warn(this, "Failed to set selected len by id " + theLensID + " : ", exc );
          }
        }
      }
    }
    
    // Select the appropriate objective combo box index
    if( desiredIdMatchinIndex != selectedIndex )
    {
      m_ObjectiveComboBox.setSelectedIndex( desiredIdMatchinIndex );
    }
    
    // Restored so that later selections push the magnification to the camera again.
    m_NotifyOtherGuy = true;
  }

    /**
     * Applies the selected objective to the camera and refreshes the lens table.
     */
    private void _updateComboBox( AcquisitionProtocol awp )
    {
      // The camera update runs before the table rebuild. The table is built from the combo's
      // current item, not from the protocol's stored objective.
      _objectiveUpdated() ;  
      DeltaVisionObjectiveLensConfigInfo obj = (DeltaVisionObjectiveLensConfigInfo)m_ObjectiveComboBox.getSelectedItem() ;
      
      _updateTable( awp, obj ) ;
    }
    
  private void _objectiveUpdated()
    {
      // Push the selected lens magnification to the camera
      int id = getSelectedLensId();
      // Nothing happens while notifications are suppressed or while no valid lens is selected.
      if( m_NotifyOtherGuy && id != -1 )
      {
        ICLen len = ICScanner.getSharedInstance().getICLenList().getLensById( id );
        if( len != null )
        {
          AcquisitionProtocol awp = ProtocolConfig.getCurrentProtocol();
          CameraRoiSettings roi = null;
          if( awp != null )
          {
            // The ROI is passed only when a current protocol exists; otherwise null goes along
            // with the magnification.
            roi = awp.getCamera().getRoiValue();
          }
          ICScanner.getSharedInstance().getCamera().setProtocolLenMagnification( len.getMagnification(), roi );
        }
        else
        {
          // A lens id unknown to the scanner's lens list sends -1 with no ROI in place of a
          // magnification.
          ICScanner.getSharedInstance().getCamera().setProtocolLenMagnification( -1, null );
        }
      }
    }
    
    private void _updateTable( AcquisitionProtocol awp, DeltaVisionObjectiveLensConfigInfo obj )
    {
      // Clear table
      ObjectiveTableModel dtm = (ObjectiveTableModel)m_ObjectiveTable.getModel() ;
      
      // The table is always cleared first, so a null objective leaves it empty.
      dtm.removeAll() ;
      
      if( obj != null )
      {
        dtm.loadData( obj.getId() ) ;
      }
    }

  /**
   * Propagates an objective change to the dependent cards, the lens table and the flat field correction frame.
   */
  public void updateObjective( AcquisitionProtocol awp, DeltaVisionObjectiveLensConfigInfo lens )
  {
    // The order is camera, then the dependent cards, then the table, then the flat field frame.
    _objectiveUpdated();
    if( lens != null )
    {
      // With a lens, both cards receive its id; with null they get the one-argument call that
      // carries no id.
      m_ParentInternalFrame.getMicroscopyCardPanel().objectiveSelectionChanged( true, lens.id );
      m_ParentInternalFrame.getAutofocusCardPanel().objectiveSelectionChanged( true, lens.id );
    }
    else
    {
      m_ParentInternalFrame.getMicroscopyCardPanel().objectiveSelectionChanged( true );
      m_ParentInternalFrame.getAutofocusCardPanel().objectiveSelectionChanged( true );
    }
    
    _updateTable( awp, lens );
    m_MainFrame.getFlatFieldCorrectionInternalFrame().refresh();
  }

    
  /**
   * Refreshes the GUI when the current protocol changes.
   */
  @Override
  public void evtCrtProtocol( CrtProtocolEvent anEvt )
    {
      // Events are handled only while listening and only when they come from the current protocol.
      if( m_IsListening && anEvt.isFromCurrentProtocol() )
      {
        updateGuiInfoFromProtocol() ;
      }
    }

  @Override
  public void evtPclObjectiveLens( PclObjectiveLensEvent anEvt )
    {
      if( anEvt.isFromCurrentProtocol() )
        {
          // Events with any other reason are ignored.
          if ( anEvt.getReason() == PclObjectiveLensEvent.Reason.NEW_OBJECTIVE )
            {
              AcquisitionProtocol p = anEvt.getProtocol() ;
              
              if( p != null )
                {
                  // The ScanManager lens-change flag stays raised from before updateObjective
                  // until after the plate compatibility check.
                  ScanManager.getSharedInstance().s_LensChangeInProgress = true;
                  
                  // A missing objective info is created here because later reads, such as
                  // getMagnification in retrieveProtocolInfoFromGui, expect one.
                  if( p.getObjectiveLensInfo() == null )
                  {
                    p.setObjectiveLensInfo(new ObjectiveLensInfo( p ) );
                  }

                  // The lens passed on is the combo's current selection, not a lens taken from the
                  // event.
                  DeltaVisionObjectiveLensConfigInfo objCfgInfo = (DeltaVisionObjectiveLensConfigInfo)m_ObjectiveComboBox.getModel().getSelectedItem();
                  updateObjective( p, objCfgInfo );
                  
                  // Dimension change... check for compat. with current plate
                  if( BoxerAppWindow.isReady() )
                  {
                    // The plate, objective and LAF compatibility check runs only once the main
                    // window reports that it is ready.
                    BoxerAppWindow.getSharedInstance().isPlateObjectiveLAFComboValid();
                  }
                  
                  ScanManager.getSharedInstance().s_LensChangeInProgress = false;
                }
              // The GUI refresh runs even when the event carries no protocol.
              updateGuiInfoFromProtocol() ;
            }
        }        
    }
  
  /**
   * Read-only table model of key/value rows, each stored as a String[2]. getColumnName returns
   * null, so the header shows no titles.
   */
  private class ObjectiveTableModel extends AbstractTableModel
  {
    private static final long serialVersionUID = 1L;
        
    private final String[] m_ColumnNames = { "", "" };
    private final int m_Cols = m_ColumnNames.length;
    /**
     * Rows are kept in insertion order and loadData only appends, so callers clear with removeAll
     * before reloading.
     */
    private final Vector data = new Vector<String[]>();
    
    public ObjectiveTableModel( int defaultLensId )
    {
      super();
      
      // Initial load; an id below 1 leaves the model empty.
      loadData( defaultLensId );
    }

    @Override
    public int getColumnCount()
    {
      return m_Cols;
    }

    @Override
    public int getRowCount()
    {
      return data.size();
    }
    
    @Override
    public String getColumnName(int col) {
        return null;
    }

    @Override    
    public Object getValueAt(int row, int col) {
        String[] colNames = (String[]) data.elementAt( row ) ;
        return colNames[col] ;
    }

    /** Used internally by AbstractTableModel implementation */
    @Override
    public Class<?> getColumnClass(int col) {
        return ( String.class );
    }
    
    @Override
    public boolean isCellEditable( int row, int col )
    {
      return false;
    }

    private void addRow( String theKey, String theValue )
    {
      String[] r = new String[m_Cols];
      r[0] = theKey;
      r[1] = theValue;
      
      data.add(r);
    }

    public void loadData( int theObjectiveLensRef )
    {
      // Ids below 1 log a warning and return without firing a table event.
      if( theObjectiveLensRef < 1 )
      {
        Debug.warn( this, "Selected objective lens is invalid." );
        return;
      }
      
      DeltaVisionObjectiveLensConfigInfo d = BoxerConfigEngine.getSharedInstance().getDeltaVisionObjectiveLensConfigEngine().getDeltaVisionObjectiveLensConfigInfoById( theObjectiveLensRef );
      AcquisitionProtocol awp = ProtocolConfig.getCurrentProtocol();
      if( awp != null && d != null )
      {
        // Protocol's objective spec better match what's in deltavision
        ObjectiveLensInfo a = awp.getObjectiveLensInfo();
        // Rows are added only when the protocol's objective id equals the requested id; otherwise
        // the model stays empty, but the change event still fires.
        if( a != null && theObjectiveLensRef == a.getId() )
        {
          // Display depth of field
          double den = (d.getNumericalAperture()*d.getNumericalAperture()) ;
          // Example: NA 0.75 gives den 0.5625, dof 0.5/0.5625 ≈ 0.89 µm and res 0.305/0.75 ≈ 0.41
          // µm, shown as "0.9 µm" and "0.41 µm".
          double dof = 0.5 / den ;
          // Optical Resolution (um) = 0.305 / (Numerical Aperture)
          double res = 0.305 / d.getNumericalAperture() ;

          // Get the info shift, if available (may be preloaded via actual intrument)
          ICLen len = null;
          if( ICScanner.getSharedInstance() != null && ICScanner.getSharedInstance().getICLenList() != null ) 
          {
            len = ICScanner.getSharedInstance().getICLenList().getLensById( theObjectiveLensRef );
            if( len != null )
            {
              // When the instrument knows the lens, its depth of field at (0, 0) replaces the
              // computed value; the resolution stays computed.
              dof = len.getDepthOfField_um( 0, 0 );
            }
          }

          addRow( "Objective Lens ID", String.format( "%d", theObjectiveLensRef ) );
          addRow( "Description", d.getDescription() );
          addRow( "Magnification", String.format( "%.0f", d.getMagnification() ) + "X" );
          addRow( "Numerical Aperture", String.format( "%.2f", d.getNumericalAperture() ) );
          addRow( "Optical Resolution @500nm", String.format( "%.2f %s", res, "\u00b5m" ) );
          addRow( "Depth-of-Field (approx)", String.format( "%.1f %s", dof, "\u00b5m" ) );
          // The minimum Z step is half the depth of field, so 0.89 µm gives 0.44, shown as "0.4
          // µm".
          addRow( "Z Step Size (minimum)", String.format( "%.1f %s", ( 0.5*dof ), "\u00b5m" ) );
          addRow( "Working Distance", String.format( "%.2f", d.getWorkingDistance_mm() ) + " " + "mm" );
          addRow( "Focal Length", String.format( "%.1f", d.getFocalLength_mm() ) + " " + "mm" );
          addRow( "Manuf. Part Number", d.getManufacturerPN() );

          // Shift rows appear only when the instrument lens was found.
          if( len != null )
          {
            addRow( "X Shift", String.format( "%.1f %s", len.getXShift(), "\u00b5m" ) );
            addRow( "Y Shift", String.format( "%.1f %s", len.getYShift(), "\u00b5m" ) );
            addRow( "Z Shift", String.format( "%.1f %s", len.getZShift(), "\u00b5m" ) );
          }
        }
      }
      fireTableDataChanged();
    }
    
    public void removeAll()
    {
      if( data != null )
      {
        // Clearing always fires a data-changed event, even when the model was already empty.
        data.clear();
    
        fireTableDataChanged();
      }
    }
    
    private void loadDetailFromInstrument( int theLensRef )
    {
      // The lens is looked up through DeltaVisionObjectiveLensConfigEngine.getInstance() directly,
      // whereas loadData goes through BoxerConfigEngine.
      DeltaVisionObjectiveLensConfigInfo detail = DeltaVisionObjectiveLensConfigEngine.getInstance().getDeltaVisionObjectiveLensConfigInfoById( theLensRef );
      if( detail == null )
      {
      }
    }


  }
  
}
