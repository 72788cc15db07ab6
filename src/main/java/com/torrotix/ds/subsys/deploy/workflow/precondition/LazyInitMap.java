package com.torrotix.ds.subsys.deploy.workflow.precondition; // SKELETON
public class LazyInitMap<K, V> {  }
