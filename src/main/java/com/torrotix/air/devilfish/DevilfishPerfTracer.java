package com.torrotix.air.devilfish;

import java.util.UUID;

/**
 * Timing hooks for dialogue storage and message traffic, each keyed by the UUID passed in. Message
 * hooks come in will/did pairs for send, dispatch and handle; receive and discard have only a did
 * hook.
 */
public interface DevilfishPerfTracer {
    void didCreateDialogue(UUID id);
    /**
     * Invoked immediately before attempting to load a dialogue from storage.
     * @param id the ID of the dialogue being loaded
     */
    void willLoadDialogue(UUID id);
    /**
     * Invoked after loading a dialogue from storage returns.
     * @param id the ID of the dialogue being loaded
     */
    void didLoadDialogue(UUID id);
    /**
     * Invoked immediately before attempting to save a dialogue.
     * @param id the ID of the dialogue being saved
     */
    void willSaveDialogue(UUID id);
    /**
     * Invoked after saving a dialogue returns.
     * @param id the ID of the dialogue being saved
     */
    void didSaveDialogue(UUID id);
    /**
     * Invoked immediately before attempting to delete a dialogue.
     * @param id the ID of the dialogue being deleted
     */
    void willDeleteDialogue(UUID id);
    /**
     * Invoked after deleting a dialogue returns.
     * @param id the ID of the dialogue being deleted
     */
    void didDeleteDialogue(UUID id);
    void willSendMessage(UUID id);
    void didSendMessage(UUID id);
    void didReceiveMessage(UUID id);
    void didDiscardMessage(UUID id);
    void didDispatchMessage(UUID id);
    void willDispatchMessage(UUID id);
    void willHandleMessage(UUID id);
    void didHandleMessage(UUID id);
}
