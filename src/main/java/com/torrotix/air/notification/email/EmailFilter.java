/*
 * Decides which recipients of an outgoing email actually receive it, for example to keep a test
 * server from mailing real users. Configured by name/value parameters.
 */
package com.torrotix.air.notification.email;

import javax.mail.Address;

public interface EmailFilter {

    /**
     * @param emails the recipients of one header, possibly null
     * @return the recipients to keep, possibly null or empty
     */
    Address[] filter(Address[] emails);

    /**
     * Sets one parameter of the filter.
     */
    void configure(String paramName, String paramValue);
}
