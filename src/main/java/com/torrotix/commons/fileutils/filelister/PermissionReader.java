package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Reads the permission views (e.g. {@link com.torrotix.commons.util.unix.UnixPermissions}) that a
 * lister attaches to each entry.
 */
interface PermissionReader
{
	/**
	 * @param file a canonical file
	 * @return the permission views of the file, never null
	 */
	Set<?> getPermissions(File file)
	throws IOException;
}
