/*
 * Supplies the licensing client's producer identity: the binary identity data that the
 * licence-server vendor issues to the producer, which the licensing client needs to talk to the
 * licence server and check licences. The data is not part of the code; it is read from the file
 * named by the system property license.identity.file, or else from the class-path resource
 * IdentityClient.bin beside this class. Without it the licensing client cannot be built and every
 * licensed feature stays unavailable.
 */
package com.torrotix.ds.subsys.deploy.license.hcl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class IdentityClient {

    public static final String IDENTITY_FILE_PROPERTY = "license.identity.file";
    private static final String IDENTITY_RESOURCE = "IdentityClient.bin";

    private IdentityClient() {
    }

    /**
     * @return a fresh copy of the identity data
     * @throws IllegalStateException when no identity data is installed
     * @throws UncheckedIOException when the identity data cannot be read
     */
    public static byte[] getIdentityData() {
        String path = System.getProperty(IDENTITY_FILE_PROPERTY);
        try {
            if (path != null && !path.trim().isEmpty()) {
                Path file = Paths.get(path.trim());
                if (!Files.isReadable(file)) {
                    throw new IllegalStateException("Licensing identity file cannot be read: " + file);
                }
                return checked(Files.readAllBytes(file));
            }
            try (InputStream in = IdentityClient.class.getResourceAsStream(IDENTITY_RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException("No licensing identity data is installed (set "
                            + IDENTITY_FILE_PROPERTY + ")");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return checked(out.toByteArray());
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException("Failed to read the licensing identity data", e);
        }
    }

    private static byte[] checked(byte[] data) {
        if (data.length == 0) {
            throw new IllegalStateException("The licensing identity data is empty");
        }
        return data;
    }
}
