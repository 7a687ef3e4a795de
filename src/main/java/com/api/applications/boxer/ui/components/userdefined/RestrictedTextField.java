/*
 * Text field that removes every character outside the configured allowed charset from typed or
 * pasted text, using a DocumentFilter. setText detaches the filter for the duration of the call,
 * so text set from code is stored unfiltered.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerConfigEngine;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class RestrictedTextField extends JTextField {

	private RestrictedDocumentFilter	m_Filter;
	
	public RestrictedTextField() {
		super();
		// The charset is placed inside a regex character class, so it must be valid class content,
		// such as "a-z0-9".
		String charset = BoxerConfigEngine.getSharedInstance().getAppConfig().getAllowedCharset();
		m_Filter = new RestrictedDocumentFilter(charset);
		
		((AbstractDocument)this.getDocument()).setDocumentFilter(m_Filter);
	}
	
	public void setText(String text) {
		((AbstractDocument)this.getDocument()).setDocumentFilter(null);
		// The filter is removed before this call and put back after it; text set from code is
		// therefore never stripped.
		super.setText(text);
		((AbstractDocument)this.getDocument()).setDocumentFilter(m_Filter);
	}
	
	class RestrictedDocumentFilter extends DocumentFilter {
		private String m_Filter;
		
		public RestrictedDocumentFilter(String allowedCharset) {
			// For example, "a-z" becomes "[^a-z]", and inserting "Ab1c" then keeps only "bc".
			m_Filter = "[^" + allowedCharset + "]";
		}
		
		public void replace(FilterBypass fb, int offset, int length, String str, AttributeSet attrs)
	      throws BadLocationException {
	 
			super.replace(fb, offset, length, str.replaceAll(m_Filter, ""), attrs);
		}

		public void insertString(FilterBypass fb, int offset, String str, AttributeSet attr)
		      throws BadLocationException {
	 
		      super.insertString(fb, offset, str.replaceAll(m_Filter,""), attr);
		}
	}
}
