/*
 * Receives calendar events of type "Report", created by AbstractReport.createScheduledReport, and
 * runs the scheduled report they name. The event properties supply the report owner and name,
 * which are copied into a ReportScheduledEvent before it is run.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ReportEventListener implements EventListener {
    
    /*
     * Class Members
     */
    
    private static final Logger log = Logger.getLogger(ReportEventListener.class);

    /*
     * Methods (EventListener Interface) 
     */
    
    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        // Must match the "event_type_name" value that AbstractReport puts into the calendar entry
        // payload.
        String[] eventTypes = {"Report"};
        return eventTypes;
    }

    @Override
    public void handleEvent(Event event) {
        log.debug("Handling report event");
        // A fresh ReportScheduledEvent is built for each event.
        ReportScheduledEvent reportEvent = new ReportScheduledEvent();
        final JSONObject eventProperties = event.getProperties();
        
        try {
            String reportOwner = eventProperties.getString("reportOwner");
            reportEvent.setReportOwner(reportOwner);

            String reportName = eventProperties.getString("reportName");
            reportEvent.setReportName(reportName);

            // Runs on the thread that delivers the event, and only after both the owner and the
            // name were read.
            reportEvent.run();
        }
        catch (JSONException e) {
            // If reportOwner or reportName is missing, the exception is logged at info level and
            // the report does not run.
            log.info("Problem when preparing to send scheduled report email", e);
        }
    }
}
