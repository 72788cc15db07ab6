package com.torrotix.ds.subsys.deploy.workflow.trace; // SKELETON
public class FilteredFailureAnalysis {  }
