package com.torrotix.ds.subsys.deploy.agent.install; // SKELETON
public class SshAgentInstallPropertiesVCHelper {  }
