/*
 * Validated log names; sanitizeName and isValidName override AbstractFileName hooks to lowercase
 * names and to accept only 1 to 64 letters, digits, dashes or underscores.
 */
package com.torrotix.ds.subsys.deploy.logging;

import com.torrotix.ds.util.AbstractFileName;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Log names, always stored in their lowercase form.
 */
public final class LogName extends AbstractFileName
        implements Comparable<LogName> {

    /**
     * Hyphen comes first so it is a literal, not a range.
     */
    private static final Pattern NAME_SYNTAX = Pattern.compile(
            "[-_0-9a-zA-Z]{1,64}");

    public static boolean isValid(String name) {
        return isValidAbstractFileName(name, NAME_SYNTAX);
    }

    public LogName(String name) {
        super(name);
    }

    @Override
    public int compareTo(LogName o) {
        // Orders by the names' string forms.
        return this.toString().compareTo(o.toString());
    }

    @Override
    protected String sanitizeName(String name) {
        // Locale.US keeps lowercasing the same regardless of the JVM's default locale.
        return name.toLowerCase(Locale.US);
    }

    @Override
    protected boolean isValidName(String name) {
        return isValid(name);
    }
}
