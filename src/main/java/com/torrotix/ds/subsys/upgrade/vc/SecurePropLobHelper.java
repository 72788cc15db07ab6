package com.torrotix.ds.subsys.upgrade.vc; // SKELETON
public class SecurePropLobHelper {  }
