/*
 * Lets a long task report progress without knowing how it is shown: a percentage, a finished
 * signal, a busy state with no percentage, and a title.
 */
package com.api.framework.swing;

/**
 * Something that shows the progress of a long task: a percentage, a busy state, a title.
 */
public interface ProgressBarInterface
{
	public void setPercentDone(int percent);

	/**
	 * The task is finished.
	 */
	public void setDone();

	/**
	 * Shows that work goes on without a known percentage.
	 */
	public void setBusy(boolean isBusy);

	public void setBusy(boolean isBusy, String title);

	public void setTitle(String title);
}
