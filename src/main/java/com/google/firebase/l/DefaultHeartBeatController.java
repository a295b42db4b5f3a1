/*
 * Records heartbeats and drains them into a compressed header. registerHeartBeat stores the
 * current user agent for today, and getHeartBeatsHeader reads every stored heartbeat, deletes it,
 * and returns the set as gzipped, URL-safe Base64 JSON. Both run as Tasks on one single-thread
 * executor and also lock the controller, so a read and a store never overlap. component() wires in
 * Context, the app's persistence key, the consumer set and the user-agent provider. While the user
 * is still locked, neither path touches storage.
 */
package com.google.firebase.l;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatController;
import com.google.firebase.heartbeatinfo.HeartBeatResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultHeartBeatController implements HeartBeatController, HeartBeatInfo {
  /**
   * Through the private constructor, each get() builds a new HeartBeatInfoStorage over the file
   * chosen by the persistence key.
   */
  private final Provider<HeartBeatInfoStorage> storageProvider;
  /**
   * Only its size is read: an empty set turns registerHeartBeat into a no-op.
   */
  private final Set<HeartBeatConsumer> consumers;
  private final Executor backgroundExecutor;
  private final Provider<UserAgentPublisher> userAgentProvider;
  private final Context applicationContext;

  private static final ThreadFactory THREAD_FACTORY =
      r -> new Thread(r, "heartbeat-information-executor");

  private DefaultHeartBeatController(
      Context context,
      String persistenceKey,
      Set<HeartBeatConsumer> consumers,
      Provider<UserAgentPublisher> userAgentPublisher) {
    // With a core size of 0, a maximum of 1 and an unbounded queue, tasks run one at a time on a
    // single thread that exits after 30 idle seconds.
    this(
        () -> new HeartBeatInfoStorage(context, persistenceKey),
        consumers,
        new ThreadPoolExecutor(
            /*corePoolSize=*/ 0,
            /*maximumPoolSize=*/ 1,
            /*keepAliveTime=*/ 30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            THREAD_FACTORY),
        userAgentPublisher,
        context);
  }

  /**
   * Builds the component for this controller together with its dependencies.
   */
  public static Component<DefaultHeartBeatController> component() {
    // Publishes the one instance under its own class and both interfaces, so a request for any of
    // the three gets it.
    Component.Builder builder =
        Component.builder(DefaultHeartBeatController.class, HeartBeatController.class, HeartBeatInfo.class);
    builder.add(Dependency.required(Context.class));
    // FirebaseApp is needed only for its persistence key, which picks the storage file.
    builder.add(Dependency.required(com.google.firebase.FirebaseApp.class));
    builder.add(Dependency.setOf(HeartBeatConsumer.class));
    builder.add(Dependency.requiredProvider(UserAgentPublisher.class));
    builder.factory(
        c ->
            new DefaultHeartBeatController(
                c.get(Context.class),
                c.get(com.google.firebase.FirebaseApp.class).getPersistenceKey(),
                c.setOf(HeartBeatConsumer.class),
                c.getProvider(UserAgentPublisher.class)));
    return builder.build();
  }

  @Override
  public com.google.android.gms.tasks.Task<String> getHeartBeatsHeader() {
    // While the user is locked, no storage is read and the task completes at once with an empty
    // header.
    if (!androidx.core.os.UserManagerCompat.isUserUnlocked(applicationContext)) {
      return com.google.android.gms.tasks.Tasks.forResult("");
    }

    // Any IOException or JSONException thrown by readHeartBeatsHeader fails the returned Task
    // instead of reaching the caller.
    return com.google.android.gms.tasks.Tasks.call(backgroundExecutor, this::readHeartBeatsHeader);
  }

  public com.google.android.gms.tasks.Task<Void> registerHeartBeat() {
    // With no registered consumers there is nothing to record, so the task completes at once
    // with null.
    if (consumers.size() <= 0) {
      return com.google.android.gms.tasks.Tasks.forResult(null);
    }
    if (!androidx.core.os.UserManagerCompat.isUserUnlocked(applicationContext)) {
      return com.google.android.gms.tasks.Tasks.forResult(null);
    }
    // The day is taken from the clock when the background task runs, not when this method is
    // called.
    return com.google.android.gms.tasks.Tasks.call(backgroundExecutor, this::storeHeartBeat);
  }

  private String readHeartBeatsHeader() throws IOException, JSONException {
    // Both readHeartBeatsHeader() and storeHeartBeat() lock this, so reading the stored heartbeats
    // and recording a new one never interleave.
    synchronized (this) {
      HeartBeatInfoStorage heartBeatStorage = storageProvider.get();
      // Reading and deleting under one lock means each stored heartbeat goes into exactly one
      // header, and a store cannot slip in between and be erased unread.
      List<HeartBeatResult> heartBeats = heartBeatStorage.getAllHeartBeats();
      heartBeatStorage.deleteAllHeartBeats();
      JSONArray rawHeartBeats = new JSONArray();

      for (int i = 0; i < heartBeats.size(); i++) {
        HeartBeatResult heartBeatResult = heartBeats.get(i);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("agent", heartBeatResult.getUserAgent());
        // The dates arrive sorted from storage, so each agent's list is in day order.
        jsonObject.put("dates", new JSONArray(heartBeatResult.getUsedDates()));
        rawHeartBeats.put(jsonObject);
      }

      JSONObject heartbeatsMap = new JSONObject();
      heartbeatsMap.put("heartbeats", rawHeartBeats);
      heartbeatsMap.put("version", "2");

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Close order matters: try-with-resources closes gzip first, which writes the gzip trailer
      // through base64 before base64 closes and emits its last characters. bytes is read only
      // after both are closed.
      try (Base64OutputStream base64 =
              new Base64OutputStream(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
          GZIPOutputStream gzip = new GZIPOutputStream(base64)) {
        gzip.write(heartbeatsMap.toString().getBytes("UTF-8"));
      }

      // URL-safe Base64 output is pure ASCII, so decoding it as UTF-8 gives the same characters.
      return bytes.toString("UTF-8");
    }
  }

  private Void storeHeartBeat() {
    synchronized (this) {
      HeartBeatInfoStorage heartBeatStorage = storageProvider.get();

      // The agent string is fetched from the provider on every store, so versions registered later
      // show up in newer heartbeats.
      heartBeatStorage.storeHeartBeat(System.currentTimeMillis(), userAgentProvider.get().getUserAgent());
      return null;
    }
  }

  /**
   * Package-private entry point that takes the executor and storage provider directly, instead of
   * building them as the private constructor does.
   */
  DefaultHeartBeatController(
      Provider<HeartBeatInfoStorage> storageProvider,
      Set<HeartBeatConsumer> consumers,
      Executor executor,
      Provider<UserAgentPublisher> userAgentProvider,
      Context context) {
    this.storageProvider = storageProvider;
    this.consumers = consumers;
    this.backgroundExecutor = executor;
    this.userAgentProvider = userAgentProvider;
    this.applicationContext = context;
  }
}
