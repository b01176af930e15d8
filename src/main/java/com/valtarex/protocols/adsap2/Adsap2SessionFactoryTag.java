/*
 * Empty class whose instances are what Adsap2SessionFactory's package constructor takes.
 */
package com.valtarex.protocols.adsap2;

class Adsap2SessionFactoryTag
{
}
