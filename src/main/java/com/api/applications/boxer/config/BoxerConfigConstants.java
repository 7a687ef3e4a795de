/*
 * Defines two enums used by the configuration: the door states shown by the eject controls, and
 * the delete policies that getDeletePolicy looks up by constant name.
 */
package com.api.applications.boxer.config;

/**
 * Constants of the application configuration.
 */
public class BoxerConfigConstants
{
	/**
	 * State of the instrument door as the eject controls show it.
	 */
	public static enum DoorState
	{
		DOOR_OPEN_UNLOCKED,
		DOOR_CLOSED_UNLOCKED,
		DOOR_CLOSED_LOCKED
	}

	/**
	 * When the temporary local image files of a scan saved to a network drive are deleted: each
	 * one after its successful copy, or all of them once the plate is complete. The configuration
	 * names the policy by the constant's name.
	 */
	public static enum SaveToNetworkDeletePolicy
	{
		DELETE_ON_COPY,
		DELETE_ON_PLATE_COMPLETION
	}
}
