/*
 * Serializable snapshot of the author of a training, sent with trainings under JSON keys set by
 * Gson annotations. fromUser builds one from a User and toUser turns it back into a new User.
 */
package com.obtania.android.track;

import com.obtania.android.user.User;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * It contains info about the user who has created and published a training
 */
public class UserProxy implements Serializable {

	/**
	 * Training writes this class into a parcel with writeSerializable, so serialized forms must
	 * stay readable.
	 */
	public static final long serialVersionUID = 1L;
	
	@SerializedName("BestSport") public String bestSport;
	@SerializedName("Country") public String country;
	@SerializedName("Gender") public boolean gender;
	@SerializedName("HasImage") public boolean hasImage;
	@SerializedName("Id") public long id;
	@SerializedName("Lastimageedit") public String lastImageEdit;
	@SerializedName("Name") public String name;
	@SerializedName("Surname") public String surname;
	
	public void setId(long id) {
		this.id = id;
	}
	public String getSurname() {
		return surname;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	/**
	 * Country goes into state, active is always true, and hasImage is not carried back.
	 */
	public User toUser() {
		User u = new User();
		u.uuid = id;
		u.name = name;
		u.surname = surname;
		u.bestSport = bestSport;
		u.state = country;
		u.gender = gender;
		u.active = true;
		u.lastImageEdit = lastImageEdit;
		return u;
	}
	public String getName() {
		return name;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public boolean isGender() {
		return gender;
	}
	public boolean isHasImage() {
		return hasImage;
	}
	public void setBestSport(String bestSport) {
		this.bestSport = bestSport;
	}
	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}
	public void setGender(boolean gender) {
		this.gender = gender;
	}
	
	/**
	 * hasImage comes from u.hasLastImageEdit(), and lastImageEdit itself is not set, so toUser on
	 * the result gives a User with null lastImageEdit.
	 */
	public static UserProxy fromUser(User u) {
		UserProxy up = new UserProxy();
		up.setGender(u.gender);
		up.setHasImage(u.hasLastImageEdit());
		up.setId(u.uuid);
		up.setName(u.getTrimmedName());
		up.setSurname(u.getTrimmedSurname());
		up.setCountry(u.state);
		up.setBestSport(u.bestSport);
		return up;
	}
	
}
