/*
 * A tool bar toggle button whose label turns bold while it is selected and plain otherwise. The
 * constructor sets the font once for the current state, then adds an item listener that sets it
 * again on every selection change.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.ui.components.userdefined.ToggleActionButton;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * A display mode button of the main tool bar (Setup, Scanning, Review, Results). The mode buttons
 * are grouped so one is selected; the selected one shows its label in bold.
 */
public class BoxerToolBarModeToggleActionButton extends ToggleActionButton {

    public BoxerToolBarModeToggleActionButton(final String text) {
        super(text);
        setFocusable(false);
        setMargin(new Insets(2, 6, 2, 6));
        // Runs before the listener is added, so the label already matches the selection state it
        // was created with.
        _updateFont();
        addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                _updateFont();
            }
        });
    }

    private void _updateFont() {
        // deriveFont keeps the family and size and changes only the style.
        setFont(getFont().deriveFont(isSelected() ? Font.BOLD : Font.PLAIN));
    }
}
