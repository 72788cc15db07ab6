/*
 * Converts dotted IPv4 text and prefix lengths into 32-bit ints and compares them with bitwise
 * masking to test CIDR membership. It also offers string validators for addresses and CIDRs.
 * isIpInCidr builds on ipToBits and maskToBits, while the validators check the text on their own
 * without going through those conversions.
 */
package com.torrotix.ds.util;

/**
 * Utilities for working with IP addresses, masks, and CIDRs.
 */
public class NetUtils {

    /**
     * Returns the netmask as an integer.
     * @param mask the number of mask bits
     * @return the bits
     */
    public static int maskToBits(int mask) {
        if (mask < 0 || mask > 32) {
            throw new IllegalArgumentException("Mask must be between 0 and 32: " + mask);
        }
        else if (mask == 0) {
            // Zero is handled separately because Java masks an int shift distance to its low five
            // bits. Shifting by 32 would therefore leave all ones instead of clearing them.
            return 0;
        }
        int bits = 0xffffffff;
        // For mask 24 the all-ones value shifts left by 8, giving 0xFFFFFF00. Mask 32 shifts by 0
        // and keeps every bit.
        bits <<= (32 - mask);
        return bits;
    }

    /**
     * Converts an IP address in the standard form to an integer.
     * @param ip the ip address
     * @return the bits
     */
    public static int ipToBits(String ip) {
        int ip2bits = 0; // the result
        String[] ip2bytes = ip.split("\\.");
        for (int i = 0 ; i < ip2bytes.length ; i++) {
            int octetBits = Integer.parseInt(ip2bytes[i]);
            // shift the octet into its slot of the result
            int leftShiftBits = (ip2bytes.length - 1 - i) * 8;
            if (leftShiftBits > 0) {
                octetBits = octetBits << leftShiftBits;
            }
            ip2bits |= octetBits;
        }
        return ip2bits;
    }

    /**
     * Determines if an IP is in a CIDR
     * @param ip the ip address
     * @param cidr the CIDR
     * @return true if the IP is in the CIDR
     */
    public static boolean isIpInCidr(String ip, String cidr) {
        // bitwise net compare in integer
        int cidrBits = 0;
        int maskBits = 0;
        int ipBits = ipToBits(ip);

        // A value without a slash is treated as one address with a full 32-bit mask, so only an
        // exact match succeeds.
        if (cidr.indexOf('/') == -1) {
            // direct IP
            cidrBits = ipToBits(cidr);
            maskBits = maskToBits(32);
        }
        else {
            String[] cidrSplit = cidr.split("/");
            if (cidrSplit.length != 2) {
                throw new IllegalArgumentException("Bad CIDR form: " + cidr);
            }
            else {
                cidrBits = ipToBits(cidrSplit[0]);
                maskBits = maskToBits(Integer.parseInt(cidrSplit[1]));
            }
        }

        return (cidrBits & maskBits) == (maskBits & ipBits);

    }

    /**
     * Validates a CIDR.
     * @param cidr the CIDR
     * @return true if the CIDR is valid
     */
    public static boolean isValidCidr(String cidr) {
        boolean result = false;
        if (cidr != null) {
            String[] parts = cidr.split("/");
            if (parts.length == 2) {
                try {
                    // Any parse failure, including a non-numeric prefix length, is caught and
                    // reported as false instead of being thrown.
                    int cidrVal = Integer.parseInt(parts[1]);
                    result = cidrVal >= 0 && cidrVal <= 32 && isValidIp(parts[0]);
                }
                catch (Exception e) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Validates an IP.
     * @param ip the IP address to validate
     * @return true if the IP is valid
     */
    public static boolean isValidIp(String ip) {
        boolean result = false;
        if (ip != null) {
            String[] parts = ip.split("\\.");
            // Exactly four dot-separated parts are required, each an int from 0 to 255. A failing
            // part is turned into false by the catch below.
            if (parts.length == 4) {
                try {
                    for (String part : parts) {
                        int val = Integer.parseInt(part);
                        if (val > 255 || val < 0) {
                            throw new Exception();
                        }
                    }
                    result = true;
                }
                catch (Exception e) {
                    result = false;
                }
            }
        }
        return result;
    }

    private NetUtils() {
        super();
    }
}
