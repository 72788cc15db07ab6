package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/** 
 * <p>Java class for XMLJavaAction complex type.
 * <p>The following schema fragment specifies the expected content 
 * contained within this class.
 *
 * <pre>
 * &lt;complexType name="XMLJavaAction">
 *   &lt;complexContent>
 *     &lt;extension base="{}XMLAction">
 *       &lt;attribute name="class" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLJavaAction")
public class XMLJavaAction
    extends XMLAction
{

    /**
     * The fully qualified name of the class to run; "class" is a Java keyword, hence the field name.
     */
    @XmlAttribute(name = "class", required = true)
    protected String clazz;

    /** 
     * Gets the value of the clazz property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClazz() {
        return clazz;
        }

    /** 
     * Sets the value of the clazz property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClazz(String value) {
        this.clazz = value;
        }

}
