/*
 * Holds two mutable ints; set() overwrites both in place, so one instance can be reused.
 */
package net.midanex.sdk.camera;

public class IntPair {

  public int first;
  public int second;

  public IntPair() {}

  public void set(int first, int second) {
    this.first = first;
    this.second = second;
  }

  public IntPair(int first, int second) {
    this.first = first;
    this.second = second;
  }
}
