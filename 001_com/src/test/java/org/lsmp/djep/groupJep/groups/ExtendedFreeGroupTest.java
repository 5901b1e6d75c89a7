/*
 * Checks ExtendedFreeGroup's pow and div over real coefficients. Elements are built by poly from
 * plain doubles. A valid exponent must be a whole-number constant; the exponents poly(2.5) and
 * poly(0.0, 1.0) must both be refused with a fixed message.
 */
package org.lsmp.djep.groupJep.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.lsmp.djep.groupJep.values.FreeGroupElement;

public class ExtendedFreeGroupTest {

	private final ExtendedFreeGroup group = new ExtendedFreeGroup(new Reals(), "t");

	private FreeGroupElement poly(double... coeffs) {
		// Boxes each double into a Number so the array matches the FreeGroupElement constructor.
		Number[] c = new Number[coeffs.length];
		for (int i = 0; i < coeffs.length; i++) {
			c[i] = coeffs[i];
		}
		return new FreeGroupElement(group, c);
	}

	@Test
	public void raisesToWholePowersAndDivides() {
		FreeGroupElement t = poly(1.0, 1.0);
		// Raising to the constant element 3 must print the same as the element's own pow(3).
		assertEquals(t.pow(3).toString(), group.pow(t, poly(3.0)).toString());
		// Dividing by the constant 2 halves each coefficient: (4, 2) becomes (2, 1).
		assertEquals(poly(2.0, 1.0).toString(), group.div(poly(4.0, 2.0), poly(2.0)).toString());
	}

	@Test
	public void refusesExponentsThatAreNotWholeConstants() {
		for (FreeGroupElement exp : new FreeGroupElement[]{poly(2.5), poly(0.0, 1.0)}) {
			try {
				group.pow(poly(1.0, 1.0), exp);
				fail(exp.toString());
			} catch (IllegalArgumentException expected) {
				// The message embeds exp's toString, so the whole text must match exactly.
				assertEquals("Powers only supported for integer exponant. Current exponant is " + exp, expected.getMessage());
			}
		}
	}
}
