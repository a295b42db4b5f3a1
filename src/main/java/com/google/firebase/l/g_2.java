package com.google.firebase.l;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.inject.Provider;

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

public class g_2 implements j, k {
  private final Provider<l> a;
  private final Set<h> d;
  private final Executor e;
  private final Provider<com.google.firebase.o.i> c;
  private final Context b;

  private static final ThreadFactory f =
      r -> new Thread(r, "heartbeat-information-executor");

  private g_2(
      Context context,
      String firebaseApp,
      Set<h> providers,
      Provider<com.google.firebase.o.i> userAgentPublisher) {
    // With a core size of 0, a maximum of 1 and an unbounded queue, tasks run one at a time on a
    // single thread that exits after 30 idle seconds.
    this(
        () -> new l(context, firebaseApp),
        providers,
        new ThreadPoolExecutor(
            /*corePoolSize=*/ 0,
            /*maximumPoolSize=*/ 1,
            /*keepAliveTime=*/ 30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            f),
        userAgentPublisher,
        context);
  }

  /**
   * Builds the component for this controller together with its dependencies.
   */
  public static Component<g_2> b() {
    Component.Builder builder =
        Component.builder(g_2.class, j.class, k.class);
    builder.add(Dependency.required(Context.class));
    builder.add(Dependency.required(com.google.firebase.FirebaseApp.class));
    builder.add(Dependency.setOf(h.class));
    builder.add(Dependency.requiredProvider(com.google.firebase.o.i.class));
    builder.factory(
        c ->
            new g_2(
                c.get(Context.class),
                c.get(com.google.firebase.FirebaseApp.class).getPersistenceKey(),
                c.setOf(h.class),
                c.getProvider(com.google.firebase.o.i.class)));
    return builder.build();
  }

  @Override
  public com.google.android.gms.tasks.Task<String> a() {
    if (!androidx.core.os.UserManagerCompat.isUserUnlocked(b)) {
      return com.google.android.gms.tasks.Tasks.forResult("");
    }

    return com.google.android.gms.tasks.Tasks.call(e, this::d);
  }

  public com.google.android.gms.tasks.Task<Void> j() {
    // With no registered h providers there is nothing to record, so the task completes at once
    // with null.
    if (d.size() <= 0) {
      return com.google.android.gms.tasks.Tasks.forResult(null);
    }
    if (!androidx.core.os.UserManagerCompat.isUserUnlocked(b)) {
      return com.google.android.gms.tasks.Tasks.forResult(null);
    }
    return com.google.android.gms.tasks.Tasks.call(e, this::g);
  }

  private String d() throws IOException, JSONException {
    // Both d() and g() lock this, so reading the stored heartbeats and recording a new one never
    // interleave.
    synchronized (this) {
      l heartBeatStorage = a.get();
      List<m> heartBeats = heartBeatStorage.c();
      heartBeatStorage.b();
      JSONArray rawHeartBeats = new JSONArray();

      for (int i = 0; i < heartBeats.size(); i++) {
        m heartBeatResult = heartBeats.get(i);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("agent", heartBeatResult.c());
        jsonObject.put("dates", new JSONArray(heartBeatResult.b()));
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

  private Void g() {
    synchronized (this) {
      l heartBeatStorage = a.get();

      heartBeatStorage.e(System.currentTimeMillis(), c.get().a());
      return null;
    }
  }

  g_2(
      Provider<l> storageProvider,
      Set<h> providers,
      Executor executor,
      Provider<com.google.firebase.o.i> userAgentProvider,
      Context context) {
    this.a = storageProvider;
    this.d = providers;
    this.e = executor;
    this.c = userAgentProvider;
    this.b = context;
  }
}
