/*
 * Maps each plugin.xml element name to the marshaller that reads it; each marshaller passes its
 * element name to its base constructor. Marshallers such as CommandXmlMarshaller push their own
 * object onto the marshalling context and call back into getInstance() to read child elements, so
 * nested reads share this engine.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.commons.xml.marshall.MarshallingEngine;

/**
 * Reads a validated plugin.xml (namespace http://www.torrotix.com/PluginXMLSchema_v1) into the
 * AutomationPlugin on top of the marshalling context. One shared engine; the marshallers call back
 * into it to read nested elements.
 */
public class AutomationPluginRuntimeMarshallEngine extends MarshallingEngine {
    /**
     * Built eagerly at class load; getInstance always returns this one object.
     */
    private static final AutomationPluginRuntimeMarshallEngine instance =
            new AutomationPluginRuntimeMarshallEngine();

    public static AutomationPluginRuntimeMarshallEngine getInstance() {
        return instance;
    }

    /**
     * Protected, so outside the package only subclasses can create another engine.
     */
    protected AutomationPluginRuntimeMarshallEngine() {
        registerMarshaller(new PluginXmlMarshaller());
        registerMarshaller(new HeaderXmlMarshaller());
        registerMarshaller(new IdentifierXmlMarshaller());
        registerMarshaller(new DescriptionXmlMarshaller());
        registerMarshaller(new TagXmlMarshaller());
        registerMarshaller(new RequiredServerVersionXmlMarshaller());
        registerMarshaller(new StepTypeXmlMarshaller());
        registerMarshaller(new PropertiesXmlMarshaller());
        registerMarshaller(new PropertyXmlMarshaller());
        registerMarshaller(new PropertyUIXmlMarshaller());
        registerMarshaller(new DefaultValueXmlMarshaller());
        registerMarshaller(new ValueXmlMarshaller());
        registerMarshaller(new PostProcessingXmlMarshaller());
        registerMarshaller(new CommandXmlMarshaller());
        registerMarshaller(new ArgXmlMarshaller());
        registerMarshaller(new EnvXmlMarshaller());
        registerMarshaller(new PropRefXmlMarshaller());
    }
}
