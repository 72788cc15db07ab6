/*
 * Orders version strings by splitting each on non-digit characters and comparing the numeric parts
 * left to right, stopping at the first difference.
 */
package com.torrotix.commons.util;

import java.util.Comparator;

    public class JavaVersionComparator implements Comparator<String> {
        @Override
        public int compare(String jvmVer1, String jvmVer2) {
            String[] verArray = jvmVer1.split("\\D");
            String[] minVerArray = jvmVer2.split("\\D");
            // Kept when every part of the second string matches, so "7_60_1" against "7_60"
            // returns 1.
            int result = verArray.length - minVerArray.length;
            for (int i = 0; i < minVerArray.length; i++) {
                // An empty part, such as the leading one from "v7", makes Integer.valueOf throw
                // NumberFormatException.
                int min = Integer.valueOf(minVerArray[i]);
                if (verArray.length <= i) {
                    // A version with fewer parts is lower than a matching longer one,
                    // for example "7" is lower than "7_60".
                    result = -1;
                    break;
                }
                int cur = Integer.valueOf(verArray[i]);
                if (cur < min) {
                    result = -1;
                    break;
                }
                if (cur > min) {
                    result = 1;
                    break;
                }
            }
            
            return result;
        }
    }
