/*
 * The unchecked failure Authority throws when the current user lacks an action, optionally on a
 * given security resource. It is an AirSecurityException, so the REST layer answers 403.
 */
package com.torrotix.security;

public class AuthorizationRuntimeException extends AirSecurityException {
    private static final long serialVersionUID = 1L;

    public AuthorizationRuntimeException(String message) {
        super(message);
    }

    /**
     * @return an exception naming the action and the resource it was refused on
     */
    public static AuthorizationRuntimeException createException(Action action, SecurityResource resource) {
        String actionName = action == null ? "unknown" : action.getName();
        String resourceName = resource == null ? "unknown resource" : resource.getName();
        return new AuthorizationRuntimeException(String.format(
                "User %s does not have permission to %s on %s",
                currentUserName(), actionName, resourceName));
    }

    /**
     * @return an exception naming the refused action
     */
    public static AuthorizationRuntimeException createException(Action action) {
        String actionName = action == null ? "unknown" : action.getName();
        return new AuthorizationRuntimeException(String.format(
                "User %s does not have permission to %s", currentUserName(), actionName));
    }

    /**
     * @return an exception naming all the actions of which the user holds none
     */
    public static AuthorizationRuntimeException createException(Action... actions) {
        StringBuilder names = new StringBuilder();
        if (actions != null) {
            for (Action action : actions) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(action == null ? "unknown" : action.getName());
            }
        }
        return new AuthorizationRuntimeException(String.format(
                "User %s does not have permission to any of: %s", currentUserName(), names));
    }

    private static String currentUserName() {
        String result = "unknown";
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        if (userLookup != null) {
            SecurityUser user = userLookup.getCurrentUser();
            if (user != null) {
                result = user.getName();
            }
        }
        return result;
    }
}
