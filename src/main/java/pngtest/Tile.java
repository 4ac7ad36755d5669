package pngtest;

/**
 * A rectangle of the test image, and the bounding box of the group of three tiles that is
 * encoded together with it.
 */
final class Tile {
	int x, y, width, height;
	int groupX, groupY, groupWidth, groupHeight;
	/**
	 * Number of the group this tile is encoded with.
	 */
	int group;

	Tile(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Copies only the rectangle; the group fields start at zero.
	 */
	Tile(Tile other) {
		this(other.x, other.y, other.width, other.height);
	}
}
