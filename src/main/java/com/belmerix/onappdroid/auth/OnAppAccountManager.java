/*
 * Persists logins in a SQLite table and keeps an in-memory account list and an active account
 * behind one process-wide instance. The list loads lazily on the first getAccounts or
 * getSetActiveAccount call. addAccount and deleteAccount write to the table, then reload the whole
 * list from it. Passwords go through OnAppKeychain encrypt on write and decrypt on read. Once a
 * server list is present, labelAccounts attaches each account's server details and drops accounts
 * whose key matches no server.
 */
package com.belmerix.onappdroid.auth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belmerix.onappdroid.models.OnAppServers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class OnAppAccountManager extends SQLiteOpenHelper{

    private static final String ACCOUNTS_DB_FILENAME = "accounts.db";
    /**
     * Raising this triggers onUpgrade for older files. Only the step from 1 to 2, which adds the
     * server key column, is handled.
     */
    private static final int ACCOUNTS_DB_VERSION = 2;

    private static final String TABLE = "accounts";

    private static final String FIELD_ACCID = "account_id";
    private static final String FIELD_USERNAME = "username";
    /**
     * The auth_token column stores the encrypted password, not a token.
     */
    private static final String FIELD_PASSWORD = "auth_token";
    private static final String FIELD_PROTOCOL = "protocol";
    private static final String FIELD_SERVER = "server_address";
    private static final String FIELD_SERVKEY = "server_key";

    private static OnAppAccountManager singleton;

    private final Context context;

    private OnAppServers servers;

    /**
     * Null means the list has not been loaded from the table yet. getAccounts and
     * getSetActiveAccount test for null to load lazily.
     */
    private List<OnAppAccount> accounts = null;
    private OnAppAccount activeAccount = null;

    private OnAppAccountManager(Context context) {
        // Uses the application context so the long-lived singleton does not keep an activity
        // alive.
        super(context.getApplicationContext(), ACCOUNTS_DB_FILENAME, null, ACCOUNTS_DB_VERSION);
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first callers share one instance. Later calls ignore the context
     * they pass.
     */
    public static synchronized OnAppAccountManager getInstance(Context context) {
        if (singleton == null) {
            singleton = new OnAppAccountManager(context.getApplicationContext());
        }
        return singleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // server_key is the only nullable column, so rows may exist without a key.
        String queryString = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT,%s TEXT NOT NULL,%s TEXT NOT NULL,%s TEXT NOT NULL,%s TEXT NOT NULL,%s TEXT)", TABLE, FIELD_ACCID, FIELD_SERVER, FIELD_PROTOCOL, FIELD_USERNAME, FIELD_PASSWORD, FIELD_SERVKEY);
        db.execSQL(queryString);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact 1-to-2 upgrade path is handled. Any other pair of versions leaves the
        // schema unchanged.
        if(oldVersion == 1 && newVersion == 2){
            String queryString = String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE, FIELD_SERVKEY);
            db.execSQL(queryString);
        }
    }

    public OnAppServers getServers() {
        return servers;
    }

    public void setServers(OnAppServers servers) {
        this.servers = servers;
        // If the accounts are not loaded yet, labelling waits until initializeAccounts runs with
        // servers set.
        if (servers != null && accounts != null) {
            labelAccounts();
        }
    }

    private synchronized void initializeAccounts() {
        SQLiteDatabase db = getReadableDatabase();
        reloadAccounts(db);
        if (servers != null) {
            labelAccounts();
        }
        db.close();
    }

    public synchronized List<OnAppAccount> getAccounts() {
        if (accounts == null) {
            initializeAccounts();
        }
        // Returns a copy so callers cannot change the cached list. The account objects inside it
        // are still shared.
        return new ArrayList<OnAppAccount>(accounts);
    }

    /**
     * Needs both servers and accounts to be non-null. For example, with servers keyed A and B and
     * accounts keyed A and C, only the A account survives. If two servers share a key, the later
     * one in the list wins.
     */
    private void labelAccounts() {
        Map<String, OnAppServers.OnAppServer> keys = new HashMap<String, OnAppServers.OnAppServer>();
        for (OnAppServers.OnAppServer server : servers.getServers()) {
            keys.put(server.getKey(), server);
        }
        ArrayList<OnAppAccount> newAccounts = new ArrayList<OnAppAccount>();
        for (OnAppAccount account : accounts) {
            if (keys.get(account.getServerKey()) != null) {
                account.setServerDetails(keys.get(account.getServerKey()));
                newAccounts.add(account);
            }
        }
        accounts = newAccounts;
    }

    public synchronized OnAppAccount getActiveAccount() {
        return activeAccount;
    }

    /**
     * Returns any already active account without checking accountID. Only when none is active does
     * it load accounts and select by ID, which leaves the result null if no ID matches.
     */
    public synchronized OnAppAccount getSetActiveAccount(int accountID) {
        if (activeAccount != null) {
            return activeAccount;
        }
        if (accounts == null) {
            initializeAccounts();
        }
        setActiveAccountID(accountID);
        return activeAccount;
    }

    public synchronized void setActiveAccount(OnAppAccount account) {
        this.activeAccount = account;
    }

    public synchronized void addAccount(OnAppAccount account) {
        SQLiteDatabase db = getWritableDatabase();
        long rowID;
        ContentValues row = new ContentValues();
        row.put(FIELD_SERVER, account.getServerAddress());
        row.put(FIELD_PROTOCOL, account.getProtocol());
        row.put(FIELD_USERNAME, account.getUsername());
        row.put(FIELD_PASSWORD, OnAppKeychain.encrypt(account.getPassword(), context));
        row.put(FIELD_SERVKEY, account.getServerKey());
        // Matches on server address and username, ignoring case, against the in-memory list. If
        // that list was never loaded, nothing matches and a new row is inserted.
        OnAppAccount existing = accountExists(account.getServerAddress(), account.getUsername());
        if (existing != null) {
            db.update(TABLE, row, FIELD_ACCID + "=?", new String[]{ String.format("%d", existing.getAccountID()) });
            rowID = existing.getAccountID();
        } else {
            rowID = db.insert(TABLE, null, row);
        }
        // Reloading rebuilds the list from raw rows, so server details and the key filtering done
        // by labelAccounts are absent until setServers runs again.
        reloadAccounts(db);
        // insert returns -1 on failure. setActiveAccountID ignores that value because it is
        // negative.
        setActiveAccountID((int) rowID);
        db.close();
    }

    private synchronized OnAppAccount accountExists(String serverAddress, String username) {
        if (accounts != null) {
            for (OnAppAccount account : accounts) {
                if (account.getServerAddress().equalsIgnoreCase(serverAddress)
                        && account.getUsername().equalsIgnoreCase(username)) {
                    return account;
                }
            }
        }
        return null;
    }

    private synchronized void reloadAccounts(SQLiteDatabase db) {
        String[] fields = { FIELD_ACCID, FIELD_SERVER, FIELD_PROTOCOL, FIELD_USERNAME, FIELD_PASSWORD, FIELD_SERVKEY };
        Cursor cursor = db.query(TABLE, fields, null, null, null, null, null, null);
        accounts = new LinkedList<OnAppAccount>();
        while (cursor.moveToNext()) {
            int accountID = cursor.getInt(0);
            String serverAddress = cursor.getString(1);
            String protocol = cursor.getString(2);
            String username = cursor.getString(3);
            String password = cursor.getString(4);
            String servKey = cursor.getString(5);
            // Decrypts each stored password here, so accounts held in memory carry the plain
            // value.
            OnAppAccount account = new OnAppAccount(accountID, serverAddress, protocol, username, OnAppKeychain.decrypt(password, context), servKey);
            accounts.add(account);
        }
        cursor.close();
    }

    public synchronized void setActiveAccountID(int accountID) {
        if (accountID < 0) {
            return;
        }
        // Requires accounts to be loaded. If no ID matches, the active account is left as it was.
        for (OnAppAccount account : accounts) {
            if (account.getAccountID() == accountID) {
                setActiveAccount(account);
                break;
            }
        }
    }

    public synchronized void clearActiveAccount() {
        setActiveAccount(null);
    }

    public synchronized void deleteAccount(OnAppAccount account) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE, FIELD_ACCID + "=?", new String[]{ String.format("%d", account.getAccountID()) });
        reloadAccounts(db);
        db.close();
        // Clears the active account after every deletion, even when a different account was
        // deleted.
        setActiveAccount(null);
    }

}
