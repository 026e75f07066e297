package com.belmerix.onappdroid.models;

import java.io.Serializable;

/**
 * Wrapper for one IP address of a virtual machine; the payload sits under the "ip_address" key.
 */
public class OnAppVMIPAddresses implements Cacheable, Serializable {
    /**
     * Null when the element has no "ip_address" key; callers check before reading the address or
     * gateway.
     */
    private OnAppVMIPAddress ipAddress;

    public OnAppVMIPAddress getIpAddress() {
        return ipAddress;
    }

    public static class OnAppVMIPAddress implements Cacheable, Serializable {
        private String address;
        private String gateway;

        public String getAddress() {
            return address;
        }

        public String getGateway() {
            return gateway;
        }
    }
}
