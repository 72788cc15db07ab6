/*
 * Resolves a Tag from a parameter string by id, after UUID conversion, or by name within a tag
 * class. Only the constructor that takes a Class supplies that class, so parameters built any
 * other way can be found only by id.
 */
package com.torrotix.ds.web.param.tag;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class TagParam extends AbstractParam<Tag> {

    private Class<?> tagClass;
    /**
     * Final and assigned in each constructor body; the UUID constructor gets it by delegating to
     * the String constructor.
     */
    private final TagFactory tagFactory;

    public TagParam(Tag value) {
        super(value);
        tagFactory = FactoryLookup.getTagFactory();
    }

    public TagParam(String param, Class<?> tagClass) {
        super(param);

        this.tagClass = tagClass;
        tagFactory = FactoryLookup.getTagFactory();
    }
    
    public TagParam(UUID id) throws WebApplicationException {
        this(id.toString());
    }

    public TagParam(String param) throws WebApplicationException {
        super(param);
        tagFactory = FactoryLookup.getTagFactory();
    }

    @Override
    protected Tag parse(String param) throws Throwable {
        return parseByIdThenName(this::attemptUUIDConversion, tagFactory::getTagForId, n -> {
            if(tagClass == null) return null; // name lookup needs a tag class
            return tagFactory.getTagForName(tagClass, n);
        }, 
        i18nMsg("No tag with id/name"));
    }
}
