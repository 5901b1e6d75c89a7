/*
 * Variadic JEP function: pops all its Double arguments off the evaluation stack, keeps the
 * largest, and pushes it back, e.g. (3,7,5) gives 7.
 */
package com.android.lib.math.function;

import java.util.Stack;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

public class Maximo extends PostfixMathCommand {
	 public Maximo() {
	    // Setting -1 lets JEP accept any argument count, so run must check for zero itself.
	    numberOfParameters = -1;
	 }

	 public void run(Stack stack) throws ParseException {
		checkStack(stack); 
		
		if (curNumberOfParameters < 1) {
            throw new ParseException("No hay argumentos para realizar Promedio.");
        }
		
		Double res = (Double) stack.pop();
		for(int i = 1; i < curNumberOfParameters; i++) {
			Double param = (Double) stack.pop();
			if(param > res) {
				res = param;
			}
		}
		
		stack.push(res);
	 }
}
