/*
 * Declares an empty interface with no methods or constants of its own.
 */
package com.jalvatia.ads;

public interface AdMarker
{
}
