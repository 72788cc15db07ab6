package com.torrotix.ds.subsys.report.domain; // SKELETON
public interface Report {  }
