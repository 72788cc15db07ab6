package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Lists the entries below a base directory as {@link TypedFile}s with paths relative to the base.
 * Build one with {@link FileListerBuilder}.
 */
public
abstract
class FileLister
{
	/**
	 * @return the canonical base directory the listed paths are relative to
	 */
	public abstract File base();
	
	
	/**
	 * @return the matching entries, in traversal order
	 */
	public abstract List<TypedFile> list()
	throws IOException;
}
