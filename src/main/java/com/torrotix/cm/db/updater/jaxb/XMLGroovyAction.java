package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/** 
 * <p>Java class for XMLGroovyAction complex type.
 * <p>The following schema fragment specifies the expected content 
 * contained within this class.
 *
 * <pre>
 * &lt;complexType name="XMLGroovyAction">
 *   &lt;complexContent>
 *     &lt;extension base="{}XMLAction">
 *       &lt;attribute name="file" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLGroovyAction")
public class XMLGroovyAction
    extends XMLAction
{

    /**
     * Optional. Null when the groovy element has no file attribute; the script is then the
     * element's text content.
     */
    @XmlAttribute(name = "file")
    protected String file;

    /** 
     * Gets the value of the file property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFile() {
        return file;
        }

    /** 
     * Sets the value of the file property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFile(String value) {
        this.file = value;
        }

}
