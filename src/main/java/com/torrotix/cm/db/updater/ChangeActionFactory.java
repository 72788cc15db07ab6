package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.jaxb.XMLAction;
import com.torrotix.cm.db.updater.jaxb.XMLChangeRefAction;
import com.torrotix.cm.db.updater.jaxb.XMLChangeSet;
import com.torrotix.cm.db.updater.jaxb.XMLGroovyAction;
import com.torrotix.cm.db.updater.jaxb.XMLJavaAction;
import com.torrotix.cm.db.updater.jaxb.XMLLibrary;
import com.torrotix.cm.db.updater.jaxb.XMLSqlAction;

import java.io.File;

/**
 * Factory for obtaining {@link ChangeAction} instances.
 */
public class ChangeActionFactory {
    
    /**
     * @param xmlChangeSet used to find the referenced library.
     * @param xmlAction an action as defined in XML.
     * @return an action.
     */
    public ChangeAction getActionFromXML(XMLChangeSet xmlChangeSet, XMLAction xmlAction)
    throws Exception {
        // Subtypes are checked in this order. A null action matches none of them and fails at
        // getClass() with a NullPointerException instead of the message below.
        if (xmlAction instanceof XMLSqlAction) {
            return getSqlActionFromXML((XMLSqlAction) xmlAction);
        }
        else if (xmlAction instanceof XMLJavaAction) {
            return getJavaActionFromXML((XMLJavaAction) xmlAction);
        }
        else if (xmlAction instanceof XMLGroovyAction) {
            return getGroovyActionFromXML((XMLGroovyAction) xmlAction);
        }
        else if (xmlAction instanceof XMLChangeRefAction) {
            return getChangeRefActionFromXML(xmlChangeSet, (XMLChangeRefAction) xmlAction);
        }
        else {
            throw new Exception("Unrecognized XML action: " + xmlAction.getClass().getName());
        }
    }
    
    /**
     * @param xmlAction an XML action; requires a <code>file</code> attribute
     * or script content.
     * @return a SQL action.
     * @throws Exception if the XMLAction is invalid.
     */
    public SqlDbUpdaterAction getSqlActionFromXML(XMLSqlAction xmlAction) throws Exception {
        SqlDbUpdaterAction result = null;
        // When both a file and content are given, the file wins and the content is ignored.
        if (xmlAction.getFile() != null) {
            File file = new File(xmlAction.getFile());
            result = new SqlDbUpdaterAction(file);
        }
        else if (xmlAction.getContent() != null) {
            result = new SqlDbUpdaterAction(xmlAction.getContent());
        }
        else {
            throw new Exception("Either a file attribute must be specified or script " +
                    "content must be supplied for a <sql> action.");
        }
        // An empty separator counts as unset, so the action is left with its own separator.
        if (xmlAction.getSeparator() != null && xmlAction.getSeparator().length() > 0) {
            result.setSeparator(xmlAction.getSeparator());
        }
        return result;
    }
    
    /**
     * @param xmlAction an XML action; requires a <code>class</code> attribute.
     * @return a Java {@link ChangeAction}.
     */
    public JavaDbUpdaterAction getJavaActionFromXML(XMLJavaAction xmlAction) {
        // No check is made here, so a missing class attribute is passed on as null.
        return new JavaDbUpdaterAction(xmlAction.getClazz());
    }

    /**
     * @param xmlAction an XML action; requires a <code>file</code> attribute
     * or script content.
     * @return a groovy action.
     * @throws Exception if the XMLAction is invalid.
     */
    public GroovyDbUpdaterAction getGroovyActionFromXML(XMLGroovyAction xmlAction)
    throws Exception {
        // As with SQL actions, the file takes precedence over inline content.
        if (xmlAction.getFile() != null) {
            return new GroovyDbUpdaterAction(xmlAction.getFile());
        }
        else if (xmlAction.getContent() != null) {
            return GroovyDbUpdaterAction.fromScriptString(xmlAction.getContent());
        }
        else {
            throw new Exception("Either a file attribute must be specified or script " +
                    "content must be supplied for a <groovy> action.");
        }
    }
    
    /**
     * Obtains a {@link ChangeRefAction} from the specified {@link XMLChangeSet}.
     * @param xmlAction requires a <code>library</code> attribute.
     * @return a {@link ChangeRefAction} instance. Never <code>null</code>.
     * @throws Exception if no <code>library</code> attribute is specified or if
     * no set of <code>library</code> actions can be found that matches the
     * <code>library</code> attribute.
     */
    public ChangeRefAction getChangeRefActionFromXML(XMLChangeSet xmlChangeSet, XMLChangeRefAction xmlAction) throws Exception {
        if (xmlAction.getLibrary() == null) {
            throw new Exception("A library attribute is required for a <library> action.");
        }
        XMLLibrary matchingXmlLibrary = null;
        // The first library whose name equals the attribute exactly wins. Later libraries with the
        // same name are never used.
        for (XMLLibrary xmlLibrary : xmlChangeSet.getLibrary()) {
            if (xmlAction.getLibrary().equals(xmlLibrary.getName())) {
                matchingXmlLibrary = xmlLibrary;
                break;
            }
        }
        if (matchingXmlLibrary == null) {
            throw new Exception("No <library> defined for '" + xmlAction.getLibrary() + "'");
        }
        // The change number is passed on unchecked. Whether that change exists is only found out
        // when the action is applied.
        return new ChangeRefAction(matchingXmlLibrary, xmlAction.getChange());
    }
}
