package com.torrotix.air.plugin_command.redaction.trie;

import com.torrotix.air.plugin_command.redaction.ByteString;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A trie based on the Aho-Corasick black magic that enables linear time complexity
 * keyword search.
 */
public final class Trie {
    public final State rootState;
    private int maxKeywordLength;
    
    
    
    public static TrieBuilder builder() {
        return new TrieBuilder();
    }
    
    private Trie() {
        rootState = new State();
    }
    
    private void addKeyword(ByteString keyword) {
        // Empty keywords are skipped. maxKeywordLength sizes the redacting stream's buffer, so it
        // must cover every keyword added.
        if (keyword.length() == 0) {
            return;
        }
        
        maxKeywordLength = Math.max(maxKeywordLength, keyword.length());
        addState(keyword).addEmit(keyword);
    }
    
    private State addState(ByteString keyword) {
        return getRootState().addState(keyword);
    }
    
    public int getMaxKeywordLength() {
        return maxKeywordLength;
    }
    
    public Parser createParser(EmitHandler emitHandler) {
        return new Parser(emitHandler);
    }
    
    // Parse an input text one byte at a time, triggering the EmitHandler for
    // each keyword found.
    public class Parser {
        final EmitHandler emitHandler;
        /**
         * position counts consumed bytes from 0 and becomes the inclusive end of every Emit.
         */
        State currentState = getRootState();
        long position;
        
        Parser(final EmitHandler emitHandler) {
            this.emitHandler = emitHandler;
        }
        
        // Consume a byte from the text to parse.
        public void parse(final int b) {
            // Only the low 8 bits of b are used.
            currentState = getState(currentState, (byte) b);
            // Emits are reported after the move, so every keyword ending at this byte is reported
            // before the next byte is read.
            storeEmits(position, currentState, emitHandler);
            ++position;
        }
    }
    
    // Get the next state, traversing straight matches along with states that
    // result from the fail() function -- traversing success and failure states.
    private State getState(State currentState, byte character) {
        // The loop ends at the root at the latest. root.nextState never returns null, so the
        // root's own null failure link is never followed.
        State newCurrentState = currentState.nextState(character);  // Lookup straight match.
        
        // Follow fail() links until a match is found or root node is reached.
        while (newCurrentState == null) {
            currentState = currentState.failure();
            newCurrentState = currentState.nextState(character);
        }
        
        return newCurrentState;
    }
    
    /**
     * Breadth-first order matters here. A state's failure link points to a smaller depth, so that
     * target is set, with its emits merged, before any state that points to it is processed.
     */
    private void constructFailureStates() {
        final Queue<State> queue = new LinkedList<>();
        final State startState = getRootState();
        
        // Initialize queue with depth-1 states (first characters of keywords).
        for (final State depthOneState: startState.getSuccessStates()) {
            if (depthOneState != null) {
                queue.add(depthOneState);
                depthOneState.setFailure(startState);
            }
        }
        
        // Construct fail() states for remaining states.
        while (!queue.isEmpty()) {
            final State currentState = queue.remove();
            
            // Check each transition from current state.
            final State[] states = currentState.getSuccessStates();
            for(int i = 0; i < states.length; ++i) {
                if (states[i] == null) {
                    continue;
                }
                
                // Rebuilds the byte from the window index. Example: offset 97 and index 2 give
                // byte 99.
                final byte transition = (byte) (i + currentState.getSuccessStatesOffset());
                final State targetState = currentState.nextState(transition);  // -> node
                queue.add(targetState);
                
                // Determine and set targetState's fail() state.
                State traceFailureState = currentState.failure();  // -> node1
                
                // Stops at the root at the latest, as in getState().
                while (traceFailureState.nextState(transition) == null) {
                    traceFailureState = traceFailureState.failure();  // -> node1.parent.fail-1 ... (go to root recursively)
                }
                
                final State newFailureState = traceFailureState.nextState(transition);  // result node
                targetState.setFailure(newFailureState);  // node2 to result node
                
                // Include the emits of the failure state.
                targetState.addEmitArray(newFailureState.emits());
            }
        }
    }
    
    /**
     * Calls the handler for every keyword that ends at position.
     */
    private boolean storeEmits(final long position, State currentState, EmitHandler emitHandler) {
        boolean emitted = false;
        final ByteString[] emits = currentState.emits();
        if (emits != null) {
            for (final ByteString emit : emits) {
                // Note: for case-insensitive matching, here we would need to
                //       compare emit with the actual substring of the text
                //       that we are checking so we can refer to the non-
                //       lower-cased text from the file when redacting instead
                //       of the actual pattern we used to determine that it is
                //       a match.
                //
                // NOTE: We must always call the EmitHandler because it must
                //       still track state.
                emitHandler.emit(new Emit(position-emit.length()+1, position, emit));
            }
        }
        return emitted;
    }
    
    private State getRootState() {
        return rootState;
    }
    
    public static class TrieBuilder {
        private final Trie trie = new Trie();
        
        private TrieBuilder() {
        }
        
        public TrieBuilder addKeyword(final String keyword) {
            // It is critical here that keywords are registered with the same
            // character encoding they will have in the bytes being parsed.
            trie.addKeyword(new ByteString(keyword));
            return this;
        }
        
        public TrieBuilder addKeyword(final ByteString keyword) {
            trie.addKeyword(keyword);
            return this;
        }
        
        /**
         * Failure links are computed once, over the keywords added so far, so addKeyword must not
         * be called after build().
         */
        public Trie build() {
            trie.constructFailureStates();
            return trie;
        }
    }
}
