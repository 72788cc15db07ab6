package com.torrotix.ds.subsys.report.domain.security_report.environment; // SKELETON
public class SecReportEnvironment {  }
