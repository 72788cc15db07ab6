package com.torrotix.cm.db.updater.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/** 
 * <p>Java class for XMLChangeSet complex type.
 * <p>The following schema fragment specifies the expected content 
 * contained within this class.
 *
 * <pre>
 * &lt;complexType name="XMLChangeSet">
 *   &lt;complexContent>
 *     &lt;restriction base="&lt;http://www.w3.org/2001/XMLSchema>anyType">
 *       &lt;sequence>
 *         &lt;element name="library" type="{}XMLLibrary" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="change" type="{}XMLChange" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="release" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLChangeSet", propOrder = {
    "library",
    "change"
})
public class XMLChangeSet {

    // Library elements precede change elements, as propOrder requires. Both lists stay null until
    // filled or first accessed.
    protected List<XMLLibrary> library;
    // Changes are kept in document order. Sort them with XMLChangeComparator to get number order.
    protected List<XMLChange> change;
    // Optional. Null when the attribute is absent, and XMLChangeSetComparator places such sets
    // first.
    @XmlAttribute(name = "release")
    protected String release;

    /** 
     * Gets the value of the library property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the library property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLibrary().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link XMLLibrary }
     * 
     * 
     */
    public List<XMLLibrary> getLibrary() {
        // Created on first access, so a change set without library elements yields an empty list,
        // not null.
        if (library == null) {
            library = new ArrayList<XMLLibrary>();
        }
        return this.library;
    }

    /** 
     * Gets the value of the change property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the change property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getChange().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link XMLChange }
     * 
     * 
     */
    public List<XMLChange> getChange() {
        // Returns the live field. Sorting this list in place reorders the change set's own
        // changes.
        if (change == null) {
            change = new ArrayList<XMLChange>();
        }
        return this.change;
    }

    /** 
     * Gets the value of the release property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRelease() {
        return release;
        }

    /** 
     * Sets the value of the release property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRelease(String value) {
        this.release = value;
        }

}
