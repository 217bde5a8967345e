/*
 * Keeps a visit counter per mall in mall_visits and lists the visited malls, joined with malls,
 * most visits first.
 */
package com.velnolio.fastmall.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.velnolio.fastmall.models.Mall;
import com.velnolio.fastmall.utils.crypto.Crypto;

import java.util.ArrayList;

/**
 * Clase que gestiona el registro de visitas de usuario en una malla específica
 *
 */
public class MallVisitPersistent {
    /**
     * Only malls with a visit row whose id equals the mall's _id appear; with no matches the list
     * comes back empty.
     */
    public ArrayList<Mall> getMostVisitedMalls(){
        ArrayList<Mall> response = new ArrayList<Mall>();

        DatabaseManager db = DatabaseManager.getInstance();
        SmartCursor c = db.rawQuery("SELECT mv.id, m.name, m.address, m.hasMap FROM mall_visits mv, malls m WHERE mv.id = m._id ORDER BY mv.visits DESC");
        Mall m;
        if(c.moveToFirst()){
            do {
                m = new Mall();
                m.setId(c.getIntFromString(0));
                m.setName(c.getString(1));
                m.setAddress(c.getString(2));
                m.setHasMap(c.getIntFromString(3));
                response.add(m);
            } while(c.moveToNext());
        }
        c.close();

        return response;
    }

    /**
     * Increments the counter when a row for this mall exists, otherwise inserts one with visits =
     * 1; for example the first call stores 1 and the second makes it 2. The lookup, the update and
     * the insert all use the same encrypted id so they find the same row.
     */
    public boolean updateVisitOnMall(int mallID) throws Exception{
        DatabaseManager db = DatabaseManager.getInstance();
        SQLiteStatement statement;
        Crypto crypto = Crypto.getInstance();

        // The encrypted id is quoted straight into the SQL text rather than bound.
        Cursor c = db.rawQuery("SELECT id FROM mall_visits WHERE id = '" + crypto.encrypt(mallID) + "'");
        if(c.moveToFirst()){
            statement = db.compileStatement("UPDATE mall_visits SET visits=visits+1 WHERE id = ?");
            statement.bindString(1, crypto.encrypt(mallID));
            statement.execute();

            statement.close();
        } else {
            statement = db.compileStatement("INSERT INTO mall_visits (id,visits) VALUES(?,?)");
            statement.bindString(1, crypto.encrypt(mallID));
            statement.bindLong(2, 1);
            statement.executeInsert();

            statement.close();
        }
        c.close();

        return true;
    }
}
