/*
 * Extends the standard spinner number editor. Typed text is pushed into a BoxerNumberSpinner model
 * on Tab, Enter or focus loss, and model changes are written back to the text field in the model's
 * number format. The arrow keys step the model by normal, major or small steps depending on Ctrl
 * and Shift. commitValue is the shared path: it accepts plain numbers or hh:mm:ss text, can clamp
 * to the model's range, formats the text and commits it.
 */
package com.api.applications.boxer.utils;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.panels.utils.HMSFormatter;
import com.api.framework.util.Debug;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 
 *	This class provides Keyboard navigation for the BoxerNumberSpinner and handles forcibly 
 *	committing to the spinner anything that is typed into the text field
 *
 */
public class BoxerSpinnerNumberEditor extends JSpinner.NumberEditor {

	/**
	 * Holds this so the anonymous listeners in _init can reach the editor's own text field.
	 */
	private final BoxerSpinnerNumberEditor m_Instance;
	private final BoxerNumberSpinner m_Spinner;
	/**
	 * Off by default, in which case typed values outside the model's minimum and maximum go to
	 * commitEdit unclamped.
	 */
	private boolean m_EnforceLimits = false;
	private ChangeListener m_ChangeListener;
	
	
	public BoxerSpinnerNumberEditor(BoxerNumberSpinner spinner) {
		super(spinner);
		m_Instance = this;
		m_Spinner = spinner;
		_init();
	}
	
	public void enforceLimits(boolean enforce) {
		m_EnforceLimits = enforce;
	}
	
	public boolean isEnforcingLimits() {
		return m_EnforceLimits;
	}
	
	public void setNumberFormatter(JFormattedTextField.AbstractFormatterFactory a) {
		getTextField().setFormatterFactory(a);
	}
	
	public void release() {
		// Removes both the listener added in _init and the editor itself, which the base editor
		// class registers as a change listener on the spinner.
		m_Spinner.removeChangeListener(m_ChangeListener);
		m_Spinner.removeChangeListener(this);
	}
	
	private void _init() {
		
		// setKeyListener first removes every key listener already on the text field, so this
		// listener is the only one left.
		setKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				try {
					switch (e.getKeyCode())
					{
					case KeyEvent.VK_TAB:
					case KeyEvent.VK_ENTER:
								commitValue(m_Instance.getTextField().getText());

								//so we dont pass this event along to the spinners default keyadapter
								e.consume();
						break;
					case KeyEvent.VK_UP:
						// Ctrl+Shift gives the small step, Ctrl alone the major step, and no
						// modifier the normal step. An IllegalArgumentException from setValue here
						// is caught by the outer catch, so the key has no effect and is not
						// consumed.
						if (e.isControlDown() && e.isShiftDown())
							m_Spinner.getModel().setValue(((BoxerSpinnerNumberModel)m_Spinner.getModel()).getNextSmallValue());
						else if (e.isControlDown())
							m_Spinner.getModel().setValue(((BoxerSpinnerNumberModel)m_Spinner.getModel()).getNextMajorValue());
						else
							m_Spinner.getModel().setValue(((BoxerSpinnerNumberModel)m_Spinner.getModel()).getNextValue());
						//so we dont pass this event along to the spinners default keyadapter
						e.consume();
						break;
					case KeyEvent.VK_DOWN:
						try {	
							if (e.isControlDown() && e.isShiftDown())
								m_Spinner.getModel().setValue(((BoxerSpinnerNumberModel)m_Spinner.getModel()).getPreviousSmallValue());
							else if (e.isControlDown())
								m_Spinner.getModel().setValue(((BoxerSpinnerNumberModel)m_Spinner.getModel()).getPreviousMajorValue());
							else
								m_Spinner.getModel().setValue(((BoxerSpinnerNumberModel)m_Spinner.getModel()).getPreviousValue());
						} catch (IllegalArgumentException  ex) {
							//if we reach the end of the range just cancel the event
						}
						//so we dont pass this event along to the spinners default keyadapter
						e.consume();
						break;
					default:
						break;
					}
				} catch (IllegalArgumentException ex) {
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {}
		});
		
		getTextField().addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {	
			}

			@Override
			public void focusLost(FocusEvent e) {
				// Leaving the field commits whatever was typed, so a value is not left only in the
				// text.
				commitValue(m_Instance.getTextField().getText().trim());
			}
			
		});
		
		m_Spinner.addChangeListener(m_ChangeListener = new ChangeListener() {
			// Guards against re-entry: if setting the text field's value raises another
			// stateChanged on this listener, that nested call is ignored. The finally restores the
			// flag even if formatting throws.
			private boolean m_IsListening = true;
			
			@Override
			public void stateChanged(ChangeEvent arg0) {
				if (m_IsListening) {
					m_IsListening = false;
					try {

						Double val = ((Number)m_Spinner.getModel().getValue()).doubleValue();
						
						// Format 0 shows the value cut to an integer, so 3.7 shows 3. Format 1
						// passes it through BoxerUtil.round with 5. Any other format leaves the
						// text as it is.
						switch (((BoxerSpinnerNumberModel)m_Spinner.getModel()).getNumberFormat())
						{
						case 0:
							getTextField().setValue(new Integer(val.intValue()));
							break;
						case 1:
							getTextField().setValue(BoxerUtil.round(val, 5));
							break;
						default:
							break;
						}
					} finally {
						
						m_IsListening = true;
						
					}
				}
			}
			
		});
	}
	
	public void commitValue(String text) {
		String newText = text.trim();
				
		// Text with a colon is read by HMSFormatter and replaced with its number string. If that
		// parse fails, a status message is posted and the original text goes on to the number
		// parse below.
		if (newText.contains(":")) {
			try {
				newText = String.valueOf(new HMSFormatter().parseObject(newText));
			} 
			
			catch (ParseException e) {
				EventNotifier.notifyOthMainFrameRequestListeners(
						OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Invalid input format", "Enter a number using the format 'hh:mm:ss.ss'");
			}
		}
		
		// The previous model value is kept as the fallback for unparsable text.
		Double lastVal = ((Number)m_Spinner.getModel().getValue()).doubleValue();
		
		//extract the model's min and max value 
		Double min = ((Number)((BoxerSpinnerNumberModel)m_Spinner.getModel()).getMinimum()).doubleValue();
		Double max = ((Number)((BoxerSpinnerNumberModel)m_Spinner.getModel()).getMaximum()).doubleValue();
		
		Double newVal = null;
		
		//when enforcing limits, clamp the value to the max or min

		try {
			// NumberFormat uses the default locale and parses only the leading number. So "12abc"
			// gives 12, while "abc" throws and falls back to lastVal.
			newVal = NumberFormat.getNumberInstance().parse(newText).doubleValue();
			if (m_EnforceLimits)
			{
				// With min 0 and max 10, typing 15 commits 10 and typing -2 commits 0.
				if( newVal < min) newVal = min;
				else if (newVal > max) newVal = max;
			}
		} catch (ParseException ex) {
			// unparsable input keeps the previous value
			newVal = lastVal.doubleValue();
		}
		
		
		try {
			//format it the right way for being shown in the text box
			switch (((BoxerSpinnerNumberModel)m_Spinner.getModel()).getNumberFormat())
			{
			case 0:
				getTextField().setValue(new Integer(newVal.intValue()));
				break;
			case 1:
				getTextField().setValue(BoxerUtil.round(newVal, 5));
				break;
			default:
				break;
			}

			// commitEdit makes the formatted text the field's committed value, which the base
			// editor then hands to the spinner model.
			commitEdit();
		} catch (ParseException ex) {
			Debug.warn(this, "Parse exception in number spinner: " + ex.getMessage());
		}
	}
	
	public void setKeyListener(KeyListener kl) {
		// Every existing key listener is removed before kl is added, so a second call replaces the
		// first listener rather than adding another.
		JFormattedTextField tf = getTextField();
		KeyListener[] kl2 = tf.getKeyListeners();
		for (KeyListener ll : kl2) tf.removeKeyListener(ll);
		tf.addKeyListener(kl);
	}
	
	public void setTextFieldEditable(boolean editable) {
		getTextField().setEditable(editable);
	}
}
