/*
 * Walks a directory tree depth-first with an explicit stack and hands out one accepted file per
 * call. The traverser filter picks which subdirectories get pushed, and the acceptor filter picks
 * which entries of each popped directory are returned. Both listings are sorted by name. All
 * accepted entries of a directory are returned before the next directory is popped.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class EachFileFilterIterator
extends SentinelIterator<File>
{
	private final FileFilter traverser;
	private final FileFilter acceptor;
	/**
	 * Directories still to be listed, with the top at the end. Subdirectories are pushed in
	 * ascending name order, so they are visited in descending order: b before a.
	 */
	private final List<File> traversalStack;
	/**
	 * Accepted entries of the last popped directory that have not been returned yet. It starts
	 * empty, so the first call pops base.
	 */
	private Iterator<File> enumeratedItems;
	
	
	
	EachFileFilterIterator(File base, FileFilter traverser, FileFilter acceptor) {
		this.traverser = traverser;
		this.acceptor = acceptor;
		this.traversalStack = new ArrayList<File>();
		traversalStack.add(base);
		enumeratedItems = Collections.<File>emptyList().iterator();
	}
	
	
	@Override
	protected File nextItem() {
		File result = null;
		boolean done = false;
		
		// Loops because a popped directory may have no accepted entries. It keeps popping until
		// one entry turns up, or returns null once the stack is empty.
		while (!done) {
			if (!enumeratedItems.hasNext()) {
				if (!traversalStack.isEmpty()) {
					File directory = popTraversalStack();
					traversalStack.addAll(toList(directory.listFiles(traverser)));
					enumeratedItems = toList(directory.listFiles(acceptor)).iterator();
				}
				else {
					enumeratedItems = Collections.<File>emptyList().iterator();
					done = true;
				}
			}
			
			// Runs at most once, since taking one entry sets done.
			while (!done && enumeratedItems.hasNext()) {
				File file = enumeratedItems.next();
				result = file;
				done = true;
			}
		}
		
		return result;
	}
	
	
	/**
	 * listFiles gives null for an unreadable path or a non-directory, and that becomes an empty
	 * list so the walk skips it. The sort uses case-sensitive String order of the names.
	 */
	private List<File> toList(File[] files) {
		if (files == null) {
			return Collections.emptyList();
		}
		Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
		return Arrays.asList(files);
	}
	
	
	/**
	 * Removes top File from <b>traversalStack</b>, and returns it.
	 */
	private File popTraversalStack() {
		return traversalStack.remove(traversalStack.size() - 1);
	}
}
