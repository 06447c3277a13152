/*
 * Translates sport strings into positions and display names from two parallel string-array
 * resources, and picks the training mode to treat as dominant from a user's best sport and recent
 * trainings.
 */
package app.tracking;

import android.content.Context;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.logic.Mode;
import com.obtania.android.track.Training;
import com.obtania.android.user.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SportMapper {

	/**
	 * Position 0 counts as not known, so a value matching only the first entry returns false just
	 * like no match.
	 */
	public static final boolean isKnownSport(Context context, String sport) {
		String[] sportValues = context.getResources().getStringArray(R.array.sports_string_values);
		int foundItem = 0;
		for (int i = 0; i < sportValues.length; i++) {
			if (sportValues[i].equals(sport)) foundItem = i;
		}
		return foundItem != 0;
	}
	
	/**
	 * An unknown sport yields the first name; with duplicate values the last match wins.
	 */
	public static final String getSportName(String sport) {
		String[] sportNames = MainApp.instance.getResources().getStringArray(R.array.sports_string);
		String[] sportValues = MainApp.instance.getResources().getStringArray(R.array.sports_string_values);
		int foundItem = 0;
		for (int i = 0; i < sportValues.length; i++) {
			if (sportValues[i].equals(sport)) foundItem = i;
		}
		return sportNames[foundItem];
	}
	
	public static final int getSportIndex(String sport) {
		String[] sportValues = MainApp.instance.getResources().getStringArray(R.array.sports_string_values);
		for (int i = 0; i < sportValues.length; i++) {
			if (sportValues[i].equals(sport)) {
				return i;
			}
		}
		return 0;
	}

	// weight per position in the training list
	public static final float[] gradeFactors = new float[]{
		1.5f, 1.25f, 1.1f, 1.0f, 0.9f, 0.75f, 0.5f
	};
	
	public static Mode getDominantMode(User user, List<Training> trainings) {
		Mode currentMode = null;
		if (user != null) {
			// each sport maps to a single-bit mode id
			int modeId = 1;
			// Positions 2 to 12 map to 2 to the power of position minus one; anything else,
			// including unknown sports, keeps 1.
			int sportIndex = SportMapper.getSportIndex(user.bestSport);
			switch (sportIndex) {
			case 2: modeId = 2; break;
			case 3: modeId = 4; break;
			case 4: modeId = 8; break;
			case 5: modeId = 16; break;
			case 6: modeId = 32; break;
			case 7: modeId = 64; break;
			case 8: modeId = 128; break;
			case 9: modeId = 256; break;
			case 10: modeId = 512; break;
			case 11: modeId = 1024; break;
			case 12: modeId = 2048; break;
			}
			currentMode = new Mode(modeId);
		}
		
		Map<Mode, Float> modeGrades = new HashMap<Mode, Float>();
		
		// Only the first seven trainings are weighted, by list position. Example: modes A, B, A
		// score A 2.6 and B 1.25, so A wins.
		for (int i = 0; trainings != null && i < trainings.size() && i < gradeFactors.length; i++) {
			Float grade = modeGrades.get(trainings.get(i).mode);
			if (grade == null) grade = 0f;
			float mappedGrade = grade + gradeFactors[i];
			modeGrades.put(trainings.get(i).mode, mappedGrade);
		}

		// Any graded mode overrides the user's default; with no trainings the default stays, and
		// with no user either the result is null. Equal top grades are decided by HashMap
		// iteration order.
		float maxGrade = 0;
		for (Map.Entry<Mode, Float> modeGrade : modeGrades.entrySet()) {
			if (modeGrade.getValue() > maxGrade) {
				maxGrade = modeGrade.getValue();
				currentMode = modeGrade.getKey();
			}
		}
		return currentMode;
	}
}
