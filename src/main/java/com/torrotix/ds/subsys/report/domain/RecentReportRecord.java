package com.torrotix.ds.subsys.report.domain; // SKELETON
public class RecentReportRecord {  }
