package com.torrotix.cm.db.updater;

import java.util.List;

/**
 * An action that expands {@link Macro}s in what it runs.
 */
public interface MacroProcessor {

    /**
     * Adds macros to apply, in order, after those already added.
     *
     * @param macros the macros; <code>null</code> or empty lists are ignored
     */
    void addMacros(List<Macro> macros);
}
