/*
 * Builds the protocol editor panel: a protocol toolbar on top, an index panel on the left, and a
 * CardLayout of wizard cards that each edit part of the AcquisitionProtocol held by
 * ProtocolConfig. Every card is created once and registered under the same name in the layout and
 * in a lookup table, and cards are chained by previous and next names. Switching cards first has
 * the displayed card write its GUI into the protocol, then shows the new card and selects it in
 * the index panel. Bulk methods walk the cards to refresh the GUI from the protocol or gather it
 * back, after which the fingerprint and encrypted password are recomputed. Lock-state events lock
 * or unlock every card according to the main window's access state.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclLockStateEvent;
import com.api.applications.boxer.events.PclLockStateListener;
import com.api.applications.boxer.managers.PasswordManager;
import com.api.applications.boxer.ui.components.ProtocolToolBar;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.AcquisitionOptionCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.AutofocusCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.DashboardCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.DescriptionCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.FieldSetupCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.ImageProcessingCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.MicroscopyCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.ObjectiveCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.PlateHeaterCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.PlateSlideSelectionCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.ProtocolEditorIndexPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.ProtocolEditorWizardCard;
import com.api.applications.boxer.ui.panels.protocoleditor.ReviewScanProtocolCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.SpecimenCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.TimeSeriesCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.ZStackSetupCardPanel;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.util.PerfUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import com.api.applications.boxer.IncellConstants;

/**
 * Serves both as the editor UI that cards and other components work through and as a listener for
 * protocol lock-state changes.
 */
public class ProtocolEditorWizardInternalFramePanel extends JPanel implements IProtocolEditorWizardUI,
		PclLockStateListener {

	/**
	 * Passed to the toolbar and to every card; also supplies the current protocol type and the
	 * access state used for locking.
	 */
	private BoxerAppWindow m_MainFrame;
	private String m_User; // Current logged in user
	private String m_Role = "Default";
	private CardLayout m_CardLayout;
	private JPanel m_Cards;
	private ProtocolEditorIndexPanel m_ProtocolEditorIndexPanel;
	/**
	 * Stays null until the first showWizardCard call that finds a registered card, and becomes
	 * null again whenever a requested name is not registered.
	 */
	private ProtocolEditorWizardCard m_CurrentCard; // Current card is the one currently displayed
	private DescriptionCardPanel m_DescriptionCardPanel;
	private ObjectiveCardPanel m_ObjectiveCardPanel;
	private PlateSlideSelectionCardPanel m_PlateSlideSelectionCardPanel;
	private SpecimenCardPanel m_SpecimenCardPanel;
	private PlateHeaterCardPanel m_PlateHeaterCardPanel;
	private MicroscopyCardPanel m_MicroscopyCardPanel;
	private AutofocusCardPanel m_AutofocusCardPanel;
	private ZStackSetupCardPanel m_ZStackSetupCardPanel;
	private ImageProcessingCardPanel m_ImageProcessingCardPanel;
	private LiquidHandingCardPanel m_LiquidHandingCardPanel;
	private TimeSeriesCardPanel m_TimeSeriesCardPanel;
	private AcquisitionOptionCardPanel m_AcquisitionOptionCardPanel;
	private FieldSetupCardPanel m_FieldSetupCardPanel;
	private ReviewScanProtocolCardPanel m_ReviewScanProtocolCardPanel;
	private DashboardCardPanel m_DashboardCardPanel;

	/**
	 * Keys are exactly the names used with m_Cards, so a single string both looks up a card and
	 * shows it; the map is null until _addWizardCards runs.
	 */
	private Hashtable<String, ProtocolEditorWizardCard> m_CardPanelMap;

	private ICScanner m_ICScanner;
	private ICFilterWheel m_EmFilterWheel;
	private ICFilterWheel m_ExFilterWheel;
	/**
	 * Only stored and returned by its getter and setter here; it starts at 0.
	 */
	private int m_SelectedNumberOfChannels = 0;

	/**
	 * Set only when lockUI or unlockUI runs with the card map present, so it reflects the last
	 * such call.
	 */
	private boolean m_ProtocolEditorUIIsLocked = false;

	public ProtocolEditorWizardInternalFramePanel(BoxerAppWindow MainFrame) {
		m_MainFrame = MainFrame;
		// The same scanner instance is queried again in _addWizardCards to decide whether the
		// Liquid Handling card is part of the navigation chain.
		m_ICScanner = ICScanner.getSharedInstance();
		m_EmFilterWheel = m_ICScanner.getFilterSet().getEmFilterWheel();
		m_ExFilterWheel = m_ICScanner.getFilterSet().getExFilterWheel();

		// initialize protocol
		AcquisitionProtocol NewProtocol = _initProtocol();
		// _initProtocol returns ProtocolConfig's current protocol, so this sets the same reference
		// again before any card is built.
		ProtocolConfig.setCurrentProtocol(NewProtocol);

		setLayout(new BorderLayout());

		// Must exist before _createUI, which places it in the layout, and before showWizardCard,
		// which selects nodes in it.
		m_ProtocolEditorIndexPanel = new ProtocolEditorIndexPanel(this); // index panel
		m_CardLayout = new CardLayout();
		m_Cards = new JPanel();
		m_Cards.setLayout(m_CardLayout);

		// add toolbar, index panel and main scroll pane
		_createUI(true);

		// create all wizard cards and register them by name
		_addWizardCards();

		PreferenceConfigInfo PrefConfigInfo = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo();

		// The first call has no current card, so nothing is saved from the GUI. If a start page is
		// set, for example "Fields", the second call first writes the Protocol Info card back into
		// the protocol and then shows Fields.
		showWizardCard("Protocol Info");

		String UserStartPage = PrefConfigInfo.getUserStartPage();
		// A null or empty preference keeps Protocol Info as the page shown first.
		if ((UserStartPage != null) && (!UserStartPage.isEmpty())) {
			showWizardCard(UserStartPage);
		}
	}

	/**
	 * Lays out the toolbar at the top and, below it, the optional index panel to the west with the
	 * scrolling card stack filling the rest.
	 */
	private void _createUI(boolean ShowIndexPanel) {
		// top part of panel contains the protocol toolbar
		JPanel aPanelTop = new JPanel();
		aPanelTop.setLayout(new BorderLayout());
		aPanelTop.add(new ProtocolToolBar(m_MainFrame), BorderLayout.NORTH);
		add(aPanelTop, BorderLayout.NORTH);

		JPanel aPanelBottom = new JPanel();
		aPanelBottom.setLayout(new BorderLayout());
		add(aPanelBottom, BorderLayout.CENTER);

		JPanel aPanel = new JPanel();
		aPanel.setLayout(new BorderLayout());
		aPanelBottom.add(aPanel, BorderLayout.CENTER);

		// With false the index panel is not added, yet showWizardCard still sets its selected
		// node.
		if (ShowIndexPanel) {
			aPanel.add(m_ProtocolEditorIndexPanel, BorderLayout.WEST);
		}
		// The scroll pane wraps the whole card stack, so a card taller than the view scrolls
		// rather than being cut off.
		aPanel.add(new JScrollPane(m_Cards), BorderLayout.CENTER);
	}

	/**
	 * Creates every card, adds it to the CardLayout and the lookup map under one name, links the
	 * previous and next names used for wizard navigation, and records a timing mark after each
	 * card.
	 */
	private void _addWizardCards() {
		PerfUtil.PerfMark PerfMarker = PerfUtil.getMark(this);
		m_CardPanelMap = new Hashtable<String, ProtocolEditorWizardCard>();

		// add Dashboard card
		m_DashboardCardPanel = new DashboardCardPanel(m_MainFrame, this,
				"<HTML><I>Dashboard");
		// The same string is used for the layout and the map so that showWizardCard can find and
		// show the card with one name.
		m_Cards.add("<HTML><I>Dashboard", m_DashboardCardPanel);
		m_CardPanelMap.put("<HTML><I>Dashboard", m_DashboardCardPanel);
		PerfMarker.mark("_ProtocolEditorCard: Created Dashboard");

		// add Protocol Description Card
		m_DescriptionCardPanel = new DescriptionCardPanel(m_MainFrame, this, "Protocol Info");
		m_Cards.add("Protocol Info", m_DescriptionCardPanel);
		m_CardPanelMap.put("Protocol Info", m_DescriptionCardPanel);
		// Protocol Info gets no previous name, so it begins the navigation chain.
		m_DescriptionCardPanel.setNextCardName("Plate/Slide");

		PerfMarker.mark("_ProtocolEditorCard: Created Description");

		// add Plate/Slide Selection Panel
		m_PlateSlideSelectionCardPanel = new PlateSlideSelectionCardPanel(m_MainFrame, this,
				"Plate/Slide");
		m_Cards.add("Plate/Slide", m_PlateSlideSelectionCardPanel);
		m_CardPanelMap.put("Plate/Slide", m_PlateSlideSelectionCardPanel);
		m_PlateSlideSelectionCardPanel.setPreviousCardName("Protocol Info");
		m_PlateSlideSelectionCardPanel.setNextCardName("Objective Lens");

		PerfMarker.mark("_ProtocolEditorCard: Created PlateSlide");

		// add Objective Selection Card
		m_ObjectiveCardPanel = new ObjectiveCardPanel(m_MainFrame, this, "Objective Lens");
		m_Cards.add("Objective Lens", m_ObjectiveCardPanel);
		m_CardPanelMap.put("Objective Lens", m_ObjectiveCardPanel);
		m_ObjectiveCardPanel.setPreviousCardName("Plate/Slide");
		m_ObjectiveCardPanel.setNextCardName("Fields");

		PerfMarker.mark("_ProtocolEditorCard: Created Objective");

		// add Field of View Selection Panel
		m_FieldSetupCardPanel = new FieldSetupCardPanel(m_MainFrame, this, "Fields");
		m_Cards.add("Fields", m_FieldSetupCardPanel);
		m_CardPanelMap.put("Fields", m_FieldSetupCardPanel);
		m_FieldSetupCardPanel.setPreviousCardName("Objective Lens");
		m_FieldSetupCardPanel.setNextCardName("Slide Imaging");

		PerfMarker.mark("_ProtocolEditorCard: Created FieldSetup");

		// add Specimen Card
		m_SpecimenCardPanel = new SpecimenCardPanel(m_MainFrame, this, "Slide Imaging");
		m_Cards.add("Slide Imaging", m_SpecimenCardPanel);
		m_CardPanelMap.put("Slide Imaging", m_SpecimenCardPanel);
		m_SpecimenCardPanel.setPreviousCardName("Objective Lens");
		m_SpecimenCardPanel.setNextCardName("Channel Settings");

		PerfMarker.mark("_ProtocolEditorCard: Created Specimen");

		// add Microscopy card (channel settings)
		m_MicroscopyCardPanel = new MicroscopyCardPanel(m_MainFrame, this, "Channel Settings");
		m_Cards.add("Channel Settings", m_MicroscopyCardPanel);
		m_CardPanelMap.put("Channel Settings", m_MicroscopyCardPanel);
		m_MicroscopyCardPanel.setPreviousCardName("Slide Imaging");
		m_MicroscopyCardPanel.setNextCardName("Focus Options");

		PerfMarker.mark("_ProtocolEditorCard: Created Channels");

		// add Autofocus settings
		m_AutofocusCardPanel = new AutofocusCardPanel(m_MainFrame, this, "Focus Options");
		m_Cards.add("Focus Options", m_AutofocusCardPanel);
		m_CardPanelMap.put("Focus Options", m_AutofocusCardPanel);
		m_AutofocusCardPanel.setPreviousCardName("Channel Settings");
		m_AutofocusCardPanel.setNextCardName("Z-Stack Setup");

		PerfMarker.mark("_ProtocolEditorCard: Created Autofocus");

		// add Z Stack settings
		m_ZStackSetupCardPanel = new ZStackSetupCardPanel(m_MainFrame, this, "Z-Stack Setup");
		m_Cards.add("Z-Stack Setup", m_ZStackSetupCardPanel);
		m_CardPanelMap.put("Z-Stack Setup", m_ZStackSetupCardPanel);
		m_ZStackSetupCardPanel.setPreviousCardName("Focus Options");
		m_ZStackSetupCardPanel.setNextCardName("Image Processing");

		PerfMarker.mark("_ProtocolEditorCard: Created ZStack");

		// add Image Processing card
		m_ImageProcessingCardPanel = new ImageProcessingCardPanel(m_MainFrame, this,
				"Image Processing");
		m_Cards.add("Image Processing", m_ImageProcessingCardPanel);
		m_CardPanelMap.put("Image Processing", m_ImageProcessingCardPanel);
		m_ImageProcessingCardPanel.setPreviousCardName("Z-Stack Setup");
		m_ImageProcessingCardPanel.setNextCardName("Plate Heaters");

		PerfMarker.mark("_ProtocolEditorCard: Created ImageProcessing");

		// add Plate Heater card
		m_PlateHeaterCardPanel = new PlateHeaterCardPanel(m_MainFrame, this, "Plate Heaters");
		m_Cards.add("Plate Heaters", m_PlateHeaterCardPanel);
		m_CardPanelMap.put("Plate Heaters", m_PlateHeaterCardPanel);
		m_PlateHeaterCardPanel.setPreviousCardName("Image Processing");

		// Without liquid-handling hardware, navigation from Plate Heaters skips straight to Time
		// Series, although the Liquid Handling card below is still created and registered.
		if (m_ICScanner.getICLiquidHandling().hasLiquidHandling() == true) {
			m_PlateHeaterCardPanel.setNextCardName("Liquid Handling");
		} else {
			m_PlateHeaterCardPanel.setNextCardName("Time Series");
		}

		PerfMarker.mark("_ProtocolEditorCard: Created PlateHeater");

		// add Liquid Handling card
		m_LiquidHandingCardPanel = new LiquidHandingCardPanel(m_MainFrame, this, "Liquid Handling");
		m_Cards.add("Liquid Handling", m_LiquidHandingCardPanel);
		m_CardPanelMap.put("Liquid Handling", m_LiquidHandingCardPanel);
		m_LiquidHandingCardPanel.setPreviousCardName("Plate Heaters");
		m_LiquidHandingCardPanel.setNextCardName("Time Series");

		PerfMarker.mark("_ProtocolEditorCard: Created LiquidHandling");

		// add Time Series card
		m_TimeSeriesCardPanel = new TimeSeriesCardPanel(m_MainFrame, this, "Time Series");
		m_Cards.add("Time Series", m_TimeSeriesCardPanel);
		m_CardPanelMap.put("Time Series", m_TimeSeriesCardPanel);

		// Mirrors the branch above so that backward navigation from Time Series skips Liquid
		// Handling exactly when forward navigation does.
		if (m_ICScanner.getICLiquidHandling().hasLiquidHandling() == true) {
			m_TimeSeriesCardPanel.setPreviousCardName("Liquid Handling");
		} else {
			m_TimeSeriesCardPanel.setPreviousCardName("Plate Heaters");
		}

		PerfMarker.mark("_ProtocolEditorCard: Created TimeSeries");

		// Holds the Time Series card's name, so Acquisition Options always steps back to Time
		// Series.
		String TimeSeriesPreviousCard = "Time Series";
		m_TimeSeriesCardPanel.setNextCardName("Acquisition Options");

		// add Acquisition Options card
		m_AcquisitionOptionCardPanel = new AcquisitionOptionCardPanel(m_MainFrame, this,
				"Acquisition Options");
		m_Cards.add("Acquisition Options", m_AcquisitionOptionCardPanel);
		m_CardPanelMap.put("Acquisition Options", m_AcquisitionOptionCardPanel);
		m_AcquisitionOptionCardPanel.setPreviousCardName(TimeSeriesPreviousCard);
		m_AcquisitionOptionCardPanel.setNextCardName("Smart Scan");

		PerfMarker.mark("_ProtocolEditorCard: Created AcquisitionOption");

		// add Review Scan card
		m_ReviewScanProtocolCardPanel = new ReviewScanProtocolCardPanel(m_MainFrame, this,
				"Smart Scan");
		m_Cards.add("Smart Scan", m_ReviewScanProtocolCardPanel);
		m_CardPanelMap.put("Smart Scan", m_ReviewScanProtocolCardPanel);
		// Smart Scan gets no next name, so it ends the chain; the Dashboard card gets neither
		// link.
		m_ReviewScanProtocolCardPanel.setPreviousCardName("Acquisition Options");

		PerfMarker.mark("_ProtocolEditorCard: Created ReviewScan");

		// used for pcl locking/unlocking
		EventNotifier.addPclLockStateEventListener(this);

	}

	// used to lock/unlock this panel
	@Override
	public boolean isProtocolEditorLocked() {
		return m_ProtocolEditorUIIsLocked;
	}

	@Override
	public void lockUI() {
		// Before _addWizardCards has built the map, the call changes neither the cards nor the
		// lock flag.
		if (m_CardPanelMap != null) {
			Enumeration<String> CardPanelEnum = m_CardPanelMap.keys();
			while (CardPanelEnum.hasMoreElements()) {
				String CardPanelKey = CardPanelEnum.nextElement();
				Object CardPanelElement = m_CardPanelMap.get(CardPanelKey);
				if (CardPanelElement != null) {
					// Hashtable enumeration order is unspecified, so cards are locked in no fixed
					// order.
					ProtocolEditorWizardCard aCard = (ProtocolEditorWizardCard) CardPanelElement;
					aCard.lockUI();
				}
			}
			m_ProtocolEditorUIIsLocked = true;
		}
	}

	@Override
	public void unlockUI() {
		if (m_CardPanelMap != null) {
			// Same walk as lockUI, unlocking each card and then clearing the flag.
			Enumeration<String> CardPanelEnum = m_CardPanelMap.keys();
			while (CardPanelEnum.hasMoreElements()) {
				String CardPanelKey = CardPanelEnum.nextElement();
				Object CardPanelElement = m_CardPanelMap.get(CardPanelKey);
				if (CardPanelElement != null) {
					ProtocolEditorWizardCard aCard = (ProtocolEditorWizardCard) CardPanelElement;
					aCard.unlockUI();
				}
			}
			m_ProtocolEditorUIIsLocked = false;
		}
	}

	// display the card on top
	@Override
	public void showWizardCard(String aCardName) {
		// Shows the wait cursor; the finally block restores the default cursor even if a card
		// throws while saving or loading.
		EventNotifier.notifyOthCursorWaitListeners();
		try {
			// A null or blank name is ignored entirely, and the displayed card's edits are not
			// saved.
			if ((aCardName != null) && (aCardName.trim().equals("") == false)) {
				if (m_CurrentCard != null) {
					// Writes the leaving card's edits into the protocol before it is replaced, so
					// switching pages does not lose input.
					m_CurrentCard.retrieveProtocolInfoFromGui();
				}
				m_CurrentCard = findWizardCardByName(aCardName);
				if (m_CurrentCard != null) {
					// The index panel is selected by the name the card reports, while the layout
					// is switched by the name passed in.
					String CardName = m_CurrentCard.getCurrentCardName();
					m_ProtocolEditorIndexPanel.setSelectedNodeByName(CardName);
					m_CardLayout.show(m_Cards, aCardName);
					// Records the page name shown, outside the protocol itself.
					NonProtocolModel.getInstance().setCurrentProtocolPageName(aCardName);
				}
			}

		} finally {
			EventNotifier.notifyOthCursorDefaultListeners();
		}
	}

	// called externally with user and role parameters
	@Override
	public void setRolePermissions(String User, String Role) {
		// User and role are stored; the description card receives them for every role, but the
		// index panel receives them only for the Analyst role.
		m_User = User;
		m_Role = Role;
		m_DescriptionCardPanel.setRolePermissions(User, Role);
		if (Role.equals("Administrator") == true) {
		} else if (Role.equals("Analyst") == true) {
			m_ProtocolEditorIndexPanel.setRolePermissions(User, Role);
		} else if (Role.equals("Developer") == true) {
		} else if (Role.equals("Service") == true) {
		}
	}

	// public getters for current card and card lookup by name
	@Override
	public ProtocolEditorWizardCard getCurrentWizardCard() {
		return m_CurrentCard;
	}

	/**
	 * Returns null when no card is registered under the name. The name must not be null, because
	 * Hashtable.get throws NullPointerException for a null key; showWizardCard checks this before
	 * calling.
	 */
	public ProtocolEditorWizardCard findWizardCardByName(String aCardName) {
		ProtocolEditorWizardCard ProtocolEditorWizardCard = null;
		Object CardPanelElement = m_CardPanelMap.get(aCardName);
		if (CardPanelElement != null) {
			ProtocolEditorWizardCard = (ProtocolEditorWizardCard) CardPanelElement;
		}
		return ProtocolEditorWizardCard;
	}

	public int getSelectedNumberOfChannels() {
		return m_SelectedNumberOfChannels;
	}

	public void setSelectedNumberOfChannels(int NumberChannels) {
		m_SelectedNumberOfChannels = NumberChannels;
	}

	/**
	 * Returns ProtocolConfig's current protocol unchanged, which may be null if none is set.
	 */
	private AcquisitionProtocol _initProtocol() {

		// use the current protocol
		AcquisitionProtocol NewProtocol = ProtocolConfig.getCurrentProtocol();

		return NewProtocol;
	}

	@Override
	public DescriptionCardPanel getDescriptionCardPanel() {
		return m_DescriptionCardPanel;
	}

	@Override
	public ObjectiveCardPanel getObjectiveCardPanel() {
		return m_ObjectiveCardPanel;
	}

	@Override
	public PlateSlideSelectionCardPanel getPlateSlideSelectionCardPanel() {
		return m_PlateSlideSelectionCardPanel;
	}

	@Override
	public SpecimenCardPanel getSpecimenCardPanel() {
		return m_SpecimenCardPanel;
	}

	@Override
	public PlateHeaterCardPanel getPlateHeaterCardPanel() {
		return m_PlateHeaterCardPanel;
	}

	@Override
	public MicroscopyCardPanel getMicroscopyCardPanel() {
		return m_MicroscopyCardPanel;
	}

	@Override
	public AutofocusCardPanel getAutofocusCardPanel() {
		return m_AutofocusCardPanel;
	}

	@Override
	public ZStackSetupCardPanel getZStackSetupCardPanel() {
		return m_ZStackSetupCardPanel;
	}

	@Override
	public ImageProcessingCardPanel getImageProcessingCardPanel() {
		return m_ImageProcessingCardPanel;
	}

	@Override
	public LiquidHandingCardPanel getLiquidHandingCardPanel() {
		return m_LiquidHandingCardPanel;
	}

	@Override
	public TimeSeriesCardPanel getTimeSeriesCardPanel() {
		return m_TimeSeriesCardPanel;
	}

	@Override
	public AcquisitionOptionCardPanel getAcquisitionOptionCardPanel() {
		return m_AcquisitionOptionCardPanel;
	}

	@Override
	public FieldSetupCardPanel getFieldSetupCardPanel() {
		return m_FieldSetupCardPanel;
	}

	@Override
	public ReviewScanProtocolCardPanel getReviewScanProtocolCardPanel() {
		return m_ReviewScanProtocolCardPanel;
	}

	@Override
	public void updateScanSetupInfoFromGUI(ScanSetupInfo aScanSetupInfo) {
		// update all the gui info from each card panel
		m_MicroscopyCardPanel.updateScanSetupInfoFromGUI(aScanSetupInfo);
		m_AutofocusCardPanel.updateScanSetupInfoFromGUI(aScanSetupInfo);
		m_AcquisitionOptionCardPanel.updateScanSetupInfoFromGUI(aScanSetupInfo);
		m_LiquidHandingCardPanel.updateScanSetupInfoFromGUI(aScanSetupInfo);
		m_TimeSeriesCardPanel.updateScanSetupInfoFromGUI(aScanSetupInfo);
		m_PlateSlideSelectionCardPanel.updateScanSetupInfoFromGUI(aScanSetupInfo);

		if (m_ReviewScanProtocolCardPanel != null) {
			m_ReviewScanProtocolCardPanel.updateScanSetupInfoFromGUI(aScanSetupInfo);
		}

		// Runs after every card, so false wins over any value a card set.
		aScanSetupInfo.setMCMode(false);

	}

	@Override
	public void updateGUI() {

		// Without a current protocol nothing is refreshed.
		AcquisitionProtocol NewProtocol = ProtocolConfig.getCurrentProtocol();

		if (NewProtocol != null) {

			if (m_CardPanelMap != null) {

				// Walks s_CardNames in array order, unlike lockUI's hash order; names missing from
				// the map are skipped.
				for (int i = 0; i < s_CardNames.length; i++) {
					Object CardPanelElement = m_CardPanelMap.get(s_CardNames[i]);
					if (CardPanelElement != null) {
						ProtocolEditorWizardCard aCard = (ProtocolEditorWizardCard) CardPanelElement;
						aCard.updateGuiInfoFromProtocol();
					}
				}
			}
		}
	}

	@Override
	public void retrieveProtocolInfoFromGui() {

		AcquisitionProtocol NewProtocol = ProtocolConfig.getCurrentProtocol();

		if (NewProtocol != null) {

			// Commits the dashboard's pending changes before the cards are read.
			BoxerAppWindow.getDashboardUI().commit(); // commit any current changes

			// Each card then copies its GUI into the protocol, in s_CardNames order.
			if (m_CardPanelMap != null) {
				for (int i = 0; i < s_CardNames.length; i++) {
					Object CardPanelElement = m_CardPanelMap.get(s_CardNames[i]);
					if (CardPanelElement != null) {
						ProtocolEditorWizardCard aCard = (ProtocolEditorWizardCard) CardPanelElement;
						aCard.retrieveProtocolInfoFromGui();

					}
				}
			}

			// update fingerprint; protocol type 1 is a locked protocol
			setProtocolFingerprint(NewProtocol, m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN);

			// Password handling runs last, once the description card has written its fields.
			setProtocolEncryptedPassword(NewProtocol);

		}

	}

	@Override
	public void setProtocolFingerprint(AcquisitionProtocol NewProtocol, boolean fLocked) {

		// Chooses the locked or unlocked fingerprint from PasswordManager according to fLocked.
		if (NewProtocol != null) {
			String aFingerPrint = null;
			if (fLocked) {
				aFingerPrint = PasswordManager.getSharedInstance().getLockedProtocolFingerPrint(NewProtocol);
			} else {
				aFingerPrint = PasswordManager.getSharedInstance().getUnLockedProtocolFingerPrint(NewProtocol);
			}

			// Only a new or changed fingerprint updates the protocol and fires an event; an
			// identical one leaves both untouched, so repeated saves do not send repeated
			// notifications.
			if ((NewProtocol != null)
					&& ((NewProtocol.getFingerPrint() == null) || (!NewProtocol.getFingerPrint().equals(aFingerPrint)))) {
				NewProtocol.setfingerPrint(aFingerPrint);

				PclLockStateEvent.Reason evtReason = fLocked ? PclLockStateEvent.Reason.ADMIN_LOCK_ON
						: PclLockStateEvent.Reason.ADMIN_LOCK_OFF;
				// The event carries ProtocolConfig's current protocol and an ADMIN_LOCK_ON or
				// ADMIN_LOCK_OFF reason; because this panel is registered as a listener, it also
				// reaches evtPclLockState here.
				EventNotifier.notifyPclLockStateListeners(ProtocolConfig.getCurrentProtocol(), evtReason);

			}
		}

	}

	@Override
	public void setProtocolEncryptedPassword(AcquisitionProtocol NewProtocol) {

		// Nothing changes unless the description card reports the password as modified.
		if ((NewProtocol != null) && (getDescriptionCardPanel().isPasswordModified())) {
			if (NewProtocol.getPassword() != null) {

				// A matching pair is stored as a fingerprint from PasswordManager; for example,
				// password "a" with verify "b" does not match and clears any stored encrypted
				// password.
				if (NewProtocol.getPassword().equals(NewProtocol.getVerifyPassword())) {
					String EncryptedPassword = PasswordManager.getSharedInstance()
							.getProtocolPasswordFingerPrint(NewProtocol.getPassword());
					NewProtocol.setEncryptedPassword(EncryptedPassword);
				} else {
					if (NewProtocol.getEncryptedPassword() != null) {
						NewProtocol.setEncryptedPassword(null);
					}
				}
			} else {
				// A null password clears the stored encrypted password only when the password
				// field was explicitly cleared.
				if (getDescriptionCardPanel().isPasswordFieldCleared()) {
					if (NewProtocol.getEncryptedPassword() != null) {
						NewProtocol.setEncryptedPassword(null);
					}
				}
			}
		}
	}

	@Override
	public ChannelSetupInfo getChannelSetupInfo(int Index) {
		// Index must lie within the current protocol's wavelength list; with three wavelengths
		// only 0 to 2 work, and ArrayList.get throws IndexOutOfBoundsException otherwise.
		ArrayList<Wavelength> WavelengthList = ProtocolConfig.getCurrentProtocol().getWavelengths();
		ChannelSetupInfo aChannelSetupInfo = new ChannelSetupInfo(WavelengthList.get(Index));

		return aChannelSetupInfo;
	}

	@Override
	public Vector<ChannelSetupInfo> getChannelSetupInfoList() {

		ArrayList<Wavelength> WavelengthList = ProtocolConfig.getCurrentProtocol().getWavelengths();
		Vector<ChannelSetupInfo> ChannelSetupInfoList = new Vector<ChannelSetupInfo>();
		// Builds one entry per wavelength in list order; an empty list yields an empty vector.
		for (Wavelength aWavelength : WavelengthList) {
			ChannelSetupInfo aChannelSetupInfo = new ChannelSetupInfo(aWavelength);
			ChannelSetupInfoList.add(aChannelSetupInfo);
		}

		return ChannelSetupInfoList;
	}

	@Override
	public BoxerAppWindow getMainFrame() {
		return m_MainFrame;
	}

	@Override
	public void open() {
	}

	@Override
	public void evtPclLockState(PclLockStateEvent aPclLockStateEvent) {
		// The event's own contents are not read; the main window's access state alone decides
		// whether every card is locked or unlocked.
		if (m_MainFrame.getAccessState().isRestricted()) {
			lockUI();
		} else {
			unlockUI();
		}
		
		// Runs after the lock state is applied, so the description card updates its restriction
		// fields with the cards already locked or unlocked.
		m_DescriptionCardPanel.updateRestrictionFields();
		
	}

}
