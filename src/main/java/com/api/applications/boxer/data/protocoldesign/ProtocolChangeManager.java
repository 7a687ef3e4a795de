/*
 * Keeps a list of recorded protocol changes. Each addChangeCode call appends one entry keyed as
 * SimpleClassName::attribute; for example, a PlateMap caller passing "timeSchedule" gives
 * "PlateMap::timeSchedule". It then notifies the main frame when a protocol is given.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;

import java.util.ArrayList;

public class ProtocolChangeManager extends ArrayList<ProtocolChange> {

	public void addChangeCode(Object sw, String attributeName, AcquisitionProtocol p, String... flowLogMessage) {
		// The assert runs only when assertions are enabled. Otherwise a null sw fails with a
		// NullPointerException at getClass.
		assert sw != null && attributeName != null;
		String name = sw.getClass().getSimpleName();
		ProtocolChange pc = new ProtocolChange(name + "::" + attributeName, flowLogMessage);
		add(pc);

		if (p != null)
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.CHANGE_CODE_CHANGED, p, pc);

	}

	public boolean hasChangeCode() {
		// True once any change has been appended since the last clear.
		return size() > 0;
	}

	@Override
	public void clear() {
		super.clear();
	}

}
