/*
 * Cleans a user annotation in the constructor in a fixed order: collapse runs of spaces, cut the
 * text to m_MaxLength characters, replace special characters with m_ReplacementText, then turn
 * spaces into underscores under the ALPHANUM or FULL file-naming convention. Each step that fires
 * sets its own flag, and the first three post a status message through EventNotifier. Callers then
 * read the flags, hasIssues and getModifiedAnnotation, and the original text stays available as
 * given.
 */
package com.api.applications.boxer.utils;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;

import javax.swing.JOptionPane;

public class AnnotationValidation {
	private boolean m_StatusOK = true;
	private String m_OriginalAnnotation = null;
	private String m_ModifiedAnnotation = null;
	private String m_ReplacementText = "X";
	private int m_MaxLength = 30;
	private boolean m_TooLong = false;
	private boolean m_ContainsDoubleSpacing = false;
	private boolean m_ContainsSpecialChars = false;
	private boolean m_ReplacedSpaces = false;

	/**
	 * text must be non-null, because contains is called on it at once. showDialog only controls
	 * the modal dialog for special characters, not the status messages.
	 */
	public AnnotationValidation(String text, boolean showDialog) {
		this.m_StatusOK = true;
		m_OriginalAnnotation = text;
		// The "  " to " " replacement repeats until no pair is left. For example, "a    b" becomes
		// "a  b" and then "a b".
		m_ModifiedAnnotation = m_OriginalAnnotation;

		//Remove double+ spaces
		while (m_ModifiedAnnotation.contains("  ")) {				
			this.m_StatusOK = false;
			m_ContainsDoubleSpacing = true;
			m_ModifiedAnnotation = m_ModifiedAnnotation.replace("  ", " ");
		}

		if (this.m_ContainsDoubleSpacing)
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Extra spaces removed", "Annotations may not contain consecutive spaces.");

		//Truncate if too long
		if (m_ModifiedAnnotation.length() > m_MaxLength) {
			// Truncation runs after collapsing, so the length is measured on the collapsed text. A
			// 35-character result keeps its first 30 characters.
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Annotation too long", 
				"Max length is " + m_MaxLength + " characters.");
			m_ModifiedAnnotation = m_ModifiedAnnotation.substring(0, m_MaxLength);
			m_TooLong = true;
		}

		//Remove special chars
		if (BoxerUtil.getSharedInstance().containsSpecialCharacters(m_ModifiedAnnotation)) {
			// Special characters are checked after truncation, so only the kept part is checked
			// and quoted in the message.
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Invalid annotation", 
					"Avoid special characters. \"" + m_ModifiedAnnotation + "\"");
			
			m_ContainsSpecialChars = true;
			m_ModifiedAnnotation = BoxerUtil.getSharedInstance().replaceSpecialCharacters(m_ModifiedAnnotation, 
					m_ReplacementText);
			
			if (showDialog) JOptionPane.showMessageDialog(null, 
				"<HTML>Special characters replaced with \"" + m_ReplacementText + "\".", "Invalid annotation.", 
					JOptionPane.INFORMATION_MESSAGE);
		}

		//Replace spaces if needed
		PreferenceConfigInfo.FileNamingConvention fnc = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().
				getUserFileNamingConvention();
		
		// m_ReplacedSpaces is set whenever the convention matches, whether or not the text had
		// spaces. Under these two conventions hasIssues therefore returns true.
		if (fnc == PreferenceConfigInfo.FileNamingConvention.ALPHANUM || fnc == PreferenceConfigInfo.FileNamingConvention.FULL) {
			m_ModifiedAnnotation = m_ModifiedAnnotation.replaceAll(" ", "_");
			m_ReplacedSpaces = true;
		}
	}

	public boolean hasIssues() {
		return (this.m_TooLong || this.m_ContainsDoubleSpacing || m_ContainsSpecialChars || m_ReplacedSpaces);
	}

	public boolean isTooLong() {
		return this.m_TooLong;
	}

	public boolean containsDoubleSpacing() {
		return this.m_ContainsDoubleSpacing;
	}

	public boolean containsSpecialChars() {
		return this.m_ContainsSpecialChars;
	}
	
	public boolean replacedSpaces() {
		return this.m_ReplacedSpaces;
	}
	
	public String getModifiedAnnotation() {
		return this.m_ModifiedAnnotation;
	}

	public String getOriginalAnnotation() {
		return this.m_OriginalAnnotation;
	}
	
	public int getMaxLength() {
		return m_MaxLength;
	}
}
