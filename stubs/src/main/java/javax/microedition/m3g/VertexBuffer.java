/*
 * Stand-in for the JSR-184 (M3G) API, for hosts without one: it stores what it is given and
 * renders nothing. Not part of the MIDlet jar.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private final VertexArray[] texCoords = new VertexArray[2];

    /**
     * Scale and bias are dropped here.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }
}
