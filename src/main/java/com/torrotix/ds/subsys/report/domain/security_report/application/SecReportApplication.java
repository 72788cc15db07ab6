package com.torrotix.ds.subsys.report.domain.security_report.application; // SKELETON
public class SecReportApplication {  }
