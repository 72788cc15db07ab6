/*
 * Variant of PipelineName whose override of isExplicitlyAllowedCharacter accepts code point 127,
 * tab, newline and carriage return, and otherwise behaves as its parent.
 */
package com.torrotix.ds.subsys.deploy.config.pipeline;

/**
 * Pipeline names constraints
 * 
 */
public class PipelineBlockName extends PipelineName { 

    /**
     * Creates pipeline name.
     *
     * @param name the block name
     */
    public PipelineBlockName(String name) {
        super(name);
    }

    @Override
    protected boolean isExplicitlyAllowedCharacter(char ch) {
        return (ch == 127) || (ch == '\t') || (ch == '\n') || (ch == '\r');
    }
}
