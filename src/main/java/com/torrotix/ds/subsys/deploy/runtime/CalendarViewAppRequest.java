package com.torrotix.ds.subsys.deploy.runtime; // SKELETON
public class CalendarViewAppRequest {  }
