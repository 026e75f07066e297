package com.belmerix.onappdroid.models;

import java.io.Serializable;

/**
 * Answer of the console request; the session sits under the "remote_access_session" key.
 */
public class OnAppVMConsole implements Cacheable, Serializable {
    private OnAppVMRemoteSession remoteAccessSession;

    public OnAppVMRemoteSession getRemoteAccessSession() {
        return remoteAccessSession;
    }

    /**
     * A remote access session. The port comes from the server; the console screen fills in the
     * address and password itself.
     */
    public static class OnAppVMRemoteSession implements Cacheable, Serializable {
        /**
         * 0 when the answer has no "port" key.
         */
        private int port;
        private String address;
        private String password;

        public int getPort() {
            return port;
        }

        public String getAddress() {
            return address;
        }

        /**
         * Setters, unlike the port: the console screen writes these into the parsed session
         * itself.
         */
        public void setAddress(String address) {
            this.address = address;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
