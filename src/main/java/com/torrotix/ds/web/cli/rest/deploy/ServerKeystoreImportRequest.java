/*
 * Mutable JSON request body for preparing an import: it holds the keystore format and the two
 * password strings passed to createImportTask. ServerKeystoreImportRequestMessageBodyReader builds
 * it; no setter validates, so unset fields stay null.
 */
package com.torrotix.ds.web.cli.rest.deploy;

public class ServerKeystoreImportRequest {
    private String format;
    private String keystorePasswordCrypt;
    private String keystoreEntryPasswordCrypt;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getKeystorePasswordCrypt() {
        return keystorePasswordCrypt;
    }

    public void setKeystorePasswordCrypt(String keystorePasswordCrypt) {
        this.keystorePasswordCrypt = keystorePasswordCrypt;
    }

    public String getKeystoreEntryPasswordCrypt() {
        return keystoreEntryPasswordCrypt;
    }

    public void setKeystoreEntryPasswordCrypt(String keystoreEntryPasswordCrypt) {
        this.keystoreEntryPasswordCrypt = keystoreEntryPasswordCrypt;
    }
}
