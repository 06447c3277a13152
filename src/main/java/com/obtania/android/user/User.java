package com.obtania.android.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtania.android.MainApp;
import com.obtania.android.net.UserRESTClient;

import app.social.SocialGroup;
import app.local.storage.LocalDatabase;
import app.util.DateUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.List;

/**
 * La classe che contiene i dati dell'utente
 * Usata anche come supporto al parsing JSON dei dati utente
 */
public class User implements Parcelable {

	/**
	 * ID dell'utente
	 */
	@SerializedName("Uuid") public long uuid;

	/**
	 * Indirizzo e-mail
	 */
	@SerializedName("Email") public String email;

	/**
	 * Password
	 */
	public String password;

	/**
	 * Nome
	 */
	@SerializedName("Name") public String name;

	/**
	 * Cognome
	 */
	@SerializedName("Surname") public String surname;

	/**
	 * Data di nascita
	 */
	@SerializedName("Birthday") public String birthday;

	/**
	 * Sesso
	 */
	@SerializedName("Gender") public boolean gender;

	/**
	 * Altezza
	 */
	@SerializedName("Height") public int height;

	/**
	 * Peso
	 */
	@SerializedName("Weight") public int weight;

	/**
	 * Città di residenza
	 */
	@SerializedName("City") public String city;

	/**
	 * Nazione di residenza
	 */
	@SerializedName("State") public String state;

	/**
	 * Disciplina preferita
	 */
	@SerializedName("Bestsport") public String bestSport;

	/**
	 * Data di ultima modifica al profilo dell'utente
	 */
	@SerializedName("Lastedit") public String lastEdit;

	/**
	 * Data di ultima modifica dell'immagine profilo
	 */
	@SerializedName("Lastimageedit") public String lastImageEdit;

	/**
	 * Latitudine della posizione più recente dell'utente
	 */
	@SerializedName("Lastlatitude") public float lastLatitude; // Ultima posizione utente

	/**
	 * Longitudine della posizione più recente dell'utente
	 */
	@SerializedName("Lastlongitude") public float lastLongitude; // Ultima posizione utente

	/**
	 * Altitudine della posizione più recente dell'utente
	 */
	@SerializedName("Lastaltitude") public int lastAltitude; // Ultima posizione utente

	/**
	 * Data dell'ultima posizione dell'utente salvata
	 */
	@SerializedName("Lastpositiontime") public String lastPositionTime;

	/**
	 * Velocità massima
	 */
	@SerializedName("Maxspeed") public float maxSpeed;

	/**
	 * Velocità media
	 */
	@SerializedName("Avgspeed") public float avgSpeed;

	/**
	 * Allenamento più lungo
	 */
	@SerializedName("Longesttraining") public int longestTraining;

	/**
	 * Tipo di account
	 */
	@SerializedName("Accounttype") public int accountType;

	/**
	 * Data di registrazione dell'utente
	 */
	@SerializedName("Signupdate") public String signupDate;

	/**
	 * Flag "YouAreFollower" ricevuto dal server
	 */
	@SerializedName("YouAreFollower") public boolean youAreFollower;

	/**
	 * Flag "YouAreFollowing" ricevuto dal server
	 */
	@SerializedName("YouAreFollowing") public boolean youAreFollowing;

	/**
	 * TRUE se l'utente è attivo, FALSE altrimenti
	 */
	public boolean active;

	/**
	 * La lista delle circles dell'utente
	 */
	public List<SocialGroup> circles;
	
/**
 * COSTRUTTORE
 */
	public User() {}
	
/**
 * COSTRUTTORE
 * @param in Pacchetto parcella
 */
	public User(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them. Adding, removing or
		// reordering a field on only one side shifts every later value. circles is neither written
		// nor read, so it is null after unparcelling.
		this.uuid = in.readLong();
		this.email = in.readString();
		this.password = in.readString();
		this.name = in.readString();
		this.surname = in.readString();
		this.birthday = in.readString();
		// Booleans travel as ints: 1 means true, and any other value means false.
		this.gender = in.readInt() == 1;
		this.height = in.readInt();
		this.weight = in.readInt();
		this.city = in.readString();
		this.state = in.readString();
		this.bestSport = in.readString();
		this.lastEdit = in.readString();
		this.lastImageEdit = in.readString();
		this.lastLatitude = in.readFloat();
		this.lastLongitude = in.readFloat();
		this.lastAltitude = in.readInt();
		this.lastPositionTime = in.readString();
		this.maxSpeed = in.readFloat();
		this.avgSpeed = in.readFloat();
		this.longestTraining = in.readInt();
		this.accountType = in.readInt();
		this.signupDate = in.readString();
		this.youAreFollower = in.readInt() == 1;
		this.youAreFollowing = in.readInt() == 1;
		this.active = in.readInt() == 1;
	}

	/**
	 * Setta l'uuid dell'utente
	 * @param uuid
	 */
	public void setUuid(long uuid) {
		this.uuid = uuid;
	}

	/**
	 * Se l'utente ha impostato la data di nascita, ne calcola l'età (in anni).
	 * Altrimenti, restituisce -1
	 * @return
	 */
	public int getAge(){
		// A null, empty or whitespace-only birthday gives -1, and so does a string that
		// DateUtils.parseCalendar cannot turn into a Calendar.
		if(this.birthday == null || this.birthday.trim().length() == 0)
			return -1;

		Calendar cBirthday = DateUtils.parseCalendar(this.birthday);

		if(cBirthday == null)
			return -1;

		Calendar cToday = Calendar.getInstance();

		// Calendar years, less one while this year's birthday (month, then day) is still to come.
		int diff = cToday.get(Calendar.YEAR) - cBirthday.get(Calendar.YEAR);
		if (cToday.get(Calendar.MONTH) < cBirthday.get(Calendar.MONTH)
				|| (cToday.get(Calendar.MONTH) == cBirthday.get(Calendar.MONTH)
						&& cToday.get(Calendar.DAY_OF_MONTH) < cBirthday.get(Calendar.DAY_OF_MONTH)))
			diff--;

		return diff;

	}

	/**
	 * Setta la data di ultima modifica alla foto profilo
	 * @param lastImageEdit
	 */
	public void setLastImageEdit(String lastImageEdit) {
		this.lastImageEdit = lastImageEdit;
	}

	/**
	 * Restitutuisce il nome dell'utente (trimmed)
	 * @return
	 */
	public String getTrimmedName(){
		// Returns null, not an empty string, when no name is set.
		if(this.name == null)
			return null;
		return this.name.trim();
	}

	/**
	 * Restituisce il percordo della foto
	 * @return Percorso della foto
	 */
	public String getPicturePath(){
		// The current user's picture path comes from the local cache by uuid. Other users' paths
		// come from UserRESTClient.
		if(this.isCurrentUser()){
			return LocalDatabase.getInstance(MainApp.instance).pictureStorage.getUserPicturePath(Long.valueOf(this.uuid));
		} else{
			return UserRESTClient.getUserPicturePath(this, 0);
		}
	}

	/**
	 * Controlla se il parametro ricevuto in ingresso e l'utente attuale representano lo stesso utente
	 * @param user Oggetto User da controllare
	 * @return
	 */
	public boolean isSameUser(User user){
		// Identity is the uuid alone: two objects with different names but the same uuid are the
		// same user. null is never the same user.
		return user != null && this.uuid == user.uuid;
	}

	@Override
	public boolean equals(Object object) {
		// equals delegates to isSameUser, so it compares only uuid and returns false for null or
		// non-User objects. hashCode must stay consistent with this.
		if(object instanceof User){
			return this.isSameUser((User)object);
		}
		return false;
	}

	/**
	 * Controlla se questo utente è l'utente attuale
	 * @return
	 */
	public boolean isCurrentUser(){
		// If there is no current user, the result is false.
		return this.isSameUser(MainApp.instance.getCurrentUser());
	}

	/**
	 * Restituisce il cognome dell'utente (trimmed)
	 * @return
	 */
	public String getTrimmedSurname(){
		if(this.surname == null)
			return null;
		return this.surname.trim();
	}


	/**
	 * Setta l'altezza dell'utente
	 * @param height Altezza
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Controlla se è impostata la data di ultima modifica della foto profilo
	 * @return
	 */
	public boolean hasLastImageEdit() {
		// Only null counts as unset; an empty string counts as set.
		return this.lastImageEdit != null;
	}

	/**
	 * Restituisce il nome completo dell'utente
	 * @return
	 */
	public String getFullName() {
		// A null part is rendered as the text "null", so a missing surname yields the name
		// followed by " null".
		return this.name + " " + this.surname;
	}

	/**
	 * @see Parcelable
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @see Parcelable
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the User(Parcel) constructor field by field. circles is not
		// written.
		dest.writeLong(this.uuid);
		dest.writeString(this.email);
		dest.writeString(this.password);
		dest.writeString(this.name);
		dest.writeString(this.surname);
		dest.writeString(this.birthday);
		dest.writeInt(this.gender?1:0);
		dest.writeInt(this.height);
		dest.writeInt(this.weight);
		dest.writeString(this.city);
		dest.writeString(this.state);
		dest.writeString(this.bestSport);
		dest.writeString(this.lastEdit);
		dest.writeString(this.lastImageEdit);
		dest.writeFloat(this.lastLatitude);
		dest.writeFloat(this.lastLongitude);
		dest.writeInt(this.lastAltitude);
		dest.writeString(this.lastPositionTime);
		dest.writeFloat(this.maxSpeed);
		dest.writeFloat(this.avgSpeed);
		dest.writeInt(this.longestTraining);
		dest.writeInt(this.accountType);
		dest.writeString(this.signupDate);
		dest.writeInt(this.youAreFollower ? 1 : 0);
		dest.writeInt(this.youAreFollowing ? 1 : 0);
		dest.writeInt(this.active ? 1 : 0);
	}

	/**
	 * @see Object
	 */
	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of uuid, so 1 and 4294967297 both hash to 1. This is allowed
		// because equals still compares the full long.
		return (int) (this.uuid);
	}

	/**
	 * @see Object
	 */
	@Override
	public String toString() {
		return new StringBuilder("User [uuid=").append(uuid).append(", email=").append(email)
				.append(", password=").append(password == null ? null : "****").append(", name=").append(name)
				.append(", surname=").append(surname).append(", birthday=").append(birthday)
				.append(", gender=").append(gender).append(", height=").append(height)
				.append(", weight=").append(weight).append(", city=").append(city)
				.append(", state=").append(state).append(", bestSport=").append(bestSport)
				.append(", lastEdit=").append(lastEdit).append(", lastLatitude=").append(lastLatitude)
				.append(", lastLongitude=").append(lastLongitude).append(", lastAltitude=")
				.append(lastAltitude).append(", lastPositionTime=").append(lastPositionTime)
				.append(", maxSpeed=").append(maxSpeed).append(", avgSpeed=").append(avgSpeed)
				.append(", longestTraining=").append(longestTraining).append(", accountType=")
				.append(accountType).append(", circles=").append(circles).append("]").toString();
	}

	/**
	 * @see Parcelable
	 */
	public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {

		// Android looks up CREATOR by name to rebuild a User from a Parcel.
		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/**
	 * Setta la città di residenza
	 * @param city
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * Setta l'ultima data di edit
	 * @param lastEdit Data di ultima modifica
	 */
	public void setLastEdit(String lastEdit) {
		this.lastEdit = lastEdit;
	}

	/**
	 * Setta il peso
	 * @param weight Peso
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Restituisce il flag youAreFollower
	 * @return
	 */
	public boolean isYouAreFollower() {
		return this.youAreFollower;
	}
}
