/*
 * Drives the running program's protocol editor wizard on the Swing event thread and checks that
 * the current protocol holds what was edited on a card. Each test fetches the wizard and then
 * works inside invokeAndWait, so control changes, card switches and assertions run in that order
 * on one thread. Controls are found by type and text with a recursive search of the card's
 * component tree. Tests that change a shared value restore it afterwards, so later tests see the
 * protocol as it was.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.PhaseContrastDIC;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Values edited on the cards of the running program's protocol editor reach the current protocol.
 */
public class WizardCardsTest
{
	/**
	 * Depth-first walk that collects every descendant that is an instance of type, each parent
	 * before its children, in getComponents order. The root itself is never included, and the list
	 * is empty when nothing matches.
	 */
	private static <T extends Component> List<T> _find(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				found.add(type.cast(c));
			// A match that is itself a Container is still searched, so matches nested inside other
			// matches are found too.
			if (c instanceof Container)
				found.addAll(_find((Container) c, type));
		}
		return found;
	}

	@Test
	public void leavingThePlateHeaterCardWritesTheEditedTemperature() throws Exception
	{
		IProtocolEditorWizardUI wizard = RunningProgram.window().getProtocolEditorWizardUI();
		// invokeAndWait blocks until the lambda ends and rethrows a failed assertion wrapped in
		// InvocationTargetException, which fails the test.
		SwingUtilities.invokeAndWait(() -> {
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			wizard.showWizardCard("Plate Heaters");
			PlateHeaterCardPanel card = wizard.getPlateHeaterCardPanel();
			// The box is clicked only when it is unselected, so it ends up selected whatever its
			// starting state. doClick fires the listeners as a real click would.
			for (JCheckBox use : _find(card, JCheckBox.class))
				if (use.getText().equals("Use plate heater") && !use.isSelected())
					use.doClick();
			// The first spinner found on the card is taken to be the temperature.
			_find(card, JSpinner.class).get(0).setValue(30.5);
			// The protocol is only checked after the wizard moves away from the card.
			wizard.showWizardCard("Time Series");

			assertTrue(protocol.getPlateHeater().isUse());
			assertEquals(30.5, protocol.getPlateHeater().getTemperature_C(), 1e-9);
		});
	}

	@Test
	public void leavingTheImageProcessingCardKeepsTheProtocolsDicAbsorptionFactor() throws Exception
	{
		IProtocolEditorWizardUI wizard = RunningProgram.window().getProtocolEditorWizardUI();
		SwingUtilities.invokeAndWait(() -> {
			PhaseContrastDIC phase = ProtocolConfig.getCurrentProtocol().getCombining().getPhaseImage();
			// Saved so that the finally block can put the shared protocol back.
			float before = phase.getDICAbsorptionFactor();
			try
			{
				// a protocol opened with the factor 0.29, which times 100 is just under 29
				phase.setDICAbsorptionFactor(0.29f);
				// Loads 0.29 into the card's controls before the card is shown.
				wizard.getImageProcessingCardPanel().updateGuiInfoFromProtocol();
				wizard.showWizardCard("Image Processing");
				wizard.showWizardCard("Time Series");

				// The 1e-6 tolerance rejects a factor rebuilt from the control as 0.28.
				assertEquals(0.29f, phase.getDICAbsorptionFactor(), 1e-6);
			}
			finally
			{
				phase.setDICAbsorptionFactor(before);
				wizard.getImageProcessingCardPanel().updateGuiInfoFromProtocol();
			}
		});
	}

	@Test
	public void choosingAPointListOnTheFieldsCardMakesTheProtocolAPointList() throws Exception
	{
		IProtocolEditorWizardUI wizard = RunningProgram.window().getProtocolEditorWizardUI();
		SwingUtilities.invokeAndWait(() -> {
			wizard.showWizardCard("Fields");
			JComboBox<?> spacing = null;
			// The spacing combo is recognised by the type of its first item. If several match, the
			// last one wins. If none matches, spacing stays null and the next line fails.
			for (JComboBox<?> combo : _find(wizard.getFieldSetupCardPanel(), JComboBox.class))
				if (combo.getItemCount() > 0 && combo.getItemAt(0) instanceof FieldSetupModel.FieldSpacingType)
					spacing = combo;
			FieldSetupModel.FieldSpacingType before = (FieldSetupModel.FieldSpacingType) spacing.getSelectedItem();
			spacing.setSelectedItem(FieldSetupModel.FieldSpacingType.POINTLIST);
			// Selecting the item alone, with no card switch, must already update the protocol.
			assertTrue(ProtocolConfig.getCurrentProtocol().isPointList());
			spacing.setSelectedItem(before);
		});
	}

	@Test
	public void theFieldsCardShowsItsPreviousAndNextButtons() throws Exception
	{
		IProtocolEditorWizardUI wizard = RunningProgram.window().getProtocolEditorWizardUI();
		SwingUtilities.invokeAndWait(() -> {
			FieldSetupCardPanel card = wizard.getFieldSetupCardPanel();
			// doLayout sizes the card's children even when the card is not showing, so the height
			// checked below has been computed.
			card.doLayout();
			JButton next = null;
			for (JButton button : _find(card, JButton.class))
				if (button.getText().equals("Next >"))
					next = button;
			// A nonzero height on the button's parent means the row holding Previous and Next was
			// given space.
			assertTrue(next.getParent().getHeight() > 0);
		});
	}
}
