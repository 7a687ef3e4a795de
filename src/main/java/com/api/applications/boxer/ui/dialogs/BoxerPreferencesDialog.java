/*
 * Builds a two-tab preferences dialog. The Application tab lists folder and file settings from the
 * shared PreferenceConfigInfo as read-only text fields. The User tab offers editable folders with
 * Browse buttons, a batch analysis program choice and four option combo boxes. The constructor
 * lays everything out once, and the user folder fields and radio buttons are refilled from the
 * configuration each time the dialog is shown. Save copies all user controls back into that
 * configuration and then disposes the window. Two INI flags decide whether the image stack
 * destination and batch analysis program appear read-only in the Application tab or editable in
 * the User tab, and each flag adds height to the dialog.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DownloadUrl;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.ui.components.userdefined.ComboboxToolTipRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;
import com.api.framework.util.SimpleImageIcon;
import com.api.iwl.util.GuiUtil;
import com.api.tools.color.ColorMapComboBox;
import com.api.tools.color.ColorMapManager;
import com.api.tools.color.ColorMapModel;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Dialog that shows the application preferences (read only) and lets the user edit the user preferences.
 */
public class BoxerPreferencesDialog extends JDialog {
  // The label for using Workstation for batch analysis.
  public static final String UseWorkstationForBatchAnalysisLabel = "IN Cell Analyzer Workstation";
  // The label for using Developer for batch analysis.
  public static final String UseDeveloperForBatchAnalysisLabel = "IN Cell Developer";
  private final BoxerAppWindow m_MainFrame; // The parent frame.
  // The singleton instance of the Preferences dialog.
  private static BoxerPreferencesDialog s_Instance = null;
  /**
   * Combined with m_DialogWidthBorder it sets the text field widths: 630 pixels in the Application
   * tab and 550 in the User tab.
   */
  private final int m_DialogWidth = 660; // The dialog's width in pixels.
  /**
   * Starts at 550 and grows by 70 in the constructor for each setting the INI file defines, so it
   * ends at 550, 620 or 690 before the window is sized.
   */
  private int m_DialogHeight = 550; // The dialog's height in pixels.
  // The Dialog width added to determine the size of some panels.
  private final int m_DialogWidthBorder = 30;
  /**
   * Fetched once from the shared BoxerConfigEngine in the constructor; every load in
   * componentShown and every write in _saveUserPreferences goes through this same object.
   */
  private PreferenceConfigInfo m_PreferenceConfigInfo = null; // Configuration information. Helps with tracking user
                                                              // preferences.
  private JTextField m_UserImageStackDestinationField = null; // The text in the User Image Stack Destination field.
  private JTextField m_UserSavedImagesField = null; // The text in the Saved Images Dir field.
  private JTextField m_UserTempFolderField = null; // The text in the Temp Folder Dir field.
  private JTextField m_UserWavelengthManagerField = null; // The text in the User Wavelength Manager File field.
  private JButton m_BrowseUserImageStackDestinationButton = null; // the browse button for selecting the image stack
                                                                  // destination folder.
  private JButton m_BrowseUserSaveImagesButton = null; // the browse button for selecting the save images folder.
  private JButton m_BrowseUserWavelengthManagerButton = null; // the browse button for selecting the Wavelength manager
                                                              // file.
  private JButton m_BrowseUserTempFolderButton = null; // the browse button for selecting the temp folder.
  private JFileChooser m_UserImageStackDestinationFileChooser = null; // the chooser for selecting the image stack
                                                                      // destination folder.
  private JFileChooser m_UserSavedImagesFileChooser = null; // the chooser for selecting the save images folder.
  private JFileChooser m_UserTempFolderFileChooser = null; // the chooser for selecting the temp folder.
  private JFileChooser m_UserWavelengthManagerFileChooser = null; // the chooser for selecting the Wavelength manager.
  /**
   * Groups the two radio buttons so that selecting one clears the other.
   */
  private static ButtonGroup m_BatchAnalysisProgramGroup; // The button group for the batch analysis program.
  private JRadioButton m_UseWorkstationForBatchAnalysis = null; // whether to use Workstation for batch analysis.
  private JRadioButton m_UseDeveloperForBatchAnalysis = null; // whether to use Developer for batch analysis.
  private JButton m_SaveUserPreferencesButton = null; // the Save Preferences button.
  private JButton m_ResetUserPreferencesButton = null; // the Reset Preferences button.
  private JButton m_CloseDialogButton = null; // the Close Preferences dialog button.
  /**
   * The first item is an HTML-styled Dashboard entry, followed by the protocol editor card names;
   * the selected string is saved as the user start page.
   */
  private JComboBox<String> m_StartPageComboBox;
  /**
   * Holds four display names, added in the same order as the four tooltips given to its renderer.
   */
  private JComboBox<String> m_FileNamingComboBox;
  private JComboBox<ColorSchemeEntry> m_ColorSchemeComboBox;
  /**
   * Offers only the Monochrome and Auto Color HDR maps; the selected map's display name is what
   * gets saved.
   */
  private ColorMapComboBox m_ColorMapComboBox;
  /**
   * Raw-typed combo holding DownloadUrl entries from the application configuration; the selected
   * entry's name is saved as the default browser.
   */
  private JComboBox m_DefaultBrowserComboBox;

  /**
   * Get the shared instance of this dialog, creating it on first use.
   * 
   * @param mainFrame
   *          - The Boxer Application window. Needed as the dialog's parent.
   * @return - The shared instance of this dialog.
   */
  public static synchronized BoxerPreferencesDialog getSharedInstance(BoxerAppWindow mainFrame) {
    // Synchronized so that concurrent first calls build only one dialog; mainFrame is used only by
    // the call that creates it, and arguments on later calls are ignored.
    if (s_Instance == null) {
      s_Instance = new BoxerPreferencesDialog(mainFrame);
    }
    return s_Instance;
  }

  /**
   * The constructor. Shows the Application and User preferences.
   * 
   * @param mainFrame
   *          - the main Boxer application window, used as the dialog's parent.
   */
  public BoxerPreferencesDialog(BoxerAppWindow mainFrame) {
    // Passing the main window to JDialog makes it the dialog's owner.
    super(mainFrame);
    m_MainFrame = mainFrame;
    // Get the application and user preferences.
    m_PreferenceConfigInfo = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo();
    setTitle("Preferences");
    setIconImage(SimpleImageIcon.loadImageIcon("/images/soft_focus20.gif").getImage());
    // Each INI-defined setting adds a block of rows to the Application tab, so the height grows by
    // 70 for each: with both flags set, 550 + 70 + 70 = 690.
    if (m_PreferenceConfigInfo.isBatchAnalysisProgramDefinedInINIFile()) {
      m_DialogHeight += 70;
    }
    if (m_PreferenceConfigInfo.isUserImageStackDestinationDirDefinedInINIFile()) {
      m_DialogHeight += 70;
    }
    // Sized and centered only after both height adjustments above, so the extra Application rows
    // fit in the window.
    GuiUtil.centerWindow(this, m_DialogWidth, m_DialogHeight);
    Container grandContainer = getContentPane();
    JPanel mainPanel = new JPanel();
    // The etched main panel fills the content pane, and the tabbed pane fills the main panel's
    // center.
    mainPanel.setBorder(GuiUtil.etchedBorder);
    mainPanel.setLayout(new BorderLayout());
    grandContainer.add(mainPanel, BorderLayout.CENTER);
    JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
    mainPanel.add(tabbedPane, BorderLayout.CENTER);
    JPanel appPrefsPanel = new JPanel();
    appPrefsPanel.setLayout(new GridBagLayout());
    // Read-only fields are fixed at 660 - 30 = 630 pixels wide and one button high; setting
    // maximum, minimum and preferred size alike keeps each field at that size in the GridBag cell.
    Dimension minMaxDim = new Dimension(m_DialogWidth - m_DialogWidthBorder, UIUtility.getDefaultButtonHeight());
    int commonAnchor = GridBagConstraints.WEST;
    int commonFill = GridBagConstraints.BOTH;
    JLabel label = null;
    JTextField textField = null;
    // Row counter for the GridBag layout; each setting uses a label row, a field row and a spacer
    // row, and the counter is incremented before each new row is added.
    int i = 0;

    // Each application setting below follows the same pattern: a label with a tooltip, a
    // non-editable field showing the configured value, and a blank spacer label that leaves a gap
    // before the next setting.
    label = new JLabel("Acquisition Protocols (xaqp)", JLabel.LEFT);
    label.setToolTipText("Default folder for storage and retrieval of acquisition protocol files. "
        + "The software will use this location when operating in remote control mode.");
    // The constraints are the same for every Application row: a single column, anchored west,
    // filling the cell, zero weights and 1-pixel insets.
    appPrefsPanel.add(label, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    textField = new JTextField(m_PreferenceConfigInfo.getApplicationAcquisitionProtocolDir());
    textField.setEditable(false);
    textField.setMaximumSize(minMaxDim);
    textField.setMinimumSize(minMaxDim);
    textField.setPreferredSize(minMaxDim);
    i++;
    appPrefsPanel.add(textField, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    // A twenty-space label acts as a blank spacer row between settings.
    appPrefsPanel.add(new JLabel("                    ", JLabel.LEFT), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill,
        new Insets(1, 1, 1, 1), 0, 0));

    i++;
    label = new JLabel("Analysis Protocols (xanp)", JLabel.LEFT);
    label.setToolTipText("Default folder for storage and retrieval of Investigator analysis protocols.");
    appPrefsPanel.add(label, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    textField = new JTextField(m_PreferenceConfigInfo.getApplicationAnalysisProtocolDir());
    textField.setEditable(false);
    textField.setMaximumSize(minMaxDim);
    textField.setMinimumSize(minMaxDim);
    textField.setPreferredSize(minMaxDim);
    i++;
    appPrefsPanel.add(textField, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    appPrefsPanel.add(new JLabel("                    ", JLabel.LEFT), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill,
        new Insets(1, 1, 1, 1), 0, 0));

    i++;
    label = new JLabel("Plate/Slide Definitions (xplt)", JLabel.LEFT);
    label.setToolTipText("Default folder for storage and retrieval of customized plate/slide maps.");
    appPrefsPanel.add(label, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    textField = new JTextField(m_PreferenceConfigInfo.getApplicationPlateDefinitionDir());
    textField.setEditable(false);
    textField.setMaximumSize(minMaxDim);
    textField.setMinimumSize(minMaxDim);
    textField.setPreferredSize(minMaxDim);
    i++;
    appPrefsPanel.add(textField, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    appPrefsPanel.add(new JLabel("                    ", JLabel.LEFT), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill,
        new Insets(1, 1, 1, 1), 0, 0));

    i++;
    label = new JLabel("Flat-field Correction (FFC) Repository");
    label.setToolTipText("Default folder for storage and retrieval of flat-field calibration files.");
    appPrefsPanel.add(label, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    textField = new JTextField(m_PreferenceConfigInfo.getApplicationFlatFieldCorrectionRepositoryDir());
    textField.setEditable(false);
    textField.setMaximumSize(minMaxDim);
    textField.setMinimumSize(minMaxDim);
    textField.setPreferredSize(minMaxDim);
    i++;
    appPrefsPanel.add(textField, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    appPrefsPanel.add(new JLabel("                    ", JLabel.LEFT), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill,
        new Insets(1, 1, 1, 1), 0, 0));

    i++;
    label = new JLabel("Batch Analysis Queue", JLabel.LEFT);
    label.setToolTipText("Default file name for listing queued batch analysis jobs.");
    appPrefsPanel.add(label, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    textField = new JTextField(m_PreferenceConfigInfo.getApplicationBatchAnalysisQueueFilePath());
    textField.setEditable(false);
    textField.setMaximumSize(minMaxDim);
    textField.setMinimumSize(minMaxDim);
    textField.setPreferredSize(minMaxDim);
    i++;
    appPrefsPanel.add(textField, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    appPrefsPanel.add(new JLabel("                    ", JLabel.LEFT), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill,
        new Insets(1, 1, 1, 1), 0, 0));

    i++;
    label = new JLabel("Channel Manager", JLabel.LEFT);
    label.setToolTipText("XML file with factory default channel configurations to define "
        + "channel names and EX/EM pairings.");
    appPrefsPanel
        .add(label, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    textField = new JTextField(m_PreferenceConfigInfo.getApplicationWavelengthManagerFilePath());
    textField.setEditable(false);
    textField.setMaximumSize(minMaxDim);
    textField.setMinimumSize(minMaxDim);
    textField.setPreferredSize(minMaxDim);
    i++;
    // Channel Manager is the last row that is always present; the two optional settings follow,
    // each with its own leading spacer.
    appPrefsPanel.add(textField, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));

    // The image stack destination appears here only when the INI file defines it; otherwise the
    // User tab offers it for editing, so it is shown in exactly one of the two tabs.
    if (m_PreferenceConfigInfo.isUserImageStackDestinationDirDefinedInINIFile()) {
      i++;
      appPrefsPanel.add(new JLabel("                    ", JLabel.LEFT), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill,
          new Insets(1, 1, 1, 1), 0, 0));

      i++;
      appPrefsPanel.add(new JLabel("Image Stack Destination", JLabel.LEFT), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill,
          new Insets(1, 1, 1, 1), 0, 0));
      // Shows the application-level destination, which the user cannot change while the INI file
      // defines it.
      textField = new JTextField(m_PreferenceConfigInfo.getApplicationImageStackDestinationDir());
      textField.setEditable(false);
      textField.setMaximumSize(minMaxDim);
      textField.setMinimumSize(minMaxDim);
      textField.setPreferredSize(minMaxDim);
      i++;
      appPrefsPanel.add(textField, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    }
    // Same split for the batch analysis program: it is shown read-only here when the INI file
    // defines it, and in that case the User tab's radio buttons are locked below.
    if (m_PreferenceConfigInfo.isBatchAnalysisProgramDefinedInINIFile()) {
      i++;
      appPrefsPanel.add(new JLabel("                    ", JLabel.LEFT), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill,
          new Insets(1, 1, 1, 1), 0, 0));

      i++;
      appPrefsPanel.add(new JLabel("Batch Analysis Program", JLabel.LEFT), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill,
          new Insets(1, 1, 1, 1), 0, 0));
      // Only the exact string Workstation shows the Workstation label; any other value shows the
      // Developer label.
      if (m_PreferenceConfigInfo.getApplicationBatchAnalysisProgram().equals("Workstation")) {
        textField = new JTextField(UseWorkstationForBatchAnalysisLabel);
      } else {
        textField = new JTextField(UseDeveloperForBatchAnalysisLabel);
      }
      textField.setEditable(false);
      textField.setMaximumSize(minMaxDim);
      textField.setMinimumSize(minMaxDim);
      textField.setPreferredSize(minMaxDim);
      i++;
      appPrefsPanel.add(textField, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    }
    // End of Application Preferences.

    // Start of User Preferences.
    JPanel userPrefsPanel = new JPanel();
    // User fields are 80 pixels narrower than the read-only ones (660 - 30 - 80 = 550) to leave
    // room for a Browse button in the third grid column, and they use the widget height instead of
    // the button height.
    minMaxDim = new Dimension(m_DialogWidth - m_DialogWidthBorder - 80, UIUtility.getDefaultWidgetHeight());

    m_UserImageStackDestinationField = new JTextField();
    m_UserImageStackDestinationField.setMaximumSize(minMaxDim);
    m_UserImageStackDestinationField.setMinimumSize(minMaxDim);
    m_UserImageStackDestinationField.setPreferredSize(minMaxDim);
    // None of the four user fields is editable: paths change only through the Browse buttons, the
    // Reset button, or the values loaded when the dialog is shown.
    m_UserImageStackDestinationField.setEditable(false);
    m_UserTempFolderField = new JTextField();
    m_UserTempFolderField.setMaximumSize(minMaxDim);
    m_UserTempFolderField.setMinimumSize(minMaxDim);
    m_UserTempFolderField.setPreferredSize(minMaxDim);
    m_UserTempFolderField.setEditable(false);
    m_UserSavedImagesField = new JTextField();
    m_UserSavedImagesField.setMaximumSize(minMaxDim);
    m_UserSavedImagesField.setMinimumSize(minMaxDim);
    m_UserSavedImagesField.setPreferredSize(minMaxDim);
    m_UserSavedImagesField.setEditable(false);
    m_UserWavelengthManagerField = new JTextField();
    m_UserWavelengthManagerField.setMaximumSize(minMaxDim);
    m_UserWavelengthManagerField.setMinimumSize(minMaxDim);
    m_UserWavelengthManagerField.setPreferredSize(minMaxDim);
    m_UserWavelengthManagerField.setEditable(false);

    m_BrowseUserImageStackDestinationButton = new JButton("Browse...");
    m_BrowseUserImageStackDestinationButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The chooser is created on the first click and reused afterwards; any result other than
        // Approve leaves the field unchanged.
        int ret = _getUserImageStackDestinationFileChooser().showDialog(BoxerPreferencesDialog.this, "Open");
        if (ret == JFileChooser.APPROVE_OPTION) {
          // The trimmed absolute path goes only into the field; the configuration is not touched
          // until Save.
          String dirpath = _getUserImageStackDestinationFileChooser().getSelectedFile().getAbsolutePath().trim();
          m_UserImageStackDestinationField.setText(dirpath);
        }
      } // End of actionPerformed.
    });
    m_BrowseUserTempFolderButton = new JButton("Browse...");
    m_BrowseUserTempFolderButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int ret = _getUserTempFolderFileChooser().showDialog(BoxerPreferencesDialog.this, "Open");
        if (ret == JFileChooser.APPROVE_OPTION) {
          String dirpath = _getUserTempFolderFileChooser().getSelectedFile().getAbsolutePath().trim();
          // A chosen folder is kept as is when its name ends in incell_temp or, ignoring case, in
          // temp; otherwise an incell_temp subfolder is appended. For example, D:\Work becomes
          // D:\Work\incell_temp, while D:\MyTemp is kept.
          if (!(dirpath.endsWith("incell_temp") || dirpath.toLowerCase().endsWith("temp"))) {
            dirpath = dirpath.concat(File.separator + "incell_temp");
            File dirFile = new File(dirpath);
            try {
              // Only the parent of the resulting path, which is the folder picked in the chooser,
              // is created when missing; the appended incell_temp folder itself is not created
              // here.
              if (!(dirFile.getParentFile()).exists()) {
                _createFolder(dirFile.getParentFile());
              }
            }
            catch (Exception ex) {
              // A failed creation is only logged, and the path is still put into the field below.
              Debug.warn(this, "Failed to create folder \"" + dirFile.getAbsolutePath() + " for temporary files.", ex);
            }
          }
          m_UserTempFolderField.setText(dirpath);
        }
      } // End of actionPerformed.
    });
    m_BrowseUserSaveImagesButton = new JButton("Browse...");
    m_BrowseUserSaveImagesButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int ret = _getUserSavedImagesFileChooser().showDialog(BoxerPreferencesDialog.this, "Open");
        if (ret == JFileChooser.APPROVE_OPTION) {
          // Same flow as the image stack Browse button, writing into the saved images field.
          String dirpath = _getUserSavedImagesFileChooser().getSelectedFile().getAbsolutePath().trim();
          m_UserSavedImagesField.setText(dirpath);
        }
      } // End of actionPerformed.
    });
    m_BrowseUserWavelengthManagerButton = new JButton("Browse...");
    m_BrowseUserWavelengthManagerButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int ret = _getUserWavelengthManagerFileChooser().showDialog(BoxerPreferencesDialog.this, "Open");
        if (ret == JFileChooser.APPROVE_OPTION) {
          // The selected value is a file path, because this chooser allows files only.
          String dirpath = _getUserWavelengthManagerFileChooser().getSelectedFile().getAbsolutePath().trim();
          m_UserWavelengthManagerField.setText(dirpath);
        }
      } // End of actionPerformed.
    });

    // Set up the variables that are needed to show when the dialog is displayed.
    m_BatchAnalysisProgramGroup = new ButtonGroup();
    m_UseWorkstationForBatchAnalysis = new JRadioButton(UseWorkstationForBatchAnalysisLabel);
    m_UseDeveloperForBatchAnalysis = new JRadioButton(UseDeveloperForBatchAnalysisLabel);
    // Both buttons join one group, so at most one is selected; if neither is selected, Save
    // records Developer.
    m_BatchAnalysisProgramGroup.add(m_UseWorkstationForBatchAnalysis);
    m_BatchAnalysisProgramGroup.add(m_UseDeveloperForBatchAnalysis);
    // When the INI file fixes the program, the matching button is selected and both buttons are
    // disabled so the user cannot override the choice. The match is a case-insensitive substring
    // test that checks workstation first: a value such as Workstation-64 selects Workstation, and
    // a value containing neither word leaves both buttons enabled.
    if (m_PreferenceConfigInfo.isBatchAnalysisProgramDefinedInINIFile()) {
      // if the application's preferences defines which program to use for batch
      // analysis, then disable these buttons.
      String tempStr = m_PreferenceConfigInfo.getApplicationBatchAnalysisProgram();
      // Null or blank values skip the selection and the locking entirely.
      if (tempStr != null && !tempStr.trim().equals("")) {
        if (tempStr.trim().toLowerCase().indexOf("workstation") != -1) {
          // Use the Workstation for batch analysis.
          m_UseWorkstationForBatchAnalysis.setSelected(true);
          // Selecting before disabling keeps the fixed choice visible in the disabled group.
          m_UseWorkstationForBatchAnalysis.setEnabled(false);
          m_UseDeveloperForBatchAnalysis.setEnabled(false);
        } else {
          if (tempStr.trim().toLowerCase().indexOf("developer") != -1) {
            // Use the Developer for batch analysis.
            m_UseDeveloperForBatchAnalysis.setSelected(true);
            m_UseWorkstationForBatchAnalysis.setEnabled(false);
            m_UseDeveloperForBatchAnalysis.setEnabled(false);
          }
        }
      }
    }
    m_SaveUserPreferencesButton = new JButton("Save");
    m_SaveUserPreferencesButton.setToolTipText("Save the changes and close the preferences dialog box.");
    m_SaveUserPreferencesButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Copies every user control into the shared configuration, then disposes the window;
        // reopening through the shared instance shows this same dialog again.
        _saveUserPreferences();
        dispose();
      }
    });
    m_ResetUserPreferencesButton = new JButton("Reset");
    m_ResetUserPreferencesButton.setToolTipText("Reset commonly used user preferences to their factory defaults.");
    m_ResetUserPreferencesButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Nothing changes unless the user confirms with OK. Only the temp, image stack and saved
        // images fields are reset; the channel manager file, radio buttons and option combos keep
        // their values, and nothing is stored until Save.
        if (JOptionPane.showConfirmDialog(null, "Reset commonly used user preferences?", "Reset Preferences?",
            JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
          String personalPath = BoxerUtil.getSharedInstance().getUserAppDataDir_personal();
          // For a personal folder P, the fields become P/Temp, the desktop folder and P/IMG, each
          // joined with the platform separator.
          m_UserTempFolderField.setText(personalPath + File.separator + "Temp");
          m_UserImageStackDestinationField.setText(Platform.getDesktopDir());
          m_UserSavedImagesField.setText(personalPath + File.separator + "IMG");
        }
      }
    });
    m_CloseDialogButton = new JButton("Close");
    m_CloseDialogButton.setToolTipText("Close the preferences dialog box without saving changes.");
    m_CloseDialogButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Unsaved edits are dropped, because componentShown reloads the fields from the
        // configuration the next time the dialog is shown.
        dispose();
      }
    });
    // Only componentShown does any work. It runs each time the dialog becomes visible, so the user
    // fields start from the stored configuration rather than from leftover edits.
    this.addComponentListener(new ComponentListener() {
      @Override
      public void componentHidden(ComponentEvent e) {
      }

      @Override
      public void componentMoved(ComponentEvent e) {
      }

      @Override
      public void componentResized(ComponentEvent e) {
      }

      @Override
      public void componentShown(ComponentEvent e) {
        // Loads the four user paths from the configuration, replacing any text left from an
        // earlier Close, or from a Reset that was not saved.
        m_UserImageStackDestinationField.setText(m_PreferenceConfigInfo.getUserImageStackDestinationDir());
        m_UserSavedImagesField.setText(m_PreferenceConfigInfo.getUserSavedImagesDir());
        m_UserTempFolderField.setText(m_PreferenceConfigInfo.getUserTempFolder());
        m_UserWavelengthManagerField.setText(m_PreferenceConfigInfo.getUserWavelengthManagerFilePath());
        // Any program value other than the exact string Workstation selects Developer.
        boolean isWorkStation = m_PreferenceConfigInfo.getBatchAnalysisProgram().equals("Workstation");
        // Skipped when the INI file fixes the program, because the constructor has already
        // selected and locked the buttons.
        if (!m_PreferenceConfigInfo.isBatchAnalysisProgramDefinedInINIFile()) {
          m_UseWorkstationForBatchAnalysis.setSelected(isWorkStation);
          m_UseDeveloperForBatchAnalysis.setSelected(!isWorkStation);
        }
      }
    });

    // Save, Reset and Close sit centered in one row, 50 pixels apart.
    JPanel userPrefsActionButtonPanel = new JPanel();
    userPrefsActionButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    ((FlowLayout)userPrefsActionButtonPanel.getLayout()).setHgap(50);
    userPrefsActionButtonPanel.add(m_SaveUserPreferencesButton);
    userPrefsActionButtonPanel.add(m_ResetUserPreferencesButton);
    userPrefsActionButtonPanel.add(m_CloseDialogButton);

    // The User grid uses three columns: labels and spacers span all three, text fields span two,
    // and each Browse button takes the third.
    userPrefsPanel.setLayout(new GridBagLayout());
    i = 0;
    // The destination is editable here only when the INI file does not define it; otherwise this
    // block is skipped and the rows start at the spacer below.
    if (!m_PreferenceConfigInfo.isUserImageStackDestinationDirDefinedInINIFile()) {
      label = new JLabel("Image Stack Destination (Base Folder)", JLabel.LEFT);
      label.setToolTipText(
          "The location where TIFF images, XDCE files, and other results will be stored during scans.");
      userPrefsPanel.add(label, new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
      i++;
      userPrefsPanel.add(m_UserImageStackDestinationField, new GridBagConstraints(0, i, 2, 1, 0.0, 0.0, commonAnchor, commonFill,
          new Insets(1, 1, 1, 1), 0, 0));
      userPrefsPanel.add(m_BrowseUserImageStackDestinationButton,
          new GridBagConstraints(2, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
      i++;
    }

    userPrefsPanel.add(new JLabel("                    ", JLabel.LEFT), new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, commonAnchor, commonFill,
        new Insets(1, 1, 1, 1), 0, 0));

    i++;
    label = new JLabel("Temporary Files Folder", JLabel.LEFT);
    label.setToolTipText("The location where temporary files are stored. Used during deconvolution and when buffering "
        + "images to network storage.");
    userPrefsPanel.add(label, new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    userPrefsPanel.add(m_UserTempFolderField,
        new GridBagConstraints(0, i, 2, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    userPrefsPanel.add(m_BrowseUserTempFolderButton,
        new GridBagConstraints(2, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    userPrefsPanel.add(new JLabel("                    ", JLabel.LEFT), new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, commonAnchor, commonFill,
        new Insets(1, 1, 1, 1), 0, 0));

    i++;
    label = new JLabel("Saved Images", JLabel.LEFT);
    label.setToolTipText("The location where individual images are saved " + "(for example, when using \"Save As\").");
    userPrefsPanel.add(label, new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    userPrefsPanel.add(m_UserSavedImagesField,
        new GridBagConstraints(0, i, 2, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    userPrefsPanel.add(m_BrowseUserSaveImagesButton,
        new GridBagConstraints(2, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    userPrefsPanel.add(new JLabel("                    ", JLabel.LEFT), new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, commonAnchor, commonFill,
        new Insets(1, 1, 1, 1), 0, 0));

    i++;
    label = new JLabel("User Defined Channel Manager", JLabel.LEFT);
    label.setToolTipText("XML file with user defined channel configurations to describe "
        + "custom channel names and EX/EM pairings.");
    userPrefsPanel.add(label, new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    userPrefsPanel.add(m_UserWavelengthManagerField,
        new GridBagConstraints(0, i, 2, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    userPrefsPanel.add(m_BrowseUserWavelengthManagerButton,
        new GridBagConstraints(2, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    userPrefsPanel.add(new JLabel("                    ", JLabel.LEFT), new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, commonAnchor, commonFill,
        new Insets(1, 1, 1, 1), 0, 0));

    // Places the batch analysis radio group and the Options block side by side along the x axis.
    JPanel batchAnalysisPanel = new JPanel();
    batchAnalysisPanel.setLayout(new BoxLayout(batchAnalysisPanel, BoxLayout.X_AXIS));
    JPanel analysisPanel = new JPanel();
    analysisPanel.setLayout(new GridBagLayout());
    analysisPanel.setBorder(
        BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Batch Analysis program"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
    // The two radio buttons stack in rows 0 and 1 of the batch analysis box.
    analysisPanel.add(m_UseWorkstationForBatchAnalysis, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    analysisPanel.add(m_UseDeveloperForBatchAnalysis, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    
    JPanel otheroptPanel = new JPanel();
    otheroptPanel.setLayout(new GridBagLayout());
    otheroptPanel.setBorder(
        BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Options"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
    
    // Create comboboxes for other preferences
    m_StartPageComboBox = new JComboBox<String>();
    // HTML markup renders Dashboard in italics; a stored start page must equal one of these
    // strings exactly for setSelectedItem near the end of the constructor to pick it.
    m_StartPageComboBox.addItem("<HTML><I>Dashboard");
    // The remaining entries come from the shared card name array, in its order.
    for (String cardName : IProtocolEditorWizardUI.s_CardNames) {
      m_StartPageComboBox.addItem(cardName);
    }
    
    // define the options panel. Its rows count on from the user panel's (empty rows take no
    // space), so the block and the buttons are placed below the user panel's rows.
    otheroptPanel.add(new JLabel("Start Page:", JLabel.RIGHT), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    otheroptPanel.add(m_StartPageComboBox, new GridBagConstraints(1, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    otheroptPanel.add(new JLabel("TIFF File Naming:", JLabel.RIGHT), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    
    // Create dynamic tool tip text for combobox
    m_FileNamingComboBox = new JComboBox<String>();
    // Four tooltips for the four items added below, listed in the same order as those items.
    ArrayList<String> tooltips = new ArrayList<String>();
    tooltips.add("<HTML>Use a sorting-friendly file naming convention<BR>by padding numeric fields in the filename with 0.<BR>Example Filename: A - 01(fld 01 wv Cy5 - Cy5).tif");
    tooltips.add("<HTML>Use a sorting-friendly naming convention which does<BR>not use special characters or spaces.<BR>Example Filename: A_01_fld_01_wv_Cy5_Cy5.tif");
    tooltips.add("<HTML>Use a sorting-friendly naming convention which does<BR>not use special characters or spaces and which includes all indices even<BR>if only one Field, Time Point, or Z Position is acquired<BR>Example Filename: A_01_f1_c1_x390_mBlue_z1_t1.tif");
    tooltips.add("<HTML>Use the pre-v4.6 file naming convention which does<BR>not pad numeric fields. The file names may not sort well.<BR>Example Filename: A - 1(fld 1 wv Cy5 - Cy5).tif");
    ComboboxToolTipRenderer renderer = new ComboboxToolTipRenderer();
    renderer.setTooltips(tooltips);
    // The renderer receives the tooltips before any item is added.
    m_FileNamingComboBox.setRenderer(renderer);
    m_FileNamingComboBox.addItem("Default");
    m_FileNamingComboBox.addItem("No Special Characters");
    m_FileNamingComboBox.addItem("Full Form");
    m_FileNamingComboBox.addItem("Compact (pre v4.6 style)");
    otheroptPanel.add(m_FileNamingComboBox, new GridBagConstraints(1, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    otheroptPanel.add(new JLabel("Default Display Method:", JLabel.RIGHT), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    // Only these two maps are offered, each looked up by name from the shared ColorMapManager.
    Vector<ColorMapModel> colorMaps = new Vector<ColorMapModel>();
    colorMaps.add(ColorMapManager.getSharedInstance().getColorMap("Monochrome"));
    colorMaps.add(ColorMapManager.getSharedInstance().getColorMap("Auto Color HDR"));
    m_ColorMapComboBox  = new ColorMapComboBox(colorMaps);
    m_ColorMapComboBox.setToolTipText("Select a default color map for the image viewers");
    m_ColorMapComboBox.setSelectedItem(ColorMapManager.getDefaultColorMap());
    otheroptPanel.add(m_ColorMapComboBox, new GridBagConstraints(1, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    i++;
    otheroptPanel.add(new JLabel("Default Browser:", JLabel.RIGHT), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    BoxerApplicationConfigInfo appConfig = BoxerConfigEngine.getSharedInstance().getAppConfig();
    // The download URL collection is copied into a Vector for the JComboBox constructor, which
    // selects the first entry by default when the list is not empty.
    Vector<DownloadUrl> dnldUrls =  new Vector<DownloadUrl>(appConfig.getDownloadUrls());
    m_DefaultBrowserComboBox = new JComboBox(dnldUrls);
    m_DefaultBrowserComboBox.setToolTipText("<HTML>Select a default browser for the INCell download site.<BR>Browsers can be added to list by modifying the configuration file.");
    PreferenceConfigInfo prefInfo = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo();
    // A stored browser name replaces that default selection; with no stored name, the first entry
    // stays selected.
    if (prefInfo.getUserDefaultBrowserName() != null) {
      m_DefaultBrowserComboBox.setSelectedItem(appConfig.getDownloadUrl(prefInfo.getUserDefaultBrowserName()));
    }
    otheroptPanel.add(m_DefaultBrowserComboBox, new GridBagConstraints(1, i, 1, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));
    
    // assemble the user preference panel.
    batchAnalysisPanel.add(analysisPanel);
    batchAnalysisPanel.add(otheroptPanel);
    // Advances past the last Options row so that the combined block sits below every row placed so
    // far.
    i++;
    userPrefsPanel.add(batchAnalysisPanel, new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, commonAnchor, commonFill, new Insets(1, 1, 1, 1), 0, 0));

    i++;
    // The action buttons go in the last row, anchored to the page end.
    userPrefsPanel.add(userPrefsActionButtonPanel, new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, GridBagConstraints.PAGE_END, commonFill,
        new Insets(1, 1, 1, 1), 0, 0));

    // Set default values for start page and file naming. 
    m_StartPageComboBox.setSelectedItem(m_PreferenceConfigInfo.getUserStartPage());
    // The stored naming convention is looked up in FILE_NAMING_MAP to get the display text to
    // select, while _saveUserPreferences stores the selected display text. For both combos, a
    // value that matches no item leaves the current selection in place, because a non-editable
    // JComboBox ignores unknown items.
    m_FileNamingComboBox.setSelectedItem(PreferenceConfigInfo.FILE_NAMING_MAP.get(m_PreferenceConfigInfo.getUserFileNamingConvention()));
    
    tabbedPane.add(appPrefsPanel, "Application");
    tabbedPane.add(userPrefsPanel, "User");
    // The User tab is selected so the editable settings show first.
    tabbedPane.setSelectedComponent(userPrefsPanel);
  } // end of constructor.

  private void _initColorSchemes() {
    
  }
  
  // get the file chooser for the User Image Stack Destination Folder.
  private JFileChooser _getUserImageStackDestinationFileChooser() {
    // Built on first use and reused afterwards, so the stored preference sets the starting folder
    // only once; later opens start wherever the previous browse left off. The chooser opens in the
    // folder that contains the stored path, and JFileChooser falls back to its default directory
    // when that parent is null.
    if (m_UserImageStackDestinationFileChooser == null) {
      m_UserImageStackDestinationFileChooser = new BugFixFileChooser("Choose Image Stack Destination Folder");
      // Directories only, since this setting names a folder.
      m_UserImageStackDestinationFileChooser.setFileSelectionMode(BugFixFileChooser.DIRECTORIES_ONLY);
      File selectedFile = new File(m_PreferenceConfigInfo.getUserImageStackDestinationDir());
      m_UserImageStackDestinationFileChooser.setCurrentDirectory(selectedFile.getParentFile());
    }
    return m_UserImageStackDestinationFileChooser;
  }

  // get the file chooser for the temp folder.
  private JFileChooser _getUserTempFolderFileChooser() {
    // Built lazily and reused like the image stack chooser, starting in the folder that contains
    // the stored temp folder.
    if (m_UserTempFolderFileChooser == null) {
      m_UserTempFolderFileChooser = new BugFixFileChooser("Choose Folder for Saving Temporary Files");
      m_UserTempFolderFileChooser.setFileSelectionMode(BugFixFileChooser.DIRECTORIES_ONLY);
      File selectedFile = new File(m_PreferenceConfigInfo.getUserTempFolder());
      m_UserTempFolderFileChooser.setCurrentDirectory(selectedFile.getParentFile());
    }
    return m_UserTempFolderFileChooser;
  }

  // get the file chooser for the Save Images Destination Folder.
  private JFileChooser _getUserSavedImagesFileChooser() {
    // Built lazily and reused, starting in the folder that contains the stored saved images
    // folder.
    if (m_UserSavedImagesFileChooser == null) {
      m_UserSavedImagesFileChooser = new BugFixFileChooser("Choose Folder for Saving Individual Images");
      m_UserSavedImagesFileChooser.setFileSelectionMode(BugFixFileChooser.DIRECTORIES_ONLY);
      File selectedFile = new File(m_PreferenceConfigInfo.getUserSavedImagesDir());
      m_UserSavedImagesFileChooser.setCurrentDirectory(selectedFile.getParentFile());
    }
    return m_UserSavedImagesFileChooser;
  }

  // get the file chooser for the Wavelength Manager File.
  private JFileChooser _getUserWavelengthManagerFileChooser() {
    if (m_UserWavelengthManagerFileChooser == null) {
      m_UserWavelengthManagerFileChooser = new BugFixFileChooser("Choose Channel Manager File");
      // Files only: this setting is a single channel manager file, not a folder.
      m_UserWavelengthManagerFileChooser.setFileSelectionMode(BugFixFileChooser.FILES_ONLY);
      File selectedFile = new File(m_PreferenceConfigInfo.getUserWavelengthManagerFilePath());
      m_UserWavelengthManagerFileChooser.setCurrentDirectory(selectedFile.getParentFile());
    }
    return m_UserWavelengthManagerFileChooser;
  }

  // create this folder, including any missing parent folders.
  private void _createFolder(File pFolder) throws Exception {
    // Recursively creates missing ancestors first, then this folder. For C:\a\b\c with only C:\a
    // existing, the calls reach C:\a, which exists and returns, and then make b and c in that
    // order. Throws when a missing folder has no parent or when mkdir fails.
    if (!pFolder.exists()) {
      File parentFile = pFolder.getParentFile();
      if (parentFile == null) {
        throw new Exception("Failed to create directory. Parent file was null.");
      }
      _createFolder(parentFile);
      if (!pFolder.mkdir()) {
        throw new Exception("Failed to create directory");
      }
    }
  }

  // copy the user preferences from the dialog into the preference configuration.
  private void _saveUserPreferences() {
    // Copies every user control into the shared configuration; path text is trimmed, so an empty
    // field is stored as an empty string.
    m_PreferenceConfigInfo.setUserImageStackDestinationDir(m_UserImageStackDestinationField.getText().trim());
    m_PreferenceConfigInfo.setUserSavedImagesDir(m_UserSavedImagesField.getText().trim());
    m_PreferenceConfigInfo.setUserTempFolder(m_UserTempFolderField.getText().trim());
    m_PreferenceConfigInfo.setUserWavelengthManagerFilePath(m_UserWavelengthManagerField.getText().trim());
    m_PreferenceConfigInfo.setUserStartPage((String)m_StartPageComboBox.getSelectedItem());
    // A selected Workstation button stores Workstation; any other state, including neither button
    // selected, stores Developer.
    m_PreferenceConfigInfo
        .setBatchAnalysisProgram(m_UseWorkstationForBatchAnalysis.isSelected() ? "Workstation" : "Developer");
    m_PreferenceConfigInfo.setUserFileNamingConvention((String)m_FileNamingComboBox.getSelectedItem());
    // Stores the selected map's display name rather than the model object.
    m_PreferenceConfigInfo.setUserDefaultColorMapName(((ColorMapModel)m_ColorMapComboBox.getSelectedItem()).getDisplayName());
    DownloadUrl newDefaultUrl = (DownloadUrl)m_DefaultBrowserComboBox.getSelectedItem();
    // Stores only the entry's name; the constructor maps it back to an entry through
    // getDownloadUrl the next time the dialog is built.
    m_PreferenceConfigInfo.setUserDefaultBrowserName(newDefaultUrl.getName());
  }

} // end of BoxerPreferencesDialog class.
