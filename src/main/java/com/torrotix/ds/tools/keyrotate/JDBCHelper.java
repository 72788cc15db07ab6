/*
 * Reads and writes column values in the encodings the rotation strategies meet: character CLOBs,
 * raw BLOBs, GZIP-compressed UTF-8 text and uncompressed UTF-8 command text. Each getter returns
 * null for SQL NULL, and each update method writes SQL NULL for a null argument, so a null
 * survives a read, rotate and write round trip. Update methods only change the current row of an
 * updatable ResultSet; the caller must still call updateRow. It also fills IN-clause parameters,
 * padded with nulls.
 */
package com.torrotix.ds.tools.keyrotate;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * JDBC utility methods.
 */
@SuppressWarnings("boxing")
public class JDBCHelper {
    public static final JDBCHelper INSTANCE = new JDBCHelper();

    public String getClob(ResultSet rs, int i) throws IOException, SQLException {
        try (Reader in = rs.getCharacterStream(i)) {
            // A null stream means SQL NULL, so null is returned and not an empty string.
            if (in == null) {
                return null;
            }

            return IO.readText(in);
        }
    }

    public void updateClob(ResultSet rs, int i, String s) throws SQLException {
        if (s == null) {
            rs.updateNull(i);
        } else {
            // The length is given in chars, matching what the StringReader supplies.
            rs.updateCharacterStream(i, new StringReader(s), s.length());
        }
    }

    public String getCompressedData(ResultSet rs, int i)
            throws IOException, SQLException {
        try (InputStream in = rs.getBinaryStream(i)) {
            if (in == null) {
                return null;
            }

            // The stored bytes must be GZIP data holding UTF-8 text; anything else fails with an
            // IOException from GZIPInputStream.
            try (InputStream gzipIn = new GZIPInputStream(in);
                    Reader reader = new InputStreamReader(
                            gzipIn, StandardCharsets.UTF_8)) {
                return IO.readText(reader);
            }
        }
    }

    public String getCommandData(ResultSet rs, int i)
            throws IOException, SQLException {
        try (InputStream in = rs.getBinaryStream(i)) {
            if (in == null) {
                return null;
            }

            // Same as getCompressedData but without decompression; updateCommandData writes the
            // matching format.
            try (Reader reader = new InputStreamReader(
                    in, StandardCharsets.UTF_8)) {
                return IO.readText(reader);
            }
        }
    }

    public void updateCompressedData(ResultSet rs, int i, String s)
            throws IOException, SQLException {
        byte[] newData = null;

        if (s != null) {
            // Produces the format getCompressedData reads back.
            newData = compress(s);
        }


        updateBlob(rs, i, newData);
    }

    public void updateCommandData(ResultSet rs, int i, String s) throws SQLException {
        byte[] newData = null;

        if (s != null) {
            newData = s.getBytes(StandardCharsets.UTF_8);
        }

        updateBlob(rs, i, newData);
    }

    private byte[] compress(String s) throws IOException {
        // The initial buffer is 4096 bytes (4 << 10) and grows as needed.
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream(4 << 10)) {
            try (Reader reader = new StringReader(s);
                    OutputStream gzout = new GZIPOutputStream(buffer);
                    Writer writer = new OutputStreamWriter(
                            gzout, StandardCharsets.UTF_8)) {
                // The inner try closes the writer before toByteArray is called, which flushes the
                // encoder and writes the GZIP trailer; reading the buffer earlier would give
                // incomplete data.
                IO.copy(reader, writer);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Sets parameters for an {@code IN} clause; sets parameter values for the
     * specified values and {@code null} for any remaining params until count
     * (exclusive).
     *
     * @param stmt the prepared statement.
     * @param first the 1-based index of the 1st parameter.
     * @param count the maximum number of parameters to modify.
     * @param values the values for the parameters.
     * @throws SQLException if a SQL error occurs.
     */
    public void fillStringInClauseParams(PreparedStatement stmt, int first, int count,
            List<String> values) throws SQLException {
        stmt.getClass();
        values.getClass();

        if (first < 1) {
            throw new IllegalArgumentException("first=" + first);
        }
        if (count < 0) {
            throw new IllegalArgumentException("count=" + count);
        }

        int i = first;
        // Example: first=3, count=4, values [a, b] sets parameter 3=a, 4=b, then 5 and 6 to null;
        // n is 7.
        int n = first + count;

        for (String v : values) {
            // Values past count are ignored, so a longer list never spills into later parameters.
            if (i >= n) {
                break;
            }
            stmt.setString(i, v);
            i++;
        }

        for ( ; i < n; i++) {
            stmt.setString(i, null);
        }
    }

    public byte[] getBlob(ResultSet rs, int i) throws IOException, SQLException {
        try (InputStream in = rs.getBinaryStream(i)) {
            if (in == null) {
                return null;
            }

            // Reads the whole column into memory.
            return in.readAllBytes();
        }
    }

    public void updateBlob(ResultSet rs, int i, byte[] data)
            throws SQLException {
        if (data == null) {
            // A null array stores SQL NULL, so getBlob returns null for it on the next read.
            rs.updateNull(i);
        } else {
            rs.updateBinaryStream(i, new ByteArrayInputStream(data), data.length);
        }
    }
}
