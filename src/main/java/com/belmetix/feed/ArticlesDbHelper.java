/*
 * Opens the app's article database through SQLiteAssetHelper and migrates older schemas step by
 * step up to version 7. The upgrade checks run in order. Every block guarded by "oldVersion <"
 * runs for each version below its bound, so a version 3 database passes through the blocks for 4,
 * 5, 6 and 7 in turn. Later blocks rely on the columns and tables added by earlier ones. The
 * version 7 block adds a Feeds table with one seeded feed and copies the Posts rows into a rebuilt
 * table.
 */
package com.belmetix.feed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import logging.Logger;

class ArticlesDbHelper extends SQLiteAssetHelper {

    ArticlesDbHelper(Context context) {
        // The helper compares schema version 7 with the version stored in an existing database; a
        // lower stored version makes it call onUpgrade with both numbers.
        super(context, "MMM.db", null, 7);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion == 2) {
            db.execSQL("UPDATE Posts SET ImageURL = 'https' || ImageURL WHERE ImageURL LIKE '://%'");
            db.execSQL("UPDATE Posts SET Link = 'https' || Link WHERE Link LIKE '://%'");
            db.execSQL("UPDATE Posts SET CommentsURL = 'https' || CommentsURL WHERE CommentsURL LIKE '://%'");

            Logger.info("Updated MMM.db from %d to %d - force https", oldVersion, newVersion);
        }

        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE POSTS ADD COLUMN LastCCModified VARCHAR");
            // The trigger stamps LastCCModified with the current time only when an update actually
            // changes CommentsCount; writing the same count leaves the stamp alone.
            db.execSQL("CREATE TRIGGER trigger_update_posts_comments_count UPDATE OF CommentsCount ON Posts BEGIN UPDATE Posts SET LastCCModified = DATETIME('now') WHERE GUID = old.GUID AND old.CommentsCount <> new.CommentsCount;END");
            db.execSQL("CREATE TABLE TempInsert (`GUID` INTEGER, PRIMARY KEY(`GUID`))");
            db.execSQL("CREATE INDEX `idx_Posts_Link` ON `Posts` (`Link` )");
            db.execSQL("CREATE INDEX `idx_Posts_isFavorite` ON `Posts` (`IsFavorite` )");
            db.execSQL("CREATE INDEX `idx_Posts_isOffline` ON `Posts` (`IsOffline` )");
            db.execSQL("CREATE INDEX `idx_Posts_isRead` ON `Posts` (`IsRead` )");
            Logger.info("Update MMM.db from %d to %d - added LastCCModified, triggers, and indexes", oldVersion, newVersion);
        }

        if (oldVersion < 5) {
            db.execSQL("CREATE TABLE `Props` (`ID` INTEGER NOT NULL, `IntVal` INTEGER, `StrVal` TEXT, PRIMARY KEY(`ID`));");
            Logger.info("Update MMM.db from %d to %d - added Props table", oldVersion, newVersion);
        }

        if (oldVersion < 6) {
            // Each column is added in its own try block. If one ALTER fails, for instance because
            // the column already exists, the error is logged and the other still runs.
            try {
                db.execSQL("ALTER TABLE POSTS ADD COLUMN LastModified VARCHAR");
            } catch (Exception e) {
                Logger.e("Failed to update table Posts with LastModified column %s", e.toString());
            }

            try {
                db.execSQL("ALTER TABLE POSTS ADD COLUMN HasUpdate INTEGER NOT NULL DEFAULT 0");
            } catch (Exception e) {
                Logger.e("Failed to update table Posts with HasUpdate column %s", e.toString());
            }
            Logger.info("Update MMM.db from %d to %d - added LastModified", oldVersion, newVersion);
        }

        if (oldVersion < 7) {
            // All statements in this step share one transaction. On any exception
            // setTransactionSuccessful is skipped, so endTransaction rolls the whole step back,
            // and the log line after it is still written.
            db.beginTransaction();
            try {
                Logger.info("Initiating version 7 db update - adding Feed table");
                db.execSQL("CREATE TABLE \"Feeds\" ("
                        + " \"ID\" INTEGER NOT NULL,"
                        + " \"Status\" INTEGER NOT NULL DEFAULT 1,"
                        + " \"Subscribed\" INTEGER NOT NULL DEFAULT 0,"
                        + " \"Visibility\" INTEGER NOT NULL DEFAULT 0,"
                        + " \"TopicID\" VARCHAR NOT NULL,"
                        + " \"LastUpdate\" VARCHAR NOT NULL,"
                        + " \"Title\" VARCHAR NOT NULL,"
                        + " \"ContentURL\" VARCHAR NOT NULL,"
                        + " \"IconURL\" VARCHAR NOT NULL,"
                        + " \"Description\" VARCHAR NOT NULL,"
                        + " \"Extras\" VARCHAR NOT NULL,"
                        + " PRIMARY KEY(\"ID\") )");
                db.execSQL("INSERT INTO \"Feeds\" (\"ID\",\"Status\",\"Subscribed\",\"Visibility\",\"TopicID\",\"LastUpdate\",\"Title\",\"ContentURL\",\"IconURL\",\"Description\", \"Extras\") "
                        + "VALUES (1,1,0,1,'MMM','2020-04-11 16:28:34','Sample Finance Blog','https://www.blog.example/','https://forum.blog.example/app/avatars/icon-1.png','Financial Freedom Through Badassity!', '')");

                // The table is rebuilt rather than altered because SQLite's ALTER TABLE cannot add
                // the new composite primary key (FeedID, GUID).
                db.execSQL("ALTER TABLE Posts RENAME TO Posts_old");
                db.execSQL("CREATE TABLE Posts ( FeedID INTEGER NOT NULL, GUID INTEGER NOT NULL, CommentsCount INTEGER, IsFavorite INTEGER, " +
                        "IsOffline INTEGER, IsRead INTEGER, PubDate VARCHAR, Title VARCHAR, Description VARCHAR, Link VARCHAR, ImageURL VARCHAR, " +
                        "Content VARCHAR, CommentsURL VARCHAR, LastRead char(19) NOT NULL DEFAULT '', LastCCModified VARCHAR, LastModified VARCHAR, " +
                        "HasUpdate INTEGER NOT NULL DEFAULT 0, Author VARCHAR, AuthorURL VARCHAR, ImgOptimized INTEGER NOT NULL DEFAULT 0, " +
                        "CONSTRAINT posts_pk PRIMARY KEY (FeedID, GUID) )");
                // The copy is positional, and the new table has 20 columns. They are filled with 1
                // for FeedID, then the 16 old columns from GUID through HasUpdate in that order,
                // then '' for Author, '' for AuthorURL and 1 for ImgOptimized. Any other column
                // count in Posts_old makes the insert throw and the step roll back.
                db.execSQL("INSERT INTO Posts SELECT 1,*,'','',1 FROM Posts_old");
                db.execSQL("DROP TABLE Posts_old");

                // Existing cache rows get FeedID 1 from the column default, matching the single
                // feed seeded above.
                db.execSQL("ALTER TABLE PostsCache ADD COLUMN FeedID INTEGER NOT NULL DEFAULT 1");

                db.execSQL("CREATE INDEX IF NOT EXISTS idx_feedstbl_id_status_visibility_subscribed ON Feeds (ID, Status, Visibility, Subscribed);");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_feedstbl_uniq_id ON Feeds (ID);");

                db.execSQL("CREATE INDEX IF NOT EXISTS idx_poststb_isFav ON Posts (IsFavorite);");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_poststb_pubdate ON Posts (PubDate);");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_poststbl_isOffline ON Posts (IsOffline);");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_poststbl_isRead ON Posts (IsRead);");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_poststbl_lastread ON Posts (LastRead);");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_poststbl_uniq_feed_guid ON Posts (FeedID,GUID);");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e("Failed to update table Posts with FeedID column %s", e.toString());
            }
            db.endTransaction();
            Logger.info("Update MMM.db from %d to %d - added FeedID", oldVersion, newVersion);
        }
    }

}
