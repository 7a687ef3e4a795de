/*
 * Gives analysis scripts the magnification of the objective.
 */
package com.api.scripting;

/**
 * The objective lens of a protocol.
 */
public interface IJyObjective
{

	public double getMagnification();
}
