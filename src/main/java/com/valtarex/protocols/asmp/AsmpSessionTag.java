/*
 * Empty class; AsmpKeySessionFactory's constructor takes one and hands it to its parent.
 */
package com.valtarex.protocols.asmp;

class AsmpSessionTag {
}
