/*
 * Extends Jersey's WADL generator so the API description carries the project's own annotations as
 * extra doc elements and leaves out endpoints that should not be shown. Jersey calls
 * createApplication, createResources, createResource, createMethod and createParam as it walks the
 * resource model. Each call builds elements in a fresh DOM document from the shared builder and
 * adds them as one Doc to the WADL object it returns. Methods and resources to hide are wrapped in
 * HiddenMethod or HiddenResource rather than dropped. attachTypes, which runs after the tree is
 * built, strips those wrappers and then prunes resources left with no children. The resources list
 * and resourcesObject carry state from the create calls to attachTypes; resources is only appended
 * to and never cleared.
 */
package com.torrotix.ds.web.wadl;

import com.sun.research.ws.wadl.Application;
import com.sun.research.ws.wadl.Doc;
import com.sun.research.ws.wadl.Method;
import com.sun.research.ws.wadl.Param;
import com.sun.research.ws.wadl.Resource;
import com.sun.research.ws.wadl.Resources;
import com.torrotix.commons.xml.XMLParserFactoryHardener;
import com.torrotix.ds.Features;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.wadl.annotation.CLIOnly;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.ExampleRequest;
import com.torrotix.ds.web.wadl.annotation.HCLOnly;
import com.torrotix.ds.web.wadl.annotation.Hidden;
import com.torrotix.ds.web.wadl.annotation.InputFile;
import com.torrotix.ds.web.wadl.annotation.NotDocumented;
import com.torrotix.ds.web.wadl.annotation.RESTOnly;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.wadl.WadlGenerator;
import org.glassfish.jersey.server.wadl.internal.ApplicationDescription;
import org.glassfish.jersey.server.wadl.internal.WadlGeneratorImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WadlGenerator implementation specialized to support our custom annotations 
 */
public class DeployWadlGenerator extends WadlGeneratorImpl {
    
    private static final Logger log = Logger.getLogger(DeployWadlGenerator.class);
    private static final boolean showHiddenApis = Boolean.parseBoolean(
            System.getProperty("com.torrotix.ds.web.wadl.DeployWadlGenerator.showHiddenApis", 
            "false").trim());

    /**
     * Shared by every create call to make the throwaway DOM documents whose elements are placed
     * into Doc content.
     */
    private final DocumentBuilder builder;
    /**
     * Every non-hidden Resource returned by createResource, kept so attachTypes can strip hidden
     * children from each one; hidden resources are never added.
     */
    private final List<Resource> resources;
    /**
     * Assigned by createResources and read by attachTypes to prune the top-level resource list.
     * OfflineDeployWadlGenerator also assigns it directly.
     */
    protected Resources resourcesObject; // must not be private
    
    /**
     * Throws if the factory cannot create a DocumentBuilder, so a generator never exists without
     * one.
     */
    public DeployWadlGenerator() throws ParserConfigurationException {
        XMLParserFactoryHardener xmlUtils = new XMLParserFactoryHardener();        
        builder = xmlUtils.newDocumentBuilderFactory().newDocumentBuilder();
        resources = new ArrayList<>();
    }
    
    @Override
    public Param createParam(org.glassfish.jersey.server.model.Resource resource, ResourceMethod method, 
            Parameter param) {
        // The base generator's Param is kept; only its default, required flag and doc are changed
        // here.
        Param result = super.createParam(resource, method, param);

        Description  description  = param.getAnnotation(Description.class);
        Required     required     = param.getAnnotation(Required.class);
        DefaultValue defaultValue = param.getAnnotation(DefaultValue.class);
        Deprecated   deprecated   = param.getAnnotation(Deprecated.class);
        
        // The @DefaultValue text is copied as is into the WADL default attribute.
        if (defaultValue != null) {
            result.setDefault(defaultValue.value());
        }
        
        try {
            // Required is set explicitly to false when @Required is absent, so every param carries
            // the flag. A failure is logged and the param keeps whatever the base generator set.
            result.setRequired(required != null);
        }
        catch (Exception e) {
            log.error("Parameter is not specified to be required or not. Assuming that it is not required.", e);
        }
        
        try {
            // Every param gets a new Doc even when it has neither annotation, so such a param gets
            // an empty doc entry.
            Document paramDocument = builder.newDocument();
            Doc doc = new Doc();
            
            if (description != null) {
                Element descriptionElement = paramDocument.createElement("description");
                descriptionElement.setTextContent(description.value());
                doc.getContent().add(descriptionElement);
            }
            
            if (deprecated != null) {
                // Deprecation is marked by an empty element with a capitalized name, unlike the
                // lowercase description element.
                Element deprecatedElement = paramDocument.createElement("Deprecated");
                doc.getContent().add(deprecatedElement);
            }
            
            result.getDoc().add(doc);
        }
        catch (Exception e) {
            // Any failure while building docs is logged and the param is still returned, so one
            // bad annotation does not stop WADL generation.
            log.error(e);
        }
        return result;
    }
    
    @Override
    public Method createMethod(org.glassfish.jersey.server.model.Resource resource, ResourceMethod method) {
        // All annotations are read from the Java handling method. When the ResourceMethod has no
        // Invocable, each lookup yields null, and the result is only the base method plus an empty
        // Doc.
        Method result = super.createMethod(resource, method);
        Summary summary = getJavaAnnotation(method, Summary.class);
        Description description = getJavaAnnotation(method, Description.class);
        Template template = getJavaAnnotation(method, Template.class);
        NotDocumented notDocumented = getJavaAnnotation(method, NotDocumented.class);
        ExampleRequest exampleRequest = getJavaAnnotation(method, ExampleRequest.class);
        Deprecated deprecated = getJavaAnnotation(method, Deprecated.class);
        CLIOnly cliOnly = getJavaAnnotation(method, CLIOnly.class);
        RESTOnly restOnly = getJavaAnnotation(method, RESTOnly.class);
        Consumes consumes = getJavaAnnotation(method, Consumes.class);
        Produces produces = getJavaAnnotation(method, Produces.class);
        Hidden hidden = getJavaAnnotation(method, Hidden.class);
        HCLOnly hclOnly = getJavaAnnotation(method, HCLOnly.class);
        InputFile inFile = getJavaAnnotation(method, InputFile.class);
        
        try {
            Document methodDocument = builder.newDocument();
            // Elements are appended in the fixed order below, and that is the order they appear
            // inside the method's doc.
            Doc doc = new Doc();
            if (summary != null) {
                Element summaryElement = methodDocument.createElement("summary");
                summaryElement.setTextContent(summary.value());
                doc.getContent().add(summaryElement);
            }
            
            if (description != null) {
                Element descriptionElement = methodDocument.createElement("description");
                descriptionElement.setTextContent(description.value());
                doc.getContent().add(descriptionElement);
            }
            
            if (notDocumented != null) {
                Element notDocumentedElement = methodDocument.createElement("notDocumented");
                notDocumentedElement.setTextContent("Method not documented");
                doc.getContent().add(notDocumentedElement);
            }
            
            if (deprecated != null) {
                Element deprecatedElement = methodDocument.createElement("Deprecated");
                doc.getContent().add(deprecatedElement);
            }
            
            if (cliOnly != null) {
                Element cliOnlyElement = methodDocument.createElement("CLIOnly");
                cliOnlyElement.setTextContent("CLI command only");
                doc.getContent().add(cliOnlyElement);
            }
            
            if (restOnly != null) {
                Element restOnlyElement = methodDocument.createElement("RESTOnly");
                restOnlyElement.setTextContent("REST method only");
                doc.getContent().add(restOnlyElement);
            }
            
            // Builds an InputFile element with filename and description children taken from the
            // annotation.
            if (inFile != null) {
                Element inputFileElement = methodDocument.createElement("InputFile");
                Element filenameElem = methodDocument.createElement("filename");
                filenameElem.setTextContent(inFile.filename());
                inputFileElement.appendChild(filenameElem);
                Element inFileDescElem = methodDocument.createElement("description");
                inFileDescElem.setTextContent(inFile.description());
                inputFileElement.appendChild(inFileDescElem);

                doc.getContent().add(inputFileElement);
            }

            if (hidden != null) {
                // Without the system property, the method is wrapped so attachTypes removes it.
                // The hidden element is added either way, so when the property is set the reason
                // text stays visible in the docs.
                if (!showHiddenApis) {
                    result = new HiddenMethod(result);
                }

                Element hiddenElement = methodDocument.createElement("hidden");
                hiddenElement.setTextContent("Hidden method: " + hidden.value());
                doc.getContent().add(hiddenElement);
            }

            // HCL-only methods are hidden on non-HCL servers, but the HCLOnly element is added
            // only when the method was not already wrapped above. For example, a method with both
            // @Hidden and @HCLOnly on a non-HCL server, without the property, gets only the hidden
            // element.
            if (hclOnly != null && !isHCL() && !(result instanceof HiddenMethod)) {
                result = new HiddenMethod(result);
                Element hiddenElement = methodDocument.createElement("HCLOnly");
                hiddenElement.setTextContent("HCL only method");
                doc.getContent().add(hiddenElement);
            }
            
            
            java.lang.reflect.Method javaMethod;
            // The template annotation names a public static field on the class that declares the
            // handling method. getField finds only public fields, and get(null) reads the field as
            // static.
            if (template != null && (javaMethod = getJavaMethod(method)) != null) {
                try {
                    Class<?> resourceClass = javaMethod.getDeclaringClass();
                    Field templateField = resourceClass.getField(template.value());
                    // A non-static field makes get(null) throw; like every exception in this block
                    // except the two caught below, it reaches the outer catch and is logged.
                    Object templateValue = templateField.get(null);
                    // A JSONObject template is embedded whole as CDATA in a template element.
                    if (templateValue instanceof JSONObject) {
                        Element templateElement = methodDocument.createElement("template");
                        templateElement.appendChild(
                                methodDocument.createCDATASection(String.valueOf(templateValue)));
                        doc.getContent().add(templateElement);
                    }
                    else if (templateValue instanceof JSONArray || templateValue instanceof String) {
                        // document legacy templates
                        Element templateOldElement = methodDocument.createElement("template");
                        // For a JSONArray or String, the template element instead holds a wrapper
                        // object with a README note and the value under entity. A separate
                        // template-body element carries the raw value.
                        JSONObject readme = new JSONObject();
                        readme.put("README", "See entity attribute for the template description expected by this endpoint.");
                        readme.put("entity", templateValue);
                        templateOldElement.appendChild(methodDocument.createCDATASection(String.valueOf(readme)));
                        doc.getContent().add(templateOldElement);
                        
                        Element templateElement = methodDocument.createElement("template-body");
                        templateElement.appendChild(
                                methodDocument.createCDATASection(String.valueOf(templateValue)));
                        doc.getContent().add(templateElement);
                    }
                    else {
                        // Any other type, including a null field value, throws here. The outer
                        // catch logs it, and the method is returned without this doc, including
                        // the elements already built above.
                        throw new RuntimeException("Invalid field type for static field "
                                + template.value() + " in resource class "
                                + resourceClass.getSimpleName() + " for method "
                                + javaMethod.getName()
                                + " - Expected a JSONObject or JSONArray.");
                    }
                }
                catch (NoSuchFieldException e) {
                    // Non-public fields also land here because getField skips them. The outer
                    // catch logs this exception too, rather than letting it stop generation.
                    throw new RuntimeException("The resource class " + 
                            javaMethod.getDeclaringClass().getSimpleName() + 
                            " has no static field matching" +
                            " the JSON template annotation value of " +
                            template.value() + " on method " + javaMethod.getName());
                }
                catch (ClassCastException e) {
                    throw new RuntimeException("Invalid field type for static field "
                            + template.value() + " in resource class "
                            + javaMethod.getDeclaringClass().getSimpleName()
                            + " for method " + javaMethod.getName()
                            + " - Expected a JSONObject or JSONArray.");
                }
            }
            
            if (exampleRequest != null) {
                Element exampleElement = methodDocument.createElement("example");
                exampleElement.setTextContent(exampleRequest.value());
                doc.getContent().add(exampleElement);
            }
            
            // Consumes and produces come only from the Java annotations, with one type child for
            // each declared media type string.
            if (consumes != null) {
                Element consumesElement = methodDocument.createElement("consumes");
                for (String oneType : consumes.value()) {
                    Element consumeTypeElement = methodDocument.createElement("type");
                    consumeTypeElement.setTextContent(oneType);
                    consumesElement.appendChild(consumeTypeElement);
                }
                doc.getContent().add(consumesElement);
            }
            
            if (produces != null) {
                Element producesElement = methodDocument.createElement("produces");
                for (String oneType : produces.value()) {
                    Element producesTypeElement = methodDocument.createElement("type");
                    producesTypeElement.setTextContent(oneType);
                    producesElement.appendChild(producesTypeElement);
                    if (MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType.valueOf(oneType))) {
                        Element yaml = methodDocument.createElement("type");
                        yaml.setTextContent("application/yaml");
                        producesElement.appendChild(yaml);
                    }
                }
                doc.getContent().add(producesElement);
            }

            result.getDoc().add(doc);
        }
        catch (Exception e) {
            // The method is still returned, and it may already be a HiddenMethod wrapper.
            log.error(e);
        }

        return result;
    }
    
    /**
     * The result is remembered because attachTypes prunes this object's resource list after the
     * whole tree exists.
     */
    @Override
    public Resources createResources() {
        // Call super.createResources and keep the result in the local resourcesObject variable.
        return resourcesObject = super.createResources();
    }
    
    @Override
    public Resource createResource(org.glassfish.jersey.server.model.Resource abstractResource, String path) {
        // A resource whose counted methods are all hidden is wrapped, left out of resources and
        // given none of the annotation docs below. attachTypes removes it wherever it is a child
        // of a tracked resource.
        if (isHiddenResource(abstractResource)) {
            if (log.isDebugEnabled()) {
                // The parent walk that builds the path runs only when debug logging is on.
                log.debug("Hiding resource: path=" + getResourcePath(abstractResource));
            }
            
            return new HiddenResource(super.createResource(abstractResource, path));
        }

        Resource result = super.createResource(abstractResource, path);
        resources.add(result);
        
        // Resource-level annotations come from the first handler class only. A resource with no
        // handler class gets an empty Doc.
        Summary summary = getJavaAnnotation(abstractResource, Summary.class);
        Deprecated deprecated = getJavaAnnotation(abstractResource, Deprecated.class);
        NotDocumented notDocumented = getJavaAnnotation(abstractResource, NotDocumented.class);
        CLIOnly cliOnly = getJavaAnnotation(abstractResource, CLIOnly.class);
        RESTOnly restOnly = getJavaAnnotation(abstractResource, RESTOnly.class);
        
        try {
            Document methodDocument = builder.newDocument();
            Doc doc = new Doc();
            if (summary != null) {
                Element summaryElement = methodDocument.createElement("summary");
                summaryElement.setTextContent(summary.value());
                doc.getContent().add(summaryElement);
            }
            
            if (deprecated != null) {
                Element deprecatedElement = methodDocument.createElement("Deprecated");
                doc.getContent().add(deprecatedElement);
            }
            
            if (cliOnly != null) {
                Element cliOnlyElement = methodDocument.createElement("CLIOnly");
                cliOnlyElement.setTextContent("CLI only");
                doc.getContent().add(cliOnlyElement);
            }
            
            if (restOnly != null) {
                Element restOnlyElement = methodDocument.createElement("RESTOnly");
                restOnlyElement.setTextContent("REST only");
                doc.getContent().add(restOnlyElement);
            }
            
            if (notDocumented != null) {
                Element notDocumentedElement = methodDocument.createElement("notDocumented");
                notDocumentedElement.setTextContent("Method not documented");
                doc.getContent().add(notDocumentedElement);
            }
            
            result.getDoc().add(doc);
        }
        catch (Exception e) {
            log.error(e);
        }

        return result;
    }
    
    @Override
    public Application createApplication() {
        // Lists every name from Features.getAvailableFeatures as the name attribute of a feature
        // element in one application-level Doc. Unlike the other create methods, this one has no
        // catch, so a failure here propagates to Jersey.
        Application result = super.createApplication();
        
        Document features = builder.newDocument();
        Doc doc = new Doc();
        Element featuresElem = features.createElement("features");
        for (String feature : Features.getAvailableFeatures()) {
            Element featureElem = features.createElement("feature");
            featureElem.setAttribute("name", feature);
            featuresElem.appendChild(featureElem);
        }
        
        doc.getContent().add(featuresElem);
        result.getDoc().add(doc);
        
        return result;
    }
    
    /**
     * The delegate is discarded and only logged at debug level, so no other generator is ever
     * chained behind this one.
     */
    public void setWadlGeneratorDelegate(WadlGenerator delegate) {
        log.debug("Attempted to set a delegate (" + delegate + ") on WadlGenerator " + this + 
                ", which does not use delegates.");
    }
    
    /**
     * Removes hidden resources and methods and empty resources from the final resources object.
     * {@inheritDoc}
     */
    @Override
    public void attachTypes(ApplicationDescription egd) {
        // The base class runs first so the full tree exists before filtering, and createResources
        // must already have set resourcesObject. The order matters: wrappers are removed first,
        // pruning then catches the resources that removal emptied, and empty top-level entries go
        // last. For example, a resource whose only child was a hidden method becomes empty in the
        // first step and is dropped by the later ones.
        super.attachTypes(egd);

        // remove HiddenMethod and HiddenResource objects
        for (Resource r : resources) {
            r.getMethodOrResource().removeIf(mor -> 
                mor instanceof HiddenMethod || mor instanceof HiddenResource
            );
        }
        
        // Convert resources to childless if all its children were hidden
        resourcesObject.getResource().forEach(this::pruneEmptyResources);
        
        // Remove empty resources without descendant methods
        resourcesObject.getResource().removeIf(this::isEmptyResource);
    }
    
    private void pruneEmptyResources(Resource r) {
        // Children are pruned before the parent is checked, so a chain collapses from the leaves
        // upward. For a/b/c, where c lost its only method, c is removed from b, and then the
        // now-empty b is removed from a.
        for (Object o : r.getMethodOrResource()) {
            if (o instanceof Resource) {
                pruneEmptyResources((Resource)o); // depth first
            }
        }
        r.getMethodOrResource().removeIf(this::isEmptyResource);
    }

    /**
     * The object may be a method or a resource; only resources can be empty.
     */
    private boolean isEmptyResource(Object r) {
        return r instanceof Resource && isEmptyResource((Resource)r);
    }
    
    private boolean isEmptyResource(Resource r) {
        // Only methods and child resources count; a resource holding just params or docs is still
        // empty.
        return r.getMethodOrResource().isEmpty();
    }
    
    /**
     * Returns null when Jersey has no Invocable for the method, and every annotation lookup treats
     * that as the annotation being absent.
     */
    private java.lang.reflect.Method getJavaMethod(ResourceMethod method) {
        Invocable invocable = method.getInvocable();
        if (invocable == null) {
            return null;
        }
        
        return invocable.getHandlingMethod();
    }
    
    private <T extends Annotation> T getJavaAnnotation(ResourceMethod method, Class<T> annotation) {
        java.lang.reflect.Method jm = getJavaMethod(method);
        if (jm == null) {
            return null;
        }
        
        return jm.getAnnotation(annotation);
    }
    
    private <T extends Annotation> T getJavaAnnotation(
            org.glassfish.jersey.server.model.Resource resource, Class<T> annotation) {
        // only the first handler class is checked
        ArrayList<Class<?>> classes = new ArrayList<>(resource.getHandlerClasses());
        // No handler class means no annotations.
        if (classes.isEmpty()) {
            return null;
        }

        // Which class comes first follows the iteration order of the collection returned by
        // getHandlerClasses.
        return classes.get(0).getAnnotation(annotation);
    }
    
    protected boolean isHCL() {
        // Asks the system configuration singleton on every call. OfflineDeployWadlGenerator
        // overrides this to always return true.
        return SystemConfiguration.getInstance().isHCLServer();
    }
    
    /**
     * A resource is hidden if all of the methods under it are hidden.
     * 
     * @see #isHiddenResourceMethod(ResourceMethod) 
     */
    private boolean isHiddenResource(org.glassfish.jersey.server.model.Resource resource) {
        List<ResourceMethod> methods = resource.getAllMethods();
        
        // A resource with no methods is never hidden here, so resources holding only sub-resources
        // stay visible and are left to the pruning in attachTypes.
        if (methods.isEmpty()) {
            return false;
        }
        
        // allMatch on an empty stream is true, so a resource whose methods are all extended counts
        // as hidden.
        return methods.stream()
            .filter(rm -> !rm.isExtended()) // extended methods are not counted
            .allMatch(this::isHiddenResourceMethod);
    }
    
    private boolean isHiddenResourceMethod(ResourceMethod method) {
        // Uses the same rules createMethod uses for wrapping: HCL-only on a non-HCL server, or
        // @Hidden without the system property.
        HCLOnly hclOnly = getJavaAnnotation(method, HCLOnly.class);
        if (hclOnly != null && !isHCL()) {
            return true;
        }
        
        Hidden hidden = getJavaAnnotation(method, Hidden.class);
        if (hidden != null && !showHiddenApis) {
            return true;
        }
        
        return false;
    }
    
    private String getResourcePath(org.glassfish.jersey.server.model.Resource resource) {
        List<String> paths = new ArrayList<>();

        // Walks the parent links up to the root, then reverses the list so the root path comes
        // first.
        while (resource != null) {
            paths.add(resource.getPath());
            resource = resource.getParent();
        }

        Collections.reverse(paths);
        paths.replaceAll(this::trimSlashes);

        return "/" + String.join("/", paths);
    }
    
    /**
     * Strips any leading and trailing '/' or '\' characters, so "/a/b/" gives "a/b". The same
     * instance is returned when nothing is stripped, and input made only of slashes gives an empty
     * string.
     */
    private String trimSlashes(String input) {
        int start = 0;
        int end = input.length();
        char c;

        while (start < end && ((c = input.charAt(start)) == '/' || c == '\\')) {
            start++;
        }

        while (start < end && ((c = input.charAt(end - 1)) == '/' || c == '\\')) {
            end--;
        }

        if (start > 0 || end < input.length()) {
            return input.substring(start, end);
        }

        return input;
    }
}
