/*
 * Name and cards are final fields, each set once. A null cards array becomes an empty one, so
 * callers can loop over m_Cards without a null check, and toString gives the name alone.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * One recorded change of a protocol: its name ("SimpleClassName::attribute") and the editor
 * cards on which it shows.
 */
public class ProtocolChange {

    public final String m_Name;
    public final String[] m_Cards;

    public ProtocolChange(String name, String... cards) {
        m_Name = name;
        m_Cards = (cards != null) ? cards : new String[0];
    }

    @Override
    public String toString() {
        return m_Name;
    }
}
