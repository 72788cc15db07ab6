/*
 * Converts HttpPropInfo entities to and from XML elements for the XML-based version-control
 * helper. toXML writes one httpPropInfo element with a child per field, including the owning
 * PropDef's ID. toObject reads those children back through the entity's data constructor. The
 * element-name constants are shared by both directions, so each change must apply to both.
 */
package com.torrotix.air.property.prop_def.http;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.xml.DOMUtils;

import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HttpPropInfoVCHelper extends XMLVCHelper<HttpPropInfo> {

    /**
     * These are the names returned by getObjectElementName and getObjectCollectionElementName, for
     * a single entity and for its enclosing collection.
     */
    public static final String HTTP_PROP_INFO_ELEMENT = "httpPropInfo";
    public static final String HTTP_PROP_INFO_ELEMENTS = "httpPropInfos";

    public static final String ID_ELEMENT = "id";
    public static final String PROP_DEF_ID_ELEMENT = "prop_def_id";
    public static final String URL_ELEMENT = "url";
    public static final String FORMAT_ELEMENT = "format";
    public static final String USERNAME_ELEMENT = "username";
    public static final String PASSWORD_ELEMENT = "password";
    public static final String BASE_PATH_ELEMENT = "basePath";
    public static final String VALUE_PATH_ELEMENT = "valuePath";
    public static final String LABEL_PATH_ELEMENT = "labelPath";
    public static final String AUTHENTICATION_TYPE_ELEMENT = "authType";
    public static final String RESOLVE_HTTP_VALUES_ELEMENT = "resolveHttpUrl";

    public HttpPropInfoVCHelper() {
        super();
    }
    
    /**
     * The id, url, format, username, password, basePath, valuePath and labelPath children are
     * dereferenced directly, so each must be present. resolveHttpUrl and authType are optional and
     * default to an empty string and BASIC, so XML without these two elements still loads.
     * prop_def_id is not read, so the returned entity has no PropDef. Values are not validated,
     * and an unknown format only fails when getFormat is called.
     */
    @Override
    public HttpPropInfo toObject(Element element) {
        UUID id = UUIDUtil.fromString(
                DOMUtils.getFirstChild(element, ID_ELEMENT).getTextContent());
        
        String url = DOMUtils.getFirstChild(element, URL_ELEMENT).getTextContent();
        String formatName = DOMUtils.getFirstChild(element, FORMAT_ELEMENT).getTextContent();
        String username = DOMUtils.getFirstChild(element, USERNAME_ELEMENT).getTextContent();
        // The stored password text goes straight to the constructor, bypassing setPassword, so an
        // encrypted value written by toXML is restored without being encrypted twice.
        String password = DOMUtils.getFirstChild(element, PASSWORD_ELEMENT).getTextContent();
        String basePath = DOMUtils.getFirstChild(element, BASE_PATH_ELEMENT).getTextContent();
        String valuePath = DOMUtils.getFirstChild(element, VALUE_PATH_ELEMENT).getTextContent();
        String labelPath = DOMUtils.getFirstChild(element, LABEL_PATH_ELEMENT).getTextContent();
        String resolveHttpValuesUrl = "";
        if (DOMUtils.getFirstChild(element, RESOLVE_HTTP_VALUES_ELEMENT) != null) {
            resolveHttpValuesUrl = DOMUtils.getFirstChild(element, RESOLVE_HTTP_VALUES_ELEMENT).getTextContent();
        }
        String authenticationType;
        
        if (DOMUtils.getFirstChild(element, AUTHENTICATION_TYPE_ELEMENT) != null) {
            authenticationType = DOMUtils.getFirstChild(element, AUTHENTICATION_TYPE_ELEMENT).getTextContent();
        }
        else {
            authenticationType = HttpPropInfo.HttpAuthenticationType.BASIC.toString();
        }

        return new HttpPropInfo(id, url, formatName, username, password, basePath, valuePath, labelPath, resolveHttpValuesUrl, authenticationType);
    }

    /**
     * Writes every child, the optional ones included, so its output always has the elements
     * toObject requires. getPropDef must be non-null.
     */
    @Override
    public Element toXML(HttpPropInfo hpi, Document doc) {
        Element httpInfoElement = doc.createElement(getObjectElementName());
        
        Element id = createTextElement(
                doc, ID_ELEMENT, hpi.getId().toString());
                
        httpInfoElement.appendChild(id);
        
        Element propDefId = createTextElement(doc, PROP_DEF_ID_ELEMENT, 
                hpi.getPropDef().getId().toString());
        
        httpInfoElement.appendChild(propDefId);
        
        Element url = createTextElement(doc, URL_ELEMENT, hpi.getUrl());
        
        httpInfoElement.appendChild(url);
        
        Element username = createTextElement(doc, USERNAME_ELEMENT, 
                hpi.getUsername());

        httpInfoElement.appendChild(username);
        
        // getPassword returns the stored field, so the password is written as the entity holds it,
        // which is encrypted when it was set through setPassword.
        Element password = createTextElement(doc, PASSWORD_ELEMENT, 
                hpi.getPassword());

        httpInfoElement.appendChild(password);
        
        // The raw formatName string is written rather than the parsed enum, so the value
        // round-trips unchanged.
        Element format = createTextElement(doc, FORMAT_ELEMENT, 
                hpi.getFormatName());

        httpInfoElement.appendChild(format);
        
        Element basePath = createTextElement(doc, BASE_PATH_ELEMENT, 
                hpi.getBasePath());

        httpInfoElement.appendChild(basePath);
        
        Element valuePath = createTextElement(doc, VALUE_PATH_ELEMENT, 
                hpi.getValuePath());

        httpInfoElement.appendChild(valuePath);

        Element labelPath = createTextElement(doc, LABEL_PATH_ELEMENT, 
                hpi.getLabelPath());

        httpInfoElement.appendChild(labelPath);

        Element authType = createTextElement(doc, AUTHENTICATION_TYPE_ELEMENT, 
                hpi.getAuthenticationType());

        httpInfoElement.appendChild(authType);

        Element resolveUrl = createTextElement(doc, RESOLVE_HTTP_VALUES_ELEMENT, hpi.getResolveHttpValuesUrl());
        
        httpInfoElement.appendChild(resolveUrl);
        return httpInfoElement;
    }

    @Override
    public String getObjectCollectionElementName() {
        return HTTP_PROP_INFO_ELEMENTS;
    }

    @Override
    public String getObjectElementName() {
        return HTTP_PROP_INFO_ELEMENT;
    }

    @Override
    public Class<HttpPropInfo> getPersistentClass() {
        return HttpPropInfo.class;
    }
}
