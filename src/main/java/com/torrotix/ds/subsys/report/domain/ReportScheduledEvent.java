/*
 * Runs one stored report on a schedule and emails its CSV output to the report's owner. The owner
 * and report name are set through the setters before run is called, and run looks the report up in
 * that owner's namespace. The whole run happens inside a forced transaction with the current user
 * switched to the owner, so permission checks and locale-based date formatting use the owner's
 * identity. The previous user and the transaction are both restored in finally blocks, whatever
 * happens.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.Attachment;
import com.torrotix.air.notification.email.AttachmentFromString;
import com.torrotix.air.notification.email.BasicEmailMessage;
import com.torrotix.air.notification.email.BasicEmailSender;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.StreamingOutput;

import org.apache.log4j.Logger;

public class ReportScheduledEvent implements Runnable {
    private static final Logger log = Logger.getLogger(ReportScheduledEvent.class);

    public static final String EVENT_TYPE = "Report";

    public static final String REPORT_OWNER = "reportOwner";
    public static final String REPORT_NAME = "reportName";

    private String reportOwner;
    private String reportName;

    /**
     * @return the reportOwner
     */
    public String getReportOwner() {
        return reportOwner;
    }
    /**
     * @param reportOwner the reportOwner to set
     */
    public void setReportOwner(String reportOwner) {
        this.reportOwner = reportOwner;
    }
    /**
     * @return the reportName
     */
    public String getReportName() {
        return reportName;
    }
    /**
     * @param reportName the reportName to set
     */
    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    @Override
    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        // forceBegin is paired with forceEnd in the outer finally, so the transaction is ended
        // even when the lookup or the report run throws.
        txman.forceBegin();
        try {
            // Saved so the inner finally can put the thread's previous user back before the
            // transaction ends.
            SecurityUser originalUser = UserLookup.getUser();

            try {
                SecurityUser ownerUser = FactoryLookup.getUserFactory().getUserByName(reportOwner);
                // From here on UserLookup returns the owner, whose locale the CSV streamer uses
                // for date columns and whose rights filterForRead checks.
                UserLookup.setUser(ownerUser);

                Report report = getReportFactory().getReportForOwnerAndName(reportOwner, reportName);
                ReportResults results = report.run();

                // No hidden columns are passed, so the emailed CSV always contains every column.
                StreamingOutput reportOutput = results.getCSVStreamer(report.getType(), null);

                final ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                reportOutput.write(byteArray);
                // The whole CSV is buffered in memory and decoded as UTF-8, the same encoding the
                // streamer writes.
                String csv = byteArray.toString(StandardCharsets.UTF_8);

                Date now = new Date(System.currentTimeMillis());
                // The date string appears in both the body and the attachment name, giving files
                // named <report name>-<MM-dd-yy>.csv.
                SimpleDateFormat format = new SimpleDateFormat("MM-dd-yy");
                String dateString = format.format(now);

                String subject =
                        String.format("%s report results for your report: %s",
                                SystemConfiguration.getInstance().getProductDisplayName(),
                                report.getName());
                String body =
                        "Attached are the results of your uDeploy report " + report.getName()
                                + " for today, " + dateString + ".";
                List<String> toList = new ArrayList<String>();
                // The owner's address is the only recipient; the two further lists passed to the
                // message are empty.
                toList.add(ownerUser.getEmail());
                
                AttachmentFromString attachment =
                        new AttachmentFromString(csv, "text/plain",
                                report.getName() + "-" + dateString + ".csv");
                List<Attachment> attachmentList = new ArrayList<Attachment>();
                attachmentList.add(attachment);

                try {
                    BasicEmailMessage message =
                        new BasicEmailMessage(subject,
                            body, toList, new ArrayList<String>(),
                            new ArrayList<String>(),
                            attachmentList,
                            new HashMap<String, Object>());

                    BasicEmailSender sender =
                        new BasicEmailSender(NotificationConfig.getInstance().getEmailService());
                    sender.send(message);
                }
                catch (NotificationException e) {
                    // A mail failure is only logged, and control still goes on to the commit
                    // below.
                    log.error("Error while running scheduled report " + report.getName(), e);
                }

                // Reached only when no IOException was thrown; an IOException skips the commit, is
                // logged, and forceEnd then finishes the transaction.
                txman.commit();
            }
            catch (IOException e) {
                log.error(e);
            }
            finally {
                UserLookup.setUser(originalUser);
            }
        }
        finally {
            txman.forceEnd();
        }
    }

    private ReportFactory getReportFactory() {
        return FactoryLookup.getReportFactory();
    }
}
