/*
 * A validated name of a pipeline, stage or pipeline process, stored as its string form through
 * PipelineNameType. A name must hold at least one character that is not white space, and no
 * control character (code points 0-31 and 127) unless a subclass allows it through
 * isExplicitlyAllowedCharacter. Immutable; equal when the strings are equal.
 */
package com.torrotix.ds.subsys.deploy.config.pipeline;

import com.torrotix.air.i18n.TranslatableException;

import java.io.Serializable;

public class PipelineName implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    /**
     * @param name the name
     * @throws TranslatableException if the name is empty or holds a character not allowed
     */
    public PipelineName(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new TranslatableException("A name is required.");
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (isControlCharacter(ch) && !isExplicitlyAllowedCharacter(ch)) {
                throw new TranslatableException("String contains ASCII control characters: %1", name);
            }
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Whether a control character is nonetheless allowed; none is here.
     */
    protected boolean isExplicitlyAllowedCharacter(char ch) {
        return false;
    }

    private static boolean isControlCharacter(char ch) {
        return ch < 32 || ch == 127;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && name.equals(((PipelineName) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
