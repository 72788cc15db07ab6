package com.torrotix.ds.subsys.report.domain.deployment_count; // SKELETON
public class DeploymentCountReport {  }
