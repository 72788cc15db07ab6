/*
 * Exception carrying a translatable message plus an HTTP status code taken from a JAX-RS
 * Response.Status, optionally wrapping a cause.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.I18nException;
import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.air.i18n.TranslatableException;

import javax.ws.rs.core.Response;

public class ServerKeystoreCLIException extends TranslatableException
            implements I18nException {

        private static final long serialVersionUID = 1L;

        /**
         * Package-private constructor with an empty message; it sets no status.
         */
        ServerKeystoreCLIException() {
            super("");
        }

        public ServerKeystoreCLIException(Response.Status status, I18nMessage i18nMessage) {
            super(i18nMessage);
            // The numeric code is stored, so Status.NOT_FOUND becomes 404.
            this.setStatus(status.getStatusCode());
        }

        public ServerKeystoreCLIException(Response.Status status, I18nMessage i18nMessage, Throwable cause) {
            super(i18nMessage, cause);
            this.setStatus(status.getStatusCode());
        }
    }
