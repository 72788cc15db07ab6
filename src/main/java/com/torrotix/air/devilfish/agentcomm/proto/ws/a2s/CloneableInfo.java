package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Base of the agent info values (AgentJavaInfo, JavaHomeInfo, PinInfo): a public shallow clone
 * typed as the value's own class.
 */
public abstract class CloneableInfo<T extends CloneableInfo<T>>
        implements Cloneable {

    @Override
    @SuppressWarnings("unchecked")
    public T clone() {
        try {
            return (T) super.clone();
        }
        catch (CloneNotSupportedException impossible) {
            throw new RuntimeException(impossible);
        }
    }
}
