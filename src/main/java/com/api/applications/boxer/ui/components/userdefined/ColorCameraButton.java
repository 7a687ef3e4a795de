/*
 * A fixed-size split button that acquires a color image using all channels, either as a plain
 * MiniScanAction or, when the save checkbox in its popup panel is ticked, as a
 * MiniScanWithSaveAction. The popup panel is also the IRunScanSource handed to the save action, so
 * the annotation, folder style and prepend choice come from its naming panel, while the data
 * folder comes from the preference configuration. A click clears m_Ready, and further clicks are
 * ignored until setEnabled(true) sets it again.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.ui.actions.MiniScanAction;
import com.api.applications.boxer.ui.actions.MiniScanWithSaveAction;
import com.api.applications.boxer.ui.panels.DataNamingFolderPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A button to take a color (allchannel) image. It has a popup menu to provide access to save options.
 * 
 */
public class ColorCameraButton extends SplitButton {
    /**
     * Created after the click listener is registered, which works because the listener only reads
     * it when a click arrives, by which time the constructor has finished.
     */
    private ColorCameraSetupPanel m_Panel;
    /**
     * Click gate: starts true, is cleared by each accepted click, and is set again only by
     * setEnabled(true).
     */
    private boolean               m_Ready = true;

    /**
     * Constructor
     */
    public ColorCameraButton(ImageIcon icon) {
        super(icon);
        
        Dimension dim = new Dimension(50, 28);
        setPreferredSize(dim);
        setMinimumSize(dim);
        setMaximumSize(dim);
        setToolTipText("Acquire a color image using all channels.");
        
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Drops repeated clicks while a scan started from this button has not yet been
                // followed by a setEnabled(true) call.
                if (!m_Ready) {
                    return;
                }
                m_Ready = false;
                // The checkbox state is read at click time, so ticking or unticking it in the
                // popup affects the next click.
                if (!m_Panel.isSaving()) {
                    MiniScanAction.exec();
                } else {
                    // The panel goes to the save action as its scan source.
                    MiniScanWithSaveAction.exec(m_Panel);
                }
            }
        });        
                
        // Create popup menu
        m_Panel = new ColorCameraSetupPanel();
        getMenu().add(m_Panel);        
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only enabling resets the gate; setEnabled(false) leaves m_Ready as it is.
        if (enabled)
            m_Ready = enabled;
        super.setEnabled(enabled);
    }

    /**
     * Panel holding the save options
     * 
     */
    private class ColorCameraSetupPanel extends JPanel implements IRunScanSource {
        private DataNamingFolderPanel m_DataNamingFolderPanel;
        private JCheckBox             m_SaveCheckBox;

        /**
         * Constructor
         */
        public ColorCameraSetupPanel() {
            setLayout(new BorderLayout());
            setBorder(new TitledBorder("Save Options"));
            
            m_SaveCheckBox = new JCheckBox("Save the single point color image scan");
            m_SaveCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The naming controls are usable only while saving is selected.
                    m_DataNamingFolderPanel.setEnabled(m_SaveCheckBox.isSelected());
                }
            });            
            add(m_SaveCheckBox, BorderLayout.NORTH);

            m_DataNamingFolderPanel = new DataNamingFolderPanel(false);
            m_DataNamingFolderPanel.setAnnotation("MiniScan");
            // Starts disabled to match the checkbox, which starts unticked.
            m_DataNamingFolderPanel.setEnabled(false);
            add(m_DataNamingFolderPanel, BorderLayout.CENTER);
        }

        public boolean isSaving() {
            return m_SaveCheckBox.isSelected();
        }

        @Override
        public String getOrigination() {
            return "MINSCAN";
        }

        @Override
        public IRunScanSource.ScanSource getScanSource() {
            return IRunScanSource.ScanSource.MINIWITHSAVE;
        }

        @Override
        public String getAnnotation() {
            return m_DataNamingFolderPanel.getAnnotation();
        }

        @Override
        public String getFolderStyle() {
            return m_DataNamingFolderPanel.getFolderStyle();
        }

        @Override
        public String getDataFolder() {
            // Read from the preference configuration on every call rather than from the naming
            // panel, so a change to that preference applies to the next save.
            return BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().getUserImageStackDestinationDir();
        }

        @Override
        public String getBaseFolder() {
            return null;
        }

        @Override
        public String getReviewScanFolder() {
            return "";
        }

        @Override
        public String getFixedUpReviewScanFolder() {
            return null;
        }

        @Override
        public boolean isPrependAnnotation() {
            // The prepend flag is taken from the naming panel's plate-ID prepend option.
            return m_DataNamingFolderPanel.isPrependPlateID();
        }

        @Override
        public boolean shouldDisplayReviewMode() {
            return false;
        }
    }

}
