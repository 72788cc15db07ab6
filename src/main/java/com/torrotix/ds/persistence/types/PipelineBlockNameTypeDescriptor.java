/*
 * Converts between PipelineBlockName values and their string form for PipelineBlockNameType.
 */
package com.torrotix.ds.persistence.types;

import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineBlockName;

public class PipelineBlockNameTypeDescriptor extends AbstractNameTypeDescriptor {

    private static final long serialVersionUID = 1L;

    public static final PipelineBlockNameTypeDescriptor INSTANCE = new PipelineBlockNameTypeDescriptor();

    public PipelineBlockNameTypeDescriptor() {
        // With PipelineBlockName as the name class, wrap returns such values unchanged and refuses
        // every other type except String.
        super(PipelineBlockName.class);
    }

    @Override
    protected Object fromName(String name) {
        // Each string read from the column or handed to wrap is validated here by building a new
        // PipelineBlockName.
        return new PipelineBlockName(name);
    }
}
