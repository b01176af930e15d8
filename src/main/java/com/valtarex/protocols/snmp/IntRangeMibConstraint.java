/*
 * Accepts a value when it is an integer within the inclusive range low to high. Strings are parsed
 * as decimal first, numbers are narrowed to int, and any other type, including null, is rejected.
 * equals compares both bounds, and hashCode sums them, so equal constraints hash alike.
 */
package com.valtarex.protocols.snmp;

/**
 * MIB constraint class for a MIB type which is represented as an integer in
 * order to enforce the value can be within a specific range of values.
 */
public class IntRangeMibConstraint implements MibConstraint
{
    private int low;
    private int high;
    
    /**
     * Bounds are stored as given and are not reordered. If l exceeds h, isValid rejects every
     * value.
     */
    public IntRangeMibConstraint(int l, int h)
    {
        this.low = l;
        this.high = h;
    }
    
    public int getLow()
    {
        return this.low;
    }
    
    public int getHigh()
    {
        return this.high;
    }

    @Override
    public boolean isValid(Object value)
    {
        if( value instanceof String )
        {
            try
            {
                // Spaces, a plus-less non-digit, or a value outside int range make parseInt throw,
                // which is reported as invalid. For low 1 and high 10, "10" passes and "11" fails.
                int intValue = Integer.parseInt((String) value);
            
                if (intValue < this.low ) 
                {
                    return false;
                } 
                
                if ( intValue > this.high)
                {
                    return false;
                }
                
                return true;
            }
            catch( NumberFormatException nfe )
            {
                return false;
            }
        }
        else if( value instanceof Number )
        {
            // intValue truncates, so with range 0 to 5 a Double of 5.9 becomes 5 and passes, and a
            // Long beyond int range wraps before the comparison.
            if (((Number)value).intValue() < this.low ) 
            {
                return false;
            } 
            
            if (((Number)value).intValue() > this.high)
            {
                return false;
            }
            
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Different ranges can share a hash: 1 to 4 and 2 to 3 both give 5. equals still tells
        // them apart.
        return this.low + this.high;
    }
    
    /**
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof IntRangeMibConstraint && 
            ((IntRangeMibConstraint)obj).low == this.low &&
            ((IntRangeMibConstraint)obj).high == this.high;
    }
}
