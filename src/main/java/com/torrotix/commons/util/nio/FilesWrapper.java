package com.torrotix.commons.util.nio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitor;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

/**
 * Instance access to the methods of {@link java.nio.file.Files}, so that callers can be given a
 * substitute in tests. Each method does exactly what the {@code Files} method of the same name
 * and parameters does.
 */
public class FilesWrapper {

    /**
     * The class holds no state, so one shared instance can serve every caller.
     */
    public static final FilesWrapper INSTANCE = new FilesWrapper();

    /** See {@link Files#copy(InputStream, Path, CopyOption[])}. */
    public long copy(InputStream in, Path path, CopyOption... options) throws IOException {
        return Files.copy(in, path, options);
    }

    /** See {@link Files#copy(Path, OutputStream)}. */
    public long copy(Path path, OutputStream out) throws IOException {
        return Files.copy(path, out);
    }

    /** See {@link Files#copy(Path, Path, CopyOption[])}. */
    public Path copy(Path source, Path target, CopyOption... options) throws IOException {
        return Files.copy(source, target, options);
    }

    /** See {@link Files#createDirectories(Path, FileAttribute[])}. */
    public Path createDirectories(Path path, FileAttribute<?>... attrs) throws IOException {
        return Files.createDirectories(path, attrs);
    }

    /** See {@link Files#createDirectory(Path, FileAttribute[])}. */
    public Path createDirectory(Path path, FileAttribute<?>... attrs) throws IOException {
        return Files.createDirectory(path, attrs);
    }

    /** See {@link Files#createFile(Path, FileAttribute[])}. */
    public Path createFile(Path path, FileAttribute<?>... attrs) throws IOException {
        return Files.createFile(path, attrs);
    }

    /** See {@link Files#createLink(Path, Path)}. */
    public Path createLink(Path link, Path target) throws IOException {
        return Files.createLink(link, target);
    }

    /** See {@link Files#createSymbolicLink(Path, Path, FileAttribute[])}. */
    public Path createSymbolicLink(Path link, Path target, FileAttribute<?>... attrs) throws IOException {
        return Files.createSymbolicLink(link, target, attrs);
    }

    /** See {@link Files#createTempDirectory(String, FileAttribute[])}. */
    public Path createTempDirectory(String prefix, FileAttribute<?>... attrs) throws IOException {
        return Files.createTempDirectory(prefix, attrs);
    }

    /** See {@link Files#createTempDirectory(Path, String, FileAttribute[])}. */
    public Path createTempDirectory(Path dir, String prefix, FileAttribute<?>... attrs) throws IOException {
        return Files.createTempDirectory(dir, prefix, attrs);
    }

    /** See {@link Files#createTempFile(String, String, FileAttribute[])}. */
    public Path createTempFile(String prefix, String suffix, FileAttribute<?>... attrs) throws IOException {
        return Files.createTempFile(prefix, suffix, attrs);
    }

    /** See {@link Files#createTempFile(Path, String, String, FileAttribute[])}. */
    public Path createTempFile(Path dir, String prefix, String suffix, FileAttribute<?>... attrs) throws IOException {
        return Files.createTempFile(dir, prefix, suffix, attrs);
    }

    /** See {@link Files#delete(Path)}. */
    public void delete(Path path) throws IOException {
        Files.delete(path);
    }

    /** See {@link Files#deleteIfExists(Path)}. */
    public boolean deleteIfExists(Path path) throws IOException {
        return Files.deleteIfExists(path);
    }

    /** See {@link Files#exists(Path, LinkOption[])}. */
    public boolean exists(Path path, LinkOption... options) {
        return Files.exists(path, options);
    }

    /** See {@link Files#find(Path, int, BiPredicate, FileVisitOption[])}. */
    public Stream<Path> find(Path path, int maxDepth, BiPredicate<Path, BasicFileAttributes> matcher, FileVisitOption... options) throws IOException {
        return Files.find(path, maxDepth, matcher, options);
    }

    /** See {@link Files#getAttribute(Path, String, LinkOption[])}. */
    public Object getAttribute(Path path, String attribute, LinkOption... options) throws IOException {
        return Files.getAttribute(path, attribute, options);
    }

    /** See {@link Files#getFileAttributeView(Path, Class, LinkOption[])}. */
    public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
        return Files.getFileAttributeView(path, type, options);
    }

    /** See {@link Files#getFileStore(Path)}. */
    public FileStore getFileStore(Path path) throws IOException {
        return Files.getFileStore(path);
    }

    /** See {@link Files#getLastModifiedTime(Path, LinkOption[])}. */
    public FileTime getLastModifiedTime(Path path, LinkOption... options) throws IOException {
        return Files.getLastModifiedTime(path, options);
    }

    /** See {@link Files#getOwner(Path, LinkOption[])}. */
    public UserPrincipal getOwner(Path path, LinkOption... options) throws IOException {
        return Files.getOwner(path, options);
    }

    /** See {@link Files#getPosixFilePermissions(Path, LinkOption[])}. */
    public Set<PosixFilePermission> getPosixFilePermissions(Path path, LinkOption... options) throws IOException {
        return Files.getPosixFilePermissions(path, options);
    }

    /** See {@link Files#isDirectory(Path, LinkOption[])}. */
    public boolean isDirectory(Path path, LinkOption... options) {
        return Files.isDirectory(path, options);
    }

    /** See {@link Files#isExecutable(Path)}. */
    public boolean isExecutable(Path path) {
        return Files.isExecutable(path);
    }

    /** See {@link Files#isHidden(Path)}. */
    public boolean isHidden(Path path) throws IOException {
        return Files.isHidden(path);
    }

    /** See {@link Files#isReadable(Path)}. */
    public boolean isReadable(Path path) {
        return Files.isReadable(path);
    }

    /** See {@link Files#isRegularFile(Path, LinkOption[])}. */
    public boolean isRegularFile(Path path, LinkOption... options) {
        return Files.isRegularFile(path, options);
    }

    /** See {@link Files#isSameFile(Path, Path)}. */
    public boolean isSameFile(Path path, Path path2) throws IOException {
        return Files.isSameFile(path, path2);
    }

    /** See {@link Files#isSymbolicLink(Path)}. */
    public boolean isSymbolicLink(Path path) {
        return Files.isSymbolicLink(path);
    }

    /** See {@link Files#isWritable(Path)}. */
    public boolean isWritable(Path path) {
        return Files.isWritable(path);
    }

    /** See {@link Files#lines(Path, Charset)}. */
    public Stream<String> lines(Path path, Charset cs) throws IOException {
        return Files.lines(path, cs);
    }

    /** See {@link Files#lines(Path)}. */
    public Stream<String> lines(Path path) throws IOException {
        return Files.lines(path);
    }

    /** See {@link Files#list(Path)}. */
    public Stream<Path> list(Path path) throws IOException {
        return Files.list(path);
    }

    /** See {@link Files#mismatch(Path, Path)}. */
    public long mismatch(Path path, Path path2) throws IOException {
        return Files.mismatch(path, path2);
    }

    /** See {@link Files#move(Path, Path, CopyOption[])}. */
    public Path move(Path source, Path target, CopyOption... options) throws IOException {
        return Files.move(source, target, options);
    }

    /** See {@link Files#newBufferedReader(Path, Charset)}. */
    public BufferedReader newBufferedReader(Path path, Charset cs) throws IOException {
        return Files.newBufferedReader(path, cs);
    }

    /** See {@link Files#newBufferedReader(Path)}. */
    public BufferedReader newBufferedReader(Path path) throws IOException {
        return Files.newBufferedReader(path);
    }

    /** See {@link Files#newBufferedWriter(Path, OpenOption[])}. */
    public BufferedWriter newBufferedWriter(Path path, OpenOption... options) throws IOException {
        return Files.newBufferedWriter(path, options);
    }

    /** See {@link Files#newBufferedWriter(Path, Charset, OpenOption[])}. */
    public BufferedWriter newBufferedWriter(Path path, Charset cs, OpenOption... options) throws IOException {
        return Files.newBufferedWriter(path, cs, options);
    }

    /** See {@link Files#newByteChannel(Path, OpenOption[])}. */
    public SeekableByteChannel newByteChannel(Path path, OpenOption... options) throws IOException {
        return Files.newByteChannel(path, options);
    }

    /** See {@link Files#newByteChannel(Path, Set, FileAttribute[])}. */
    public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> perms, FileAttribute<?>... attrs) throws IOException {
        return Files.newByteChannel(path, perms, attrs);
    }

    /** See {@link Files#newDirectoryStream(Path, String)}. */
    public DirectoryStream<Path> newDirectoryStream(Path dir, String glob) throws IOException {
        return Files.newDirectoryStream(dir, glob);
    }

    /** See {@link Files#newDirectoryStream(Path, Filter)}. */
    public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
        return Files.newDirectoryStream(dir, filter);
    }

    /** See {@link Files#newDirectoryStream(Path)}. */
    public DirectoryStream<Path> newDirectoryStream(Path dir) throws IOException {
        return Files.newDirectoryStream(dir);
    }

    /** See {@link Files#newInputStream(Path, OpenOption[])}. */
    public InputStream newInputStream(Path path, OpenOption... options) throws IOException {
        return Files.newInputStream(path, options);
    }

    /** See {@link Files#newOutputStream(Path, OpenOption[])}. */
    public OutputStream newOutputStream(Path path, OpenOption... options) throws IOException {
        return Files.newOutputStream(path, options);
    }

    /** See {@link Files#notExists(Path, LinkOption[])}. */
    public boolean notExists(Path path, LinkOption... options) {
        return Files.notExists(path, options);
    }

    /** See {@link Files#probeContentType(Path)}. */
    public String probeContentType(Path path) throws IOException {
        return Files.probeContentType(path);
    }

    /** See {@link Files#readAllBytes(Path)}. */
    public byte[] readAllBytes(Path path) throws IOException {
        return Files.readAllBytes(path);
    }

    /** See {@link Files#readAllLines(Path, Charset)}. */
    public List<String> readAllLines(Path path, Charset cs) throws IOException {
        return Files.readAllLines(path, cs);
    }

    /** See {@link Files#readAllLines(Path)}. */
    public List<String> readAllLines(Path path) throws IOException {
        return Files.readAllLines(path);
    }

    /** See {@link Files#readAttributes(Path, Class, LinkOption[])}. */
    public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException {
        return Files.readAttributes(path, type, options);
    }

    /** See {@link Files#readAttributes(Path, String, LinkOption[])}. */
    public Map<String, Object> readAttributes(Path path, String attribute, LinkOption... options) throws IOException {
        return Files.readAttributes(path, attribute, options);
    }

    /** See {@link Files#readString(Path, Charset)}. */
    public String readString(Path path, Charset cs) throws IOException {
        return Files.readString(path, cs);
    }

    /** See {@link Files#readString(Path)}. */
    public String readString(Path path) throws IOException {
        return Files.readString(path);
    }

    /** See {@link Files#readSymbolicLink(Path)}. */
    public Path readSymbolicLink(Path path) throws IOException {
        return Files.readSymbolicLink(path);
    }

    /** See {@link Files#setAttribute(Path, String, Object, LinkOption[])}. */
    public Path setAttribute(Path path, String attribute, Object value, LinkOption... options) throws IOException {
        return Files.setAttribute(path, attribute, value, options);
    }

    /** See {@link Files#setLastModifiedTime(Path, FileTime)}. */
    public Path setLastModifiedTime(Path path, FileTime time) throws IOException {
        return Files.setLastModifiedTime(path, time);
    }

    /** See {@link Files#setOwner(Path, UserPrincipal)}. */
    public Path setOwner(Path path, UserPrincipal owner) throws IOException {
        return Files.setOwner(path, owner);
    }

    /** See {@link Files#setPosixFilePermissions(Path, Set)}. */
    public Path setPosixFilePermissions(Path path, Set<PosixFilePermission> perms) throws IOException {
        return Files.setPosixFilePermissions(path, perms);
    }

    /** See {@link Files#size(Path)}. */
    public long size(Path path) throws IOException {
        return Files.size(path);
    }

    /** See {@link Files#walk(Path, FileVisitOption[])}. */
    public Stream<Path> walk(Path path, FileVisitOption... options) throws IOException {
        return Files.walk(path, options);
    }

    /** See {@link Files#walk(Path, int, FileVisitOption[])}. */
    public Stream<Path> walk(Path path, int maxDepth, FileVisitOption... options) throws IOException {
        return Files.walk(path, maxDepth, options);
    }

    /** See {@link Files#walkFileTree(Path, FileVisitor)}. */
    public Path walkFileTree(Path path, FileVisitor<? super Path> visitor) throws IOException {
        return Files.walkFileTree(path, visitor);
    }

    /** See {@link Files#walkFileTree(Path, Set, int, FileVisitor)}. */
    public Path walkFileTree(Path path, Set<FileVisitOption> perms, int maxDepth, FileVisitor<? super Path> visitor) throws IOException {
        return Files.walkFileTree(path, perms, maxDepth, visitor);
    }

    /** See {@link Files#write(Path, byte[], OpenOption[])}. */
    public Path write(Path path, byte[] bytes, OpenOption... options) throws IOException {
        return Files.write(path, bytes, options);
    }

    /** See {@link Files#write(Path, Iterable, OpenOption[])}. */
    public Path write(Path path, Iterable<? extends CharSequence> lines, OpenOption... options) throws IOException {
        return Files.write(path, lines, options);
    }

    /** See {@link Files#write(Path, Iterable, Charset, OpenOption[])}. */
    public Path write(Path path, Iterable<? extends CharSequence> lines, Charset cs, OpenOption... options) throws IOException {
        return Files.write(path, lines, cs, options);
    }

    /** See {@link Files#writeString(Path, CharSequence, OpenOption[])}. */
    public Path writeString(Path path, CharSequence csq, OpenOption... options) throws IOException {
        return Files.writeString(path, csq, options);
    }

    /** See {@link Files#writeString(Path, CharSequence, Charset, OpenOption[])}. */
    public Path writeString(Path path, CharSequence csq, Charset cs, OpenOption... options) throws IOException {
        return Files.writeString(path, csq, cs, options);
    }
}
