package com.torrotix.ds.subsys.deploy.config.pipeline; // SKELETON
public class PipelineName {  }
