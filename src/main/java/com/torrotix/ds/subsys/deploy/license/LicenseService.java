/*
 * Decides whether the server may run licensed work, from the license mode, the license server URL
 * and a 60-day evaluation window counted from the install date. isServerLicensed, isInEvalMode and
 * getEvalEndDate all read the shared SystemConfiguration singleton, and assertServerLicensed
 * combines them into one gate. Agent licensing and the start/stop hooks are left to
 * implementations.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A representation of a license-granting service. 
 * A licensing service should persist the agents on which it grants licenses,
 * so that the server knows which agents to un-license upon restarting.
 * 
 * Concrete licensing implementations should implement this interface with
 * their specific logic.
 * 
 * Each method takes an 'owner UUID' to track who is the owner of the licenses 
 * being claimed.
 */
public interface LicenseService {
    /**
     * Length of the evaluation window in days; getEvalEndDate converts it to milliseconds.
     */
    public static final int EVAL_PERIOD = 60;

    /**
     * Any mode other than UNLICENSED counts as licensed, including UNAVAILABLE.
     */
    public default boolean isServerLicensed() {
        return UCDServerLicenseMode.UNLICENSED != SystemConfiguration.getInstance().getLicenseMode();
    }

    public default boolean isServerURLSet() {
        return !StringUtil.isEmpty(SystemConfiguration.getInstance().getLicenseServerUrl());
    }

    /** Makes a set of the specified agents licensed.  Use this method
     * carefully; the client will be immediately able to use these
     * agents until they are unset. Only makes the "un-licensed" agents licensed.
     * 
     * @param ownerId
     * @param agents
     */
    public void assertAgentsLicensed(UUID ownerId, Agent... agents);
    
    /**
     * Evaluation applies only when no license server URL is configured and the current time is
     * before the end date; a null end date yields false.
     */
    public default boolean isInEvalMode() {
        boolean result = false;
        if (!isServerURLSet()) {
            Date evalEndDate = getEvalEndDate();
            if (evalEndDate != null) {
                result = new Date().before(evalEndDate);
            }
        }
        
        return result;
    }
    
    /**
     * Returns null when no install date is recorded or when it is not in the past, so isInEvalMode
     * then reports false.
     */
    public default Date getEvalEndDate() {
        Date result = null;
        Date installDate = SystemConfiguration.getInstance().getServerInstallDate();
        if (installDate != null && installDate.before(new Date())) {
            // 86,400 seconds times 1000 gives 86,400,000 ms, a long; 60 days is then 5,184,000,000
            // ms, which would overflow an int.
            long msPerDay = (long) (24 * 60 * 60) * 1000L;
            result = new Date(installDate.getTime() + EVAL_PERIOD * msPerDay);
        }
        
        return result;
    }

    /** Similar to the other method with the same name, but can accept a list of agents.
     * 
     * @param ownerId
     * @param agents
     * @param partial
     */
    public void assertAgentsLicensed(UUID ownerId, List<Agent> agents, boolean partial);
    
    /**
     * Passes if the server is licensed or still inside evaluation; otherwise it throws.
     */
    public default void assertServerLicensed() {
        if (!this.isServerLicensed() && !isInEvalMode()) {
            throw new TranslatableException("The server is currently not licensed.");
        }
    }
    
    /**
     * No-op by default; LicenseServiceProvider.start calls it before the utility and cleaner
     * start.
     */
    public default void start() {
        // nothing
    }

    public default void stop() {
        // nothing
    }
}
