package com.torrotix.ds.subsys.calendar.event; // SKELETON
public class NotifierType {  }
