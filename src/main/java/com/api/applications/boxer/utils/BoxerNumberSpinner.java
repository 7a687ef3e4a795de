/*
 * A JSpinner that installs BoxerSpinnerNumberEditor whenever its model is a
 * BoxerSpinnerNumberModel, and forwards the limit setting and the number formatter to that editor.
 * The limit flag is stored on the spinner as well as on the editor, so an editor created again
 * when the model changes starts with the same setting. The bound and step accessors read the model
 * directly and need a SpinnerNumberModel.
 */
package com.api.applications.boxer.utils;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

/**
 * A number spinner edited by a BoxerSpinnerNumberEditor: typed values are committed when the
 * field is left or Enter or Tab is pressed, optionally clamped to the model's bounds, and the
 * arrow keys step by the model's small and major steps with Ctrl+Shift and Ctrl.
 */
public class BoxerNumberSpinner extends JSpinner
{
	private static final long serialVersionUID = 1L;

	/**
	 * createEditor first runs from JSpinner's constructor, before this field is initialised, so
	 * the first editor always starts with limits off.
	 */
	private boolean m_EnforceLimits = false;

	/**
	 * An integer spinner from 0 over the whole int range; subclasses set their model.
	 */
	public BoxerNumberSpinner()
	{
		// An int model holds Integer values, so this spinner's number format is
		// NUMBER_FORMAT_INTEGER.
		this(new BoxerSpinnerNumberModel(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
	}

	public BoxerNumberSpinner(BoxerSpinnerNumberModel model)
	{
		super(model);
	}

	/**
	 * A BoxerSpinnerNumberModel gets a BoxerSpinnerNumberEditor that keeps the limit setting;
	 * other models get JSpinner's editor.
	 */
	@Override
	protected JComponent createEditor(SpinnerModel model)
	{
		if (model instanceof BoxerSpinnerNumberModel)
		{
			BoxerSpinnerNumberEditor editor = new BoxerSpinnerNumberEditor(this);
			editor.enforceLimits(m_EnforceLimits);
			return editor;
		}
		return super.createEditor(model);
	}

	/**
	 * When on, a typed value outside the model's bounds is set to the nearest bound.
	 */
	public void enforceLimits(boolean enforce)
	{
		m_EnforceLimits = enforce;
		// Only a BoxerSpinnerNumberEditor takes the setting; with JSpinner's own editor, only the
		// stored flag changes.
		if (getEditor() instanceof BoxerSpinnerNumberEditor)
			((BoxerSpinnerNumberEditor) getEditor()).enforceLimits(enforce);
	}

	/**
	 * Sets how the editor's text field shows and reads the number.
	 */
	public void setNumberFormatter(JFormattedTextField.AbstractFormatterFactory factory)
	{
		// Any editor other than a BoxerSpinnerNumberEditor must be a JSpinner.DefaultEditor, or
		// the cast throws.
		if (getEditor() instanceof BoxerSpinnerNumberEditor)
			((BoxerSpinnerNumberEditor) getEditor()).setNumberFormatter(factory);
		else
			((JSpinner.DefaultEditor) getEditor()).getTextField().setFormatterFactory(factory);
	}

	/**
	 * The model must be a BoxerSpinnerNumberModel, else the cast throws; the new small step
	 * applies from the next small step on.
	 */
	public void setSmallIncrement(double smallIncrement)
	{
		((BoxerSpinnerNumberModel) getModel()).setSmallIncrement(smallIncrement);
	}

	/**
	 * The model's step.
	 */
	public double getIncrement()
	{
		// The step as a double, for example 1.0 for the default integer spinner.
		return ((SpinnerNumberModel) getModel()).getStepSize().doubleValue();
	}

	public Comparable<?> getMinimum()
	{
		return ((SpinnerNumberModel) getModel()).getMinimum();
	}

	/**
	 * The bound must be of the model's number type (an Integer for an integer spinner).
	 */
	public void setMinimum(Comparable<?> minimum)
	{
		((SpinnerNumberModel) getModel()).setMinimum(minimum);
	}

	public Comparable<?> getMaximum()
	{
		return ((SpinnerNumberModel) getModel()).getMaximum();
	}

	/**
	 * The bound must be of the model's number type (an Integer for an integer spinner).
	 */
	public void setMaximum(Comparable<?> maximum)
	{
		((SpinnerNumberModel) getModel()).setMaximum(maximum);
	}
}
