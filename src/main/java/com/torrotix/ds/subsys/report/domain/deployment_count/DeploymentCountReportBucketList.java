/*
 * The time buckets (columns) of one row of a deployment aggregation report, in order. A deployment
 * is added to the bucket whose half-open range holds its time; a time outside every bucket is
 * ignored.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DeploymentCountReportBucketList {

    private final List<DeploymentCountReportBucket> buckets = new ArrayList<DeploymentCountReportBucket>();

    void addBucket(DeploymentCountReportBucket bucket) {
        buckets.add(bucket);
    }

    /**
     * Reverse the order of the buckets, so a list built newest first runs oldest first.
     */
    void reverseOrder() {
        Collections.reverse(buckets);
    }

    /**
     * Count one deployment of this duration in the bucket holding the time.
     *
     * @return whether a bucket holds the time
     */
    boolean addToBucket(Long time, long duration) {
        if (time != null) {
            for (DeploymentCountReportBucket bucket : buckets) {
                if (bucket.isInBucket(time)) {
                    bucket.addToBucket(time, duration);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The buckets in order; the list cannot be changed through this view.
     */
    List<DeploymentCountReportBucket> getBuckets() {
        return Collections.unmodifiableList(buckets);
    }

    /**
     * The bucket names in order, in a new list the caller may change.
     */
    List<String> getBucketNames() {
        List<String> result = new ArrayList<String>(buckets.size());
        for (DeploymentCountReportBucket bucket : buckets) {
            result.add(bucket.getName());
        }
        return result;
    }

    /**
     * The earliest start of any bucket, or Long.MAX_VALUE when there are none, so no time is
     * taken to be in range.
     */
    long getEarliestBucketStart() {
        long result = Long.MAX_VALUE;
        for (DeploymentCountReportBucket bucket : buckets) {
            result = Math.min(result, bucket.getStartInclusive());
        }
        return result;
    }
}
