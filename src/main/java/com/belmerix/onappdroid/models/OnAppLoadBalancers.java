package com.belmerix.onappdroid.models;

import java.io.Serializable;

/**
 * Wrapper for one element of the load balancer list; the payload sits under the
 * "load_balancing_cluster" key.
 */
public class OnAppLoadBalancers implements Cacheable, Serializable {
    /**
     * Null when the element has no "load_balancing_cluster" key.
     */
    private OnAppLoadBalancer loadBalancingCluster;

    public OnAppLoadBalancer getLoadBalancingCluster() {
        return loadBalancingCluster;
    }

    /**
     * A load balancing cluster. Its balancer, under "load_balancer", has the same shape as a
     * virtual machine and carries the identifier, power state and IP addresses.
     */
    public static class OnAppLoadBalancer implements Cacheable, Serializable {
        private String name;
        private String clusterType;
        /**
         * Null when the cluster has no balancer, so callers check it before reading the
         * identifier, power state or addresses.
         */
        private OnAppVirtualMachines.OnAppVirtualMachine loadBalancer;

        public String getName() {
            return name;
        }

        public String getClusterType() {
            return clusterType;
        }

        public OnAppVirtualMachines.OnAppVirtualMachine getLoadBalancer() {
            return loadBalancer;
        }
    }
}
