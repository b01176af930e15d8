package com.valtarex.protocols.snmp;

/**
 * 
 * Class implementation of the SNMP GetResponse SNMP protocol 
 * Data Unit (PDU).
 */
public class GetResponse
{
    private VarBindList varBindList;
    private int requestId;
    private int errorStatus;
    private int errorIndex;
    
    public GetResponse (VarBindList list, int id, int status, int index)
    {
        varBindList = list;
        requestId = id;
        errorStatus = status;
        errorIndex = index;
    }
    
    /**
     * Gets the requestId of the Response
     * 
     * @return integer value of the requestId
     */
    public int getRequestId()
    {
        return this.requestId;
    }
    
    /**
     * Gets the Response's errorStatus
     * 
     * @return integer value of the errorStatus
     */
    public int getErrorStatus()
    {
        return this.errorStatus;
    }
    
    /**
     * Gets the Response's errorIndex
     * 
     * @return integer value of the errorIndex
     */
    public int getErrorIndex()
    {
        return this.errorIndex;
    }
    
    /**
     * Gets the Response's VarBindList
     * 
     * @return VarBindList object
     */
    public VarBindList getVarBindList()
    {
        return this.varBindList;
    }
}
