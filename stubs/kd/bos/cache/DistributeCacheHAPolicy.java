/*
 * Stand-in for the cluster cache's high-availability policy; the in-process cache has none.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
