/*
 * Evaluates a precondition script in a sandboxed JavaScript runtime, with the property map exposed
 * to the script as "properties", and reduces the outcome to a boolean. A missing script or map
 * counts as passing, while a non-boolean result or a script error counts as failing.
 */
package com.torrotix.ds.subsys.deploy.workflow.precondition;

import com.torrotix.commons.sandboxedjsruntime.SandboxedJSRuntime;

import java.util.Map;

import org.apache.log4j.Logger;
import org.mozilla.javascript.EvaluatorException;

public class PreconditionRuntime {
    private static final Logger log = Logger.getLogger(PreconditionRuntime.class);

    private String script;
    private Map<String, String> properties;

    public PreconditionRuntime(String script, Map<String, String> properties) {
        this.script = script;
        this.properties = properties;
    }

    public boolean evaluate() {
        boolean result = false;

        // If either input is null, evaluation is skipped and the result is true.
        if (script == null || properties == null) {
            result = true;
        }
        else {
            SandboxedJSRuntime rt = new SandboxedJSRuntime();
            try {
                rt.addContextObject("properties", properties);
                // A non-Boolean return value throws ClassCastException here and leaves the result
                // false; a null return passes the cast and becomes false through the equals check.
                Boolean rawResult = (Boolean)rt.evaluateString(script, "precondition");
                result = Boolean.TRUE.equals(rawResult);
            }
            catch (ClassCastException e) {
                log.error("Precondition script didn't return a boolean: " + script);
            }
            catch (EvaluatorException e) {
                log.error("Precondition script failed", e);
            }
            finally {
                // exit is called on every path, even when an exception not caught above escapes.
                rt.exit();
            }
        }

        return result;
    }
}
