/*
 * Wraps a Wavelength so it can sit in a combo box. Equality and hashing are delegated to the
 * wavelength, so a new wrapper finds an existing entry of the same channel, and toString gives the
 * shown, possibly greyed, label.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.protocoldesign.Wavelength;

/**
 * A channel as an entry of a combo box, shown by its label. A disabled entry is listed in grey.
 * Two entries are equal when their channels are.
 */
public class ChannelComboBoxItemWrapper
{
	private final Wavelength m_Wavelength;
	/**
	 * Changes only the label that toString returns. Equality ignores this flag, so an enabled and
	 * a disabled wrapper of the same channel are equal.
	 */
	private boolean m_Enabled = true;

	public ChannelComboBoxItemWrapper(Wavelength wavelength)
	{
		m_Wavelength = wavelength;
	}

	public Wavelength getWavelength()
	{
		return m_Wavelength;
	}

	public void setEnabled(boolean enabled)
	{
		m_Enabled = enabled;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ChannelComboBoxItemWrapper)) {
			return false;
		}
		Wavelength other = ((ChannelComboBoxItemWrapper) obj).m_Wavelength;
		// Two wrappers around null are equal, which matches hashCode returning 0 for null.
		return (m_Wavelength == null) ? (other == null) : m_Wavelength.equals(other);
	}

	@Override
	public int hashCode()
	{
		return (m_Wavelength == null) ? 0 : m_Wavelength.hashCode();
	}

	@Override
	public String toString()
	{
		String label = (m_Wavelength == null) ? "" : m_Wavelength.getLabel();
		// The HTML string makes Swing renderers draw the label in grey. A null wavelength gives an
		// empty label in both cases.
		return m_Enabled ? label : "<html><font color=gray>" + label + "</font></html>";
	}
}
