package com.torrotix.commons.fileutils.filelister;

/**
 * The kinds of entries a {@link FileLister} reports. The names are stored in manifests, so they
 * must not change.
 */
public
enum FileType
{
	REGULAR,
	DIRECTORY,
	SYMLINK
}
