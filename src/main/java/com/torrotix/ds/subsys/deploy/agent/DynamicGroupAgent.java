package com.torrotix.ds.subsys.deploy.agent; // SKELETON
public class DynamicGroupAgent {  }
