/*
 * Serializes Sceneform nodes for Moshi as objects holding the node's world position x, y and z;
 * reading JSON throws UnsupportedOperationException. The static block registers this adapter for
 * Node, so the list adapter returned by get() writes each element through toJson.
 */
package com.lanmezo.extras.ar;

import androidx.annotation.Keep;

import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Vector3;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.List;

@Keep
public class NodeJsonAdapter extends JsonAdapter<Node> {

   private static final Moshi MOSHI;
   private static final JsonAdapter<List<? extends Node>> JSON_ADAPTER;

   static {
      final Moshi.Builder builder = new Moshi.Builder();
      builder.add(Node.class, new NodeJsonAdapter());
      MOSHI = builder.build();

      JSON_ADAPTER = MOSHI.adapter(Types.newParameterizedType(List.class, Node.class));
   }

   static JsonAdapter<List<? extends Node>> get() {
      return JSON_ADAPTER;
   }

   @Override
   public Node fromJson(final JsonReader reader) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void toJson(final JsonWriter writer, final Node node) throws IOException {
      // A null node writes JSON null, so a list of one node and one null becomes
      // [{"x":0.0,"y":1.5,"z":-2.0},null].
      if (node == null) {
         writer.nullValue();
         return;
      }
      final Vector3 position = node.getWorldPosition();
      writer.beginObject();
      writer.name("x");
      writer.value(position.x);
      writer.name("y");
      writer.value(position.y);
      writer.name("z");
      writer.value(position.z);
      writer.endObject();
   }
}
