package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/** 
 * <p>Java class for XMLChangeRefAction complex type.
 * <p>The following schema fragment specifies the expected content 
 * contained within this class.
 *
 * <pre>
 * &lt;complexType name="XMLChangeRefAction">
 *   &lt;complexContent>
 *     &lt;extension base="{}XMLAction">
 *       &lt;attribute name="library" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="change" use="required" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLChangeRefAction")
public class XMLChangeRefAction
    extends XMLAction
{

    /**
     * Required by the schema, but an absent attribute leaves this null. The inherited content
     * holds any text inside the changeref element.
     */
    @XmlAttribute(name = "library", required = true)
    protected String library;
    /**
     * Bound to an int like XMLChange.number, so an absent attribute leaves 0.
     */
    @XmlAttribute(name = "change", required = true)
    protected int change;

    /** 
     * Gets the value of the library property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLibrary() {
        return library;
        }

    /** 
     * Sets the value of the library property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLibrary(String value) {
        this.library = value;
        }

    /** 
     * Gets the value of the change property.
     * 
     */
    public int getChange() {
        return change;
        }

    /** 
     * Sets the value of the change property.
     * 
     */
    public void setChange(int value) {
        this.change = value;
        }

}
