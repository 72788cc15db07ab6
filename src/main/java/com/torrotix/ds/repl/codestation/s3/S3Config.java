/*
 * Holds S3 settings read from the codestation.s3 properties and builds the S3 client and transfer
 * manager on demand. Both are created on first request and then cached. The transfer manager is
 * built over the cached client, so the settings are applied once per instance.
 */
package com.torrotix.ds.repl.codestation.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;
import java.util.Properties;

public class S3Config {
    private String bucket;
    private String region;
    private String url;
    private String signerOverride;
    private boolean enablePathStyleAccess;
    private String user;
    private String pass;

    private AmazonS3 client;
    private TransferManager tm;

    public static S3Config fromProperties(Properties props) {
        S3Config config = new S3Config();
        // No default: the bucket is null when the property is absent.
        config.bucket = props.getProperty("codestation.s3.bucket");
        config.region = props.getProperty("codestation.s3.region", null);
        config.url = props.getProperty("codestation.s3.url", null);
        config.signerOverride = props.getProperty("codestation.s3.signerOverride", null);
        // default path style access to false
        config.enablePathStyleAccess = Boolean.valueOf(props.getProperty("codestation.s3.enablePathStyleAccess", "false"));
        config.user = props.getProperty("codestation.s3.user", null);
        config.pass = props.getProperty("codestation.s3.password", null);
        return config;
    }

    public String getBucket() {
        return bucket;
    }

    /**
     * Calls getClient, so a client is built first if none exists yet.
     */
    public TransferManager getTransferManager() throws GeneralSecurityException {
        if (tm != null) {
            return tm;
        }

        tm = TransferManagerBuilder.standard().withS3Client(getClient()).build();
        return tm;
    }

    public AmazonS3 getClient() throws GeneralSecurityException {
        if (client != null) {
            return client;
        }

        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
        if (region != null) {
            builder.withRegion(region);
        }
        if (url != null) {
            // With a URL set, requests go to that endpoint, and the region, when present, is
            // passed as its signing region.
            builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(url, region == null ? null : region));
        }
        if (enablePathStyleAccess) {
            builder.enablePathStyleAccess();
        }
        if (signerOverride != null) {
            builder.withClientConfiguration(new ClientConfiguration().withSignerOverride(signerOverride));
        }
        // Static credentials are used only when both user and password are non-empty, and the
        // stored password is decrypted first; otherwise the builder keeps the SDK's default
        // credential lookup.
        if (!StringUtil.isEmpty(user) && !StringUtil.isEmpty(pass)) {
            AWSCredentials creds = new BasicAWSCredentials(user, CryptStringUtil.decrypt(pass));
            AWSCredentialsProvider prov = new AWSStaticCredentialsProvider(creds);
            builder.withCredentials(prov);
        }

        client = builder.build();

        return client;
    }
}
