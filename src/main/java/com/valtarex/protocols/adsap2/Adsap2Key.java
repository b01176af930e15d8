/*
 * Bundles an address with a private key, a client certificate chain and a trusted certificate
 * chain, and defines value equality over all four with a hash taken from the address alone.
 */
package com.valtarex.protocols.adsap2;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class Adsap2Key
{
   private String address = null;
   private PrivateKey privateKey = null;
   private X509Certificate clientCertificateChain[] = null;
   private X509Certificate trustedCertificateChain[] = null;

   /**
    * Stores the arrays by reference, so later changes to them by the caller also change this key's
    * getters and equality.
    */
   public Adsap2Key( String address,
                     PrivateKey privateKey,
                     X509Certificate clientCertificateChain[],
                     X509Certificate trustedCertificateChain[] )
   {
      this.address = address;
      this.privateKey = privateKey;
      this.clientCertificateChain = clientCertificateChain;
      this.trustedCertificateChain = trustedCertificateChain;
   }

   /**
    * Wraps each certificate in a one-element array; a null certificate yields an array holding
    * null, not a null chain.
    */
   public Adsap2Key( String address,
                     PrivateKey privateKey,
                     X509Certificate clientCertificate,
                     X509Certificate trustedCertificate )
   {
      this( address, privateKey, new X509Certificate[]{ clientCertificate }, 
            new X509Certificate[]{ trustedCertificate } );
   }

   public String getAddress()
   {
      return( this.address );
   }

   public PrivateKey getPrivateKey()
   {
      return( this.privateKey );
   }

   public X509Certificate[] getClientCertificateChain()
   {
      return( this.clientCertificateChain );
   }

   public X509Certificate[] getTrustedCertificateChain()
   {
      return( this.trustedCertificateChain );
   }

   public int hashCode()
   {
      // Only the address is hashed, which stays consistent with equals since equal keys have equal
      // addresses; a null address makes this throw NullPointerException.
      return( address.hashCode() );
   }

   public boolean equals( Object object )
   {
      if( !( object instanceof Adsap2Key ) )
      {
         return( false );
      }

      Adsap2Key otherKey = (Adsap2Key)object;
      
      return( valuesEqual( this.address, otherKey.address ) &&
              valuesEqual( this.privateKey, otherKey.privateKey ) &&
              valuesEqual( this.clientCertificateChain, otherKey.clientCertificateChain ) &&
              valuesEqual( this.trustedCertificateChain, otherKey.trustedCertificateChain ) );

   }

   /**
    * Null matches only null; two arrays are compared element by element with Arrays.equals, so
    * separately built chains holding equal certificates match, while other values use their own
    * equals.
    */
   private boolean valuesEqual( Object value1,
                                Object value2 )
   {
      if( value1 == null )
      {
         return( ( value2 == null ) );
      }
      else if( value2 == null )
      {
         return( false );
      }
      else if( ( value1 instanceof Object[] ) &&
               ( value2 instanceof Object[] ) )
      {
         return( Arrays.equals( (Object[])value1, (Object[])value2 ) );
      }
      
      return( value1.equals( value2 ) );
   }
}
