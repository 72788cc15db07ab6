package com.torrotix.ds.subsys.notification.helpers; // SKELETON
public class ProcessRequestPropertyResolver {  }
