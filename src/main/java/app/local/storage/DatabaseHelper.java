/*
 * Creates and versions the local SQLite database through Android's SQLiteOpenHelper. The
 * constructor fixes the file name and schema version. The framework calls onCreate for a new
 * database, which builds every table directly at the current version, and calls onUpgrade for an
 * older one, which replays the migration statement arrays step by step. Both paths must end at the
 * same schema, because a fresh install never runs the migrations and an upgraded install never
 * runs the CREATE statements.
 */
package app.local.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.db.schema.CircleMapMigrations;
import app.db.schema.TrackMigrations;
import app.db.schema.TrackNoteMigrations;
import app.db.schema.TrainingLapMigrations;
import app.db.schema.TrainingMigrations;
import app.db.schema.UserMigrations;

public class DatabaseHelper extends SQLiteOpenHelper {

    public final static String TAG = DatabaseHelper.class.getName();

    public DatabaseHelper(Context context) {
        // Version 10 must equal the highest step handled in onUpgrade. Raising it without a
        // matching upgrade block and a matching onCreate change leaves upgraded and fresh
        // databases with different columns.
        super(context, "obtania", null, 10);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Creating DB");
        // A single transaction makes a failure in any CREATE statement roll back all of them,
        // since endTransaction commits only after setTransactionSuccessful has been reached.
        db.beginTransaction();
        try {
            // UserDao.getUser reads these columns by position, with _id at index 0, so reordering
            // them or inserting one in the middle shifts every later index.
            db.execSQL("CREATE TABLE user(_id integer primary key autoincrement, uuid integer,email text,password text,name text,surname text,birthday text,gender integer,height integer,weight integer,city text,state text,bestSport text,lastEdit text,lastLatitude real,lastLongitude real,lastAltitude integer,lastPositionTime real,maxSpeed real,AvgSpeed real,longestTraining integer,accountType integer,signupDate text,lastImageEdit text);");
            db.execSQL("CREATE TABLE circle(_id integer primary key autoincrement, uuid text,name text,ownerUUID integer);");
            db.execSQL("CREATE TABLE circleMap(_id integer primary key autoincrement, uuid text,userUUID integer,date text);");
            // The UNIQUE constraint on uuid uses the default conflict rule, so a second track with
            // the same uuid makes the insert fail instead of replacing the first.
            db.execSQL("CREATE TABLE track(_id integer primary key autoincrement, uuid text UNIQUE,name text,description text,length integer,maxAltitude integer,minAltitude integer,avgAltitude integer,maxSlope real,avgSlope real,totalHeightDiff integer,latitude real,longitude real,altitude integer,distanceThreshold integer,access integer,difficulty integer,base64image text,visibility text,date text,lastEdit text,userId integer,maxSlopeRising real,maxSlopeDropping real,avgSlopeRising real,avgSlopeDropping real,totalLengthRising real,totalLengthDropping real,heightDiffRising real,heightDiffDropping real,type integer,ytId text);");
            // ON CONFLICT REPLACE makes a point with an existing (trackUUID, progressive) pair
            // delete the old row and insert the new one. Saving point 5 of a track again therefore
            // overwrites it rather than failing, and the new row gets a new _id.
            db.execSQL("CREATE TABLE trackPoint(_id integer primary key autoincrement, progressive integer,latitude real,longitude real,altitude integer,accuracy integer,bearing integer,trackUUID text, UNIQUE (trackUUID , progressive) ON CONFLICT REPLACE );");
            db.execSQL("CREATE TABLE trackNote(_id integer primary key autoincrement, uuid text,trackUUID text,trackPointProgressive integer,date text,note text,base64image text,type integer,authorUUID integer,name text,lastEdit text);");
            db.execSQL("CREATE TABLE training(_id integer primary key autoincrement, uuid text UNIQUE,trackUuid text,name text,description text,weather text,latitude real,longitude real,altitude real,totalTime integer,totalLength integer,maxSpeed real,avgSpeed real,maxAltitude real,minAltitude real,avgAltitude real,maxSlope real,avgSlope real,date text,lastEdit text,mode integer,kind integer,visibility text,base64image text,authorId integer,groupTrainingUuid text,status integer,totalHeightDiff integer,maxSlopeRising real,maxSlopeDropping real,avgSlopeRising real,avgSlopeDropping real,totalLengthRising real,totalLengthDropping real,heightDiffRising real,heightDiffDropping real,totalTimeRising real,totalTimeDropping real,maxSpeedRising real,maxSpeedDropping real,avgSpeedRising real,avgSpeedDropping real,burnedCalories real,notes text,ytId text);");
            // trainingLap and trainingLapPoint use the same REPLACE rule, keyed by training and
            // lap number, with points also keyed by lap progressive, so rewritten laps and points
            // overwrite the old ones.
            db.execSQL("CREATE TABLE trainingLap(_id integer primary key autoincrement, progressive integer,date text,time integer,maxSpeed real,avgSpeed real,lastEdit text,trainingUUID text,type integer,trackUUID text, UNIQUE (trainingUUID , progressive) ON CONFLICT REPLACE );");
            db.execSQL("CREATE TABLE trainingLapPoint(_id integer primary key autoincrement, progressive integer,latitude real,longitude real,altitude real,accuracy integer,bearing integer,speed real,time integer,trainingUUID text,trainingLapProgressive integer, UNIQUE (trainingUUID , progressive , trainingLapProgressive) ON CONFLICT REPLACE );");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading DB from version " + oldVersion + " to version " + newVersion);

        // Each block handles one version step and runs when that step lies between oldVersion and
        // newVersion. The blocks are tested in ascending order, so the steps apply in sequence.
        // For example, oldVersion 4 and newVersion 10 skip the first three blocks and then run the
        // 4-to-5 through 9-to-10 blocks in that order.
        if (oldVersion <= 1
                && newVersion >= 2) {
            // Statements run in array order. If execSQL throws, onUpgrade exits, and
            // SQLiteOpenHelper does not record the new version.
            for (String migrationStatement : TrainingMigrations.groupColumns) {
                db.execSQL(migrationStatement);
            }
        }
        if (oldVersion <= 2
                && newVersion >= 3) {
            for (String migrationStatement : TrackNoteMigrations.nameAndEditColumns) {
                db.execSQL(migrationStatement);
            }
        }
        if (oldVersion <= 3
                && newVersion >= 4) {
            for (String migrationStatement : TrainingLapMigrations.typeColumn) {
                db.execSQL(migrationStatement);
            }
        }
        if (oldVersion <= 4
                && newVersion >= 5) {
            for (String migrationStatement : UserMigrations.signupDateColumn) {
                db.execSQL(migrationStatement);
            }
            for (String migrationStatement : CircleMapMigrations.dateColumn) {
                db.execSQL(migrationStatement);
            }
        }
        if (oldVersion <= 5
                && newVersion >= 6) {
            for (String migrationStatement : TrainingLapMigrations.trackUuidColumn) {
                db.execSQL(migrationStatement);
            }
        }
        if (oldVersion <= 6
                && newVersion >= 7) {
            for (String migrationStatement : TrackMigrations.slopeColumns) {
                db.execSQL(migrationStatement);
            }
            for (String migrationStatement : TrainingMigrations.statsColumns) {
                db.execSQL(migrationStatement);
            }
        }
        if (oldVersion <= 7
                && newVersion >= 8) {
            for (String migrationStatement : TrackMigrations.typeColumn) {
                db.execSQL(migrationStatement);
            }
            for (String migrationStatement : TrainingMigrations.notesColumn) {
                db.execSQL(migrationStatement);
            }
        }
        if (oldVersion <= 8
                && newVersion >= 9) {
            for (String migrationStatement : TrackMigrations.ytIdColumn) {
                db.execSQL(migrationStatement);
            }
            for (String migrationStatement : TrainingMigrations.ytIdColumn) {
                db.execSQL(migrationStatement);
            }
        }
        if (oldVersion <= 9
                && newVersion >= 10) {
            // This last block matches the version 10 passed to the constructor. A version 11 would
            // need a further block tested as oldVersion <= 10 && newVersion >= 11.
            for (String migrationStatement : UserMigrations.lastImageEditColumn) {
                db.execSQL(migrationStatement);
            }
        }
    }
}
