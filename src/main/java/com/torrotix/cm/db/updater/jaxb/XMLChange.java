package com.torrotix.cm.db.updater.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/** 
 * <p>Java class for XMLChange complex type.
 * <p>The following schema fragment specifies the expected content 
 * contained within this class.
 *
 * <pre>
 * &lt;complexType name="XMLChange">
 *   &lt;complexContent>
 *     &lt;restriction base="&lt;http://www.w3.org/2001/XMLSchema>anyType">
 *       &lt;sequence>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;choice maxOccurs="unbounded" minOccurs="0">
 *           &lt;element name="sql" type="{}XMLSqlAction"/>
 *           &lt;element name="java" type="{}XMLJavaAction"/>
 *           &lt;element name="groovy" type="{}XMLGroovyAction"/>
 *           &lt;element name="changeref" type="{}XMLChangeRefAction"/>
 *         &lt;/choice>
 *         &lt;element name="rollback" type="{}XMLRollback" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="number" use="required" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLChange", propOrder = {
    "description",
    "sqlOrJavaOrGroovy",
    "rollback"
})
public class XMLChange {

    // Optional. Null when the change has no description element.
    protected String description;
    // A single list keeps the sql, java, groovy and changeref children in document order. The
    // element name picks the subclass, so a changeref child becomes an XMLChangeRefAction.
    @XmlElements({
        @XmlElement(name = "sql", type = XMLSqlAction.class),
        @XmlElement(name = "java", type = XMLJavaAction.class),
        @XmlElement(name = "groovy", type = XMLGroovyAction.class),
        @XmlElement(name = "changeref", type = XMLChangeRefAction.class)
    })
    protected List<XMLAction> sqlOrJavaOrGroovy;
    // Optional. Null when the change has no rollback element.
    protected XMLRollback rollback;
    // Declared as xsd:integer in the schema but bound to an int. An absent attribute leaves it at
    // 0.
    @XmlAttribute(name = "number", required = true)
    protected int number;

    /** 
     * Gets the value of the description property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
        }

    /** 
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
        }

    /** 
     * Gets the value of the sqlOrJavaOrGroovy property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sqlOrJavaOrGroovy property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSqlOrJavaOrGroovy().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link XMLSqlAction }
     * {@link XMLJavaAction }
     * {@link XMLGroovyAction }
     * {@link XMLChangeRefAction }
     * 
     * 
     */
    public List<XMLAction> getSqlOrJavaOrGroovy() {
        // Created on first access, so callers get an empty list rather than null for a change with
        // no actions. The returned list is the field itself.
        if (sqlOrJavaOrGroovy == null) {
            sqlOrJavaOrGroovy = new ArrayList<XMLAction>();
        }
        return this.sqlOrJavaOrGroovy;
    }

    /** 
     * Gets the value of the rollback property.
     *     
     * @return
     *     possible object is
     *     {@link XMLRollback }
     *     
     */
    public XMLRollback getRollback() {
        return rollback;
        }

    /** 
     * Sets the value of the rollback property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLRollback }
     *     
     */
    public void setRollback(XMLRollback value) {
        this.rollback = value;
        }

    /** 
     * Gets the value of the number property.
     * 
     */
    public int getNumber() {
        // The value both change comparators sort by.
        return number;
        }

    /** 
     * Sets the value of the number property.
     * 
     */
    public void setNumber(int value) {
        this.number = value;
        }

}
