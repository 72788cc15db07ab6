package com.torrotix.shell.impersonation.unix;

import com.torrotix.commons.util.Check;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * The {@link TempFileBuilder} creates temporary files.
 */
class TempFileBuilder {

    private static final String DIGITS = "0123456789";

    private final SecureRandom random = new SecureRandom();

    /**
     * Ten digits give 10^10 possible names per prefix and suffix.
     */
    private int digitCount = 10;

    /**
     * Returns the number of digits that will be added to the file names
     * @return the number of digits that will be added to the file names
     */
    public int getDigitCount() {
        return digitCount;
    }

    /**
     * Sets the number of digits to add to file names.
     * @param digitCount the number of digits to add
     */
    public void setDigitCount(int digitCount) {
        Check.positive(digitCount, "digitCount");
        this.digitCount = digitCount;
    }

    /**
     * Builds a new file in the default (platform-specific) temporary directory.
     * @param prefix the prefix
     * @param suffix the postfix
     * @return the new file
     * @throws IOException if the file could not be created
     */
    public File build(String prefix, String suffix) throws IOException {
        return build(prefix, suffix, null);
    }

    /**
     * Builds a new file in the argument directory, or in the default
     * (platform-specific) temporary directory if none is given.
     * @param prefix the prefix
     * @param suffix the postfix
     * @param parent the parent directory (may be {@code null})
     * @return the new file
     * @throws IOException if the file could not be created
     */
    public File build(String prefix, String suffix, File parent) throws IOException {

        File result = null;

        // Null parent, prefix and suffix default to java.io.tmpdir, "" and ".tmp".
        if (parent == null) {
            parent = new File(System.getProperty("java.io.tmpdir"));
        }

        if (prefix == null) {
            prefix = "";
        }

        if (suffix == null) {
            suffix = ".tmp";
        }

        boolean newFileCreated = false;

        // createNewFile creates only when no file exists, so a name collision retries with fresh
        // digits; an IOException from it ends the loop.
        while (!newFileCreated) {
            result = createFile(prefix, suffix, parent);
            newFileCreated = result.createNewFile();
        }

        assert result != null;

        return result;
    }

    File createFile(String prefix, String suffix, File parent) {

        // Read once, so a concurrent setDigitCount cannot change the length mid-name. Example:
        // prefix "su", suffix ".sh" gives su, ten digits, .sh.
        int digitCount = this.digitCount;
        char[] randomChars = new char[digitCount];

        for (int i = 0; i < digitCount; i++) {
            randomChars[i] = getDigitChar();
        }

        String randomString = new String(randomChars);

        return new File(parent, prefix + randomString + suffix);
    }

    /**
     * Synchronized because one generator is shared by every caller.
     */
    private synchronized char getDigitChar() {
        return DIGITS.charAt(random.nextInt(DIGITS.length()));
    }
}
