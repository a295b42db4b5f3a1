/*
 * Immutable pair of library name and version. Equality and hashing use both fields, so a set keeps
 * a given pair only once, e.g. in the user-agent sets.
 */
package com.google.firebase.o;

/** A library's name and version, as published in the user agent. */
public final class LibraryVersion {
  private final String name;
  private final String version;

  private LibraryVersion(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public static LibraryVersion create(String name, String version) {
    return new LibraryVersion(name, version);
  }

  /** The library name. */
  public String getLibraryName() {
    return name;
  }

  /** The library version. */
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LibraryVersion)) {
      return false;
    }
    LibraryVersion other = (LibraryVersion) o;
    // Both fields are compared with equals, so a null name or version throws here.
    return name.equals(other.name) && version.equals(other.version);
  }

  @Override
  public int hashCode() {
    // For "a" and "1": 97 * 31 + 49 = 3056.
    return name.hashCode() * 31 + version.hashCode();
  }
}
