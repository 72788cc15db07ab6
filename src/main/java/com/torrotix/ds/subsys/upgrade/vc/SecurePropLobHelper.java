/*
 * Edits the stored XML of a versioned property sheet (a propSheet element with a propValues list)
 * during the upgrade that makes source configuration properties secure: it reads the sheet's name
 * and, for each named property still stored in plain text, encrypts its value in place and marks
 * it secure, as a secure PropValue would have stored it. Values already secure are left alone.
 */
package com.torrotix.ds.subsys.upgrade.vc;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SecurePropLobHelper {

    static final String NAME_ATTRIBUTE = "name";
    static final String PROP_VALUES_ELEMENT = "propValues";
    static final String PROP_VALUE_ELEMENT = "propValue";
    static final String SECURE_ATTRIBUTE = "secure";
    static final String VALUE_ELEMENT = "value";
    static final String LONG_VALUE_ELEMENT = "longValue";

    /**
     * @return the name of the property sheet stored in the XML, or null if it has none
     */
    public String getPropSheetName(String lob) throws Exception {
        Element root = DOMUtils.loadDocument(lob).getDocumentElement();
        String name = root.getAttribute(NAME_ATTRIBUTE);
        return name.isEmpty() ? null : name;
    }

    /**
     * @param lob the stored XML of the sheet
     * @param secureNames names of the properties that must be secure
     * @return the XML with those properties encrypted and marked secure
     */
    public String updateLob(String lob, Collection<String> secureNames) throws Exception {
        Document document = DOMUtils.loadDocument(lob);
        Element root = document.getDocumentElement();
        Element propValues = DOMUtils.getFirstChild(root, PROP_VALUES_ELEMENT);
        if (propValues != null) {
            for (Element propValue : DOMUtils.getChildElementList(propValues, PROP_VALUE_ELEMENT)) {
                String name = propValue.getAttribute(NAME_ATTRIBUTE);
                boolean secure = Boolean.parseBoolean(propValue.getAttribute(SECURE_ATTRIBUTE));
                if (!secure && secureNames.contains(name)) {
                    encryptChild(propValue, VALUE_ELEMENT);
                    encryptChild(propValue, LONG_VALUE_ELEMENT);
                    propValue.setAttribute(SECURE_ATTRIBUTE, Boolean.TRUE.toString());
                }
            }
        }
        return DOMUtils.documentToString(document);
    }

    private void encryptChild(Element propValue, String childName) throws Exception {
        Element child = DOMUtils.getFirstChild(propValue, childName);
        if (child != null) {
            String plain = DOMUtils.getChildText(child);
            if (!plain.isEmpty()) {
                child.setTextContent(CryptStringUtil.encrypt(plain));
            }
        }
    }
}
