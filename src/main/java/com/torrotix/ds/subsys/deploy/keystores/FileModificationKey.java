/*
 * Captures a file's last-modified time and size, read in one attribute lookup, as an immutable
 * value, so two snapshots of the same path can be compared with equals to tell whether the file
 * changed. Equality and hash use exactly these two fields, so instances work as map or set keys.
 */
package com.torrotix.ds.subsys.deploy.keystores;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

final class FileModificationKey {
	private final FileTime mod;
	private final long size;
	
	static FileModificationKey of(Path path) throws IOException {
		final BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
		
		return new FileModificationKey(attrs.lastModifiedTime(), attrs.size());
	}
	
	private FileModificationKey(FileTime mod, long size) {
		this.mod = mod;
		mod.getClass(); // NPE
		this.size = size;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FileModificationKey) {
			final FileModificationKey rhs = (FileModificationKey) obj;
			
			return this.mod.equals(rhs.mod) && this.size == rhs.size;
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int hash = 13;
		
		hash = 31 * hash + this.mod.hashCode();
		hash = 31 * hash + Long.hashCode(this.size);
		
		return hash;
	}

	long getMillis() {
		return this.mod.toMillis();
	}
	
	long getSize() {
		return this.size;
	}
}
