/*
 * Converts environment templates to and from XML elements for the versioned-configuration store.
 * toObject reads each attribute, keeps the constructor default when an optional attribute is
 * absent, and resolves the security resource through the global factory lookup. toXML writes the
 * same attribute names back, plus a versionGate child that holds the gate as JSON in CDATA. On
 * read, a versionGate child takes precedence over a versionConditions list; the list is turned
 * into a condition array for EnvironmentGate.fromConditions. Both directions must use the same
 * attribute names, so any change to a constant applies to both.
 */
package com.torrotix.ds.subsys.deploy.config.environment_template;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentGate;
import com.torrotix.security.SecurityResource;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EnvironmentTemplateVCHelper
    extends XMLVCHelper<EnvironmentTemplate> {

    /**
     * Element names for one template and for a collection of templates, returned by
     * getObjectElementName and getObjectCollectionElementName.
     */
    public static final String ENVIRONMENT_TEMPLATE_ELEMENT = "environmentTemplate";
    public static final String ENVIRONMENT_TEMPLATES_ELEMENT = "environmentTemplates";

    /**
     * These names form the stored XML format; renaming one stops the attribute being read from
     * documents written before the change.
     */
    public static final String ID_ATTRIBUTE = "id";
    public static final String RESOURCE_ID_ATTRIBUTE = "resourceId";
    public static final String APP_TEMPLATE_ID_ATTRIBUTE = "appTemplateId";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String DATE_CREATED_ATTRIBUTE = "dateCreated";
    public static final String USER_ID_ATTRIBUTE = "userId";
    public static final String COLOR_ATTRIBUTE = "color";

    public static final String SNAPSHOT_DAYS_ATTRIBUTE = "snapshotDaysToKeep";
    public static final String CLEANUP_COUNT_ATTRIBUTE = "cleanupCountToKeep";
    public static final String CLEANUP_DAYS_ATTRIBUTE = "cleanupDaysToKeep";
    public static final String ENABLE_PROCESS_HISTORY_CLEANUP = "enableProcessHistoryCleanup";
    public static final String USE_SYSTEM_DEFAULT_DAYS = "useSystemDefaultDays";
    public static final String HISTORY_DAYS_ATTRIBUTE = "historyDaysToKeep";

    public static final String LOCK_SNAPSHOTS_ATTRIBUTE = "lockSnapshots";
    public static final String SNAPSHOT_LOCK_TYPE_ATTRIBUTE = "snapshotLockType";
    public static final String REQUIRE_SNAPSHOT_ATTRIBUTE = "requireSnapshot";
    public static final String REQUIRE_APPROVALS_ATTRIBUTE = "requireApprovals";
    public static final String NO_SELF_APPROVALS_ATTRIBUTE = "noSelfApprovals";
    public static final String RESOUCE_TEMPLATE_ID_ATTRIBUTE = "resourceTemplateId";
    public static final String EXEMPT_PROCESSES_ATTRIBUTE = "exemptProcesses";
    public static final String ENVIRONMENT_TYPE_ATTRIBUTE = "environmentTypeId";
    /**
     * Child element holding the gate as JSON; when present on read, any versionConditions element
     * is ignored.
     */
    public static final String VERSION_GATE_ELEMENT = "versionGate";

    public static final String EXTERNAL_APPROVAL_AGENT_ID = "externalApprovalAgentId";
    public static final String EXTERNAL_APPROVAL_AGENT_POOL_ID = "externalApprovalAgentPoolId";
    public static final String EXTERNAL_APPROVAL_PROCESS_ID = "externalApprovalAgentProcessId";

    /**
     * Child list read only when versionGate is absent, and never written by toXML.
     */
    public static final String VERSION_CONDITIONS_ELEMENT = "versionConditions";
    public static final String VERSION_CONDITION_ELEMENT = "versionCondition";
    public static final String VERSION_CONDITION_ORDER_ATTRIBUTE = "order";
    public static final String VERSION_CONDITION_VALUE_ATTRIBUTE = "value";

    @Override
    public EnvironmentTemplate toObject(Element element) {
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        UUID appTemplateId = getUUIDAttribute(element, APP_TEMPLATE_ID_ATTRIBUTE);

        UUID resourceTemplateId = getUUIDAttribute(element, RESOUCE_TEMPLATE_ID_ATTRIBUTE);
        String name = element.getAttribute(NAME_ATTRIBUTE);
        String userId = element.getAttribute(USER_ID_ATTRIBUTE);
        String lockTypeString = element.getAttribute(SNAPSHOT_LOCK_TYPE_ATTRIBUTE);
        Snapshot.SnapshotLockType lockType = null;
        // An empty or missing attribute leaves the lock type null; otherwise the text must match
        // an enum constant name exactly, or valueOf throws IllegalArgumentException and the whole
        // read fails.
        if (StringUtils.isNotEmpty(lockTypeString)) {
            lockType = Snapshot.SnapshotLockType.valueOf(lockTypeString);
        }

        String resourceId = element.getAttribute(RESOURCE_ID_ATTRIBUTE);
        // The resource id comes from the element and is resolved through the global factory, so
        // the factory lookup must be ready before any template is read.
        SecurityResource resource =
            FactoryLookup.getSecurityResourceFactory().getResourceById(resourceId);

        // Identity fields go through the constructor; the remaining fields are assigned directly
        // below.
        EnvironmentTemplate result = new EnvironmentTemplate(resource, id, appTemplateId, resourceTemplateId);
        result.name = name;
        result.userId = userId;
        result.description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        result.dateCreated = getLongAttribute(element, DATE_CREATED_ATTRIBUTE);
        result.color = element.getAttribute(COLOR_ATTRIBUTE);
        result.cleanupCountToKeep = getIntegerAttribute(element, CLEANUP_COUNT_ATTRIBUTE);
        result.cleanupDaysToKeep = getIntegerAttribute(element, CLEANUP_DAYS_ATTRIBUTE);

        // The boxed getters return null when a value is unavailable, and each null check leaves
        // the field at its constructor default instead of overwriting it.
        Boolean enableProcessHistoryCleanup = getBooleanAttribute(element, ENABLE_PROCESS_HISTORY_CLEANUP);
        if (enableProcessHistoryCleanup != null) {
            result.enableProcessHistoryCleanup = enableProcessHistoryCleanup;
        }

        Boolean useSystemDefaultDays = getBooleanAttribute(element, USE_SYSTEM_DEFAULT_DAYS);
        if (useSystemDefaultDays != null) {
            result.useSystemDefaultDays = useSystemDefaultDays;
        }

        Long historyDaysToKeep = getLongAttribute(element, HISTORY_DAYS_ATTRIBUTE);
        if (historyDaysToKeep != null) {
            if (historyDaysToKeep == -1) {
                // -1 is replaced with a 365 day retention
                historyDaysToKeep = 365L;
            }
            // Because -1 is rewritten before assignment, a template read with -1 and written again
            // by toXML carries "365" from then on.
            result.historyDaysToKeep = historyDaysToKeep;
        }

        Long snapshotDaysToKeep = getLongAttribute(element, SNAPSHOT_DAYS_ATTRIBUTE);
        if (snapshotDaysToKeep != null) {
            result.snapshotDaysToKeep = snapshotDaysToKeep;
        }

        Boolean lockSnaphotsAttr = getBooleanAttribute(element, LOCK_SNAPSHOTS_ATTRIBUTE);
        if (lockSnaphotsAttr != null) {
            result.lockSnapshots = lockSnaphotsAttr;
        }
        result.snapshotLockType = lockType;

        result.requireApprovals = getBooleanAttribute(element, REQUIRE_APPROVALS_ATTRIBUTE);

        // retrieve value; handle case where value was not serialized
        Boolean noSelfApprovals = getBooleanAttribute(element, NO_SELF_APPROVALS_ATTRIBUTE);
        if (noSelfApprovals != null) {
            result.noSelfApprovals = noSelfApprovals;
        }

        String agentId = element.getAttribute(EXTERNAL_APPROVAL_AGENT_ID);
        // DOM getAttribute returns an empty string for a missing attribute, so the isEmpty test is
        // what keeps the field unset when the attribute is absent.
        if (agentId != null && !agentId.isEmpty()) {
            result.externalApprovalAgentId = agentId;
        }

        String agentPoolId = element.getAttribute(EXTERNAL_APPROVAL_AGENT_POOL_ID);
        if (agentPoolId != null && !agentPoolId.isEmpty()) {
            result.externalApprovalAgentPoolId = agentPoolId;
        }


        String externalApprovalProcessId = element.getAttribute(EXTERNAL_APPROVAL_PROCESS_ID);
        if (externalApprovalProcessId != null && !externalApprovalProcessId.isEmpty()) {
            // Only a non-empty attribute is parsed, so an absent process id stays null, which
            // matches toXML writing this attribute only when the id is set.
            result.externalApprovalProcessId = UUIDUtil.fromString(externalApprovalProcessId);
        }


        Boolean requireSnapshot = getBooleanAttribute(element, REQUIRE_SNAPSHOT_ATTRIBUTE);
        if (requireSnapshot != null) {
            result.requireSnapshot = requireSnapshot;
        }

        // Stored as raw text; a missing attribute gives an empty string, not null.
        result.exemptProcesses = element.getAttribute(EXEMPT_PROCESSES_ATTRIBUTE);
        result.environmentTypeId = getUUIDAttribute(element, ENVIRONMENT_TYPE_ATTRIBUTE);
        // Both children are looked up first so the branch below can prefer the gate over the
        // conditions.
        Element conditionsElement = getVCDOMFactory().getFirstChild(element, VERSION_CONDITIONS_ELEMENT);
        Element gateElement = getVCDOMFactory().getFirstChild(element, VERSION_GATE_ELEMENT);
        if (gateElement != null) {
            String gateJSON = DOMUtils.getChildText(gateElement);
            try {
                // Malformed gate JSON is wrapped in a RuntimeException, which aborts the whole
                // conversion instead of returning a template without a gate.
                result.environmentGate = new EnvironmentGate(new JSONObject(gateJSON));
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        else if (conditionsElement != null) {

            // Each versionCondition becomes one inner array of its comma-separated values; for
            // example value="A,B" then value="C" gives [["A","B"],["C"]].
            JSONArray conditions = new JSONArray();
            List<Element> conditionElements =
                getVCDOMFactory().getChildElementList(conditionsElement, VERSION_CONDITION_ELEMENT);
            if (conditionElements != null) {
                for (Element condition : conditionElements) {
                    JSONArray statuses = new JSONArray();
                    // split keeps surrounding spaces, and an empty value gives [""], so one blank
                    // status is added, not an empty list.
                    String[] values = condition.getAttribute(VERSION_CONDITION_VALUE_ATTRIBUTE).split(",");
                    for (String value : values) {
                        statuses.put(value);
                    }
                    conditions.put(statuses);
                }
            }
            try {
                // Any failure while building the gate from conditions is rethrown unchecked, as
                // with the JSON branch.
                result.environmentGate = EnvironmentGate.fromConditions(conditions);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    @Override
    public Element toXML(EnvironmentTemplate object, Document doc) {
        // The element name comes from getObjectElementName so it matches what the collection
        // reader expects.
        Element element = doc.createElement(getObjectElementName());
        // getId and getApplicationTemplateId are dereferenced, so both must be non-null before
        // serializing.
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(APP_TEMPLATE_ID_ATTRIBUTE, object.getApplicationTemplateId().toString());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        element.setAttribute(RESOURCE_ID_ATTRIBUTE, object.getSecurityResourceId());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.description);
        element.setAttribute(DATE_CREATED_ATTRIBUTE,
                Long.toString(object.dateCreated));
        element.setAttribute(USER_ID_ATTRIBUTE, object.userId);
        element.setAttribute(COLOR_ATTRIBUTE, object.color);

        // Numbers are written as decimal strings and read back with getLongAttribute and
        // getIntegerAttribute.
        element.setAttribute(SNAPSHOT_DAYS_ATTRIBUTE, Long.toString(object.snapshotDaysToKeep));
        element.setAttribute(CLEANUP_COUNT_ATTRIBUTE, Integer.toString(object.cleanupCountToKeep));
        element.setAttribute(CLEANUP_DAYS_ATTRIBUTE, Integer.toString(object.cleanupDaysToKeep));
        element.setAttribute(HISTORY_DAYS_ATTRIBUTE, Long.toString(object.historyDaysToKeep));

        element.setAttribute(ENABLE_PROCESS_HISTORY_CLEANUP, Boolean.toString(object.enableProcessHistoryCleanup));
        element.setAttribute(USE_SYSTEM_DEFAULT_DAYS, Boolean.toString(object.useSystemDefaultDays));

        element.setAttribute(REQUIRE_APPROVALS_ATTRIBUTE, Boolean.toString(object.requireApprovals));
        element.setAttribute(NO_SELF_APPROVALS_ATTRIBUTE, Boolean.toString(object.noSelfApprovals));
        // Lock and snapshot flags are read through the getters here, while the other flags are
        // read from fields directly.
        element.setAttribute(LOCK_SNAPSHOTS_ATTRIBUTE, Boolean.toString(object.isLockSnapshots()));
        element.setAttribute(EXEMPT_PROCESSES_ATTRIBUTE, object.exemptProcesses);
        element.setAttribute(REQUIRE_SNAPSHOT_ATTRIBUTE, Boolean.toString(object.isRequireSnapshot()));

        element.setAttribute(EXTERNAL_APPROVAL_AGENT_ID, object.externalApprovalAgentId);
        element.setAttribute(EXTERNAL_APPROVAL_AGENT_POOL_ID, object.externalApprovalAgentPoolId);
        if (object.externalApprovalProcessId != null) {
            element.setAttribute(EXTERNAL_APPROVAL_PROCESS_ID, object.externalApprovalProcessId.toString());
        }

        UUID environmentTypeId = object.getEnvironmentTypeId();

        if (environmentTypeId != null) {
            element.setAttribute(ENVIRONMENT_TYPE_ATTRIBUTE, environmentTypeId.toString());
        }

        // The lock type is written only when set; toObject treats an absent attribute as null.
        Snapshot.SnapshotLockType type = object.getSnapshotLockType();
        if (type != null) {
            element.setAttribute(SNAPSHOT_LOCK_TYPE_ATTRIBUTE, type.toString());
        }

        String resourceTemplateId = null;
        // The id is converted to text only when present; otherwise null is passed to setAttribute.
        if (object.resourceTemplateId != null) {
            resourceTemplateId = object.resourceTemplateId.toString();
        }
        element.setAttribute(RESOUCE_TEMPLATE_ID_ATTRIBUTE, resourceTemplateId);

        Element gateElement = doc.createElement(VERSION_GATE_ELEMENT);
        // The gate child is attached only when a gate exists, so a template without one is written
        // with neither gate nor conditions and reads back with no gate.
        if (object.environmentGate != null) {
            String gateJSON = object.environmentGate.getGateString();
            // CDATA lets the JSON text be stored without escaping its quotes or angle brackets.
            CDATASection json = doc.createCDATASection(gateJSON);
            gateElement.appendChild(json);
            element.appendChild(gateElement);
        }
        return element;
    }

    @Override
    public String getObjectElementName() {
        return ENVIRONMENT_TEMPLATE_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return ENVIRONMENT_TEMPLATES_ELEMENT;
    }

    @Override
    public Class<EnvironmentTemplate> getPersistentClass() {
        return EnvironmentTemplate.class;
    }

    /**
     * Fetched from the global lookup on every call instead of being cached in a field.
     */
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
