/*
 * Validated package name: isValid checks a string against a pattern built by
 * createAbstractFileNameSyntax with bounds 1 and 128, and isValidName gives AbstractFileName that
 * same check.
 */
package com.torrotix.ds.subsys.deploy.java;

import com.torrotix.ds.util.AbstractFileName;

import java.util.regex.Pattern;

/**
 * Name of a package.
 */
public final class JavaPackageName extends AbstractFileName {
    private static final Pattern NAME_SYNTAX =
            createAbstractFileNameSyntax(1, 128);

    public static boolean isValid(String name) {
        return isValidAbstractFileName(name, NAME_SYNTAX);
    }

    public JavaPackageName(String name) {
        super(name);
    }

    @Override
    protected boolean isValidName(String name) {
        return isValid(name);
    }
}
