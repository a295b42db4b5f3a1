package com.google.firebase.o;

import java.util.HashSet;
import java.util.Set;

/** The process-wide registry of library versions that are not published as components. */
public class e_2 {
  private static final e_2 INSTANCE = new e_2();

  private final Set<g_2> versions = new HashSet<>();

  private e_2() {}

  public static e_2 a() {
    return INSTANCE;
  }

  /** The registered versions. */
  public Set<g_2> b() {
    return versions;
  }
}
