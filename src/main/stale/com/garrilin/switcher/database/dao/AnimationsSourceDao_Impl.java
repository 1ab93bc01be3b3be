/*
 * Reads and writes AnimationSource rows in the AnimationSource table through a RoomDatabase,
 * implementing the AnimationsSourceDao contract. Writes (insert, update, delete) each go through
 * one of three statement adapters built once in the constructor, and each write runs inside its
 * own transaction on the shared database. Reads (getAll, getByUid) acquire a pooled query, run it,
 * map every column of each row back into an AnimationSource, and always close the cursor and
 * release the query afterwards. The column list and the 1-based bind positions must match across
 * the INSERT, the UPDATE and the cursor mapping, so a change to one column must be made in all of
 * them.
 */
package com.garrilin.switcher.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.garrilin.switcher.model.source.AnimationSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AnimationsSourceDao_Impl implements AnimationsSourceDao {
   /**
    * The database every adapter and query in this class runs against; all four public operations
    * share it.
    */
   private final RoomDatabase __db;
   /**
    * Builds and binds the INSERT OR REPLACE statement used by insert; created once per DAO
    * instance.
    */
   private final EntityInsertionAdapter<AnimationSource> __insertionAdapterOfAnimationSource;
   /**
    * Binds only the uid, so a delete matches rows by uid alone, whatever the other fields of the
    * passed object hold.
    */
   private final EntityDeletionOrUpdateAdapter<AnimationSource> __deletionAdapterOfAnimationSource;
   /**
    * Rewrites every column of the row whose uid matches the object's uid.
    */
   private final EntityDeletionOrUpdateAdapter<AnimationSource> __updateAdapterOfAnimationSource;

   public AnimationsSourceDao_Impl(RoomDatabase __db) {
      this.__db = __db;
      this.__insertionAdapterOfAnimationSource = new EntityInsertionAdapter<AnimationSource>(__db) {
         public String createQuery() {
            // Eighteen columns and eighteen placeholders; OR REPLACE means a row whose key clashes
            // with an existing one replaces it instead of failing.
            return "INSERT OR REPLACE INTO `AnimationSource` (`uid`,`width`,`height`,`x`,`y`,`lastFrame`,`filePath`,`filePathOpposite`,`animationDuration`,`type`,`backgroundSourceId`,`overlay`,`userUpload`,`showOnDashboard`,`id`,`fullscreen`,`order`,`createdTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         // Bind positions are 1-based and follow the column order of the INSERT text exactly, e.g.
         // width is position 2 and createdTimestamp is 18.
         public void bind(SupportSQLiteStatement stmt, AnimationSource value) {
            // Nullable boxed fields bind SQL NULL rather than being unboxed, which would throw a
            // NullPointerException; for example a source with uid null and width 1080 binds NULL
            // at 1 and 1080 at 2.
            if (value.getUid() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindLong(1, value.getUid());
            }

            if (value.getWidth() == null) {
               stmt.bindNull(2);
            } else {
               // The Integer is unboxed and widened to long because SQLite statements take whole
               // numbers only as long.
               stmt.bindLong(2, (long)value.getWidth());
            }

            if (value.getHeight() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindLong(3, (long)value.getHeight());
            }

            if (value.getX() == null) {
               stmt.bindNull(4);
            } else {
               stmt.bindLong(4, (long)value.getX());
            }

            if (value.getY() == null) {
               stmt.bindNull(5);
            } else {
               stmt.bindLong(5, (long)value.getY());
            }

            if (value.getLastFrame() == null) {
               stmt.bindNull(6);
            } else {
               stmt.bindString(6, value.getLastFrame());
            }

            if (value.getFilePath() == null) {
               stmt.bindNull(7);
            } else {
               stmt.bindString(7, value.getFilePath());
            }

            if (value.getFilePathOpposite() == null) {
               stmt.bindNull(8);
            } else {
               stmt.bindString(8, value.getFilePathOpposite());
            }

            if (value.getAnimationDuration() == null) {
               stmt.bindNull(9);
            } else {
               stmt.bindLong(9, (long)value.getAnimationDuration());
            }

            if (value.getType() == null) {
               stmt.bindNull(10);
            } else {
               stmt.bindString(10, value.getType());
            }

            if (value.getBackgroundSourceId() == null) {
               stmt.bindNull(11);
            } else {
               stmt.bindLong(11, value.getBackgroundSourceId());
            }

            // Booleans are stored as 0 or 1, so overlay true binds 1 at position 12; reads turn
            // any nonzero value back into true.
            stmt.bindLong(12, (long)(value.getOverlay() ? 1 : 0));
            stmt.bindLong(13, (long)(value.getUserUpload() ? 1 : 0));
            stmt.bindLong(14, (long)(value.getShowOnDashboard() ? 1 : 0));
            if (value.getId() == null) {
               stmt.bindNull(15);
            } else {
               stmt.bindString(15, value.getId());
            }

            stmt.bindLong(16, (long)(value.getFullscreen() ? 1 : 0));
            if (value.getOrder() == null) {
               stmt.bindNull(17);
            } else {
               stmt.bindLong(17, (long)value.getOrder());
            }

            // Bound without a null check because the getter's value goes straight into bindLong as
            // a primitive long.
            stmt.bindLong(18, value.getCreatedTimestamp());
         }
      };
      // Used only by delete; handle runs this statement once for the given object.
      this.__deletionAdapterOfAnimationSource = new EntityDeletionOrUpdateAdapter<AnimationSource>(__db) {
         public String createQuery() {
            return "DELETE FROM `AnimationSource` WHERE `uid` = ?";
         }

         public void bind(SupportSQLiteStatement stmt, AnimationSource value) {
            // A null uid binds NULL, and in SQL `uid = NULL` is never true, so such a delete
            // removes no rows.
            if (value.getUid() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindLong(1, value.getUid());
            }

         }
      };
      // OR ABORT makes a constraint violation fail the statement and throw, which then rolls back
      // the transaction opened in update.
      this.__updateAdapterOfAnimationSource = new EntityDeletionOrUpdateAdapter<AnimationSource>(__db) {
         public String createQuery() {
            return "UPDATE OR ABORT `AnimationSource` SET `uid` = ?,`width` = ?,`height` = ?,`x` = ?,`y` = ?,`lastFrame` = ?,`filePath` = ?,`filePathOpposite` = ?,`animationDuration` = ?,`type` = ?,`backgroundSourceId` = ?,`overlay` = ?,`userUpload` = ?,`showOnDashboard` = ?,`id` = ?,`fullscreen` = ?,`order` = ?,`createdTimestamp` = ? WHERE `uid` = ?";
         }

         // Positions 1 to 18 repeat the INSERT binding; position 19 is the WHERE key.
         public void bind(SupportSQLiteStatement stmt, AnimationSource value) {
            if (value.getUid() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindLong(1, value.getUid());
            }

            if (value.getWidth() == null) {
               stmt.bindNull(2);
            } else {
               stmt.bindLong(2, (long)value.getWidth());
            }

            if (value.getHeight() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindLong(3, (long)value.getHeight());
            }

            if (value.getX() == null) {
               stmt.bindNull(4);
            } else {
               stmt.bindLong(4, (long)value.getX());
            }

            if (value.getY() == null) {
               stmt.bindNull(5);
            } else {
               stmt.bindLong(5, (long)value.getY());
            }

            if (value.getLastFrame() == null) {
               stmt.bindNull(6);
            } else {
               stmt.bindString(6, value.getLastFrame());
            }

            if (value.getFilePath() == null) {
               stmt.bindNull(7);
            } else {
               stmt.bindString(7, value.getFilePath());
            }

            if (value.getFilePathOpposite() == null) {
               stmt.bindNull(8);
            } else {
               stmt.bindString(8, value.getFilePathOpposite());
            }

            if (value.getAnimationDuration() == null) {
               stmt.bindNull(9);
            } else {
               stmt.bindLong(9, (long)value.getAnimationDuration());
            }

            if (value.getType() == null) {
               stmt.bindNull(10);
            } else {
               stmt.bindString(10, value.getType());
            }

            if (value.getBackgroundSourceId() == null) {
               stmt.bindNull(11);
            } else {
               stmt.bindLong(11, value.getBackgroundSourceId());
            }

            stmt.bindLong(12, (long)(value.getOverlay() ? 1 : 0));
            stmt.bindLong(13, (long)(value.getUserUpload() ? 1 : 0));
            stmt.bindLong(14, (long)(value.getShowOnDashboard() ? 1 : 0));
            if (value.getId() == null) {
               stmt.bindNull(15);
            } else {
               stmt.bindString(15, value.getId());
            }

            stmt.bindLong(16, (long)(value.getFullscreen() ? 1 : 0));
            if (value.getOrder() == null) {
               stmt.bindNull(17);
            } else {
               stmt.bindLong(17, (long)value.getOrder());
            }

            stmt.bindLong(18, value.getCreatedTimestamp());
            // The same uid is bound twice: once to SET and once to find the row, so updating the
            // source with uid 7 targets row 7 and writes 7 back into its uid.
            if (value.getUid() == null) {
               stmt.bindNull(19);
            } else {
               stmt.bindLong(19, value.getUid());
            }

         }
      };
   }

   /**
    * Returns the row id reported for the inserted row; because of OR REPLACE the same call serves
    * for adding a new source and for overwriting one that clashes.
    */
   public long insert(final AnimationSource source) {
      // Checked before opening the blocking transaction so this synchronous call fails if made
      // inside a suspending transaction.
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      long _result;
      try {
         // insertAndReturnId binds the source with the insertion adapter and executes the
         // statement once.
         _result = this.__insertionAdapterOfAnimationSource.insertAndReturnId(source);
         // Marked successful only after the insert returned; if it threw, this is skipped and
         // endTransaction rolls the write back.
         this.__db.setTransactionSuccessful();
      } finally {
         // In finally so the transaction is closed on both success and exception; missing it would
         // leave the database inside an open transaction.
         this.__db.endTransaction();
      }

      return _result;
   }

   /**
    * Removes the row whose uid equals source's uid, inside its own transaction with the same
    * commit-or-rollback pattern as insert.
    */
   public void delete(final AnimationSource source) {
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      try {
         // handle returns the number of affected rows, which is discarded here, so callers cannot
         // tell whether any row matched.
         this.__deletionAdapterOfAnimationSource.handle(source);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

   }

   /**
    * Overwrites all stored columns of the row matched by uid; if no row has that uid nothing
    * changes and no error is raised.
    */
   public void update(final AnimationSource source) {
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      try {
         // Any constraint failure raised here skips setTransactionSuccessful, so the transaction
         // is rolled back in finally.
         this.__updateAdapterOfAnimationSource.handle(source);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

   }

   /**
    * Returns every stored source as a new list sorted by the order column, ascending; an empty
    * table gives an empty list, never null.
    */
   public List<AnimationSource> getAll() {
      // In SQLite, NULL sorts before any number in ascending order, so sources with no order value
      // come first.
      String _sql = "SELECT * FROM AnimationSource  order by `order` asc";
      // Zero bind arguments; the acquired query comes from a shared pool and must be released,
      // which the finally block does.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      this.__db.assertNotSuspendingTransaction();
      // Runs the query without copying the cursor and with no cancellation signal, so the cursor
      // must be closed by this method.
      Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

      List _result;
      try {
         // Each column position is looked up once by name before the loop; the lookup throws if a
         // column is absent, so the table and these names must agree.
         int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
         int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
         int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
         int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
         int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
         int _cursorIndexOfLastFrame = CursorUtil.getColumnIndexOrThrow(_cursor, "lastFrame");
         int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
         int _cursorIndexOfFilePathOpposite = CursorUtil.getColumnIndexOrThrow(_cursor, "filePathOpposite");
         int _cursorIndexOfAnimationDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "animationDuration");
         int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
         int _cursorIndexOfBackgroundSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundSourceId");
         int _cursorIndexOfOverlay = CursorUtil.getColumnIndexOrThrow(_cursor, "overlay");
         int _cursorIndexOfUserUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "userUpload");
         int _cursorIndexOfShowOnDashboard = CursorUtil.getColumnIndexOrThrow(_cursor, "showOnDashboard");
         int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         int _cursorIndexOfFullscreen = CursorUtil.getColumnIndexOrThrow(_cursor, "fullscreen");
         int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
         int _cursorIndexOfCreatedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTimestamp");
         // Sized to the row count up front so adding one item per row never grows the list.
         _result = new ArrayList(_cursor.getCount());

         // Each cursor row yields one AnimationSource; nullable columns are checked with isNull
         // first so they come back as null instead of 0 or an empty value.
         while(_cursor.moveToNext()) {
            Long _tmpUid;
            if (_cursor.isNull(_cursorIndexOfUid)) {
               _tmpUid = null;
            } else {
               _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            }

            Integer _tmpWidth;
            if (_cursor.isNull(_cursorIndexOfWidth)) {
               _tmpWidth = null;
            } else {
               _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            }

            Integer _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
               _tmpHeight = null;
            } else {
               _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            }

            Integer _tmpX;
            if (_cursor.isNull(_cursorIndexOfX)) {
               _tmpX = null;
            } else {
               _tmpX = _cursor.getInt(_cursorIndexOfX);
            }

            Integer _tmpY;
            if (_cursor.isNull(_cursorIndexOfY)) {
               _tmpY = null;
            } else {
               _tmpY = _cursor.getInt(_cursorIndexOfY);
            }

            String _tmpLastFrame;
            if (_cursor.isNull(_cursorIndexOfLastFrame)) {
               _tmpLastFrame = null;
            } else {
               _tmpLastFrame = _cursor.getString(_cursorIndexOfLastFrame);
            }

            String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
               _tmpFilePath = null;
            } else {
               _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }

            String _tmpFilePathOpposite;
            if (_cursor.isNull(_cursorIndexOfFilePathOpposite)) {
               _tmpFilePathOpposite = null;
            } else {
               _tmpFilePathOpposite = _cursor.getString(_cursorIndexOfFilePathOpposite);
            }

            Integer _tmpAnimationDuration;
            if (_cursor.isNull(_cursorIndexOfAnimationDuration)) {
               _tmpAnimationDuration = null;
            } else {
               _tmpAnimationDuration = _cursor.getInt(_cursorIndexOfAnimationDuration);
            }

            String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
               _tmpType = null;
            } else {
               _tmpType = _cursor.getString(_cursorIndexOfType);
            }

            Long _tmpBackgroundSourceId;
            if (_cursor.isNull(_cursorIndexOfBackgroundSourceId)) {
               _tmpBackgroundSourceId = null;
            } else {
               _tmpBackgroundSourceId = _cursor.getLong(_cursorIndexOfBackgroundSourceId);
            }

            String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
               _tmpId = null;
            } else {
               _tmpId = _cursor.getString(_cursorIndexOfId);
            }

            // Read without a null check because it is held as a primitive boolean; any nonzero
            // stored value means true.
            boolean _tmpFullscreen = _cursor.getInt(_cursorIndexOfFullscreen) != 0;
            Integer _tmpOrder;
            if (_cursor.isNull(_cursorIndexOfOrder)) {
               _tmpOrder = null;
            } else {
               _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            }

            // The constructor takes id, fullscreen and order first, then uid through
            // backgroundSourceId, which differs from the column order; a change to the
            // constructor's parameters must be mirrored here.
            AnimationSource _item = new AnimationSource(_tmpId, _tmpFullscreen, _tmpOrder, _tmpUid, _tmpWidth, _tmpHeight, _tmpX, _tmpY, _tmpLastFrame, _tmpFilePath, _tmpFilePathOpposite, _tmpAnimationDuration, _tmpType, _tmpBackgroundSourceId);
            // These fields are not constructor parameters, so they are assigned with setters after
            // the object is built.
            boolean _tmpOverlay = _cursor.getInt(_cursorIndexOfOverlay) != 0;
            _item.setOverlay(_tmpOverlay);
            boolean _tmpUserUpload = _cursor.getInt(_cursorIndexOfUserUpload) != 0;
            _item.setUserUpload(_tmpUserUpload);
            boolean _tmpShowOnDashboard = _cursor.getInt(_cursorIndexOfShowOnDashboard) != 0;
            _item.setShowOnDashboard(_tmpShowOnDashboard);
            // Read as a primitive long with no null check, matching how it is always bound as a
            // primitive on write.
            _item.setCreatedTimestamp(_cursor.getLong(_cursorIndexOfCreatedTimestamp));
            _result.add(_item);
         }
      } finally {
         // Runs even when mapping throws, so the cursor is always closed and the pooled query
         // returned.
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   /**
    * Looks up one source by uid and returns it, or null when no row has that uid.
    */
   public AnimationSource getByUid(final long uid) {
      String _sql = "SELECT * FROM AnimationSource where uid=?";
      // One bind argument; position 1 receives the uid before the query is run.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      int _argIndex = 1;
      _statement.bindLong(_argIndex, uid);
      this.__db.assertNotSuspendingTransaction();
      Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

      AnimationSource _result;
      try {
         int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
         int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
         int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
         int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
         int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
         int _cursorIndexOfLastFrame = CursorUtil.getColumnIndexOrThrow(_cursor, "lastFrame");
         int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
         int _cursorIndexOfFilePathOpposite = CursorUtil.getColumnIndexOrThrow(_cursor, "filePathOpposite");
         int _cursorIndexOfAnimationDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "animationDuration");
         int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
         int _cursorIndexOfBackgroundSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundSourceId");
         int _cursorIndexOfOverlay = CursorUtil.getColumnIndexOrThrow(_cursor, "overlay");
         int _cursorIndexOfUserUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "userUpload");
         int _cursorIndexOfShowOnDashboard = CursorUtil.getColumnIndexOrThrow(_cursor, "showOnDashboard");
         int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         int _cursorIndexOfFullscreen = CursorUtil.getColumnIndexOrThrow(_cursor, "fullscreen");
         int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
         int _cursorIndexOfCreatedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTimestamp");
         // moveToFirst is false on an empty result, which selects the null branch; if several rows
         // matched only the first would be mapped.
         if (_cursor.moveToFirst()) {
            Long _tmpUid;
            if (_cursor.isNull(_cursorIndexOfUid)) {
               _tmpUid = null;
            } else {
               _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            }

            Integer _tmpWidth;
            if (_cursor.isNull(_cursorIndexOfWidth)) {
               _tmpWidth = null;
            } else {
               _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            }

            Integer _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
               _tmpHeight = null;
            } else {
               _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            }

            Integer _tmpX;
            if (_cursor.isNull(_cursorIndexOfX)) {
               _tmpX = null;
            } else {
               _tmpX = _cursor.getInt(_cursorIndexOfX);
            }

            Integer _tmpY;
            if (_cursor.isNull(_cursorIndexOfY)) {
               _tmpY = null;
            } else {
               _tmpY = _cursor.getInt(_cursorIndexOfY);
            }

            String _tmpLastFrame;
            if (_cursor.isNull(_cursorIndexOfLastFrame)) {
               _tmpLastFrame = null;
            } else {
               _tmpLastFrame = _cursor.getString(_cursorIndexOfLastFrame);
            }

            String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
               _tmpFilePath = null;
            } else {
               _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }

            String _tmpFilePathOpposite;
            if (_cursor.isNull(_cursorIndexOfFilePathOpposite)) {
               _tmpFilePathOpposite = null;
            } else {
               _tmpFilePathOpposite = _cursor.getString(_cursorIndexOfFilePathOpposite);
            }

            Integer _tmpAnimationDuration;
            if (_cursor.isNull(_cursorIndexOfAnimationDuration)) {
               _tmpAnimationDuration = null;
            } else {
               _tmpAnimationDuration = _cursor.getInt(_cursorIndexOfAnimationDuration);
            }

            String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
               _tmpType = null;
            } else {
               _tmpType = _cursor.getString(_cursorIndexOfType);
            }

            Long _tmpBackgroundSourceId;
            if (_cursor.isNull(_cursorIndexOfBackgroundSourceId)) {
               _tmpBackgroundSourceId = null;
            } else {
               _tmpBackgroundSourceId = _cursor.getLong(_cursorIndexOfBackgroundSourceId);
            }

            String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
               _tmpId = null;
            } else {
               _tmpId = _cursor.getString(_cursorIndexOfId);
            }

            boolean _tmpFullscreen = _cursor.getInt(_cursorIndexOfFullscreen) != 0;
            Integer _tmpOrder;
            if (_cursor.isNull(_cursorIndexOfOrder)) {
               _tmpOrder = null;
            } else {
               _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            }

            // Same constructor argument order as in getAll, followed by the same setters for the
            // fields the constructor does not take.
            AnimationSource _item = new AnimationSource(_tmpId, _tmpFullscreen, _tmpOrder, _tmpUid, _tmpWidth, _tmpHeight, _tmpX, _tmpY, _tmpLastFrame, _tmpFilePath, _tmpFilePathOpposite, _tmpAnimationDuration, _tmpType, _tmpBackgroundSourceId);
            boolean _tmpOverlay = _cursor.getInt(_cursorIndexOfOverlay) != 0;
            _item.setOverlay(_tmpOverlay);
            boolean _tmpUserUpload = _cursor.getInt(_cursorIndexOfUserUpload) != 0;
            _item.setUserUpload(_tmpUserUpload);
            boolean _tmpShowOnDashboard = _cursor.getInt(_cursorIndexOfShowOnDashboard) != 0;
            _item.setShowOnDashboard(_tmpShowOnDashboard);
            _item.setCreatedTimestamp(_cursor.getLong(_cursorIndexOfCreatedTimestamp));
            _result = _item;
         } else {
            // No matching row: the caller receives null, not an exception.
            _result = null;
         }
      } finally {
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   /**
    * No type converters are listed: every column maps directly to a long, int, boolean or String.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
