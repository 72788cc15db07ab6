package com.torrotix.ds.subsys.report.domain.security_report.resource; // SKELETON
public class SecReportResource {  }
