/*
 * Bundles a tree array, an extra-bit table and three integer settings in final fields, keeping the
 * array references as passed.
 */
package zlib;

final class StaticTree {

  final short[] staticTree;
  final int[] extraBits;
  final int extraBase;
  final int elems;
  final int maxLength;

  StaticTree(short[] staticTree, int[] extraBits, int extraBase, int elems,
      int maxLength) {
    this.staticTree = staticTree;
    this.extraBits = extraBits;
    this.extraBase = extraBase;
    this.elems = elems;
    this.maxLength = maxLength;
  }

}
