/*
 * Stores version strings in the versions table keyed by an object name: "mall" for the whole mall
 * list and "mall_version_id_" followed by the id for a single mall. Writes encrypt both the key
 * and the value, and lookups encrypt the key and compare it for equality, so a key is found only
 * if its encryption gives the same output every time. Callers choose between insert and update:
 * update on a missing key changes nothing, and the table has no key constraint, so inserting twice
 * leaves duplicate rows.
 */
package com.velnolio.fastmall.database;

import android.database.sqlite.SQLiteStatement;

import com.velnolio.fastmall.utils.crypto.Crypto;

public class VersionPersistent {
    private static final String MALL_VERSION_IDENTIFIER_PREFIX = "mall_version_id_";
    private static final String MALL_VERSION_LIST_IDENTIFIER = "mall";

    public String getMallListVersion() throws Exception {
        return getInternalVersion(MALL_VERSION_LIST_IDENTIFIER);
    }

    /**
     * Example: idMall "12" looks up the key "mall_version_id_12".
     */
    public String getMallVersion(String idMall) throws Exception {
        return getInternalVersion(MALL_VERSION_IDENTIFIER_PREFIX.concat(idMall));
    }

    /**
     * Returns null when no row matches; otherwise the version text from the first row the query
     * returns, exactly as stored.
     */
    private String getInternalVersion(String object) throws Exception {
        Crypto crypto = Crypto.getInstance();

        String query = "SELECT version FROM versions WHERE object='" + crypto.encrypt(object) + "'";

        DatabaseManager db = DatabaseManager.getInstance(null);
        SmartCursor c = db.rawQuery(query);

        String response = null;
        if (c.moveToFirst())
            response = c.getString(0);
        c.close();

        return response;
    }

    public void insertMallListVersion(String version) throws Exception {
        insertInternalVersion(MALL_VERSION_LIST_IDENTIFIER, version);
    }

    public void updateMallListVersion(String version) throws Exception {
        updateInternalVersion(MALL_VERSION_LIST_IDENTIFIER, version);
    }

    public void insertMallVersion(String idMall, String version) throws Exception {
        insertInternalVersion(MALL_VERSION_IDENTIFIER_PREFIX.concat(idMall), version);
    }

    public void updateMallVersion(String idMall, String version) throws Exception {
        updateInternalVersion(MALL_VERSION_IDENTIFIER_PREFIX.concat(idMall), version);
    }

    private void insertInternalVersion(String object, String version) throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        Crypto crypto = Crypto.getInstance();

        SQLiteStatement statement = db.compileStatement("INSERT INTO versions (object,version) VALUES (?,?)");

        statement.bindString(1, crypto.encrypt(object));
        statement.bindString(2, crypto.encrypt(version));
        statement.executeInsert();

        statement.close();
    }

    /**
     * When no row has this key, zero rows change and no error is raised.
     */
    private void updateInternalVersion(String object, String version) throws Exception {
        DatabaseManager db = DatabaseManager.getInstance(null);
        Crypto crypto = Crypto.getInstance();

        SQLiteStatement statement = db.compileStatement("UPDATE versions SET version=? WHERE object = ?");

        statement.bindString(1, crypto.encrypt(version));
        statement.bindString(2, crypto.encrypt(object));
        statement.execute();

        statement.close();
    }

    /**
     * The int id is turned into its decimal string so the key matches the one insertMallVersion
     * and getMallVersion build from String.valueOf(id).
     */
    public void removeMallVersion(int idMall) throws Exception {
        String idVersion = MALL_VERSION_IDENTIFIER_PREFIX.concat(String.valueOf(idMall));

        DatabaseManager db = DatabaseManager.getInstance(null);
        Crypto crypto = Crypto.getInstance();

        SQLiteStatement statement = db.compileStatement("DELETE FROM versions WHERE object = ?");
        statement.bindString(1, crypto.encrypt(idVersion));
        statement.execute();
        statement.close();
    }
}
