package com.google.firebase.l;

import java.util.List;

/** One user agent with the dates on which a heartbeat was recorded for it. */
public final class m {
  private final String userAgent;
  private final List<String> dates;

  m(String userAgent, List<String> dates) {
    this.userAgent = userAgent;
    this.dates = dates;
  }

  /** The user agent. */
  public String c() {
    return userAgent;
  }

  /** The dates, yyyy-MM-dd in UTC, oldest first. */
  public List<String> b() {
    return dates;
  }
}
