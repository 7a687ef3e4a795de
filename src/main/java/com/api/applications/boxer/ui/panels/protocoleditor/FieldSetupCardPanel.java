/*
 * Wizard card that fills its whole area with a FieldSetupPanel and passes the card lifecycle calls
 * on to it. Reading protocol values from the GUI, locking the UI and unlocking it are all done by
 * the inner panel. The protocol-to-GUI refresh, the image-acquisition event handler and the
 * scan-setup update have empty bodies here.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupPanel;
import com.api.icsconnector.data.ScanSetupInfo;

import java.awt.BorderLayout;

/**
 * GUI panel for adjusting Common ROI info (field size, stagescan, numfields, etc)
 *
 */
public class FieldSetupCardPanel
  extends ProtocolEditorWizardCard
  implements ImgAcquisitionListener
{
    /**
     * Inner panel that holds the field-placement controls; it is created once in the constructor
     * and every delegated call below goes to it.
     */
    private FieldSetupPanel m_FieldSetupPanel;
    
    
  /**
   * Initialize a new instance
   */
  public FieldSetupCardPanel ( BoxerAppWindow aMainFrame, IProtocolEditorWizardUI theWizard, String theCardName )
    {
      super ( aMainFrame, theWizard, theCardName );

      m_Description = "Specify the placement and acquisition pattern of fields within wells." ;

      // The description is assigned first so that the title and description refresh shows this
      // card's text.
      updateTitleAndDescription();

      // BorderLayout lets the single panel added at CENTER stretch to fill the card.
      setLayout ( new BorderLayout() );

      m_FieldSetupPanel = new FieldSetupPanel(aMainFrame);
      add(m_FieldSetupPanel, BorderLayout.CENTER) ;
    }

  @Override
  public void updateGuiInfoFromProtocol()
    {
    }

  @Override
  public void retrieveProtocolInfoFromGui()
    {
      m_FieldSetupPanel.retrieveProtocolInfoFromGui() ;
    }

  @Override
  public void lockUI()
    {
      m_FieldSetupPanel.lockUI();
    }

  @Override
  public void unlockUI()
    {
      m_FieldSetupPanel.unlockUI();
    }

  /**
   * Implements {@link ImgAcquisitionListener#evtImgAcqusition(ImgAcquisitionEvent)}
   */
  @Override
  public void evtImgAcqusition( ImgAcquisitionEvent anEvt )
  {
  }

  /**
   * TODO: Implement
   */
  public void updateScanSetupInfoFromGUI(ScanSetupInfo si)
  {
  }

}
