package com.google.firebase.l;

import com.google.android.gms.tasks.Task;

/** Gives the stored heartbeats as a header value. */
public interface j {
  /** The stored heartbeats, gzipped JSON in URL-safe Base64; empty while the user is locked. */
  Task<String> a();
}
