/*
 * Adds formatting helpers for notification templates on top of TemplateHelper. Execution results
 * and inventory change types become display text and hex color codes, and small wrappers handle
 * JSON escaping, millisecond timestamps and UUID parsing. Each mapping method starts from a
 * fallback value and overwrites it only for a non-null input with a recognised constant, so these
 * mapping methods never return null.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.template.TemplateHelper;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.commons.util.JavascriptUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;

import java.util.Date;
import java.util.UUID;

/**
 * Wrapper around {@link TemplateHelper}. Allows us to add uDeploy specific
 * functionality while at the same time not repeating what was already defined
 * in {@link TemplateHelper}.
 */
public class DeployTemplateHelper extends TemplateHelper {
    
    /**
     * @return A new instance of DeployTemplateHelper.
     */
    public static DeployTemplateHelper getInstance() {
        // Returns a new object on each call; nothing is cached or shared.
        return new DeployTemplateHelper();
    }
    
    /**
     * @param target Target {@link ExecutionResult}.
     * @return The color code that corresponds to the given value.
     */
    public String getStatusColor(ExecutionResult target) {
        // Null, and any result other than SUCCEEDED or FAULTED, keeps this fallback; SUCCEEDED
        // shares its code with an ADD change and FAULTED with a REMOVE change.
        String result = "#FFFFFF";

        if (target != null) {
            switch (target) {
                case SUCCEEDED:
                    result = "#B3D66D";
                    break;
                case FAULTED:
                    result = "#E88686";
                    break;
                default:
                    result = "#FFFFFF";
                    break;
           }
        }

        return result;
    }

    /**
     * @param target Target {@link ExecutionResult}.
     * @return The user friendly display name that corresponds to the given value.
     */
    public String getStatusDisplayName(ExecutionResult target) {
        // CANCELED has its own label here even though getStatusColor gives it the fallback color;
        // null and unlisted results read None.
        String result = "None";

        if (target != null) {
            switch (target) {
                case SUCCEEDED:
                    result = "Success";
                    break;
                case FAULTED:
                    result = "Failed";
                    break;
                case CANCELED:
                    result = "Canceled";
                    break;
                default:
                    result = "None";
                    break;
            }
        }

        return result;
    }
    
    /**
     * Gets the display name of the target component version
     * @param target Target {@link ResourceInventoryChange}
     * @return The display name. 
     */
    public String getChangeVersionDisplayName(ResourceInventoryChange target) {
        String result = "None";
        // Both the change and its version must be present; otherwise the method returns None.
        if (target != null && target.getVersion() != null) {
            String versionName = target.getVersion().getName();
            if (versionName != null) {
                // Trimming first means a name made only of whitespace, such as "  ", counts as
                // empty and yields None, while " 1.0 " yields "1.0".
                versionName = versionName.trim();
            }
            if (versionName != null && !versionName.isEmpty()) {
                result = versionName;
            }
        }

        return result;
    }
    
    /**
     * Gets the display name of the given inventory change's type
     * @param target The target {@link ResourceInventoryChange}.
     * @return The display name.
     */
    public String getChangeTypeDisplayName(ResourceInventoryChange target) {
        String result = "None";

        if (target != null && target.getChangeType() != null) {
            // Only ADD and REMOVE have labels; any other change type reads None, as a missing one
            // does.
            switch (target.getChangeType()) {
                case ADD:
                    result = "To Be Installed";
                    break;
                case REMOVE:
                    result = "To Be Uninstalled";
                    break;
                default:
                    result = "None";
                    break;
            }
        }

        return result;
    }

    /**
     * @param target The target {@link ResourceInventoryChange}.
     * @return The color code that corresponds to the inventory change type.
     */
    public String getChangeTypeColor(ResourceInventoryChange target) {
        String result = "#FFFFFF";

        if (target != null && target.getChangeType() != null) {
            // Branches on the same change types as getChangeTypeDisplayName, so a change's label
            // and color come from matching cases.
            switch (target.getChangeType()) {
                case ADD:
                    result = "#B3D66D";
                    break;
                case REMOVE:
                    result = "#E88686";
                    break;
                default:
                    result = "#FFFFFF";
                    break;
            }
        }

        return result;
    }
    
    /**
     * @param str The string to escape
     * @return the escaped string.
     */
    public String escapeJson(String str) {
        // JSON escaping is done with the JavaScript string escaper.
        return JavascriptUtil.escapeJs(str);
    }
    
    /**
     * @param milliseconds the unix time to format
     * @return the formatted date
     */
    public String formatUnixTime(long milliseconds) {
        // Wraps the epoch milliseconds in a Date so the inherited formatDate decides the output
        // format; 0 gives the epoch instant.
        return formatDate(new Date(milliseconds));
    }
    
    /**
     * @param uuid the String to convert to a UUID
     * @return the UUID version of the string
     */
    public UUID getUUID(String uuid) {
        // Parsing goes through UUIDUtil, so malformed or null input behaves as UUIDUtil.fromString
        // does.
        return UUIDUtil.fromString(uuid);
    }
}
