/*
 * Exposes the pushstatus table through a single content URI, with PushDbHelper opened in onCreate.
 * Each operation first matches the URI to code 1, then delegates to SQLite and notifies observers
 * of that URI after a change. Unknown URIs make delete, insert and query throw
 * IllegalArgumentException, while update returns -1.
 */
package com.solnora.push.pushagent;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.sql.SQLException;

public class PushStatusProvider extends ContentProvider
{
  /**
   * Set in onCreate; every CRUD method depends on it.
   */
  private SQLiteOpenHelper dbHelper;
  private static final UriMatcher uriMatcher;

  static
  {
    // NO_MATCH is returned for the root and for any unknown path.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // Authority and path match PushUtils.PUSH_STATUS_URI; ids appended to the path are not
    // matched.
    uriMatcher.addURI("com.solnora.pushstatusprovider", "pushstatus", 1);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    int match = uriMatcher.match(uri);
    if (1 != match)
    {
      throw new IllegalArgumentException("Unkown URI " + uri);
    }

    int count = db.delete("pushstatus", selection, selectionArgs);
    // Observers are notified even when no row was deleted.
    getContext().getContentResolver().notifyChange(uri, null);

    return count;
  }

  @Override
  public String getType(Uri uri)
  {
    // No MIME type is reported for any URI.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)  {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    Uri refreshedUri = null;

    int match = uriMatcher.match(uri);
    if (1 != match)
    {
      throw new IllegalArgumentException("Unkown URI " + uri);
    }

    // "_id" as the null-column hack lets an empty ContentValues still insert a row.
    long rowId = db.insert("pushstatus", "_id", values);

    if (rowId > 0L) {
      refreshedUri = ContentUris.withAppendedId(PushUtils.PUSH_STATUS_URI, rowId);
      getContext().getContentResolver().notifyChange(uri, null);
    } else {
      try {
        SQLException exception = new SQLException("Failed to insert row into " + uri);
        throw exception;
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    return refreshedUri;
  }

  @Override
  public boolean onCreate()
  {
    Context context = getContext();
    dbHelper = new PushDbHelper(context);
    Log.i("PushStatusProvider", "onCreate");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    int match = uriMatcher.match(uri);
    if (1 != match)
    {
      throw new IllegalArgumentException("Unkown URI " + uri);
    }

    Cursor cursor = db.query("pushstatus", projection, selection, selectionArgs, null, null, sortOrder);
    // Lets cursors pick up the notifyChange calls made by insert, update and delete on the same
    // URI.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);

    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int count;
    int match = uriMatcher.match(uri);
    // A mismatched URI yields -1 instead of an exception, so writePushStatus callers see no
    // failure.
    if (1 != match) {
      count = -1;
    }
    else
    {
      count = db.update("pushstatus", values, selection, selectionArgs);
      getContext().getContentResolver().notifyChange(uri, null);
    }

    return count;
  }
}
