/*
 * Popup menu offering Delete, Export and Import for the field placement points held by a
 * FieldSetupModel. The constructor builds the items, routes their clicks to actionPerformed, and
 * subscribes to model property changes and plate map events so that _setupMenu re-evaluates item
 * enablement whenever the selection or the spacing mode changes. Items are enabled only for CUSTOM
 * or POINTLIST spacing, and actionPerformed checks the type again before acting. Export and import
 * go through lazily created file choosers and hand the chosen path or file to the model's
 * writeFieldList or readFieldList.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.applications.boxer.events.PclPlateMapListener;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel.FieldSpacingType;
import com.api.framework.util.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * One instance is the listener for its own menu items, the model and the plate map notifier, so
 * all enable-state updates and actions meet in this class.
 */
class FieldSetupPopupMenu extends JPopupMenu
    implements ActionListener, PclPlateMapListener, PropertyChangeListener {
    
    private FieldSetupModel m_Model;
    private JMenuItem m_DeleteItem;
    private AbstractButton m_ExportItem;
    private AbstractButton m_ImportItem;
    private BugFixFileChooser m_saveAsChooser;
    private BugFixFileChooser m_loadChooser;
    /**
     * Given without a dot because FileNameExtensionFilter takes bare extensions; DEXT carries the
     * dot for appending to export paths.
     */
    private static final String EXT = "xfpf";
    private static final String DEXT = ".xfpf";
    
    public FieldSetupPopupMenu( FieldSetupModel model ) {
        m_Model = model;
        m_DeleteItem = new JMenuItem( "Delete" );
        m_DeleteItem.addActionListener( this );

        m_ExportItem = new JMenuItem( "Export" );
        m_ExportItem.addActionListener( this );
        m_ImportItem = new JMenuItem( "Import" );
        m_ImportItem.addActionListener( this );

        add( m_DeleteItem );
        add( m_ExportItem );
        add( m_ImportItem );

        // Run once here so the initial enable state matches the model before any event arrives.
        _setupMenu();
        
        m_Model.addPropertyChangeListener( this );
        EventNotifier.addPclPlateMapEventListener( this );
    }
    
    @Override
    public void evtPclPlateMap(PclPlateMapEvent evt) {
        // Events from other protocols, or with any other reason, are ignored.
        if(evt.isFromCurrentProtocol() && evt.getReason().equals(PclPlateMapEvent.Reason.FIELD_SPACING_MODE_CHANGED)) {
            _setupMenu();
        }
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // A selection change only affects whether Delete is enabled, but the whole menu is
        // refreshed.
        if(e.getPropertyName()=="Field.selected") {
            _setupMenu();
        }
    }
    
    private void _setupMenu() {
        final FieldSpacingType type = m_Model.getType();
        final int numSelected = m_Model.getSelectedPanelIndices().size();
        // Example: CUSTOM with zero selected points gives Delete disabled while Export and Import
        // stay enabled; any other spacing type disables all three.
        final boolean isEditable = type==FieldSpacingType.CUSTOM || type==FieldSpacingType.POINTLIST;

        m_DeleteItem.setEnabled( isEditable && numSelected>0 );
        m_ExportItem.setEnabled( isEditable );
        m_ImportItem.setEnabled( isEditable );
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
        final FieldSpacingType type = m_Model.getType();
        // The type is checked again because the mode may have changed since the menu was last
        // refreshed; for non-editable types a click does nothing.
        if( type==FieldSpacingType.CUSTOM || type==FieldSpacingType.POINTLIST) {
            if( e.getSource() == m_DeleteItem ) {
                m_Model.deleteCurrentlySelectedPoints();
            } else if( e.getSource() == m_ExportItem ) {
                int save = _getSaveAsChooser().showDialog(null, "Export Field Placement");
                if (save == JFileChooser.APPROVE_OPTION) {
                    // The check is case sensitive: "plate" becomes "plate.xfpf", "plate.xfpf" is
                    // unchanged, and "plate.XFPF" becomes "plate.XFPF.xfpf".
                    String selectedFile = _getSaveAsChooser().getSelectedFile().getAbsolutePath();
                    // Append extension if necessary
                    if (!selectedFile.endsWith(DEXT))
                    selectedFile += DEXT;
                    m_Model.writeFieldList( selectedFile );
                }
            } else if( e.getSource() == m_ImportItem ) {
                int open = _getLoadChooser().showOpenDialog(this);
                if( open == JFileChooser.APPROVE_OPTION ) {
                    // A false result only logs a warning; the user sees no message.
                    if( !m_Model.readFieldList( _getLoadChooser().getSelectedFile() ) ) {
                        Debug.warn( this, "The Field Placement could not be read. The file may be corrupted." );
                    }
                }
            }
        }
    }
    
    /* Dialog accessor */
    private JFileChooser _getLoadChooser(){
        // Built on first use, so the protocol directory preference is read only then; later uses
        // keep whatever directory the chooser last showed.
        if(m_loadChooser == null){
            String savePath = PreferenceConfigInfo.getSharedInstance().getApplicationAcquisitionProtocolDir();
            FileNameExtensionFilter filter = new FileNameExtensionFilter("Field Placement Files", EXT);
            m_loadChooser = new BugFixFileChooser();
            m_loadChooser.setCurrentDirectory(new File(savePath));
            m_loadChooser.setFileFilter(filter);
        }
        return m_loadChooser;
    }
    
    /* Dialog accessor */
    private JFileChooser _getSaveAsChooser(){
        // Kept separate from the load chooser, so export and import each remember their own last
        // directory.
        if(m_saveAsChooser == null){
            String savePath = PreferenceConfigInfo.getSharedInstance().getApplicationAcquisitionProtocolDir();
            FileNameExtensionFilter filter = new FileNameExtensionFilter("Field Placement Files", EXT);
            m_saveAsChooser = new BugFixFileChooser();
            m_saveAsChooser.setCurrentDirectory(new File(savePath));
            m_saveAsChooser.setFileFilter(filter);
        }
        return m_saveAsChooser;
    }
    
}
