package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/** 
 * <p>Java class for XMLAction complex type.
 * <p>The following schema fragment specifies the expected content 
 * contained within this class.
 *
 * <pre>
 * &lt;complexType name="XMLAction">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLAction", propOrder = {
    "content"
})
@XmlSeeAlso({
    // Listing the subclasses makes the JAXB context bind them even where only XMLAction is
    // referenced.
    XMLSqlAction.class,
    XMLJavaAction.class,
    XMLGroovyAction.class,
    XMLChangeRefAction.class
})
public class XMLAction {

    // The element's text content lands here, for example inline SQL inside a sql element.
    // Subclasses add attributes beside it.
    @XmlValue
    protected String content;

    /** 
     * Gets the value of the content property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContent() {
        return content;
        }

    /** 
     * Sets the value of the content property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContent(String value) {
        this.content = value;
        }

}
