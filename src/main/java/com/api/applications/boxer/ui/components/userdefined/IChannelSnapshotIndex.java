package com.api.applications.boxer.ui.components.userdefined;

/**
 * A component that asks for a snapshot of one channel of the current protocol, as the source of
 * the snapshot action's event.
 */
public interface IChannelSnapshotIndex
{
	/** Index of the channel to snapshot in the current protocol's channel list. */
	int getChannelIndex();
}
