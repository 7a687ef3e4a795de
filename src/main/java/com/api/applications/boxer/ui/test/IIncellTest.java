package com.api.applications.boxer.ui.test;

/**
 * A test of the running application that the test dialog can run: it is listed by its
 * toString, explained by its description, set up from properties text, and run by exec.
 */
public interface IIncellTest {

	/**
	 * Sets the test up from properties text ("key=value" lines); keys left out keep their defaults.
	 */
	void setArgs(String args);

	/** An HTML description of the test and of the properties it takes. */
	String getDescription();

	/** Runs the test once. It is called off the event dispatch thread. */
	void exec();
}
