/*
 * Sends control messages to a relay: upgrade, restart, log upload request and connectivity test.
 * Each goes through the RelayMessageService from the ServiceRegistry and is addressed by the
 * relay's RelayId. The connectivity test clears the relay's stored test result, commits, sends a
 * test message, and then repeatedly commits and reloads the relay until a reply appears in the
 * test result or ten seconds pass. A reply that can be decoded is turned into a readable report
 * with channel results, timestamps and clock-skew warnings; a reply that cannot be decoded is
 * returned unchanged.
 */
package com.torrotix.ds.subsys.deploy.relay;

import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetRelayCommTestResultMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayLogUploadRequestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayUpgradeMessage;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.UpgradeHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.RelayMessageService;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.TimeZone;

import org.hibernate.Session;

public class RelayControlManager {

    public void upgrade(Relay relay) {
        RelayUpgradeMessage mes = new RelayUpgradeMessage();
        // The upgrade message carries the URL of the relay upgrade jar from UpgradeHelper.
        mes.setUpgradeJarUrl(UpgradeHelper.getInstance().getRelayUpgradeJarUrl());
        getMessageService().send(relay.getRelayId(), mes);
    }

    public void restart(Relay relay) {
        RelayRestartMessage mes = new RelayRestartMessage();
        getMessageService().send(relay.getRelayId(), mes);
    }

    public String runConnectivityTest(Relay relay) throws Exception {
        Check.nonNull(relay);
        // The current user is captured here and restored in the finally block, whichever way the
        // test ends.
        SecurityUser user = UserLookup.getUser();

        try {
            relay = getUpdatedRelay(relay);
            // The old result is cleared first, so a reply left over from an earlier test is not
            // taken as this test's answer.
            relay.setTestResult(null);
            // The cleared value is committed before the message is sent. A reply stored quickly is
            // then not overwritten when this transaction commits.
            UDTxManagerLookup.get().commitAndBegin();

            sendTestMessage(relay);

            // Poll once a second until the relay stores a test result or the timeout passes
            int testTimeoutMillis = 10 * 1000;
            long end = System.currentTimeMillis() + testTimeoutMillis;
            while (System.currentTimeMillis() < end) {
                // Each round commits and starts a new transaction, and getUpdatedRelay evicts and
                // reloads the relay, so a result committed elsewhere becomes visible.
                UDTxManagerLookup.get().commitAndBegin();
                relay = getUpdatedRelay(relay);
                String result = relay.getTestResult();
                if (result != null) {
                    return getMessage(result);
                }
                Thread.sleep(1000);
            }

            // With the 10000 ms timeout this reads "... in 10 seconds."
            return String.format("Unable to get response from relay %s in %d seconds.", relay.getName(), testTimeoutMillis / 1000);
        }
        finally {
            UserLookup.setUser(user);
        }
    }

    /**
     * Request that the relay uploads its agent log files.
     *
     * @param relay The relay
     *
     * @throws IOException if we can't delete the output files on the server.
     */
    public void requestLogUpload(Relay relay) throws IOException {
        Check.nonNull(relay);

        // Checked before anything is deleted, so a JMS relay's existing log files are left alone.
        if (!relay.isWeb()) {
            throw new UnsupportedOperationException("Only web communication supports sending agent log files.");
        }

        // Ensure all the relay's output files are clean before requesting the upload
        AgentLogFileService agentLogFileService = ServiceRegistry.getInstance()
                        .getInstance(AgentLogFileService.class);
        // Old output files are removed before the request, so files from an earlier upload are not
        // mixed with the new ones.
        agentLogFileService.deleteAllRelayLogFiles(relay);

        RelayLogUploadRequestMessage msg = new RelayLogUploadRequestMessage();
        RelayMessageService service = ServiceRegistry.getInstance().getInstance(RelayMessageService.class);
        service.send(relay.getRelayId(), msg);
    }

    private String getMessage(String result) {
        try {
            ProtocolSerializer serializer = new ProtocolSerializer();
            // The stored test result is a serialized SetRelayCommTestResultMessage. If it cannot
            // be deserialized, the catch below returns the raw string.
            SetRelayCommTestResultMessage testResult = serializer
                    .deserialize(SetRelayCommTestResultMessage.class, result);
            String apiTestUrl = testResult.getApiTestUrl();
            String websocketTestResult = testResult.getWebsocketTestResult();
            String apiTestResult = testResult.getApiTestResult();
            String remoteApiTestResult = testResult.getRelayApiTestResult();
            long serverTestStart = testResult.getServerTestStart();
            long serverTestEnd = testResult.getServerTestEnd();
            long remoteTestStart = testResult.getRelayTestStart();
            long remoteTestEnd = testResult.getRelayTestEnd();

            // All timestamps are printed in UTC, so server and relay times can be compared
            // directly.
            DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'UTC'");
            dfmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            try (Formatter fmt = new Formatter()) {
                fmt.format("Testing server to relay push channel... [%s]\n", websocketTestResult);
                fmt.format("Testing relay to server API channel by downloading %s ... [%s]\n", apiTestUrl,
                        apiTestResult);
                // Any API result that does not start with "OK" adds an explanation that work can
                // still reach the relay, but agents cannot download from or upload to the server.
                if (!apiTestResult.startsWith("OK")) {
                    fmt.format("Result: Server can communicate with the relay to do work but agents can not ");
                    fmt.format("download plugins or artifacts from the server and can not upload logs to the server. ");
                    fmt.format("Please check the server's 'External URL' setting in Settings - System Settings.\n");
                }
                fmt.format("Testing relay to server response channel... [%s]\n", remoteApiTestResult);
                fmt.format("Server test start: %s\n", formatDate(dfmt, serverTestStart, "unknown"));
                fmt.format("Relay test start: %s\n", formatDate(dfmt, remoteTestStart, "unknown"));
                fmt.format("Relay test end: %s\n", formatDate(dfmt, remoteTestEnd, "unknown"));
                fmt.format("Server test end: %s\n", formatDate(dfmt, serverTestEnd, "unknown"));
                // At most one warning is printed. If the relay started before the server and also
                // ended after it, the clocks disagree in both directions. Otherwise a gap over
                // 5000 ms on one side is reported. For example, server start 10000 and relay start
                // 4000 differ by 6000, so the relay clock is reported as slower. A timestamp of 0
                // skips the checks that use it.
                if (serverTestStart != 0 && remoteTestStart != 0 && remoteTestStart < serverTestStart &&
                    serverTestEnd != 0 && remoteTestEnd != 0 && serverTestEnd < remoteTestEnd) {
                    fmt.format("WARNING: remote and server clocks are inconsistent\n");
                }
                else if (serverTestStart != 0 && remoteTestStart != 0 && remoteTestStart < serverTestStart &&
                         serverTestStart - remoteTestStart > 5000) {
                    fmt.format("WARNING: remote clock is significantly slower than server clock\n");
                }
                else if (serverTestEnd != 0 && remoteTestEnd != 0 && serverTestEnd < remoteTestEnd &&
                         remoteTestEnd - serverTestEnd > 5000) {
                    fmt.format("WARNING: server clock is significantly slower than remote clock\n");
                }

                // The report replaces the raw result only when decoding succeeds.
                result = fmt.toString();
            }
        }
        catch (MessageDeserializationException e) {
            // fall back to the raw test result
        }
        return result;
    }

    /**
     * Returns a freshly read, and except on Derby locked, copy of the relay. A relay not attached
     * to the session is first checked to exist by id. Either way it throws a RuntimeException if
     * the relay no longer exists.
     */
    private Relay getUpdatedRelay(Relay relay) {
        Check.nonNull(relay);
        Session session = UDTxManagerLookup.get().getSession();
        Relay result = relay;
        if (!session.contains(relay)) {
            result = FactoryLookup.getRelayFactory().getRelay(relay.getId());
            if (result == null) {
                throw new RuntimeException("No such relay: " + relay.getId());
            }
        }
        // Eviction removes the cached instance, so the lookup below reads the row from the
        // database and sees a test result written in another transaction.
        session.evict(relay);
        result = FactoryLookup.getRelayFactory().getRelayForUpdate(relay.getId());
        if (result == null) {
            throw new RuntimeException("No such relay: " + relay.getId());
        }
        return result;
    }

    private void sendTestMessage(Relay relay) {
        RelayConnectionTestMessage mes = new RelayConnectionTestMessage();
        // The message carries the time it was sent and the URL of the test file for the relay to
        // download.
        mes.setServerTestStart(System.currentTimeMillis());
        mes.setTestFileDownloadUrl(SystemConfiguration.getInstance().getTestFileUrl());
        RelayMessageService service = ServiceRegistry.getInstance().getInstance(RelayMessageService.class);
        service.send(relay.getRelayId(), mes);
    }

    private RelayMessageService getMessageService() {
        return ServiceRegistry.getInstance().getInstance(RelayMessageService.class);
    }

    private String formatDate(DateFormat format, long date, String fallback) {
        // Zero or negative times print the fallback. For example, 0 prints "unknown".
        if (date <= 0) {
            return fallback;
        }
        return format.format(date);
    }
}
