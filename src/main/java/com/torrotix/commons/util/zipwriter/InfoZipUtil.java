package com.torrotix.commons.util.zipwriter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.compress.archivers.zip.UnrecognizedExtraField;
import org.apache.commons.compress.archivers.zip.ZipExtraField;
import org.apache.commons.compress.archivers.zip.ZipShort;

public final class InfoZipUtil {

    /**
     * Enum for the different type of entries in a unix zip file.
     *
     */
    public enum Type {
        /**
         * File.
         *
         */
        FILE {
            @Override
            int getTypeBits() {
                return 0x8;
            }
        },

        /**
         * Symbolic link.
         *
         */
        SYMLINK {
            @Override
            int getTypeBits() {
                return 0xa;
            }
        },

        /**
         * Directory.
         *
         */
        DIRECTORY {
            @Override
            int getTypeBits() {
                return 0x4;
            }
        };

        /**
         * The type bits for this file type.
         *
         * @return The type bits.  Not shifted and bounded to 4 bits.
         */
        abstract int getTypeBits();
    }

    /**
     * Create a unix mode int.
     *
     * @param type The file type.
     * @param permissions The file permissions.
     * @return The unix mode int to be stored in the zip file.
     */
    public static int createUnixMode(Type type, int permissions) {
        // The type goes in the top four bits and the permissions in the low twelve. For example,
        // FILE with 0644 gives 0x8000 | 0x1A4 = 0x81A4.
        int typeBits = type.getTypeBits() & 0xF;
        permissions = permissions & 0xFFF;

        return (typeBits << 12) | permissions;
    }

    public static ZipExtraField createTimestampField(long timestamp) {
        // millis to seconds
        timestamp = timestamp / 1000;

        // Stored as a signed four-byte count of seconds, so values beyond the int range are
        // clamped. The division truncates toward zero, so -1500 ms becomes -1.
        if (timestamp > Integer.MAX_VALUE) {
            timestamp = Integer.MAX_VALUE;
        }
        else if (timestamp < Integer.MIN_VALUE) {
            timestamp = Integer.MIN_VALUE;
        }

        UnrecognizedExtraField result = new UnrecognizedExtraField();
        result.setHeaderId(new ZipShort(0x5455));

        ByteBuffer data = ByteBuffer.allocate(5);
        data.order(ByteOrder.LITTLE_ENDIAN);
        // Five bytes: one flag byte, then the seconds value in little-endian order.
        data.put((byte) 0x1);
        data.putInt((int) timestamp);
        result.setLocalFileDataData(data.array());

        // A separate buffer gives the central directory its own array rather than the one passed
        // for the local data.
        data = ByteBuffer.allocate(5);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.put((byte) 0x1);
        data.putInt((int) timestamp);
        result.setCentralDirectoryData(data.array());

        return result;
    }

    public static ZipExtraField createUnixField(int uid, int gid) {
        UnrecognizedExtraField result = new UnrecognizedExtraField();
        result.setHeaderId(new ZipShort(0x7855));

        ByteBuffer data = ByteBuffer.allocate(4);
        data.order(ByteOrder.LITTLE_ENDIAN);
        // Only the low 16 bits of each id are written, e.g. uid 70000 is stored as 4464.
        data.putShort((short) uid);
        data.putShort((short) gid);
        result.setLocalFileDataData(data.array());
        result.setCentralDirectoryData(new byte[0]);

        return result;
    }

    private InfoZipUtil() {
        throw new UnsupportedOperationException();
    }
}
