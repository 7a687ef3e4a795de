/*
 * Declares what the main window needs from its protocol editor: the page names, locking and role
 * permissions, going to a page by name, each page's card panel, moving settings between the editor
 * and protocol or scan data, and the channel setups. The card getters hand out the panels
 * themselves, so callers can reach one page's fields without going through the wizard.
 * s_CardNames, as an interface field, is implicitly public, static and final.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.AcquisitionOptionCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.AutofocusCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.DescriptionCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.FieldSetupCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.ImageProcessingCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.MicroscopyCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.ObjectiveCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.PlateHeaterCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.PlateSlideSelectionCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.ProtocolEditorWizardCard;
import com.api.applications.boxer.ui.panels.protocoleditor.ReviewScanProtocolCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.SpecimenCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.TimeSeriesCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.ZStackSetupCardPanel;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.ScanSetupInfo;

import java.util.Vector;

/**
 * The protocol editor of the main window: the wizard that holds one card per protocol page.
 */
public interface IProtocolEditorWizardUI
{
	/**
	 * The names of the wizard's pages in page order, each the name its card is registered under.
	 * The dashboard page is not among them.
	 */
	String[] s_CardNames = {
		"Protocol Info",
		"Plate/Slide",
		"Objective Lens",
		"Fields",
		"Slide Imaging",
		"Channel Settings",
		"Focus Options",
		"Z-Stack Setup",
		"Image Processing",
		"Plate Heaters",
		"Liquid Handling",
		"Time Series",
		"Acquisition Options",
		"Smart Scan"
	};

	/**
	 * Lets callers check the lock state before changing the editor.
	 */
	boolean isProtocolEditorLocked();

	void lockUI();

	void unlockUI();

	/**
	 * Takes a card's registered name, such as an entry of s_CardNames.
	 */
	void showWizardCard(String cardName);

	void setRolePermissions(String user, String role);

	/**
	 * Gives the card on show, whichever page it is.
	 */
	ProtocolEditorWizardCard getCurrentWizardCard();

	DescriptionCardPanel getDescriptionCardPanel();

	ObjectiveCardPanel getObjectiveCardPanel();

	PlateSlideSelectionCardPanel getPlateSlideSelectionCardPanel();

	SpecimenCardPanel getSpecimenCardPanel();

	PlateHeaterCardPanel getPlateHeaterCardPanel();

	MicroscopyCardPanel getMicroscopyCardPanel();

	AutofocusCardPanel getAutofocusCardPanel();

	ZStackSetupCardPanel getZStackSetupCardPanel();

	ImageProcessingCardPanel getImageProcessingCardPanel();

	LiquidHandingCardPanel getLiquidHandingCardPanel();

	TimeSeriesCardPanel getTimeSeriesCardPanel();

	AcquisitionOptionCardPanel getAcquisitionOptionCardPanel();

	FieldSetupCardPanel getFieldSetupCardPanel();

	ReviewScanProtocolCardPanel getReviewScanProtocolCardPanel();

	/**
	 * Fills the caller's ScanSetupInfo in place rather than returning a new one.
	 */
	void updateScanSetupInfoFromGUI(ScanSetupInfo scanSetupInfo);

	void updateGUI();

	void retrieveProtocolInfoFromGui();

	/**
	 * The protocol is passed in, so the fingerprint is set on that protocol with the given locked
	 * flag.
	 */
	void setProtocolFingerprint(AcquisitionProtocol protocol, boolean locked);

	void setProtocolEncryptedPassword(AcquisitionProtocol protocol);

	/**
	 * Gives one channel setup by index; getChannelSetupInfoList gives them all as a Vector.
	 */
	ChannelSetupInfo getChannelSetupInfo(int index);

	Vector<ChannelSetupInfo> getChannelSetupInfoList();

	BoxerAppWindow getMainFrame();

	/**
	 * Shows the editor.
	 */
	void open();
}
