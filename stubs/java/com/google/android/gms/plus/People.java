// Stand-in for Google+'s People API: the person of each Google account and the people visible to them, seeded by the host.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class People {

	public static class LoadPeopleResult extends Result<List<Person>> {
		LoadPeopleResult(Status status, List<Person> people) {
			super(status, people);
		}

		public List<Person> getPersonBuffer() {
			return data;
		}

		/** All the people come in one page. */
		public String getNextPageToken() {
			return null;
		}
	}

	private static final Map<String, List<Person>> circles = new HashMap<String, List<Person>>();

	/** Seeds the person of a Google account and the people visible to them. */
	public static void seed(String account, Person person, Person... visible) {
		List<Person> circle = new ArrayList<Person>(Arrays.asList(visible));
		circle.add(0, person);
		circles.put(account, circle);
	}

	private static List<Person> circle(GoogleApiClient client) {
		List<Person> circle = circles.get(Plus.API.check(client));
		return circle == null ? new ArrayList<Person>() : circle;
	}

	public Person getCurrentPerson(GoogleApiClient client) {
		List<Person> circle = circle(client);
		return circle.isEmpty() ? null : circle.get(0);
	}

	public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
		List<Person> circle = circle(client);
		return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(new Status(GamesStatusCodes.STATUS_OK),
				new ArrayList<Person>(circle.subList(Math.min(1, circle.size()), circle.size()))));
	}
}
