package com.torrotix.commons.fileutils.filelister;

import java.util.Set;

/**
 * A regular file entry.
 */
final
class RegularFile
extends TypedFile
{
	RegularFile(String path, Set<?> permissionViews) {
		super(path, permissionViews);
	}
	
	
	/**
	 * @return null: a regular file is no link
	 */
	@Override
	public String linkPath() {
		return null;
	}
	
	
	@Override
	public FileType type() {
		return FileType.REGULAR;
	}
}
