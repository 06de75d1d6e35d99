/*
 * Checks how TypeMapper.map turns BACnet4J values into plain Java ones. Numeric primitives, an
 * enumerated state and a date become Double, booleans and binary states become Boolean, text
 * becomes String and a bit string becomes a boolean array. An object identifier must be refused
 * with an exception.
 */
package com.evverio.dataadapter.plugin.bacnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.Unsigned16;
import com.serotonin.bacnet4j.type.primitive.Unsigned32;
import com.serotonin.bacnet4j.type.primitive.Unsigned8;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.GregorianCalendar;

import org.junit.Test;

public class TypeMapperTest {

	@Test
	public void mapsNumbersToDouble() throws Exception {
		// assertEquals on Objects compares boxed values, so map must return a Double. 21.5 is
		// exact in float, so widening keeps it equal.
		assertEquals(21.5, TypeMapper.map(new Real(21.5f)));
		assertEquals(2.25, TypeMapper.map(new com.serotonin.bacnet4j.type.primitive.Double(2.25)));
		assertEquals(8.0, TypeMapper.map(new Unsigned8(8)));
		assertEquals(16.0, TypeMapper.map(new Unsigned16(16)));
		assertEquals(32.0, TypeMapper.map(new Unsigned32(32)));
		// a multi-state value's present value, and an enumerated one
		assertEquals(3.0, TypeMapper.map(new UnsignedInteger(3)));
		// EventState offnormal has the enumeration value 2 and comes back as 2.0.
		assertEquals(2.0, TypeMapper.map(EventState.offnormal));
		// a date maps to the milliseconds of its noon
		GregorianCalendar noon = new GregorianCalendar(2020, 0, 31, 12, 0);
		// The expected milliseconds come from the same local calendar that builds the Date.
		assertEquals((double) noon.getTimeInMillis(), TypeMapper.map(new Date(noon)));
	}

	@Test
	public void mapsBooleansTextAndBits() throws Exception {
		assertEquals(true, TypeMapper.map(com.serotonin.bacnet4j.type.primitive.Boolean.TRUE));
		assertEquals(false, TypeMapper.map(com.serotonin.bacnet4j.type.primitive.Boolean.FALSE));
		assertEquals(true, TypeMapper.map(BinaryPV.active));
		assertEquals(false, TypeMapper.map(BinaryPV.inactive));
		assertEquals("room", TypeMapper.map(new CharacterString("room")));
		boolean[] bits = { true, false };
		// assertArrayEquals compares element by element, so the returned array need not be the
		// same instance.
		assertArrayEquals(bits, (boolean[]) TypeMapper.map(new BitString(bits)));
	}

	/**
	 * Any Exception subclass meets the expectation. An object identifier is not among the mapped
	 * types, so map must throw.
	 */
	@Test(expected = Exception.class)
	public void refusesAnUnmappedType() throws Exception {
		TypeMapper.map(new ObjectIdentifier(ObjectType.analogValue, 1));
	}
}
