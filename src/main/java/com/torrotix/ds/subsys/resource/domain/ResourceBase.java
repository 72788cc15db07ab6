package com.torrotix.ds.subsys.resource.domain; // SKELETON
public interface ResourceBase<T> {  }
