/*
 * Holds one rule for selecting agents into a dynamic group and tests agents against it. fromJSON
 * reads the type, typeValue, comparison and value keys, turns the two enum names into constants
 * and rejects a blank value before calling the private constructor, so instances cannot be changed
 * afterwards. matchesAgent picks either the agent's name or one of its properties and applies the
 * comparison to it. allConditionsMatch combines a collection of conditions with a logical AND.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.agent.DynamicGroupAgent;

import java.util.Collection;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class ResourceCondition {
    private static final Logger log = Logger.getLogger(ResourceCondition.class);
    
    public enum ConditionType {
        NAME, PROPERTY, TYPE
    }

    public enum ConditionComparison {
        EQUALS, CONTAINS, STARTS_WITH, ENDS_WITH, NOT_EQUALS, NOT_CONTAINS, NOT_STARTS_WITH, NOT_ENDS_WITH, REGEX
    }

    public static ResourceCondition fromJSON(JSONObject json) {
        String typeString = JSONUtilities.getStringFromJsonObject(json, "type");
        // valueOf is case-sensitive and accepts only exact constant names, so "name" or an unknown
        // word throws IllegalArgumentException; the same holds for the comparison on the next
        // lines.
        ConditionType type = ConditionType.valueOf(typeString);
        String typeValue = JSONUtilities.getStringFromJsonObject(json, "typeValue");
        String comparisonString = JSONUtilities.getStringFromJsonObject(json, "comparison");
        ConditionComparison comparison = ConditionComparison.valueOf(comparisonString);
        String value = JSONUtilities.getStringFromJsonObject(json, "value");
        // The blank check covers empty and whitespace-only values; typeValue is not checked, so a
        // PROPERTY condition without a property name still parses.
        if (StringUtils.isBlank(value)) {
            throw new TranslatableException("Comparison value must not be blank");
        }
        
        return new ResourceCondition(type, typeValue, comparison, value);
    }
    
    public static boolean allConditionsMatch(Collection<ResourceCondition> conditions, DynamicGroupAgent agent) {
        // An empty collection returns false rather than the vacuous true of allMatch, so a group
        // with no conditions matches no agent; evaluation stops at the first condition that fails.
        return !conditions.isEmpty() && conditions.stream().allMatch(cond -> cond.matchesAgent(agent));
    }

    private ConditionType type;
    private String typeValue;
    private ConditionComparison comparison;
    private String value;

    private ResourceCondition(ConditionType type, String typeValue, ConditionComparison comparison, String value) {
        this.type = type;
        this.typeValue = typeValue;
        this.comparison = comparison;
        this.value = value;
    }

    public ConditionType getType() {
        return type;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public ConditionComparison getComparison() {
        return comparison;
    }

    public String getValue() {
        return value;
    }

    public boolean matchesAgent(DynamicGroupAgent agent) {
        boolean matches = true;

        // checkValue will be a string we perform the conditional checking against
        // based on the config on this object
        String checkValue = null;

        // TYPE exists in the enum but falls to the default case and throws, so fromJSON accepts a
        // TYPE condition that then fails only when it is evaluated.
        switch (getType()) {
        case NAME:
            checkValue = agent.getName();
            break;
        case PROPERTY:
            // typeValue names the property to read; when getProperty returns null, control goes to
            // the else branch below and the agent does not match.
            checkValue = agent.getProperty(getTypeValue());
            break;
        default:
            throw new RuntimeException("Unsupported condition type: " + getType());
        }

        // if we didn't find the property, it's not a match
        if (checkValue != null) {

            String conditionValue = getValue();

            // All comparisons are case-sensitive; for an agent named "web-01", STARTS_WITH "web"
            // matches, while NOT_CONTAINS "01" and EQUALS "WEB-01" do not.
            switch (getComparison()) {
            case EQUALS:
                if (!checkValue.equals(conditionValue)) {
                    matches = false;
                }
                break;
            case NOT_EQUALS:
                if (checkValue.equals(conditionValue)) {
                    matches = false;
                }
                break;
            case CONTAINS:
                if (!checkValue.contains(conditionValue)) {
                    matches = false;
                }
                break;
            case STARTS_WITH:
                if (!checkValue.startsWith(conditionValue)) {
                    matches = false;
                }
                break;
            case ENDS_WITH:
                if (!checkValue.endsWith(conditionValue)) {
                    matches = false;
                }
                break;
            case NOT_CONTAINS:
                if (checkValue.contains(conditionValue)) {
                    matches = false;
                }
                break;
            case NOT_STARTS_WITH:
                if (checkValue.startsWith(conditionValue)) {
                    matches = false;
                }
                break;
            case NOT_ENDS_WITH:
                if (checkValue.endsWith(conditionValue)) {
                    matches = false;
                }
                break;
            // String.matches requires the whole value to match and compiles the pattern on every
            // call: "web-01" fails against "web" but matches "web.*".
            case REGEX:
                try {
                    if (!checkValue.matches(conditionValue)) {
                        matches = false;
                    }
                }
                catch (PatternSyntaxException e) {
                    log.error("Invalid regex pattern entered into Dynamic Resource " + conditionValue);
                    matches = false;
                }
                break;
            default:
                throw new RuntimeException("Unsupported comparison type: " + getComparison());
            }
        }
        else {
            matches = false;
        }

        return matches;
    }
}
