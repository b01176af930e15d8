package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  This class represents a packet that can be sent over a socket using the proxy connection
 *  protocol.  Packets are represented as a 10 byte header followed by an arbitrary number
 *  of optional fields as shown below.
 *
 *  Header Byte Layout:
 *
 *  0		SOH
 *	1-4		Protocol Identifier
 *	5		Command ID
 *	6-9		Data Length (length of the field data, excluding terminator and itself)
 *
 *  ..			Optional fields: see below
 *
 *  Last		CR
 *
 *	Each field has the following format:
 *
 *	0	field ID
 *	1-2	field length (length of the field data only)
 *	3-n	field data
 *	n+1	terminator (0xFF)
 */
public class ProxyPacket

	{

	/**
	 *  Indicates that there were not errors during parsing.
	 */
	public static final int ERROR_NONE = 0;

	/**
	 *  Indicates that there was an invalid packet header.
	 */
	public static final int ERROR_BAD_HEADER = 1;

	/**
	 *  Indicates that there payload length was invalid.
	 */
	public static final int ERROR_BODY_TOO_LONG = 2;

	/**
	 *  Indicates that a field length field was invalid.
	 */

	public static final int ERROR_FIELD_TOO_LONG = 3;

	/**
	 *  Indicates that a field did not end with the valid terminator.
	 */

	public static final int ERROR_FIELD_NOT_TERMINATED = 4;

	/**
	 *  Indicates that the trailer did not exist where it should have (right before the
	 *  end of the payload).
	 */
	public static final int ERROR_BAD_TRAILER = 5;

	/**
	 *  The socket connection was closed prematurely.
	 */

	public static final int ERROR_EOS = 6;

	/**
	 *  The current error code.  The value is initialized to the ERROR_NONE constant.
	 *  If any error condition is encountered during the parsing of the packet the error
	 *  code will be set to one of the non-zero values defined above.
	 */
	private int errorCode = 0;

	/**
	 *  The command identifier that is stored in byte 5 of the header.
	 */
	private int cmd;

	/**
	 *  This is a hash table that is used to store all of the field data.
	 */
	private HashMap fields = new HashMap();

	/**
	 *  The view of the fields hash map used by the accessors.  It is unmodifiable for
	 *  packets that are read from a socket.
	 */
	private Map fieldMap = fields;

	/**
	 *  The current state of the packet.  0 while the header is being read, 1 while the
	 *  body is being read and 2 when the packet is complete.
	 */
	private int state = 2;

	/**
	 *  The buffer that is used to store the incomplete packet fragments.
	 */
	private byte[] buffer;

	/**
	 *  Buffer position where the next byte of data should be stored.  The position is set back
	 *  to 0 when the header has been parsed.
	 */
	private int bufferPosition = 0;

	private static final String[] strings = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};

	/**
	 *  Create an empty packet that is filled by reading from a socket.
	 */
	public ProxyPacket()
		{
		this.state = 0;
		this.buffer = new byte[ AppConstants.HEADER_LEN ];
		this.bufferPosition = 0;
		this.fieldMap = Collections.unmodifiableMap( this.fields );
		}

	/**
	 *  Create a packet with the specified command id.
	 *
	 *  @param cmd the new command id.
	 */
	public ProxyPacket( int cmd )
		{
		this.cmd = cmd;
		}

	/**
	 *  This method returns a String representation of this object.  It is not guaranteed to be
	 *  in any particular format, and no debugging information is provided.  It merely displays
	 *  the contents of the object (command id and fields).
	 *
	 *  @return a String representation of this object.
	 */
	public String toString()
		{
		String fieldDump = "";

		for ( Iterator i = this.fields.keySet().iterator(); i.hasNext(); )
			{
			int id = ((Integer)i.next()).intValue();
			byte[] fieldData = (byte[])this.fields.get( new Integer(id) );
			String fieldDataDump = "";
			for ( int j = 0; j < fieldData.length; j++ )
				{
				String hex = Integer.toHexString( fieldData[j] & 0xFF);
				if ( hex.length() == 1 )
					fieldDataDump += "0" + hex;
				else
					fieldDataDump += hex;
				}

			fieldDump += id + strings[12] + fieldDataDump + strings[7];
			}

		if ( fieldDump.length() > 0 )
			fieldDump = fieldDump.substring( 0, fieldDump.length() - 2 );


		return strings[10] + this.cmd + strings[9] + this.errorCode + strings[11] + fieldDump + strings[8];
		}

	/**
	 *  Returns true if this packet is valid.  The packet is only valid if the current error code
	 *  has the ERROR_NONE value.
	 *
	 *  @return true if no error was found.
	 */
	public boolean isValid()
		{
		if ( this.errorCode == this.ERROR_NONE )
			return true;

		return false;
		}

	/**
	 *  Returns the current error code.  The error code will identify what is protocol issue that was
	 *  encountered.  If no error was found the error code will be set to the ERROR_NONE value.
	 */
	public int getErrorCode()
		{
		return this.errorCode;
		}

	/**
	 *  Returns the command identifier associated with this packet.
	 *
	 *  @return the current command identifier.
	 *
	 *  @throws UnsupportedOperationException if this method is called before the packet has fully
	 *                                        been loaded.
	 */
	public int getCmd()
		{
		if ( !this.isComplete() )
			throw new UnsupportedOperationException( strings[0] );

		return this.cmd;
		}

	/**
	 *  Adds or changes a field in the packet.  If there is already a field with the same id in
	 *  the packet the field will be overwritten.
	 *
	 *  @param id the id of the field being added
	 *
	 *  @param data the raw data that will be associated with the field.  this value will not be
	 *              copied.  if changes are made to they array after this method is called the changes
	 *              will be reflected in the packet data.
	 *
	 *  @exception UnsupportedOperationException if this packet was created to be read from
	 *                                           a socket
	 */
	public void addField( int id, byte[] data )
		{
		this.fieldMap.put( new Integer( id ), data );
		}

	/**
	 *  Removes the field with the specified identifier from this packet.  If the field does not exist
	 *  no action is taken.
	 *
	 *  @param id the id of the field to be removed.
	 *
	 *  @exception UnsupportedOperationException if this packet was created to be read from
	 *                                           a socket
	 */
	public void removeField( int id )
		{
		this.fieldMap.remove( new Integer( id ) );
		}


	/**
	 *  Returns true if this packet contains a field with the specified identifier, or false if it
	 *  cannot be found.
	 *
	 *  @param id the id of the field to look for in this packet
	 *
	 *  @return true if this field has been defined, or false if it cannot be found.
	 *
	 *  @exception UnsupportedOperationException if this packet is in the middle of being built by
	 *                                           reading from a socket
	 */
	public boolean containsField( int id )
		{
		if ( !this.isComplete() )
			throw new UnsupportedOperationException( strings[6] );

		return this.fieldMap.containsKey( new Integer( id ) );
		}

	/**
	 *  Returns the data associated with the field.  This method will return null if this packet
	 *  does not contain a field with the specified id.
	 *
	 *  @param id the id of the field to look for in this packet
	 *
	 *  @return a reference to the data that holds the field data.  changes made to this array will
	 *          be reflected in the packet.  if this packet does not contain the specified id this
	 *          method will return null.
	 *
	 *  @exception UnsupportedOperationException if this packet is in the middle of being built by
	 *                                           reading from a socket
	 */
	public byte[] getField( int id )
		{
		if ( !this.isComplete() )
			throw new UnsupportedOperationException( strings[3] );

		return (byte[])this.fieldMap.get( new Integer( id ) );
		}

	/**
	 *  Returns an iterator over all of the ids of the fields that this object contains.  For
	 *  packets read from a socket the iterator will have its remove method disabled.
	 *
	 *  @return an iterator over all the field ids in the packet.  The returned iterator will
	 *          return Integer wrapper objects for each id.
	 *
	 *  @exception UnsupportedOperationException if this packet is in the middle of being built by
	 *                                           reading from a socket
	 */
	public Iterator getFieldIds()
		{
		if ( !this.isComplete() )
			throw new UnsupportedOperationException( strings[5] );

		return this.fieldMap.keySet().iterator();
		}

	/**
	 *  Returns true if this packet is complete or false otherwise.
	 *
	 *  @return true if this packet is complete.
	 */
	public boolean isComplete()
		{
		return ( state == 2 ? true : false );
		}

	/**
	 *  This method will read data from the specified socket channel and associate the
	 *  data read with this packet.  This method must be called multiple times until the packet is
	 *  complete (which can be determined with <code>isComplete()</code>).
	 *
	 *  NOTE: If the error code is set to ERROR_EOS the packet is effectively discarded.
	 *        This is because the user should terminate the socket upon detecting this condition
	 *        and discard all references to the socket or this object.
	 *
	 *  @param client the client that characters should be pulled from.
	 *
	 *  @exception IOException if there was a socket error while reading characters.
	 *
	 *  @exception UnsupportedOperationException if this object is already complete.
	 */
	public void read( SocketChannel client ) throws IOException
		{
		if ( this.isComplete() )
			{
			Trace.logError( strings[15], strings[14] );
			throw new UnsupportedOperationException( strings[17] );
			}

		ByteBuffer buff;
		while ( this.state != 2 )
			{
			buff = ByteBuffer.allocate( buffer.length - bufferPosition );

			int numRead = client.read( buff );
			if ( numRead <= 0 )
				{
				if ( numRead == -1 )
					{
					Trace.logError( strings[16], strings[13] );
					errorCode = this.ERROR_EOS;
					state = 2;
					}
				return;
				}

			buff.flip();
			int numToRead = buff.remaining();
			buff.get( buffer, this.bufferPosition, numToRead );
			this.bufferPosition += numToRead;

			if ( this.bufferPosition != this.buffer.length )
				continue;

			switch ( state )
				{
				case 0:
					this.parseHeader();
					break;

				case 1:
					this.parseBody();
					break;
				}
			}
		}

	/**
	 *  Invoked internally when the header bytes have been read.  It will verify the header and
	 *  extract the Command ID.
	 */
	private void parseHeader()
		{
		if ( this.buffer[ 0 ] != AppConstants.SOH )
			{
			errorCode = this.ERROR_BAD_HEADER;
			state = 2;
			return;
			}

		byte[] protocolId = strings[4].getBytes();

		for ( int i = 1; i <= protocolId.length; i++ )
			if ( protocolId[ i - 1 ] != this.buffer[ i ] )
				{
				errorCode = this.ERROR_BAD_HEADER;
				state = 2;
				return;
				}

		cmd = this.buffer[ AppConstants.CMD_OFFSET ] & 0xFF;

		int dataLength = 0;
		for ( int i = 0; i < AppConstants.RECORD_LENGTH_FIELD_LENGTH; i++ )
			dataLength = dataLength << 8 | (this.buffer[ AppConstants.RECORD_LEN_OFFSET + i ] & 0xFF);

		if ( dataLength < 0 || dataLength > AppConstants.MAX_SIZE )
			{
			errorCode = this.ERROR_BODY_TOO_LONG;
			state = 2;
			return;
			}

		this.buffer = new byte[ dataLength + 1 ];
		this.bufferPosition = 0;
		state = 1;

		return;
		}

	/**
	 *  Invoked internally when the body bytes have been read.  It will verify the trailer and
	 *  parse all of the fields into the field hashtable.
	 */
	private void parseBody()
		{
		int pos = 0;
		int limit = this.buffer.length - 1;

		if ( this.buffer[ limit ] != AppConstants.TRAILER )
			{
			errorCode = this.ERROR_BAD_TRAILER;
			state = 2;
			return;
			}

		while ( pos < limit )
			{
			if ( pos + 3 > limit )
				{
				errorCode = this.ERROR_FIELD_TOO_LONG;
				state = 2;
				return;
				}

			int id = this.buffer[ pos++ ] & 0xFF;
			int len = ( ( this.buffer[ pos++ ] & 0xFF ) << 8 ) | ( this.buffer[ pos++ ] & 0xFF );

			if ( pos + len + 1 > limit )
				{
				errorCode = this.ERROR_FIELD_TOO_LONG;
				state = 2;
				return;
				}

			byte[] fieldData = new byte[ len ];
			System.arraycopy( this.buffer, pos, fieldData, 0, len );
			pos += len;

			this.fields.put( new Integer( id ), fieldData );

			if ( ( this.buffer[ pos++ ] != (byte) AppConstants.FIELD_TERM ) )
				{
				errorCode = this.ERROR_FIELD_NOT_TERMINATED;
				state = 2;
				return;
				}
			}

		state = 2;
		buffer = null;
		}

	/**
	 *  Returns a byte array representation of the packet in the format that it
	 *  would be sent over the socket.  The length fields and terminators
	 *  will all be set based on the value stored in this packet.
	 *
	 *  @return a byte array representation of this packet
	 *
	 *  @throws UnsupportedOperationException if the packet has not been completely
	 *                                        loaded.
	 */
	public byte[] toByteArray()
		{
		if ( this.state != 2 )
			throw new UnsupportedOperationException( strings[1] );

		//
		//  create an output stream that will handle all of the byte ordering and
		//  buffering issues
		//
		try
			{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream( bytes );

			//  now write the fields to the output stream
			Iterator ids = this.getFieldIds();
			while ( ids.hasNext() )
				{
				//  get the current field id and data
				int id = ( ( Integer ) ids.next() ).intValue();
				byte[] fieldData = this.getField( id );

				data.writeByte( id );
				data.writeShort( fieldData.length );
				data.write( fieldData );
				data.writeByte( AppConstants.FIELD_TERM );
				}

			//  flush and close the data stream and get all the field data
			data.close();
			byte[] fieldData = bytes.toByteArray();

			//  reset the output stream - convert to a DataOutputStream for easier
			//  access to the writting methods
			bytes.reset();
			data = new DataOutputStream( bytes );

			//  now write the full packet and then close the data stream
			data.writeByte( AppConstants.SOH );
			data.writeBytes( strings[2] );
			data.writeByte( this.cmd );
			data.writeInt( fieldData.length );
			data.write( fieldData );
			data.writeByte( AppConstants.TRAILER );

			data.close();

			//  get the byte representation of the packet
			return bytes.toByteArray();
			}
		catch( IOException e )
			{
			throw new RuntimeException( e );
			}
		}

	private static char[] decodeChars(String s) {
			char[] chars = s.toCharArray();
			if(chars.length == 1) {
				chars[0] ^= (char)'Z';
			}
			return chars;
		}

	private static String decodeString(char[] chars) {
			final char MASKS[] = {'y', 'F', 0x03, 'E', 'Z'};
			for(int i = 0, n = chars.length; i < n; i++) {
				chars[i] ^= MASKS[i % MASKS.length];
			}
			return new String(chars).intern();
		}

	}
