/*
 * Runs a four-step lens cleaning wizard in one panel: choose the objective, remove any plate, let
 * the instrument position the lens, then finish. Each step swaps the title, instruction and help
 * texts in place, and m_CurrentCardIndex records which step is showing. The Next listener decides
 * the following step. Instrument calls go through m_ScanManager.getICCommands() inside
 * SwingWorkers, and their results reach the UI through done() or _setButtonsEnabled. Call open()
 * or reset() before use, because the constructor leaves Next disabled and Cancel labelled
 * "Cancel".
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.ui.components.userdefined.ObjectiveComboBox;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.Cursors;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class CleanLensInternalFramePanel extends JPanel {

    public static final String CANCEL_TEXT = "Cancel";
    public static final String CLOSE_TEXT = "Close";

    public static final String FRAME_TITLE = "Lens Cleaning";

    public static final int CARD_INDEX_FIRST_CARD = 0;
    public static final int CARD_INDEX_SECOND_CARD = 1;
    public static final int CARD_INDEX_THIRD_CARD = 2;
    public static final int CARD_INDEX_FINISHED_CARD = 3;

    private static final boolean TEST_MODE = false;

    /**
     * NORMAL and CANCEL_WITH_REHOMING both make the finish worker call cleanLensFinish before
     * ejecting. CANCEL_WITHOUT_REHOMING only ejects, and the finished card shows the cancel texts
     * for every value except NORMAL.
     */
    public enum FinishReason {
        NORMAL,
        CANCEL_WITHOUT_REHOMING,
        CANCEL_WITH_REHOMING
    }


    private BoxerAppWindow  m_MainFrame = null;
    private ScanManager     m_ScanManager = null;

    private JEditorPane     m_HtmlPane = null;

    private JButton        m_CancelButton = null;
    private JButton        m_NextButton = null;

    private JLabel          m_CardInstructions = null;
    private JLabel          m_HelpInfoLabel = null;

    /**
     * Holds one of the CARD_INDEX constants. Worker done() methods set it only after their
     * instrument call returns, so during a background step it still names the previous card.
     */
    private int             m_CurrentCardIndex = CARD_INDEX_FIRST_CARD;

    private final String m_FirstCardInstructions = "Select the objective lens that requires cleaning.";
    private final String m_SecondCardInstructions = "Remove the plate from the instrument.";
    private final String m_ThirdCardInstructions = "The lens is positioned for cleaning.";
    private final String m_FinishCardInstructions = "You may load a plate and continue to use the instrument.";
    private String m_CancelCardInstructions = "You may load a plate and continue to use the instrument. ";
    
    private final String m_FirstCardTitle = "<html><body><font size=\"2\" color=\"#000000\" ><H2>Select the Lens</H2></font></body></html>";
    private final String m_SecondCardTitle = "<html><body><font size=\"2\" color=\"#000000\" ><H2>Plate Detected</H2></font></body></html>";
    private final String m_ThirdCardTitle = "<html><body><font size=\"2\" color=\"#000000\" ><H2>Clean the Lens</H2></font></body></html>";
    private final String m_FinishCardTitle = "<html><body><font size=\"2\" color=\"#000000\" ><H2>Cleaning Complete</H2></font></body></html>";
    private final String m_CancelCardTitle = "<html><body><font size=\"2\" color=\"#000000\" ><H2>Cleaning Canceled</H2></font></body></html>";

    private final String m_FirstCardHelpInfoLabel = "When the correct lens is in position, click Next.";
    private final String m_SecondCardHelpInfoLabel = "Remove the plate to enable the Next button.";
    private final String m_ThirdCardHelpInfoLabel = "When the lens is clean, click Next.";
    private final String m_FinishCardHelpInfoLabel = "Click Close.";

    private ObjectiveComboBox               m_ObjectiveChooser = null;
    
    /**
     * Keeps the most recent polling worker so stopPolling() can reach it. A later second card
     * replaces it.
     */
    private SecondCardWorkingThread m_SecondThread = null;

    /**
     * Builds the fixed layout: the HTML title at the top, the instruction, objective chooser and
     * help rows in the middle, and Next and Cancel at the bottom right.
     */
    public CleanLensInternalFramePanel(BoxerAppWindow mainFrame) {
        setLayout(new BorderLayout());

        m_MainFrame = mainFrame;
        m_ScanManager = m_MainFrame.getScanManager();

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        centerPanel.setBorder(GuiUtil.etchedBorder);
        this.add(centerPanel, BorderLayout.CENTER);

        m_HtmlPane = new JEditorPane();
        m_HtmlPane.setEditable(false);
        m_HtmlPane.setContentType("text/html");
        m_HtmlPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 2)));
        centerPanel.add(m_HtmlPane, BorderLayout.NORTH);
        m_HtmlPane.setText(m_FirstCardTitle);

        m_NextButton = new JButton("Next >");
        m_NextButton.setEnabled(false);
        m_NextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Becomes false when the first card has to detour through the plate removal card,
                // so the second-card block below does not also run on the same click.
                boolean nextLoopCall = true;

                if (m_CurrentCardIndex == CARD_INDEX_FIRST_CARD) {
                    // a loaded plate must be removed before the lens can be positioned
                    boolean isPlateDetected = true;
					try {
						isPlateDetected = m_ScanManager.getICCommands().isSamplePlateLoaded();
					} catch (Exception ex) {
						Debug.warn(this, ex.getMessage());
					}
                    if (isPlateDetected) {
                        nextLoopCall = false;
                        _secondCardSelected();
                    } else {
                        // With no plate loaded, the index moves to the second card and execution
                        // falls into the next block, so one click goes straight from lens
                        // selection to lens positioning.
                        m_CurrentCardIndex = CARD_INDEX_SECOND_CARD;
                    }
                }
                if (m_CurrentCardIndex == CARD_INDEX_SECOND_CARD) {
                    if (nextLoopCall) {
                        m_ObjectiveChooser.setVisible(false);
                        _thirdCardSelected();
                    }
                }
                // A click from the first or second card never gets here in the same pass, because
                // the third card index is set only when ThirdCardWorkingThread.done() runs. Only a
                // click on the third card finishes, and a click on the finished card does nothing.
                if (m_CurrentCardIndex == CARD_INDEX_THIRD_CARD) {
                    finish(FinishReason.NORMAL);
                }
            }
        });

        m_CancelButton = new JButton(CANCEL_TEXT);

        // build the next and Cancel buttons panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(m_NextButton);
        buttonPanel.add(m_CancelButton);
        centerPanel.add(buttonPanel, BorderLayout.SOUTH);

        m_CardInstructions = new JLabel(m_FirstCardInstructions);
        m_CardInstructions.setPreferredSize(new Dimension(360, 20));

        ImageIcon infoIcon = SimpleImageIcon.loadImageIcon("/images/info.png");
        m_HelpInfoLabel = new JLabel(m_FirstCardHelpInfoLabel, infoIcon, JLabel.LEFT);

        JPanel cardInstructionsPanel = new JPanel();
        centerPanel.add(cardInstructionsPanel, BorderLayout.CENTER);
        cardInstructionsPanel.setLayout(new GridBagLayout());
        cardInstructionsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        int row = 0;
        cardInstructionsPanel.add(m_CardInstructions, new GridBagConstraints(0, row, 8, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        row++;
        
        m_ObjectiveChooser = new ObjectiveComboBox(BoxerAppWindow.getProtocolEditorWizardUI());
        m_ObjectiveChooser.setMinimumSize(new Dimension(100, m_ObjectiveChooser.getPreferredSize().height));
        // The strut in column 0 has the chooser's preferred height, so the row keeps its height
        // when the chooser is hidden on later cards.
        cardInstructionsPanel.add(Box.createVerticalStrut(m_ObjectiveChooser.getPreferredSize().height), new GridBagConstraints(0, row, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 30, 1), 0, 0));
        cardInstructionsPanel.add(m_ObjectiveChooser, new GridBagConstraints(1, row, 7, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 30, 1), 0, 0));
        row++;
        cardInstructionsPanel.add(m_HelpInfoLabel, new GridBagConstraints(0, row, 8, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

        Debug.info(this, "Finish creating " + "Internal Frame " + getClass().getName());
    }


    /**
     * Does the same as open(): it requests loadPlate and shows the first card again.
     */
    public void reset() {
        _firstCardSelected();        
    }

    public void open() {
        _firstCardSelected();
    }

    /**
     * loadPlate is called on the calling thread, and a failure is only logged, so the first card
     * is still shown. Cancel reads "Close" here because nothing has been started yet.
     */
    private void _firstCardSelected() {
    	try {
    		m_ScanManager.getICCommands().loadPlate();
		} catch (Exception ex) {
			Debug.warn(this, ex.getMessage());
		}
        m_CurrentCardIndex = CARD_INDEX_FIRST_CARD;
        _setButtonsEnabled(true, true);
        m_CancelButton.setText(CLOSE_TEXT);
        m_NextButton.setText("Next>");
        m_HtmlPane.setText(m_FirstCardTitle);
        m_CardInstructions.setText(m_FirstCardInstructions);
        m_HelpInfoLabel.setText(m_FirstCardHelpInfoLabel);
        m_ObjectiveChooser.setVisible(true);
    }

    private void _secondCardSelected() {
        m_CurrentCardIndex = CARD_INDEX_SECOND_CARD;
        // Next stays disabled until the polling worker sees that the plate has gone and re-enables
        // both buttons.
        _setButtonsEnabled(false, true);
        m_CancelButton.setText(CANCEL_TEXT);
        m_NextButton.setText("Next>");
        m_HtmlPane.setText(m_SecondCardTitle);
        m_CardInstructions.setText(m_SecondCardInstructions);
        m_HelpInfoLabel.setText(m_SecondCardHelpInfoLabel);
        m_ObjectiveChooser.setVisible(false);
        // Start a new working thread
        m_SecondThread = new SecondCardWorkingThread();
        m_SecondThread.execute();
    }

    private void _thirdCardSelected() {
          // Next is disabled while cleanLensSetup runs, so repeated clicks cannot start a second
          // setup.
          _setButtonsEnabled(false, true);
          new ThirdCardWorkingThread().execute();
    }

    private class SecondCardWorkingThread extends SwingWorker<Void, Void> {
        /**
         * m_Stop ends the polling loop, and m_IsRunning lets requestStop wait for the loop to
         * exit. Both are volatile because they are read and written on different threads.
         */
        volatile boolean m_Stop = false;
        volatile boolean m_IsRunning = false;

        public SecondCardWorkingThread() {
        }

        /**
         * Blocks the caller in 500 ms steps until doInBackground clears m_IsRunning, which can
         * take up to one 1000 ms poll interval. If the worker has not yet set m_IsRunning, this
         * returns at once, but the loop will still see m_Stop and skip polling.
         */
        public void requestStop() {
            m_Stop = true;
            while (m_IsRunning) {
                try { Thread.sleep(500); } catch (InterruptedException e) {}
            }
        }

        @Override
        protected Void doInBackground() throws Exception {
            m_IsRunning = true;
            Thread.currentThread().setName("Clean Lens SecondCardWorkingThread");

            boolean isPlateDetected = true;

            try {
                m_ScanManager.getICCommands().ejectPlate();
                // poll until the plate has been removed or a stop is requested
                while(isPlateDetected && !this.m_Stop){
                	isPlateDetected = m_ScanManager.getICCommands().isSamplePlateLoaded();
                	Thread.sleep(1000);
                }
            } catch (Exception e) {
            	Debug.warn(this, e.getMessage());
            } finally {
                // This runs off the event thread, so the enable is queued through invokeLater.
                // Buttons come back after removal, after a stop request and after a failed
                // instrument call.
                _setButtonsEnabled(true, true);
            }

            m_IsRunning = false;
            return null;
        }

        @Override
        protected void done() {
        }

    }
    
    private class ThirdCardWorkingThread extends SwingWorker<Void, Void> {

        public ThirdCardWorkingThread() {
            // The constructor runs on the thread that creates the worker, so the wait cursor
            // appears before the background setup begins.
            setCursor(Cursors.WAIT_CURSOR);
        }

        @Override
        protected Void doInBackground() throws Exception {
            Thread.currentThread().setName("Clean Lens ThirdCardWorkingThread");

            try {
            	m_ScanManager.getICCommands().cleanLensSetup();
            } catch (Exception e) {   
            	Debug.warn(this, e.getMessage());
            } finally {
                _setButtonsEnabled(true, true);
            }

            return null;
        }

        @Override
        protected void done() {
            setCursor(Cursors.DEFAULT_CURSOR);
            // The card changes only after cleanLensSetup has returned or failed. A failure is
            // logged and the third card is still shown.
            m_CurrentCardIndex = CARD_INDEX_THIRD_CARD;
            _setButtonsEnabled(true, true);
            m_NextButton.setText("Next>");
            m_HtmlPane.setText(m_ThirdCardTitle);
            m_CardInstructions.setText(m_ThirdCardInstructions);
            m_HelpInfoLabel.setText(m_ThirdCardHelpInfoLabel);
        }

    }
    
    /**
     * Stops any plate polling that is still running and waits for it to end. Nothing happens if
     * the second card was never reached.
     */
    public void stopPolling(){
    	if(this.m_SecondThread != null){
    		this.m_SecondThread.requestStop();
    	}
    }

    /**
     * Next is disabled at once, while Cancel stays enabled throughout finishing.
     */
    public void finish(FinishReason reason) {
        _setButtonsEnabled(false, true);
        new FinishProcessWorkingThread(reason).execute();
    }

    private class FinishProcessWorkingThread extends SwingWorker<Void, Void> {

        private FinishReason m_Reason = FinishReason.CANCEL_WITHOUT_REHOMING;

        public FinishProcessWorkingThread(FinishReason reason) {
            m_Reason = reason;
            setCursor(Cursors.WAIT_CURSOR);
        }

        @Override
        protected Void doInBackground() throws Exception {
            Thread.currentThread().setName("Clean Lens FinishWorkingThread");
            try {
                // If cleanLensFinish throws, ejectPlate on the following line is skipped, because
                // both calls share this try.
                if (m_Reason == FinishReason.NORMAL || m_Reason == FinishReason.CANCEL_WITH_REHOMING)
                    m_ScanManager.getICCommands().cleanLensFinish();
                
                // Every finish reason reaches this eject unless the call before it failed.
                m_ScanManager.getICCommands().ejectPlate();
            
            } catch (Exception e) {
            	Debug.warn(this, e.getMessage());
            } finally {
                _setButtonsEnabled(false, true);
            }

            return null;
        }

        @Override
        protected void done() {
            // Only the Close button should be enabled.
            m_CurrentCardIndex = CARD_INDEX_FINISHED_CARD;
            setCursor(Cursors.DEFAULT_CURSOR);
            m_CancelButton.setText(CLOSE_TEXT);
            // From here on, Next stays disabled until open() or reset() starts the wizard again.
            _setButtonsEnabled(false, true);

            // update the UI to indicate that the process is complete.
            m_HtmlPane.setText(m_Reason == FinishReason.NORMAL ? m_FinishCardTitle : m_CancelCardTitle);
            m_CardInstructions.setText(m_Reason == FinishReason.NORMAL ? m_FinishCardInstructions : m_CancelCardInstructions);
            m_HelpInfoLabel.setText(m_FinishCardHelpInfoLabel);
            m_ObjectiveChooser.setVisible(false);
        }
    }
    
    
    /**
     * Returns 0 to 3 from the CARD_INDEX constants. 3 means finishing has completed.
     */
    public int getCurrentPage(){
    	return this.m_CurrentCardIndex;
    }

    /**
     * This panel attaches no listener to this button, so callers get it here to handle Cancel and
     * Close themselves.
     */
    public JButton getCancelButton(){
    	return m_CancelButton;
    }
    
    /**
     * Can be called from any thread. The two flags travel through RunnableWithArgs and are read
     * back from getArgs() as Boolean, in the order passed.
     */
    private void _setButtonsEnabled(final boolean bNext, final boolean bCancel) {
        Runnable runOnEDT = new RunnableWithArgs(bNext, bCancel) {
            public void run() {
                boolean enableNextButton = ((Boolean) getArgs()[0]).booleanValue();
                boolean enableCancelButton = ((Boolean) getArgs()[1]).booleanValue();

                m_NextButton.setEnabled(enableNextButton);
                m_CancelButton.setEnabled(enableCancelButton);
            }
        };

                    // Off the event thread the change is queued, so it can land after other queued
                    // UI updates. On the event thread it applies immediately.
                    if(!SwingUtilities.isEventDispatchThread()){
                        SwingUtilities.invokeLater(runOnEDT);
                    }
                    else{
                        runOnEDT.run();
                    }
    }

}
