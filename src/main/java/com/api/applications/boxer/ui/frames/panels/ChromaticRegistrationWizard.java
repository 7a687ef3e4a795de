/*
 * Runs a step-by-step Swing wizard that generates chromatic correction for one objective, or one
 * objective/polychroic pair, at a time. Each step is an inner WizardPage subclass held in a
 * CardLayout under its static Key string. The shared Back, Next and Cancel buttons ask the current
 * page which key to show next, and GotoPage then swaps the card, relabels the buttons from
 * ButtonTexts and calls the page's EnterAction. The steps run Intro, Objective, Focus, Ready,
 * Verify, and then Complete or Canceled. The Objective step copies and loads a template protocol
 * and narrows its wavelengths to the chosen polychroic. Ready starts the scan and moves on only
 * when an image-process event arrives.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DefinedWavelengthConfigInfo;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.events.ImgProcessListener;
import com.api.applications.boxer.ui.actions.MiniScanAction;
import com.api.applications.boxer.ui.actions.MiniScanWithSaveAction;
import com.api.applications.boxer.ui.components.userdefined.PolychroicComboBox;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.ChromaticRegistrationManager;
import com.api.applications.boxer.utils.ChromaticRegistrationManagerKey;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;
import com.api.framework.util.RunnableWithArgs;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.python.google.common.io.Files;

/**
 * Hosts the wizard inside the JDialog passed to the constructor. The Close buttons on the Intro,
 * Complete and Canceled pages only hide that dialog, so the same wizard instance and its pages can
 * be shown again.
 */
public class ChromaticRegistrationWizard extends JPanel
{
  /**
   * Sentinel a page's action methods return to keep the wizard on the current page. The button
   * handlers test it with ==, so pages must return this very constant and not an equal string
   * built elsewhere.
   */
  private static final String DO_NOTHING = "DO_NOTHING";

  // Internal frame components
  private BoxerAppWindow m_MainFrame = null;
  /**
   * Shows the HTML from each page's Title; it is read-only and replaced on every page change.
   */
  private JEditorPane m_TitlePane = null;
  private JButton m_CancelButton = null;
  private JButton m_NextButton = null;
  /**
   * Sits above the card panel and shows the page's Instructions. Its height is set per page
   * through SetProportions.
   */
  private JLabel m_InstructionsLabel = null;
  /**
   * Sits below the card panel, next to the info icon, and shows the page's ActionsSummary.
   */
  private JLabel m_ActionSummaryLabel = null;

  // Wizard management
  private static final int PW = 500;	// Panel stuff
  private static final int PH = 350;
  /**
   * Contract for one wizard step. NextAction, BackAction and CancelAction return the key of the
   * page to show, an empty string to stay without navigating, or DO_NOTHING. ButtonTexts supplies
   * two labels: index 0 for Next and index 1 for Cancel. An empty label disables that button.
   */
  private abstract class WizardPage extends JPanel
  {
    public abstract String Title();
    public abstract String Instructions();
    protected abstract String ActionsSummary();
    public abstract void EnterAction();
    public abstract String NextAction();
    public abstract String BackAction();
    public abstract String CancelAction();
    public abstract List<String> ButtonTexts();
    /**
     * Gives the instructions label instructionsHeight pixels and the card panel the rest of PH.
     * For example, 140 leaves a 500 by 210 card area. Pages call this from EnterAction because
     * their instruction texts differ in length.
     */
    protected void SetProportions(int instructionsHeight)
    {
      m_InstructionsLabel.setPreferredSize(new Dimension(PW, instructionsHeight));
      m_CardPanel.setPreferredSize(new Dimension(PW, PH - instructionsHeight));
    }
  }

  /**
   * Maps each page Key to its single instance. The same keys name the cards in m_CardPanel, so a
   * key missing here leaves GotoPage with a null page.
   */
  private Map<String,WizardPage> m_Cards = new HashMap<String,WizardPage>();
  /**
   * Page whose actions the three buttons delegate to. Only GotoPage sets it, so it always matches
   * the visible card.
   */
  private WizardPage m_CurrentPage = null;
  private JPanel m_CardPanel;
  private JDialog m_WizardFrame = null;
  private JButton m_BackButton;

  /**
   * Initial label of the Cancel button; GotoPage replaces it with the label at index 1 of each
   * page's ButtonTexts.
   */
  public static final String CANCEL_TEXT = "Cancel";
  public static final String CLOSE_TEXT = "Close";
  public static final String FRAME_TITLE = "Chromatic Correction";
  /**
   * File name under which the template protocol is copied into the acquisition protocol folder.
   * Any existing file with this name is deleted and replaced on each load.
   */
  public static final String CC_AQP_PROTOCOL_NAME = "__ChromaticCorrectionGeneration__.xaqp";


  /**
   * Builds the title, body and button areas, creates each page once and shows the intro page. The
   * pages are inner classes, so they reach the wizard's fields directly. Constructing ReadyCard
   * here also registers it for image-process events for the life of the wizard.
   */
  public ChromaticRegistrationWizard(JDialog wizardFrame, BoxerAppWindow mainFrame)
  {
    super();

    // Record key objects
    setLayout(new BorderLayout());
    m_WizardFrame = wizardFrame;
    m_MainFrame = mainFrame;

    /////////////////////////////////////////////////////////////////////////
    // Add the wizard components
    //
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    mainPanel.setBorder(GuiUtil.etchedBorder);
    add(mainPanel, BorderLayout.CENTER);

    // The title label
    //
    m_TitlePane = new JEditorPane();
    m_TitlePane.setEditable(false);
    m_TitlePane.setContentType("text/html");
    m_TitlePane.setBorder(BorderFactory.createCompoundBorder( BorderFactory.createLoweredBevelBorder(),
        BorderFactory.createEmptyBorder(5, 5, 5, 2)));
    mainPanel.add(m_TitlePane, BorderLayout.NORTH);

    // The navigation buttons at the bottom
    m_NextButton = new JButton("Next >");
    // Starts disabled; GotoPage enables it from the label at index 0 of the first page's
    // ButtonTexts.
    m_NextButton.setEnabled(false);
    m_NextButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // The current page picks the destination. An empty key leaves the wizard where it is, just
        // as DO_NOTHING does, but without the early return.
        String pageName = m_CurrentPage.NextAction();
        if (pageName == DO_NOTHING)
          return;
        if (!pageName.isEmpty())
          GotoPage(pageName);
      }
    });

    m_CancelButton = new JButton(CANCEL_TEXT);
    m_CancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // On most pages this leads to the canceled page. On Intro, Complete and Canceled it hides
        // the dialog and returns DO_NOTHING.
        String pageName = m_CurrentPage.CancelAction();
        if (pageName == DO_NOTHING)
          return;
        if (!pageName.isEmpty())
          GotoPage(pageName);
      }
    });

    m_BackButton = new JButton("<Back");
    m_BackButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        String pageName = m_CurrentPage.BackAction();
        if (pageName == DO_NOTHING)
          return;
        if (!pageName.isEmpty())
          GotoPage(pageName);
      }
    });

    // Buttons panel
    //
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    buttonsPanel.add(m_BackButton);
    buttonsPanel.add(m_NextButton);
    buttonsPanel.add(m_CancelButton);
    mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

    /////////////////////////////////////////////////////////////////////////
    // Add divider components between title panel and buttons panel for
    // instructions, content and action summary
    //
    m_InstructionsLabel = new JLabel("");
    // Initial height only; SetProportions replaces it each time a page is entered.
    m_InstructionsLabel.setPreferredSize(new Dimension(PW, 28));

    // Icon shown beside the action summary text.
    ImageIcon icon = SimpleImageIcon.loadImageIcon("/images/info.png");
    m_ActionSummaryLabel = new JLabel("", icon, SwingConstants.LEFT);

    // Layout panel
    //
    JPanel bodyPanel = new JPanel();
    mainPanel.add(bodyPanel, BorderLayout.CENTER);
    bodyPanel.setLayout(new GridBagLayout());
    bodyPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
        BorderFactory.createEmptyBorder(10, 10, 10, 10)));
    // Row index in the body grid: instructions in row 0, cards in row 1, action summary in row 2.
    int y = 0;

    // Instructions
    bodyPanel.add(m_InstructionsLabel, new GridBagConstraints(0, y, 1, 1, 1.0, 0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(1, 1, 1, 1), 0, 0));
    ++y;

    // Container for cards
    //
    //Add the cards to the wizard. Additional pages can be inserted at the end.
    //
    m_CardPanel = new JPanel();
    // The starting size of 500 by 322 equals PW by PH minus the initial 28-pixel instructions
    // height.
    m_CardPanel.setPreferredSize(new Dimension(500, 322));
    m_CardPanel.setLayout(new CardLayout());

    // Each page is stored under its Key and added to the CardLayout under the same key. GotoPage
    // relies on this to find both the page object and the card to show.
    m_Cards.put(IntroCard.Key, new IntroCard());
    m_CardPanel.add(m_Cards.get(IntroCard.Key), IntroCard.Key);

    m_Cards.put(ObjectiveCard.Key, new ObjectiveCard());
    m_CardPanel.add(m_Cards.get(ObjectiveCard.Key), ObjectiveCard.Key);

    m_Cards.put(FocusCard.Key, new FocusCard());
    m_CardPanel.add(m_Cards.get(FocusCard.Key), FocusCard.Key);

    m_Cards.put(ReadyCard.Key, new ReadyCard());
    m_CardPanel.add(m_Cards.get(ReadyCard.Key), ReadyCard.Key);

    m_Cards.put(VerifyCard.Key, new VerifyCard());
    m_CardPanel.add(m_Cards.get(VerifyCard.Key), VerifyCard.Key);

    m_Cards.put(CompleteCard.Key, new CompleteCard());
    m_CardPanel.add(m_Cards.get(CompleteCard.Key), CompleteCard.Key);

    m_Cards.put(CanceledCard.Key, new CanceledCard());
    m_CardPanel.add(m_Cards.get(CanceledCard.Key), CanceledCard.Key);

    // Add the content to the panel
    //
    GridBagConstraints gridBagConstraints;
    // Zero weights keep the card panel at the preferred size that SetProportions sets. The
    // 30-pixel top and bottom insets separate it from the two labels.
    gridBagConstraints = new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(30, 1, 30, 1), 0, 0);
    bodyPanel.add(m_CardPanel, gridBagConstraints);
    ++y;

    // Action summary
    //
    bodyPanel.add(m_ActionSummaryLabel, new GridBagConstraints(0, y, 1, 1, 1.0, 0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(1, 1, 1, 1), 0, 0));

    // Entering the intro page here also runs its EnterAction, which clears any pending cancel
    // request.
    GotoPage(IntroCard.Key);

    //Finish
    Debug.info(this, "Finish creating Internal Frame " + getClass().getName());
  }

  /**
   * Switches to the page with the given key, then brings the frame in line with it. Next is
   * enabled when its label is non-empty, Cancel likewise, and Back is shown unless the page's
   * BackAction returns DO_NOTHING. BackAction is called here only to probe visibility, so it must
   * have no side effects. EnterAction runs last and may call GotoPage itself, as ObjectiveCard
   * does when loading the protocol fails; the nested call's page then ends up shown.
   */
  public void GotoPage(String pageKey)
  {
    m_CurrentPage = m_Cards.get(pageKey);
    ((CardLayout)m_CardPanel.getLayout()).show(m_CardPanel, pageKey);

    // For ObjectiveCard, the labels "Next>" and "Cancel" are both non-empty, so both buttons are
    // enabled, and its BackAction returns IntroCard.Key, so Back is visible.
    _setButtonsEnabled(!m_CurrentPage.ButtonTexts().get(0).isEmpty(),
        !m_CurrentPage.ButtonTexts().get(1).isEmpty(), !m_CurrentPage.BackAction().equals(DO_NOTHING));

    // Labels are reset on every page change, so each page's list must hold at least two entries.
    m_CancelButton.setText(m_CurrentPage.ButtonTexts().get(1));
    m_NextButton.setText(m_CurrentPage.ButtonTexts().get(0));

    m_TitlePane.setText(m_CurrentPage.Title());
    m_InstructionsLabel.setText(m_CurrentPage.Instructions());
    m_ActionSummaryLabel.setText(m_CurrentPage.ActionsSummary());

    m_CurrentPage.EnterAction();
  }

  /**
   * Restarts the wizard at the intro page; the literal is the same string as IntroCard.Key.
   */
  public void open()
  {
    GotoPage("IntroCard");
  }

  public void refresh() {}

  /**
   * Disables Next and Cancel while a scan runs and keeps Back visible or hidden as the current
   * page requires.
   */
  public void setScannerBusy()
  {
    _setButtonsEnabled(false, false, !m_CurrentPage.BackAction().equals(DO_NOTHING));
  }

  /**
   * Re-enables Next and Cancel regardless of the current page's button labels.
   */
  public void setScannerAvailable()
  {
    _setButtonsEnabled(true, true, !m_CurrentPage.BackAction().equals(DO_NOTHING));
  }

  /**
   * Applies the three flags on the Swing event thread. It runs them directly when already on that
   * thread and otherwise queues them with invokeLater, so callers on scan or event threads can use
   * it. The flags travel through RunnableWithArgs as boxed Booleans and are unboxed inside run.
   */
  private void _setButtonsEnabled(final boolean next, final boolean cancel, final boolean backEnabled)
  {
    Runnable run = new RunnableWithArgs(next, cancel, backEnabled)
    {
      @Override
      public void run()
      {
        boolean enableNext = (boolean)(Boolean)getArgs()[0];
        boolean enableLast = (boolean)(Boolean)getArgs()[1];
        boolean hasLast = (boolean)(Boolean)getArgs()[2];
        m_NextButton.setEnabled(enableNext);
        m_CancelButton.setEnabled(enableLast);
        // Back's enabled state follows the Next flag; the third flag only sets whether Back is
        // visible.
        m_BackButton.setEnabled(enableNext);
        m_BackButton.setVisible(hasLast);
      }
    };

    if (!SwingUtilities.isEventDispatchThread())
    {
      SwingUtilities.invokeLater(run);
    }
    else
    {
      run.run();
    }
  }

  /**
   * Copies the configured template protocol from the application's ChromaticCorrectionData folder
   * into the acquisition protocol folder under CC_AQP_PROTOCOL_NAME, then loads that copy. It
   * returns false after showing an error dialog in four cases: the template is missing, the target
   * folder is missing, the copy is absent afterwards, or any exception is thrown. Otherwise it
   * returns true, whether it loaded the copy or kept the current protocol.
   */
  private boolean LoadCorrectionProtocol()
  {
    boolean bSuccess = false;
    try
    {
      // Check if the template exists
      //
      String root = Platform.getApplicationDir() + File.separator + "ChromaticCorrectionData";
      BoxerConfigEngine cfgEngine = BoxerConfigEngine.getSharedInstance();
      // The template file name comes from the application config and is compared later with the
      // current protocol's name.
      String templateName = cfgEngine.getAppConfig().getChromaticRegistrationProtocolName();

      Path rootPath = Paths.get(root);
      Path templatePath = rootPath.resolve(templateName);
      File templateFile = templatePath.toFile();
      if (!templateFile.exists())
      {
        JOptionPane.showMessageDialog(
            this,
            String.format("<html>The chromatic correction protocol template file is missing.<BR>"
                + "<BR>&emsp;Template: %s<BR>"
                + "<BR>Correct the workstation configuration or contact customer service.",
                    templateFile.toString()),
            "Missing Protocol Template",
            JOptionPane.ERROR_MESSAGE);
        return bSuccess;
      }

      String aqpPath = cfgEngine.getPreferenceConfigInfo().getApplicationAcquisitionProtocolDir();
      Path aqpDirPath = Paths.get(aqpPath);
      File aqpDir = aqpDirPath.toFile();
      if (!aqpDir.exists())
      {
        JOptionPane.showMessageDialog(
            this,
            String.format("<HTML>Required configuration folder does not exist.<BR>"
                    + "<BR>&emsp;Folder: %s<BR>"
                    + "<BR>Verify the acquisition protocol folder exists.",
                        aqpPath),
            "Missing AQP Directory",
            JOptionPane.ERROR_MESSAGE);
        return bSuccess;
      }

      Path protocolPath = aqpDirPath.resolve(CC_AQP_PROTOCOL_NAME);
      File protocolFile = protocolPath.toFile();
      // Any earlier copy is removed first, so the copy below reflects the current template.
      if (protocolFile.exists())
        protocolFile.delete();
      Files.copy(templateFile, protocolFile);
      // Confirms the copy exists on disk before anything tries to load it.
      if (!protocolFile.exists())
      {
        JOptionPane.showMessageDialog(
            this,
            String.format("<HTML>Chromatic correction protocol does not exist.<BR>"
                + "<BR>&emsp;Protocol: %s<BR>"
                + "<BR>Verify you have access to the acquisition protocol folder.",
                    protocolFile.toString()),
            "Missing Protocol",
            JOptionPane.ERROR_MESSAGE);
        return bSuccess;
      }

      // Load the copied protocol unless it is already the current one
      //
      if (!ProtocolConfig.getCurrentProtocol().getNameP().equals(templateName))
        ProtocolConfig.loadFile(protocolFile);
      bSuccess = true;
    }
    catch (Exception e)
    {
      Debug.warn("Error loading chromatic correction protocol", e);
      JOptionPane.showMessageDialog(
          this,
          String.format("<HTML>An unexpected error occured while loading the chromatic correction protocol:<BR>"
              + "<BR>&emsp;Error: %s<BR>"
              + "<BR>The log file may contain additional information.",
              e.getMessage()),
          "Protocol Error",
          JOptionPane.ERROR_MESSAGE);
    }

    return bSuccess;
  }

  // The wizard pages
  //
  private class IntroCard extends WizardPage
  {
    public static final String Key = "IntroCard";
    /**
     * Index 0 labels Next and index 1 labels Cancel. On this page the Cancel button reads Close
     * and hides the dialog.
     */
    private final List<String> buttonTexts = new ArrayList<String>(){
          { add("Next>");
            add("Close");
          }};

    public IntroCard()
    {
      super();
      this.setLayout(new BorderLayout());
    }

    @Override
    public String Instructions()
    {
      return "<html>This wizard will help you generate the chromatic correction for the instrument.<BR><BR>"
          + "Before you begin:<br>"
          + "<UL><LI>Save any modified protocols<LI>Load the Calibration Target slide into the instrument</UL><BR>";
    }

    @Override
    public String Title()
    {
      return "<html><body><font size=\"2\" color=\"#000000\" >"
          + "<H2>Introduction</H2></font></body></html>";
    }

    /**
     * Every run, including one started again with Next Objective, passes through here, so the
     * cancel flag never carries over from an earlier run.
     */
    @Override
    public void EnterAction()
    {
      // Adjust the wizard page for this content -- a bit of work to share the
      // panel between instructions and wizard pages
      SetProportions(140);

      // Clear any earlier cancel request
      ChromaticRegistrationManager.IsCancelRequested = false;
    }

    @Override
    public String NextAction()
    {
      return ObjectiveCard.Key;
    }

    /**
     * Returning DO_NOTHING hides the Back button on this first page.
     */
    @Override
    public String BackAction()
    {
      return DO_NOTHING;
    }

    @Override
    public String CancelAction()
    {
      // The Close button hides the wizard dialog
      ChromaticRegistrationWizard.this.m_WizardFrame.setVisible(false);
      return DO_NOTHING;
    }

    @Override
    public List<String> ButtonTexts()
    {
      return buttonTexts;
    }

    @Override
    protected String ActionsSummary()
    {
      return "When you are ready and the calibration plate is loaded, Click Next";
    }
  }

  /**
   * Lets the user pick an objective, plus a polychroic when the instrument has a changer, and
   * writes the choice into the current protocol. Without a changer m_PolychroicComboBox stays null
   * and both polychroic getters return null. The selection also forms the key that VerifyCard uses
   * to restore the old correction file on cancel.
   */
  private class ObjectiveCard extends WizardPage implements ActionListener
  {
    public static final String Key = "ObjectiveCard";
    private final List<String> buttonTexts = new ArrayList<String>(){
          { add("Next>");
            add("Cancel");
          }};
    private ChromaticRegistrationObjectiveTablePanel m_LensTable;
    private PolychroicComboBox m_PolychroicComboBox;

    public ObjectiveCard()
    {
      super();
      this.setLayout(new BorderLayout());
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      // The changer check happens once, when the card is built, so the combo box is present or
      // absent for the life of the wizard.
      if (BaseApplication.getInstance().hasPolychroicChanger())
      {
        JPanel polyPanel = new JPanel();
        polyPanel.setLayout(new FlowLayout());
        polyPanel.add(new JLabel("Polychroic:"));
        m_PolychroicComboBox = new PolychroicComboBox(false);
        m_PolychroicComboBox.addActionListener(this);
        polyPanel.add(m_PolychroicComboBox);
        panel.add(polyPanel);
        panel.add(Box.createRigidArea(new Dimension(0,20)));
      }
      m_LensTable = new ChromaticRegistrationObjectiveTablePanel(ChromaticRegistrationWizard.this.m_MainFrame);
      panel.add(m_LensTable);
      // The table is filled now and refreshed again on each entry, after the correction files are
      // reread.
      m_LensTable.refresh();
      this.add(panel, BorderLayout.CENTER);
    }

    /**
     * Combines the selected lens id with the polychroic display name; without a changer the name
     * part is null.
     */
    public ChromaticRegistrationManagerKey getKey()
    {
      return new ChromaticRegistrationManagerKey(getLensId(), getPolychroicName());
    }

    public String getPolychroicName()
    {
      if (m_PolychroicComboBox == null)
      {
        return null;
      }
      ICPolychroicMirror poly = (ICPolychroicMirror) m_PolychroicComboBox.getSelectedItem();
      return poly.getDisplayedName();
    }

    /**
     * Builds a new Polychroic bound to the current protocol from the selected mirror's displayed
     * and internal names, so each call returns a fresh object.
     */
    public Polychroic getPolychroic()
    {
      if (m_PolychroicComboBox == null)
      {
        return null;
      }
      ICPolychroicMirror poly = (ICPolychroicMirror) m_PolychroicComboBox.getSelectedItem();
      return new Polychroic(ProtocolConfig.getCurrentProtocol(), poly.getDisplayedName(), poly.getName());
    }

    public int getLensId()
    {
      return m_LensTable.GetSelectedLensId();
    }

    @Override
    public String Instructions()
    {
      if (BaseApplication.getInstance().hasPolychroicChanger())
      {
        return "<html>The chromatic calibration must be calculated for each objective/polychroic pair.<BR><BR>"
            + "Select a polychroic and an objective.";
      }
      return "<html>The chromatic calibration must be calculated for each objective.<BR><BR>"
          + "Select an objective.";
    }

    @Override
    public String Title()
    {
      return "<html><body><font size=\"2\" color=\"#000000\" >"
          + "<H2>Select an Objective</H2></font></body></html>";
    }

    /**
     * Rereads the saved correction files so the table shows the current state, then copies and
     * loads the calibration protocol. If that fails, the wizard jumps to the canceled page from
     * inside this GotoPage call.
     */
    @Override
    public void EnterAction()
    {
      SetProportions(56);
      ChromaticRegistrationManager.getSharedInstance().ReadAllChromaticRegistrationFiles();
      m_LensTable.refresh();
      
      // Go ahead and load the calibration protocol
      //
      if (!LoadCorrectionProtocol())
        GotoPage(CanceledCard.Key);
    }

    /**
     * Applies the selection to the current protocol. It sets the objective id, sets the polychroic
     * when one is selected, keeps only the wavelengths that suit it and turns chromatic correction
     * off, so the scan measures uncorrected images. Any exception shows a dialog and routes to the
     * canceled page instead of the focus page.
     */
    @Override
    public String NextAction()
    {
      try
      {
        ICScanner.getSharedInstance().getICLenList().getLensList();

        ObjectiveLensInfo objectiveInfo = new ObjectiveLensInfo(ProtocolConfig.getCurrentProtocol());
        objectiveInfo.setId(m_LensTable.GetSelectedLensId());

        ProtocolConfig.getCurrentProtocol().setObjectiveLensInfo(objectiveInfo);

        if (BaseApplication.getInstance().hasPolychroicChanger() && (getPolychroic() != null))
          ProtocolConfig.getCurrentProtocol().setPolychroic(getPolychroic());
        DefinedWavelengthConfigInfo definedWavelengthConfigInfo = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo();

        List<Wavelength> waveList = ProtocolConfig.getCurrentProtocol().getWavelengths();
        ArrayList<Wavelength> filteredWavelengths = new ArrayList<Wavelength>();
        // A wavelength is dropped only when a polychroic is selected and the defined wavelength,
        // looked up by emission filter name, lists polychroics that do not include the selection's
        // name. An empty list keeps the wavelength. For example, a filter listing only some other
        // polychroic is removed, while a filter listing none stays.
        for (Wavelength protocolWavelength : waveList)
        {
          DefinedWavelengthBase definedWavelength = definedWavelengthConfigInfo.getDefinedWavelengthByName(protocolWavelength.getEmFilterName());
          if (BaseApplication.getInstance().hasPolychroicChanger() && (getPolychroic() != null) && (definedWavelength.getPolychroics().size() != 0))
            if (!definedWavelength.getPolychroics().contains(getPolychroic().getName()))
              continue;
          // Only wavelengths that already carry a polychroic are pointed at the selection. Without
          // a changer getPolychroic returns null, and null is what gets set.
          if (protocolWavelength.getWave_polychroic() != null)
            protocolWavelength.setWave_polychroic(getPolychroic());
          filteredWavelengths.add(protocolWavelength);
        }
        ProtocolConfig.getCurrentProtocol().setWavelengths(filteredWavelengths);
        ProtocolConfig.getCurrentProtocol().getCamera().setApply_Chromatic_Correction(false);
      }
      catch (Exception e)
      {
        Debug.warn("Error while loading objective", e);
        JOptionPane.showMessageDialog(
            this,
            String.format("<HTML>An unexpected error occured while loading the objective.<BR>"
                + "<BR>&emsp;Error: %s<BR>"
                + "<BR>The log file may contain additional information.",
                e.getMessage()),
            "Error while changing objectives",
            JOptionPane.ERROR_MESSAGE);
        return CanceledCard.Key;
      }
      
      return FocusCard.Key;
    }

    @Override
    public String BackAction()
    {
      return IntroCard.Key;
    }

    @Override
    public String CancelAction()
    {
      return CanceledCard.Key;
    }

    @Override
    public List<String> ButtonTexts()
    {
      return buttonTexts;
    }

    @Override
    protected String ActionsSummary()
    {
      return "When you've selected the objective, Click Next";
    }

    /**
     * Fires when the combo selection changes and passes the selected display name, or null, to the
     * lens table.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      if (BaseApplication.getInstance().hasPolychroicChanger())
      {
        ICPolychroicMirror poly = (ICPolychroicMirror) m_PolychroicComboBox.getSelectedItem();
        // A protocol whose polychroic the scanner lacks clears the selection.
        m_LensTable.setPolychroic(poly == null ? null : poly.getDisplayedName());
      }
    }
  }

  /**
   * Only shows focusing instructions and changes no state; Next and Back move between Objective
   * and Ready.
   */
  private class FocusCard extends WizardPage
  {
    public static final String Key = "FocusCard";
    private final List<String> buttonTexts = new ArrayList<String>(){
          { add("Next>");
            add("Cancel");
          }};

    public FocusCard()
    {
      super();
      this.setLayout(new BorderLayout());
    }

    @Override
    public String Instructions()
    {
      return "<html>Successful chromatic correction calculation is highly dependent on a<Br>"
          + "clean, crisp focus image of the calibration plate.<BR><UL>"
          + "<LI> Use laser or software focus along with Focus Finder to focus imaging on the calibration plate. <BR></LI>"
          + "<LI>Image in each channel and verify the images are not saturated. "
          + "If an image is saturated, decrease the channel's exposure time.<BR></LI>"
          + "<LI>Depending on the objective, you may achieve better results by using 'Auto Offsets' "
          + "to calculate and apply the channel offsets before measuring the chromatic shifts<BR></LI>"
          + "</UL><BR>"
          + "The focus image should show tight, coherent, symmetrical spots.";
    }

    @Override
    public String Title()
    {
      return "<html><body><font size=\"2\" color=\"#000000\" >"
          + "<H2>Focus</H2></font></body></html>";
    }

    @Override
    public void EnterAction()
    {
      SetProportions(224);
    }

    @Override
    public String NextAction()
    {
      return ReadyCard.Key;
    }

    @Override
    public String BackAction()
    {
      return ObjectiveCard.Key;
    }

    @Override
    public String CancelAction()
    {
      return CanceledCard.Key;
    }

    @Override
    public List<String> ButtonTexts()
    {
      return buttonTexts;
    }

    @Override
    protected String ActionsSummary()
    {
      return "When the calibration target plate image is in focus, click Next";
    }
  }

  /**
   * Starts the correction scan and waits for the outcome. It registers as an image-process
   * listener once, in its constructor, so it keeps receiving events while other pages are shown,
   * and its handler switches pages when those events arrive.
   */
  private class ReadyCard extends WizardPage implements ImgProcessListener
  {
    public static final String Key = "ReadyCard";
    private final List<String> buttonTexts = new ArrayList<String>(){
          { add("Next>");
            add("Cancel");
          }};

    public ReadyCard()
    {
      super();
      this.setLayout(new BorderLayout());
      EventNotifier.addImgProcessEventListener(this);
    }

    @Override
    public String Instructions()
    {
      return "<html>The system is ready to calculate the chromatic correction.<UL>"
          + "<LI>The process will take several minutes."
          + "";
    }

    @Override
    public String Title()
    {
      return "<html><body><font size=\"2\" color=\"#000000\" >"
          + "<H2>Generate Chromatic Correction</H2></font></body></html>";
    }

    @Override
    public void EnterAction()
    {
      SetProportions(84);
    }

    /**
     * Announces the start, turns off laser autofocus in the current protocol and launches the scan
     * with a new ChromaticRegistrationScanSource. Returning DO_NOTHING keeps the wizard on this
     * page until evtImgProcess moves it on.
     */
    @Override
    public String NextAction()
    {
      // Notify the app that the process is starting (event 14)
      //
      EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_CHROMATIC_CORRECTION_START, new ArrayList<Object>()
      {
        { add("Generating Chromatic Correction");
        }
      }));

      // Disable auto focus
      //
      ProtocolConfig.getCurrentProtocol().getLaserAutoFocus().setEnabled(false);
      final ChromaticRegistrationScanSource source = new ChromaticRegistrationScanSource();
      MiniScanWithSaveAction.exec(source);
      return DO_NOTHING;
    }

    @Override
    public String BackAction()
    {
      return FocusCard.Key;
    }

    @Override
    public String CancelAction()
    {
      return CanceledCard.Key;
    }

    @Override
    public List<String> ButtonTexts()
    {
      return buttonTexts;
    }

    @Override
    protected String ActionsSummary()
    {
      return "When you are ready to start the calculation, click Next";
    }

    /**
     * On completion it goes to the verify page, unless the manager's static cancel flag is set, in
     * which case it goes to the canceled page. On error it goes to the canceled page first and
     * then shows the error dialog. Other event ids are ignored.
     */
    @Override
    public void evtImgProcess(ImgProcessEvent ipEvent)
    {
      // Check if the event is for the results of chromatic correction generation:
      // 15 = generation finished, 18 = generation failed
      //
      if (ipEvent.getEventID() == ImgProcessEvent.EID_CHROMATIC_CORRECTION_COMPLETE)
      {
        // If step was aborted due to Cancel request, then move directly to close
        if (ChromaticRegistrationManager.IsCancelRequested)
        {
          GotoPage(CanceledCard.Key);
        }
        else
        {
          // Process the completed event
          GotoPage(VerifyCard.Key);
        }
      }
      else if (ipEvent.getEventID() == ImgProcessEvent.EID_CHROMATIC_CORRECTION_ERROR)
      {
        GotoPage(CanceledCard.Key);
        // The error event's value is a list whose element at index 1 is the Throwable; its
        // toString text is shown.
        String errorMsg = ((Throwable)((List)ipEvent.getValue()).get(1)).toString();
        // Long messages are cut to 128 characters plus an ellipsis, so a 300-character message
        // shows only its first 128.
        if (errorMsg.length() > 128)
          errorMsg = errorMsg.substring(0, 128) + "...";
        errorMsg = errorMsg + "\n\n" + "Chromatic correction will not be generated.";
        JOptionPane.showMessageDialog(ChromaticRegistrationWizard.this,
            "Error during chromatic correction:\n\n" + errorMsg,
            "Chromatic Correction Error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Lets the user take a corrected image before accepting the result. The Verify button turns
   * chromatic correction on in the current protocol, refreshes the protocol editor and runs a mini
   * scan. Accept simply moves on to the complete page, while Cancel restores the previous
   * correction file for the chosen objective.
   */
  private class VerifyCard extends WizardPage implements ActionListener
  {
    public static final String Key = "VerifyCard";
    private final List<String> buttonTexts = new ArrayList<String>(){
          { add("Accept");
            add("Cancel");
          }};

    public VerifyCard()
    {
      super();
      this.setLayout(new FlowLayout());
      JButton okButton = new JButton("Verify");
      okButton.addActionListener(this);
      okButton.setSize(new Dimension(28, 40));
      this.add(okButton);

      JLabel verifyLabel = new JLabel("<html><BR><BR>"
          + "Visually inspect the corrected image.<BR>"
          + "The spots of all colors should be co-located.<BR>"
          + "<UL><LI>If the spots are co-located and you are satisfied with the chromatic <BR>"
          + "correction, click Accept to save the chromatic correction"
          + "<LI>If the spots are not co-located, click Cancel. The chromatic correction<BR>"
          + "will not be updated.");
      verifyLabel.setSize(new Dimension(350, 196));
      this.add(verifyLabel);
    }

    @Override
    public String Instructions()
    {
      return "<html>The chromatic correction has been calculated.<BR><BR>"
          + "Data Review is displaying an uncorrected image. Careful inspection<BR>"
          + "of the image will reveal spots offset in different color channels.<BR><BR>"
          + "Press the Verify button to collect a corrected color image.";
    }

    @Override
    public String Title()
    {
      return "<html><body><font size=\"2\" color=\"#000000\" >"
          + "<H2>Verify</H2></font></body></html>";
    }

    @Override
    public void EnterAction()
    {
      SetProportions(112);
    }

    @Override
    public String NextAction()
    {
      return CompleteCard.Key;
    }

    @Override
    public String BackAction()
    {
      return DO_NOTHING;
    }

    /**
     * Rebuilds the same lens and polychroic key from the ObjectiveCard instance used in this run,
     * so the manager restores the matching file before the canceled page is shown.
     */
    @Override
    public String CancelAction()
    {
      // Restore the old correction file
      ObjectiveCard objCard = (ObjectiveCard)m_Cards.get(ObjectiveCard.Key);
      ChromaticRegistrationManager.getSharedInstance().restoreFile(objCard.getKey());
      return CanceledCard.Key;
    }

    @Override
    public List<String> ButtonTexts()
    {
      return buttonTexts;
    }

    @Override
    protected String ActionsSummary()
    {
      return "When you have inspected the image, click Accept to save the correction";
    }

    /**
     * Runs on the thread that delivers the button event and renames it. Exceptions are only
     * logged, so a failed verify scan leaves the wizard on this page.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      Thread.currentThread().setName("Chromatic Correction FinishWorkingThread");
      try
      {
        ProtocolConfig.getCurrentProtocol().getCamera().setApply_Chromatic_Correction(true);
        BoxerAppWindow.getProtocolEditorWizardUI().updateGUI();
        MiniScanAction.exec();
      }
      catch (Exception ex)
      {
        Debug.warn(this, ex.getMessage());
      }
    }
  }

  /**
   * Final page after Accept. Next Objective returns to the intro page, whose EnterAction clears
   * the cancel flag, and Close hides the dialog.
   */
  private class CompleteCard extends WizardPage
  {
    public static final String Key = "CompleteCard";
    private final List<String> buttonTexts = new ArrayList<String>(){
          { add("Next Objective");
            add("Close");
          }};

    public CompleteCard()
    {
      super();
    }

    @Override
    public String Instructions()
    {
      return  "<html>The chromatic correction has been updated. You may<BR>"
          + "close this dialog or click Next Objective to calibrate another objective.";
    }

    @Override
    public String Title()
    {
      return  "<html><body><font size=\"2\" color=\"#000000\" >"
      + "<H2>Complete</H2></font></body></html>";
    }

    @Override
    public void EnterAction()
    {
      SetProportions(224);
    }

    @Override
    public String NextAction()
    {
      return IntroCard.Key;
    }

    @Override
    public String BackAction()
    {
      return DO_NOTHING;
    }

    @Override
    public String CancelAction()
    {
      ChromaticRegistrationWizard.this.m_WizardFrame.setVisible(false);
      return DO_NOTHING;
    }

    @Override
    public List<String> ButtonTexts()
    {
      return buttonTexts;
    }

    @Override
    protected String ActionsSummary()
    {
      return "Close the dialog or click Next Objective to calibrate a different objective";
    }
  }

  /**
   * Reached from any page's Cancel, from a failed protocol load, from an objective error, or from
   * a scan error or cancel. It offers the same buttons as the complete page.
   */
  private class CanceledCard extends WizardPage
  {
    public static final String Key = "CanceledCard";
    private final List<String> buttonTexts = new ArrayList<String>(){
          { add("Next Objective");
            add("Close");
          }};

    public CanceledCard()
    {
      super();
    }

    @Override
    public String Instructions()
    {
      return "<html>The chromatic correction has been canceled. You may<BR>"
          + "close this dialog or click Next Objective to calibrate another objective.";
    }

    @Override
    public String Title()
    {
      return "<html><body><font size=\"2\" color=\"#000000\" >"
          + "<H2>Canceled</H2></font></body></html>";
    }

    @Override
    public void EnterAction()
    {
      SetProportions(224);
    }

    @Override
    public String NextAction()
    {
      return IntroCard.Key;
    }

    @Override
    public String BackAction()
    {
      return DO_NOTHING;
    }

    @Override
    public String CancelAction()
    {
      ChromaticRegistrationWizard.this.m_WizardFrame.setVisible(false);
      return DO_NOTHING;
    }

    @Override
    public List<String> ButtonTexts()
    {
      return buttonTexts;
    }

    @Override
    protected String ActionsSummary()
    {
      return "Close the dialog or click Next Objective to calibrate another objective";
    }
  }

  public static enum FinishReason
  {
    NORMAL,
    CANCEL_WITHOUT_REHOMING,
    CANCEL_WITH_REHOMING,
  }
}
