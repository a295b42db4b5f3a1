package com.google.firebase.o;

/** A library's name and version, as published in the user agent. */
public final class g_2 {
  private final String name;
  private final String version;

  private g_2(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public static g_2 a(String name, String version) {
    return new g_2(name, version);
  }

  /** The library name. */
  public String b() {
    return name;
  }

  /** The library version. */
  public String c() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof g_2)) {
      return false;
    }
    g_2 other = (g_2) o;
    return name.equals(other.name) && version.equals(other.version);
  }

  @Override
  public int hashCode() {
    return name.hashCode() * 31 + version.hashCode();
  }
}
