/*
 * Converts a VersionedActivityGraph to and from an activityGraph XML element whose only content is
 * the root activity, handing the activity tree itself to ActivityVCHelper. A graph with no root
 * writes an empty activityGraph element, and reading such an element gives a graph with a null
 * root, so the empty case survives a round trip.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActivityGraphVCHelper extends XMLVCHelper<VersionedActivityGraph> {
    public static final String ACTIVITY_GRAPH_ELEMENT = "activityGraph";
    public static final String ACTIVITY_GRAPHS_ELEMENT = "activityGraphs";

    @Override
    public VersionedActivityGraph toObject(Element element) {
        ActivityVCHelper helper = new ActivityVCHelper();
        
        // Only the first activity child is read, so any further activity elements directly under
        // activityGraph are ignored.
        Element activityElement = getVCDOMFactory().getFirstChild(
                element, helper.getObjectElementName());
        Activity rootActivity = null;
        if (activityElement != null) {
            rootActivity = helper.toObject(activityElement);
        }
        
        return new VersionedActivityGraph(rootActivity);
    }

    @Override
    public Element toXML(VersionedActivityGraph target, Document doc) {
        // The element name comes from getObjectElementName, so reading and writing agree on
        // activityGraph.
        Element result = doc.createElement(getObjectElementName());
        
        ActivityVCHelper helper = new ActivityVCHelper();
        Activity rootActivity = target.getRootActivity();
        if (rootActivity != null) {
            Element activityElement = helper.toXML(rootActivity, doc);
            result.appendChild(activityElement);
        }
        
        return result;
    }

    @Override
    public String getObjectElementName() {
        return ACTIVITY_GRAPH_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return ACTIVITY_GRAPHS_ELEMENT;
    }

    @Override
    public Class<VersionedActivityGraph> getPersistentClass() {
        return VersionedActivityGraph.class;
    }

    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
