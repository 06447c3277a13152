/*
 * Maps User objects and their circles to the user, circle and circleMap tables and back.
 * insertUser writes the user row and, when asked, hands each circle to insertCircle inside the
 * same transaction; insertCircle then writes one circleMap row per member. getUser reverses this:
 * it finds the user by uuid, then the circles by ownerUUID, then the members by circle uuid. Every
 * column is read by position, in the order onCreate declares them.
 */
package app.local.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.social.SocialGroup;
import app.social.UserRef;

import com.obtania.android.user.User;

import java.util.ArrayList;
import java.util.List;

public class UserDao {

	private static final String TAG = "UserDao";

	/**
	 * Returns true only when the user row itself was inserted; the circle and member inserts do
	 * not affect the result. An exception from any insert skips setTransactionSuccessful, so the
	 * user row and the circles are rolled back together.
	 */
	public static boolean insertUser(SQLiteDatabase db, User u,
			boolean insertCircles, boolean insertCircleMap) {
		ContentValues cv = new ContentValues();
		cv.put("accountType", u.accountType);
		cv.put("AvgSpeed", u.avgSpeed);
		cv.put("bestSport", u.bestSport);
		cv.put("birthday", u.birthday);
		cv.put("city", u.city);
		cv.put("email", u.email);
		// Gender is stored as 1 for true and 0 for false, and getUser turns any nonzero value back
		// into true.
		cv.put("gender", u.gender ? 1 : 0);
		cv.put("height", u.height);
		cv.put("lastAltitude", u.lastAltitude);
		cv.put("lastEdit", u.lastEdit);
		cv.put("lastImageEdit", u.lastImageEdit);
		cv.put("lastLatitude", u.lastLatitude);
		cv.put("lastLongitude", u.lastLongitude);
		cv.put("lastPositionTime", u.lastPositionTime);
		cv.put("longestTraining", u.longestTraining);
		cv.put("maxSpeed", u.maxSpeed);
		// Name and surname are stored trimmed, but getUser assigns them back to the fields without
		// trimming.
		cv.put("name", u.getTrimmedName());
		cv.put("password", u.password);
		cv.put("signupDate", u.signupDate);
		cv.put("state", u.state);
		cv.put("surname", u.getTrimmedSurname());
		cv.put("uuid", u.uuid);
		cv.put("weight", u.weight);

		try {
			db.beginTransaction();
			long id = db.insert("user", null, cv);
			if (insertCircles && u.circles != null) {
				for (SocialGroup sg : u.circles) {
					insertCircle(db, sg, u.uuid, insertCircleMap);
				}
			}

			Log.d(TAG,
					"Inserted the user (" + u.uuid + ") with the _id = " + id);

			db.setTransactionSuccessful();
			return id != -1;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Matches rows by uuid and rewrites every column, uuid included. If no row has that uuid,
	 * nothing is inserted and the method returns false.
	 */
	public static boolean updateUser(SQLiteDatabase db, User u,
			boolean updateCircles) {
		ContentValues cv = new ContentValues();
		cv.put("accountType", u.accountType);
		cv.put("AvgSpeed", u.avgSpeed);
		cv.put("bestSport", u.bestSport);
		cv.put("birthday", u.birthday);
		cv.put("city", u.city);
		cv.put("email", u.email);
		cv.put("gender", u.gender ? 1 : 0);
		cv.put("height", u.height);
		cv.put("lastAltitude", u.lastAltitude);
		cv.put("lastEdit", u.lastEdit);
		cv.put("lastImageEdit", u.lastImageEdit);
		cv.put("lastLatitude", u.lastLatitude);
		cv.put("lastLongitude", u.lastLongitude);
		cv.put("lastPositionTime", u.lastPositionTime);
		cv.put("longestTraining", u.longestTraining);
		cv.put("maxSpeed", u.maxSpeed);
		cv.put("name", u.getTrimmedName());
		cv.put("password", u.password);
		cv.put("signupDate", u.signupDate);
		cv.put("state", u.state);
		cv.put("surname", u.getTrimmedSurname());
		cv.put("uuid", u.uuid);
		cv.put("weight", u.weight);

		try {
			db.beginTransaction();
			// The uuid is bound as decimal text, so 42 becomes "42". Because the uuid column has
			// integer affinity, SQLite compares the value as a number and the row still matches.
			long rowsChanged = db.update("user", cv, "uuid = ?", new String[] { "" + u.uuid });
			if (updateCircles && u.circles != null) {
				// circles are not updated here
			}

			Log.d(TAG,
					"Updated the user (" + u.uuid + "). Rows changed = " + rowsChanged);

			db.setTransactionSuccessful();
			return rowsChanged > 0;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Opens no transaction of its own. When called from insertUser it joins that transaction; when
	 * called directly, each insert commits separately. The result reflects only the circle row.
	 */
	public static boolean insertCircle(SQLiteDatabase db, SocialGroup circle, long ownerUuid, boolean insertCircleMap){
		ContentValues cv = new ContentValues();
		cv.put("uuid", circle.groupId);
		cv.put("name", circle.groupName);
		cv.put("ownerUUID", ownerUuid);

		long id = db.insert("circle", null, cv);
		
		// Every member row carries the circle's groupId as its uuid, which is the key getUser uses
		// to gather the members back.
		if (insertCircleMap && circle.members != null) {
			for (UserRef u : circle.members) {
				cv = new ContentValues();
				cv.put("uuid", circle.groupId);
				cv.put("userUUID", u.userId);
				cv.put("date", u.userName);

				long idMap = db.insert("circleMap", null, cv);
				Log.d(TAG,
						"Inserted in the circle (" + circle.groupId
								+ ") the user (" + u.userId + ") with the _id = "
								+ idMap);
			}
		}

		Log.d(TAG,
				"Inserted the circle (" + circle.groupId + ") with the _id = " + id);
		return id != -1;
	}

	/**
	 * Returns null when no user has that uuid; only the first matching row is read.
	 */
	public static User getUser(SQLiteDatabase db, Long uuid,
			boolean getCircles, boolean getCircleMap) {
		User u = null;
		
		// A null projection selects all columns in table order, and the fixed indices below depend
		// on that order. An upgraded database must therefore end up with the same column order as
		// a freshly created one.
		Cursor c = db.query("user", null, "uuid = ?",
				new String[] { "" + uuid }, null, null, null);
		
		//_id = integer primary key autoincrement = 0
		//uuid integer = 1
		//email text = 2
		//password text = 3
		//name text = 4
		//surname text = 5
		//birthday text = 6
		//gender integer = 7
		//height integer = 8
		//weight integer = 9
		//city text = 10
		//state text = 11
		//bestSport text = 12
		//lastEdit text = 13
		//lastLatitude real = 14
		//lastLongitude real = 15
		//lastAltitude integer = 16
		//lastPositionTime real = 17
		//maxSpeed real = 18
		//AvgSpeed real = 19
		//longestTraining integer = 20
		//accountType integer = 21
		//signupDate text = 22
		//lastImageEdit text = 23

		if (c.moveToFirst()) {

			u = new User();

			u.accountType = c.getInt(21);
			u.avgSpeed = c.getFloat(19);
			u.bestSport = c.getString(12);
			u.birthday = c.getString(6);
			u.setCity(c.getString(10));
			u.email = c.getString(2);
			u.gender = c.getInt(7) != 0;
			u.setHeight(c.getInt(8));
			u.lastAltitude = c.getInt(16);
			u.setLastEdit(c.getString(13));
			u.setLastImageEdit(c.getString(23));
			u.lastLatitude = c.getFloat(14);
			u.lastLongitude = c.getFloat(15);
			u.lastPositionTime = c.getString(17);
			u.longestTraining = c.getInt(20);
			u.maxSpeed = c.getFloat(18);
			u.name = c.getString(4);
			u.password = c.getString(3);
			u.signupDate = c.getString(22);
			u.state = c.getString(11);
			u.surname = c.getString(5);
			u.setUuid(c.getLong(1));
			u.setWeight(c.getInt(9));
			
			if(getCircles){
				List<SocialGroup> sgs = new ArrayList<SocialGroup>();
				
				// Loads only circles whose ownerUUID equals this user's uuid, which is the owner
				// value insertUser passes to insertCircle.
				Cursor csg = db.query("circle", null, "ownerUUID = ?",
						new String[] { "" + u.uuid }, null, null, null);
				
				// On an empty cursor, moveToFirst fails and isAfterLast is already true, so the
				// loop is skipped and the user gets an empty list rather than null.
				csg.moveToFirst();
				while (!csg.isAfterLast()) {
					SocialGroup sg = new SocialGroup();
					
					//_id = integer primary key autoincrement = 0
					//uuid text = 1
					//name text = 2
					//ownerUUID integer = 3
					
					sg.groupName = csg.getString(2);
					sg.groupId = csg.getString(1);
					
					if (getCircleMap) {
						List<UserRef> scms = new ArrayList<UserRef>();
						
						String uuidc = sg.groupId;
						
						// One circleMap query runs per circle, so a user with 3 circles costs 3
						// extra queries.
						Cursor cscm = db.query("circleMap", null, "uuid = ?",
								new String[] { uuidc }, null, null, null);
						
						cscm.moveToFirst();
						while (!cscm.isAfterLast()) {
							UserRef scm = new UserRef();
							
							//_id = integer primary key autoincrement = 0
							//uuid text = 1
							//userUUID integer = 2
							//date text = 3
							
							scm.userName = cscm.getString(3);
							scm.userId = cscm.getLong(2);
							
							scms.add(scm);
							
							cscm.moveToNext();
						}
						cscm.close();
						
						// When getCircleMap is false, members is never assigned here.
						sg.members = scms;
					}
					
					sgs.add(sg);
					
					csg.moveToNext();
				}
				csg.close();
				
				u.circles = sgs;
			}

			c.moveToNext();
		}
		c.close();

		return u;
	}

}
