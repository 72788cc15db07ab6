package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.unix.Unix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NotLinkException;
import java.nio.file.Path;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>Notes:</p>
 * <ul><li>Instances of this class are by default <i>unnormalized</i></li>
 * </ul>
 */
public
abstract
class TypedFile
{
	private static final Logger
	log = Logger.getLogger(TypedFile.class);
	
	// Fields
	private final String path;
	private final PermissionViewMap permissionViews;
	
	
	/* 
	 * <p>This nested class uses lazy instantiation.</p>
	 */
	private static final
	class UnixInit
	{
		static final Unix unix = new Unix();
	}
	
	
	/**
	 * @return Can be null
	 */
	private static String readlink(File path)
	throws IOException {
		try {
			Path p = path.toPath();
			Path result = Files.readSymbolicLink(p);
			return result.toString();
		}
		catch (NotLinkException | UnsupportedOperationException e) {
			return null;
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			if (e instanceof IOException && !UnixInit.unix.isUnix()) {
				return null;
			}
			else {
				throw new IOException("Could not read link value of " + path, e);
			}
		}
	}
	
	
	/**
	 * @param path Must be unpacked
	 */
	public static
	TypedFile create(File base, String path, Set<?> permissionViews)
	throws IOException {
		File actualFile = new File(base.getAbsoluteFile(), path);
		String linkPath = readlink(actualFile);
		
		if (linkPath == null) {
			if (actualFile.isDirectory()) {
				return createDirectory(path, permissionViews);
			}
			else {
				return createRegular(path, permissionViews);
			}
		}
		else {
			return createSymlink(path, linkPath);
		}
	}
	
	
	public static
	TypedFile createNoSymlinks(File base, String path, Set<?> permissionViews) {
		File file = new File(base, path);
		if (file.isDirectory()) {
			return createDirectory(path, permissionViews);
		}
		else {
			return createRegular(path, permissionViews);
		}
	}
	
	
	/**
	 * @param path  Must be unpacked
	 */
	public static
	TypedFile createRegular(String path, Set<?> permissionViews) {
		if (log.isDebugEnabled()) {
			log.debug("Creating regular file for path " + path);
		}
		return new RegularFile(path, permissionViews);
	}
	
	
	/**
	 * @param path  Must be unpacked
	 */
	public static
	TypedFile createDirectory(String path, Set<?> permissionViews) {
		if (log.isDebugEnabled()) {
			log.debug("Creating directory file for path " + path);
		}
		return new DirectoryFile(path, permissionViews);
	}
	
	
	/**
	 * @param path  Must be unpacked
	 * @param linkPath  May be unpacked or packed
	 */
	public static
	TypedFile createSymlink(String path, String linkPath) {
		if (log.isDebugEnabled()) {
			log.debug("Creating symlink file for path " + path);
		}
		return new SymlinkFile(path, linkPath);
	}
	
	
	/**
	 * @param path  Must be unpacked
	 */
	protected
	TypedFile(String path, Set<?> permissionViews) {
		if (path == null) {
			throw new NullPointerException("path");
		}
		
		// Fix path separators: intentionally using both separator types
		path = path.replace('\\', '/');
		path = path.replace(File.separatorChar, '/');
		
		// Remove leading slashes
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		
		this.path = path;
		this.permissionViews = new PermissionViewMap(permissionViews);
	}
	
	
	/**
	 * Return the translation of this <b>TypedFile</b> to
	 * physical <b>File</b> in base.
	 */
	public
	File translate(File base) {
		if (base == null) {
			throw new NullPointerException("base");
		}
		return new File(base, path());
	}
	
	
	public
	String toString() {
		return type() + " " + path();
	}
	
	
	/**
	 * @return null if <b>viewClass</b> is not present
	 * @see PermissionViewMap#get(Class)
	 */
	public
	<T> T permissionView(Class<T> viewClass) {
		return permissionViews.get(viewClass);
	}
	
	
	public
	Set<?> permissionViews() {
		return permissionViews.all();
	}
	
	
	public
	String path() {
		return path;
	}
	
	
	/**
	 * May be packed or unpacked
	 */
	public
	abstract String linkPath();
	
	
	public abstract FileType type();
}
