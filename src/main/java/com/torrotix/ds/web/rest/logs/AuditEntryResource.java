/*
 * Serves the audit log: a paged JSON listing, a CSV download of every matching entry, and a
 * cleanup that deletes entries older than a given date and records its own outcome as an audit
 * entry. Listing and CSV both use a username-aware table filter built from the request and its
 * query parameters. The CSV is written lazily by a StreamingOutput that walks the filter page by
 * page, 500 rows at a time, until a page comes back empty, writing each row as quoted, escaped
 * fields.
 */
package com.torrotix.ds.web.rest.logs;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UsernameAwareTableFilter;
import com.torrotix.ds.subsys.audit.AuditEntry;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

@Path("/auditentry")
public class AuditEntryResource extends AbstractResource<AuditEntry> {
    @Override
    protected JSONObject getBasicJSON(AuditEntry target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("date", target.getDate());
        result.put("eventType", target.getEventType());
        result.put("description", target.getDescription());
        result.put("objType", target.getObjectType());
        result.put("objName", target.getObjectName());
        result.put("objId", target.getObjectId());
        result.put("userId", target.getUserId());
        result.put("userName", target.getUserName());
        result.put("userDisplayName", target.getUserDisplayName());
        result.put("status", target.getStatus());
        result.put("id", target.getId());
        result.put("ipAddress", target.getIpAddress());
        
        return result;
    }
    
    /**
     * Extended output is the basic fields plus whether the entry may be deleted.
     */
    @Override
    protected JSONObject getExtendedJSON(AuditEntry target) throws Exception {
        JSONObject result = getBasicJSON(target);
        result.put("deletable", target.isDeletable());
        return result;
    }
    
    @GET
    @Produces("application/json")
    public Response getAuditEntries(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("View Audit Log");
        
        DeployTableFilter<AuditEntry> filter = new UsernameAwareTableFilter<>(
                uriInfo, request, AuditEntry.class, "user", 500, false);
        return toResponse(filter.getResult());
    }
    
    @GET
    @Path("/csv")
    @Produces("text/plain")
    public Response getAuditEntryCSV(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("View Audit Log");
        
        // Built with the shorter constructor; the page size is then forced to 500 in
        // createAuditEntryCSV.
        DeployTableFilter<AuditEntry> filter = new UsernameAwareTableFilter<>(uriInfo, request, AuditEntry.class);
        
        StreamingOutput csv = createAuditEntryCSV(filter);
        
        // The Content-Disposition header makes browsers save the body as auditLog.csv; rows are
        // only produced when the runtime invokes the streamer's write.
        return Response.ok(csv, MediaType.TEXT_PLAIN_TYPE)
            .header("Content-Disposition", "attachment; filename=\"auditLog.csv\"")
            .build();
    }
    
    @PUT
    public void clearAuditEntries(InputStream inputStream) throws Exception {
    	SecuritySchemaHelper.getInstance().assertAction("Manage Audit Log");
    	// The body must be a JSON object; its date field is read as a Long and becomes the cutoff
    	// passed to the delete.
    	JSONObject obj = new JSONObject(IO.readText(inputStream));
    	
        Long latestDate = JSONUtilities.getLongFromJsonObject(obj, "date");
        // On failure a Failure entry is recorded and the original exception rethrown; on success a
        // Success entry follows. Both go through createUndeletableAuditEntry, so every cleanup
        // attempt leaves a record of its outcome.
        try {
            getAuditFactory().deleteAllAuditEntriesBeforeDate(latestDate);
        } catch (Exception e) {
            getAuditFactory().createUndeletableAuditEntry("Audit Log", "Audit Log Cleanup", "Audit Log", null, null, "Failure");
            throw e;
        }
        
        getAuditFactory().createUndeletableAuditEntry("Audit Log", "Audit Log Cleanup", "Audit Log", null, null, "Success");
    }
    
    private StreamingOutput createAuditEntryCSV(DeployTableFilter<AuditEntry> filter) {
        filter.setRowsPerPage(500);

        return new AuditEntryResultStreamer(filter);
    }
    
    /**
     * Writes one field in quoted form with embedded quotes doubled, e.g. He said "hi" becomes "He
     * said ""hi""", so commas and quotes in values stay inside the field; null becomes an empty
     * quoted field.
     */
    private void printField(String field, PrintWriter writer) {
        if (field != null) {
            field = field.replaceAll("\"", "\"\""); // Double the quotes so they're escaped
            field = "\"" + field + "\"";            // Surround the field in quotes
            writer.print(field);
        }
        else {
            writer.print("\"\"");
        }
    }
    
    private void printFieldSeparator(PrintWriter writer) {
        writer.print(",");
    }
    
    private void printNewLine(PrintWriter writer) {
        writer.println();
    }
    
    /**
     * Produces the CSV body: one header row, then every entry from each successive filter page, in
     * the same column order.
     */
    private class AuditEntryResultStreamer implements StreamingOutput {
        /**
         * The order here must match the per-entry printField calls below, which write the same
         * eight values in this order.
         */
        private final  String[] columns = {"Date", "User Name", "Event Type",
                "Description", "Object Type", "Object Name", "Status", "IP Address"};
        
        DeployTableFilter<AuditEntry> filter;
        
        AuditEntryResultStreamer(DeployTableFilter<AuditEntry> filter) {
            this.filter = filter;
        }
        
        @Override
        public void write(OutputStream outputStream) throws IOException, WebApplicationException {
            int pageNumber = 1;

            Writer outputWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            PrintWriter writer = new PrintWriter(outputWriter);
            filter.setPageNumber(pageNumber);
            
            // add column names row
            boolean isFirstColumn = true;
            // A separator goes before every column except the first, so no row ends with a comma.
            for (String column : columns) {
                if (!isFirstColumn) {
                    printFieldSeparator(writer);
                }
                isFirstColumn = false;
                printField(column, writer);
            }
            printNewLine(writer);
            
            boolean finished = false;
            
            // Dates use the current user's locale with short date and time styles, so the Date
            // column's text differs between users.
            Locale locale = UserLookup.getPreferences(UserLookup.getUser()).getLocale();
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
            
            do {
                List<AuditEntry> entries = filter.getResult().getResults();
                // The loop ends only on an empty page; after a final partial page, one more query
                // fetches the empty page that stops it.
                if (entries.size() == 0) {
                    finished = true;
                }
                else {
                    for (AuditEntry entry : entries) {
                        printField(dateFormat.format(entry.getDate()), writer);
                        printFieldSeparator(writer);
                        printField(entry.getUserName(), writer);
                        printFieldSeparator(writer);
                        printField(entry.getEventType(), writer);
                        printFieldSeparator(writer);
                        printField(entry.getDescription(), writer);
                        printFieldSeparator(writer);
                        printField(entry.getObjectType(), writer);
                        printFieldSeparator(writer);
                        printField(entry.getObjectName(), writer);
                        printFieldSeparator(writer);
                        printField(entry.getStatus(), writer);
                        printFieldSeparator(writer);
                        printField(entry.getIpAddress(), writer);
                        printNewLine(writer);
                        
                        // Evicting each entry after it is written keeps the session from holding
                        // every entry of a large log at once.
                        UDTxManagerLookup.get().getSession().evict(entry);
                    }
                }
                
                pageNumber++;
                filter.setPageNumber(pageNumber);
            } while (!finished);
            
            // Closing the PrintWriter also closes the response stream passed in.
            writer.flush();
            writer.close();
        }
    }
    
    private AuditFactory getAuditFactory() {
        return FactoryLookup.getAuditFactory();
    }
}
