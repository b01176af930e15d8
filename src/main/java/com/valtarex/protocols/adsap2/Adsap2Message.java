/*
 * Models one protocol record as a command id plus an ordered list of MessageField entries, and
 * converts between that form and bytes. toByteArray writes a start byte, a header identifier, the
 * command id, the length from getRecordLength, each field as id, 16-bit length and data, then end
 * markers; readMessage checks the same layout and hands the fields to createMessage, which picks
 * the subclass for the command id. Typed getters find fields by id and throw
 * ExceptionRequestFailed when one is absent or unconvertible. The static loopBreakFlag, when
 * nonzero, limits work to the first field.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.AsnObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class Adsap2Message implements InterfaceAdsap2
{
   private int commandId = 0;
   /**
    * Ordered MessageField entries; the constructor replaces a null argument with an empty Vector
    * so the other methods never test for null.
    */
   private Vector fields = null;
   /**
    * Shared by all instances; any nonzero value makes getRecordLength, toByteArray and readMessage
    * stop after the first field.
    */
   public static int loopBreakFlag;

   protected Adsap2Message( int commandId,
                            Vector fields )
   {
      this.commandId = commandId;
      this.fields = fields;
      if( this.fields == null )
      {
         this.fields = new Vector();
      }
   }

   public int getCommandId()
   {
      return( commandId );
   }

   /**
    * Counts the data portion that toByteArray writes: per field one id byte, two length bytes and
    * the data, plus one end-of-record byte when any field exists. Fields of 4 and 10 bytes give
    * (1+2+4)+(1+2+10)+1 = 21; no fields give 0.
    */
   public int getRecordLength()
   {
      int messageLength = 0;
      int i = loopBreakFlag;
      Enumeration elements = fields.elements();
      while( elements.hasMoreElements() )
      {
         MessageField messageField = (MessageField)elements.nextElement();
         byte[] fieldData = messageField.getFieldData();
         messageLength += 1 + 2 + fieldData.length;
         // With loopBreakFlag nonzero only the first field is counted, matching what toByteArray
         // then writes.
         if( i != 0 )
         {
            break;
         }
      }
      // allow for an end-of-record byte
      if( messageLength != 0 )
      {
         messageLength += 1;
      }
      
      return( messageLength );
   }

   public boolean isFieldAvailable( int fieldId )
   {
      boolean fieldIsAvailable = false;

      Enumeration elements = fields.elements();
      while( elements.hasMoreElements() )
      {
         MessageField messageField = (MessageField)elements.nextElement();
         if( messageField.getFieldId() == fieldId )
         {
            fieldIsAvailable = true;
            break;
         }
      }

      return( fieldIsAvailable );
   }
   
   public int getNumberOfFields()
   {
      return( fields.size() );
   }

   /**
    * Returns the first field with the given id, or null; when ids repeat, later entries are never
    * reached by the typed getters.
    */
   private MessageField findField( int fieldId )
   {
      MessageField returnField = null;

      Enumeration elements = fields.elements();
      while( elements.hasMoreElements() )
      {
         MessageField messageField = (MessageField)elements.nextElement();
         if( messageField.getFieldId() == fieldId )
         {
            returnField = messageField;
            break;
         }
      }

      return( returnField );
   }

   /**
    * Like the other typed getters, fails with a logged ExceptionRequestFailed in two separate
    * cases: no field has the id, or the field's typed accessor returns null for its data.
    */
   public int getFieldDataShort( int fieldId )
      throws ExceptionRequestFailed
   {
      MessageField messageField = findField( fieldId );
      if( messageField == null )
      {
         Trace.logError( strings[28], 
                         strings[29] + fieldId + "" );
         throw( new ExceptionRequestFailed() );
      }

      // Short.intValue keeps the sign, so the result lies between -32768 and 32767.
      Short shortValue = messageField.getShort();
      if( shortValue == null )
      {
         Trace.logError( strings[30], strings[27] );
         throw( new ExceptionRequestFailed() );
      }

      return( shortValue.intValue() );
   }

   public long getFieldDataLong( int fieldId )
      throws ExceptionRequestFailed
   {
      MessageField messageField = findField( fieldId );
      if( messageField == null )
      {
         Trace.logError( strings[17], 
                         strings[18] + fieldId + "" );
         throw( new ExceptionRequestFailed() );
      }

      Long longValue = messageField.getLong();
      if( longValue == null )
      {
         Trace.logError( strings[15], strings[16] );
         throw( new ExceptionRequestFailed() );
      }

      return( longValue.longValue() );
   }

   public int getFieldDataByte( int fieldId )
      throws ExceptionRequestFailed
   {
      MessageField messageField = findField( fieldId );
      if( messageField == null )
      {
         Trace.logError( strings[24], 
                         strings[23] + fieldId + "" );
         throw( new ExceptionRequestFailed() );
      }

      // Byte.intValue keeps the sign, so the result lies between -128 and 127.
      Byte byteValue = messageField.getByte();
      if( byteValue == null )
      {
         Trace.logError( strings[25], strings[26] );
         throw( new ExceptionRequestFailed() );
      }

      return( byteValue.intValue() );
   }

   public String getFieldDataUTF( int fieldId )
      throws ExceptionRequestFailed
   {
      MessageField messageField = findField( fieldId );
      if( messageField == null )
      {
         Trace.logError( strings[8], 
                         strings[6] + fieldId + "" );
         throw( new ExceptionRequestFailed() );
      }

      String stringValue = messageField.getUTF();
      if( stringValue == null )
      {
         Trace.logError( strings[5], strings[7] );
         throw( new ExceptionRequestFailed() );
      }

      return( stringValue );
   }

   public X509Certificate getFieldDataX509Cert( int fieldId )
      throws ExceptionRequestFailed
   {
      MessageField messageField = findField( fieldId );
      if( messageField == null )
      {
         Trace.logError( strings[22], 
                         strings[20] + fieldId + "" );
         throw( new ExceptionRequestFailed() );
      }

      X509Certificate certificate = messageField.getX509Cert();
      if( certificate == null )
      {
         Trace.logError( strings[21], strings[19] );
         throw( new ExceptionRequestFailed() );
      }

      return( certificate );
   }

   public PublicKey getFieldDataPublicKey( int fieldId )
      throws ExceptionRequestFailed
   {
      MessageField messageField = findField( fieldId );
      if( messageField == null )
      {
         Trace.logError( strings[75], 
                         strings[76] + fieldId + "" );
         throw( new ExceptionRequestFailed() );
      }
      
      PublicKey publicKey = messageField.getRSAPublicKey();
      if( publicKey == null )
      {
         Trace.logError( strings[78], strings[77] );
         throw( new ExceptionRequestFailed() );
      }

      return( publicKey );
   }

   public PrivateKey getFieldDataPrivateKey( int fieldId )
      throws ExceptionRequestFailed
   {
      MessageField messageField = findField( fieldId );
      if( messageField == null )
      {
         Trace.logError( strings[14], 
                         strings[13] + fieldId + "" );
         throw( new ExceptionRequestFailed() );
      }
      
      PrivateKey privateKey = messageField.getPrivateKey();
      if( privateKey == null )
      {
         Trace.logError( strings[12], strings[11] );
         throw( new ExceptionRequestFailed() );
      }

      return( privateKey );
   }

   /**
    * Base behaviour logs and rejects every reply without looking at its content.
    */
   public boolean isReplyValid( Adsap2Message adsap2Reply )
   {
      Trace.logInfo( strings[9], 
                     strings[10] );
      return( false );
   }

   /**
    * Base behaviour logs and accepts the message without inspecting its fields.
    */
   public boolean isValid()
   {
      Trace.logInfo( strings[1], 
                     strings[0] );
      return( true );
   }

   /**
    * Builds the whole record in memory. The length written after the command id covers the fields
    * and the 255 end-of-record byte but not the closing 13, which readMessage reads separately
    * after the data portion. Returns null only after logging an IOException from the stream.
    */
   public byte[] toByteArray()
   {
      int i = loopBreakFlag;
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream( byteArrayOutputStream );

      try
      {
         dataOutputStream.writeByte( 1 );
         // writeBytes keeps the low eight bits of each character; readMessage reads exactly six
         // bytes here and compares them ignoring case, so the identifier must come out as those
         // six bytes.
         dataOutputStream.writeBytes( strings[4] );
         // writeByte keeps the low eight bits, and readMessage reads this byte back as unsigned, 0
         // to 255.
         dataOutputStream.writeByte( getCommandId() );
         dataOutputStream.writeInt( getRecordLength() );

         Enumeration elements = fields.elements();
         while( elements.hasMoreElements() )
         {
            MessageField messageField = (MessageField)elements.nextElement();
            byte[] fieldData = messageField.getFieldData();
            dataOutputStream.writeByte( messageField.getFieldId() );
            // writeShort keeps the low 16 bits, so field data must stay at or under 65535 bytes to
            // be read back at its true length.
            dataOutputStream.writeShort( fieldData.length );
            dataOutputStream.write( fieldData );
            if( i != 0 )
            {
               break;
            }
         }

         // allow for an end-of-record byte
         try
         {
            // The 255 marker is written only when fields exist, matching getRecordLength adding
            // its byte only when nonzero.
            if( fields.size() > 0 )
            {
               dataOutputStream.writeByte( 255 );
            }
         }
         catch( IOException ioException )
         {
            throw( ioException );
         }
         // Closing byte outside the counted length; readMessage rejects the record if it is not
         // 13.
         dataOutputStream.writeByte( 13 );
      }
      catch( java.io.IOException ioException )
      {
         Trace.logError( strings[2], 
                         strings[3], 
                         ioException );
         return( null );
      }
      
      return( byteArrayOutputStream.toByteArray() );
   }

   /**
    * Maps a command id to its message class; the preauthorize and authorize reply ids are the
    * request ids plus 128 (3 gives 131, 4 gives 132). Ids 129 and 130 both build a status reply
    * that keeps the given id. Any other id is logged and raised as ExceptionNotSupported, which
    * readMessage turns into ExceptionRequestFailed.
    */
   private static Adsap2Message createMessage( int commandId,
                                               Vector fields )
      throws ExceptionNotSupported
   {
      Adsap2Message adsap2Message = null;
      try
      {
         switch( commandId )
         {
         case 3:
            adsap2Message = new Adsap2PreauthorizeRequest( fields );
            break;

         case 131:
            adsap2Message = new Adsap2PreauthorizeReply( fields );
            break;

         case 4:
            adsap2Message = new Adsap2AuthorizeRequest( fields );
            break;

         case 132:
            adsap2Message = new Adsap2AuthorizeReply( fields );
            break;

         case 1:
            adsap2Message = new Adsap2SetCertificatesRequest( fields );
            break;
            
         case 2:
            adsap2Message = new Adsap2ClearCertificatesRequest( fields );
            break;
            
         case 129:
            adsap2Message = new Adsap2StatusReply( commandId,
                                                   fields );
            break;
            
         case 130:
            adsap2Message = new Adsap2StatusReply( commandId,
                                                   fields );
            break;

         default:
            Trace.logError( strings[73], 
                            strings[74] + commandId + "" );
            throw( new ExceptionNotSupported() );
         }
      }
      catch( ExceptionNotSupported ee )
      {
         throw( ee );
      }

      return( adsap2Message );
   }

   /**
    * Reads one record, blocking until it is complete. Bad start byte, header, length or trailer
    * throws ExceptionRequestFailed; a stream that ends early surfaces as IOException from readByte
    * or readFully.
    */
   public static Adsap2Message readMessage( DataInputStream in )
      throws ExceptionRequestFailed, IOException
   {
      Adsap2Message adsap2Message = null;
      int commandId;
      int recordLength;
      Vector fields = new Vector();
      byte[] temp;
      int b;
      int i = loopBreakFlag;

      Trace.logInfo( strings[58], strings[57] );
      try
      {
         //
         // start of record
         //
         Trace.logInfo( strings[70], strings[71] );
         // readByte is signed, which does not matter for the values 1 and 13 checked in this
         // method.
         b = in.readByte();
         if( b != 1 )
         {
            Trace.logError( strings[55], strings[49] + b + "" );
            throw( new ExceptionRequestFailed() );
         }

         //
         // header identifier
         //
         Trace.logInfo( strings[40], strings[64] );
         temp = new byte[6];
         in.readFully( temp, 0, temp.length );
         // Built with the platform default charset before the case-insensitive comparison below.
         String headerIdentifier = new String( temp );
         Trace.logInfo( strings[36], strings[37] + headerIdentifier );
         if( !headerIdentifier.equalsIgnoreCase( strings[52] ) )
         {
            Trace.logError( strings[32], strings[45]);
            throw( new ExceptionRequestFailed() );
         }

         //
         // command id
         //
         Trace.logInfo( strings[31], strings[43] );
         // The unsigned read gives 0 to 255, the range createMessage switches over.
         commandId = in.readUnsignedByte();
         Trace.logInfo( strings[46], strings[59] + commandId );

         //
         // number of bytes in the data portion of the record
         //
         Trace.logInfo( strings[61], strings[67] );
         recordLength = in.readInt();
         Trace.logInfo( strings[72], strings[33] + recordLength );
         // Bounds the buffer allocated next, so a corrupt length cannot force a large allocation;
         // a negative value would otherwise throw NegativeArraySizeException.
         if( recordLength < 0 || recordLength > 8192 )
         {
            Trace.logError( strings[39], strings[68] );
            throw( new ExceptionRequestFailed() );
         }
            
         //
         // read data portion of record
         //
         Trace.logInfo( strings[34], strings[56] );
         // The whole data portion is read before the trailer, so the trailer must sit right after
         // recordLength bytes.
         temp = new byte[recordLength];
         in.readFully( temp, 0, temp.length );

         //
         // variables for parsing the data (used only if message record length > 0)
         //
         int fieldId = 0;
         int fieldLength = 0;

         //
         // end of record
         //
         Trace.logInfo( strings[44], strings[38] );
         Trace.logInfo( strings[53], strings[60] );
         // The trailer is checked before any field is parsed, so a record with a bad trailer is
         // rejected even when its data is well formed.
         b = in.readByte();
         if( b != 13 )
         {
            Trace.logError( strings[54], strings[62] + b );
            throw( new ExceptionRequestFailed() );
         }

         Trace.logInfo( strings[35], strings[48] );
         if( recordLength > 0 )
         {
            //
            // parse data into the action fields that constitute the message
            //
            Trace.logInfo( strings[47], strings[63] );
            // Parsing runs over the in-memory buffer, so a field whose declared length runs past
            // the data portion raises EOFException without reading more of the caller's stream.
            DataInputStream dis = new DataInputStream( new ByteArrayInputStream( temp ) );

            // Stops with one byte left, which skips the 255 end-of-record byte. For a 21-byte
            // portion holding fields of 4 and 10 bytes, the first consumes 7 leaving 14, the
            // second 13 leaving 1, and the loop ends.
            while( dis.available() > 1 )
            {
               fieldId = dis.readUnsignedByte();
               fieldLength = dis.readUnsignedShort();
               Trace.logInfo( strings[41], strings[50] + fieldId + strings[42] + fieldLength);
               // temp is reused for each field's bytes; the record buffer is already wrapped by
               // dis, so reassigning the variable does not disturb parsing.
               temp = new byte[fieldLength];
               dis.readFully( temp, 0, temp.length );
               fields.add( new MessageField( fieldId, 
                                             temp ) );
               if( i != 0 )
               {
                  // With loopBreakFlag nonzero only the first field is kept, and the shared
                  // loopToggleFlag in AsnObject is flipped before leaving.
                  AsnObject.loopToggleFlag = !AsnObject.loopToggleFlag;
                  break;
               }
            }
         }
         // Logs when no fields were parsed or parsing was cut short by loopBreakFlag; a negative
         // length never gets here.
         if( recordLength <= 0 || i != 0 )
         {
            Trace.logInfo( strings[69], strings[51] );
         }

         // An empty field list is still passed on, so the chosen message type always receives a
         // non-null Vector.
         adsap2Message = Adsap2Message.createMessage( commandId,
                                                      fields );
      }
      catch( ExceptionNotSupported ee )
      {
         Trace.logError( strings[66], strings[65], ee );
         throw( new ExceptionRequestFailed() );
      }

      return( adsap2Message );
   }

   /**
    * Message texts for Trace, built once at class load by passing each literal through decodeChars
    * and then decodeString; the getters and parsers pick them by fixed index.
    */
   private static final String strings[] = 
   {
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ),
      decodeString( decodeChars( "" ) )
   };

   /**
    * A one-character input has its character XORed with 124 before decodeString runs; longer or
    * empty inputs pass through unchanged.
    */
   private static char[] decodeChars( String inputData )
   {
      char[] outputData = inputData.toCharArray();
      if( outputData.length == 1 )
      {
         outputData[ 0 ] ^= 124;
      }
      return( outputData );
   }

   /**
    * XORs each character in place with a key chosen by i % 5 from five values, then interns the
    * result so equal texts share one String instance.
    */
   private static String decodeString( char inputData[] )
   {
      for( int i = 0, length = inputData.length; i < length; i++ )
      {
         inputData[ i ] ^= 
            (char)( i % 5 == 0 ? 54 : 
                    i % 5 == 1 ? 16 : 
                    i % 5 == 2 ? 5  : 
                    i % 5 == 3 ? 67 : 
                    124 );
      }
      return( new String( inputData ).intern() );
   }
}
