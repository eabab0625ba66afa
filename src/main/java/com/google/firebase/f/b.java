package com.google.firebase.f;

/**
 * One shared, stateless instance. Each call to create() builds a new c_2 from the given container.
 */
final class b implements com.google.firebase.components.ComponentFactory {
   private static final b a = new b();

   private b() {
   }

   public static com.google.firebase.components.ComponentFactory b() {
      return a;
   }

   @Override
   public Object create(com.google.firebase.components.ComponentContainer container) {
      return c_2.access$2200(container);
   }
}
