/*
 * Tries its generators in the order given and returns the first diff that one of them produces.
 * A generator that cannot read the files (DiffGenerationException) passes the work to the next;
 * if none succeeds, the last failure is thrown. For example, a resource-tree generator followed by
 * a line generator gives a tree diff for two JSON resource trees and a line diff for anything
 * else.
 */
package com.torrotix.ds.subsys.deploy.logs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class CompositeDiffGenerator implements DiffGenerator {

    private static final Logger log = Logger.getLogger(CompositeDiffGenerator.class);

    private final List<DiffGenerator> generators;

    public CompositeDiffGenerator(DiffGenerator... generators) {
        if (generators == null || generators.length == 0) {
            throw new IllegalArgumentException("At least one diff generator is needed");
        }
        this.generators = Collections.unmodifiableList(Arrays.asList(generators.clone()));
    }

    @Override
    public JSONObject generateDiff() throws DiffGenerationException {
        DiffGenerationException lastFailure = null;
        for (DiffGenerator generator : generators) {
            try {
                return generator.generateDiff();
            }
            catch (DiffGenerationException e) {
                if (log.isDebugEnabled()) {
                    log.debug(generator.getClass().getSimpleName() + " could not diff the files: "
                            + e.getMessage());
                }
                lastFailure = e;
            }
        }
        throw lastFailure;
    }
}
