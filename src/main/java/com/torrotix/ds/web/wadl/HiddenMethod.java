/*
 * A Method that marks a WADL method for removal from the output while still behaving like the
 * wrapped one. Every accessor it overrides reads and writes the delegate, so docs, requests and
 * responses the generator adds after wrapping land on the original object. DeployWadlGenerator
 * detects it with instanceof and removes it in attachTypes.
 */
package com.torrotix.ds.web.wadl;

import com.sun.research.ws.wadl.Doc;
import com.sun.research.ws.wadl.Method;
import com.sun.research.ws.wadl.Request;
import com.sun.research.ws.wadl.Response;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Wrapper for hidden methods.
 *
 * These are filtered out at the end of generating the WADL file.
 */
// package visibility for access by DeployWadlGenerator
class HiddenMethod extends Method {

    /**
     * The wrapped method, which receives every read and write made through this wrapper.
     */
    private final Method delegate;

    /**
     * @param delegate  The delegate method to wrap.
     */
    HiddenMethod(Method delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<Doc> getDoc() {
        // Returns the delegate's live list, so the doc that createMethod adds after wrapping
        // reaches the original.
        return delegate.getDoc();
    }

    @Override
    public Request getRequest() {
        return delegate.getRequest();
    }

    @Override
    public void setRequest(Request value) {
        delegate.setRequest(value);
    }

    @Override
    public List<Response> getResponse() {
        return delegate.getResponse();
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
    public String getName() {
        return delegate.getName();
    }

    @Override
    public void setName(String value) {
        delegate.setName(value);
    }

    @Override
    public String getHref() {
        return delegate.getHref();
    }

    @Override
    public void setHref(String value) {
        delegate.setHref(value);
    }

    @Override
    public Map<QName, String> getOtherAttributes() {
        return delegate.getOtherAttributes();
    }
}
