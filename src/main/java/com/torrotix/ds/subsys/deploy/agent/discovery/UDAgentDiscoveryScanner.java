/*
 * Looks for hosts an agent could be installed on: tries a TCP connection to each given port of
 * each given host and keeps the hosts whose ports are in the wanted state ("open": the connection
 * succeeds, "closed": it is refused or times out). A host entry is a host name or IPv4 address, an
 * IPv4 range whose last part is a span ("10.0.0.5-20") or an IPv4 CIDR block ("10.0.0.0/28");
 * blank entries are skipped and at most MAX_HOSTS addresses are scanned. The hosts found are
 * logged and kept for getResults.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class UDAgentDiscoveryScanner {
    private static final Logger log = Logger.getLogger(UDAgentDiscoveryScanner.class);

    public static final String STATE_OPEN = "open";
    public static final String STATE_CLOSED = "closed";

    /** Upper bound on the addresses one scan probes. */
    static final int MAX_HOSTS = 4096;

    private static final int CONNECT_TIMEOUT_MS =
        Integer.getInteger(UDAgentDiscoveryScanner.class.getName() + ".timeoutMs", 2000);
    private static final int THREADS = 16;

    private static final Pattern IPV4 =
        Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
    private static final Pattern IPV4_RANGE =
        Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\.(\\d{1,3})-(\\d{1,3})");
    private static final Pattern IPV4_CIDR =
        Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})/(\\d{1,2})");

    private final List<Integer> ports;
    private final boolean wantOpen;
    private final List<String> hosts;
    private final Map<String, List<Integer>> results = new LinkedHashMap<>();

    public UDAgentDiscoveryScanner(List<String> ports, String state, String... hosts) {
        this.ports = new ArrayList<>();
        for (String port : ports) {
            int value = Integer.parseInt(port.trim());
            if (value < 1 || value > 65535) {
                throw new IllegalArgumentException("Invalid port: " + port);
            }
            this.ports.add(value);
        }
        if (STATE_OPEN.equalsIgnoreCase(state)) {
            this.wantOpen = true;
        }
        else if (STATE_CLOSED.equalsIgnoreCase(state)) {
            this.wantOpen = false;
        }
        else {
            throw new IllegalArgumentException("Unknown port state: " + state);
        }
        this.hosts = expandHosts(hosts);
    }

    /**
     * The hosts to scan, after expanding ranges and blocks.
     */
    public List<String> getHosts() {
        return Collections.unmodifiableList(hosts);
    }

    /**
     * Probe every port of every host.
     */
    public void scan() {
        results.clear();
        ExecutorService executor = Executors.newFixedThreadPool(THREADS, r -> {
            Thread thread = new Thread(r, "agent-discovery-scan");
            thread.setDaemon(true);
            return thread;
        });
        try {
            Map<String, List<Future<Boolean>>> probes = new LinkedHashMap<>();
            for (String host : hosts) {
                List<Future<Boolean>> hostProbes = new ArrayList<>();
                for (Integer port : ports) {
                    hostProbes.add(executor.submit(() -> isOpen(host, port)));
                }
                probes.put(host, hostProbes);
            }
            for (Map.Entry<String, List<Future<Boolean>>> entry : probes.entrySet()) {
                List<Integer> matching = new ArrayList<>();
                for (int i = 0; i < ports.size(); i++) {
                    boolean open;
                    try {
                        open = entry.getValue().get(i).get();
                    }
                    catch (Exception e) {
                        open = false;
                    }
                    if (open == wantOpen) {
                        matching.add(ports.get(i));
                    }
                }
                if (!matching.isEmpty()) {
                    results.put(entry.getKey(), matching);
                    log.info("Agent discovery: host " + entry.getKey() + " has ports "
                        + matching + (wantOpen ? " open" : " closed"));
                }
            }
        }
        finally {
            executor.shutdownNow();
            try {
                executor.awaitTermination(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The hosts of the last scan with their ports in the wanted state, in scan order.
     */
    public Map<String, List<Integer>> getResults() {
        return Collections.unmodifiableMap(results);
    }

    private static boolean isOpen(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    static List<String> expandHosts(String... entries) {
        List<String> result = new ArrayList<>();
        if (entries == null) {
            return result;
        }
        for (String raw : entries) {
            String entry = raw == null ? "" : raw.trim();
            if (entry.isEmpty()) {
                continue;
            }
            Matcher range = IPV4_RANGE.matcher(entry);
            Matcher cidr = IPV4_CIDR.matcher(entry);
            if (range.matches()) {
                int from = octet(range.group(2));
                int to = octet(range.group(3));
                for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
                    add(result, range.group(1) + "." + i);
                }
            }
            else if (cidr.matches()) {
                long base = toLong(cidr.group(1));
                int prefix = Integer.parseInt(cidr.group(2));
                if (prefix > 32) {
                    throw new IllegalArgumentException("Invalid network: " + entry);
                }
                long size = 1L << (32 - prefix);
                long network = base & ~(size - 1) & 0xFFFFFFFFL;
                if (size > MAX_HOSTS) {
                    throw new IllegalArgumentException("Network too large to scan: " + entry);
                }
                for (long address = network; address < network + size; address++) {
                    add(result, toDotted(address));
                }
            }
            else {
                add(result, entry);
            }
        }
        return result;
    }

    private static void add(List<String> result, String host) {
        if (result.size() >= MAX_HOSTS) {
            throw new IllegalArgumentException("Too many hosts to scan; the limit is " + MAX_HOSTS);
        }
        result.add(host);
    }

    private static int octet(String value) {
        int result = Integer.parseInt(value);
        if (result > 255) {
            throw new IllegalArgumentException("Invalid address part: " + value);
        }
        return result;
    }

    private static long toLong(String dotted) {
        Matcher matcher = IPV4.matcher(dotted);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid address: " + dotted);
        }
        long result = 0;
        for (int i = 1; i <= 4; i++) {
            result = (result << 8) | octet(matcher.group(i));
        }
        return result;
    }

    private static String toDotted(long address) {
        return ((address >> 24) & 0xFF) + "." + ((address >> 16) & 0xFF) + "."
            + ((address >> 8) & 0xFF) + "." + (address & 0xFF);
    }
}
