/*
 * Converts between PipelineName values and their string form for PipelineNameType.
 */
package com.torrotix.ds.persistence.types;

import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineName;

public class PipelineNameTypeDescriptor extends AbstractNameTypeDescriptor {

    private static final long serialVersionUID = 1L;

    /**
     * This is a shared instance; it holds only the PipelineName class, so mappings can reuse it.
     */
    public static final PipelineNameTypeDescriptor INSTANCE = new PipelineNameTypeDescriptor();

    public PipelineNameTypeDescriptor() {
        super(PipelineName.class);
    }

    @Override
    protected Object fromName(String name) {
        // This receives only non-null strings, and any validation failure in PipelineName
        // propagates out of fromString or wrap.
        return new PipelineName(name);
    }
}
