/*
 * Clears the require_approvals flag on environments that have an external approval process set but
 * whose stored approval process is empty. Each candidate row from ds_environment has ghosted_date
 * 0. Its application and environment ids are turned into a version-controlled path. The latest
 * stored record for that path is loaded, gunzipped when compressed bytes are present, and parsed
 * as XML. An environment is updated when no record exists, when the record text is null or empty,
 * or when its activityGraph has no element children. Updates share one prepared statement and are
 * batched 50 at a time, with a final flush for any remainder.
 */
package com.torrotix.ds.upgrade.upgrade723;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.xml.XMLParserFactoryHardener;
import com.torrotix.commons.xml.XPathUtils;
import com.torrotix.ds.upgrade.AbstractUpgradeTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FixEmptyRequireApprovals extends AbstractUpgradeTask {

    private static final String SELECT_ENVS = "select application_id, id from ds_environment where external_approval_process is not null and require_approvals = 'Y' and ghosted_date = 0";
    /**
     * Yields the plain-text persistent_data column and the compressed_data column of the record
     * that the path's latest version entry points to.
     */
    private static final String SELECT_LATEST_PR_DATA = "select pr.persistent_data, pr.compressed_data from vc_latest_version_entry lve join vc_persistent_record pr on lve.persistent_record_id = pr.id where lve.path = ?";
    private static final String UPDATE_ENV = "update ds_environment set require_approvals = 'N' where id = ?";

    /**
     * Filled with the application id and then the environment id, so application a1 and
     * environment e1 give applications/a1/environments/e1/approvalProcess.
     */
    private static final String APPROVAL_PROCESS_VC_PATH = "applications/%s/environments/%s/approvalProcess";

    /**
     * Reads the whole gzip stream into memory and decodes it as UTF-8. Any IOException, such as
     * input that is not gzip, becomes a RuntimeException that ends the run.
     */
    private static String decompressData(byte[] compressedData) {
        try (InputStream compressedStream = new ByteArrayInputStream(compressedData);
             GZIPInputStream gzipStream = new GZIPInputStream(compressedStream);
             ByteArrayOutputStream decompressedStream = new ByteArrayOutputStream()) {

            IO.copy(gzipStream, decompressedStream);

            return new String(decompressedStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to decompress vc persistent data.", e);
        }
    }

    @Override
    public void run() throws SQLException, IOException, ParserConfigurationException, SAXException, XPathExpressionException {
        XPathUtils xpath = new XPathUtils();
        // The builder is created once and reused to parse every environment's document.
        DocumentBuilderFactory factory = new XMLParserFactoryHardener().newDocumentBuilderFactory();
        DocumentBuilder docBuilder = factory.newDocumentBuilder();

        final int batchMax = 50;
        int batchCounter = 0;

        try (Statement stmt = connection.createStatement();
             ResultSet envRs = stmt.executeQuery(SELECT_ENVS);
             PreparedStatement vcStmt = connection.prepareStatement(SELECT_LATEST_PR_DATA);
             PreparedStatement updateStmt = connection.prepareStatement(UPDATE_ENV)) {

            while (envRs.next()) {
                String appId = envRs.getString(1);
                String envId = envRs.getString(2);

                vcStmt.setString(1, String.format(APPROVAL_PROCESS_VC_PATH, appId, envId));
                // Closing this ResultSet for each environment lets vcStmt run again with the next
                // path.
                try (ResultSet vcRs = vcStmt.executeQuery()) {

                    boolean doUpdate = false;
                    // A path with no latest version entry counts as an empty approval process.
                    if (!vcRs.next()) {
                        doUpdate = true;
                    } else {
                        String data = vcRs.getString(1);
                        byte[] compressedData = vcRs.getBytes(2);

                        // Non-empty compressed bytes take precedence over the plain-text column.
                        // Otherwise the text column is used as read, and it may be null.
                        if (compressedData != null && compressedData.length > 0) {
                            data = decompressData(compressedData);
                        }

                        if (data == null || data.isEmpty()) {
                            doUpdate = true;
                        } else {
                            Reader r = IO.reader(data);
                            Document doc = docBuilder.parse(new InputSource(r));

                            // The expression is relative to the root element, so it matches the
                            // element children of the root's activityGraph child. A missing
                            // activityGraph also gives an empty list.
                            List<Element> childElements = xpath.getXPathElements(doc.getDocumentElement(), "activityGraph/*");
                            if (childElements.isEmpty()) {
                                doUpdate = true;
                            }
                        }
                    }

                    if (doUpdate) {
                        updateStmt.setString(1, envId);
                        updateStmt.addBatch();

                        // The pre-increment counts this row first. With 120 updates, batches run
                        // after the 50th and 100th rows, and the last 20 wait for the flush below.
                        if (++batchCounter >= batchMax) {
                            batchCounter = 0;
                            updateStmt.executeBatch();
                        }
                    }
                }
            }

            // Sends the partial batch left after the loop. No commit is issued in this method.
            if (batchCounter != 0) {
                updateStmt.executeBatch();
            }
        }
    }
}
