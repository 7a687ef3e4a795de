/*
 * Extends Vector with a sort by an integer attribute code. The Comparator is built from the
 * lessThan and moreThan answers of ComparableAttribute. The object type serves as one shared
 * comparing instance. When it is unset, the first argument of each comparison is cast and asked
 * instead, so every element must then implement ComparableAttribute.
 */
package com.api.framework.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Vector;

/**
 * A Vector whose elements can be put in ascending order by one of their sort attributes. The
 * comparisons come from the object set with setObjectType, a ComparableAttribute of the element
 * type; without one, each element compares itself.
 */
public class SortableVector<E> extends Vector<E>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setObjectType is called. It is carried over when a SortableVector is built from
	 * another one.
	 */
	private E m_ObjectType;

	public SortableVector()
	{
		super();
	}

	/**
	 * Copies the elements, and the object type when they come from another SortableVector.
	 */
	@SuppressWarnings("unchecked")
	public SortableVector(Collection<? extends E> elements)
	{
		super(elements);
		if (elements instanceof SortableVector)
		{
			m_ObjectType = ((SortableVector<E>) elements).m_ObjectType;
		}
	}

	/**
	 * Sets the object whose ComparableAttribute methods order the elements.
	 */
	public void setObjectType(E objectType)
	{
		m_ObjectType = objectType;
	}

	/**
	 * Sorts the elements in ascending order of the given attribute. The sort is stable, so
	 * elements that compare neither less nor more keep their order.
	 */
	public synchronized void sort(final int sortAttribute)
	{
		sort(new Comparator<E>()
		{
			@Override
			public int compare(E a, E b)
			{
				// With no object type set, an element that is not a ComparableAttribute raises
				// ClassCastException here during the sort.
				ComparableAttribute ca = (ComparableAttribute) ((m_ObjectType != null) ? m_ObjectType : a);
				if (ca.lessThan(sortAttribute, a, b))
				{
					return -1;
				}
				if (ca.moreThan(sortAttribute, a, b))
				{
					return 1;
				}
				return 0;
			}
		});
	}
}
