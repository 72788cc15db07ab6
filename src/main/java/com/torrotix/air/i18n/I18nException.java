/*
 * Contract for exceptions that can also supply their message translated for a locale.
 */
package com.torrotix.air.i18n;

public interface I18nException {

    String getTranslatedMessage();

}
