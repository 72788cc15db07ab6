/*
 * Converts reports to and from XML elements for the XMLVCHelper framework. toXML writes a report's
 * scalar fields as attributes on a "report" element, with nested "properties" and "hiddenColumns"
 * lists. toObject reads the same layout back and rebuilds the report through the factory obtained
 * from FactoryLookup rather than constructing it directly. Both directions share the constants
 * below, so renaming one changes the format for both. The three scheduling attributes are written
 * and read only as a group.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class for converting the Report Object to XML
 */
public class ReportVCHelper extends XMLVCHelper<Report> {

    public static final String REPORT_ELEMENT = "report";
    public static final String REPORTS_ELEMENT = "reports";
    public static final String PROPERTIES_ELEMENT = "properties";
    public static final String PROPERTY_ELEMENT = "property";
    /**
     * Report, property and column names all use "name", so these constants are equal; they do not
     * clash because they sit on different elements.
     */
    public static final String PROPERTY_NAME_ATTRIBUTE = "name";
    public static final String PROPERTY_VALUE_ATTRIBUTE = "value";
    public static final String HIDDEN_COLUMNS_ELEMENT = "hiddenColumns";
    public static final String HIDDEN_COLUMN_ELEMENT = "hiddenColumn";
    public static final String COLUMN_NAME_ATTRIBUTE = "name";

    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String CLASS_ATTRIBUTE = "class";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String SHARED_ATTRIBUTE = "shared";
    public static final String SYSTEM_ATTRIBUTE = "system";
    public static final String OWNER_ATTRIBUTE = "owner";
    public static final String CREATED_ATTRIBUTE = "created";
    public static final String SCHEDULED_START_DATE_ATTRIBUTE = "scheduledStartDate";
    public static final String RECURRENCE_PATTERN_ATTRIBUTE = "recurrencePattern";
    public static final String RECURRING_ENTRY_ID_ATTRIBUTE = "recurringEntryId";

    @Override
    public String getObjectElementName() {
        return REPORT_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return REPORTS_ELEMENT;
    }

    @Override
    public Report toObject(Element element) {
        Report result = null;
        Map<String,String> props = new HashMap<String,String>();
        List<String> hiddenColumns = new ArrayList<String>();

        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        String name = element.getAttribute(NAME_ATTRIBUTE);
        String className = element.getAttribute(CLASS_ATTRIBUTE);
        String description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        String created = element.getAttribute(CREATED_ATTRIBUTE);
        // DOM getAttribute returns an empty string for a missing attribute, so an absent flag
        // becomes false; only "true", in any case, yields true.
        Boolean shared = Boolean.valueOf(element.getAttribute(SHARED_ATTRIBUTE));
        Boolean system = Boolean.valueOf(element.getAttribute(SYSTEM_ATTRIBUTE));
        String startDate = element.getAttribute(SCHEDULED_START_DATE_ATTRIBUTE);
        String recurrencePattern = element.getAttribute(RECURRENCE_PATTERN_ATTRIBUTE);
        String recurringEntryId = element.getAttribute(RECURRING_ENTRY_ID_ATTRIBUTE);

        // getElementsByTagName searches all descendants, and only the first match in document
        // order is read.
        NodeList propertiesElements = element.getElementsByTagName(PROPERTIES_ELEMENT);
        if (propertiesElements.getLength() != 0) {
            Node propertiesNode = propertiesElements.item(0);
            NodeList children = propertiesNode.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                // Only element children named "property" are read, so whitespace text nodes
                // between them are skipped.
                if (childNode.getNodeName().equals(PROPERTY_ELEMENT)) {

                    // getNamedItem returns null for a missing attribute, so every property element
                    // must carry both name and value or this line throws.
                    String propName = childNode.getAttributes().getNamedItem(PROPERTY_NAME_ATTRIBUTE).getNodeValue();
                    String propValue = childNode.getAttributes().getNamedItem(PROPERTY_VALUE_ATTRIBUTE).getNodeValue();

                    // If a property name repeats, the later value replaces the earlier one.
                    props.put(propName, propValue);
                }
            }
        }

        NodeList hiddenColumnsElements = element.getElementsByTagName(HIDDEN_COLUMNS_ELEMENT);
        if (hiddenColumnsElements.getLength() != 0) {
            Node columnsNode = hiddenColumnsElements.item(0);
            NodeList children = columnsNode.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode.getNodeName().equals(HIDDEN_COLUMN_ELEMENT)) {

                    String columnName = childNode.getAttributes().getNamedItem(COLUMN_NAME_ATTRIBUTE).getNodeValue();
                    // Column names keep document order, and duplicates are kept.
                    hiddenColumns.add(columnName);
                }
            }
        }

        Date createdDate = null;
        // isNumeric treats an empty string as numeric, hence the blank check. Only plain digits
        // pass, so "1234" becomes new Date(1234), while "-5" or an absent attribute leaves the
        // date null.
        if (StringUtils.isNumeric(created) && StringUtils.isNotBlank(created)) {
            createdDate = new Date(Long.parseLong(created));
        }

        // Scheduling is restored only when all three attributes are present, matching the
        // all-or-nothing write in toXML.
        if (StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(recurrencePattern)
                && StringUtils.isNotEmpty(recurringEntryId)) {
            // A non-numeric start date throws NumberFormatException here, because only emptiness
            // was checked.
            long startDateLong = Long.parseLong(startDate);
            UUID recurringEntryUUID = UUIDUtil.fromString(recurringEntryId);
            result = getReportFactory().restoreReport(id, className, name, description, createdDate,
                    shared, system, props, hiddenColumns, startDateLong, recurrencePattern, recurringEntryUUID);
        }
        else {
            // A start of 0 with a null pattern and null entry id is the unscheduled form; toXML
            // skips the scheduling attributes when the start date is 0.
            result = getReportFactory().restoreReport(id, className, name, description, createdDate,
                    shared, system, props, hiddenColumns, 0L, null, null);
        }

        return result;
    }

    @Override
    public Element toXML(Report report, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        // The report id must be non-null, because toString is called on it directly.
        element.setAttribute(ID_ATTRIBUTE, report.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, report.getName());
        // The runtime class name is recorded, so a subclass is written under its own name;
        // toObject passes it to the factory as className.
        element.setAttribute(CLASS_ATTRIBUTE, report.getClass().getName());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, report.getDescription());
        // Owner is written only when non-empty, and toObject never reads it back.
        if (StringUtils.isNotEmpty(report.getOwner())) {
            element.setAttribute(OWNER_ATTRIBUTE, report.getOwner());
        }
        element.setAttribute(SHARED_ATTRIBUTE, String.valueOf(report.isShared()));
        element.setAttribute(SYSTEM_ATTRIBUTE, String.valueOf(report.isSystem()));
        Date createdDate = report.getCreatedDate();
        if (createdDate != null) {
            // Written as epoch milliseconds, the form parsed by Long.parseLong in toObject.
            element.setAttribute(CREATED_ATTRIBUTE, String.valueOf(createdDate.getTime()));
        }

        Element propertiesElement = doc.createElement(PROPERTIES_ELEMENT);
        for (String propName : report.getPropertyNames()) {
            Element propertyElement = doc.createElement(PROPERTY_ELEMENT);
            propertyElement.setAttribute(PROPERTY_NAME_ATTRIBUTE, propName);
            propertyElement.setAttribute(PROPERTY_VALUE_ATTRIBUTE, report.getProperty(propName));
            propertiesElement.appendChild(propertyElement);
        }
        // An empty properties element is still appended; on reading, it is found and adds nothing.
        element.appendChild(propertiesElement);

        Element columnsElement = doc.createElement(HIDDEN_COLUMNS_ELEMENT);
        for (String columnName : report.getHiddenColumns()) {
            Element columnElement = doc.createElement(HIDDEN_COLUMN_ELEMENT);
            columnElement.setAttribute(COLUMN_NAME_ATTRIBUTE, columnName);
            columnsElement.appendChild(columnElement);
        }
        element.appendChild(columnsElement);

        // All three scheduling values must be set, or none are written. For example, a pattern
        // with a null entry id drops the whole schedule.
        if (StringUtils.isNotEmpty(report.getRecurrencePattern())
                && report.getRecurringEntryId() != null
                && report.getScheduledStartDate() != 0L) {
            element.setAttribute(RECURRENCE_PATTERN_ATTRIBUTE, report.getRecurrencePattern());
            element.setAttribute(RECURRING_ENTRY_ID_ATTRIBUTE, report.getRecurringEntryId().toString());
            element.setAttribute(SCHEDULED_START_DATE_ATTRIBUTE,
                    String.valueOf(report.getScheduledStartDate()));
        }

        return element;
    }

    @Override
    public Class<Report> getPersistentClass() {
        return Report.class;
    }

    private ReportFactory getReportFactory() {
        // The factory is looked up on each call rather than cached in a field.
        return FactoryLookup.getReportFactory();
    }
}
