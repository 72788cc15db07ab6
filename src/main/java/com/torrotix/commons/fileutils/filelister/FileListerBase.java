/*
 * Lists files under a canonical base directory as TypedFile entries whose paths are base-relative
 * and slash-separated. The files Iterable builds a fresh EachFileFilterIterator on each pass, so
 * every list() or iterator() call walks the disk again. Each file is relativized, given
 * permissions from the PermissionReader and typed by TypedFile.create. Subclasses then decide
 * through includeInList whether to keep it and through normalize what is returned.
 */
package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.Check;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

abstract
class FileListerBase
extends FileLister
implements Iterable<TypedFile>
{
	private static final Logger
	log = Logger.getLogger(FileListerBase.class);
	
	// Members
	private final File base;
	/**
	 * Lazy and re-walked on every list() or iterator() call; it holds no results itself.
	 */
	private final Iterable<File> files;
	private final PermissionReader permissionReader;
	
	
	FileListerBase(File base, FileFilter filter, PermissionReader permissionReader)
	throws IOException {
		if (base == null) {
			throw new NullPointerException("base");
		}
		if (filter == null) {
			throw new NullPointerException("filter");
		}
		if (permissionReader == null) {
			throw new NullPointerException("permissionReader");
		}
		// getCanonicalFile may throw IOException, which then escapes the constructor.
		this.base = base.getCanonicalFile();
		this.permissionReader = permissionReader;
		
		// This calls the subclass's isSymLinkAware() while this constructor is still running, so
		// implementations must not read their own instance fields.
		FileFilter traverser = createTraverseFilter();
		// traverse from the canonical base so relativize() can strip its prefix
		files = eachFile(this.base, traverser, filter);
	}
	
	
	@Override
	public File base() {
		return base;
	}
	
	@Override
	public List<TypedFile> list()
	throws IOException {
		List<TypedFile> result = new ArrayList<TypedFile>();
		list(result);
		return result;
	}
	
	
	protected abstract boolean includeInList(TypedFile file)
	throws IOException;
	
	
	protected abstract TypedFile normalize(TypedFile file)
	throws IOException;
	
	
	protected Set<?> getPermissions(File file)
	throws IOException {
		// Canonicalizing resolves symbolic links, so a link gets the permissions of its target.
		file = file.getCanonicalFile();
		return permissionReader.getPermissions(file);
	}
	
	
	/**
	 * encapsulates <b>file</b> with <b>base()</b>
	 */
	protected Set<?> getPermissions(TypedFile file)
	throws IOException {
		File actualFile = file.translate(base());
		return getPermissions(actualFile);
	}
	
	
	private void list(List<TypedFile> result)
	throws IOException {
		for (File file : files) {
			TypedFile typed = null;
			typed = createTypedFile(file);
			
			if (includeInList(typed)) {
				if (log.isTraceEnabled()) {
					log.trace(file.getAbsolutePath() + " matched, adding to result");
				}
				result.add(normalize(typed));
			}
		}
	}
	
	
	@Override
	public Iterator<TypedFile> iterator() {
		// Does the same per-file steps as list(), but lazily. An IOException is rethrown unchecked
		// because Iterator methods cannot throw it.
		return new SentinelIterator<TypedFile>() {
			private final Iterator<File> itr = files.iterator();
			
			
			@Override
			protected TypedFile nextItem() {
				TypedFile result = null;
				
				// Rejected files are skipped. The break after a match ends the scan, and null
				// comes back once the walk is exhausted.
				while (itr.hasNext()) {
					File next = itr.next();
					
					try {
						TypedFile typed = createTypedFile(next);
						if (!includeInList(typed)) {
							continue;
						}
						if (log.isTraceEnabled()) {
							log.trace(next.getAbsolutePath() + " matched, adding to result");
						}
						result = normalize(typed);
					}
					catch (IOException e) {
						throw new RuntimeException(e);
					}
					
					break;
				}
				
				return result;
			}
		};
	}
	
	
	private TypedFile createTypedFile(File file)
	throws IOException {
		if (log.isTraceEnabled()) {
			log.trace("Creating TypedFile for " + file);
		}
		
		String path = relativize(file);
		Set<?> permissions = getPermissions(file);
		return TypedFile.create(base(), path, permissions);
	}
	
	
	/**
	 * Strips the base path plus the separator that follows it. This relies on each walked path
	 * starting with base's path. Example: base /data (length 5) and /data/x/y.txt cut at index 6,
	 * giving "x/y.txt". A root base / already ends in its separator, so /etc/hosts gives
	 * "etc/hosts".
	 */
	private String relativize(File file) {
		int basePathLength = base().getPath().length();
		if (!isBaseRoot()) {
			final int separatorLength = 1;
			basePathLength += separatorLength;
		}
		return file.getPath().substring(basePathLength).replace('\\', '/');
	}
	
	
	private boolean isBaseRoot() {
		return base().getParent() == null;
	}
	
	
	abstract boolean isSymLinkAware();
	
	
	/**
	 * When symlink-aware, linked directories are not descended into. Otherwise File.isDirectory
	 * follows links, so linked directories are walked too.
	 */
	private FileFilter createTraverseFilter() {
		FileFilter traverser;
		if (isSymLinkAware()) {
			traverser = (file) -> {
				return file.isDirectory() && !Files.isSymbolicLink(file.toPath());
			};
		}
		else {
			traverser = File::isDirectory;
		}
		return traverser;
	}
	
	
	/**
	 * @param traverser  Is considered a <i>traversal</i> filter; selects the
	 * directories that are descended into
	 * @param acceptor  Is considered an <i>acceptor</i> filter; selects the
	 * files that are returned
	 */
	private Iterable<File> eachFile(
	final File base,
	final FileFilter traverser,
	final FileFilter acceptor
	) {
		final File directory = Check.nonNull(base, "directory");
		final FileFilter traversalFilter = Check.nonNull(traverser, "traverser");
		final FileFilter acceptFilter = Check.nonNull(acceptor, "acceptor");
		
		return () -> {
			return new EachFileFilterIterator(directory, traversalFilter, acceptFilter);
		};
	}
}
