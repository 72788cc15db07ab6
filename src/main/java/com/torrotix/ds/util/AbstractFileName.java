/*
 * Holds a validated file name string for subclasses that define their own syntax. A subclass
 * typically builds a character-class pattern with createAbstractFileNameSyntax and checks
 * candidates with isValidAbstractFileName inside its isValidName override. It may also override
 * sanitizeName. The constructor runs sanitizeName first and then isValidName, so construction only
 * completes when the sanitized name passes the check. Equality, hashing and toString all use that
 * one stored name string.
 */
package com.torrotix.ds.util;

import java.util.regex.Pattern;

/**
 * An abstract file name, usually associated with a persistent
 * store. The syntax of the name is determined by the subclass.
 */
public abstract class AbstractFileName
{
    /**
     * Regex exception to prevent a single dot (.) name.
     */
    private static final Pattern DOT_EXCEPTION = Pattern.compile("\\.");

    /**
     * Regex exception to prevent a double dot (..) name.
     */
    private static final Pattern DOT_DOT_EXCEPTION = Pattern.compile("\\.\\.");

    /**
     * Regex exception to prevent a name that starts with a dot (.) name.
     */
    private static final Pattern START_DOT_EXCEPTION = Pattern.compile("\\..*");

    /**
     * Regex exception to prevent a name that ends with a dot (.) name.
     */
    private static final Pattern END_DOT_EXCEPTION = Pattern.compile(".*\\.");

    /**
     * The special device names used by Windows.
     */
    static final String[] WINDOWS_SPECIAL =
    {
        "CON", "PRN", "AUX", "NUL",
        "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
        "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
    };

    /**
     * Regex exception to prevent a name that is a Windows special device name.
     */
    private static final Pattern WINDOWS_EXCEPTION = Pattern.compile(
        "(?:" + String.join("|", WINDOWS_SPECIAL) + ")(?:\\..*)?",
        Pattern.CASE_INSENSITIVE);

    /**
     * Create the regex for a valid name string.
     *
     * @param  consecutiveMin The minimum number of consecutive valid file name characters.
     *
     * @param  consecutiveMax The maximum number of consecutive valid file name characters.
     */
    protected static Pattern createAbstractFileNameSyntax(int consecutiveMin, int consecutiveMax)
    {
        // Rejects a negative minimum. Together with the next check, this keeps the {min,max}
        // quantifier well formed, since Pattern.compile would fail on something like {3,1}.
        if (consecutiveMin < 0)
        {
            throw new IllegalArgumentException();
        }

        if (consecutiveMin > consecutiveMax)
        {
            throw new IllegalArgumentException();
        }

        // For example (1, 255) yields [-_.0-9a-zA-Z]{1,255}. Used with matches(), this accepts
        // only whole names of 1 to 255 letters, digits, hyphens, underscores and dots.
        return Pattern.compile(String.format("[-_.0-9a-zA-Z]{%d,%d}", consecutiveMin, consecutiveMax));
    }

    /**
     * Check if a name is valid.
     *
     * @param  value The value to check. This value may be null.
     *
     * @param  syntax The regex syntax for a valid value.
     */
    protected static boolean isValidAbstractFileName(String value, Pattern syntax)
    {
        if (value == null)
        {
            return false;
        }

        // matches() requires the entire value to fit the syntax, so a single stray character such
        // as a space or slash fails it.
        if (!syntax.matcher(value).matches())
        {
            return false;
        }

        if (DOT_EXCEPTION.matcher(value).matches())
        {
            return false;
        }

        if (DOT_DOT_EXCEPTION.matcher(value).matches())
        {
            return false;
        }

        // A leading dot is refused, and so is a trailing dot below. So ".a" and "a." both fail
        // while "a.b" passes.
        if (START_DOT_EXCEPTION.matcher(value).matches())
        {
            return false;
        }

        if (END_DOT_EXCEPTION.matcher(value).matches())
        {
            return false;
        }

        // Device names are refused case-insensitively, alone or with any extension: "con",
        // "COM1.txt" and "nul.tar.gz" fail. "CONSOLE" passes, because the whole name must be a
        // device name optionally followed by a dot suffix.
        if (WINDOWS_EXCEPTION.matcher(value).matches())
        {
            return false;
        }

        return true;
    }

    /**
     * The name.
     */
    private final String name;

    /**
     * Construct with a name.
     *
     * @param  value The value. This value is not interned.
     */
    protected AbstractFileName(String value)
    {
        // Throws NullPointerException for a null value before anything else runs.
        value.getClass();
        // sanitizeName is called from this constructor, so a subclass override runs before the
        // subclass's own field initializers and constructor body and cannot rely on them.
        // Validation applies to the sanitized value, not the raw argument.
        value = sanitizeName(value);
        name = value;

        if (!isValidName(value))
        {
            // The message carries the sanitized value, not the original argument.
            throw new IllegalArgumentException("name: " + value);
        }
    }

    /**
     * Check the equality of a name.
     *
     * @param  value The value to check. This value may be null.
     *
     * @return True if the names are equivalent, false otherwise.
     */
    @Override
    public boolean equals(Object value)
    {
        if (this == value)
        {
            return true;
        }

        // The argument must be an instance of this object's runtime class or one of its
        // subclasses. The names are then compared exactly, case included.
        if (this.getClass().isInstance(value))
        {
            AbstractFileName rhs = (AbstractFileName) value;
            return name.equals(rhs.name);
        }
        else
        {
            return false;
        }
    }

    /**
     * Compute the hash code for this object.
     *
     * @return The hash code.
     */
    @Override
    public int hashCode()
    {
        // Hashes the same name string that equals compares, so equal names always give equal hash
        // codes.
        return name.hashCode();
    }

    /**
     * Convert this object to a string of its name.
     *
     * The base class returns the result of @c getName().
     *
     * @return The name string.
     */
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Get the name.
     *
     * @return The name.
     */
    protected String getName()
    {
        return name;
    }

    /**
     * Sanitize this name. The base class returns the value argument.
     *
     * @param  value The value to sanitize, not null.
     *
     * @return The resulting sanitized value.
     */
    protected String sanitizeName(String value)
    {
        return value;
    }

    /**
     * Check if a name is valid.
     *
     * @param  value The value to check. This value may be null.
     */
    protected abstract boolean isValidName(String value);
}
