/*
 * Lets one comparator object order elements by any of several attributes. The caller passes the
 * attribute number, and each method says how a compares with b under it.
 */
package com.api.framework.util;

/**
 * Elements that can be ordered by one of several attributes, chosen by a number that each
 * implementing class defines (its SORT_ATTR_ constants). Each method compares a with b under that
 * attribute.
 */
public interface ComparableAttribute
{
	public boolean lessThan(int sortAttribute, Object a, Object b);

	public boolean moreThan(int sortAttribute, Object a, Object b);

	public boolean lessThanOrEqual(int sortAttribute, Object a, Object b);

	public boolean greaterThanOrEqual(int sortAttribute, Object a, Object b);
}
