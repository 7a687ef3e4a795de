/*
 * Runs the robotics remote-control dialog, shown once per application through a static singleton,
 * which opens and closes the server socket that robot clients connect to and reflects the session
 * on screen. Acquisition, image-processing and main-frame request events arrive through the
 * listener methods. They forward scan progress to the shared RoboticsStateMachine and add rows to
 * two tables, newest first. Status rows go through a decoupling queue and then onto the Swing
 * event thread, while message rows are inserted directly. The toolbar's enable button switches
 * between the connected and disconnected states, and the window title text doubles as the record
 * of which state is current.
 */
package com.api.applications.boxer.robotics;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.imagestack.AcquisitionSessionManager;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolChange;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.events.ImgProcessListener;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.applications.boxer.robotics.messages.Abort;
import com.api.applications.boxer.robotics.messages.Cancel;
import com.api.applications.boxer.robotics.messages.ClientMessage;
import com.api.applications.boxer.robotics.messages.GetProtocolList;
import com.api.applications.boxer.robotics.messages.GetSerialNumber;
import com.api.applications.boxer.robotics.messages.GetVersionNumber;
import com.api.applications.boxer.robotics.messages.ImageStack;
import com.api.applications.boxer.robotics.messages.ImagerMessage;
import com.api.applications.boxer.robotics.messages.ImagerState;
import com.api.applications.boxer.robotics.messages.ImagerStatus;
import com.api.applications.boxer.robotics.messages.LastImageStack;
import com.api.applications.boxer.robotics.messages.Password;
import com.api.applications.boxer.robotics.messages.Protocol;
import com.api.applications.boxer.robotics.messages.ProtocolList;
import com.api.applications.boxer.robotics.messages.RoboticsMessage;
import com.api.applications.boxer.robotics.messages.SetPlateID;
import com.api.applications.boxer.ui.actions.BoxerActions;
import com.api.applications.boxer.ui.actions.SaveProtocolFileAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUISplitPane;
import com.api.applications.boxer.ui.lookandfeel.IUIStatusLabel;
import com.api.applications.boxer.ui.panels.ReviewModeDisplayBehaviorPanel;
import com.api.applications.boxer.utils.AnnotationValidation;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.exception.LaserAutofocusIncompatibleException;
import com.api.icsconnector.exception.ScanAreaHasNotBeenDefined;
import com.api.icsconnector.exception.SocketConnectionLostException;
import com.api.icsconnector.exception.UnknownResponseException;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.GuiUtil;
import com.api.iwl.util.IQueueConsumer;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * A modal-capable dialog owned by the main window. Its text fields act as the state that other
 * code reads back through getters such as getAnnotation, isProtocolLoaded and
 * isImageStackAssigned.
 */
public class RoboticsControlDialog extends JDialog
   implements ImgAcquisitionListener,
              ImgProcessListener,
              OthMainFrameRequestListener {

   /**
    * Size handed to GuiUtil.centerWindow when the dialog is built.
    */
   private static final int PREFERRED_WIDTH  = 1100;
   private static final int PREFERRED_HEIGHT =  660;

   /**
    * The review-mode panel's _getUIState compares getTitle() against these exact strings. Changing
    * either text without changing the literals there alters the panel state it computes.
    */
   private final static String TITLE_BAR_STATE_ENABLED = "Robotics Connection / Remote Control Mode - Enabled";
   private final static String TITLE_BAR_STATE_DISABLED = "Robotics Connection / Remote Control Mode - Disabled";

   /**
    * Column headers for the status table, added in this order. Rows built by
    * StatusTableRowItem.getObjectList are expected to match this column order.
    */
   private static final String[] STATUS_TABLE_COLUMNS =
         new String[] {
           "Date / Time",
           "Received",
           "Sent",
           "State"
   };

   /**
    * Message table headers. The constructor sets preferred widths for columns 0 to 2, so the table
    * needs at least three columns.
    */
   private final static String[] MESSAGE_TABLE_COLUMNS =
         new String[] {
           "Date / Time",
           "Type",
           "Message"
   };

   /**
    * Shown in m_PrependLabel when prepending is on. isPrependAnnotation treats any non-blank label
    * text as on.
    */
   private final static String PREPEND_TEXT = "Prepend the annotation to all TIF file names";

   private BoxerAppWindow              m_MainFrame                   = null;
   /**
    * Holds the single dialog. It is set only on the first getSharedInstance call, and the toolbar
    * changes its close operation through it.
    */
   private static RoboticsControlDialog   s_Instance            = null;
   private ScanManager                 m_ScanManager                       = null;

   /**
    * Creates and closes the listening socket used by the remote-control client. enableConnection
    * and disableConnection drive it.
    */
   private RoboticsServerSocketManager           m_RoboticsServerSocketManager = null;

   /**
    * The toolbar embedded in this dialog.
    */
   private final _RoboticsControlDialogToolBar m_RoboticsControlDialogToolBar;

   /**
    * Status bar label at the bottom of the dialog. It is written only on the event thread through
    * _showStatus.
    */
   private JLabel                      m_Status                  = null;
   /**
    * Last text passed to _showStatus. The posted runnable reads this field when it runs rather
    * than its argument, so two calls made before the event thread runs both display the later
    * text.
    */
   private String                      m_StatusMessage           = null;
   private JTable                      m_MessageTable            = null;
   private JTable                      m_StatusTable             = null;

   /**
    * Backs the status table. Rows are inserted at index 0 by the queue consumer, never directly.
    */
   private _StatusTableModel           m_StatusTableModel          = null;

   private JTextField                  m_ProtocolNameField              = null;
   private JTextField                  m_BaseFolderField                = null;

   /**
    * file name for the folder containing the review scan files
    */
   private JTextField                  m_ReviewScanFolderField          = null;
   /**
    * file name for the folder containing the image stack files
    */
   private JTextField                  m_ImageStackField                = null;
   private JTextField                  m_AnnotationField                = null;

   private JLabel                      m_PrependLabel            = null;
   /**
    * Receives StatusTableRowItem objects from _insertRowToStatusTable and hands each to the
    * _InsertRowToStatusTableConsumer registered in the constructor.
    */
   private RoboticsDecouplingQueue m_InsertRowQueue = null;

   /**
    * Folder naming value copied into each ImageStack built by getImageStack. It stays null until
    * setFolderType is called.
    */
   private String m_FolderType;

   /**
    * tracks the current image stack destination folder.
    */
   private File                       m_CurrentImageStackDestinationFolder       = null;

   /**
    * Review scan folder name used by getImageStack. It is set only by setReviewScanFolder and is
    * separate from the text shown in m_ReviewScanFolderField.
    */
   private String m_ReviewScanFolder;
   /**
    * Same non-editable model type as the status table, but rows are inserted straight into it by
    * _insertRowToMessageTable.
    */
   private _StatusTableModel              m_MessageTableModel;
   private ReviewModeDisplayBehaviorPanel m_ReviewModeDisplayBehaviorPanel;

   /**
    * Provides access to the singleton instance of the Robotics process control dialog.
    * @return the dialog
    */
   public static RoboticsControlDialog getSharedInstance(BoxerAppWindow mainFrame) {

      // The first call creates the dialog with the given frame. Later calls ignore their argument
      // and return the existing instance.
      if (s_Instance == null) {
         s_Instance = new RoboticsControlDialog(mainFrame);
      }

      return(s_Instance);

   }

   /**
    * Provides access to the shared singleton instance of the Robotics connection dialog. Because
    * this is a singleton, the {@link #getSharedInstance(BoxerAppWindow) getSharedInstance}
    * static method should be called before calling this method.
    * @return the instance, or null if the dialog instance has not been initialized.
    */
   public static RoboticsControlDialog getRoboticsControlDialog() {

      // The getSharedInstance(BoxerAppWindow) method should be
      // called at least once before calling this method.

      return(s_Instance);

   }

   /**
    * Private so that instances come only through getSharedInstance.
    */
   private RoboticsControlDialog(BoxerAppWindow mainFrame) {

      super(mainFrame);

      m_MainFrame = mainFrame;
      // Registers for acquisition and main-frame request events right away. Image-processing
      // events are registered only when the enable button is pressed.
      m_ScanManager = ScanManager.getSharedInstance(m_MainFrame);
      EventNotifier.addImgAcquisitionEventListener(this);
      EventNotifier.addOthMainFrameRequestEventListener(this);
      m_RoboticsServerSocketManager = RoboticsServerSocketManager.getSharedInstance();
      // The panel must exist before the field setup below, because _clearBaseFolderField calls
      // setBaseFolder, which calls updatePanel on this panel.
      m_ReviewModeDisplayBehaviorPanel = new _ReviewModeDisplayBehaviorPanel();

      // Starts in the disconnected state with a normal dispose-on-close. Enabling the connection
      // switches the close operation to do-nothing.
      setTitle(TITLE_BAR_STATE_DISABLED);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setIconImage(SimpleImageIcon.loadImageIcon("/images/robot-on.gif").getImage());
      GuiUtil.centerWindow(this, PREFERRED_WIDTH, PREFERRED_HEIGHT);

      m_StatusTableModel = new _StatusTableModel();
      for (int i = 0; i < STATUS_TABLE_COLUMNS.length; i++) {
         m_StatusTableModel.addColumn(STATUS_TABLE_COLUMNS[i]);
      }
      m_StatusTable = new JTable(m_StatusTableModel);
      JScrollPane scrollPane = new JScrollPane(m_StatusTable);
      scrollPane.setBorder(GuiUtil.loweredbevelBorder);
      m_StatusTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      m_MessageTableModel = new _StatusTableModel();
      for (int i = 0; i < MESSAGE_TABLE_COLUMNS.length; i++) {
         m_MessageTableModel.addColumn(MESSAGE_TABLE_COLUMNS[i]);
      }
      m_MessageTable = new JTable(m_MessageTableModel);
      // Widths 200, 80 and 1000 leave most of the room to the message text column.
      m_MessageTable.getColumnModel().getColumn(0).setPreferredWidth(200);
      m_MessageTable.getColumnModel().getColumn(1).setPreferredWidth(80);
      m_MessageTable.getColumnModel().getColumn(2).setPreferredWidth(1000);

      JScrollPane messageScrollPane = new JScrollPane(m_MessageTable);
      messageScrollPane.setBorder(GuiUtil.loweredbevelBorder);
      m_MessageTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // All five info fields share a width of 460 with the platform widget height. Setting
      // minimum, maximum and preferred sizes pins their size in the grid bag layout.
      Dimension fieldSize = new Dimension(460, UIUtility.getDefaultWidgetHeight());

      m_ProtocolNameField = new JTextField();
      m_ProtocolNameField.setMaximumSize(fieldSize);
      m_ProtocolNameField.setMinimumSize(fieldSize);
      m_ProtocolNameField.setPreferredSize(fieldSize);
      m_ProtocolNameField.setEditable(false);
      // Fills the name field only if a valid, unchanged current protocol exists. This needs
      // m_MainFrame, which is assigned above.
      _updateProtocolNameField();

      m_ImageStackField = new JTextField();
      m_ImageStackField.setMaximumSize(fieldSize);
      m_ImageStackField.setMinimumSize(fieldSize);
      m_ImageStackField.setPreferredSize(fieldSize);
      m_ImageStackField.setEditable(false);
      _clearImageStackField();

      m_BaseFolderField = new JTextField();
      m_BaseFolderField.setMaximumSize(fieldSize);
      m_BaseFolderField.setMinimumSize(fieldSize);
      m_BaseFolderField.setPreferredSize(fieldSize);
      m_BaseFolderField.setEditable(false);
      _clearBaseFolderField();

      m_ReviewScanFolderField = new JTextField();
      m_ReviewScanFolderField.setMaximumSize(fieldSize);
      m_ReviewScanFolderField.setMinimumSize(fieldSize);
      m_ReviewScanFolderField.setPreferredSize(fieldSize);
      m_ReviewScanFolderField.setEditable(false);
      _clearReviewScanFolderField();

      m_AnnotationField = new JTextField();
      m_AnnotationField.setMaximumSize(fieldSize);
      m_AnnotationField.setMinimumSize(fieldSize);
      m_AnnotationField.setPreferredSize(fieldSize);
      m_AnnotationField.setEditable(false);

      m_PrependLabel = new JLabel(" ");

      // Built after all fields exist, because its button handlers call _updateTheUI and the field
      // helpers.
      m_RoboticsControlDialogToolBar = new _RoboticsControlDialogToolBar();

      // The queue is wired up before the first status row is inserted at the end of the
      // constructor. Without that order the initial row would have no consumer.
      _InsertRowToStatusTableConsumer tableConsumer = new _InsertRowToStatusTableConsumer(m_StatusTableModel);
      m_InsertRowQueue = new RoboticsDecouplingQueue();
      m_InsertRowQueue.addConsumer(tableConsumer);

      // Build the top level UI
      Container cp = getContentPane();
      cp.setLayout(new BorderLayout());
      cp.add(m_RoboticsControlDialogToolBar, BorderLayout.PAGE_START);

      JPanel workingPanel = new JPanel();
      workingPanel.setName("WorkingPanel");
      workingPanel.setLayout(new BorderLayout());
      workingPanel.setBorder(GuiUtil.etchedBorder);
      cp.add(workingPanel, BorderLayout.CENTER);

      JPanel statusTablePanel = new JPanel();
      statusTablePanel.setLayout(new BorderLayout());
      statusTablePanel.add(new JLabel("<HTML><B><H3>Status and Communication"), BorderLayout.NORTH);
      statusTablePanel.add(scrollPane, BorderLayout.CENTER);

      JPanel messageTablePanel = new JPanel();
      messageTablePanel.setLayout(new BorderLayout());
      messageTablePanel.add(new JLabel("<HTML><B><H3>Messages and Errors"), BorderLayout.NORTH);
      messageTablePanel.add(messageScrollPane, BorderLayout.CENTER);

      // Status table on top and messages below, with the divider starting 200 pixels down.
      JSplitPane statusSplitPanel = new IUISplitPane(JSplitPane.VERTICAL_SPLIT, statusTablePanel, messageTablePanel);
      statusSplitPanel.setDividerLocation(200);
      workingPanel.add(statusSplitPanel, BorderLayout.CENTER);

      // Add a panel for input fields ...
      JPanel fieldPanel = new JPanel();
      fieldPanel.setBorder(new EmptyBorder(5, 5, 10, 5));

      JLabel label = new JLabel("Protocol name: ", JLabel.LEFT);
      label.setForeground(Color.GRAY.darker());
      label.setToolTipText("<HTML>The name of the acquisition protocol used to scan the plate.<BR>" +
            "The procotol must exist in the XAQP folder shown in the Preferences dialog.<BR>" +
            "The current protocol will be used if a non-existent or invalid protocol is requested by the remote control client.");

      JLabel label2 = new JLabel("Base folder: ", JLabel.LEFT);
      label2.setForeground(Color.GRAY.darker());
      label2.setToolTipText("The folder used to store image data.");

      JLabel label3 = new JLabel("Review Scan folder: ", JLabel.LEFT);
      label3.setForeground(Color.GRAY.darker());
      label3.setToolTipText("The folder used to store the review scan results (if there are any).");

      JLabel label4 = new JLabel("Image stack: ", JLabel.LEFT);
      label4.setForeground(Color.GRAY.darker());
      label4.setToolTipText("The name of the current image stack.");

      JLabel label5 = new JLabel("Annotation/PlateID: ", JLabel.LEFT);
      label5.setForeground(Color.GRAY.darker());
      label5.setToolTipText("Additional information about the plate," +
            " as provided by the remote control client. Can be used to specify the barcode.");

      fieldPanel.setLayout(new GridBagLayout());

      // Grid bag rows run top to bottom: protocol name, base folder, review scan folder, image
      // stack, annotation, prepend notice, then the review-mode panel. Each row increments
      // fieldRow before the next add.
      int fieldRow = 0;
      fieldPanel.add(label, new GridBagConstraints(0, fieldRow, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      fieldPanel.add(m_ProtocolNameField, new GridBagConstraints(1, fieldRow, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      fieldRow++;
      fieldPanel.add(label2, new GridBagConstraints(0, fieldRow, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      fieldPanel.add(m_BaseFolderField, new GridBagConstraints(1, fieldRow, 2, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      fieldRow++;
      fieldPanel.add(label3, new GridBagConstraints(0, fieldRow, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      fieldPanel.add(m_ReviewScanFolderField, new GridBagConstraints(1, fieldRow, 2, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      fieldRow++;
      fieldPanel.add(label4, new GridBagConstraints(0, fieldRow, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      fieldPanel.add(m_ImageStackField, new GridBagConstraints(1, fieldRow, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      fieldRow++;
      fieldPanel.add(label5, new GridBagConstraints(0, fieldRow, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      fieldPanel.add(m_AnnotationField, new GridBagConstraints(1, fieldRow, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      fieldRow++;
      // The prepend label sits in column 1 under the annotation field and has no caption of its
      // own.
      fieldPanel.add(m_PrependLabel, new GridBagConstraints(1, fieldRow, 2, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      fieldRow++;
      // The review-mode panel starts at column 0 and spans two columns, below every field row.
      fieldPanel.add(m_ReviewModeDisplayBehaviorPanel, new GridBagConstraints(0, fieldRow, 2, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

      // adding the field panel
      workingPanel.add(fieldPanel, BorderLayout.NORTH);

      m_Status = new IUIStatusLabel("    ");

      JPanel statusBarPanel = new JPanel();
      statusBarPanel.setBorder(GuiUtil.etchedBorder);
      statusBarPanel.setLayout(new BorderLayout());
      statusBarPanel.add(m_Status, BorderLayout.CENTER);

      cp.add(statusBarPanel, BorderLayout.SOUTH); // adding the status bar

      // Show the StatusTableRowItem for the current state machine state.
      _insertRowToStatusTable(_getStateMachine().getCurrentStatusTableRowItem());

   } // end constructor

   /**
    * Always fetches the state machine's shared instance, so this dialog keeps no reference of its
    * own.
    */
   private RoboticsStateMachine _getStateMachine() {
      return RoboticsStateMachine.getSharedInstance();
   }

   @Override
   public void setVisible(boolean isVisible) {
      // Refreshes the review-mode panel each time the dialog is shown, before it becomes visible.
      if (isVisible) {
         m_ReviewModeDisplayBehaviorPanel.init();
      }
      super.setVisible(isVisible);
   }

   /**
    * Forces a disabling of the remote control connection. Does not check to see if it is actually enabled.
    */
   public void disconnect() {
      // The cause passed is empty, so the debug log shows an empty reason.
      m_RoboticsControlDialogToolBar.disableConnection("");
   }

   /**
    * Changing the base folder also refreshes the review-mode panel, whose state depends on whether
    * this field is blank.
    */
   public void setBaseFolder(String baseFolder) {

      m_BaseFolderField.setText(baseFolder);
      m_ReviewModeDisplayBehaviorPanel.updatePanel();

   }

   /**
    * Stores the folder name for getImageStack only. The visible field is changed separately
    * through setReviewScanFolderField.
    */
   public void setReviewScanFolder(String reviewScanFolder) {

      m_ReviewScanFolder = reviewScanFolder;

   }

   /**
    * The value is trimmed before display. A null argument throws a NullPointerException here.
    */
   public void setReviewScanFolderField(String reviewFolder) {

      m_ReviewScanFolderField.setText(reviewFolder.trim());

   }

   public void setImageStack(String imageStack) {

      m_ImageStackField.setText(imageStack);

   }

   /**
    * The label text carries the flag: " " trims to empty and gives false, while PREPEND_TEXT gives
    * true.
    */
   public boolean isPrependAnnotation() {
      return (! m_PrependLabel.getText().trim().isEmpty());
   }

   /**
    * Set to true to show a message indicating that annotation text is being prepended to the
    * the TIF file names. Otherwise a blank string is set to the label text field.
    * @param isPrepending whether the annotation is prepended to the file names
    */
   public void setPrependAnnotation(boolean isPrepending) {
      // Writes a single space rather than an empty string when prepending is off, so the label
      // keeps its line height in the grid.
      m_PrependLabel.setText((isPrepending) ? PREPEND_TEXT : " ");
   }

   /**
    * Returns the string currently entered in the dialog's annotation text field.
    * Prior to returning the string, it is checked, and is modified in the remote
    * control dialog text field to remove invalid characters.
    * @return the annotation field text, or a empty string if nothing is set.
    */
   public String getAnnotation() {
      // Validation runs first and may rewrite the field, so the caller and the dialog show the
      // same corrected text.
      _checkAnnotationField();
      return(m_AnnotationField.getText().trim());
   }

   /**
    * Sets the string in the dialog's annotation field.
    * @param annotation the string to display. If null, the annotation field blanked.
    */
   public void setAnnotation(String annotation) {
      // Non-null text is stored and then sanitized in place. Null clears the field without
      // validation.
      if (annotation != null) {
         m_AnnotationField.setText(annotation);
         _checkAnnotationField();
      } else {
         m_AnnotationField.setText("");
      }
   }

   private String _getBaseFolderField() {

      return (m_BaseFolderField.getText().trim());

   }

   private String _getReviewScanFolderField() {

      return (m_ReviewScanFolderField.getText().trim());

   }

   /**
    * The label change is always posted to the event thread, so callers on any thread can use this
    * method. Null or blank text empties the label.
    */
   private void _showStatus(final String msg) {

      m_StatusMessage = msg;
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            if (m_StatusMessage != null && m_StatusMessage.trim().length() != 0) {
               m_Status.setText(m_StatusMessage);
            } else {
               m_Status.setText("");
            }
         }
      });

   }

   /**
    * Queues the row instead of touching the model, so callers on non-UI threads are not blocked by
    * table updates.
    */
   private void _insertRowToStatusTable(StatusTableRowItem row) {
      m_InsertRowQueue.put(row);
   }

   /**
    * Inserts at index 0, so the newest message appears at the top.
    */
   private void _insertRowToMessageTable(MessageTableRowItem row) {
      // The row's objects are captured as the runnable's arguments when it is created, so the
      // inserted values are fixed at the time of the call.
      RunnableWithArgs rowInserter = new RunnableWithArgs(row.getObjectList()) {
         @Override
         public void run() {
            Object[] objectList = getArgs();
            m_MessageTableModel.insertRow(0 , objectList);
         }
      };
      // Runs inline when already on the event thread, which keeps the insert ordered with the
      // caller's work. Otherwise it is posted.
      if (SwingUtilities.isEventDispatchThread()) {
         rowInserter.run();
      } else {
         SwingUtilities.invokeLater(rowInserter);
      }
   }

   @Override
   public void evtImgAcqusition(ImgAcquisitionEvent e) {
      // Start time used to log any event handling that takes more than 2 ms.
      long dt0 = System.currentTimeMillis();
      // only plate scan mode (1) is of interest
      if (m_ScanManager.getScanMode() != 1)
         return;

      // A scan start is reported to the client as an imager message, and the review-mode panel is
      // refreshed.
      if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_STARTED) {
         _getStateMachine().sendImagerMessage("Scan start");
         m_ReviewModeDisplayBehaviorPanel.updatePanel();
      } else if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_CANCELLED) {
         _getStateMachine().sendImagerMessage("Scan cancelled");
         // After a cancel the state machine goes back to waiting for the next plate, on its own
         // thread.
         _getStateMachine().waitingForNextPlateInThread();
      } else if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED) {
         // Handling depends on the exception type. A missing scan area, an autofocus
         // incompatibility or an unknown response returns the state machine to waiting for the
         // next plate. A lost connection or another IOException disables the remote connection,
         // with a different cause string for each. A null exception or any other type does
         // nothing. The SocketConnectionLostException test runs ahead of the IOException test.
         Exception exception = e.getLastException();
         if (exception != null) {
            if (exception instanceof ScanAreaHasNotBeenDefined) {
               _getStateMachine().waitingForNextPlateInThread();
            } else if (exception instanceof LaserAutofocusIncompatibleException) {
               _getStateMachine().waitingForNextPlateInThread();
            } else if (exception instanceof SocketConnectionLostException) {
               // the ICS connection was lost
               m_RoboticsControlDialogToolBar.disableConnection("ics connection lost");
            } else if (exception instanceof IOException) {
               // error on ICS socket
               m_RoboticsControlDialogToolBar.disableConnection("ics socket communication error");
            } else if (exception instanceof UnknownResponseException) {
               _getStateMachine().waitingForNextPlateInThread();
            }
         }
      } else if (e.getEventID() == ImgAcquisitionEvent.EID_START_SCAN_NEW_WELL) {
         // Appends the well ID when it is known, for example "Start to scan new well A1" for a
         // well with ID A1.
         String message = "Start to scan new well";
         if (e.getCurrentWellInfo() != null) {
            message += " " + e.getCurrentWellInfo().getWellID();
         }
         // This unsolicited progress message is sent only when the application config does not
         // suppress unsolicited messages.
         if (! BoxerConfigEngine.getSharedInstance().getAppConfig().getSuppressUnsolicited()) {
            _getStateMachine().sendImagerMessage(message);
         }
      }
      long dt = System.currentTimeMillis() - dt0;
      if (dt > 2) {
         Debug.info(this, " event "+e.getEventID() + ", dt="+dt);
      }
   }

   @Override
   public void evtImgProcess(ImgProcessEvent e) {
      // event IDs 7 and 12 finish the plate scan
      if (e.getEventID() == ImgProcessEvent.EID_ALL_REVIEW_SCANS_FINSISHED ||
          e.getEventID() == ImgProcessEvent.EID_3DD_SCAN_FINISHED) {
         // Either finishing event closes the plate scan in the state machine. This listener is
         // active only after the enable button has been pressed at least once.
         _getStateMachine().finishPlateScan();
      }
   }

   @Override
   public void evtOthMainFrameRequest(OthMainFrameRequestEvent e) {
      // Dispatches on the request ID. For the two add-item requests, value0 must hold the matching
      // row type, or the cast throws a ClassCastException.
      if (e.getId() == OthMainFrameRequestEvent.RC_MESSAGE_TABLE_ADD_ITEM) {
         // insert a message row
         MessageTableRowItem messageTableRowItem = (MessageTableRowItem) (e.getValue0());
         _insertRowToMessageTable(messageTableRowItem);
      } else if (e.getId() == OthMainFrameRequestEvent.RC_STATUS_TABLE_ADD_ITEM) {
         // insert a status row
         StatusTableRowItem statusTableRowItem = (StatusTableRowItem) (e.getValue0());
         _insertRowToStatusTable(statusTableRowItem);
      } else if (e.getId() == OthMainFrameRequestEvent.RC_UPDATE_UI) {
         // Update keeps the review scan folder field and re-evaluates the protocol name. Clear
         // blanks every field.
         _updateTheUI();
      } else if (e.getId() == OthMainFrameRequestEvent.RC_CLEAR_UI) {
         _clearUI();
      }
   }

   /**
    * Builds an image stack message from the current base folder, folder naming
    * and review scan folder.
    * @return the image stack message
    */
   public ImageStack getImageStack() {

      // Built from the current base folder text, the stored folder type and the stored review scan
      // folder. If setReviewScanFolder has never been called, the trim on that value throws a
      // NullPointerException.
      ImageStack imageStack = new ImageStack();
      imageStack.setBaseFolderPath(m_BaseFolderField.getText().trim());
      imageStack.setFolderNaming(_getFolderType());
      imageStack.setReviewScanFolderName(m_ReviewScanFolder.trim());
      return (imageStack);

   }

   /**
    * Writes the received message and a type-specific summary of the handler's current message to
    * standard output.
    */
   private void _showMessage(String message) {
      System.out.println("\n======== Message Received Start =============");
      System.out.println(message);
      System.out.println("--------- Message Received End --------------");

      // Reads the handler's current message, which may not be the one passed in.
      RoboticsMessage roboticsMessage = m_RoboticsServerSocketManager.getRoboticsMessageHandler().getCurrentRoboticsMessage();
      if (roboticsMessage != null) {
         System.out.println("RoboticsMessage = " + roboticsMessage.toString());
         if (roboticsMessage instanceof Abort) {
            System.out.println(" reason = " + ((Abort) roboticsMessage).getReason());
         } else if (roboticsMessage instanceof Cancel) {
            System.out.println(" reason = " + ((Cancel) roboticsMessage).getReason());
         } else if (roboticsMessage instanceof ClientMessage) {
            System.out.println(" message = " + ((ClientMessage) roboticsMessage).getClientMessage());
         } else if (roboticsMessage instanceof ImagerMessage) {
            System.out.println(" message = " + ((ImagerMessage) roboticsMessage).getImagerMessage());
         } else if (roboticsMessage instanceof ImagerState) {
            System.out.println(" state = " + ((ImagerState) roboticsMessage).getImagerState());
         } else if (roboticsMessage instanceof ImageStack) {
            System.out.println(" base folder = " + ((ImageStack) roboticsMessage).getBaseFolderPath() + ", folder naming =" + ((ImageStack) roboticsMessage).getFolderNaming());
         } else if (roboticsMessage instanceof LastImageStack) {
            System.out.println(" LastImageStack = " + ((LastImageStack) roboticsMessage).getLastImageStack());
         } else if (roboticsMessage instanceof Password) {
            // The password is masked and never printed.
            System.out.println(" Password = ********");
         } else if (roboticsMessage instanceof Protocol) {
            System.out.println(" Protocol Name = " + ((Protocol) roboticsMessage).getProtocolName());
         } else if (roboticsMessage instanceof GetProtocolList) {
            System.out.println(" GetProtocolList ");
         } else if (roboticsMessage instanceof GetVersionNumber) {
            System.out.println(" GetVersionNumber ");
         } else if (roboticsMessage instanceof GetSerialNumber) {
            System.out.println(" GetSerialNumber ");
         } else if (roboticsMessage instanceof SetPlateID) {
            System.out.println(" SetPlateID ");
         } else if (roboticsMessage instanceof ProtocolList) {
            // Each list element is cast to String, so any other element type throws a
            // ClassCastException.
            Vector protocolList = ((ProtocolList) roboticsMessage).getProtocolList();
            System.out.println("----- Protocol List -------");
            for (int i = 0; i < protocolList.size(); i++) {
               System.out.println((String)(protocolList.elementAt(i)));
            }
         } else if (roboticsMessage instanceof ImagerStatus) {
            System.out.println(" Imager Status : ");
            ((ImagerStatus) roboticsMessage).showInfo();
         }
      }
      else {
         System.out.println("RoboticsMessage = null");
      }
      System.out.println();
   }

   /**
    * The name is shown only when a current protocol exists, validates with result 0, has no change
    * codes and has a non-blank NameP. Every other case blanks the field, and isProtocolLoaded
    * relies on that.
    */
   private void _updateProtocolNameField() {
      AcquisitionProtocol p = ProtocolConfig.getCurrentProtocol();
      boolean clearProtocolNameField = true;
      if (p != null) {
         // Only update the name field if the protocol is not modified and valid.
         SaveProtocolFileAction saveProtocolFileAction = BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction();
         // Any non-zero result counts as invalid. The number is only logged.
         int isValid = saveProtocolFileAction.validateProtocol(p, SaveProtocolFileAction.Reason.UPDATE_PROTOCOL);
         if (isValid != 0) {
            // The protocol is invalid
            Debug.rc(this, "The protocol appears to be invalid (state "+isValid+"). Setting the name field to blank " +
                  "in the RC dialog...");
         } else if (p.hasChangeCode()) {
            // Only the first change code is named. The listing of additional codes is printed only
            // in debug mode 4.
            Debug.rc(this, "The protocol has changed ("+ p.getChangeCodes(false).get(0).m_Name+
                  "). Setting The name field to blank in the RC dialog...");
            if (Debug.getDebugMode() == 4) {
               for (ProtocolChange code: p.getChangeCodes(true)) {
                  Debug.debug("    Additional change code: " + code.m_Name);
               }
            }
         } else {
            String nameP = p.getNameP();
            if (nameP != null && nameP.trim().length() > 0) {
               m_ProtocolNameField.setText(nameP.trim());
               clearProtocolNameField = false;
            } else {
               Debug.rc(this, "The protocol name string is empty/null. Blanking the name field in the remote control dialog.");
            }
         }
      } else {
         Debug.rc(this, "No current protocol is active for remote control. The name field will be empty.");
      }
      // If no valid unchanged protocol name was set, set the protocol name to blank.
      if (clearProtocolNameField) {
         // The flag stays true unless the name was set above, so every failing branch reaches this
         // blanking.
         m_ProtocolNameField.setText("");
      }
   }

   private void _clearImageStackField() {
      m_ImageStackField.setText("");
   }

   private void _clearBaseFolderField() {
      // Goes through setBaseFolder so the review-mode panel is refreshed as well.
      setBaseFolder("");
   }

   private void _clearReviewScanFolderField() {
      m_ReviewScanFolderField.setText("");
   }

   private void _clearAnnotationField() {
      // Clearing the annotation also turns off the prepend indicator.
      m_AnnotationField.setText("");
      m_PrependLabel.setText(" ");
   }

   /**
    * Refresh the dialog's UI so it accurately reflects the current state of
    * the protocol, image stack, and acquisition manager.
    */
   public void refreshUI(ImageStack imageStack) {
      // The base folder and review scan folder fields are written only when their text differs
      // from the image stack's values.
      _updateProtocolNameField();
      String baseFolderPath = imageStack.getBaseFolderPath();
      if (! m_BaseFolderField.getText().trim().equals(baseFolderPath)) {
         setBaseFolder(baseFolderPath);
      }
      String reviewScanFolder = imageStack.getReviewScanFolder();
      if (! m_ReviewScanFolderField.getText().trim().equals(reviewScanFolder)) {
         m_ReviewScanFolderField.setText(reviewScanFolder);
      }
      AcquisitionSessionManager acquisitionManager = AcquisitionSessionManager.getSharedInstance();
      File destFolder = acquisitionManager.getImageStackDestinationFolder();
      if (destFolder != null) {
         // Strips the base folder and then the review scan folder from the destination path to get
         // a relative stack name. With "/" as the separator, base "/data", review "rev" and
         // destination "/data/rev/stack1", the first replace gives "rev/stack1" and the second
         // gives "stack1". String.replace removes every occurrence, not just a leading one.
         String imageStackFolder = destFolder.getAbsolutePath().replace(_getBaseFolderField() + File.separator, "");
         if (! _getReviewScanFolderField().isEmpty()) {
            // Skipped when the review folder field is blank, because replacing "" plus the
            // separator would strip every separator.
            imageStackFolder = imageStackFolder.replace(_getReviewScanFolderField() + File.separator, "");
         }
         // With no destination folder, the image stack field keeps its previous text.
         setImageStack(imageStackFolder);
      }
   }

   /**
    * Used when the connection is enabled and on RC_UPDATE_UI. The review scan folder field is left
    * as is.
    */
   private void _updateTheUI() {
      _updateProtocolNameField();
      _clearImageStackField();
      _clearBaseFolderField();
      _clearAnnotationField();
   }

   /**
    * Blanks every field, including the protocol name and the review scan folder.
    */
   private void _clearUI() {
      m_ProtocolNameField.setText("");
      m_ImageStackField.setText("");
      setBaseFolder("");
      m_ReviewScanFolderField.setText("");
      m_AnnotationField.setText("");
      m_PrependLabel.setText(" ");
   }

   private String _getFolderType() {
      return m_FolderType;
   }

   public void setFolderType(String folderType) {
      m_FolderType = folderType;
   }

   public File getCurrentImageStackDestinationFolder() {
      return m_CurrentImageStackDestinationFolder;
   }

   /**
    * Plain holder. Nothing in this class reads the value except the getter.
    */
   public void setCurrentImageStackDestinationFolder(File folder) {
      m_CurrentImageStackDestinationFolder = folder;
   }

   /**
    * Returns true if there is a current protocol and the Remote Control protocol name
    * field has a non-empty value that equals the protocol's NameP property.
    * Calling this method does not update the Protocol Editor dialog, this dialog,
    * or the edit menu controls in the main window.
    * @return true if the protocol in the current ProtocolConfig is shown in the name field.
    */
   public boolean isProtocolLoaded() {
      // Loaded means the name field is non-blank and equals the current protocol's NameP exactly.
      // A null NameP never matches a non-blank field.
      boolean isProtocolLoaded = false;
      AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
      if (protocol != null) {
         String nameP = protocol.getNameP();
         String textFieldValue = m_ProtocolNameField.getText().trim();
         // An empty name field means no valid unchanged protocol is loaded.
         if (!textFieldValue.equals("")) {
            if (textFieldValue.equals(nameP)) {
               isProtocolLoaded = true;
            }
         }
      }
      return isProtocolLoaded;
   }

   public boolean isAutoDisplayMode() {
      return m_ReviewModeDisplayBehaviorPanel.isAutoDisplayMode();
   }

   /**
    * Brightfield-only means every wavelength's excitation filter name equals "Brightfield". A
    * protocol with no wavelengths counts as true, and no current protocol gives false.
    */
   public boolean isBrightfieldOnly() {
      AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
      boolean isBFOnly = true;
      if (currentProtocol != null) {
         for (Wavelength wavelength : currentProtocol.getWavelengths()) {
            if (! wavelength.getExFilterName().equals("Brightfield")) {
               isBFOnly = false;
               break;
            }
         }
      } else {
         isBFOnly = false;
      }
      return (isBFOnly);
   }

   /**
    * Both the base folder and the image stack fields must be non-blank after trimming.
    */
   public boolean isImageStackAssigned() {
      boolean assigned = false;
      if (! m_BaseFolderField.getText().trim().equals("") &&
            ! m_ImageStackField.getText().trim().equals("")) {
         assigned = true;
      }
      return (assigned);
   }

   private void _checkAnnotationField() {
      // Validates the trimmed text. The field is rewritten only when issues are found, so valid
      // text keeps any surrounding spaces.
      AnnotationValidation validation = new AnnotationValidation(m_AnnotationField.getText().trim(), false);
      if (validation.hasIssues()) {
         m_AnnotationField.setText(validation.getModifiedAnnotation());
      }
   }

   /**
    * Queue consumer that moves each status row onto the event thread. Every object it receives
    * must be a StatusTableRowItem, or the cast throws a ClassCastException.
    */
   private class _InsertRowToStatusTableConsumer
         implements IQueueConsumer {

      private DefaultTableModel m_Model;

      public _InsertRowToStatusTableConsumer(DefaultTableModel model) {
         m_Model = model;
      }

      @Override
      public void process(final Object o) throws Exception {

         // Each item gets its own SwingWorker. The background step only builds the row array and
         // posts the actual insert to the event thread.
         new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
               Thread.currentThread().setName("InsertRowsBThread");
               final Object[] row = ((StatusTableRowItem) o).getObjectList();
               // The model is changed only on the event thread. The insert at index 0 puts the
               // newest status at the top.
               SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                     m_Model.insertRow(0, row);
                  }
               });
               return (null);
            }
         }.execute();

      }
   }

   /**
    * Shared by both tables so that no cell can be edited from the UI.
    */
   private class _StatusTableModel extends DefaultTableModel {

      public _StatusTableModel() {
      }

      @Override
      public boolean isCellEditable(int row, int column) {
         // all cells false
         return (false);
      }
   }

   /**
    * Binds the generic review-mode panel to this dialog. The connection state comes from the
    * title, the destination from the base folder field, and the preference from the
    * robotics-specific setting.
    */
   private class _ReviewModeDisplayBehaviorPanel
         extends  ReviewModeDisplayBehaviorPanel {

      @Override
      protected int _getUIState() {

         // Bits 1 and 2 are set only when the title shows disabled. Bit 4 is set only when it
         // shows enabled and the base folder is non-empty, so enabled with an empty folder gives
         // 0.
         int state = 0;

         // These literals must match TITLE_BAR_STATE_DISABLED and TITLE_BAR_STATE_ENABLED exactly.
         if (RoboticsControlDialog.this.getTitle().equals("Robotics Connection / Remote Control Mode - Disabled")) {
            state = state | 1 | 2;
         }

         final String baseFolder = _getDestinationFolder();
         if (RoboticsControlDialog.this.getTitle().equals("Robotics Connection / Remote Control Mode - Enabled")) {
            if (baseFolder != null && ! baseFolder.isEmpty())
               state |= 4;
         }

         return state;
      }

      @Override
      protected String _getDestinationFolder() {
         // Returns the untrimmed text, so a folder of spaces still counts as non-empty in
         // _getUIState.
         return m_BaseFolderField.getText();
      }

      public _ReviewModeDisplayBehaviorPanel() {
         m_ReviewModeDisplayBehaviorCheckBox.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
               // The preference is written only when the checkbox differs from the stored value,
               // which avoids redundant writes.
               if (getAutoDisplayPreference() != m_ReviewModeDisplayBehaviorCheckBox.isSelected()) {
                  setAutoDisplayPreference(m_ReviewModeDisplayBehaviorCheckBox.isSelected());
               }
            }
         });
      }

      @Override
      public boolean getAutoDisplayPreference() {
         return (m_Preferences.getAutoDisplayReviewMode_Robotics());
      }

      @Override
      public void setAutoDisplayPreference(boolean selected) {
         m_Preferences.setAutoDisplayReviewMode_Robotics(selected);
      }
   }

   /**
    * A toolbar specific to the Robotics Control dialog.
    * <p>The toolbar contains the following:
    * <ul>
    * <li>save button</li>
    * <li>copy button</li>
    * <li>enable button: enables or disables the remote control socket. The title bar shows the current state.</li>
    * </ul>
    *
    */
   private class _RoboticsControlDialogToolBar
         extends JToolBar {

      /**
       * Holds the save, copy and enable buttons. Only the enable button's handler does any work
       * here.
       */
      private final static int Y_POSITION_OFFSET = 10;

      /**
       * The image displayed on the save button.
       */
      private final ImageIcon m_SaveIcon;

      /**
       * The image displayed on the copy button.
       */
      private final ImageIcon m_CopyIcon;

      private JButton m_SaveButton   = null;
      private JButton m_CopyButton   = null;
      private JButton m_EnableButton = null;

      /**
       * Icons are loaded before _buildToolBar, which puts them on the buttons.
       */
      public _RoboticsControlDialogToolBar() {

         super();

         m_SaveIcon = SimpleImageIcon.loadImageIcon("/images/save20.gif");
         m_CopyIcon = SimpleImageIcon.loadImageIcon("/images/clone.gif");

         _buildToolBar();
         _addListeners();

      }

      private void _buildToolBar() {

         setFloatable(false);
         setRollover(true);
         setBorder(GuiUtil.emptyBorder);

         int k = 2;
         _addSpace(4);

         // Save button
         m_SaveButton = new JButton("Save");
         m_SaveButton.setIcon(m_SaveIcon);
         // The icon replaces the text label. The constructor text is cleared so the button shows
         // only the icon.
         m_SaveButton.setText(null);
         m_SaveButton.setToolTipText("Save the remote control session log...");
         m_SaveButton.setFocusable(false);
         add(m_SaveButton);

         // Separator
         _addSpaceWithSeparator(2);

         // Copy button
         m_CopyButton = new JButton("Copy");
         m_CopyButton.setIcon(m_CopyIcon);
         m_CopyButton.setText(null);
         m_CopyButton.setToolTipText("Copy the remote control session log to clipboard...");
         m_CopyButton.setFocusable(false);
         add(m_CopyButton);

         _addSpaceWithSeparator(2);

         // Enable button
         m_EnableButton = new JButton("Enable");
         m_EnableButton.setToolTipText ("Enable/Disable the remote control port. The title bar shows the current state.");
         m_EnableButton.setFocusable(false);
         add(m_EnableButton);

      }

      private void _addListeners() {

         m_SaveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            } } );

         m_CopyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            } } );

         // Enable attempts to connect, and any other button text disconnects. The button text
         // records the current state.
         m_EnableButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

               // Registers this dialog for image-processing events on every press, whichever way
               // the button goes.
               EventNotifier.addImgProcessEventListener(RoboticsControlDialog.this);

               // Switches to the enabled title and blocks window closing before trying to connect.
               // enableConnection may return early or fail and leave the text as "Enable".
               if (m_EnableButton.getText().trim().equals("Enable")) {
                  RoboticsControlDialog.s_Instance.setDefaultCloseOperation(RoboticsControlDialog.DO_NOTHING_ON_CLOSE);
                  setTitle(TITLE_BAR_STATE_ENABLED);
                  _updateTheUI();
                  enableConnection();
                  // Still "Enable" means the connection was not made, so the title and the
                  // dispose-on-close behavior are restored.
                  if (m_EnableButton.getText().trim().equals("Enable")) {
                     setTitle(TITLE_BAR_STATE_DISABLED);
                     RoboticsControlDialog.s_Instance.setDefaultCloseOperation(RoboticsControlDialog.DISPOSE_ON_CLOSE);
                  }

               } else {
                  // Closing is allowed again only after the socket has been closed.
                  setTitle(TITLE_BAR_STATE_DISABLED);
                  disableConnection("button push");
                  RoboticsControlDialog.s_Instance.setDefaultCloseOperation(RoboticsControlDialog.DISPOSE_ON_CLOSE);
               }
               // The title may have changed, and the panel state is derived from it.
               m_ReviewModeDisplayBehaviorPanel.updatePanel();

            } } );

      }

      /**
       * Inserts a fixed-width gap 2 pixels high.
       */
      private void _addSpace(int xSize) {

         addSeparator(new Dimension(xSize, 2));

      }

      /**
       * Pads a visible separator with equal gaps on both sides.
       */
      private void _addSpaceWithSeparator(int xSize) {

         addSeparator(new Dimension(xSize, 2));
         addSeparator();
         addSeparator(new Dimension(xSize, 2));

      }

      /**
       * Refuses while offline (unless the "disconnect_on_error" delta is disabled) or while a scan
       * runs, reporting only to the status bar. On success it sets the button, title and status,
       * then tells the state machine to wait for a plate.
       */
      public void enableConnection() {

         // need to enable the connection
         int portNumber = BoxerConfigEngine.getSharedInstance().getAppConfig().getAutomationServerSocketPort();

         // Any exception from creating the socket, or from the steps after it, lands in the catch
         // and leaves the dialog in the disabled state.
         try {
            if (! BoxerConfigEngine.getSharedInstance().getAppConfig().isRoboticsDeltaDisabled("disconnect_on_error") &&
                  ! ScanManager.getSharedInstance().isOnLine()) {
               _showStatus("Can't enable remote control mode while the instrument is off-line.");
               return;
            }
            if (ScanManager.getSharedInstance().isScanInProcess()) {
               _showStatus("Can't enable remote control mode while a scan is in progress.");
               return;
            }
            _showStatus("Creating the remote control socket at port " + portNumber + "...");
            Debug.rc("Creating the remote control socket at port " + portNumber + "...");
            // The button text changes to "Disable" only after the socket is created, which is what
            // the caller's recheck of the text relies on.
            RoboticsControlDialog.this.m_RoboticsServerSocketManager.createServerSocket();
            m_EnableButton.setText("Disable");
            RoboticsControlDialog.this.setTitle(TITLE_BAR_STATE_ENABLED);
            _showStatus("The remote control socket has been enabled on port " + portNumber + ".");
            _getStateMachine().waitingForNextPlateInThread();
         } catch (Exception e) {
            // The port number is included so a port already in use can be seen in the status bar
            // and log.
            _showStatus("Failed to create the remote control socket at port " + portNumber + ": " + e.getMessage());
            Debug.warn("Failed to create the remote control socket at port " + portNumber + ": " + e.getMessage());
            m_EnableButton.setText("Enable");
            setTitle(TITLE_BAR_STATE_DISABLED);
         }

      }

      /**
       * Always resets the UI and the state machine, even if closing the socket fails. The cause is
       * used only in the debug log.
       */
      public void disableConnection(String cause) {

         // need to disable the connection
         try {
            _showStatus("Closing the remote control socket...");
            Debug.rc("Closing the remote control socket (reason: "+cause+")...");
            // Close failures are swallowed here so the button, title and state reset below still
            // run.
            try {
               RoboticsControlDialog.this.m_RoboticsServerSocketManager.closeServerSocket();
            } catch (Exception e) {
               Debug.rc("Failed to close the remote control socket");
            }
            m_EnableButton.setText("Enable");
            setTitle(TITLE_BAR_STATE_DISABLED);
            _showStatus("The remote control socket has been disabled.");
            // Forces the idle state, then queues a status row showing that state.
            _getStateMachine().setCurrentState(RoboticsMessage.IMAGER_STATE_IDLE);
            StatusTableRowItem statusTableRowItem = _getStateMachine().getCurrentStatusTableRowItem();
            _insertRowToStatusTable(statusTableRowItem);
         } catch (Exception e) {
            _showStatus("Failed to close the remote control socket: " + e.getMessage());
            Debug.warn("Failed to close the remote control socket: " + e.getMessage());
         }

      }

   } // end class _RoboticsControlDialogToolBar

}
