package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/** 
 * This object contains factory methods for each Java content interface and Java 
 * element interface generated in the 
 * com.torrotix.cm.db.updater.jaxb package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the 
 * Java representation for XML content. The Java representation of XML content 
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups.  Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _ChangeSet_QNAME = 
        new QName("", "change-set");

    /**
     * Create a new ObjectFactory that can be used to create new instances of 
     * schema derived classes for package: com.torrotix.cm.db.updater.jaxb
     * 
     */
    public ObjectFactory() {
        //Default Constructor - Create new ObjectFactory instance
    }

    /**
     * Create an instance of {@link XMLChangeSet }
     * 
     */
    public XMLChangeSet createXMLChangeSet() {
        return new XMLChangeSet();
    }

    /**
     * Create an instance of {@link XMLLibrary }
     * 
     */
    public XMLLibrary createXMLLibrary() {
        return new XMLLibrary();
    }

    /**
     * Create an instance of {@link XMLChange }
     * 
     */
    public XMLChange createXMLChange() {
        return new XMLChange();
    }

    /**
     * Create an instance of {@link XMLRollback }
     * 
     */
    public XMLRollback createXMLRollback() {
        return new XMLRollback();
    }

    /**
     * Create an instance of {@link XMLSqlAction }
     * 
     */
    public XMLSqlAction createXMLSqlAction() {
        return new XMLSqlAction();
    }

    /**
     * Create an instance of {@link XMLJavaAction }
     * 
     */
    public XMLJavaAction createXMLJavaAction() {
        return new XMLJavaAction();
    }

    /**
     * Create an instance of {@link XMLGroovyAction }
     * 
     */
    public XMLGroovyAction createXMLGroovyAction() {
        return new XMLGroovyAction();
    }

    /**
     * Create an instance of {@link XMLChangeRefAction }
     * 
     */
    public XMLChangeRefAction createXMLChangeRefAction() {
        return new XMLChangeRefAction();
    }

    /**
     * Create an instance of {@link XMLAction }
     * 
     */
    public XMLAction createXMLAction() {
        // XMLAction is concrete, so a plain action holding only text can be built. XMLChange maps
        // its child elements to the subclasses instead.
        return new XMLAction();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link XMLChangeSet }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "change-set")
    public JAXBElement<XMLChangeSet> createChangeSet(
            XMLChangeSet value) {
        // Wraps a change set as the global change-set root element. Use this for marshalling,
        // since a bare XMLChangeSet carries no root element name.
        return new JAXBElement<XMLChangeSet>(_ChangeSet_QNAME, XMLChangeSet.class, 
                null, value);
    }

}
