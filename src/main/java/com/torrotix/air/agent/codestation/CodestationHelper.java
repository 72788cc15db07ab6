package com.torrotix.air.agent.codestation;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.client.ops.Download;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

public class CodestationHelper {

    // HttpClient timeout settings
    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int CONNECT_TIMEOUT = 1 * MINUTE;
    private static final int SOCKET_TIMEOUT = 5 * MINUTE;

    private static final int MAX_DOWNLOAD_ATTEMPTS = 5;
    private static final String AUTH_TOKEN_USER = "PasswordIsAuthToken";

    private final CodestationConfig codestationConfig;

    public CodestationHelper(CodestationConfig codestationConfig) {
        this.codestationConfig = Objects.requireNonNull(codestationConfig);
    }

    /**
     * Downloads a Java package, identified by its package ID, from
     * Codestation.  A connection to Codestation is opened for each call
     * and closed upon completion.  The authentication token is provided
     * to Codestation as the password.  The download is attempted up to
     * MAX_DOWNLOAD_ATTEMPTS times.
     *
     * @param serverUrl the root URL of the server which issued the download
     *      command
     * @param authToken a valid shared auth token
     * @param pkgId the package ID
     * @param dstPath download destination path
     *
     * @throws IOException if an error occurs during download
     */
    public void downloadJavaPackage(String serverUrl, String authToken, UUID pkgId, Path dstPath)  throws IOException {
        try (CodestationClient csClient = createCodestationClient(serverUrl, authToken)) {
            Download op = new Download(csClient, dstPath.toFile(), pkgId);
            op.setMaxDownloadAttempts(MAX_DOWNLOAD_ATTEMPTS);
            op.run();
        }
    }

    private CodestationClient createCodestationClient(String serverUrl, String authToken) {
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        String proxyHost = this.codestationConfig.getProxyHost();
        int proxyPort = this.codestationConfig.getProxyPort();
        if (proxyHost != null && this.codestationConfig.isUseMainServer()) {
            builder.setProxyHost(proxyHost);
            builder.setProxyPort(proxyPort);
        }

        // The shared auth token is used as the password with a fixed
        // dummy username.
        builder.setUsername(AUTH_TOKEN_USER);
        builder.setPassword(authToken);

        builder.setTrustAllCerts(!this.codestationConfig.isVerifyCerts());
        builder.setPreemptiveAuthentication(true);

        HttpClientWrapper httpClientWrapper = new HttpClientWrapper(builder.buildClientPackage());
        httpClientWrapper.setTimeout(CONNECT_TIMEOUT, SOCKET_TIMEOUT);

        String url;
        if (codestationConfig.isUseMainServer()) {
            // Go through the main server URL
            url = serverUrl;
        }
        else {
            // Connect directly to the configured Codestation URL
            url = this.codestationConfig.getCodestationUrl();
        }
        url = sanitizeUrl(url);
        CodestationClient client = new CodestationClient(url, httpClientWrapper);
        client.start();
        return client;
    }

    private String sanitizeUrl(String url) {
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
