/*
 * A Bean Validation message interpolator that wraps another interpolator and supplies the current
 * user's locale when the caller gives none. The call that takes an explicit locale passes straight
 * through to the delegate. Only the two-argument call asks TranslateUtil for the locale.
 */
package com.torrotix.ds.persistence;

import com.torrotix.air.i18n.TranslateUtil;

import java.util.Locale;
import java.util.Objects;

import javax.validation.MessageInterpolator;

/**
 * An {@code MessageInterpolator} that chooses a default locale based on the
 * user's configuration, if available.
 */
public class UserLocaleAwareMessageInterpolator
implements MessageInterpolator {

  private final MessageInterpolator delegate;
  private final TranslateUtil translateUtil;

  public UserLocaleAwareMessageInterpolator(MessageInterpolator delegate) {
    this(delegate, TranslateUtil.getInstance());
  }

  /**
   * This constructor lets a different TranslateUtil be supplied, and both arguments must be
   * non-null.
   */
  UserLocaleAwareMessageInterpolator(MessageInterpolator delegate, TranslateUtil translateUtil) {
    this.delegate = delegate;
    Objects.requireNonNull(delegate);
    this.translateUtil = translateUtil;
    Objects.requireNonNull(translateUtil);
  }

  @Override
  public String interpolate(String messageTemplate, Context context, Locale locale) {
    return delegate.interpolate(messageTemplate, context, locale);
  }

  @Override
  public String interpolate(String messageTemplate, Context context) {
    // The locale is fetched on every call, so it reflects the user who is current when validation
    // runs, not when the interpolator was built.
    return delegate.interpolate(messageTemplate, context, translateUtil.getCurrentLocale());
  }

}
