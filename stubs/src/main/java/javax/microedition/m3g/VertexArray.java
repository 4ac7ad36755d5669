/*
 * Stand-in for the JSR-184 (M3G) API, for hosts without one: it stores what it is given and
 * renders nothing. Not part of the MIDlet jar.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    final int numComponents;
    final int[] values;

    /**
     * componentSize is ignored; M3G also range-checks all three arguments.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numComponents = numComponents;
        values = new int[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] data) {
        for (int i = 0; i < numVertices * numComponents; i++) {
            values[firstVertex * numComponents + i] = data[i];
        }
    }

    public void set(int firstVertex, int numVertices, byte[] data) {
        for (int i = 0; i < numVertices * numComponents; i++) {
            values[firstVertex * numComponents + i] = data[i];
        }
    }
}
