package com.torrotix.ds.subsys.deploy.agent.discovery; // SKELETON
public class UDAgentDiscoveryScanner {  }
