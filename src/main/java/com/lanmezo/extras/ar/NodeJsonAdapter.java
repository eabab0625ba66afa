package com.lanmezo.extras.ar;

import androidx.annotation.Keep;

import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Vector3;

import e.b.a.h_2;
import e.b.a.m;

import java.io.IOException;
import java.util.List;

/**
 * Write-only adapter. Each node is written as an object with its world position x, y and z;
 * reading throws.
 */
@Keep
public class NodeJsonAdapter extends h_2<Node> {

   private static final e.b.a.v MOSHI;
   private static final h_2<List<? extends Node>> JSON_ADAPTER;

   static {
      final e.b.a.v.a builder = new e.b.a.v.a();
      // Registering this adapter on its own builder makes the List<Node> adapter below use it for
      // each element.
      builder.c(Node.class, new NodeJsonAdapter());
      MOSHI = builder.d();

      JSON_ADAPTER = MOSHI.d(e.b.a.y.j(List.class, Node.class));
   }

   static h_2<List<? extends Node>> get() {
      return JSON_ADAPTER;
   }

   @Override
   public Node fromJson(final m reader) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void toJson(final e.b.a.s writer, final Node node) throws IOException {
      // Null nodes return before getWorldPosition is called, since that needs a node.
      if (node == null) {
         writer.y();
         return;
      }
      // Uses world position, not local position, so the values do not depend on the node's parent.
      final Vector3 position = node.getWorldPosition();
      writer.f();
      writer.x("x");
      writer.Z(position.x);
      writer.x("y");
      writer.Z(position.y);
      writer.x("z");
      writer.Z(position.z);
      writer.p();
   }
}
