package com.torrotix.air.devilfish;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Contains utility methods to help determine system hostnames, a platform fingerprint, PIDs, macs
 * of ip addresses, etc.
 */
public class PlatformHelper {

    /** Logger */
    private static final Logger log = Logger.getLogger(PlatformHelper.class);

    /** Our hardware fingerprint */
    private String networkHardwareFingerprint;

    /** Our PID */
    private int pid = -1;

    /** Our hostname */
    private String hostName;

    /** Cache of IP address to mac address */
    private Map<InetAddress, String> addr2mac = new HashMap<InetAddress, String>();
    
    /**
     * Create a hardware fingerprint based on a value derived from macs from all network interfaces
     * that reported a mac. Different JVMs may derive different fingerprints on the same platform
     * depending on the results of {@link NetworkInterface#getHardwareAddress}.
     * 
     * @return Hardware fingerprint
     */
    public synchronized String getNetworkHardwareFingerprint() {
        // Computed once and kept. A missing SHA-256 stores "" rather than null, so that failure is
        // not retried.
        if (networkHardwareFingerprint == null) {
            initNetworkHardwareFingerprint();
        }
        return networkHardwareFingerprint;
    }

    /**
     * Determine our PID (process handle)
     * @return PID
     */
    public synchronized int getPid() {
        // -1 means not yet computed. initPid stores 0 on failure, so a failed lookup is not
        // retried.
        if (pid == -1) {
            initPid();
        }
        return pid;
    }

    /**
     * Get the best of system canonicalHostName and hostName
     * @return host name
     */
    public synchronized String getSystemHostName() {
        if (hostName == null) {
            String name = null;
            InetAddress ip = null;

            try {

                ip = InetAddress.getLocalHost();
                name = ip.getCanonicalHostName();

            } catch (Exception e) {
                String msg = "Could not resolve canonical hostname";
                log.warn(msg);
                if (log.isDebugEnabled()) {
                    log.debug(msg + ": " + e.getMessage(), e);
                }

                try {

                    // ip is already set when getLocalHost succeeded and only the canonical lookup
                    // failed, so the address is reused instead of being resolved again.
                    if (ip == null) {
                        ip = InetAddress.getLocalHost();
                    }

                    name = ip.getHostName();

                } catch (Exception ex) {
                    msg = "Could not resolve any hostname";
                    log.warn(msg);
                    if (log.isDebugEnabled()) {
                        log.debug(msg + ": " + ex.getMessage(), ex);
                    }
                }

            }

            // If both lookups fail, name is null and hostName stays null, so the next call retries
            // the resolution.
            hostName = name;
        }
        return hostName;
    }

    /**
     * Get the (hopefully/probably) unique MAC address the NIC that responds to this address.
     * @param ip An IP address
     * @return The (hopefully/probably) unique MAC address the NIC that responds to this address,
     *         or "" if none found
     */
    public synchronized String getMacForIp(InetAddress ip) {
        // Only successful lookups are cached. A "" result is recomputed on every call.
        String mac = addr2mac.get(ip);
        if (mac != null) {
            return mac;
        }
        try {
            NetworkInterface nic = NetworkInterface.getByInetAddress(ip);
            if (nic == null) {
                return "";
            }
            byte[] hwaddr = nic.getHardwareAddress();
            if (hwaddr == null || hwaddr.length <= 0) {
                return "";
            }
            try (Formatter fmt = new Formatter()) {
                // Uppercase hex joined by colons, e.g. bytes {0x00, 0x1A, 0xFF} give "00:1A:FF".
                // Formatting a Byte with %02X prints a negative byte as its unsigned value, so
                // (byte) -1 gives "FF".
                fmt.format("%02X", (Byte) hwaddr[0]);
                for (int i = 1;i < hwaddr.length;i++) {
                    fmt.format(":%02X", (Byte) hwaddr[i]);
                }
                mac = fmt.toString();
                addr2mac.put(ip, mac);
                return mac;
            }
        }
        catch (SocketException ignore) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to get MAC address for ip: " + ip.getHostAddress());
            }
            return ""; // swallow -- not cached, so the next call tries again
        }
        catch (Throwable ignore) {
            log.warn("Unable to get a MAC address because of a JVM error. "
                    + "Your JVM may be out-of-date.");
            if (log.isDebugEnabled()) {
                log.debug("Unable to get MAC address for IP: " + ip.getHostAddress(), ignore);
            }
            return ""; // swallow -- not cached, so the next call tries again
        }
    }

    /** Initialize the hardware fingerprint */
    private void initNetworkHardwareFingerprint() {
        // Sorting makes the fingerprint independent of the order in which interfaces are
        // enumerated.
        List<byte[]> macs = getMacs();
        Collections.sort(macs, new LexicographicOrder());

        MessageDigest dig;
        try {
            dig = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            networkHardwareFingerprint = "";
            log.warn("SHA-256 algorithm unavailable. Your JVM may be out-of-date.");
            return;
        }
        // Hash input is a 4-byte big-endian count of macs, then each mac's 4-byte length followed
        // by its bytes. The lengths keep {AB}{CD} and {ABCD} from hashing alike. bufArray backs
        // buf, so clear and putInt rewrite the same 4 bytes before each update.
        ByteBuffer buf = ByteBuffer.allocate(4);
        byte[] bufArray = buf.array();
        buf.putInt(macs.size());
        dig.update(bufArray);
        for (byte[] mac : macs) {
            buf.clear();
            buf.putInt(mac.length);
            dig.update(bufArray);
            dig.update(mac);
        }
        // 32 digest bytes become 64 lowercase hex characters. With no macs only the zero count is
        // hashed, so the result is still 64 characters and is the same on every such host.
        byte[] id = dig.digest();
        Formatter fmt = new Formatter();
        try {
            for (byte b : id) {
                fmt.format("%02x", b);
            }
            networkHardwareFingerprint = fmt.toString();
        }
        finally {
            fmt.close();
        }
    }

    /** Get the mac addresses of all network interfaces that report one
     * @return macs
     */
    private List<byte[]> getMacs() {
        // Only null hardware addresses are skipped; zero-length ones are kept. A failure on one
        // interface skips only that interface. A failure listing interfaces returns whatever was
        // collected, possibly nothing.
        List<byte[]> macs = new ArrayList<byte[]>();
        try {
            ArrayList<NetworkInterface> nics =
                    Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nic : nics) {
                try {
                    byte[] mac = nic.getHardwareAddress();
                    if (mac != null) {
                        macs.add(mac);
                    }
                }
                catch (SocketException ignore) {
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to get MAC address", ignore);
                    }
                }
                catch (Throwable ignore) {
                    log.warn("Unable to get MAC address because of a JVM error. "
                            + "Your JVM may be out-of-date.");
                    if (log.isDebugEnabled()) {
                        log.debug("Stack trace", ignore);
                    }
                }
            }
        }
        catch (SocketException ignore) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to get any MAC addresses", ignore);
            }
        }
        catch (Throwable ignore) {
            log.warn("Unable to get any MAC addresses because of a JVM error. "
                    + "Your JVM may be out-of-date.");
            if (log.isDebugEnabled()) {
                log.debug("Stack trace", ignore);
            }
        }
        return macs;
    }

    /** Initialize our PID using the process handle; 0 if unavailable. */
    private void initPid() {
        try {
            // Catching Throwable also covers linkage errors where ProcessHandle is unavailable.
            long p = ProcessHandle.current().pid();
            // The long pid would wrap if narrowed past Integer.MAX_VALUE, so such values fall back
            // to 0.
            if (p <= Integer.MAX_VALUE) {
                pid = (int) p;
                return;
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("PID too large for int: pid=" + p);
                }
            }
        }
        catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to get PID with process handle", e);
            }
        }
        pid = 0;
    }

    /**
     * Lexicographic ordering comparator on byte[]s. Compares two arrays by the natural (signed)
     * order of their components; an array that is a prefix of another precedes it.
     */
    private static class LexicographicOrder implements Comparator<byte[]> {
        @Override
        public int compare(byte[] a, byte[] b) {
            // Signed order: 0x80 (-128) sorts before 0x7F. Bytes are promoted to int, so x - y
            // stays within -255..255 and cannot overflow. {1,2} precedes {1,2,3}.
            int n = Math.min(a.length, b.length);
            for (int i = 0; i < n; i++) {
                byte x = a[i];
                byte y = b[i];
                if (x != y) {
                    return x - y;
                }
            }
            return a.length - b.length;
        }
    }
}
