package com.google.firebase.o;

import com.google.firebase.components.n;
import com.google.firebase.components.u;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i {

  private final String a;
  private final e_2 b;

  d_2(Set<g_2> controllers, e_2 registrar) {
    this.a = d(controllers);
    this.b = registrar;
  }

  public static n<i> b() {
    n.b_2 builder = n.a(i.class);
    builder.b(u.k(g_2.class));
    builder.e(c -> new d_2(c.b(g_2.class), e_2.a()));
    return builder.c();
  }

  /**
   * Joins "name/version" pairs with single spaces and no trailing space. Two entries a,1 and b,2
   * give "a/1 b/2", and an empty set gives "".
   */
  private static String d(Set<g_2> controllers) {
    StringBuilder agent = new StringBuilder();
    for (Iterator<g_2> iter = controllers.iterator(); iter.hasNext(); ) {
      g_2 p = iter.next();
      agent.append(p.b()).append('/').append(p.c());
      if (iter.hasNext()) {
        agent.append(' ');
      }
    }
    return agent.toString();
  }

  @Override
  public String a() {
    if (b.b().isEmpty()) {
      return a;
    }
    return a + ' ' + d(b.b());
  }
}
