package com.torrotix.ds.subsys.deploy.runtime; // SKELETON
public class CalendarViewCompRequest {  }
