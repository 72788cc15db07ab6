package com.torrotix.cm.db.updater.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/** 
 * <p>Java class for XMLRollback complex type.
 * <p>The following schema fragment specifies the expected content 
 * contained within this class.
 *
 * <pre>
 * &lt;complexType name="XMLRollback">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
 *         &lt;element name="sql" type="{}XMLSqlAction"/>
 *         &lt;element name="java" type="{}XMLJavaAction"/>
 *         &lt;element name="groovy" type="{}XMLGroovyAction"/>
 *         &lt;element name="changeref" type="{}XMLChangeRefAction"/>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLRollback", propOrder = {
    "sqlOrJavaOrGroovy"
})
public class XMLRollback {

    // The undo actions of a change, in document order, chosen by element name as in XMLChange.
    @XmlElements({
        @XmlElement(name = "sql", type = XMLSqlAction.class),
        @XmlElement(name = "java", type = XMLJavaAction.class),
        @XmlElement(name = "groovy", type = XMLGroovyAction.class),
        @XmlElement(name = "changeref", type = XMLChangeRefAction.class)
    })
    protected List<XMLAction> sqlOrJavaOrGroovy;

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
     * Objects of the following type(s) are allowed in the list
     * {@link XMLSqlAction }
     * {@link XMLJavaAction }
     * {@link XMLGroovyAction }
     * {@link XMLChangeRefAction }
     * 
     */
    public List<XMLAction> getSqlOrJavaOrGroovy() {
        if (sqlOrJavaOrGroovy == null) {
            sqlOrJavaOrGroovy = new ArrayList<XMLAction>();
        }
        return this.sqlOrJavaOrGroovy;
    }

}
