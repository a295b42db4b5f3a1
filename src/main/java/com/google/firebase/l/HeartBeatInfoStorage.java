/*
 * Stores heartbeats in a SharedPreferences file of their own, named from a fixed prefix and the
 * persistence key. Each key is a user agent and each value is a set of UTC day strings.
 * storeHeartBeat adds one day, getAllHeartBeats reads every agent back with its days sorted, and
 * deleteAllHeartBeats empties the file. All three are synchronized on the storage object, so one
 * instance never interleaves them.
 */
package com.google.firebase.l;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import com.google.firebase.heartbeatinfo.HeartBeatResult;

/**
 * Keeps heartbeats per persistence key in SharedPreferences: each user agent maps to the set of
 * dates (yyyy-MM-dd, UTC) on which a heartbeat was recorded for it.
 */
public class HeartBeatInfoStorage {
  /**
   * Joined with the persistence key, so each key gets its own file, e.g. prefix plus "k" for key
   * "k".
   */
  private static final String PREFERENCES_NAME = "FirebaseHeartBeat";

  private final SharedPreferences preferences;

  public HeartBeatInfoStorage(Context context, String persistenceKey) {
    this.preferences =
        context.getSharedPreferences(PREFERENCES_NAME + persistenceKey, Context.MODE_PRIVATE);
  }

  /** Records the day of millis for userAgent; a day already recorded for it is kept once. */
  synchronized void storeHeartBeat(long millis, String userAgent) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    // Fixing UTC makes the day the same whichever time zone the device is in.
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The set returned by getStringSet must not be changed, so a copy is written back.
    Set<String> dates = new HashSet<>(preferences.getStringSet(userAgent, new HashSet<>()));
    // The set removes repeats, so several heartbeats for one agent on one day leave one entry.
    dates.add(format.format(new Date(millis)));
    // commit() writes synchronously on this background path; its boolean result is not checked.
    preferences.edit().putStringSet(userAgent, dates).commit();
  }

  /** Every stored user agent with its dates. */
  synchronized List<HeartBeatResult> getAllHeartBeats() {
    List<HeartBeatResult> heartBeats = new ArrayList<>();
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      @SuppressWarnings("unchecked")
      List<String> dates = new ArrayList<>((Set<String>) entry.getValue());
      // Plain string order equals day order for the zero-padded year-month-day form.
      Collections.sort(dates);
      heartBeats.add(HeartBeatResult.create(entry.getKey(), dates));
    }
    return heartBeats;
  }

  /** Deletes every stored heartbeat. */
  synchronized void deleteAllHeartBeats() {
    // Clears every key in this file, so no agent survives a drain.
    preferences.edit().clear().commit();
  }
}
