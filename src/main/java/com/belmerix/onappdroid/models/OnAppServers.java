package com.belmerix.onappdroid.models;

import java.io.Serializable;
import java.util.List;

/**
 * The clouds the app can sign in to, read from the list shipped with the app under the "servers"
 * key.
 */
public class OnAppServers implements Cacheable, Serializable {
    /**
     * MainActivity.loadServers rejects a null or empty list, so a list it returns holds at least
     * one server.
     */
    private List<OnAppServer> servers;

    public List<OnAppServer> getServers() {
        return servers;
    }

    /**
     * One cloud: a stable key stored with each account, a display name, the "host:port" address
     * and whether it is reached over HTTPS.
     */
    public static class OnAppServer implements Cacheable, Serializable {
        private String key;
        private String name;
        /**
         * Host and port only; the scheme follows from https.
         */
        private String url;
        /**
         * False when the entry has no "https" key.
         */
        private boolean https;

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public boolean isHttps() {
            return https;
        }

        /**
         * The login spinner's adapter shows each server through toString, so this is the name.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
