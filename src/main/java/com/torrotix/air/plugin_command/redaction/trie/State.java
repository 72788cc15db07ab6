package com.torrotix.air.plugin_command.redaction.trie;

import com.torrotix.air.plugin_command.redaction.ByteString;

import java.util.HashSet;
import java.util.Set;

/**
 * A state in a compiled multi-pattern trie.
 */
public final class State {
    /**
     * Shared empty array returned for states without children, so callers can loop over it without
     * a null check. Nothing may write into it.
     */
    private static final State[] blankSuccess = new State[256];
    
    
    private final int depth;
    private final State rootState;
    /**
     * success is a window over byte values: entry i is the child for byte i + successOffset, and a
     * null entry means there is no child.
     */
    private State[] success;
    private int successOffset;
    private State failure;
    private Set<ByteString> emits;
    private ByteString[] emitsArray;
    
    // Used for root state.
    public State() {
        this(0);
    }
    
    // State at the given depth; depth 0 makes a root state.
    public State(int depth) {
        this.depth = depth;
        // Only the root refers to itself, so only the root answers a missing transition with
        // itself instead of null. The parser relies on this to stop following failure links.
        this.rootState = (depth == 0) ? this : null;
    }
    
    // Get the next state, ignoring failure states.  This is a trie node lookup
    // based on the successor state transitions added in the tree.  Contrast
    // with nextState(), which will return the root state if this state lookup
    // returns null.
    private State get(byte character) {
        if (success == null) {
            // No successor states found.
            return null;
        }
        
        // "unsigned" byte -> int.
        int i = character & 0xff;
        
        if (i < successOffset) {
            // Character is out of bounds--a lookup on the success array would
            // cause ArrayIndexOutOfBoundsException.
            return null;
        } else {
            if ((i -= successOffset) >= success.length) {
                // Character is out of bounds--a lookup on the success array would
                // cause ArrayIndexOutOfBoundsException.
                return null;
            }
        }
        
        // There may be a null entry in success array for the given character,
        // if the given character is not registered in the trie.
        return success[i];
    }
    
    // Returns the next state. Failure states will return the root state.
    private State nextState(byte character, boolean ignoreRootState) {
        State nextState = get(character);
        if (!ignoreRootState && nextState == null && rootState != null) {
            nextState = this.rootState;
        }
        
        return nextState;
    }
    
    public State nextState(byte character) {
        return nextState(character, false);
    }
    
    public State nextStateIgnoreRootState(byte character) {
        return nextState(character, true);
    }
    
    public State addState(ByteString keyword) {
        State state = this;
        for (int i = 0; i < keyword.length(); ++i) {
            state = state.addState(keyword.byteAt(i));
        }
        return state;
    }
    
    /**
     * An existing child is reused, so keywords with a common prefix share states.
     */
    public State addState(byte character) {
        State nextState = nextStateIgnoreRootState(character);
        if (nextState == null) {
            nextState = new State(this.depth + 1);
            updateSuccess(character, nextState);
        }
        return nextState;
    }
    
    /**
     * Widens the window to all 256 byte values, keeping each entry at its own byte. Example: with
     * offset 97 and length 3, entries are copied into slots 97..99.
     */
    private void expand() {
        final State[] array = success;
        if (array != null && array.length == 256) {
            // No room to expand. Array already covers "unsigned byte" range.
            return;
        }
        
        final State[] temp = new State[256];
        if (array != null) {
            System.arraycopy(success, 0, temp, successOffset, array.length);
        }

        success = temp;
        successOffset = 0;
    }
    
    /**
     * Shrinks the window to run from the first child to the last. Example: children at 97 and 100
     * give length 4 and offset 97. This requires at least one child, which updateSuccess
     * guarantees.
     */
    private void compress() {
        int first = -1;
        int last = -1;
        
        // Find position of first and last non-null elements.
        for (int i = 0; i < success.length; ++i) {
            if (success[i] != null) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        
        // Get number of bytes needed to cover all non-null elements.
        int len = last - first + 1;
        if (len == 256) {
            // No benefit in compressing.  Array covers "unsigned byte" range.
            return;
        }
        
        // Reallocate just the number of bytes needed.
        final State[] temp = new State[len];
        System.arraycopy(success, first, temp, 0, temp.length);
        
        success = temp;
        successOffset = first;
    }
    
    /**
     * The first child gets a one-slot array. Later children go through a full 256-slot array so
     * the new byte can land below or above the current window.
     */
    void updateSuccess(byte character, State nextState) {
        final int i = character & 0xff;
        
        if (success == null) {
            success = new State[] { nextState };
            successOffset = i;
        } else {
            expand();
            success[i] = nextState;
            compress();
        }
    }
    
    public int getDepth() {
        return depth;
    }
    
    /**
     * The set ignores a keyword that is added twice.
     */
    public void addEmit(final ByteString keyword) {
        if (emits == null) {
            emits = new HashSet<>();
        }
        
        // Reset local array as we will create a new one if addEmit() is called
        // again.
        emitsArray = null;
        
        emits.add(keyword);
    }
    
    public void addEmitArray(final ByteString[] emits) {
        if (emits != null) {
            for (final ByteString emit : emits) {
                addEmit(emit);
            }
        }
    }
    
    /**
     * Returns null, not an empty array, when there are no emits. The same cached array is returned
     * to every caller, so it must not be changed.
     */
    public ByteString[] emits() {
        if (emits == null) {
            return null;
        } else if (emitsArray != null) {
            return emitsArray;
        } else {
            return (emitsArray = emits.toArray(new ByteString[0]));
        }
    }
    
    public State failure() {
        return failure;
    }
    
    public void setFailure(final State failState) {
        failure = failState;
    }
    
    State[] getSuccessStates() {
        if (success == null) {
            return blankSuccess;
        } else {
            return success;
        }
    }
    
    int getSuccessStatesOffset() {
        return successOffset;
    }
    
}
