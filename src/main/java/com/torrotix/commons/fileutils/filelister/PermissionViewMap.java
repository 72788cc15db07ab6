package com.torrotix.commons.fileutils.filelister;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The permission views of one entry, looked up by their class.
 */
final
class PermissionViewMap
{
	private final Set<Object> views;
	
	
	/**
	 * @param views may be null (no views); null elements are dropped
	 */
	PermissionViewMap(Set<?> views) {
		Set<Object> copy = new LinkedHashSet<Object>();
		if (views != null) {
			for (Object view : views) {
				if (view != null) {
					copy.add(view);
				}
			}
		}
		this.views = Collections.unmodifiableSet(copy);
	}
	
	
	/**
	 * @return the first view that is an instance of <b>viewClass</b>, or null if there is none
	 */
	<T> T get(Class<T> viewClass) {
		if (viewClass == null) {
			throw new NullPointerException("viewClass");
		}
		for (Object view : views) {
			if (viewClass.isInstance(view)) {
				return viewClass.cast(view);
			}
		}
		return null;
	}
	
	
	/**
	 * @return all views, unmodifiable
	 */
	Set<?> all() {
		return views;
	}
}
