/*
 * A Resource that marks a WADL resource for removal while forwarding every overridden accessor to
 * the wrapped resource, so methods, params and docs the generator adds go to the original.
 * DeployWadlGenerator returns it for resources whose methods are all hidden, and attachTypes
 * removes it from parent resources by instanceof.
 */
package com.torrotix.ds.web.wadl;

import com.sun.research.ws.wadl.Doc;
import com.sun.research.ws.wadl.Param;
import com.sun.research.ws.wadl.Resource;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Wrapper for hidden resources.
 *
 * These are filtered out at the end of generating the WADL file.
 */
public class HiddenResource extends Resource {

    /**
     * The wrapped resource, which receives every read and write made through this wrapper.
     */
    private final Resource delegate;

    /**
     * @param delegate  The delegate resource.
     */
    public HiddenResource(Resource delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<Doc> getDoc() {
        return delegate.getDoc();
    }

    @Override
    public List<Param> getParam() {
        return delegate.getParam();
    }

    @Override
    public List<Object> getMethodOrResource() {
        // Returns the delegate's list, so the child methods and resources added during generation,
        // and the emptiness checks in attachTypes, all see the original's contents.
        return delegate.getMethodOrResource();
    }

    @Override
    public List<Object> getAny() {
        return delegate.getAny();
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public void setId(String value) {
        delegate.setId(value);
    }

    @Override
    public List<String> getType() {
        return delegate.getType();
    }

    @Override
    public String getQueryType() {
        return delegate.getQueryType();
    }

    @Override
    public void setQueryType(String value) {
        delegate.setQueryType(value);
    }

    @Override
    public String getPath() {
        return delegate.getPath();
    }

    @Override
    public void setPath(String value) {
        delegate.setPath(value);
    }

    @Override
    public Map<QName, String> getOtherAttributes() {
        return delegate.getOtherAttributes();
    }
}
