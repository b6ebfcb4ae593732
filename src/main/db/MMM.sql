-- The article database as version 7 of ArticlesDbHelper has it. The build makes
-- assets/databases/MMM.db from this file, and SQLiteAssetHelper copies it on first open.
CREATE TABLE "Feeds" ( "ID" INTEGER NOT NULL, "Status" INTEGER NOT NULL DEFAULT 1,
  "Subscribed" INTEGER NOT NULL DEFAULT 0, "Visibility" INTEGER NOT NULL DEFAULT 0,
  "TopicID" VARCHAR NOT NULL, "LastUpdate" VARCHAR NOT NULL, "Title" VARCHAR NOT NULL,
  "ContentURL" VARCHAR NOT NULL, "IconURL" VARCHAR NOT NULL, "Description" VARCHAR NOT NULL,
  "Extras" VARCHAR NOT NULL, PRIMARY KEY("ID") );

CREATE TABLE Posts ( FeedID INTEGER NOT NULL, GUID INTEGER NOT NULL, CommentsCount INTEGER,
  IsFavorite INTEGER, IsOffline INTEGER, IsRead INTEGER, PubDate VARCHAR, Title VARCHAR,
  Description VARCHAR, Link VARCHAR, ImageURL VARCHAR, Content VARCHAR, CommentsURL VARCHAR,
  LastRead char(19) NOT NULL DEFAULT '', LastCCModified VARCHAR, LastModified VARCHAR,
  HasUpdate INTEGER NOT NULL DEFAULT 0, Author VARCHAR, AuthorURL VARCHAR,
  ImgOptimized INTEGER NOT NULL DEFAULT 0, CONSTRAINT posts_pk PRIMARY KEY (FeedID, GUID) );

CREATE TABLE PostsCache ( SortedBy INTEGER PRIMARY KEY, GUID INTEGER,
  FeedID INTEGER NOT NULL DEFAULT 1 );

CREATE TABLE `Props` (`ID` INTEGER NOT NULL, `IntVal` INTEGER, `StrVal` TEXT, PRIMARY KEY(`ID`));

CREATE TABLE TempInsert (`GUID` INTEGER, PRIMARY KEY(`GUID`));

CREATE INDEX idx_feedstbl_id_status_visibility_subscribed ON Feeds (ID, Status, Visibility, Subscribed);
CREATE UNIQUE INDEX idx_feedstbl_uniq_id ON Feeds (ID);
CREATE INDEX idx_poststb_isFav ON Posts (IsFavorite);
CREATE INDEX idx_poststb_pubdate ON Posts (PubDate);
CREATE INDEX idx_poststbl_isOffline ON Posts (IsOffline);
CREATE INDEX idx_poststbl_isRead ON Posts (IsRead);
CREATE INDEX idx_poststbl_lastread ON Posts (LastRead);
CREATE UNIQUE INDEX idx_poststbl_uniq_feed_guid ON Posts (FeedID,GUID);

-- LastCCModified is stamped only when an update changes CommentsCount.
CREATE TRIGGER trigger_update_posts_comments_count UPDATE OF CommentsCount ON Posts BEGIN
  UPDATE Posts SET LastCCModified = DATETIME('now') WHERE GUID = old.GUID AND old.CommentsCount <> new.CommentsCount;
END;

INSERT INTO "Feeds" ("ID","Status","Subscribed","Visibility","TopicID","LastUpdate","Title","ContentURL","IconURL","Description","Extras")
  VALUES (1,1,0,1,'MMM','2020-04-11 16:28:34','Sample Finance Blog','https://www.blog.example/','https://forum.blog.example/app/avatars/icon-1.png','Financial Freedom Through Badassity!','');

PRAGMA user_version = 7;
