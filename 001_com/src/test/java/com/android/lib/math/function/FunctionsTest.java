/*
 * Evaluates JEP expressions with five library functions added to the standard ones. max, min and
 * avg take any number of arguments. throwIf raises a ParseException carrying its message when its
 * condition is nonzero; otherwise it returns its third argument, or an empty string when there is
 * none. str joins its arguments as text.
 */
package com.android.lib.math.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;

public class FunctionsTest {

	private static Object eval(String expression) throws ParseException {
		JEP jep = new JEP();
		jep.addStandardFunctions();
		jep.addStandardConstants();
		jep.addFunction("max", new Maximo());
		jep.addFunction("min", new Minimo());
		jep.addFunction("avg", new Promedio());
		jep.addFunction("throwIf", new ThrowException());
		jep.addFunction("str", new ToString());
		return jep.evaluate(jep.parse(expression));
	}

	@Test
	public void evaluatesTheAddedFunctions() throws Exception {
		assertEquals(7.0, eval("max(3, 7, 5)"));
		assertEquals(-2.0, eval("min(3, -2, 5)"));
		assertEquals(4.0, eval("avg(2, 4, 6)"));
		assertEquals("ok", eval("throwIf(1 > 2, \"too big\", \"ok\")"));
		assertEquals("", eval("throwIf(0, \"zero\")"));
		assertEquals("12.5", eval("str(12.5)"));
		// JEP passes numbers as Double, so 10 is printed as "10.0".
		assertEquals("nota=8.5 de 10.0", eval("str(\"nota=\", 8.5, \" de \", 10)"));
	}

	@Test
	public void throwIfAndMissingArgumentsRaiseParseErrors() throws Exception {
		// Each pair holds an expression and the ParseException message it must raise: a nonzero
		// condition throws even when a third argument is given, and max with no arguments or
		// throwIf with only a condition fail with the messages shown.
		for (String[] c : new String[][]{{"throwIf(3 > 2, \"too big\")", "too big"},
				{"throwIf(1, \"one\", 0)", "one"}, {"max()", "No hay argumentos para realizar Promedio."},
				{"throwIf(1)", "No hay argumentos para realizar Conversi\u00DBn."}}) {
			try {
				eval(c[0]);
				fail(c[0]);
			} catch (ParseException expected) {
				assertEquals(c[1], expected.getMessage());
			}
		}
	}
}
