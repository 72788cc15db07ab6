package com.torrotix.commons.fileutils.filelister;

import java.util.Set;

/**
 * A directory entry.
 */
final
class DirectoryFile
extends TypedFile
{
	DirectoryFile(String path, Set<?> permissionViews) {
		super(path, permissionViews);
	}
	
	
	/**
	 * @return null: a directory is no link
	 */
	@Override
	public String linkPath() {
		return null;
	}
	
	
	@Override
	public FileType type() {
		return FileType.DIRECTORY;
	}
}
