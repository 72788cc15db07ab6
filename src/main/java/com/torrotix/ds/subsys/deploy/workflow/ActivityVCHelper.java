/*
 * Serializes a tree of Activity objects to nested activity elements and rebuilds the tree from
 * them. toXML writes the id, name, concrete class name and a properties element, encrypting the
 * values of secure properties and marking them secure, then recurses into the children. toObject
 * reverses this: it loads the class named in the class attribute, builds an instance through its
 * UUID constructor, restores the name and properties, and recurses into the children element,
 * linking each child to its parent. The class attribute holds getClass().getName(), which is the
 * form Class.forName expects.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActivityVCHelper extends XMLVCHelper<Activity> {
    public static final String ACTIVITY_ELEMENT = "activity";
    public static final String CHILDREN_ELEMENT = "children";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String CLASS_ATTRIBUTE = "class";
    
    public static final String PROPERTIES_ELEMENT = "properties";
    public static final String PROPERTY_ELEMENT = "property";
    public static final String PROPERTY_NAME_ATTRIBUTE = "name";
    public static final String PROPERTY_VALUE_ATTRIBUTE = "value";
    public static final String PROPERTY_SECURE_ATTRIBUTE = "secure";

    @Override
    public Activity toObject(Element element) {
        String className = element.getAttribute(CLASS_ATTRIBUTE);
        Class<?> activityClass = null;
        try {
            // A missing class becomes a RuntimeException, so a single unknown activity type aborts
            // loading of the whole tree.
            activityClass = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException("Unable to find class " + className, e);
        }
        
        Constructor<?> constructor = null;
        try {
            // getConstructor finds only a public constructor taking exactly one UUID, so every
            // activity class stored this way needs one.
            constructor = activityClass.getConstructor(UUID.class);
        } catch (SecurityException e) {
            throw new RuntimeException("Error finding a constructor(UUID) for " + className, e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Unable to find constructor(UUID) for " + className, e);
        }
        
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        
        Activity result = null;
        try {
            // Reflection failures and a class that is not an Activity both surface here as a
            // RuntimeException naming the class.
            result = (Activity) constructor.newInstance(id);
        } catch (Exception e) {
            throw new RuntimeException("Error creating an instance of " + className, e);
        }
        
        result.setName(element.getAttribute(NAME_ATTRIBUTE));
        
        Element propertiesElement = getVCDOMFactory().getFirstChild(
                element, PROPERTIES_ELEMENT);
        List<Element> propertyElementList = getVCDOMFactory().getChildElementList(
                propertiesElement, PROPERTY_ELEMENT);
        for (Element propertyElement : propertyElementList) {
            String propName = propertyElement.getAttribute(PROPERTY_NAME_ATTRIBUTE);
            String propValue = propertyElement.getAttribute(PROPERTY_VALUE_ATTRIBUTE);
            boolean secure = false;
            
            String propSecureString = propertyElement.getAttribute(PROPERTY_SECURE_ATTRIBUTE);
            // A missing attribute reads as an empty string in DOM, so the flag stays false.
            // Otherwise Boolean.valueOf accepts only "true", in any case, so values such as "yes"
            // or "1" mean not secure.
            if (!StringUtils.isEmpty(propSecureString)) {
                secure = Boolean.valueOf(propSecureString);
            }
            
            // The name is registered as secure before setProperty is called, so the property is
            // already marked secure when its value is set.
            if (secure) {
                result.registerSecureProperty(propName);
            }
            
            result.setProperty(propName, propValue);
        }
        
        Element childrenElement = getVCDOMFactory().getFirstChild(
                element, getObjectCollectionElementName());
        // The children element is optional: toXML omits it for an activity with no children, and
        // such an activity is returned as a leaf.
        if (childrenElement != null) {
            List<Element> childElementList = getVCDOMFactory().getChildElementList(
                    childrenElement, getObjectElementName());
            for (Element child : childElementList) {
                Activity childActivity = toObject(child);
                // The parent link is set before the child is added, so the rebuilt tree is linked
                // in both directions.
                childActivity.setParentActivity(result);
                result.addChild(childActivity);
            }
        }
        
        return result;
    }

    @Override
    public Element toXML(Activity target, Document doc) {
        Element result = doc.createElement(getObjectElementName());
        result.setAttribute(ID_ATTRIBUTE, target.getId().toString());
        result.setAttribute(NAME_ATTRIBUTE, target.getName());
        
        // Stores the runtime class, so a subclass round-trips as itself rather than as Activity.
        result.setAttribute(CLASS_ATTRIBUTE, target.getClass().getName());
        
        // The properties element is written even when there are no properties, so output from
        // toXML always contains one for toObject to read.
        Element propertiesElement = doc.createElement(PROPERTIES_ELEMENT);
        for (String propName : target.getPropertyNames()) {
            String propValue = target.getProperty(propName);
            
            Element propertyElement = doc.createElement(PROPERTY_ELEMENT);
            // Only secure values are encrypted, and the secure="true" attribute is what makes
            // toObject register the property as secure again. An encryption error is wrapped and
            // aborts the whole conversion.
            if (target.isPropertySecure(propName)) {
                propertyElement.setAttribute(PROPERTY_SECURE_ATTRIBUTE, Boolean.TRUE.toString());
                try {
                    propValue = CryptStringUtil.encrypt(propValue);
                }
                catch (Exception e) {
                    throw new RuntimeException("Error encrypting a property on converting an activity to XML", e);
                }
            }
            
            propertyElement.setAttribute(PROPERTY_NAME_ATTRIBUTE, propName);
            propertyElement.setAttribute(PROPERTY_VALUE_ATTRIBUTE, propValue);
            
            propertiesElement.appendChild(propertyElement);
        }
        result.appendChild(propertiesElement);
        
        List<Activity> children = target.getChildren();
        if (!children.isEmpty()) {
            Element childrenElement = doc.createElement(getObjectCollectionElementName()); 
            for (Activity child : children) {
                Element childElement = toXML(child, doc);
                childrenElement.appendChild(childElement);
            }
            
            result.appendChild(childrenElement);
        }
        
        return result;
    }

    @Override
    public String getObjectElementName() {
        return ACTIVITY_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return CHILDREN_ELEMENT;
    }

    @Override
    public Class<Activity> getPersistentClass() {
        return Activity.class;
    }

    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
