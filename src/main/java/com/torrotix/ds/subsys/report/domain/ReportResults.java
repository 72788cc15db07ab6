/*
 * Holds a report's tabular output, a fixed list of column labels and rows that each carry exactly
 * one value per column, and renders it as JSON or as CSV streamed to an OutputStream. addRow
 * silently drops mismatched rows, so every stored row lines up with the columns by index. The CSV
 * path writes a header of visible labels and then one line per row, quoting every field and
 * prefixing values that begin like a spreadsheet formula. How a cell is formatted depends on its
 * column label, on the report type and, for dates, on the current user's locale.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.ds.security.UserLookup;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ReportResults {
	/**
	 * Added in front of any field that starts with one of formulaCharacters, so spreadsheet
	 * programs show it as text; for example, =1+2 is written as '=1+2.
	 */
	protected static final String formulaPrefix = "'";
	protected static final String[] formulaCharacters = {"=", "+", "-", "@"};
	
    /**
     * getCSVStreamer creates one per request; it reads the enclosing results' columns and rows
     * directly, so rows added before write is called are included.
     */
    private class CSVStreamer implements StreamingOutput {
        private List<String> hiddenColumns;
        private String reportType;

        private CSVStreamer(String reportType, List<String> hiddenColumns) {
            this.hiddenColumns = hiddenColumns;
            this.reportType = reportType;
        }

        /**
         * Header and rows use the same per-column visibility check, which keeps each data field
         * under its own header.
         */
        public void write(OutputStream stream) throws IOException, WebApplicationException {
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));


            // Tracks whether a separator is needed and is reset on every line, so no line starts
            // with a comma.
            Boolean isFirstInColumn = true;
            
            // write out headers first
            for (int columnIndex = 0; columnIndex < getNumberOfColumns(); columnIndex++) {
                String columnLabel = columns.get(columnIndex);

                if (canPrintColumn(hiddenColumns, columnLabel)) {
                    if (!isFirstInColumn) {
                        printFieldSeparator(writer);
                    }

                    isFirstInColumn = false;
                    printField(columnLabel, writer);
                }
            }
            printNewLine(writer);
            
            for (ReportRow row : rows) {
            	isFirstInColumn = true;

                for (int columnIndex = 0; columnIndex < getNumberOfColumns(); columnIndex++) {
                	String columnLabel = columns.get(columnIndex);

                    if (canPrintColumn(hiddenColumns, columnLabel)) {
                        if (!isFirstInColumn) {
                        	printFieldSeparator(writer);
                        }

                        isFirstInColumn = false;

                        Object columnValue = row.getValue(columnIndex);
                        // A null value writes nothing, but its separator has already been printed,
                        // so the field stays in place as an empty one.
                        if (columnValue != null) {
                            Boolean convertToDuration = false;

                            if (reportType != null) {
                                // Reduces a qualified name to its simple name; once it is reduced,
                                // lastIndexOf returns -1 and substring(0) leaves it unchanged for
                                // later cells.
                                reportType = reportType.substring(reportType.lastIndexOf(".")+1);
                                // For these two report types, every non-date value in every column
                                // is rendered as a duration, not only the column labelled
                                // duration.
                                if (reportType.equals("DeploymentDurationAverageReport")
                                        || reportType.equals("DeploymentDurationSumReport")) {
                                    convertToDuration = true;
                                }
                            }
                            // Only Long values in columns whose label starts with formattedDate
                            // are treated as epoch milliseconds and printed in short date and time
                            // style for the current user's locale.
                            if ((columnValue instanceof Long) && columns.get(columnIndex).startsWith("formattedDate")) {
                                Locale locale = UserLookup.getPreferences(UserLookup.getUser()).getLocale();
                                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                                printField(dateFormat.format(columnValue), writer);
                            }
                            else {
                            	String printValue = columnValue.toString();
                                if (convertToDuration || columns.get(columnIndex).equals("duration")) {
                                    printValue = getDurationString(printValue);
                                }
                                printField(printValue, writer);
                            }
                        }
                    }
                }

                printNewLine(writer);
            }
            
            // Closing the writer also closes the stream the caller passed in.
            writer.flush();
            writer.close();
        }
    }

    // each row in rows has the same number of elements
    private final List<String> columns = new ArrayList<String>();
    /**
     * Rows are appended only through addRow, which keeps the length rule.
     */
    private final List<ReportRow> rows = new ArrayList<ReportRow>();

    /**
     * Creates ReportResults with the specified columns.
     *
     * @param columns The labels for each column in a row.
     */
    public ReportResults(List<String> columns) {
        // The labels are copied in, so later changes to the caller's list do not affect these
        // results.
        this.columns.addAll(columns);
    }
    
    /**
     * Gets the label on the column at the specified index.
     *
     * @param index The index of the column.
     * @return The label on the column at the specified index.
     */
    public String getColumn(int index) {
        if ((index < 0) || (index >= getNumberOfColumns())) {
            throw new IllegalArgumentException(
                    index + " is out of range of the columns for the report results.");
        }

        return columns.get(index);
    }

    /**
     * Gets the index of the specified column.
     *
     * @param name The name of the column to get.
     * @return The index of the specified column.
     */
    public int getColumnIndex(String name) {
        // Returns -1 when no column has that exact label; the match is case-sensitive.
        return columns.indexOf(name);
    }

    /**
     * Gets the number of columns in the report results.
     *
     * @return The number of columns in the report results.
     */
    public int getNumberOfColumns() {
        return columns.size();
    }

    public List<String> getColumns() {
    	// Read-only view of the internal list rather than a separate snapshot.
    	return Collections.unmodifiableList(columns);
    }
    
    public void addRow(Object... values) {
        // With three columns, for example, addRow(a, b) is dropped, and so is a call passing a
        // null array; the caller gets no error.
        if ((values == null) || (values.length != getNumberOfColumns())) {
            // rows that do not match the columns are ignored
            return;
        }

        rows.add(new ReportRow(values));
    }

    public Iterator<ReportRow> getRowIterator() {
        // The iterator comes straight from the internal list, so calling its remove deletes rows.
        return rows.iterator();
    }

    /**
     * Gets the number of rows in the report results.
     *
     * @return The number of rows in the report results.
     */
    public int size() {
        return rows.size();
    }

    /**
     * Adds one object per row to the caller's array, keyed by column label, with raw values: no
     * hidden columns, quoting or date and duration formatting apply. If two columns share a label,
     * the later column's value overwrites the earlier one in that object.
     */
    public void toJson(JSONArray jsonArray) throws JSONException {
        for (ReportRow row : rows) {
            JSONObject jsonRow = new JSONObject();
            for (int columnIndex = 0 ; columnIndex < getNumberOfColumns(); columnIndex++) {
                jsonRow.put(columns.get(columnIndex), row.getValue(columnIndex));
            }
            jsonArray.put(jsonRow);
        }
    }

    public StreamingOutput getCSVStreamer(String reportType, List<String> hiddenColumns) {
        return new CSVStreamer(reportType, hiddenColumns);
    }

    private Boolean canPrintColumn(List<String> hiddenColumns, String columnValue) {
        // The label is lowercased before the lookup, so hidden entries match only when written in
        // lowercase; for example, duration hides a column labelled Duration. A null list hides
        // nothing.
        return (hiddenColumns == null) || !hiddenColumns.contains(columnValue.toLowerCase());
    }
    
    /**
     * Reads the value as milliseconds and formats it as hours:minutes:seconds, with hours unpadded
     * and minutes and seconds padded to two digits. For example, 3,725,500 loses its commas and
     * yields 1 hour, then 2 minutes, then 5 seconds with 500 left over, giving 1:02:05; any
     * remainder under a second is dropped.
     */
    private String getDurationString(String duration) {
        String result = "";

        try {
            duration = duration.replace(",", "");
            Double time = Double.parseDouble(duration);
            int hours = 0;
            int minutes = 0;
            int seconds = 0;
            while (time >= 3600000) {
                hours++;
                time = time - 3600000;
            }

            while (time >= 60000) {
                minutes++;
                time = time - 60000;
            }

            while (time >= 1000) {
                seconds++;
                time = time - 1000;
            }

            String hoursString = String.valueOf(hours);
            String minutesString = String.valueOf(minutes);
            String secondsString = String.valueOf(seconds);
            if(minutesString.length() == 1) {
                minutesString = "0" + minutesString;
            }

            if(secondsString.length() == 1) {
                secondsString = "0" + secondsString;
            }

            result = hoursString + ":" + minutesString + ":" + secondsString;

        } catch (NumberFormatException e) {
            // Text that is not a number comes back with its commas already removed.
            result = duration;
        }

        return result;
    }
    
    protected void printField(String field, PrintWriter writer) {
        // The steps run in order: the formula prefix is added first so it ends up inside the
        // quotes, then inner quotes are doubled before the field is wrapped, so a"b is written as
        // "a""b".
        field = padFieldForFormulaChar(field);
        field = field.replaceAll("\"", "\"\"");
        field = "\"" + field + "\"";
        writer.print(field);
    }
    
    protected String padFieldForFormulaChar(String field) {
    	if (isFormula(field)) {
    		return formulaPrefix + field;
    	}
    	else {
    		return field;
    	}
    }
    
    protected boolean isFormula(String field) {
    	// Matches a leading =, +, - or @, so a negative number such as -5 also gets the prefix.
    	return StringUtils.startsWithAny(field, formulaCharacters);
    }
    
    private void printFieldSeparator(PrintWriter writer) {
        writer.print(",");
    }
    
    private void printNewLine(PrintWriter writer) {
        writer.println();
    }
}
