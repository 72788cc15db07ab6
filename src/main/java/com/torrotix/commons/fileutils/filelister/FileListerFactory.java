package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Creates one kind of {@link FileLister}.
 */
interface FileListerFactory
{
	FileListerBase create(File base, FileFilter filter, PermissionReader permissionReader)
	throws IOException;
	
	
	/**
	 * @return a name for logs
	 */
	String implementationName();
}
