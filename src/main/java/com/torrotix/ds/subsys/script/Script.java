package com.torrotix.ds.subsys.script; // SKELETON
public interface Script {  }
