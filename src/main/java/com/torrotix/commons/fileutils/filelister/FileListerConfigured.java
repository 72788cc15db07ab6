package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A lister for the combinations of {@link FileListerBuilder.Directories} and
 * {@link FileListerBuilder.Symlinks} not covered by {@link FileListerExcludeFollow}. Symbolic links
 * to directories are descended into only when links are followed ({@link Following}).
 */
class FileListerConfigured
extends FileListerBase
{
	private static final Logger log = Logger.getLogger(FileListerConfigured.class);
	
	private final FileListerBuilder.Directories directories;
	private final FileListerBuilder.Symlinks symlinks;
	
	
	static FileListerFactory factory(
	final FileListerBuilder.Directories directories,
	final FileListerBuilder.Symlinks symlinks
	) {
		return new FileListerFactory() {
			@Override
			public FileListerConfigured create(File base, FileFilter filter, PermissionReader permissionReader)
			throws IOException {
				if (symlinks == FileListerBuilder.Symlinks.FOLLOW) {
					return new Following(base, filter, permissionReader, directories, symlinks);
				}
				return new FileListerConfigured(base, filter, permissionReader, directories, symlinks);
			}
			
			@Override
			public String implementationName() {
				return FileListerConfigured.class.getName() + "[directories=" + directories + ", symlinks=" + symlinks + "]";
			}
		};
	}
	
	
	FileListerConfigured(
	File base,
	FileFilter filter,
	PermissionReader permissionReader,
	FileListerBuilder.Directories directories,
	FileListerBuilder.Symlinks symlinks
	)
	throws IOException {
		// isSymLinkAware() is called from the base constructor, so it answers from the class alone
		super(base, filter, permissionReader);
		this.directories = directories;
		this.symlinks = symlinks;
	}
	
	
	@Override
	protected boolean includeInList(TypedFile file) {
		boolean result;
		File translated = file.translate(base());
		switch (file.type()) {
		case SYMLINK:
			if (symlinks == FileListerBuilder.Symlinks.AS_LINK) {
				result = true;
			}
			else if (symlinks == FileListerBuilder.Symlinks.EXCLUDE) {
				result = false;
			}
			else {
				// followed: counts as what it points to; a dangling link is left out
				result = translated.isFile()
					|| (translated.isDirectory() && directories == FileListerBuilder.Directories.INCLUDE_ALL);
			}
			break;
		case DIRECTORY:
			result = directories == FileListerBuilder.Directories.INCLUDE_ALL;
			break;
		default:
			result = translated.isFile();
			break;
		}
		if (log.isTraceEnabled()) {
			log.trace("includeInList: file=" + translated.getAbsoluteFile() + ", result=" + result);
		}
		return result;
	}
	
	
	@Override
	protected TypedFile normalize(TypedFile file)
	throws IOException {
		if (file.type() == FileType.SYMLINK && symlinks == FileListerBuilder.Symlinks.FOLLOW) {
			return TypedFile.createNoSymlinks(base(), file.path(), getPermissions(file));
		}
		return file;
	}
	
	
	@Override
	boolean isSymLinkAware() {
		return true;
	}
	
	
	/**
	 * The variant that follows symbolic links into directories.
	 */
	static final
	class Following
	extends FileListerConfigured
	{
		Following(
		File base,
		FileFilter filter,
		PermissionReader permissionReader,
		FileListerBuilder.Directories directories,
		FileListerBuilder.Symlinks symlinks
		)
		throws IOException {
			super(base, filter, permissionReader, directories, symlinks);
		}
		
		
		@Override
		boolean isSymLinkAware() {
			return false;
		}
	}
}
