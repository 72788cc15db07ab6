/*
 * Callback handed to each TypeSerializer so that nested values are serialized and deserialized
 * through the same ProtocolSerializer registry.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

public interface SerializationContext {
    public Object serialize(Object o);

    public <T> T deserialize(Class<T> type, Object root)
        throws MessageDeserializationException;
}
