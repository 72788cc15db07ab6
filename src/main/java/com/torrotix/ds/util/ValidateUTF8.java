/*
 * Checks that a file, or every regular file directly inside a directory, decodes as UTF-8,
 * stopping at the first file that does not. main takes the path from its first argument. The path
 * is resolved once through a FileOps helper, and validate then dispatches on whether it names a
 * file or a directory. Readers are created through the same helper, which the protected
 * constructor lets callers replace.
 */
package com.torrotix.ds.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Validate the UTF-8 using a Java Reader.
 */
public class ValidateUTF8
{
    static class FileOps {
        File get(String path) {
            return Paths.get(path).toFile();
        }
        Reader newBufferedReader(final File f, final Charset charset)
                throws IOException {
            return Files.newBufferedReader(
                    f.toPath(),
                    charset);
        }
    }

    public static void main(final String[] args)
        throws IOException
    {
        // args[0] must be present, or ArrayIndexOutOfBoundsException is thrown.
        new ValidateUTF8(args[0]).validate();
    }

    private final File base;
    private final FileOps fops;

    private ValidateUTF8(final String path)
    {
        this(path, new FileOps());
    }

    protected ValidateUTF8(final String path, final FileOps fileOps) {
        this.fops = fileOps;
        // Throws NullPointerException for a null helper before it is used to resolve the path.
        fileOps.getClass();
        base = this.fops.get(path);
    }

    void validate()
        throws IOException
    {
        test(base);
    }

    private void test(final File f)
        throws FileNotFoundException
    {
        if (!f.exists())
        {
            throw new FileNotFoundException(f.getAbsolutePath());
        }

        if (f.isFile())
        {
            testFile(f);
        }
        else
        {
            testDir(f);
        }
    }

    private void testDir(final File dir)
    {
        // Only regular files directly in the directory are read. Subdirectories are not descended
        // into.
        Arrays.stream(dir.listFiles(file -> file.isFile()))
            .forEach(this::testFile);
    }

    private void testFile(final File file)
    {
        // Reading every character to the end forces the UTF-8 decoder over the whole file.
        // Files.newBufferedReader reports malformed input with an exception rather than
        // substituting characters.
        try (Reader reader = fops.newBufferedReader(
                file, StandardCharsets.UTF_8)) {
            while (reader.read() != -1);
        } catch (Exception e) {
            // Any failure is rethrown unchecked with the absolute path prefixed, so the first bad
            // file stops the run and is named in the message.
            final String msg = String.format("%s: %s",
                    file.getAbsolutePath(),
                    e.getMessage());
            throw new RuntimeException(msg, e);
        }
    }
}
