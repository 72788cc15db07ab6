/*
 * Holds the process-wide DevilfishPerfTracer that any caller reads through get and can replace
 * through set. Until set is called, get returns an internal tracer whose callbacks do nothing, so
 * callers can report events without checking for null.
 */
package com.torrotix.air.devilfish;

import com.torrotix.commons.util.Check;

import java.util.UUID;

/**
 * A global lookup for a {@link DevilfishPerfTracer}. Until a tracer is set, a tracer that does
 * nothing is returned.
 */
public class DevilfishPerfTracerLookup {
    /**
     * The field is volatile so that a tracer set on one thread is seen by later get calls on other
     * threads. It starts as NoOp, so get never returns null.
     */
    private static volatile DevilfishPerfTracer instance = new NoOp();

    public static DevilfishPerfTracer get() {
        return instance;
    }

    public static void set(DevilfishPerfTracer tracer) {
        // The tracer is checked before it is stored, so the shared field keeps a usable tracer.
        Check.nonNull(tracer);
        instance = tracer;
    }

    /**
     * Every callback here has an empty body, so tracing costs nothing until a real tracer is set.
     */
    private static class NoOp implements DevilfishPerfTracer {
        @Override
        public void didCreateDialogue(UUID id) {}

        @Override
        public void willLoadDialogue(UUID id) {}

        @Override
        public void didLoadDialogue(UUID id) {}

        @Override
        public void willSaveDialogue(UUID id) {}

        @Override
        public void didSaveDialogue(UUID id) {}

        @Override
        public void willDeleteDialogue(UUID id) {}

        @Override
        public void didDeleteDialogue(UUID id) {}

        @Override
        public void willSendMessage(UUID id) {}

        @Override
        public void didSendMessage(UUID id) {}

        @Override
        public void didReceiveMessage(UUID id) {}

        @Override
        public void didDiscardMessage(UUID id) {}

        @Override
        public void didDispatchMessage(UUID id) {}

        @Override
        public void willHandleMessage(UUID id) {}

        @Override
        public void didHandleMessage(UUID id) {}

        @Override
        public void willDispatchMessage(UUID id) {}
    }
}
