/*
 * Tests BoxerNumberSpinner through its editor's text field, and ZSpinner through the stage Z and a
 * lens change. _key hands a KEY_PRESSED event straight to the field's key listeners, so no focus
 * or real keyboard is needed. _type sets the text and then presses Enter the same way, so the
 * spinner commits the typed text. The first two tests build spinners on their own. The Z tests go
 * through NonProtocolModel, EventNotifier and the running program's window.
 */
package com.api.applications.boxer.ui.components.userdefined;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.ProgramDriver;
import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.junit.Test;

/**
 * The number spinner the screens are built from: typed values kept within its bounds, text in its
 * number format, the arrow keys' steps, and the Z field taking a Z the stage reports and keeping
 * within the bounds of a new objective lens.
 */
public class NumberSpinnerTest
{
	private static void _key(JFormattedTextField field, int code, int modifiers)
	{
		// the key as the field's listeners get it when it has the focus
		KeyEvent e = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0L, modifiers, code, KeyEvent.CHAR_UNDEFINED);
		// Only keyPressed is called, in listener order. Listeners that react to typed or released
		// keys never see the event.
		for (KeyListener l : field.getKeyListeners())
			l.keyPressed(e);
	}

	private static void _type(JFormattedTextField field, String text)
	{
		field.setText(text);
		// The typed text reaches the spinner only through this Enter, handled by the field's own
		// listeners.
		_key(field, KeyEvent.VK_ENTER, 0);
	}

	@Test
	public void typedValuesKeepToTheBoundsAndTheFormat() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			BoxerNumberSpinner flow = new BoxerNumberSpinner(new BoxerSpinnerNumberModel(130, 1, 200, 10));
			// With limits enforced, typed values outside 1..200 are clamped: 250 becomes 200 and 0
			// becomes 1.
			flow.enforceLimits(true);
			JFormattedTextField field = ((BoxerSpinnerNumberEditor) flow.getEditor()).getTextField();
			_type(field, "250");
			assertEquals(200, flow.getValue());
			_type(field, "0");
			assertEquals(1, flow.getValue());
			// Text that cannot be parsed leaves the previous value, 1.
			_type(field, "not a number");
			assertEquals(1, flow.getValue());
			// hh:mm:ss is read as seconds; an integer spinner drops the fraction
			_type(field, "00:01:30.7");
			// 00:01:30.7 is 90.7 seconds, and the integer spinner keeps 90.
			assertEquals(90, flow.getValue());

			BoxerNumberSpinner exposure = new BoxerNumberSpinner(new BoxerSpinnerNumberModel(0.1, 0.001, 1.0, 0.01));
			exposure.enforceLimits(true);
			// five decimals, as the program's exposure time format
			exposure.setNumberFormatter(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("0.00000"))));
			JFormattedTextField text = ((BoxerSpinnerNumberEditor) exposure.getEditor()).getTextField();
			_type(text, "0.1234567");
			// Five decimals round 0.1234567 to 0.12346. The stored value is rounded as well, not
			// only the text, as the 1e-12 tolerance shows.
			assertEquals(0.12346, ((Number) exposure.getValue()).doubleValue(), 1e-12);
			assertEquals("0.12346", text.getText());
		});
	}

	@Test
	public void arrowKeysStepAndStopAtTheEnds() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Starts at 100, bounded by 0..200, with a step of 10.
			BoxerNumberSpinner spinner = new BoxerNumberSpinner(new BoxerSpinnerNumberModel(100, 0, 200, 10));
			JFormattedTextField field = ((BoxerSpinnerNumberEditor) spinner.getEditor()).getTextField();
			_key(field, KeyEvent.VK_UP, 0);
			// Up adds one step: 100 becomes 110.
			assertEquals(110, spinner.getValue());
			// Ctrl steps ten steps; an integer spinner's small step is its step
			_key(field, KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK);
			// Ctrl with down subtracts ten steps of 10: 110 - 100 leaves 10.
			assertEquals(10, spinner.getValue());
			// Ctrl+Shift with down takes the value from 10 to 0, the lower bound.
			_key(field, KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
			assertEquals(0, spinner.getValue());
			// a step past an end leaves the value
			_key(field, KeyEvent.VK_DOWN, 0);
			assertEquals(0, spinner.getValue());
		});
	}

	@Test
	public void aStageZWithMoreThanFiveDecimalsIsShown() throws Exception
	{
		TemporaryHome.use();
		SwingUtilities.invokeAndWait(() -> {
			ZSpinner z = new ZSpinner();
			// a Z listener after the Z field, as the program's others are
			double[] after = new double[1];
			// after[0] records the Z carried by the event, which is compared with the field's
			// value below.
			EventNotifier.addCrtZEventListener(e -> after[0] = e.getZ());
			// a Z the stage reports as a float read back is taken over without a move
			NonProtocolModel.getInstance().setZPosition_cc(4980.2998046875, false);
			// The field keeps the reported double exactly, while its text shows only 4980.3. The
			// listener also receives the unrounded Z.
			assertEquals(4980.2998046875, ((Number) z.getValue()).doubleValue(), 0.0);
			assertEquals("4980.3", ((BoxerSpinnerNumberEditor) z.getEditor()).getTextField().getText());
			assertEquals(4980.2998046875, after[0], 0.0);
		});
	}

	@Test
	public void aLensChangeBringsTheZWithinThatLensBounds() throws Exception
	{
		final Container window = RunningProgram.window().getContentPane();
		SwingUtilities.invokeAndWait(() -> {
			ZSpinner z = ProgramDriver.find(window, ZSpinner.class, null);
			BoxerSpinnerNumberModel model = (BoxerSpinnerNumberModel) z.getModel();
			// The Z starts at the model's maximum for the current lens.
			z.setValue(model.getMaximum());
			// the 40X lens sits 20 um higher than the 10X one, so its highest Z is 20 um lower
			AcquisitionProtocol protocol = new AcquisitionProtocol(false);
			ObjectiveLensInfo lens = new ObjectiveLensInfo(protocol);
			// Lens id 3 is the 40X lens named in the comment above; the second argument is passed
			// as true.
			lens.setId(3, true);
			protocol.setObjectiveLensInfo(lens);
			// getMaximum is read after the lens change, so both the field and NonProtocolModel's Z
			// must sit at the new lens's highest Z, 20 um below the old one.
			assertEquals(((Number) model.getMaximum()).doubleValue(), ((Number) z.getValue()).doubleValue(), 0.0);
			assertEquals(((Number) model.getMaximum()).doubleValue(), NonProtocolModel.getInstance().getZPosition_cc(), 0.0);
		});
	}
}
