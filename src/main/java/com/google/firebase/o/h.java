package com.google.firebase.o;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.u;

/**
 * Creates components that publish a library's name and version.
 */
public class h {

  public static n<?> a(String name, String version) {
    return n.g(g_2.a(name, version), g_2.class);
  }

  /**
   * Unlike a(), the version is computed when the component is created, by passing the injected
   * Context to versionExtractor.
   */
  public static n<?> b(
      String name, final a_2<Context> versionExtractor) {
    n.b_2 builder =
        n.h(g_2.class);
    builder.b(u.i(Context.class));
    builder.e(c -> g_2.a(name, versionExtractor.a(c.a(Context.class))));
    return builder.c();
  }

  /** Derives a version string from the given dependency. */
  public interface a_2<T> {
    String a(T t);
  }
}
