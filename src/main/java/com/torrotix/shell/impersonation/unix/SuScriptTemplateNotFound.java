/*
 * A FileNotFoundException subtype, so handlers for FileNotFoundException or IOException also catch
 * it; the message is optional.
 */
package com.torrotix.shell.impersonation.unix;

import java.io.FileNotFoundException;

class SuScriptTemplateNotFound extends FileNotFoundException {

    private static final long serialVersionUID = 1L;

    public SuScriptTemplateNotFound() {
        super();
    }

    public SuScriptTemplateNotFound(String message) {
        super(message);
    }
}
