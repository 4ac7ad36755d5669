/*
 * Holds one immutable benchmark result: an integer value with a decimal-point position, a scale
 * prefix code, a unit code, flag bits, an id and a creation time in seconds. The constructors
 * validate input. appendTo() renders the number or, for some units, a status word, and toString()
 * adds the prefix and unit label looked up from the code tables. copy() and isEqualTo() work on
 * every field, and minOf() picks the lowest raw value from an array.
 */
package lib;

public final class Measurement
{
	public final int value;
	public final byte decimals;
	public final byte prefix;
	public final byte unit;
	public final byte flags;
	public final int id;
	public final int timestamp;
	public final long extra;
	public final int divisor;

	/**
	 * Checks the input, then stamps the time in whole seconds since the epoch, cast to int. A
	 * negative value is refused only when flag bit 0x2 is set and the unit is not 15. Decimals
	 * below 0 and an id of 0 or less are also refused.
	 */
	public Measurement(final int _id, final int _value,
        final byte _decimals, final byte _prefix, final byte _unit,
        final byte _flags,
        final long _extra,
        final int _divisor)
    {
        if (_value < 0)
        {
            if (_unit != 15 && (_flags & 0x2) != 0)
            {
            	throw new IllegalArgumentException("value should be >= 0");
            }
        }

        if (_decimals < 0)
        {
        	throw new IllegalArgumentException("decimals should be >=0");
        }

        if (_id <= 0)
        {
            throw new IllegalArgumentException("id missing");
        }

        this.id = _id;
        this.value = _value;
        this.decimals = _decimals;
        this.prefix = _prefix;
        this.unit = _unit;
        this.flags = _flags;
        this.extra = _extra;
        this.divisor = _divisor;
        this.timestamp = (int)(System.currentTimeMillis()/1000l);
    }

	/**
	 * Short form with no decimals check, since decimals is fixed at 0. Prefix, extra, divisor and
	 * timestamp are all 0, so two instances built from the same arguments are equal under
	 * isEqualTo().
	 */
	public Measurement(final int _id, final int _value,
        final byte _unit,
        final byte _flags)
    {
        if (_value < 0)
        {
            if (_unit != 15 && (_flags & 0x2) != 0)
            {
                throw new IllegalArgumentException("value should be >= 0");
            }
        }

        if (_id <= 0)
        {
            throw new IllegalArgumentException("id missing");
        }

        this.id = _id;
        this.value = _value;
        this.decimals = 0;
        this.prefix = 0;
        this.unit = _unit;
        this.flags = _flags;
        this.extra = 0;
        this.divisor = 0;
        this.timestamp = 0;
    }

    /**
     * Skips every check and keeps the given timestamp, so copy() reproduces an instance exactly.
     */
    private Measurement(final int _id, final int _value,
        final byte _decimals, final byte _prefix, final byte _unit,
        final byte _flags,
        final long _extra,
        final int _divisor,
        final int _timestamp)
    {
        this.id = _id;
        this.value = _value;
        this.decimals = _decimals;
        this.prefix = _prefix;
        this.unit = _unit;
        this.flags = _flags;
        this.extra = _extra;
        this.divisor = _divisor;
        this.timestamp = _timestamp;
    }

    /**
     * Maps a scale code to its prefix: codes 0 to 3 give none, k, M and G, codes 50 to 53 give the
     * below-one prefixes, and codes 100 to 102 give the binary ones. Any other code throws
     * IllegalArgumentException.
     */
    private static String prefixFor(final byte multiple)
    {
        switch (multiple)
        {
            case 0:
            {
                return "";
            }

            case 1:
            {
                return "k";
            }

            case 2:
            {
                return "M";
            }

            case 3:
            {
                return "G";
            }

            case 50:
            {
                return "m";
            }

            case 51:
            {
                return "mu";
            }

            case 52:
            {
                return "n";
            }

            case 53:
            {
                return "p";
            }

            case 100:
            {
                return "Ki";
            }

            case 101:
            {
                return "Mi";
            }

            case 102:
            {
                return "Gi";
            }
        }

        throw new IllegalArgumentException("No prefix for multiple:" + multiple);
    }

    /**
     * Map unit into human readable string
     *
     * @param unit Unit of measure
     */
    public static final String unitLabel(final byte unit)
    {
        // Codes outside both lists, such as 18 or 26, reach the throw below instead of returning
        // an empty string.
        switch (unit)
        {
            case 2:
            {
                return "B";
            }

            case 3:
            {
                return "B/s";
            }

            case 4:
            {
                return "Ops";
            }

            case 5:
            {
                return "Ops/s";
            }

            case 6:
            {
                return "Pixels";
            }

            case 7:
            {
                return "Pixels/s";
            }

            case 8:
            {
                return "Polygons";
            }

            case 9:
            {
                return "Polygons/s";
            }

            case 10:
            {
                return "Texels";
            }

            case 11:
            {
                return "Texels/s";
            }

            case 12:
            {
                return "Frames";
            }

            case 13:
            {
                return "FPS";
            }

            case 14:
            {
                return "s";
            }

            case 24:
            {
                return "Vertices/s";
            }

            case 28:
            {
                return "h";
            }

            case 0:
            case 1:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 27:
            case 29:
            case 30:
            case 31:
            {
                // No trailing unit string
                return "";
            }
        }
        throw new IllegalArgumentException("No string for unit:" + unit);
    }

    /**
     * Get a format string for a unit type with scale prefix
     *
     * @param unit Unit of measure
     * @param prefix Prefix of measurement
     */
    public static final String formatWithPrefix(final byte unit, final byte prefix)
    {
        // Either lookup can throw, so an unknown unit or prefix makes toString() fail. For
        // example, unit 3 with prefix 2 gives "MB/s".
        return prefixFor(prefix) + unitLabel(unit);
    }

    public final boolean hasStatusText()
    {
        // True exactly when getStatusText() finds a word, so it costs the same lookup.
        return this.getStatusText() != null;
    }

    public final String getStatusText()
    {
        // Units 27 and 15 give a word for every value. Units 29, 30 and 31 give one only for the
        // listed values; any other value breaks out to return null, so the number is shown
        // instead.
        switch (this.unit)
        {
            case 31:
            {
                if (this.value == 0) return "Flat";
                else if (this.value == 1) return "Smooth";
                break;
            }
            case 29:
            {
                if (this.value == 0) return "Nearest";
                else if (this.value == 1) return "Linear";
                break;
            }
            case 30:
            {
                if (this.value == 0) return "Base Level";
                else if (this.value == 1) return "Nearest";
                else if (this.value == 2) return "Linear";
                break;
            }
            case 27:
            {
                if (this.value == 0) return "Off";
                else return "On";
            }
            case 15:
            {
                if (this.value == 0) return "Failed";
                else return "OK";
            }
        }
        return null;
    }

    /**
     * Append the value, or its status text, to the buffer
     */
    public final void appendTo(final StringBuffer sb)
    {
        final String status;
        // A status word replaces the number entirely, so neither decimals nor divisor apply to it.
        if ((status = this.getStatusText()) != null)
        {
            sb.append(status);
            return;
        }
        
        int val;
        val = this.value;

        // flags is a byte, so masking with ~0x7f tests bit 7, which is set when flags is negative.
        // Only then is the value divided, and integer division truncates toward zero.
        if ((this.flags & ~0x7f) != 0)
            val /= this.divisor;
        
        if (this.decimals != 0)
        {
            // base becomes 10^decimals; decimals 2 gives 100.
            int base = 1;
            for (int i = 0; i < this.decimals; i++)
            {    
                base *= 10;
            }
            
            final int wholeValue;
            final int fractionValue;
            
            // Example: value 1234 with decimals 2 gives a whole part of 12 and a fraction of 34,
            // written as "12.34". Value -1234 gives "-12.34", since there the minus comes with the
            // whole part.
            wholeValue = val / base;
            // A whole part of 0 carries no sign, so a negative value's minus goes first.
            if (val < 0 && wholeValue == 0)
                sb.append('-');
            sb.append(wholeValue);
            sb.append('.');
            
            final int startlen;
            startlen = sb.length();

            // The remainder keeps the sign of val, so abs is taken to avoid a second minus.
            fractionValue = Math.abs(val % base);
            sb.append(fractionValue);
            
            final int fractionDigits;
            fractionDigits = sb.length() - startlen;
            
            final int diff;
            // Leading zeros lost by printing the fraction as an int are put back. Value 5 with
            // decimals 3 first prints "0.5", a fraction width of 1, so two zeros are inserted
            // after the point to give "0.005".
            diff = this.decimals - fractionDigits;
            
            if (diff > 0)
            {
                final char[] zeroes;
                zeroes = new char[diff];
                for (int j = 0; j < diff; j++)
                {
                    zeroes[j] = '0';
                }
                sb.insert(startlen, zeroes);
            }
        }
        else
        {
            sb.append(val);
        }
    }

    public final String toString()
    {
        final String unitText;
        // Example: value 1500 with decimals 1, prefix 1 and unit 2 gives "150.0 kB". When the
        // label is empty, as for prefix 0 with unit 0, no space or suffix is added.
        unitText = formatWithPrefix(this.unit, this.prefix);
        final StringBuffer sb;
        sb = new StringBuffer(16 + unitText.length());
        this.appendTo(sb);
        if (unitText.length() > 0)
        {
            sb.append(" ");
            sb.append(unitText);
        }

        return sb.toString();
    }

    public final Measurement copy()
    {
        // Uses the private constructor so the timestamp is kept rather than taken anew.
        return new Measurement(
            this.id, this.value, this.decimals, this.prefix, this.unit,
            this.flags, this.extra, this.divisor, this.timestamp);
    }

    public static final Measurement minOf(final Measurement[] steps)
    {
        // Compares the raw value only, ignoring decimals, prefix and unit. On ties the earliest
        // element wins, and an empty array throws ArrayIndexOutOfBoundsException.
        Measurement minStep = steps[0];
        for (int i = 1; i < steps.length; i++)
        {
            if (steps[i].value < minStep.value)
            {
                minStep = steps[i];
            }
        }
        return minStep;
    }

    public final boolean isEqualTo(final Measurement other)
    {
        // Every field counts, timestamp included, so two instances stamped in different seconds
        // differ.
        if (this.value != other.value) return false;
        if (this.unit != other.unit) return false;
        if (this.decimals != other.decimals) return false;
        if (this.prefix != other.prefix) return false;
        if (this.flags != other.flags) return false;
        if (this.id != other.id) return false;
        if (this.extra != other.extra) return false;
        if (this.divisor != other.divisor) return false;
        if (this.timestamp != other.timestamp) return false;

        return true;
    }

    public final byte getType()
    {
        // The low three bits of flags, always 0 to 7.
        return (byte)(this.flags & 7);
    }

}
