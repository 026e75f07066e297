/*
 * Holds one stored login: its table row ID, server address, protocol, username, password and
 * server key, plus server details attached later by the account manager. The manager builds these
 * objects with the password already decrypted, so the password field holds the plain value in
 * memory. All fields can be changed through plain setters.
 */
package com.belmerix.onappdroid.auth;

import com.belmerix.onappdroid.models.Cacheable;
import com.belmerix.onappdroid.models.OnAppServers;

import java.io.Serializable;

public class OnAppAccount implements Cacheable, Serializable {

    private String mServerAddress;
    /**
     * Matched against the server list's keys. Accounts whose key has no matching server are
     * dropped from the manager's list.
     */
    private String mServerKey;
    private String mProtocol;
    /**
     * Row ID from the accounts table's autoincrement key. The manager selects the active account
     * by this value.
     */
    private int accountID;
    private String mUsername;
    private String mPassword;
    /**
     * The constructor does not set this, so it stays null until the manager's labelAccounts finds
     * a server with the same key.
     */
    private OnAppServers.OnAppServer mServerDetails;

    public OnAppAccount(int accountID, String serverAddress, String protocol, String username, String password, String servKey) {
        this.accountID = accountID;
        this.mServerAddress = serverAddress;
        this.mProtocol = protocol;
        this.mUsername = username;
        this.mPassword = password;
        this.mServerKey = servKey;
    }

    public int getAccountID() {
        return accountID;
    }

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    public String getServerAddress() {
        return mServerAddress;
    }

    public void setServerAddress(String mServerAddress) {
        this.mServerAddress = mServerAddress;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public void setProtocol(String mProtocol) {
        this.mProtocol = mProtocol;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public String getServerKey() {
        return mServerKey;
    }

    public void setServerKey(String mServerKey) {
        this.mServerKey = mServerKey;
    }

    public OnAppServers.OnAppServer getServerDetails() {
        return mServerDetails;
    }

    public void setServerDetails(OnAppServers.OnAppServer mServerDetails) {
        this.mServerDetails = mServerDetails;
    }
}
