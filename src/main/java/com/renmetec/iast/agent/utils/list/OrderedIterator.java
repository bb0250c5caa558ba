package com.renmetec.iast.agent.utils.list;

import java.util.Iterator;

/**
 * An iterator over a data structure that orders it's elements.
 * allowing to read previous elements from the current iterator
 * location
 */
public interface OrderedIterator<E> extends Iterator<E> {

	/**
	 * Together with previous(), lets callers step back from the current position.
	 */
	boolean hasPrevious();

	E previous();

}
