/*
 * Callback that is handed a Swing KeyStroke and returns a boolean result.
 */
package com.api.applications.boxer.events;

import javax.swing.KeyStroke;

public interface KeyStrokeListener
{
    public boolean handleKeyStroke(KeyStroke keyStroke);
}
