package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/** 
 * <p>Java class for XMLSqlAction complex type.
 * <p>The following schema fragment specifies the expected content 
 * contained within this class.
 *
 * <pre>
 * &lt;complexType name="XMLSqlAction">
 *   &lt;complexContent>
 *     &lt;extension base="{}XMLAction">
 *       &lt;attribute name="file" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="separator" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLSqlAction")
public class XMLSqlAction
    extends XMLAction
{

    /**
     * Optional. Null when the sql element has no file attribute. The inherited content still holds
     * any text inside the element, so a sql element may carry both.
     */
    @XmlAttribute(name = "file")
    protected String file;
    /**
     * Optional. Null when the attribute is absent, and this class supplies no default separator.
     */
    @XmlAttribute(name = "separator")
    protected String separator;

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

    /** 
     * Gets the value of the separator property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSeparator() {
        return separator;
        }

    /** 
     * Sets the value of the separator property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSeparator(String value) {
        this.separator = value;
        }

}
