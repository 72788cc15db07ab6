package com.torrotix.ds.upgrade.upgrade801;

import com.torrotix.ds.upgrade.AbstractUpgradeTask;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In this upgrade task we iterate through the logger names and test each name to locate invalid names.
 *
 * Then delete them from the DS_LOGGER table
 */
public class RemoveInvalidLoggerNamesUpgrade extends AbstractUpgradeTask {
    /**
     * The deletes are processed in batches of 500
     */
    private static final int MAX_BATCH_SIZE = 500;

    static final String GET_LOGGER_NAMES =
        "select"
        + " id, name"
        + " from"
        + " ds_logger";

    static final String DELETE_LOGGER =
        "delete from"
        + " ds_logger"
        + " where"
        + " id = ?";

    @Override
    public void run() throws Exception {
        // All ids are collected before any delete runs, so the read cursor is closed before rows
        // are removed.
        final List<String> invalidLoggerIds = new ArrayList<>();

        try (PreparedStatement getLoggerNames = connection.prepareStatement(GET_LOGGER_NAMES);
             final ResultSet rs = getLoggerNames.executeQuery()) {
            while (rs.next()) {
                final String id = rs.getString("id");
                String name = rs.getString("name");
                if (!isValid(name)) {
                    invalidLoggerIds.add(id);
                }
            }
        }

        try (PreparedStatement deleteLogger = connection.prepareStatement(DELETE_LOGGER)) {
            for(List<String> batch : partitionList(invalidLoggerIds, MAX_BATCH_SIZE)) {
                for (String id : batch) {
                    deleteLogger.setString(1, id);
                    deleteLogger.addBatch();
                }

                deleteLogger.executeBatch();
            }
        }
    }

    /**
     * @param name the name to check
     * @return     whether the name is valid.
     */
    protected boolean isValid(String name) {
        if (name == null) {
            return false;
        }

        int length = name.length();

        // Valid names are 1 to 255 characters long.
        if (length < 1 || length > 255) {
            return false;
        }

        // A lone "*" is accepted. Anywhere else, "*" fails the identifier check.
        if (name.equals("*")) {
            return true;
        }

        return name.codePoints().allMatch(c -> {
            //some characters pass isJavaIdentifierPart but are identifier ignorable, so reject those
            if (Character.isIdentifierIgnorable(c)) {
                return false;
            }
            //"." is the only non-identifier character allowed
            return (c == 46 || Character.isJavaIdentifierPart(c));});
    }

    /**
     * Returns views of the input list, so the list must not change while the batches are in use.
     * For example, 1200 ids with size 500 give batches of 500, 500 and 200.
     */
    protected <T> List<List<T>> partitionList(final List<T> list, final int size) {
        // A size of zero would never advance subStart, so the loop would never end.
        if (size <= 0) {
            throw new IllegalArgumentException("Invalid partition size: " + size);
        }

        final int listSize = list.size();
        if (listSize == 0) {
            return Collections.emptyList();
        }

        final List<List<T>> result = new ArrayList<>(listSize / size + 1);

        int subStart = 0;
        while(subStart < listSize) {
            final int subEnd = Math.min(subStart + size, listSize);
            result.add(list.subList(subStart, subEnd));
            subStart = subEnd;
        }

        return result;
    }
}
