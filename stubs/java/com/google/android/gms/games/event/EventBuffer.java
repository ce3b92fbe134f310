// Stand-in for Google Play games services' EventBuffer: the events of a load.
package com.google.android.gms.games.event;

import java.util.ArrayList;

public class EventBuffer extends ArrayList<Event> {
}
