/*
 * Serves /calendar REST calls that create, list, change and delete maintenance blackouts through a
 * CalendarFactory. Every incoming date string goes through parseDateString. It tries the
 * MM-dd-yyyy-HH:mm text form, then a millisecond count, and throws a TranslatableException when
 * neither fits. Results go back through maintenanceBlackoutToJSON, which writes dates as
 * millisecond numbers, a form that parseDateString accepts again. The factory is fixed at
 * construction, and the protected constructor lets a different one be supplied.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.MaintenanceBlackout;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jvnet.hk2.annotations.Optional;

/**
 *  @see com.torrotix.ds.subsys.calendar.entity.CalendarFactory
 */
@Path("/calendar")
public class CalendarCLIResource {

    /**
     * Set once by the constructor and never reassigned; every endpoint reaches blackouts through
     * it.
     */
    private CalendarFactory calendarFactory;

    /**
     * Gets an instance of resource.
     */
    public static CalendarCLIResource getInstance() {
        // Each call builds a new resource bound to the factory from FactoryLookup; no instance is
        // cached.
        return new CalendarCLIResource();
    }

    /**
     * Default constructor. Uses the calendar factory from {@link FactoryLookup}.
     */
    public CalendarCLIResource() {
        this(FactoryLookup.getCalendarFactory());
    }

    /**
     * Allows for specified back-end code components to be used by the resource methods.
     * @param calendarFactory Back-end component used for underlying functionality.
     */
    protected CalendarCLIResource(CalendarFactory calendarFactory) {
        this.calendarFactory = calendarFactory;
        // Rejects a null factory with NullPointerException at construction instead of at the first
        // request.
        requireNonNull(calendarFactory);
    }

    /**
     * Helper method to convert a maintenanceBlackout to a JSONObject.
     * @param maintenanceBlackout The maintenanceBlackout to convert.
     * @return A JSONObject representation of this maintenanceBlackout.
     * @throws JSONException If there is a problem with creating the JSON.
     */
    public static JSONObject maintenanceBlackoutToJSON(MaintenanceBlackout maintenanceBlackout) throws JSONException {
        JSONObject maintenanceBlackoutJSON = new JSONObject();

        // Dates are written as milliseconds since the epoch via getTime, not in the
        // MM-dd-yyyy-HH:mm input form. fired tells callers whether the delete endpoint will still
        // accept this blackout.
        maintenanceBlackoutJSON.put("id", maintenanceBlackout.getId())
            .put("name", maintenanceBlackout.getName())
            .put("startDate", maintenanceBlackout.getStartDate().getTime())
            .put("endDate", maintenanceBlackout.getEndDate().getTime())
            .put("fired", maintenanceBlackout.isFired());
        return maintenanceBlackoutJSON;
    }

    /**
     * Helper method to convert a list of maintenanceBlackouts to a JSONArray.
     * @param maintenanceBlackouts The maintenanceBlackout list to convert.
     * @return A JSONArray representation of this maintenanceBlackout list.
     * @throws JSONException If there is a problem with creating the JSON.
     */
    public static JSONArray maintenanceBlackoutsToJSON(List<MaintenanceBlackout> maintenanceBlackouts) throws JSONException {
        JSONArray maintenanceBlackoutJsonArray = new JSONArray();

        // Keeps the list order; an empty list gives an empty JSON array.
        for(MaintenanceBlackout mb : maintenanceBlackouts) {
            maintenanceBlackoutJsonArray.put(maintenanceBlackoutToJSON(mb));
        }

        return maintenanceBlackoutJsonArray;
    }

    /**
     * Creates a maintenance blackout object. The name will be internationalized.
     * @param startDateString the date the maintenance blackout starts
     * @param endDateString the end date the maintenance blackout ends
     *
     * @return The MaintenanceBlackout
     */
    @POST
    @Path("/maintenanceBlackout")
    @Produces("application/json")
    @Summary("Create a Maintenance Blackout for the given date range. " +
        "The date range cannot overlap with any existing Maintenance Blackout date ranges")
    public JSONObject createMaintenanceBlackout(
            @Required @Description("The date the maintenance blackout starts. " +
                "In the format MM-dd-yyyy-HH:mm or in milliseconds since the UNIX epoch time.") @QueryParam("startDate") String startDateString,
            @Required @Description("The date the maintenance blackout ends. " +
                "In the format MM-dd-yyyy-HH:mm or in milliseconds since the UNIX epoch time.") @QueryParam("endDate") String endDateString) throws Exception {

        // Both dates are parsed before the factory is called, so an unparsable endDate fails
        // without creating anything. No overlap or start-before-end check is made in this method.
        Date startDate = parseDateString(startDateString);
        Date endDate = parseDateString(endDateString);

        // The name is not taken from the caller; every blackout created here gets the same
        // translated name.
        MaintenanceBlackout maintenanceBlackout
                = calendarFactory.createMaintenanceBlackout(
                        TranslateUtil.i18n("System Maintenance Blackout"), startDate, endDate);

        return maintenanceBlackoutToJSON(maintenanceBlackout);
    }

    /**
     * Delete a maintenance blackout
     * @param idString id of the maintenance blackout (UUID)
     *
     * @return an empty OK response
     */
    @DELETE
    @Path("/maintenanceBlackout/{id}")
    @Produces("application/json")
    @Summary("Delete the given maintenance blackout")
    public Response deleteMaintenanceBlackout (
            @Required @Description("The id of the Maintenance Blackout to delete.") @PathParam("id") String idString) throws Exception {
        UUID id = UUIDUtil.fromString(idString);
        MaintenanceBlackout mb = calendarFactory.getMaintenanceBlackoutById(id);
        // Blackouts that have already fired cannot be deleted; the error names the blackout id.
        if(mb.isFired()) {
            throw new TranslatableException("Cannot delete Maintenance Blackout: %s, as it has already been fired", mb.getId());
        }

        calendarFactory.deleteMaintenanceBlackout(mb);

        // Returns 200 with no body on success.
        return Response.ok().build();
    }

    /**
     * Get Maintenance Blackouts
     * @param rangeStartString the start date in the range to search for
     * @param rangeEndString the end date in the range to search for
     *
     * @return JSON array of the maintenance blackouts
     */
    @GET
    @Path("/maintenanceBlackout")
    @Produces("application/json")
    @Summary("Returns a list of all Maintenance Blackouts that start or end within the specified range. " +
             "If no range is provided then all Maintenance Blackouts will be returned")
    public JSONArray getMaintenanceBlackouts (
            @Optional @Description("Start time of the search range. In the format MM-dd-yyyy-HH:mm or in milliseconds since the UNIX epoch time.  (Optional) If rangeStart is provided then rangeEnd must also be provided") @QueryParam("rangeStart") String rangeStartString,
            @Optional @Description("End time of the search range. In the format MM-dd-yyyy-HH:mm or in milliseconds since the UNIX epoch time. (Optional)") @QueryParam("rangeEnd") String rangeEndString) throws Exception {

        List<MaintenanceBlackout> maintenanceBlackouts;

        // Two absent bounds mean no filtering. Exactly one bound is an error rather than an
        // open-ended range.
        if (rangeStartString == null && rangeEndString == null) {
            maintenanceBlackouts = calendarFactory.getAllMaintenanceBlackouts();
        }
        else if (rangeStartString == null || rangeEndString == null) {
            throw new TranslatableException("Both rangeStart and rangeEnd must be provided if either is given");
        }
        else {
            Date start = parseDateString(rangeStartString);
            Date end = parseDateString(rangeEndString);
            // before is strict, so an equal start and end pass and search a zero-length range.
            if (end.before(start)) {
                throw new TranslatableException("Date range ends before given start time");
            }

            // The factory takes plain millisecond values rather than Date objects.
            maintenanceBlackouts = calendarFactory.getMaintenanceBlackoutsThatOverlapPeriod(start.getTime(), end.getTime());
        }

        return maintenanceBlackoutsToJSON(maintenanceBlackouts);
    }

    /**
     * Update a maintenance blackout
     * @param idString id of the maintenance blackout
     * @param startDateString the start date to change the maintenance blackout to
     * @param endDateString the end date to change the maintenance blackout to
     *
     * @return The updated maintenance blackout as a JSONObject
     */
    @PUT
    @Path("/maintenanceBlackout")
    @Produces("application/json")
    @Summary("Modifies the time range for the given Maintenance Blackout. A date cannot be modified if it has already occurred")
    public JSONObject updateMaintenanceBlackout(
            @Required @Description("The id of the Maintenance Blackout to cancel.") @QueryParam("id") String idString,
            @Optional @Description("The date the maintenance blackout starts. In the format MM-dd-yyyy-HH:mm or in milliseconds since the UNIX epoch time. (Optional)") @QueryParam("startDate") String startDateString,
            @Optional @Description("The date the maintenance blackout ends. In the format MM-dd-yyyy-HH:mm or in milliseconds since the UNIX epoch time. (Optional)") @QueryParam("endDate") String endDateString) throws Exception{

        // Unlike delete, update takes the id as a query parameter on the collection path.
        UUID id = UUIDUtil.fromString(idString);

        MaintenanceBlackout mb;
        try {
            mb = calendarFactory.getMaintenanceBlackoutById(id);
        }
        catch(IllegalArgumentException ex) {
            // An IllegalArgumentException from the lookup becomes a translated error naming the
            // id.
            throw new TranslatableException("Could not retrieve Maintenance Blackout with ID: %s", id);
        }

        // Each given bound replaces the stored one and each omitted bound keeps its stored value;
        // for example, passing only endDate keeps getStartDate. With neither bound given, the
        // blackout is returned unchanged.
        if (startDateString != null && endDateString != null) {
            Date startDate = parseDateString(startDateString);
            Date endDate = parseDateString(endDateString);

            mb.setDateRange(startDate, endDate);
        }
        else if (startDateString != null) {
            Date startDate = parseDateString(startDateString);

            mb.setDateRange(startDate, mb.getEndDate());
        }
        else if (endDateString != null) {
            Date endDate = parseDateString(endDateString);

            mb.setDateRange(mb.getStartDate(), endDate);
        }

        return maintenanceBlackoutToJSON(mb);
    }


    /**
     * Helper method to parse a given date string into a Java date object.
     * @param dateString the date string
     * @return a Date representation of the date string
     */
    private Date parseDateString(String dateString) {
        // Tries the text form first, then milliseconds. A digits-only string has none of the
        // dashes the pattern needs, so the first attempt fails and the string is read as a
        // millisecond count.
        Date parsedDate = trySimpleDateConversion(dateString);
        if(parsedDate == null) {
            parsedDate = tryEpochTimeDateConversion(dateString);
        }

        if(parsedDate == null) {
            // Reached only when both forms fail; the message echoes the raw input.
            throw new TranslatableException("Unable to parse given date string of value: %s", dateString);
        }

        return parsedDate;
    }


    /**
     * Helper method for parsing a date string in the format of "MM-dd-yyyy-HH:mm"
     * @param dateString the date string
     * @return a Date representation of the date string, or null if it couldn't be parsed in this format
     */
    private Date trySimpleDateConversion(String dateString) {
        try {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between concurrent requests. It uses the JVM default time zone and default lenient
            // parsing, so out-of-range fields roll over rather than fail.
            DateFormat customDateFormat = new SimpleDateFormat("MM-dd-yyyy-HH:mm");
            // parse reads from the start of the string and may stop before its end, so trailing
            // text after the minutes is not rejected.
            return customDateFormat.parse(dateString);
        } catch (ParseException e) {
            // Returning null instead of throwing lets parseDateString try the millisecond form
            // next.
            return null;
        }
    }

    /**
     * Helper method for parsing a date string in the format of milliseconds since the UNIX epoch time
     * @param dateString the date string
     * @return a Date representation of the date string, or null if it couldn't be parsed in this format
     */
    private Date tryEpochTimeDateConversion(String dateString) {
        try {
            // Accepts only an optional sign and digits. Decimals, spaces or values beyond the long
            // range throw NumberFormatException and yield null.
            long time = Long.parseLong(dateString);
            return new Date(time);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
