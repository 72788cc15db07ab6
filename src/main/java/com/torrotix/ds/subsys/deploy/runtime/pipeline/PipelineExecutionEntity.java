package com.torrotix.ds.subsys.deploy.runtime.pipeline; // SKELETON
public class PipelineExecutionEntity { public enum Status { X } public enum Outcome { X } }
