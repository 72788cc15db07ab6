package com.torrotix.ds.subsys.process.activity; // SKELETON
public class CopiedActivityFactory {  }
