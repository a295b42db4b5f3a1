package com.google.firebase.o;

/** Publishes the user agent built from the registered library versions. */
public interface i {
  /** The user agent, "name/version" pairs joined by spaces. */
  String a();
}
