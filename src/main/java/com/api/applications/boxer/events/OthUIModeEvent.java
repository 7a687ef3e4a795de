/*
 * Reports a change of user interface mode, with a Boolean placeholder source and no protocol.
 */
package com.api.applications.boxer.events;

public class OthUIModeEvent extends PclBaseEvent {
    private OthUIModeListener.UIMode m_UIMode;
    public OthUIModeEvent(final OthUIModeListener.UIMode uiMode) {
        super(new Boolean(true), null);
        m_UIMode = uiMode;
    }
    public OthUIModeListener.UIMode getUIMode() {
        return m_UIMode;
    }
}
