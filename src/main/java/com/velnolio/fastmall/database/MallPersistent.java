/*
 * Reads and writes the malls table and the floors, points and point links that belong to a mall,
 * all through the shared DatabaseManager database. Text fields go through Crypto.encrypt before
 * they are stored, while reads return the stored text through SmartCursor. None of these methods
 * starts a transaction: MainActivity wraps deleteMalls and insertMall in its own transaction, and
 * the other write methods depend on their caller for atomicity. removeMall deletes dependent rows
 * before their parents (point links, points, floor image files, floors, visits, then the mall's
 * version row).
 */
package com.velnolio.fastmall.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.velnolio.fastmall.models.Floor;
import com.velnolio.fastmall.models.Mall;
import com.velnolio.fastmall.models.Point;
import com.velnolio.fastmall.models.PointByPoint;
import com.velnolio.fastmall.utils.Paths;
import com.velnolio.fastmall.utils.crypto.Crypto;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class MallPersistent {
    /**
     * Lists every mall, with no name filter.
     */
    public void getMallList(ArrayList<Mall> mallList)throws Exception {
        getMallList(mallList, null);
    }

    /**
     * With a condition, the bound pattern "%" + condition + "%" matches names containing it; it is
     * compared with the name column as stored, which insertMall fills with encrypted text.
     */
    public void getMallList(ArrayList<Mall> mallList, String condition) throws Exception {
        String query = "SELECT _id,name,address,zip,lat,lng,hasMap FROM malls ";
        String[] selectionArgs = null;
        if (condition != null) {
            query += " WHERE name like ? ";
            selectionArgs = new String[]{"%" + condition + "%"};
        }

        DatabaseManager db = DatabaseManager.getInstance();
        // Rows are appended to the caller's list, which is not cleared; an empty table leaves it
        // unchanged.
        SmartCursor c = new SmartCursor(db.getDatabase().rawQuery(query, selectionArgs));
        if (c.moveToFirst()) {
            do {
                Mall mall = new Mall();
                // The INTEGER columns are read as text and parsed; description and hour are not
                // loaded here.
                mall.setId(c.getIntFromString(0));
                mall.setName(c.getString(1));
                mall.setAddress(c.getString(2));
                mall.setZip(c.getString(3));
                mall.setLat(c.getString(4));
                mall.setLng(c.getString(5));
                mall.setHasMap(c.getIntFromString(6));

                mallList.add(mall);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Removes everything tied to one mall except its row in malls. Returns true whenever it
     * finishes, and any database error propagates as an exception.
     */
    public boolean removeMall(int mallID) throws Exception {
        SQLiteStatement statement;
        int floorID;
        String query;

        DatabaseManager db = DatabaseManager.getInstance();

        // 1.- Obtener todos los pisos asociados al mall dando el id
        query = "SELECT id,map FROM floors WHERE mall_id = " + mallID;
        SmartCursor c = db.rawQuery(query);

        if (c.moveToFirst()) {
            // 2.- Por cada piso obtener todos los puntos relacionados al anterior obtenido
            do {
                floorID = c.getInt(0);
                query = "SELECT point_id FROM points WHERE floor_id = " + floorID;
                SmartCursor points = db.rawQuery(query);

                if (points.moveToFirst()) {
                    // 3.- Eliminar todos los puntos relacionados al mall
                    do {
                        int pointId = points.getInt(0);
                        // Deletes every link where this point is at either end; the statement is
                        // compiled and closed once per point.
                        query = "DELETE FROM point_x_point WHERE pa_id = ? OR pb_id = ? ";
                        statement = db.compileStatement(query);
                        // bindDouble is used for integer ids; SQLite's INTEGER affinity stores
                        // whole-number reals as integers, so 5 binds as 5.0 and matches 5.
                        statement.bindDouble(1, pointId);
                        statement.bindDouble(2, pointId);
                        statement.execute();
                        statement.close();
                    }
                    while (points.moveToNext());
                }
                points.close();

                // 4.- Eliminar todo punto que posea como referencia al piso
                query = "DELETE FROM points WHERE floor_id = ?";
                statement = db.compileStatement(query);
                statement.bindDouble(1, floorID);
                statement.execute();
                statement.close();

                // 5.- Eliminar la imagen asociada al floor
                String path = Paths.LOCAL_FILES_DIRECTORY + Paths.LOCAL_FLOOR_IMAGES_DIRECTORY + c.getString(1);
                File map = new File(path);
                map.delete();
            } while (c.moveToNext());
        }
        c.close();

        // 6.- Eliminar los pisos del mall
        query = "DELETE FROM floors WHERE mall_id = ?";
        statement = db.compileStatement(query);
        statement.bindDouble(1, mallID);
        statement.execute();
        statement.close();

        // 7.- Eliminar visitas de usuario al mall
        query = "DELETE FROM mall_visits WHERE id = ?";
        statement = db.compileStatement(query);
        statement.bindDouble(1, mallID);
        statement.execute();

        statement.close();

        // Actualizamos la version removiendo ya que la misma ya no se necesita
        VersionPersistent versionPersistent = new VersionPersistent();
        versionPersistent.removeMallVersion(mallID);
        return true;
    }

    /**
     * Elimina todos los malls e inserta los de la lista dada
     * @param malls
     * @throws Exception
     */
    public void updateMallList(ArrayList<Mall> malls) throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        deleteMalls(db.getDatabase());
        for (Mall mall : malls)
            insertMall(mall, db.getDatabase());
    }

    /**
     * The id and hasMap are stored as plain numbers, the other fields as encrypted text.
     * Exceptions propagate, so callers inside a transaction can abandon it.
     */
    public boolean insertMall(Mall mall, SQLiteDatabase database) throws Exception {
        // _id is the primary key, so inserting an id that is already present makes executeInsert
        // throw.
        Crypto crypto = Crypto.getInstance();

        SQLiteStatement statement = database.compileStatement("INSERT INTO malls (_id,name,address,zip,lat,lng,hasMap) VALUES(?,?,?,?,?,?,?);");

        statement.bindDouble(1, mall.getId());
        statement.bindString(2, crypto.encrypt(mall.getName()));
        statement.bindString(3, crypto.encrypt(mall.getAddress()));
        statement.bindString(4, crypto.encrypt(mall.getZip()));
        statement.bindString(5, crypto.encrypt(mall.getLat()));
        statement.bindString(6, crypto.encrypt(mall.getLng()));
        statement.bindDouble(7, mall.getHasMap());

        statement.executeInsert();
        statement.close();
        return true;
    }

    /**
     * Empties only the malls table; floors, points, links and visits are left untouched.
     */
    public boolean deleteMalls(SQLiteDatabase database) {
        SQLiteStatement statement = database.compileStatement("DELETE FROM malls;");
        statement.execute();
        statement.close();
        return true;
    }

	 /**
	  * Rewrites one mall in this order: update its row, delete its floors, delete points of the
	  * floors listed in the given mall, insert point links, then insert floors with their points.
	  * Returns false when an exception stops the remaining writes; it is printed, and earlier
	  * writes stay in place, so callers inside a transaction abandon it.
	  */
	 public boolean updateRecursiveMall(Mall mall) {
        Crypto crypto = Crypto.getInstance();
        DatabaseManager db = DatabaseManager.getInstance();
        SQLiteStatement statement;

        try {
            // Run through executeInsert with its return value ignored; an _id with no row updates
            // nothing and raises no error.
            statement = db.compileStatement("UPDATE malls SET name=?,description=?,address=?,zip=?,hour=?,lat=?,lng=? WHERE _id=?;");

            statement.bindString(1, crypto.encrypt(mall.getName()));
            statement.bindString(2, crypto.encrypt(mall.getDescription()));
            statement.bindString(3, crypto.encrypt(mall.getAddress()));
            statement.bindString(4, crypto.encrypt(mall.getZip()));
            statement.bindString(5, crypto.encrypt(mall.getHour()));
            statement.bindString(6, crypto.encrypt(mall.getLat()));
            statement.bindString(7, crypto.encrypt(mall.getLng()));
            statement.bindDouble(8, mall.getId());
            statement.executeInsert();

            statement.close();

            // Eliminamos todos los asociados a la tabla floor con este mall_id
            statement = db.compileStatement("DELETE FROM floors WHERE mall_id = ?");
            statement.bindDouble(1, mall.getId());
            statement.execute();
            statement.close();

            // Eliminamos todos los puntos de los pisos de este mall
            Iterator<Floor> ite = mall.getFloors().iterator();
            while (ite.hasNext()) {
                String query = "DELETE FROM points WHERE floor_id = " + ite.next().getId();
                statement = db.compileStatement(query);
                statement.execute();
                statement.close();
            }

            int i, j;

            // Links are appended as given; this method deletes no point_x_point rows first.
            if (mall.getPointsByPoints().size() > 0) {
                statement = db.compileStatement("INSERT INTO point_x_point (pa_id, pb_id, type,mall_id) VALUES(?,?,?,?)");

                PointByPoint pbp;
                for (i = 0; i < mall.getPointsByPoints().size(); i++) {
                    pbp = mall.getPointsByPoints().get(i);
                    // The same compiled statement is reused for each row, so bindings are cleared
                    // before the next row is bound.
                    statement.clearBindings();
                    statement.bindDouble(1, pbp.getPointA());
                    statement.bindDouble(2, pbp.getPointB());
                    statement.bindDouble(3, pbp.getType());
                    statement.bindDouble(4, pbp.getMallId());
                    statement.execute();
                }
                statement.close();
            }

            statement = db.compileStatement("INSERT INTO floors (id, level, map, mall_id) VALUES(?,?,?,?)");
            for (i = 0; i < mall.getFloors().size(); i++) {
                Floor fl = mall.getFloors().get(i);
                statement.clearBindings();
                statement.bindDouble(1, fl.getId());
                statement.bindDouble(2, fl.getLevel());
                statement.bindString(3, crypto.encrypt(fl.getMap()));
                // mall_id comes from the mall, not the floor object, so every inserted floor
                // belongs to this mall.
                statement.bindDouble(4, mall.getId());
                statement.execute();

                if (fl.getPoints() != null) {
                    Point p;
                    // Compiled once per floor and closed after that floor's points; _id is left
                    // out so SQLite assigns it, and floor_id comes from the enclosing floor.
                    SQLiteStatement st = db.compileStatement("INSERT INTO points (coord_x,coord_y,floor_id,lat,lng,point_id,point_name,point_type,store_description,store_id,store_logo,store_name,store_phone) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    for (j = 0; j < fl.getPoints().size(); j++) {
                        p = fl.getPoints().get(j);
                        st.clearBindings();
                        st.bindDouble(1, p.getCoordX());
                        st.bindDouble(2, p.getCoordY());
                        st.bindDouble(3, fl.getId());
                        st.bindString(4, crypto.encrypt(p.getLatitude()));
                        st.bindString(5, crypto.encrypt(p.getLongitude()));
                        st.bindDouble(6, p.getPointId());
                        st.bindString(7, crypto.encrypt(p.getPointName()));
                        st.bindDouble(8, p.getPointType());
                        st.bindString(9, crypto.encrypt(p.getStoreDescription()));
                        st.bindDouble(10, p.getStoreId());
                        st.bindString(11, crypto.encrypt(p.getStoreLogo()));
                        st.bindString(12, crypto.encrypt(p.getStoreName()));
                        st.bindString(13, crypto.encrypt(p.getStorePhone()));
                        st.execute();
                    }
                    st.close();
                }
            }
            statement.close();
        } catch (Exception ex) {
            // The exception is only printed; rows written before it stay unless the caller rolls
            // back.
            ex.printStackTrace();
            return false;
        }
        return true;
    }
}
