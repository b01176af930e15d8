package com.valtarex.protocols.snmp;

/**
 * MIB constraint class for a MIB type which is represented as an integer in
 * order to enforce the value equals a given integer.
 */
public class IntMibConstraint implements MibConstraint
{
    private int value;
    
    public IntMibConstraint(int value)
    {
        this.value = value;
    }
    
    public int getValue()
    {
        return value;
    }
    
    @Override
    public boolean isValid(Object value)
    {
        if( value instanceof String )
        {
            return value.equals("" +this.value);
        }
        else if( value instanceof Number )
        {
            return ((Number) (value)).intValue() == this.value;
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
        return this.value;
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof IntMibConstraint && 
               ((IntMibConstraint)obj).value == this.value;
    }
}
