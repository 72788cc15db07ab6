package com.torrotix.air.plugin_command.schema_migration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Append order is version order: oldest first, latest last.
 */
public class SchemaVersionDescriptorChain {

    private LinkedList<SchemaVersionDescriptor> descriptorList;
 
    /**
     * Instantiate a SchemaVersionDescriptorChain
     */
    public SchemaVersionDescriptorChain() {
        super();
        this.descriptorList = new LinkedList<SchemaVersionDescriptor>();
    }
    
    /**
     * Add a SchemaVersionDescriptor
     * 
     * @param descriptor
     * @return SchemaVersionDescriptorChain
     */
    public SchemaVersionDescriptorChain append(SchemaVersionDescriptor descriptor) {
        if (descriptor == null) {
            throw new NullPointerException("Attempting to append a null SchemaVersionDescriptor");
        }
        else if(descriptorList.contains(descriptor)) {
            throw new IllegalArgumentException("Attempting to append a SchemaVersionDescriptor that already exists iin the version chain.");
        }
        
        // Links the new descriptor to the current tail in both directions. The first descriptor
        // keeps a null prev, which ends translateDoc's recursion.
        int i = descriptorList.size();
        if (i > 0) {
            SchemaVersionDescriptor pd = descriptorList.get(i-1);
            pd.setNext(descriptor);
            descriptor.setPrev(pd);
        }
        
        descriptorList.add(descriptor);
        
        return this;
    }
    
    /**
     * Return the initial version of the schema
     * 
     * @return SchemaVersionDescriptor
     */
    public SchemaVersionDescriptor getFirstDescriptor() {
        // Throws NoSuchElementException when the chain is empty.
        return descriptorList.getFirst();
    }
    
    /**
     * Return the current version of the schema
     * 
     * @return SchemaVersionDescriptor
     */
    public SchemaVersionDescriptor getLastDescriptor() {
        return descriptorList.getLast();
    }
    
    /**
     * Get an in-order list of all SchemaVersionDescriptors in this chain.
     * 
     * @return List<SchemaVersionDescriptor>
     */
    public List<SchemaVersionDescriptor> getDescriptors() {
        // A copy, so callers cannot reorder the chain; the prev/next links are unaffected.
        return new ArrayList<SchemaVersionDescriptor>(this.descriptorList);
    }
}
