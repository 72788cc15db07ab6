/*
 * Replaces the SWID tag of an installed component. After checking that the vendor and component
 * are known values, it deletes the installation record file and both vendors' tag directories
 * under the home directory. It then copies the bundled tag resource for that vendor and component
 * into the vendor's tag directory, using the resource name as the file name. The IBM relay
 * combination has no tag, so for it the method only deletes.
 */
package com.torrotix.commons.util.swid;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class SwidTagUpdater {

    private static final String HCL = "hcl";
    private static final String IBM = "ibm";

    private static final String AGENT = "agent";
    private static final String RELAY = "relay";
    private static final String SERVER = "server";

    private static final String HCL_SWIDTAG_DIR = "iso-swid";
    private static final String IBM_SWIDTAG_DIR = "ilmt";

    private static final String HCL_SERVER_SWIDTAG_NAME = "hcltechsw.com-HCL_DevOps_Deploy_Server.swidtag";
    private static final String HCL_RELAY_SWIDTAG_NAME = "hcltechsw.com-HCL_DevOps_Deploy_Relay.swidtag";
    private static final String HCL_AGENT_SWIDTAG_NAME = "hcltechsw.com-HCL_DevOps_Deploy_Agent.swidtag";

    private static final String IBM_SERVER_SWIDTAG_NAME = "ibm.com_IBM_DevOps_Deploy_Server-8.0.1.swidtag";
    private static final String IBM_AGENT_SWIDTAG_NAME = "ibm.com_IBM_DevOps_Deploy_Agent-8.0.1.swidtag";

    /**
     * @param homeDir homeDir for the target component.
     * @param targetVendor One of HCL or IBM
     * @param targetComponent One of AGENT, RELAY, or SERVER
     * @throws IOException on error
     */
    public void updateSwidTagForComponent(File homeDir, String targetVendor, String targetComponent)
    throws IOException {
        Objects.requireNonNull(homeDir);
        Objects.requireNonNull(targetVendor);
        Objects.requireNonNull(targetComponent);

        if (!HCL.equals(targetVendor) && !IBM.equals(targetVendor)) {
            throw new RuntimeException(String.format("Unknown vendor: '%s'", targetVendor));
        }

        if (!AGENT.equals(targetComponent) && !RELAY.equals(targetComponent) && !SERVER.equals(targetComponent)) {
            throw new RuntimeException(String.format("Unknown component: '%s'", targetComponent));
        }

        // Deleting before the tag lookup means even a combination without a tag leaves no stale
        // record or tag from the other vendor behind.
        removeExistingFiles(homeDir);

        // Relies on the checks above, since the lookup treats any non-HCL vendor as IBM and any
        // non-server, non-relay component as agent; for example "ibm" with "relay" yields null.
        String swidTagFile = getFileForComponentAndVendor(targetComponent, targetVendor);

        // SWID tag isn't needed for this combination
        if (swidTagFile == null) {
            return;
        }

        // Copy the new SWIDTAG file
        InputStream in = getClass().getResourceAsStream(swidTagFile);
        // The name has no leading slash, so the resource is resolved relative to this class's
        // package.
        if (in == null) {
            throw new RuntimeException("Error loading resource " + swidTagFile);
        }
        // Defaults to the HCL directory and switches for IBM, so "ibm" with "server" writes into
        // homeDir/ilmt.
        File swidTagDir = new File(homeDir, HCL_SWIDTAG_DIR);
        if (IBM.equals(targetVendor)) {
            swidTagDir = new File(homeDir, IBM_SWIDTAG_DIR);
        }
        try {
            IO.mkdirs(swidTagDir);
            IO.copy(in, new File(swidTagDir, swidTagFile));
        } finally {
            in.close();
        }
    }

    private void removeExistingFiles(File homeDir)
    throws IOException {
        // Delete the properties/version file that is
        // used as the installation record.
        IO.delete(new File(homeDir, "/properties/version"));

        // Delete the hcl and the base swidtag directories
        IO.delete(new File(homeDir, HCL_SWIDTAG_DIR));
        IO.delete(new File(homeDir, IBM_SWIDTAG_DIR));
    }
    /**
     * Returns a classpath resource name, or null when no tag exists for the pair; assumes both
     * arguments were already validated by the caller.
     */
    private String getFileForComponentAndVendor(String targetComponent, String targetVendor) {

        if (targetVendor.equals(HCL)) {
            if (targetComponent.equals(SERVER)) {
                return HCL_SERVER_SWIDTAG_NAME;
            } else if (targetComponent.equals(RELAY)) {
                return HCL_RELAY_SWIDTAG_NAME;
            } else {
                return HCL_AGENT_SWIDTAG_NAME;
            }
        }

        // IBM vendor
        if (targetComponent.equals(SERVER)) {
            return IBM_SERVER_SWIDTAG_NAME;
        } else if (targetComponent.equals(RELAY)) {
            // No relay tag for IBM vendor
            return null;
        } else {
            return IBM_AGENT_SWIDTAG_NAME;
        }
    }
}
