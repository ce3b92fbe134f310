// Stand-in for a Google+ person, seeded by the host; the profile fields the host leaves unset are not shared (null, 0).
package com.google.android.gms.plus.model.people;

public class Person {

	public static class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final String id;
	private final String displayName;
	public String birthday, language, nickname, url, imageUrl;
	public int gender, plusOneCount;

	public Person(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getBirthday() {
		return birthday;
	}

	public int getGender() {
		return gender;
	}

	public String getLanguage() {
		return language;
	}

	public String getNickname() {
		return nickname;
	}

	public int getPlusOneCount() {
		return plusOneCount;
	}

	public String getUrl() {
		return url;
	}

	public Image getImage() {
		return imageUrl == null ? null : new Image(imageUrl);
	}
}
