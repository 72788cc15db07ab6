/*
 * Keeps only entries that resolve to regular files, following symbolic links both while walking
 * directories and when checking each file. Any kept symlink entry is rewritten as the plain file
 * it points to.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.log4j.Logger;

final
class FileListerExcludeFollow
extends FileListerBase
{
	private static final Logger log = Logger.getLogger(FileListerExcludeFollow.class);
	
	
	static final FileListerFactory FACTORY = new FileListerFactory() {
		@Override
		public FileListerExcludeFollow create(File base, FileFilter filter, PermissionReader permissionReader)
		throws IOException {
			return new FileListerExcludeFollow(base, filter, permissionReader);
		}
		
		@Override
		public String implementationName() {
			return FileListerExcludeFollow.class.getName();
		}
	};
	
	
	FileListerExcludeFollow(File base, FileFilter filter, PermissionReader permissionReader)
	throws IOException {
		super(base, filter, permissionReader);
	}
	
	
	@Override
	protected boolean includeInList(TypedFile file) {
		File translated = file.translate(base());
		// isFile follows links, so links to regular files pass. Directories, broken links and
		// special files are dropped.
		boolean result = translated.isFile();
		if (log.isTraceEnabled()) {
			log.trace("includeInList: file=" + translated.getAbsoluteFile() + ", result=" + result);
		}
		return result;
	}
	
	
	@Override
	protected TypedFile normalize(TypedFile file) throws IOException {
		// Rebuilt from the path without link detection. Since includeInList already required a
		// regular file, this yields a regular entry that carries the target's permissions.
		if (file.type() == FileType.SYMLINK) {
			return TypedFile.createNoSymlinks(base(), file.path(), getPermissions(file));
		}
		else {
			return file;
		}
	}
	
	
	@Override
	boolean isSymLinkAware() {
		return false;
	}
}
