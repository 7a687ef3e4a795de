/*
 * Sorts parsed operations and liquid handling events by their int ids, in place, so the readers
 * can rely on ascending id order whatever order the file lists them in.
 */
package com.api.applications.boxer.data.xml;

import com.api.applications.boxer.data.protocoldesign.Operation;
import com.api.applications.boxer.data.protocoldesign.ProtocolLiquidHandlingEvent;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Helpers for the XML readers.
 */
public class ImageStackXMLUtils
{
	private ImageStackXMLUtils()
	{
	}

	/**
	 * The operations ordered by id; the array is sorted in place and returned. Operations with the
	 * same id keep their file order.
	 */
	public static Operation[] _sortOperationsById(Operation[] operations)
	{
		// Arrays.sort on objects is a stable merge sort, which keeps equal ids in file order. A
		// null array, or a null element reached by the comparator, throws NullPointerException.
		Arrays.sort(operations, new Comparator<Operation>()
		{
			@Override
			public int compare(Operation a, Operation b)
			{
				return Integer.compare(a.getId(), b.getId());
			}
		});
		return operations;
	}

	/**
	 * The events ordered by id; the array is sorted in place and returned. Events with the same id
	 * keep their file order.
	 */
	public static ProtocolLiquidHandlingEvent[] _sortEventsById(ProtocolLiquidHandlingEvent[] events)
	{
		Arrays.sort(events, new Comparator<ProtocolLiquidHandlingEvent>()
		{
			@Override
			public int compare(ProtocolLiquidHandlingEvent a, ProtocolLiquidHandlingEvent b)
			{
				return Integer.compare(a.getId(), b.getId());
			}
		});
		return events;
	}
}
