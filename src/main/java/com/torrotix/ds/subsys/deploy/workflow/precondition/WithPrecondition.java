package com.torrotix.ds.subsys.deploy.workflow.precondition; // SKELETON
public interface WithPrecondition {  }
