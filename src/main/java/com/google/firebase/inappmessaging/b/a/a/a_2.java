/*
 * Declares the contract for a graph that yields a com.google.firebase.inappmessaging.j, plus its
 * builder a_3, whose five setters each return the builder for chaining before a() builds the
 * graph.
 */
package com.google.firebase.inappmessaging.b.a.a;

import com.google.android.datatransport.g;
import com.google.firebase.inappmessaging.b.a.b.v;
import com.google.firebase.inappmessaging.j;

public interface a_2 {
   j a();

   public interface a_3 {
      a_2.a_3 a(g transportFactory);

      a_2.a_3 a(d appComponent);

      a_2.a_3 a(com.google.firebase.inappmessaging.b.a.b.d apiModule);

      a_2.a_3 a(v eventModule);

      a_2.a_3 a(com.google.firebase.inappmessaging.b.a_2 settingsModule);

      a_2 a();
   }
}
