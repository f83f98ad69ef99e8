/*
 * JUnit cases for danger.crypto.BigInteger: construction from int, long, byte arrays and radix
 * strings, checked through toByteArray and toString, then compareTo, and add and subtract with
 * carries and mixed signs. Each test builds fresh values and shares no state but the ZERO and ONE
 * constants.
 */
package tests.danger.crypto.BigInteger;

import danger.crypto.BigInteger;
import danger.util.ByteArray;

import junit.framework.TestCase;

public class TEST extends TestCase {

	/**
	 * True only when the lengths match and ByteArray.startsWith matches a2 against a1's first
	 * a1.length bytes; the length test runs first, so an a2 of a different length fails before any
	 * byte is compared.
	 */
	public static boolean isByteArrayEqual(byte[] a1, byte[] a2) {
		return a1.length == a2.length && ByteArray.startsWith(a1, 0, a1.length, a2);
	}

	/**
	 * The expected arrays are big-endian two's complement with no spare leading bytes, so a
	 * positive value with its top bit set, as in case 3, gains a leading zero byte, and a negative
	 * one, as in case 4, starts with 0xff.
	 */
	public void testCreate() {
		assertTrue("(#1)", isByteArrayEqual(new byte[] {(byte)0x59, (byte)0xd8},
		 new BigInteger(0x59d8).toByteArray()));
		assertTrue("(#2)", isByteArrayEqual(new byte[] {(byte)0xe2},
		 new BigInteger(-0x1e).toByteArray()));
		assertTrue("(#3)", isByteArrayEqual(new byte[] {(byte)0x00, (byte)0xe2},
		 new BigInteger(0xe2).toByteArray()));
		assertTrue("(#4)", isByteArrayEqual(new byte[] {(byte)0xff, (byte)0x02, (byte)0x18},
		 new BigInteger(-65000).toByteArray()));
		assertTrue("(#5)", isByteArrayEqual(new byte[] {(byte)0x0d, (byte)0xea, (byte)0xdd, (byte)0x06},
		 new BigInteger(233495814).toByteArray()));
	}

	/**
	 * Values wider than 32 bits, so the long constructor must keep the high bits; the negative
	 * case again begins with 0xff.
	 */
	public void testCreateLong() {
		assertTrue("(#1)",
		 isByteArrayEqual(new byte[] {(byte)0x4e, (byte)0x99, (byte)0xb1, (byte)0x33, (byte)0xa4},
		  new BigInteger(0x4e99b133a4L).toByteArray()));

		assertTrue("(#2)",
		 isByteArrayEqual(
		  new byte[] {(byte)0xff, (byte)0x16, (byte)0xce, (byte)0xad, (byte)0xbe, (byte)0xef},
		   new BigInteger(-0xe931524111L).toByteArray()));
	}

	/**
	 * Round trip: an array whose top bit is clear comes back unchanged, and its decimal rendering
	 * is checked too.
	 */
	public void testCreateByteArray() {
		byte[] t = new byte[] {
		 (byte)0x0b, (byte)0x3a, (byte)0x73, (byte)0xce, (byte)0x2f, (byte)0xf2	};
		BigInteger f = new BigInteger(t);
		assertTrue("(#1)", isByteArrayEqual(t, f.toByteArray()));
		assertEquals("(#2)", f.toString(10), "12345678901234");
	}

	/**
	 * A 27-digit hex value, beyond the range of long, parsed in radix 16 and rendered in radix 10.
	 */
	public void testCreateString()
	{
		assertEquals(new BigInteger("5C003EC7089556A402D8E7", 16).toString(10),
		 "111222333444555666777888999");
	}

	/**
	 * Covers every sign pairing, equal values, and two negatives, where the more negative must
	 * compare lower; results are tested only by sign.
	 */
	public void testCompareTo()
	{
		BigInteger f = new BigInteger(-1);
		BigInteger e = new BigInteger(2);

		assertTrue("(#1)", f.compareTo(BigInteger.ONE) < 0);
		assertTrue("(#2)", BigInteger.ONE.compareTo(f) > 0);
		assertTrue("(#3)", f.compareTo(BigInteger.ZERO) < 0);
		assertTrue("(#4)", BigInteger.ZERO.compareTo(f) > 0);
		assertTrue("(#5)", BigInteger.ZERO.compareTo(new BigInteger(0)) == 0);
		assertTrue("(#6)", new BigInteger(100000000).compareTo(f) > 0);
		assertTrue("(#7)", new BigInteger(-100000000).compareTo(BigInteger.ONE) < 0);
		assertTrue("(#8)", new BigInteger(100000000).compareTo(BigInteger.ONE) > 0);
		assertTrue("(#9)", new BigInteger(200000000).compareTo(new BigInteger(100000000)) > 0);
		assertTrue("(#10)", BigInteger.ONE.compareTo(e) < 0);
		assertTrue("(#11)", new BigInteger(1).compareTo(BigInteger.ONE) == 0);
		assertTrue("(#12)", new BigInteger(100000000).compareTo(new BigInteger(100000000)) == 0);
		assertTrue("(#13)", new BigInteger(-100000000).compareTo(f) < 0);
		assertTrue("(#14)", new BigInteger(-200000000).compareTo(new BigInteger(-100000000)) < 0);
		assertTrue("(#15)", f.compareTo(f) == 0);
		assertTrue("(#16)", new BigInteger(-100000000).compareTo(new BigInteger(-100000000)) == 0);
	}

	/**
	 * Carries cross bit 32 or bit 64, e.g. 3 + FFFFFFFF gives 100000002; case 7 mixes decimal and
	 * hex parsing.
	 */
	public void testAdd()
	{
		BigInteger f = new BigInteger(3);
		assertEquals("(#1)", f.add(BigInteger.ZERO), f);
		assertEquals("(#2)", f.add(new BigInteger("FFFFFFFF", 16)), new BigInteger("100000002", 16));
		assertEquals("(#3)", f.add(BigInteger.ONE), new BigInteger(4));
		assertEquals("(#4)", new BigInteger("100000001", 16).add(new BigInteger("ffffffffffffffff", 16)),
		 new BigInteger("10000000100000000", 16));
		assertEquals("(#5)", new BigInteger("1ffffffffffffffff", 16).add(new BigInteger("10000000000000001", 16)),
		 new BigInteger("30000000000000000", 16));
		assertEquals("(#6)",
		 new BigInteger("10000000100000003", 16).add(new BigInteger("100000000ffffffff", 16)),
		 new BigInteger("20000000200000002", 16));
		assertEquals("(#7)",
		 new BigInteger("687977242642324650", 10).add( new BigInteger("1178618893886515420860913047348", 10)),
		 new BigInteger("EE052B2D83F979F1C2803F3DE", 16));
	}

	/**
	 * Borrows cross the same boundaries; case 6 borrows through every lower digit to leave one.
	 */
	public void testSubtract()
	{
		assertEquals("(#1)", new BigInteger("20000000000000000", 16).subtract(new BigInteger("10000000000000001", 16)),
		 new BigInteger("ffffffffffffffff", 16));
		assertEquals("(#2)", new BigInteger("200000000f0000000", 16).subtract(new BigInteger("10000000190000000", 16)),
		 new BigInteger("ffffffff60000000", 16));
		assertEquals("(#3)", new BigInteger("200000000", 16).subtract(new BigInteger("100000001", 16)),
		 new BigInteger("ffffffff", 16));
		assertEquals("(#4)", BigInteger.ONE.subtract(BigInteger.ZERO), BigInteger.ONE);
		assertEquals("(#5)", new BigInteger(8).subtract(new BigInteger(6)), new BigInteger(2));
		assertEquals("(#6)", new BigInteger("200000000000000000000000000000000", 16).subtract(new BigInteger("1FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", 16)),
		 BigInteger.ONE);
	}

	/**
	 * The result takes the sign of the larger magnitude: -8 + 5 is -3, 8 + -5 is 3.
	 */
	public void testAddSigned()
	{
		assertEquals("(#1)", new BigInteger(-4).add(new BigInteger(-2)), new BigInteger(-6));
		assertEquals("(#2)", new BigInteger(2).add(new BigInteger(4)), new BigInteger(6));
		assertEquals("(#3)", new BigInteger(-8).add(new BigInteger(5)), new BigInteger(-3));
		assertEquals("(#4)", new BigInteger(8).add(new BigInteger(-5)), new BigInteger(3));
		assertEquals("(#5)", new BigInteger(-5).add(new BigInteger(8)), new BigInteger(3));
		assertEquals("(#6)", new BigInteger(5).add(new BigInteger(-8)), new BigInteger(-3));
	}

	/**
	 * Subtracting a negative adds magnitudes, and 5 - 5 must equal a freshly built zero.
	 */
	public void testSubtractSigned()
	{
		assertEquals("(#1)", new BigInteger(5).subtract(new BigInteger(-4)), new BigInteger(9));
		assertEquals("(#2)", new BigInteger(-5).subtract(new BigInteger(3)), new BigInteger(-8));
		assertEquals("(#3)", new BigInteger(5).subtract(new BigInteger(3)), new BigInteger(2));
		assertEquals("(#4)", new BigInteger(3).subtract(new BigInteger(5)), new BigInteger(-2));
		assertEquals("(#2)", new BigInteger(5).subtract(new BigInteger(5)), new BigInteger(0));
	}
}
