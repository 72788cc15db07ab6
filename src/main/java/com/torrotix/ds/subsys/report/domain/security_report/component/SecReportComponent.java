package com.torrotix.ds.subsys.report.domain.security_report.component; // SKELETON
public class SecReportComponent {  }
