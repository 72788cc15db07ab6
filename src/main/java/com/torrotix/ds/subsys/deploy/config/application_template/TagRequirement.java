/*
 * Holds one rule of an application template: how many components carrying a given tag an
 * application must have, compared as equal to, more than or less than a number. isValidAmount
 * applies the rule to a count; equality and hashing use tag, type and number together, so
 * identical rules collapse into one entry in a HashSet; toJSON exports the rule with its tag.
 */
package com.torrotix.ds.subsys.deploy.config.application_template;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.web.rest.tag.TagResource;

import java.io.Serializable;

import org.codehaus.jettison.json.JSONObject;

public class TagRequirement implements Serializable {
    private static final long serialVersionUID = 1293746262000299814L;
    private int number;
    private Tag tag;
    private TagRequirementType type;

    public enum TagRequirementType {
        EQUALS, GREATER_THAN, LESS_THAN
    }

    /**
     * Sets the fields without the checks made by setNumber and setTag.
     */
    public TagRequirement(Tag tag, int number, TagRequirementType type) {
        this.number = number;
        this.tag = tag;
        this.type = type;
    }

    /**
     * @return the number
     */
    public int getNumber() {
        return number;
    }

    /**
     * @param number the number to set
     *
     * @throws IllegalArgumentException Thrown if number is less than zero.
     */
    public void setNumber(int number) {
        // Zero is allowed, so a rule can ask for no components with the tag.
        if (number < 0) {
            throw new IllegalArgumentException("Cannot require negative amount of components");
        }
        this.number = number;
    }

    /**
     * @return the tag
     */
    public Tag getTag() {
        return this.tag;
    }

    /**
     * @param tag the tag to set
     *
     * @throws IllegalArgumentException Thrown if tag is not for a component.
     */
    public void setTag(Tag tag) {
        // Tags are compared by their object type name with Component's simple class name, so only
        // component tags are accepted here.
        if (!tag.getObjectTypeName().equals(Component.class.getSimpleName())) {
            throw new IllegalArgumentException(
                    "Only component tags can be used as requirements in application templates.");
        }
        this.tag = tag;
    }

    /**
     * @return the type
     */
    public TagRequirementType getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(TagRequirementType type) {
        this.type = type;
    }

    /**
     * Determines if a given amount of components is valid for this instance.
     * @param amount The number of components to validate.
     *
     * @return True iff the amount of components satisfies the requirement of this tag.
     */
    public boolean isValidAmount(int amount) {
        // The comparisons are strict: with number 2, EQUALS accepts only 2, GREATER_THAN accepts 3
        // and above, and LESS_THAN accepts 0 or 1. A null type matches no branch and gives false.
        boolean result = false;
        if (TagRequirementType.EQUALS.equals(getType())) {
            result = amount == getNumber();
        }
        else if (TagRequirementType.GREATER_THAN.equals(getType())) {
            result = amount > getNumber();
        }
        else if (TagRequirementType.LESS_THAN.equals(getType())) {
            result = amount < getNumber();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two requirements are equal only when tag, type and number all match; a null tag or type
        // on this instance throws NullPointerException.
        boolean result = true;
        if (obj instanceof TagRequirement) {
            TagRequirement requirement = (TagRequirement) obj;
            if (!getTag().equals(requirement.getTag())) {
                result = false;
            }
            if (!getType().equals(requirement.getType())) {
                result = false;
            }
            if (getNumber() != requirement.getNumber()) {
                result = false;
            }
        }
        else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hashcode = 13;
        hashcode = hashcode * 23 + getTag().hashCode();
        // The type is hashed by its name string, which gives the same value on every run, while an
        // enum's own hashCode is identity-based. With h the tag hash, the result is
        // (13*23+h)*23+nameHash, times 23, plus number.
        hashcode = hashcode * 23 + getType().toString().hashCode();
        hashcode = hashcode * 23 + getNumber();
        return hashcode;
    }

    /**
     * Converts this instance to JSON for export.
     * @return JSON representation.
     *
     * @throws Exception Thrown if there is a problem converting some elements during JSON creation.
     */
    public JSONObject toJSON() throws Exception {
        JSONObject requirementJSON = new JSONObject();
        requirementJSON.put("type", getType());
        requirementJSON.put("number", getNumber());
        // The tag is nested in its export JSON form from TagResource, and the type is put as the
        // enum value itself.
        JSONObject tagObject = getTagResource().toJSON(getTag(), JSONOutputType.EXPORT);
        requirementJSON.put("tag", tagObject);
        return requirementJSON;
    }

    private TagResource getTagResource() {
        return new TagResource();
    }
}
