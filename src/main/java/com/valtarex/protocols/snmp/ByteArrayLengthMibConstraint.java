package com.valtarex.protocols.snmp;

/**
 * MIB constraint class for a MIB type which is represented as a byte array in
 * order to enforce that its length lies within a given range.
 */
public class ByteArrayLengthMibConstraint implements MibConstraint
{
    private int minLength;
    private int maxLength;
    
    /**
     * Constructor that takes the minimum and maximum length for the field
     * @param min the minimum length
     * @param max the maximum length
     */
    public ByteArrayLengthMibConstraint(int min, int max)
    {
        minLength = min;
        maxLength = max;
    }
    
    /** 
     * @return int the minimum length
     */
    public int getMinLength()
    {
        return minLength;
    }

    /**
     * @return int the maximum length
     */
    public int getMaxLength()
    {
        return maxLength;
    }

    /**
     * @param value the byte [] value to check for validity
     * @return boolean true if the length is between
     * minLength and maxLength
     */
    @Override
    public boolean isValid(Object value)
    {
        byte [] b = (byte []) value;

        return b.length >= getMinLength() && b.length <= getMaxLength();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return this.minLength + this.maxLength;
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof ByteArrayLengthMibConstraint &&
                ((ByteArrayLengthMibConstraint)obj).minLength == 
                    this.minLength &&
                ((ByteArrayLengthMibConstraint)obj).maxLength == 
                    this.maxLength);
    }
}
