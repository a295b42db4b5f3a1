package com.google.firebase.l;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.google.firebase.components.n;
import com.google.firebase.components.u;
import com.google.firebase.m.b_2;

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
  private final b_2<l> a;
  private final Set<h> d;
  private final Executor e;
  private final b_2<com.google.firebase.o.i> c;
  private final Context b;

  private static final ThreadFactory f =
      r -> new Thread(r, "heartbeat-information-executor");

  private g_2(
      Context context,
      String firebaseApp,
      Set<h> providers,
      b_2<com.google.firebase.o.i> userAgentPublisher) {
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
  public static n<g_2> b() {
    n.b_2 builder =
        n.b(g_2.class, j.class, k.class);
    builder.b(u.i(Context.class));
    builder.b(u.i(com.google.firebase.h.class));
    builder.b(u.k(h.class));
    builder.b(u.j(com.google.firebase.o.i.class));
    builder.e(
        c ->
            new g_2(
                c.a(Context.class),
                c.a(com.google.firebase.h.class).l(),
                c.b(h.class),
                c.c(com.google.firebase.o.i.class)));
    return builder.c();
  }

  @Override
  public com.google.android.gms.tasks.g_2<String> a() {
    if (!androidx.core.os.j.a(b)) {
      return com.google.android.gms.tasks.j.e("");
    }

    return com.google.android.gms.tasks.j.c(e, this::d);
  }

  public com.google.android.gms.tasks.g_2<Void> j() {
    // With no registered h providers there is nothing to record, so the task completes at once
    // with null.
    if (d.size() <= 0) {
      return com.google.android.gms.tasks.j.e(null);
    }
    if (!androidx.core.os.j.a(b)) {
      return com.google.android.gms.tasks.j.e(null);
    }
    return com.google.android.gms.tasks.j.c(e, this::g);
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
      b_2<l> storageProvider,
      Set<h> providers,
      Executor executor,
      b_2<com.google.firebase.o.i> userAgentProvider,
      Context context) {
    this.a = storageProvider;
    this.d = providers;
    this.e = executor;
    this.c = userAgentProvider;
    this.b = context;
  }
}
