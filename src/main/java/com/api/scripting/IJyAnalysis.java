/*
 * Contract between the application and a scripted analysis: the application edits parameters
 * through getParameters, or saves and restores them as one string with getParams and setParams,
 * checks them with validate, runs processImage on one image or processImageStack on a stack, and
 * shows the returned IJyResults in the component that getResultsUI gives for each place.
 */
package com.api.scripting;

import java.awt.Component;
import java.util.Map;

/**
 * An analysis defined by a Jython script of the review scan analysis folder. Each analysis is an
 * instance of the script's class, told apart from other instances of that class by its instance
 * name, and carries its parameters as a string (see getParams).
 */
public interface IJyAnalysis
{
	/**
	 * Where a results view is shown.
	 */
	public enum Mode
	{
		UI_FOR_REVIEW_SCAN_PAGE, UI_FOR_IMAGE_PREVIEW_WINDOW
	}

	/**
	 * The script's class name, which is also the script's file name without ".py".
	 */
	public String getClassName();

	/**
	 * Keeps apart instances of the same class; getParams writes it as the InstanceName entry, for
	 * example "InstanceName=1".
	 */
	public String getInstanceName();

	public void setInstanceName(String instanceName);

	/**
	 * The name shown to the user.
	 */
	public String getName();

	/**
	 * Class name, instance name, name and parameter values as one string, for example
	 * "ClassName=ImageThresholding;InstanceName=1;Name=Image+Thresholding;Threshold=1000".
	 */
	public String getParams();

	/**
	 * Takes the name and the parameter values from a string made by getParams. Values of
	 * parameters the analysis does not define are ignored.
	 */
	public void setParams(String params);

	/**
	 * The editable parameter values by key, in the order the analysis defines them. Changing a
	 * value of the map changes the analysis.
	 */
	public Map<String, Object> getParameters();

	/**
	 * The label shown for each parameter key.
	 */
	public Map<String, String> getParameterLabels();

	/**
	 * Checks the parameters against the settings, appending a line to message for each problem.
	 */
	public boolean validate(IJySettings settings, IJyUtils utils, StringBuffer message);

	/**
	 * Analyses one image, for example a preview snapshot, into a results table of one row, "".
	 */
	public IJyResults processImage(IJySettings settings, IJyImage image, IJyUtils utils);

	/**
	 * Analyses the images of an image stack into a results table with one row per well. A null
	 * wellId analyses every well.
	 */
	public IJyResults processImageStack(IJyImageStack imageStack, String wellId, IJyUtils utils);

	/**
	 * Takes the Mode, so an analysis can give the review scan page a different component from the
	 * image preview window.
	 */
	public Component getResultsUI(Mode mode);
}
