package com.torrotix.air.plugin_command.redaction.trie;

/**
 * Called by Trie.Parser when keywords are found.
 */
public interface EmitHandler {
    /**
     * Called once per keyword ending at the current byte; Trie ignores the result.
     */
    boolean emit(Emit emit);
}
