package com.torrotix.ds.subsys.deploy.agent.install; // SKELETON
public interface AgentInstallProperties {  }
