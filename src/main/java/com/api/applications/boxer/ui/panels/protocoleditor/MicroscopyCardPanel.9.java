package com.api.applications.boxer.ui.panels.protocoleditor;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclLink3DListener;
import com.api.applications.boxer.events.PclPolychroicListener;
import com.api.applications.boxer.ui.components.userdefined.IApertureSpinnerTableSupport;
import com.api.applications.boxer.ui.lookandfeel.IUIStatusLabel;
import com.api.icsconnector.data.DefinedWavelengthBase;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class MicroscopyCardPanel extends ProtocolEditorWizardCard implements IApertureSpinnerTableSupport, TableModelListener, PclChannelListListener,
                                                                                PclCameraRoiListener, CrtProtocolListener , PclChannelModifiedListener, PclPolychroicListener,
                                                                                PclLink3DListener {

 /**
  * While negative, these match no column a JTable passes to a renderer, so the column-specific
  * branches stay inactive.
  */
 private static int EXCITATION_COL_INDEX   = -1;
 private static int IMAGE_TYPE_COL_INDEX   = -1;
 private static int EXPOSURE_COL_INDEX     = -1;
 private static int LASER_POWER_COL_INDEX  = -1;
 private static int Z_SLICES_COL_INDEX     = -1;
 private static int Z_STEP_COL_INDEX          = -2;
 private static int Z_START_COL_INDEX          = -3;
 private static int Z_SECTION_COL_INDEX        = -4;
 private static int FRAME_AVG_COL_INDEX        = -5;
 private static int DOF_FACTOR_COL_INDEX = -6;
 private static int Z_INFO_COL_INDEX       = -1;

 final JTable                  m_MicroscopyTable;
 final MicroscopyTableModel    m_MicroscopyTableModel;

 boolean m_IsUILocked                            = false;


 /**
  * Spinner used as a renderer; enabled state depends on the column, the row's image type or
  * excitation, and the lock.
  */
 private class SpinnerDoubleRenderer
  extends JSpinner
  implements TableCellRenderer {

  private boolean m_AllowLock = true;
  private boolean m_TextFieldIsEditable = true;

  public SpinnerDoubleRenderer(double value, double min, double max, double step, NumberFormatter format) {
   _init(value, min, max, step, format);
  }

  public SpinnerDoubleRenderer(double value, double min, double max, double step, NumberFormatter format, boolean textFieldIsEditable, boolean allowLock) {
   m_TextFieldIsEditable = textFieldIsEditable;
   m_AllowLock = allowLock;
   _init(value, min, max, step, format);
  }

  private void _init(double value, double min, double max, double step, NumberFormatter format) {
   // An inverted or empty range is widened first, e.g. min 0 and max 0 become 0 to 0.1.
   if (max <= min) max = min+.1;
   // SpinnerNumberModel rejects a value outside min..max, so the bounds are stretched to include
   // it; value 5 with range 0 to 1 gives 0 to 5.
   double minNew = Math.min(min, value);
   double maxNew = Math.max(max, value);
   SpinnerNumberModel spinnerModel = new SpinnerNumberModel(value, minNew, maxNew, step);
   setModel(spinnerModel);
   JFormattedTextField tf = ((DefaultEditor) getEditor()).getTextField();
   tf.setEditable(m_TextFieldIsEditable);
   DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory(format, format, format);
   tf.setFormatterFactory(formatterFactory);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

   // One renderer instance paints every cell in its column, so image types other than 2.5D keep
   // whatever enabled state an earlier cell left.
   if (column == EXPOSURE_COL_INDEX) {
    String imageType = (String) m_MicroscopyTableModel.getValueAt(row, IMAGE_TYPE_COL_INDEX);
    if (imageType != null && ImageModeConfig.isMatchingAndValid(imageType,  ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D)) {
     setEnabled(true);
    }
   } else if (column == LASER_POWER_COL_INDEX) {
    String exci = (String) m_MicroscopyTableModel.getValueAt(row, EXCITATION_COL_INDEX);
    // A user-defined wavelength is reduced to its excitation filter name so the Brightfield test
    // also applies to it.
    DefinedWavelengthBase dwb = _findMatchingUserDefinedWavelength (exci);
    if (dwb != null) {
     exci = dwb.getExFilterName();
    }
    // Brightfield channels have no laser power, so their spinner is always disabled.
    if (exci != null && !exci.equals("Brightfield")) {
     setEnabled((m_AllowLock)? ! m_IsUILocked : true);
    } else {
     setEnabled(false);
    }
   }

   // Comes after the column checks so protocol type 1 always ends read-only.
   if (m_MainFrame.getCurrentProtocolType() == 1) 
          setEnabled(false);

   // Null or blank cells show as 0.0; other non-numeric text makes the Double parse throw
   // NumberFormatException.
   if (value == null || value.toString().trim().equals("")) {
    value = "0.0";
   }
   setValue(new Double(value.toString()));

   return this;
  }

 }

 private class ZRenderer
  extends IUIStatusLabel
  implements TableCellRenderer {


  private boolean m_AllowLock = true;

  public ZRenderer() {
   super("");
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
   // Listed image types follow the UI lock; any other non-null type is disabled, and a null type
   // keeps the previous state.
   if (column == Z_INFO_COL_INDEX) {
    String imageType = (String) m_MicroscopyTableModel.getValueAt(row, IMAGE_TYPE_COL_INDEX);
    if (imageType != null) {
     if (ImageModeConfig.isMatchingAndValid(imageType, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D) ||
          ImageModeConfig.isMatchingAndValid(imageType, ImageModeConfig.IMAGE_TYPE_2D) ||
          ImageModeConfig.isMatchingAndValid(imageType,  ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY) ||
          ImageModeConfig.isMatchingAndValid(imageType,  ImageModeConfig.IMAGE_TYPE_3D) ||
          ImageModeConfig.isMatchingAndValid(imageType,  ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION)
          ) {
      setEnabled((m_AllowLock)? ! m_IsUILocked : true);
     }
     else {
      setEnabled(false);
     }
    }
   }
   
   if (m_MainFrame.getCurrentProtocolType() == 1)   setEnabled(false);

   setText(formatImgParamsString(
    (String) m_MicroscopyTableModel.getValueAt(row, IMAGE_TYPE_COL_INDEX),
    Int (_getZValue(row, Z_SLICES_COL_INDEX)),
        Dbl (_getZValue(row, Z_STEP_COL_INDEX)),
        Dbl (_getZValue(row, Z_SECTION_COL_INDEX)),
        Int (_getZValue(row, Z_START_COL_INDEX)),
        Int(_getZValue(row, FRAME_AVG_COL_INDEX)),
        Dbl(_getZValue(row, DOF_FACTOR_COL_INDEX))
   ));
   repaint();

   return this;
  }

 }

 private class LabelRenderer
  extends DefaultTableCellRenderer {
  
  public LabelRenderer() {
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
   Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
   if (comp instanceof JLabel) {
    JLabel label = (JLabel)comp;
    // Append the channel's own polychroic name when it differs from the protocol's
    AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
    if (protocol != null) {
     String name = label.getText();
     if (protocol.getPolychroic() != null) {
      // The table row is used as the index into the protocol's wavelength list, so rows must keep
      // that list's order.
      Wavelength w = (Wavelength) protocol.getWavelengths().get(row);
      if (w.getWave_polychroic() != null) {
       String wpcName = w.getWave_polychroic().getName();
       if (wpcName != null && !wpcName.isEmpty() && !wpcName.equals(protocol.getPolychroic().getName())) {
        name += " (" + wpcName + ")";
       }
      }
     }
     label.setText(name);
    }
   }
   
   return comp;
  }
  

 }

 /**
  * Checkbox editor that writes its state straight into value_column of the selected row and then
  * ends editing.
  */
 private class CheckBoxEditor
  extends AbstractCellEditor
  implements TableCellEditor {
  private JCheckBox checkbox;
  private int value_column;
  private boolean m_AllowLock;

  public CheckBoxEditor(int value_column, boolean selected) {
   super();
   _init(value_column, selected);
  }

  private void _init(int value_column, boolean selected) {
   this.value_column = value_column;
   this.checkbox = new JCheckBox("", selected);
   this.checkbox.setHorizontalAlignment(JCheckBox.CENTER);
   this.checkbox.addActionListener(
           new ActionListener() {
            public void actionPerformed(ActionEvent e) {
             // The table's selection, not the click, locates the edited cell;
             // getTableCellEditorComponent selects that cell first.
             int row = MicroscopyCardPanel.this.m_MicroscopyTable.getSelectedRow();
             int col = MicroscopyCardPanel.this.m_MicroscopyTable.getSelectedColumn();
             // With no selection the click is dropped and editing keeps running.
             if ((row != -1) && (col > -1)) {
              Boolean val = ((JCheckBox) e.getSource()).isSelected();
              // Stores into value_column, which may differ from the column showing the checkbox.
              MicroscopyCardPanel.this.m_MicroscopyTable.setValueAt(val, row, CheckBoxEditor.this.value_column);
              fireEditingStopped();
             }
            }
           });
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
   try
   	{
   	// Selects the edited cell so the action listener can read its row and column from the
   	// selection.
   	table.changeSelection(row, column, false, false);
	Thread.sleep(10);
   	}
   	catch(InterruptedException e) { e.printStackTrace(); }
     // The cell value must be a Boolean; null throws NullPointerException.
     checkbox.setSelected(((Boolean) value).booleanValue());
   return checkbox;
  }

  public boolean isCellEditable(EventObject e) {

   // Protocol type 1 makes the checkbox read-only regardless of the lock.
   if (m_MainFrame.getCurrentProtocolType() == 1)   return false;
	
   boolean isEnabled = (m_AllowLock)? ! m_IsUILocked : true;
   return isEnabled;
  }




  public Object getCellEditorValue() {
   return new Boolean(checkbox.isSelected());
  }

  public boolean stopCellEditing() {
   return super.stopCellEditing();
  }
 }
private interface Reorderable {
 public void reorder(int fromIndex, int toIndex);
}

}
