/*
 * Carries a progress state (working, complete or vetoed) plus an optional payload of type V to
 * listeners.
 */
package com.api.applications.boxer.events;

/**
 * generic version of LwdWorking that doesn't deal with defined wavelengths
 */
public class LclWorkingEvent<V> {
    public enum State {
        WORKING, COMPLETE, VETOED
    }
    private State m_State;
    /**
     * Stays null when the one-argument constructor is used.
     */
    private V m_Arg = null;
    public LclWorkingEvent(final State state) {
        m_State = state;
    }
    public LclWorkingEvent(final State state, final V data) {
        m_State = state;
        m_Arg = data;
    }
    public State getState() {
        return m_State;
    }
    public V getArg() {
        return m_Arg;
    }
}
