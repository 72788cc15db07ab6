/*
 * Resolves a request parameter into a PostProcessingScript. A UUID is looked up through getScript
 * and a name through getScriptForName, both on one factory from FactoryLookup. No parent param is
 * involved, so names are matched without any scope. A UUID argument is converted to its string
 * form first.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.script.PostProcessingScript;
import com.torrotix.ds.subsys.script.PostProcessingScriptFactory;

import java.util.UUID;

public class PostProcessingScriptParam extends AbstractParam<PostProcessingScript> {
    
    /**
     * Set by the field initializer for every constructor, including the one that takes an existing
     * script.
     */
    private PostProcessingScriptFactory factory = FactoryLookup.getPostProcessingScriptFactory();
    
    public PostProcessingScriptParam(String param) {
        super(param);
    }
    
    public PostProcessingScriptParam(UUID uuid) {
        super(uuid.toString());
    }
    
    public PostProcessingScriptParam(PostProcessingScript value) {
        super(value);
    }

    @Override
    protected PostProcessingScript parse(String param) throws Throwable {
        return parseByIdThenName(
                this::attemptUUIDConversion,
                factory::getScript,
                factory::getScriptForName,
                i18nMsg("No post processing script for given name/id"));
    }
    
}
