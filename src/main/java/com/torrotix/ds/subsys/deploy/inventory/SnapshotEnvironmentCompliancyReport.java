package com.torrotix.ds.subsys.deploy.inventory; // SKELETON
public class SnapshotEnvironmentCompliancyReport {  }
