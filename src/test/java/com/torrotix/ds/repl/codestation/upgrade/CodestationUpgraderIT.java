/*
 * Drives a full legacy-version upgrade against a running TestServer: it creates a component with
 * two versions through the CLI REST calls, inserts ds_version_upgrade rows over JDBC so both
 * versions count as pending, and writes a VFS change set on disk for one of them. The test then
 * calls the upgrade endpoint for each version and checks the codestation side through the file
 * tree, artifact downloads and the ds_cspointer table. The first upgrade must come before
 * repositoryOf, and the change set must be on disk before the second upgrade.
 */
package com.torrotix.ds.repl.codestation.upgrade;

import static com.torrotix.ds.web.rest.config.Calls.ok;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The upgrader moves a legacy version's artifacts from the VFS store (var/repository/{files,repositories}) into
 * codestation. A legacy version is what an older install leaves behind: a ds_version_upgrade row (written here
 * over the server's Derby network port) and a VFS change set labelled with the version name in the component's
 * repository (files written here in the VFS layout the server reads).
 */
class CodestationUpgraderIT {

    /**
     * Every helper goes through this server for REST calls, database connections and the home
     * directory.
     */
    private final TestServer server;

    CodestationUpgraderIT() throws Exception {
        server = TestServer.get();
    }

    @Test
    void legacyVersionIsMigratedToCodestation() throws Exception {
        // The UUID suffix keeps the component name distinct from any component already on the
        // server.
        String comp = "upg-comp-" + UUID.randomUUID();
        // useVfs is true, and the test relies on that later when it reads the component's VFS
        // repository id.
        ok("PUT", "/cli/component/create", "{\"name\":\"" + comp
            + "\",\"sourceConfigPlugin\":\"\",\"importAutomatically\":false,\"useVfs\":true,\"defaultVersionType\":\"FULL\"}");
        // Version 0.1 is never written to the VFS store, so it exercises the empty upgrade;
        // version 1.0 gets the legacy change set, whose label must be exactly 1.0.
        String first = new JSONObject(ok("POST", "/cli/version/createVersion?component=" + comp + "&name=0.1", null)).getString("id");
        String legacy = new JSONObject(ok("POST", "/cli/version/createVersion?component=" + comp + "&name=1.0", null)).getString("id");
        String status = "upg-status-" + UUID.randomUUID();
        // The status added to 1.0 here is what geoTags must return after the upgrade.
        ok("POST", "/cli/status/createStatus?type=version&status=" + status, null);
        ok("PUT", "/cli/version/addStatus?component=" + comp + "&version=1.0&status=" + status, null);
        // Both rows have locked and upgraded set to N, which puts the two versions among the
        // pending ones counted just below.
        markNotUpgraded(first, legacy);
        JSONObject progress = new JSONObject(ok("GET", "/rest/deploy/version/upgrades", null));
        // The check is at least 2, not exactly 2, because other versions on the same server may
        // also be pending.
        assertTrue(progress.getLong("remaining") >= 2, progress.toString());

        // upgrading a version the VFS store does not hold gives it an empty set and the component its VFS repository
        ok("GET", "/rest/deploy/version/" + first + "/upgrade", null);
        // An empty JSON array at the root means the version got an empty set.
        assertEquals(0, new JSONArray(ok("GET", "/rest/deploy/version/" + first + "/fileTree/", null)).length());
        // The repository id is read only after the first upgrade, because that upgrade is what
        // gives the component its VFS repository.
        String repository = repositoryOf(comp);

        byte[] text = "legacy text\n".getBytes(StandardCharsets.UTF_8);
        // The fixed seed 9 makes the 6000 bytes the same on every run, and 6000 is checked again
        // as the length in the lib listing.
        byte[] bin = new byte[6000];
        new Random(9).nextBytes(bin);
        // The label passed here must match the version name, or the upgrade would not find this
        // change set for version 1.0.
        writeLegacyChangeSet(UUID.fromString(repository), "1.0", text, bin);

        ok("GET", "/rest/deploy/version/" + legacy + "/upgrade", null);
        // Each artifact must come back byte for byte as it was written into the VFS store.
        assertArrayEquals(text, download(legacy, "a.txt"));
        assertArrayEquals(bin, download(legacy, "lib/x.bin"));
        JSONArray lib = new JSONArray(ok("GET", "/rest/deploy/version/" + legacy + "/fileTree/lib", null));
        // lib holds only x.bin, so its entry is at index 0.
        assertEquals(6000, lib.getJSONObject(0).getLong("length"));
        // a directory with no files in it is kept too
        assertTrue(ok("GET", "/rest/deploy/version/" + legacy + "/fileTree/", null).contains("\"path\":\"empty\""));
        // The upgrade call can succeed while an error is still logged, so the server's output log
        // is checked for this version's error line as well.
        assertFalse(Files.readString(server.home().resolve("var/log/deployserver.out"))
            .contains("Error while upgrading Version with ID " + legacy));
        assertEquals(List.of(status), geoTags(legacy));

        // an upgraded version is not upgraded again
        HttpResponse<String> again = server.call("GET", "/rest/deploy/version/" + legacy + "/upgrade", null);
        assertEquals(400, again.statusCode(), again.body());
        assertTrue(again.body().contains("already marked as upgraded"), again.body());
    }

    /** The component's VFS repository id, kept in its code_station property sheet. */
    private String repositoryOf(String comp) throws Exception {
        JSONArray sheets = new JSONObject(ok("GET", "/cli/component/export?component=" + comp, null))
            .getJSONObject("propSheetGroup").getJSONArray("propSheets");
        for (int i = 0; i < sheets.length(); i++) {
            if ("code_station".equals(sheets.getJSONObject(i).getString("name"))) {
                // The value is taken from the sheet's first property, so this assumes the
                // repository id is the first entry.
                return sheets.getJSONObject(i).getJSONArray("properties").getJSONObject(0).getString("value");
            }
        }
        // If no sheet has that name, the test fails here with the sheets in the message.
        throw new AssertionError("no code_station sheet: " + sheets);
    }

    /** The version's geo tags as codestation reads them: the status names joined to its pointer. */
    private List<String> geoTags(String versionId) throws Exception {
        // Because the join starts from ds_cspointer, a version with no pointer row gives an empty
        // list even if it has statuses.
        try (Connection c = server.database();
             PreparedStatement query = c.prepareStatement("select s.status_name from ds_cspointer p"
                 + " join ds_version_status s on s.version_id = p.version_id where p.version_id = ?")) {
            query.setString(1, versionId);
            List<String> tags = new ArrayList<>();
            try (ResultSet rs = query.executeQuery()) {
                while (rs.next()) {
                    tags.add(rs.getString(1));
                }
            }
            return tags;
        }
    }

    /** Rows of ds_version_upgrade that an older install left for versions still in the VFS store. */
    private void markNotUpgraded(String... versionIds) throws Exception {
        // One prepared statement is reused for every id, with one executeUpdate per id; an empty
        // argument list inserts nothing.
        try (Connection c = server.database();
             PreparedStatement insert = c.prepareStatement("insert into ds_version_upgrade (id, locked, upgraded) values (?, ?, ?)")) {
            for (String id : versionIds) {
                insert.setString(1, id);
                insert.setString(2, "N");
                insert.setString(3, "N");
                insert.executeUpdate();
            }
        }
    }

    /**
     * A VFS change set labelled with the version name: content files and one metadata file under files/ab/cd/<hash>,
     * the change set and its label file there too, and repositories/<id>.tip naming the change set.
     */
    private void writeLegacyChangeSet(UUID repository, String label, byte[] text, byte[] bin) throws Exception {
        // All paths here follow the layout the server reads under var/repository: content under
        // files/ and tips under repositories/.
        Path vfs = server.home().resolve("var/repository");
        String textHash = store(vfs, text);
        String binHash = store(vfs, bin);
        // All four entries' metadata is appended to this one buffer, and each entry records its
        // own offset and length into it.
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        // The two directory entries have no content hash, and nothing is stored under empty, which
        // the later kept-empty-directory check depends on.
        JSONArray entries = new JSONArray()
            .put(entry(meta, "lib", null, "{\"type\":\"DIRECTORY\",\"length\":0}"))
            .put(entry(meta, "empty", null, "{\"type\":\"DIRECTORY\",\"length\":0}"))
            .put(entry(meta, "a.txt", textHash, "{\"type\":\"REGULAR\",\"length\":" + text.length + ",\"modified\":1500000000000}"))
            .put(entry(meta, "lib/x.bin", binHash, "{\"type\":\"REGULAR\",\"length\":" + bin.length + ",\"modified\":1500000000000}"));
        // The metadata blob is stored only after all four entries are appended, since its hash
        // covers the whole buffer; every entry then points to that same blob.
        String metaHash = store(vfs, meta.toByteArray());
        for (int i = 0; i < entries.length(); i++) {
            entries.getJSONObject(i).put("metadataHash", "SHA-256{" + metaHash + "}");
        }
        // The change set's name is the hash of a fixed string, not of its own JSON, because the
        // label file must name the change set and the change set must name the label file; it is
        // then written with write rather than store.
        String changeSetHash = sha256(("change set of " + repository).getBytes(StandardCharsets.UTF_8));
        // For example, the label file reads SHA-256{<changeSetHash>}=1.0 followed by a newline.
        String labelHash = store(vfs, ("SHA-256{" + changeSetHash + "}=" + label + "\n").getBytes(StandardCharsets.UTF_8));
        JSONObject changeSet = new JSONObject().put("repoId", repository.toString()).put("creator", "admin")
            .put("createdDate", 1500000000000L).put("comment", "legacy").put("metadata", "SHA-256{" + metaHash + "}")
            .put("labels", "SHA-256{" + labelHash + "}").put("entries", entries);
        write(vfs, changeSetHash, changeSet.toString().getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(vfs.resolve("repositories"));
        // The tip file names the change set, wrapped as SHA-256{...} like the other references.
        Files.writeString(vfs.resolve("repositories/" + repository + ".tip"), "SHA-256{" + changeSetHash + "}");
    }

    /**
     * Each call appends the metadata at the buffer's current end: the first entry, lib, is 31
     * bytes, so it gets offset 0 and length 31, empty gets offset 31, and a.txt gets offset 62.
     */
    private static JSONObject entry(ByteArrayOutputStream meta, String path, String contentHash, String metadata) throws Exception {
        byte[] bytes = metadata.getBytes(StandardCharsets.UTF_8);
        JSONObject entry = new JSONObject().put("path", path).put("version", 1)
            .put("metadataOffset", meta.size()).put("metadataLength", bytes.length);
        meta.write(bytes);
        // Only entries given a content hash, the two files, get a contentHash field.
        return contentHash == null ? entry : entry.put("contentHash", "SHA-256{" + contentHash + "}");
    }

    /**
     * Content is stored under its own SHA-256, so identical content always lands in the same file.
     */
    private static String store(Path vfs, byte[] content) throws Exception {
        String hash = sha256(content);
        write(vfs, hash, content);
        return hash;
    }

    /**
     * For a hash starting with abcd, the file goes to files/ab/cd/ and is named with the full
     * hash; a 64-character hex hash always has these substrings.
     */
    private static void write(Path vfs, String hash, byte[] content) throws Exception {
        Path file = vfs.resolve("files").resolve(hash.substring(0, 2)).resolve(hash.substring(2, 4)).resolve(hash);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    private static String sha256(byte[] content) throws Exception {
        // HexFormat.of() gives lowercase hex, 64 characters for the 32-byte digest; callers add
        // the SHA-256{...} wrapping where a reference needs it.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    }

    private byte[] download(String versionId, String path) throws Exception {
        // The method sends its own request with HTTP Basic credentials for the admin user and
        // reads the body as bytes, so the binary artifact can be compared byte for byte.
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.url("/rest/deploy/version/" + versionId + "/downloadArtifact/" + path)))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8))).build();
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
        // If the status is not 200, the body decoded as UTF-8 becomes the failure message.
        assertEquals(200, r.statusCode(), new String(r.body(), StandardCharsets.UTF_8));
        return r.body();
    }
}
