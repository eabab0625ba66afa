/*
 * Process-wide registry of e_2 entries, built lazily by a() with double-checked locking; the
 * volatile field makes the new instance visible to other threads. b() hands out a read-only view.
 */
package com.google.firebase.f;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class d_2 {
   private static volatile d_2 b;
   private final Set<e_2> a;

   d_2() {
      this.a = new HashSet();
   }

   public static d_2 a() {
      d_2 result = b;
      if (result == null) {
         synchronized(d_2.class) {
            result = b;
            if (result == null) {
               result = new d_2();
               b = result;
            }
         }
      }

      return result;
   }

   Set<e_2> b() {
      synchronized(this.a) {
         return Collections.unmodifiableSet(this.a);
      }
   }
}
