/*
 * Holds the drawn position of one child activity of a GraphActivity: x and y always, height and
 * width optionally. The position is read from "id:x:y" or "id:x:y:h:w" strings and written back in
 * the same form by toString. The nested comparator orders offsets by row and then by column.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.util.UUIDUtil;

import java.util.Comparator;
import java.util.UUID;

public class GraphActivityOffset {

    //---------------------------------------------------------------------------------------------
    // member variables

    private final GraphActivity graphActivity;

    private UUID activityId;
    private Double x;
    private Double y;
    private Double h;
    private Double w;

    /**
     * Comparator that compares offset rows (y values) and then columns (x values).
     */
    public static class GraphActivityOffsetComparator
            implements Comparator<GraphActivityOffset> {

        /**
         * Non-null offsets sort before null ones. Otherwise the y difference is truncated to an
         * int before x is consulted, so y values of 10.0 and 10.7 count as the same row and x
         * decides. An offset1 at y 12 against an offset2 at y 10 gives 2, which places offset1
         * after offset2.
         */
        public int compare(GraphActivityOffset offset1, GraphActivityOffset offset2) {
            int diff = 0;

            if ((offset1 != null) && (offset2 == null)) {
                diff = -1;
            }
            else if ((offset2 != null) && (offset1 == null)) {
                diff = 1;
            }
            else if ((offset1 != null) && (offset2 != null)) {
                diff = (int)(offset1.y - offset2.y);

                if (diff == 0) {
                    diff = (int)(offset1.x - offset2.x);
                }
            }

            return diff;
        }
    }

    //---------------------------------------------------------------------------------------------
    // constructors

    public GraphActivityOffset(GraphActivity graphActivity, String offsetString) {
        this.graphActivity = graphActivity;
        
        // Exactly three or five parts are accepted, so four parts, such as a height without a
        // width, throw. Each number goes through Double.parseDouble, which throws
        // NumberFormatException on bad text.
        String[] offsetStringParts = offsetString.split(":");
        if (offsetStringParts.length != 3 && offsetStringParts.length != 5) {
            throw new RuntimeException("Unexpected offset string: " + offsetString);
        }

        String idString = offsetStringParts[0];
        activityId = UUIDUtil.fromString(idString);

        String xString = offsetStringParts[1];
        x = Double.parseDouble(xString);

        String yString = offsetStringParts[2];
        y = Double.parseDouble(yString);
        
        if (offsetStringParts.length == 5) {
            String hString = offsetStringParts[3];
            h = Double.parseDouble(hString);
            String wString = offsetStringParts[4];
            w = Double.parseDouble(wString);
        }
    }

    public GraphActivityOffset(GraphActivity graphActivity, UUID activityId, Double x, Double y, Double h, Double w) {
        this.graphActivity = graphActivity;
        this.activityId = activityId;
        this.x = x;
        this.y = y;
        this.h = h;
        this.w = w;
    }
    
    /**
     * Leaves h and w null, so toString writes the three-part form.
     */
    public GraphActivityOffset(GraphActivity graphActivity, UUID activityId, Integer x, Integer y) {
        this.graphActivity = graphActivity;
        this.activityId = activityId;
        this.x = x.doubleValue();
        this.y = y.doubleValue();
    }

    //---------------------------------------------------------------------------------------------
    // accessors

    public UUID getActivityId() {
        return activityId;
    }

    /**
     * Resolved through the owning graph on each call.
     */
    public Activity getActivity() {
        return graphActivity.getChildActivity(activityId);
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }
    
    public Double getH() {
        return h;
    }

    public Double getW() {
        return w;
    }

    //---------------------------------------------------------------------------------------------
    // overrides

    public String toString() {
        String result = activityId.toString();
        result += ":" + x;
        result += ":" + y;
        // Size is written only when both values are present, which keeps the output parseable by
        // the string constructor, since it accepts only three or five parts.
        if (h != null && w != null) {
            result += ":" + h;
            result += ":" + w;
        }

        return result;
    }
}
