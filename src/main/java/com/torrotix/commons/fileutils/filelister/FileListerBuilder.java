package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.FilePatternFileFilter;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Configures and builds a {@link FileLister} over a base directory. Include and exclude patterns
 * are file patterns ("**&#47;*.jar") matched against '/'-separated paths relative to the base; no
 * include means all. Settings left unset (or set to null) take their defaults:
 * {@link Directories#EXCLUDE}, {@link Symlinks#FOLLOW}, {@link Permissions#NONE}.
 */
public
class FileListerBuilder
{
	private static final Logger log = Logger.getLogger(FileListerBuilder.class);
	
	/**
	 * Whether directories are listed as entries of their own.
	 */
	public enum Directories {
		/** only files are listed; directories are only descended into */
		EXCLUDE,
		/** every directory is listed too, so empty ones are kept */
		INCLUDE_ALL
	}
	
	/**
	 * How symbolic links are treated.
	 */
	public enum Symlinks {
		/** a link counts as what it points to, and linked directories are descended into */
		FOLLOW,
		/** a link is listed as a {@link FileType#SYMLINK} entry with its target, and not descended into */
		AS_LINK,
		/** links are left out */
		EXCLUDE
	}
	
	/**
	 * Which permissions are attached to the entries.
	 */
	public enum Permissions {
		/** none */
		NONE,
		/**
		 * regular files get a {@link UnixPermissions} that carries only whether the file is
		 * executable by its owner (mode 0755 or 0644, no user or group)
		 */
		FILE_EXECUTE_ONLY,
		/** the full {@link UnixPermissions} of each entry, owner and group included */
		ALL
	}
	
	private final File base;
	private final List<String> includes = new ArrayList<String>();
	private final List<String> excludes = new ArrayList<String>();
	private Directories directories;
	private Symlinks symlinks;
	private Permissions permissions;
	
	
	public FileListerBuilder(File base) {
		if (base == null) {
			throw new NullPointerException("base");
		}
		this.base = base;
	}
	
	
	/**
	 * @return the live list of include patterns
	 */
	public List<String> includes() {
		return includes;
	}
	
	
	/**
	 * @return the live list of exclude patterns
	 */
	public List<String> excludes() {
		return excludes;
	}
	
	
	public FileListerBuilder include(String... patterns) {
		Collections.addAll(includes, patterns);
		return this;
	}
	
	
	public FileListerBuilder exclude(String... patterns) {
		Collections.addAll(excludes, patterns);
		return this;
	}
	
	
	public FileListerBuilder directories(Directories directories) {
		this.directories = directories;
		return this;
	}
	
	
	public FileListerBuilder symlinks(Symlinks symlinks) {
		this.symlinks = symlinks;
		return this;
	}
	
	
	public FileListerBuilder permissions(Permissions permissions) {
		this.permissions = permissions;
		return this;
	}
	
	
	/**
	 * @throws IOException if the base directory cannot be resolved
	 */
	public FileLister build()
	throws IOException {
		Directories dirs = directories == null ? Directories.EXCLUDE : directories;
		Symlinks links = symlinks == null ? Symlinks.FOLLOW : symlinks;
		Permissions perms = permissions == null ? Permissions.NONE : permissions;
		
		File canonicalBase = base.getCanonicalFile();
		FileFilter filter = new FilePatternFileFilter(canonicalBase, includes, excludes);
		
		FileListerFactory factory;
		if (dirs == Directories.EXCLUDE && links == Symlinks.FOLLOW) {
			factory = FileListerExcludeFollow.FACTORY;
		}
		else {
			factory = FileListerConfigured.factory(dirs, links);
		}
		if (log.isDebugEnabled()) {
			log.debug("Building lister " + factory.implementationName() + " for " + canonicalBase
				+ ": includes=" + includes + " excludes=" + excludes + " permissions=" + perms);
		}
		return factory.create(canonicalBase, filter, createPermissionReader(perms));
	}
	
	
	private static PermissionReader createPermissionReader(Permissions permissions) {
		switch (permissions) {
		case FILE_EXECUTE_ONLY:
			return (file) -> {
				if (!file.isFile()) {
					return Collections.emptySet();
				}
				int mode = isOwnerExecutable(file) ? 0755 : 0644;
				Set<Object> result = Collections.singleton(UnixPermissions.createFromNumeric(mode, "", ""));
				return result;
			};
		case ALL:
			return new PermissionReader() {
				private final Unix unix = new Unix();
				
				@Override
				public Set<?> getPermissions(File file)
				throws IOException {
					if (!unix.isUnix() || !file.exists()) {
						return Collections.emptySet();
					}
					return Collections.singleton(unix.getPermissions(file));
				}
			};
		default:
			return (file) -> Collections.emptySet();
		}
	}
	
	
	private static boolean isOwnerExecutable(File file)
	throws IOException {
		try {
			return Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_EXECUTE);
		}
		catch (UnsupportedOperationException e) {
			// no POSIX permissions here (e.g. Windows)
			return file.canExecute();
		}
	}
}
