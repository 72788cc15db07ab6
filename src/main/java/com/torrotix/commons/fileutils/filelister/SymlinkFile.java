package com.torrotix.commons.fileutils.filelister;

import java.util.Collections;

/**
 * A symbolic link entry; it carries the link's target as written, and no permissions.
 */
final
class SymlinkFile
extends TypedFile
{
	private final String linkPath;
	
	
	SymlinkFile(String path, String linkPath) {
		super(path, Collections.emptySet());
		if (linkPath == null) {
			throw new NullPointerException("linkPath");
		}
		this.linkPath = linkPath;
	}
	
	
	@Override
	public String linkPath() {
		return linkPath;
	}
	
	
	@Override
	public FileType type() {
		return FileType.SYMLINK;
	}
	
	
	@Override
	public String toString() {
		return super.toString() + " -> " + linkPath;
	}
}
