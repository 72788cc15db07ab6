/*
 * Carries a translatable I18nMessage for request-formatting errors found while building a
 * TableFilter, optionally with the underlying parse failure attached as its cause.
 */
package com.torrotix.commons.web.util;

import com.torrotix.air.i18n.I18nException;
import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.air.i18n.TranslatableException;

public class TableFilterException
    extends
        TranslatableException
    implements I18nException {

    private static final long serialVersionUID = 1L;

    public TableFilterException(I18nMessage i18nMessage) {
        super(i18nMessage);
    }

    public TableFilterException(I18nMessage i18nMessage, Throwable cause) {
        super(i18nMessage, cause);
    }
}
