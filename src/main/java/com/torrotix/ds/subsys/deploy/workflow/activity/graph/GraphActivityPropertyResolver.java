package com.torrotix.ds.subsys.deploy.workflow.activity.graph; // SKELETON
public interface GraphActivityPropertyResolver {  }
