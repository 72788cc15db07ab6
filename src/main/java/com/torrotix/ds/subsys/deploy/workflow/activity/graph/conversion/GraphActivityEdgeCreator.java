package com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion; // SKELETON
public class GraphActivityEdgeCreator {  }
