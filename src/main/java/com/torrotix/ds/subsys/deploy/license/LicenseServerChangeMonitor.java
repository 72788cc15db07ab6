/*
 * Polls once a minute on a daemon thread for a change in the configured license server URL or in
 * LicenseUtil's feature set, and asks the license policy to reconnect when one appears. start
 * launches the thread and records the starting feature set. expectChange lets a caller that has
 * already reconnected mark the next detected change as expected, so that change is absorbed
 * without a reconnect. Each poll runs inside its own forced transaction.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class LicenseServerChangeMonitor implements Runnable {
	private static final Logger log 
		= Logger.getLogger(LicenseServerChangeMonitor.class);
	private Thread thread = null;
	private String lastUrl = null;
	private Set<String> lastFeatureSet;
	/**
	 * Starts true, so the first poll, where a non-null URL differs from the initial null lastUrl,
	 * only records the URL and feature set.
	 */
	private AtomicBoolean expectChange = new AtomicBoolean(true);

	public synchronized void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.setDaemon(true);
			thread.setName("LicenseUrlChangeMonitorThread");
			thread.start();
			lastFeatureSet = LicenseServiceLookup.getLicenseUtil().getAllFeatures();
		}
		else {
			throw new IllegalStateException("Service already started.");
		}
	}

	public synchronized void stop() {
		if (thread == null) {
			throw new IllegalStateException("Service not started.");
		}
		thread.interrupt();
	}
	
	public void expectChange() {
		if (thread == null) {
			throw new IllegalStateException("Service not started.");
		}
		expectChange.set(true);
	}

	@Override
	public void run() {
		try {
			while (true) {
				try {
					// Any failure in a poll is logged and the loop goes on; only an interrupt,
					// which makes the sleep throw after stop, ends the thread.
					runSingle();
				}
				catch (Throwable t) {
					log.error(t.getMessage(), t);
				}
				finally {
					Thread.sleep(60000);
				}
			}
		}
		catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}
	
	void runSingle() {
		TxManager txman = UDTxManagerLookup.get();
		txman.forceBegin();
		try {
			String curSysUrl = SystemConfiguration.getInstance().getLicenseServerUrl();
			Set<String> currentFeatureSet = LicenseServiceLookup.getLicenseUtil().getAllFeatures();
			
			//Boolean to use if we need to reconnect to license server. Either the url changed or the license in question has changed.
			if (!curSysUrl.equals(lastUrl) || checkFeatureChanges(currentFeatureSet)) {
				// When the URL differs, the feature sets are not compared or logged. The flag is
				// cleared atomically, and a change seen while it was set is recorded but triggers
				// no reconnect.
				if (!expectChange.compareAndSet(true, false)) {
					// Unexpected change, reconnect
					log.info("Reconnecting to license server based on URL "
						+ "change or change in connection status");
					LicenseServiceLookup.getLicensePolicy().reconnect();
					// Commit happens only on the reconnect path; forceEnd below closes the
					// transaction in every case.
					txman.commit();
				}
				
				lastUrl = curSysUrl;
				lastFeatureSet = currentFeatureSet;
			}
		}
		finally {
			txman.forceEnd();
		}
	}
	
	
	private boolean checkFeatureChanges(Set<String> currentFeatureSet) {
		// Sets are compared by content. Example: last {a, b} and current {b, c} count as changed,
		// and debug logging shows "+c,-a".
		boolean featureSetChanged = !(currentFeatureSet.equals(lastFeatureSet));
				
		String debugMsg;
		if (featureSetChanged) {
			Set<String> added = new HashSet<String>(currentFeatureSet);
			added.removeAll(lastFeatureSet);
			
			Set<String> removed = new HashSet<String>(lastFeatureSet);
			removed.removeAll(currentFeatureSet);
			
			
			if (log.isDebugEnabled()) {
				debugMsg = "Change in feature set detected. Prompting reconnect to ensure agents are accurately licensed. " 
							+ Stream.concat(added.stream().map(s -> "+" + s),
                     							removed.stream().map(s -> "-" + s)).collect(Collectors.joining(","));
				log.debug(debugMsg);
			}
		} else {
			log.debug("Feature set identical to previous - No reconnect needed as there has been no change.");
		}
		
		return featureSetChanged;
	}
}
