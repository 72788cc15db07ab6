/*
 * Finishes a graph activity built from an old nested process: lays its steps out as a table so
 * the graph can be drawn. The edges the upgrader added define a directed acyclic graph of the
 * steps; TableDisplayableGraph assigns each step a row (its depth) and a column span, and each
 * step gets an offset whose x is the middle of its span and whose y is its row. The start point
 * is placed above the first row and the layout mode is set to "auto". Steps that already have an
 * offset keep it.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion;

import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityEdge;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityOffset;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class GraphActivityEdgeCreator {

    /** Horizontal distance between two columns of the table. */
    static final int COLUMN_WIDTH = 300;

    /** Vertical distance between two rows of the table. */
    static final int ROW_HEIGHT = 120;

    static final String LAYOUT_MODE = "auto";

    public void createEdges(GraphActivity graphActivity) {
        TableDisplayableGraph<UUID> table = new TableDisplayableGraph<UUID>(true);

        List<Activity> children = graphActivity.getChildren();
        for (Activity child : children) {
            table.createVertex(child.getId());
        }
        for (GraphActivityEdge edge : graphActivity.getAllEdges(null)) {
            UUID from = edge.getFrom();
            UUID to = edge.getTo();
            // The start edge has no source step; it only marks where the graph begins.
            if (from != null && to != null && table.contains(from) && table.contains(to)
                    && !from.equals(to)) {
                table.addArc(from, to);
            }
        }

        Set<UUID> placed = new HashSet<UUID>();
        for (GraphActivityOffset offset : graphActivity.getAllOffsets()) {
            placed.add(offset.getActivityId());
        }

        table.calculateVertexSpacing();
        int depth = 1;
        for (List<Vertex<UUID>> row : table.getVerticesByDepth()) {
            long columnStart = 0;
            for (Vertex<UUID> vertex : row) {
                long width = Math.max(1, vertex.getWidth());
                UUID activityId = vertex.getData();
                if (!placed.contains(activityId)) {
                    int x = (int) ((columnStart * COLUMN_WIDTH) + (width * COLUMN_WIDTH) / 2);
                    int y = depth * ROW_HEIGHT;
                    graphActivity.addOffset(new GraphActivityOffset(graphActivity, activityId, x, y));
                    placed.add(activityId);
                }
                columnStart += width;
            }
            depth++;
        }

        if (graphActivity.getStartX() == null || graphActivity.getStartY() == null) {
            graphActivity.setStartX((double) (Math.max(1, table.getWidth()) * COLUMN_WIDTH) / 2);
            graphActivity.setStartY(0.0);
        }
        graphActivity.setLayoutMode(LAYOUT_MODE);
    }
}
