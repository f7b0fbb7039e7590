/*
 * Creates pushservice.db at version 1 with a pushstatus name/value table, seeded with one row at
 * _id 0 named push_status with value '0', which update-based writers rely on. An upgrade drops the
 * table and rebuilds it, discarding stored values.
 */
package com.solnora.push.pushagent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class PushDbHelper extends SQLiteOpenHelper
{
  public PushDbHelper(Context context)
  {
    super(context, "pushservice.db", null, 1);
  }

  @Override
  public final void onCreate(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE IF NOT EXISTS pushstatus (_id INTEGER PRIMARY KEY,name TEXT,value TEXT);");

    db.execSQL("INSERT INTO pushstatus (_id,name,value) VALUES(0, 'push_status','0');");
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS pushstatus");
    onCreate(db);
  }
}
