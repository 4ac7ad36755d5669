package lib;

import java.util.Vector;

/**
 * A node which is part of a tree.
 * <p>
 * A node can contain a list of child nodes, linked through their siblings.
 */
public final class SpecNode {

	public final String name;
	public final String title;
	public final byte type;
	public final byte unit; // Unit prefix for measured types
	public final String stringValue;
	public final int intValue;
	public final boolean isAvailable;
	public SpecNode firstChild;
	public SpecNode nextSibling;

	/**
	 * Creates a text node.
	 * 
	 * @param name
	 *            Name of node.
	 * @param title
	 *            Title of node.
	 * @param text
	 *            Text of node.
	 */
	public SpecNode(String name, String title,
						   String text,
										   byte type) {
		this.name = name;
		this.type = type;
		this.unit = 0;
		this.title = title;
		this.intValue = 0;
		this.stringValue = text;
		this.isAvailable = true;
	}

	/**
	 * Creates a node holding a list of texts as children.
	 */
	public SpecNode(String name,
							   String title, String[] texts,
										   byte type) {
		this.type = type;
		this.name = name;
		this.unit = 0;
		this.title = title;
		this.stringValue = null;
		intValue = 0;
		isAvailable = true;
		switch (type) {
		case 19: {
			String childName = name + ".";
			SpecNode last = null;
			// Each child is named after this node plus "." and its index, e.g. "a.0", "a.1", and a
			// null entry shows as "N/A".
			for (int i = 0, limit = texts.length; i < limit; i++) {
				String str = texts[i];
				if (str == null) {
					str = "N/A";
				}
				// Create child.
				SpecNode c = new SpecNode(childName + i,
												 null, str,
															(byte) 18);
				if (last == null) {
					this.firstChild = c;
				}
				else {
					last.nextSibling = c;
				}
				last = c;
			}
		}
			break;
		default: {
			throw new IllegalArgumentException();
		}
		}
	}

	/**
	 * Text with availability flag.
	 */
	public SpecNode(String name, String title,
						   boolean isAvailable, String text,
										   byte type) {
		this.name = name;
		this.title = title;
		this.stringValue = text;
		this.unit = 0;
		this.type = type;
		this.isAvailable = isAvailable;
		intValue = 0;
	}

	/**
	 * Availability flag.
	 */
	public SpecNode(String name, String title,
						   boolean isAvailable,
										   byte type) {
		this.name = name;
		this.title = title;
		this.stringValue = null;
		this.unit = 0;
		this.type = type;
		this.isAvailable = isAvailable;
		intValue = 0;
	}

	/**
	 * Measured value with unit.
	 */
	public SpecNode(String name, String title,
						   int intValue, byte unit, byte type) {
		this.name = name;
		this.unit = unit;
		this.title = title;
		this.stringValue = null;
		this.intValue = intValue;
		this.type = type;
		isAvailable = true;
	}

	/**
	 * Formats the value of this node.
	 */
	public final String toString() {
		String text = "N/A";
		switch (this.type) {
		// Measured values
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 10:
		case 11:
		case 12:
		case 13:
		case 21: {
			text = intValue + " "
					+ Measurement.formatWithPrefix(this.type,
												this.unit);
		}
			break;
		// Version
		case 16:
			if (this.stringValue == null) {
				text = "N/A";
			} else if (this.isAvailable) {
				text = "v" + stringValue;
			} else {
				text = this.stringValue;
			}
			break;
		// Support information
		case 17:
			if (this.stringValue != null) {
				text = this.stringValue;
			} else if (this.isAvailable) {
				text = "supported";
			} else {
				text = "not supported";
			}
			break;
		// Text
		case 18:
			text = this.stringValue;
			if (this.stringValue == null) {
				text = "N/A";
			}
			break;
		// Concatenation of the values of the children
		case 19:
			if (this.firstChild == null) {
				text = "none";
			} else {
				StringBuffer buffer = new StringBuffer(100);
				SpecNode child = this.firstChild;
				while (child != null) {
					buffer.append(child.toString());
					buffer.append(" ");
					child = child.nextSibling;
				}
				// Drops the separator after the last child.
				int length = buffer.length();
				if (length > 0) {
					buffer.delete(length - 1, length);
				}
				text = buffer.toString();
			}
			break;
		case 20:
			text = "GROUP";
			break;
		case 23:
			text = "LIST";
			break;
		default: {
			throw new IllegalStateException(
											"Unit not known:" + this.type);
		}
		}
		return text;
	}

	/**
	 * Searches this node and next descendents for a match.
	 */
	public final boolean containsValue(String value) {
		boolean found = false;
		// Only text or list nodes can be searched.
		if (this.firstChild == null && this.stringValue == null) {
			throw new IllegalStateException("not string or list");
		}
		if (this.firstChild != null) {
			SpecNode child = this.firstChild;
			while (child != null) {
				if (child.containsValue(value)) {
					found = true;
					break;
				}
				child = child.nextSibling;
			}
		}
		if (this.stringValue != null && this.stringValue.equals(value)) {
			found = true;
		}
		return found;
	}

	private void collectChildren(Vector v) {
		SpecNode child = this.firstChild;
		while (child != null) {
			v.addElement(child);
			child.collectChildren(v);
			child = child.nextSibling;
		}
	}

	final Vector getAllDescendants() {
		Vector descendants = new Vector(10);
		collectChildren(descendants);
		return descendants;
	}

	/**
	 * Adds a child as last sibling.
	 */
	final void addChild(SpecNode child) {
		// Only a node with no next sibling is accepted, to avoid splicing another node's siblings
		// here.
		if (child.nextSibling != null) {
			throw new IllegalArgumentException("Already in tree");
		}
		if (this.firstChild == null) {
			this.firstChild = child;
		} else {
			SpecNode c = this.firstChild;
			// Retrieve last child
			while (c.nextSibling != null) {
				c = c.nextSibling;
			}
			c.nextSibling = child;
		}
	}

	public final String getParentName() {
		char[] chars = name.toCharArray();
		int length = chars.length;
		int i = length - 1;
		// Scan backward to the last '.'
		while (i > 0 && chars[i] != '.') {
			i--;
		}
		return name.substring(0, i);
	}

	public final String getSimpleName() {
		char[] chars = name.toCharArray();
		int length = chars.length;
		int i = length - 1;
		// Scan backward to the character after the last '.'
		while ((i > 0) && (chars[i - 1] != '.')) {
			i--;
		}
		return name.substring(i);
	}

	/**
	 * Provides the compared version string of this node.
	 * 
	 * @param second
	 *            Version string as a legible number
	 * @return negative, zero or positive if this version is less than, equal
	 *         to, or greater than the specified version
	 */
	public final int compareVersion(String second) {
		if (this.type != 16) {
			throw new IllegalStateException("not version");
		}
		int p = 0;
		int q = 0;
		int c1;
		// Only the segments that both versions have are compared.
		do {
			c1 = second.indexOf('.', p) - p;
			int c2 = this.stringValue.indexOf('.', q) - q;
			// Parse rest of string
			if (c1 < 0) {
				c1 = second.length() - p;
			}
			if (c2 < 0) {
				c2 = this.stringValue.length() - q;
			}
			// Segments compare as strings, so "10" sorts before "9".
			int result = this.stringValue.substring(q, q + c2)
					.compareTo(second.substring(p, p + c1));
			if (result != 0) {
				return result;
			}
			p += c1 + 1;
		} while ((q += c1 + 1) < this.stringValue.length() && p < second.length());
		return 0;
	}

}
