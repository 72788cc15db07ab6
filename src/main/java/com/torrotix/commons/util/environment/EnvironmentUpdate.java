package com.torrotix.commons.util.environment;

import java.util.Map;

/**
 * An update of an {@link Environment}, applied as one unit by {@link Environment#update(EnvironmentUpdate)}.
 */
public interface EnvironmentUpdate {

    /**
     * Changes the given view of the environment. The view refuses <code>null</code> keys and values;
     * the changes take effect only if this method returns normally.
     *
     * @param view a private, modifiable copy of the environment values
     */
    void update(Map<String, String> view);
}
