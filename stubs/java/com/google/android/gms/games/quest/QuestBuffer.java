// Stand-in for Google Play games services' QuestBuffer: the quests of a load.
package com.google.android.gms.games.quest;

import java.util.ArrayList;

public class QuestBuffer extends ArrayList<Quest> {
}
