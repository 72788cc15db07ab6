/*
 * Chooses the artifacts of an artifact set by path; a null Filter means every artifact.
 */
package com.ibm.uclab.csrepl.codestation;

import com.torrotix.codestation2.common.aggregate.PathFilter;

@FunctionalInterface
public interface Filter extends PathFilter {
}
