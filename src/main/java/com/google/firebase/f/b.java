package com.google.firebase.f;

/**
 * One shared, stateless instance. Each call to a() builds a new c_2 from the given container.
 */
final class b implements com.google.firebase.components.g_2 {
   private static final b a = new b();

   private b() {
   }

   public static com.google.firebase.components.g_2 b() {
      return a;
   }

   @Override
   public Object a(com.google.firebase.components.e_2 container) {
      return c_2.access$2200(container);
   }
}
