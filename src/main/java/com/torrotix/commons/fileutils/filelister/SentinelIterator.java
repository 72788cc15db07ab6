package com.torrotix.commons.fileutils.filelister;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over items produced by {@link #nextItem()}, where null marks the end. The next item
 * is fetched ahead on {@link #hasNext()}.
 */
abstract
class SentinelIterator<T>
implements Iterator<T>
{
	private T next;
	private boolean fetched;
	private boolean ended;
	
	
	/**
	 * @return the next item, or null when there are no more
	 */
	protected abstract T nextItem();
	
	
	@Override
	public boolean hasNext() {
		if (!fetched && !ended) {
			next = nextItem();
			fetched = true;
			if (next == null) {
				ended = true;
			}
		}
		return !ended;
	}
	
	
	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		T result = next;
		next = null;
		fetched = false;
		return result;
	}
	
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove");
	}
}
