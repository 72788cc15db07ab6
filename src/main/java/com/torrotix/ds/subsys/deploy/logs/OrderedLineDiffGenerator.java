/*
 * Builds a line-by-line diff of two byte arrays with JGit's HistogramDiff and renders it as a JSON
 * array of row objects under "data", tagged with "type" "file". generateDiff walks the edit list
 * in ascending order and remembers the previous edit, so the unchanged context around each edit
 * (up to AMT_UNCHANGED_LINES_AROUND_EDIT lines on each side, read from the first text) is emitted
 * exactly once. A "space" row is inserted between hunks that are far apart. After the loop,
 * trailing context and an optional truncation notice are appended. Every helper appends to the
 * same JSONArray, so the order of rows is the order of the calls.
 */
package com.torrotix.ds.subsys.deploy.logs;

import com.torrotix.air.i18n.TranslateUtil;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;

/**
 * Generates a diff of two files line by line.  Order of the lines matter.
 */
public class OrderedLineDiffGenerator implements DiffGenerator {

    /**
     * Number of unchanged lines shown on each side of an edit; the two context loops and the
     * spacer test all use it, so changing it shifts all three together.
     */
    private static final int AMT_UNCHANGED_LINES_AROUND_EDIT = 2;

    /**
     * The first constructor argument, used as side A: its text fills the "original" column, and it
     * is the only text the context helpers read.
     */
    private byte[] to;
    /**
     * The second constructor argument, used as side B; it is only read for inserted and replaced
     * lines.
     */
    private byte[] from;

    /**
     * Constructor, takes two files which will have their contents diffed
     * @param bytes1 a byte array that will be used as one side of the diff data
     * @param bytes2 a byte array that will be used the other side of the diff data
     */
    public OrderedLineDiffGenerator(byte[] bytes1, byte[] bytes2) {
        this.to = bytes1;
        this.from = bytes2;
    }

    /**
     * Generates Diff
     */
    public JSONObject generateDiff() throws DiffGenerationException {
        // Any failure here, including JSON errors, is rethrown as a DiffGenerationException that
        // wraps the original exception.
        try {
            // diff stuff
            RawText txt1 = new RawText(to);
            RawText txt2 = new RawText(from);
            // HistogramDiff returns edits sorted by position, and the context logic below relies
            // on that ascending order.
            EditList diffList = new EditList();

            // Computes the edit list between txt1 and txt2 using histogramDiff
            // (which is an improved Patience diff algorithm)
            diffList.addAll(new HistogramDiff().diff(RawTextComparator.DEFAULT, txt1, txt2));

            // use unified git diff to make compact diff section
            JSONArray data = new JSONArray();

            Edit previousEdit = null;
            // since the edit list is in ascending order, we can reliably
            // add "surrounding" lines by keeping track of the previous edit
            // this also allows us to, if deciding not to print surrounding lines,
            // put in a spacer to let the user know stuff is being skipped
            for (Edit edit : diffList) {

                // add unchanged lines after the previous edit
                addUnchangedLinesAfterPreviousEdit(edit, previousEdit, txt1, data);

                // add unchanged lines before the edit
                addUnchangedLinesBeforeEdit(edit, previousEdit, txt1, data);

                // addEdit lines based on type
                switch (edit.getType()) {
                    case INSERT:
                        addInsertedLinesToDiffArray(txt2, edit, data);
                        break;
                    case DELETE:
                        addDeletedLinesToDiffArray(txt1, edit, data);
                        break;
                    case REPLACE:
                        addReplacedLinesToDiffArray(txt1, txt2, edit, data);
                        break;
                    // An EMPTY edit emits no rows, but it still becomes previousEdit, so it still
                    // bounds the context of the next edit.
                    default:
                        // not sure what may be up with an "EMPTY" edit type, will ignore it
                        break;

                }
                // This must be set after the edit's rows are written, so the next iteration's
                // trailing context starts at this edit's end.
                previousEdit = edit;

            }

            // add unchanged lines after the last edit
            addUnchangedLinesAfterLastEdit(previousEdit, txt1, data);

            // When the texts have no edits, previousEdit is still null, so no lines are emitted at
            // all and data holds at most the truncation notice.
            JSONObject returnObj = new JSONObject();
            returnObj.put("data", data);
            returnObj.put("type", "file");
            return returnObj;
        }
        // There are so many checked exceptions used when generating json
        catch (Exception e) {
            throw new DiffGenerationException(e.getMessage(), e);
        }
    }

    /**
     * Given an inserted edit, pulls out all the lines pertaining to the insertion and adds them to the data array
     * @param rawTextB text pertaining to the second file
     * @param edit an insert edit
     * @param data a json object built for the diff results
     * @throws JSONException
     */
    private void addInsertedLinesToDiffArray(RawText rawTextB, Edit edit, JSONArray data)
            throws JSONException {
        // the "to" side did not have these lines
        int beginB = edit.getBeginB();
        // An inserted row has an empty original and an A line number of -1, because the lines
        // exist only in B.
        int endB = edit.getEndB();
        for (int b = beginB; b < endB; b++) {
            // no line in A, so set that to empty
            String line = rawTextB.getString(b);
            addDiffToUnifiedDiffJSON("INSERT", "", line, data, -1, b);
        }
    }

    /**
     * Given a deleted edit, pulls out all the lines pertaining to the deletion and adds them to the data array
     * @param rawTextA text pertaining to the first file
     * @param edit a delete edit
     * @param data a json object built for the diff results
     * @throws JSONException
     */
    private void addDeletedLinesToDiffArray(RawText rawTextA, Edit edit, JSONArray data)
            throws JSONException {
        // the "to" side had these lines
        int beginA = edit.getBeginA();
        // A deleted row has an empty change and a B line number of -1, because the lines exist
        // only in A.
        int endA = edit.getEndA();
        for (int a = beginA; a < endA; a++) {
            // no line in B, so set that to empty
            String line = rawTextA.getString(a);
            addDiffToUnifiedDiffJSON("DELETE", line, "", data, a, -1);
        }
    }

    /**
     * Given a replaced edit, pulls out all the lines pertaining to the replacement and adds them to the data array
     * @param rawTextA text pertaining to the first file
     * @param rawTextB text pertaining to the second file
     * @param edit an edit
     * @param data a json object built for the diff results
     * @throws JSONException
     */
    private void addReplacedLinesToDiffArray(RawText rawTextA, RawText rawTextB, Edit edit, JSONArray data)
            throws JSONException {
        int beginA = edit.getBeginA();
        int endA = edit.getEndA();
        int beginB = edit.getBeginB();
        int endB = edit.getEndB();
        int range = Math.max(endA - beginA, endB - beginB);
        // whichever side has more lines in the edit defines how many pairs we have

        for (int i = 0; i < range; i++) {
            int locLineA = beginA + i;
            int locLineB = beginB + i;
            String lineA = null;
            String lineB = null;
            if (locLineA < endA) {
                lineA = rawTextA.getString(locLineA);
            }
            if (locLineB < endB) {
                lineB = rawTextB.getString(locLineB);
            }
            if (lineA != null && lineB != null) {
                addDiffToUnifiedDiffJSON("CHANGE", lineA, lineB, data, locLineA, locLineB);
            } else if (lineA != null) {
                addDiffToUnifiedDiffJSON("CHANGE", lineA, "", data, locLineA, -1);
            } else if (lineB != null) {
                addDiffToUnifiedDiffJSON("CHANGE", "", lineB, data, -1, locLineB);
            }
        }
    }

    /**
     * Adds the unmodified lines that appear after the final edit
     * @param lastEdit the final edit we looked at
     * @param rawTextA text pertaining to the first file
     * @param data the json object being built for the diff results
     * @throws JSONException
     */
    private void addUnchangedLinesAfterLastEdit(Edit lastEdit, RawText rawTextA, JSONArray data) throws JSONException {
        // A placeholder starting at Integer.MAX_VALUE leaves the emitted trailing lines bounded
        // only by lastEdit's end plus the context amount and by the file size. It also makes the
        // spacer test reduce to whether lines remain beyond that context.
        Edit placeHolderEdit = new Edit(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        addUnchangedLinesAfterPreviousEdit(placeHolderEdit, lastEdit, rawTextA, data);

        // if the text is over a certain amount, we will want to notify the user
        long byteLimit = Long.getLong("server.compare.filesize.limit", 500000);
        // add a message saying the files have been truncated (if applicable based on either file size)
        if (byteLimit > 0 && (to.length == byteLimit || from.length == byteLimit)) {
            JSONObject truncateObj = new JSONObject();
            truncateObj.put("truncated", true);
            String byteUnit = "KB";
            // Example: 500000 is shown as "500 KB" and 800 as "800 B". The division truncates, so
            // 1500 is shown as "1 KB".
            if (byteLimit < 1000) {
                byteUnit = "B";
            } else {
                byteLimit /= 1000;
            }
            truncateObj.put("message", TranslateUtil.i18n("Only the first %s %s of each file has been shown.", byteLimit, byteUnit));
            data.put(truncateObj);

        }
    }

    /**
     * Adds unchanged lines that appear after the previous edit
     * @param currentEdit the current edit we are looking at
     * @param previousEdit the last edit we looked at, may be null
     * @param rawTextA text pertaining to the first file
     * @param data the json object being built for the diff results
     * @throws JSONException
     */
    private void addUnchangedLinesAfterPreviousEdit(Edit currentEdit, Edit previousEdit, RawText rawTextA, JSONArray data)
            throws JSONException {
        // The first edit has no preceding edit, so there is no trailing context to emit yet.
        if (previousEdit == null) {
            return;
        }
        int previousEditEnd = previousEdit.getEndA();
        int lineAddBoundary = previousEditEnd + AMT_UNCHANGED_LINES_AROUND_EDIT;
        int lineIndexEnd = Math.min(currentEdit.getBeginA(), lineAddBoundary);

        for (int i = previousEditEnd; i < lineIndexEnd && i < rawTextA.size(); i++) {
            String line = rawTextA.getString(i);
            // have to keep track of line numbers, since we choose how many unchanged lines we
            // add before/after edits, the last edit that was added could be # AMT UNCHANGED LINES AROUND
            // the actual edit end  (potentially 2)
            int offset = i - previousEditEnd;
            // Between edits the two sides are aligned, so the B number is the previous edit's end
            // in B moved by the same offset as in A.
            int bLineNum = previousEdit.getEndB() + offset;
            addEqualLineToUnifiedDiff(line, data, i, bLineNum);
        }

        // If the end of the lines added for the previous edit is less than the start of the lines shown for the
        // current edit and there are lines remaining in the file, we should add a space
        int startOfLinesShownForCurrentEdit = currentEdit.getBeginA() - AMT_UNCHANGED_LINES_AROUND_EDIT;
        int endOfLinesAddedForPreviousEdit = previousEditEnd + AMT_UNCHANGED_LINES_AROUND_EDIT;
        if (lineAddBoundary < startOfLinesShownForCurrentEdit &&
                endOfLinesAddedForPreviousEdit < rawTextA.size()) {
            // spaces denote skipped lines.  No motivation here to have both sides as input
            data.put(new JSONObject().put("space", true));
        }
    }

    /**
     * Adds unchanged lines that appear before the current edit
     * @param currentEdit the current edit
     * @param previousEdit the previous edit, may be null
     * @param rawTextA text pertaining to the first file
     * @param data the json object being built for the diff results
     * @throws JSONException
     */
    private void addUnchangedLinesBeforeEdit(Edit currentEdit, Edit previousEdit, RawText rawTextA, JSONArray data)
            throws JSONException {
        int beginA = currentEdit.getBeginA();
        int previousEndA;

        if (previousEdit == null) {
            // Integer.MIN_VALUE lets every index pass the duplicate check below.
            previousEndA = Integer.MIN_VALUE;
        } else {
            // Lines below the previous edit's end plus the context amount were already written as
            // its trailing context.
            previousEndA = previousEdit.getEndA() + AMT_UNCHANGED_LINES_AROUND_EDIT;
        }

        // The clamp to 0 stops the context from starting before the first line when an edit begins
        // near the top of the file.
        int lineIndex = Math.max(0, beginA - AMT_UNCHANGED_LINES_AROUND_EDIT);
        for (int i = lineIndex; i < beginA; i++) {
            // only if the value of i is greater than the previous edit's end + the amount of
            // lines we add around an edit both on the beginning and end (for the unchanged lines)
            // should we add it to the return string (otherwise we risk adding the same lines twice)
            if (i >= previousEndA) {
                String line = rawTextA.getString(i);
                // have to keep track of line numbers, since we choose how many unchanged lines we
                // add before/after edits, the last edit that was added could be 2 less than the
                // actual edit beginning
                int offset = beginA - i;
                int bLineNumber = currentEdit.getBeginB() - offset;
                addEqualLineToUnifiedDiff(line, data, i, bLineNumber);
            }
        }
    }

    /**
     * Adds a line that is unchanged between files to the json structure holding them
     * @param line a string representing the line we want to add
     * @param data the json object being built for the diff results
     * @param originalLineNum the line number of the text pertaining to the first file
     * @param changeLineNum the line number of the text pertaining to the second file
     * @throws JSONException
     */
    private void addEqualLineToUnifiedDiff(String line, JSONArray data, int originalLineNum, int changeLineNum)
            throws JSONException {
        // Equal rows carry the same text in both columns, with each side's own line number.
        addDiffToUnifiedDiffJSON("EQUAL", line, line, data, originalLineNum, changeLineNum);
    }

    /**
     * A diff has been found between file, which is being added to the json structure
     * @param type the type of edit (insert, delete, change, equal)
     * @param original the text from the first file
     * @param change the text from the second file
     * @param data the json object being built for the diff results
     * @param originalLineNum the line number of the text pertaining to the first file
     * @param changeLineNum the line number of the text pertaining to the second file
     * @throws JSONException
     */
    private void addDiffToUnifiedDiffJSON(String type, String original, String change, JSONArray data, int originalLineNum,
            int changeLineNum) throws JSONException {
        // Each row has the same five keys; callers mark the side a line is missing from with -1
        // and an empty string.
        JSONObject diff = new JSONObject();
        diff.put("type", type);
        diff.put("original", original);
        diff.put("change", change);
        diff.put("originalLineNumber", originalLineNum);
        diff.put("changeLineNumber", changeLineNum);
        data.put(diff);
    }

}
