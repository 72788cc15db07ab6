/*
 * Reads property definitions from an XML file and merges them into a stored property sheet
 * definition that belongs to a group. getRootElement parses the file into a DOM root. load takes
 * one property-def-group element and either updates the definition of that name or creates and
 * saves a new one. When updating, it adds new properties, overwrites the fields of matching ones
 * and deletes stored ones the XML no longer lists. readPropertyDefintion turns one property
 * element into a PropDef and serves both paths.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.XMLParserFactoryHardener;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.hibernate.Session;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PropSheetDefLoader {
    /**
     * Supplies the Hibernate session, which load uses only when it creates a new definition.
     */
    private final TxManagerReference txman;
    private final File inputFile;

    /**
     * Use to load the property definitions from the XML definition
     * @param inputFile the XML file holding the definitions
     */
    public PropSheetDefLoader(File inputFile) {
        // Uses the shared UDTxManagerReference instance, while the package-private constructor
        // lets a caller supply another transaction manager.
        this(UDTxManagerReference.INSTANCE, inputFile);
    }

    /**
     * @param txman the transaction manager used for persisting
     * @param inputFile the XML file holding the definitions
     */
    PropSheetDefLoader(TxManagerReference txman, File inputFile) {
        this.txman = txman;
        // The checks come after the assignments but still throw NullPointerException from the
        // constructor, so no loader is built with a null manager or file.
        Objects.requireNonNull(txman);
        this.inputFile = inputFile;
        Objects.requireNonNull(inputFile);
    }

    /**
     * Load a property def group in the xml file
     * @param propSheetGroup
     * @param ePropertyDefGroup
     * @return the property definition group that was persisted
     */
    public PropSheetDef load(PropSheetGroup propSheetGroup, Element ePropertyDefGroup) {
        // Any other root tag is rejected before anything is read or changed.
        if (!ePropertyDefGroup.getTagName().equals("property-def-group")) {
            throw new RuntimeException("Not a property-def-group xml!");
        }

        String name = ePropertyDefGroup.getAttribute("name");

        // The name attribute alone decides between the update branch and the create branch.
        PropSheetDef psdef = propSheetGroup.getPropSheetDef(name);
        if (psdef != null) {
            // delete removed properties
            List<PropDef> removals = psdef.getDirectPropDefList();

            List<Element> eprops = DOMUtils.getChildElementList(ePropertyDefGroup, "property");

            for (Element eprop : eprops) {
                // The parsed PropDef names psdef as its owner but is not added to it here, so in
                // the update branch it only carries the XML values.
                PropDef pdef = readPropertyDefintion(eprop, psdef);

                // Check to see if a prop def with this name
                // already exists. If it does, we'll treat the
                // xml definition as authoritative and override
                // whatever is already stored.
                //
                String propertyName = pdef.getName();
                // Properties are matched by name, so renaming a property in the XML deletes the
                // old one and adds a new one.
                PropDef existingPDef = psdef.getPropDef(propertyName);
                if (existingPDef == null) {
                    psdef.addPropDef(pdef);
                }
                else {
                    // remove from removals
                    removals.remove(existingPDef);

                    // update
                    existingPDef.setDescription(pdef.getDescription());
                    existingPDef.setPlaceholder(pdef.getPlaceholder());
                    existingPDef.setDefaultValue(pdef.getDefaultValue());
                    existingPDef.setLabel(pdef.getLabel());
                    existingPDef.setPattern(pdef.getPattern());
                    existingPDef.setHidden(pdef.isHidden());
                    existingPDef.setRequired(pdef.isRequired());
                    existingPDef.setType(pdef.getType());

                    // Allowed values are replaced wholesale with fresh value and label pairs, so
                    // values dropped from the XML do not linger.
                    existingPDef.removeAllAllowedValues();
                    for (PropDefAllowedValue val : pdef.getAllowedValues()) {
                        existingPDef.addAllowedValue(val.getValue(), val.getLabel());
                    }
                }
            }

            // remove the removed props
            for (PropDef remove : removals) {
                // Only stored definitions whose names never matched an XML property remain here:
                // stored a, b, c against XML a, c leaves b, which is removed.
                psdef.removePropDef(remove);
            }
        }
        else {
            // Create
            //
            psdef = PropSheetDefFactoryRegistry.getFactory().createPropSheetDef(propSheetGroup, name);
            // The new definition is saved once before its properties are added and again after
            // they are all attached.
            getSession().save(psdef);

            // Add properties
            //
            List<Element> eprops = DOMUtils.getChildElementList(ePropertyDefGroup, "property");

            for (Element eprop : eprops) {
                PropDef pdef = readPropertyDefintion(eprop, psdef);
                psdef.addPropDef(pdef);
            }

            getSession().save(psdef);
        }

        return psdef;
    }

    public PropDef readPropertyDefintion(Element eprop, PropSheetDef group) {
        Element uiElement = DOMUtils.getFirstChild(eprop, "property-ui");

        String pType = uiElement.getAttribute("type");
        // Maps the UI type to a PropDefType name: checkBox and textAreaBox are special-cased, and
        // any other value loses its last three characters, so "textBox" becomes "text" and later
        // TEXT.
        if (pType.equals("checkBox")) {
            pType = "checkbox";
        }
        else if (pType.equals("textAreaBox")) {
            pType = "textarea";
        }
        else {
            // The last three characters are cut without checking that they spell "Box", so
            // "multiSelectBox" becomes "multiSelect" and then MULTISELECT.
            pType = pType.substring(0, pType.length() - "Box".length());
        }


        // Boolean.valueOf is true only for "true" in any case, so an absent or misspelled
        // attribute means not required.
        boolean pRequired = Boolean.valueOf(eprop.getAttribute("required")).booleanValue();
        String pName = eprop.getAttribute("name");
        String pDescription = uiElement.getAttribute("description");
        String pPlaceholder = uiElement.getAttribute("placeholder");
        // Blank label, pattern and default value become null, while description and placeholder
        // keep the attribute text as read.
        String pLabel = StringUtil.trimToNull(uiElement.getAttribute("label"));
        String pPattern = StringUtil.trimToNull(uiElement.getAttribute("pattern"));
        String pDefaultValue = StringUtil.trimToNull(uiElement.getAttribute("default-value"));
        boolean pHidden = Boolean.valueOf(uiElement.getAttribute("hidden")).booleanValue();

        // Upper-cases with a fixed locale and turns hyphens into underscores, so "multi-select"
        // becomes MULTI_SELECT; an unknown name makes valueOf throw IllegalArgumentException.
        PropDef.PropDefType pDefType = PropDef.PropDefType.valueOf(pType.toUpperCase(Locale.US).replace("-", "_"));

        PropDef prop = new PropDef(group, pName);
        prop.setType(pDefType);
        prop.setDescription(pDescription);
        prop.setPlaceholder(pPlaceholder);
        prop.setLabel(pLabel);
        prop.setPattern(pPattern);
        prop.setDefaultValue(pDefaultValue);
        prop.setRequired(pRequired);
        prop.setHidden(pHidden);

        // Rejecting this combination throws out of load, abandoning the rest of the group.
        if (pRequired && pHidden) {
            throw new RuntimeException("Properties can not be both required and hidden (property " + pName + ")");
        }

        // Value children are read only for types that take allowed values; for any other type they
        // are ignored.
        if (pDefType.hasAllowedValues()) {
            for (Element valueElem : DOMUtils.getChildElementList(eprop, "value")) {
                String value = DOMUtils.getChildText(valueElem);
                String label = valueElem.getAttribute("label");
                prop.addAllowedValue(value, label);
            }
        }

        return prop;
    }

    public Element getRootElement() throws ParserConfigurationException, IOException, SAXException {
        // Set up factory.
        XMLParserFactoryHardener xmlUtils = new XMLParserFactoryHardener();

        // The factory comes from XMLParserFactoryHardener rather than straight from
        // DocumentBuilderFactory, and namespace awareness is switched on before the builder is
        // made.
        DocumentBuilderFactory factory = xmlUtils.newDocumentBuilderFactory();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();

        // Each call builds a new parser and reads the whole file again.
        Document doc = builder.parse(inputFile);
        return doc.getDocumentElement();
    }

    private Session getSession() {
        return txman.getSession();
    }
}
