/*
 * Converts a BACnet value read from a device into a plain Java object. Every numeric kind, dates
 * included, becomes Double, while booleans and binary present values become Boolean. Character
 * strings become String, bit strings become their value array, and any other type raises an
 * exception.
 */
package com.evverio.dataadapter.plugin.bacnet;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.Unsigned16;
import com.serotonin.bacnet4j.type.primitive.Unsigned32;
import com.serotonin.bacnet4j.type.primitive.Unsigned8;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class TypeMapper {
	
	public static Object map(Encodable encodable) throws Exception {
		// Real is single precision, so its float is widened to double. 21.5f stays 21.5, but 0.1f
		// shows extra digits as 0.10000000149011612.
		if (encodable instanceof Real) {
			return new Double(((Real) encodable).floatValue());
		} else if (encodable instanceof com.serotonin.bacnet4j.type.primitive.Double) {
			return new Double(((com.serotonin.bacnet4j.type.primitive.Double) encodable).doubleValue());
		} else if (encodable instanceof com.serotonin.bacnet4j.type.primitive.Boolean) {
			return new Boolean(((com.serotonin.bacnet4j.type.primitive.Boolean) encodable).booleanValue());
		} else if (encodable instanceof CharacterString) {
			return ((CharacterString) encodable).getValue();
		} else if (encodable instanceof BitString) {
			return ((BitString) encodable).getValue();
		} else if (encodable instanceof BinaryPV) {
			// BinaryPV is tested before Enumerated, which it extends. In the other order it would
			// come out as Double 0 or 1 instead of a Boolean that is true only for active.
			return new Boolean(((BinaryPV) encodable).intValue() == BinaryPV.active.intValue());
		} else if (encodable instanceof Unsigned8) {
			return new Double(((Unsigned8) encodable).longValue());
		} else if (encodable instanceof Unsigned16) {
			return new Double(((Unsigned16) encodable).longValue());
		} else if (encodable instanceof Unsigned32) {
			return new Double(((Unsigned32) encodable).longValue());
		} else if (encodable instanceof UnsignedInteger) {
			return new Double(((UnsignedInteger) encodable).longValue());
		} else if (encodable instanceof Enumerated) {
			return new Double(((Enumerated) encodable).intValue());
		} else if (encodable instanceof Date) {
			// A date becomes epoch milliseconds as a Double, taken from the calendar the library
			// computes.
			return new Double(((Date) encodable).calculateGC().getTimeInMillis());
		}
		// A null argument passes none of the tests and fails here, on getClass, with a
		// NullPointerException.
		throw new Exception(String.format("Datatype %s not supported", encodable.getClass()));
	}

}
