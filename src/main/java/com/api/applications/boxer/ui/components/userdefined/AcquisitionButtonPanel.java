/*
 * Shows four radio buttons for choosing a scan pattern, horizontal or vertical and raster or
 * serpentine, beside a picture of the chosen pattern. The constructor flag picks the title,
 * tooltip and picture set for fields or for wells. The buttons share one ButtonGroup, so one stays
 * selected after construction. Every click, every setPattern call and every later look-and-feel
 * refresh goes through _acquisitionOptionChanged. That method swaps the picture and fires
 * ACQUISITION_PATTERN_PROPERTY with the matching AcquisitionModeDirection, which is how owners
 * learn of changes; getPattern reads the selection back without firing.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.test.IncellTestUtils;
import com.api.framework.util.SimpleImageIcon;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class AcquisitionButtonPanel extends JPanel
{
    /**
     * Property name fired by _acquisitionOptionChanged; the event's new value is the selected
     * AcquisitionModeDirection and its old value is always null.
     */
    public static final String ACQUISITION_PATTERN_PROPERTY = "acquisition.pattern";
    /**
     * Keeps the four pattern buttons mutually exclusive, so the selection checks below find at
     * most one selected button.
     */
    private final ButtonGroup m_AcquisitionPatternGroup;
    private final JRadioButton m_HorizontalRadioButton;
    private final JRadioButton m_HorizontalSerpentineRadioButton;
    private final JRadioButton m_VerticalRadioButton;
    private final JRadioButton m_VerticalSerpentineRadioButton;
    /**
     * Shows the picture of the selected pattern; it also serves in updateUI as the sign that
     * construction has created the buttons.
     */
    private final JLabel m_AcquisitionPatternIconLabel;
    /**
     * The four pattern pictures are loaded once in the constructor, from either the field set or
     * the well set, and reused on every change.
     */
    private final ImageIcon m_HorizontalIcon;
    private final ImageIcon m_HorizontalSerpentineIcon;
    private final ImageIcon m_VerticalIcon;
    private final ImageIcon m_VerticalSerpentineIcon;

    /**
     * fieldMode true builds the field version, with the field title, tooltip and picture set;
     * false builds the well version.
     */
    public AcquisitionButtonPanel(boolean fieldMode)
    {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        // The outer panel centres mainPanel, which holds the button column on its left and the
        // picture in its centre.
        setLayout(new FlowLayout(FlowLayout.CENTER));

        if (fieldMode)
        {
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder("Field Acquisition Pattern"),
                    BorderFactory.createEmptyBorder(2, 2, 2, 2)
            ));
            setToolTipText("Choose the acquisition sequence used to scan fields.");
        }
        else
        {
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder("Well Acquisition Pattern"),
                    BorderFactory.createEmptyBorder(2, 2, 2, 2)
            ));
            setToolTipText("Choose the acquisition sequence used to scan wells.");
        }
        add(mainPanel);

        // pattern selection
        m_AcquisitionPatternGroup = new ButtonGroup();
        m_HorizontalRadioButton = new JRadioButton("Horizontal");
        m_HorizontalRadioButton.setToolTipText("Horizontal raster scanning involves unidirectional motion. Useful when XY positioning accuracy is more important than speed.");
        // Each button's listener only calls _acquisitionOptionChanged; ActionEvents come from user
        // clicks, not from setSelected, so code that selects a button must make that call itself,
        // as setPattern does.
        m_HorizontalRadioButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                _acquisitionOptionChanged();
            }
        });
        m_HorizontalSerpentineRadioButton = new JRadioButton("Horizontal Serpentine");
        m_HorizontalSerpentineRadioButton.setToolTipText("Serpentine scanning uses the least amount of motion. Useful when speed is more important than XY positioning accuracy.");
        m_HorizontalSerpentineRadioButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                _acquisitionOptionChanged();
            }
        });
        // Default selection; it is made before the buttons join the group, and the group takes it
        // as its current selection when this button is added.
        m_HorizontalSerpentineRadioButton.setSelected(true);
        m_VerticalRadioButton = new JRadioButton("Vertical");
        m_VerticalRadioButton.setToolTipText("Vertical raster scanning involves unidirectional motion. Useful when XY positioning accuracy is more important than speed.");
        m_VerticalRadioButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                _acquisitionOptionChanged();
            }
        });
        m_VerticalSerpentineRadioButton = new JRadioButton("Vertical Serpentine");
        m_VerticalSerpentineRadioButton.setToolTipText("Serpentine scanning uses the least amount of motion. Useful when speed is more important than XY positioning accuracy.");
        m_VerticalSerpentineRadioButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                _acquisitionOptionChanged();
            }
        });
        m_AcquisitionPatternGroup.add(m_HorizontalRadioButton);
        m_AcquisitionPatternGroup.add(m_HorizontalSerpentineRadioButton);
        m_AcquisitionPatternGroup.add(m_VerticalRadioButton);
        m_AcquisitionPatternGroup.add(m_VerticalSerpentineRadioButton);
        m_AcquisitionPatternIconLabel = new JLabel();
        if (fieldMode)
        {
            m_HorizontalIcon = SimpleImageIcon.loadImageIcon("/images/horizontal_fields_raster86.png");
            m_VerticalIcon = SimpleImageIcon.loadImageIcon("/images/vertical_fields_raster86.png");
            m_HorizontalSerpentineIcon = SimpleImageIcon.loadImageIcon("/images/horizontal_fields_serpentine86.png");
            m_VerticalSerpentineIcon = SimpleImageIcon.loadImageIcon("/images/vertical_fields_serpentine86.png");

        }
        else
        {
            m_HorizontalIcon = SimpleImageIcon.loadImageIcon("/images/horizontal_wells_raster128.png");
            m_VerticalIcon = SimpleImageIcon.loadImageIcon("/images/vertical_wells_raster128.png");
            m_HorizontalSerpentineIcon = SimpleImageIcon.loadImageIcon("/images/horizontal_wells_serpentine128.png");
            m_VerticalSerpentineIcon = SimpleImageIcon.loadImageIcon("/images/vertical_wells_serpentine128.png");
        }
        // The starting picture matches the default button but is set unfiltered; the first run of
        // _acquisitionOptionChanged replaces it with the filtered version.
        m_AcquisitionPatternIconLabel.setIcon(m_HorizontalSerpentineIcon);

        JPanel selectionPanel = new JPanel();
        selectionPanel.setLayout(new GridBagLayout());

        int y = 0;
        // The buttons are stacked in one column, one row each by way of y, aligned left with a
        // one-pixel inset.
        selectionPanel.add(m_HorizontalRadioButton, new GridBagConstraints(0, y, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        y++;
        selectionPanel.add(m_HorizontalSerpentineRadioButton, new GridBagConstraints(0, y, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        y++;
        selectionPanel.add(m_VerticalRadioButton, new GridBagConstraints(0, y, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        y++;
        selectionPanel.add(m_VerticalSerpentineRadioButton, new GridBagConstraints(0, y, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

        JPanel acquisitionIconPanel = new JPanel();
        acquisitionIconPanel.setLayout(new BorderLayout());
        acquisitionIconPanel.add(m_AcquisitionPatternIconLabel, BorderLayout.CENTER);

        mainPanel.add(selectionPanel, BorderLayout.WEST);
        mainPanel.add(acquisitionIconPanel, BorderLayout.CENTER);

        IncellTestUtils.setTestable(this);
    }

    /**
     * JPanel's own constructor calls updateUI before this class's fields are assigned, so the null
     * check skips the refresh then; on later look-and-feel changes it reapplies the filtered
     * picture and fires the property again, before the superclass refresh.
     */
    public void updateUI()
    {
        if (m_AcquisitionPatternIconLabel != null)
        {
            _acquisitionOptionChanged();
        }
        super.updateUI();
    }

    /**
     * Checks the buttons in a fixed order and stops at the first selected one; if none is
     * selected, the picture is left as it is and null is fired as the direction.
     */
    private void _acquisitionOptionChanged()
    {
        ProtocolConfigConstants.AcquisitionModeDirection direction = null;
        if (m_HorizontalRadioButton.isSelected())
        {
            // The picture is passed through IUIResources.filterIcon with the "IUIInvertFilter"
            // name on every call rather than stored filtered.
            m_AcquisitionPatternIconLabel.setIcon(IUIResources.filterIcon(m_HorizontalIcon, "IUIInvertFilter"));
            direction = ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_RASTER;
        }
        else if (m_HorizontalSerpentineRadioButton.isSelected())
        {
            m_AcquisitionPatternIconLabel.setIcon(IUIResources.filterIcon(m_HorizontalSerpentineIcon, "IUIInvertFilter"));
            direction = ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_SNAKE;
        }
        else if (m_VerticalRadioButton.isSelected())
        {
            m_AcquisitionPatternIconLabel.setIcon(IUIResources.filterIcon(m_VerticalIcon, "IUIInvertFilter"));
            direction = ProtocolConfigConstants.AcquisitionModeDirection.VERTICAL_RASTER;
        }
        else if (m_VerticalSerpentineRadioButton.isSelected())
        {
            m_AcquisitionPatternIconLabel.setIcon(IUIResources.filterIcon(m_VerticalSerpentineIcon, "IUIInvertFilter"));
            direction = ProtocolConfigConstants.AcquisitionModeDirection.VERTICAL_SNAKE;
        }

        // With null as the old value, a selected direction is never dropped as a repeat, so
        // listeners hear every call even when the pattern did not change, for example when
        // setPattern re-selects the current button.
        firePropertyChange(ACQUISITION_PATTERN_PROPERTY, null, direction);
    }

    /**
     * Reads the selection without firing; with no button selected it falls back to
     * HORIZONTAL_RASTER, whereas the event carries null in that case.
     */
    public ProtocolConfigConstants.AcquisitionModeDirection getPattern()
    {
        ProtocolConfigConstants.AcquisitionModeDirection direction = ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_RASTER;
        if (m_HorizontalRadioButton.isSelected())
        {
            direction = ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_RASTER;
        }
        else if (m_HorizontalSerpentineRadioButton.isSelected())
        {
            direction = ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_SNAKE;
        }
        else if (m_VerticalRadioButton.isSelected())
        {
            direction = ProtocolConfigConstants.AcquisitionModeDirection.VERTICAL_RASTER;
        }
        else if (m_VerticalSerpentineRadioButton.isSelected())
        {
            direction = ProtocolConfigConstants.AcquisitionModeDirection.VERTICAL_SNAKE;
        }
        return direction;

    }

    /**
     * Selecting a button in the group clears the others; a direction matching none of the four
     * branches, such as null, leaves the selection as it is, yet the picture refresh and property
     * event still follow.
     */
    public void setPattern(ProtocolConfigConstants.AcquisitionModeDirection direction)
    {
        if (direction == ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_RASTER)
        {
            m_HorizontalRadioButton.setSelected(true);
        }
        else if (direction == ProtocolConfigConstants.AcquisitionModeDirection.VERTICAL_RASTER)
        {
            m_VerticalRadioButton.setSelected(true);
        }
        else if (direction == ProtocolConfigConstants.AcquisitionModeDirection.HORIZONTAL_SNAKE)
        {
            m_HorizontalSerpentineRadioButton.setSelected(true);
        }
        else if (direction == ProtocolConfigConstants.AcquisitionModeDirection.VERTICAL_SNAKE)
        {
            m_VerticalSerpentineRadioButton.setSelected(true);
        }
        // setSelected raises no ActionEvent, so this explicit call is what updates the picture and
        // notifies listeners.
        _acquisitionOptionChanged();
    }

    /**
     * Only the four buttons are disabled; the picture and current selection stay as they are, and
     * setPattern still changes the selection while locked.
     */
    public void lockUI()
    {
        m_HorizontalRadioButton.setEnabled(false);
        m_HorizontalSerpentineRadioButton.setEnabled(false);
        m_VerticalRadioButton.setEnabled(false);
        m_VerticalSerpentineRadioButton.setEnabled(false);
    }

    /**
     * Re-enables the same four buttons that lockUI disabled.
     */
    public void unlockUI()
    {
        m_HorizontalRadioButton.setEnabled(true);
        m_HorizontalSerpentineRadioButton.setEnabled(true);
        m_VerticalRadioButton.setEnabled(true);
        m_VerticalSerpentineRadioButton.setEnabled(true);
    }
}
