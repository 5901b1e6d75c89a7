/*
 * Variadic JEP function that pops its Double arguments, sums them and pushes their arithmetic
 * mean.
 */
package com.android.lib.math.function;

import java.util.Stack;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

public class Promedio extends PostfixMathCommand {
 public Promedio() {
    numberOfParameters = -1;
 }

 public void run(Stack stack) throws ParseException {
	checkStack(stack); 
	
	if (curNumberOfParameters < 1) {
            throw new ParseException("No hay argumentos para realizar Promedio.");
    }

	Double sum = (Double) stack.pop();
	int i;
	for(i = 1 ; i < curNumberOfParameters ; i++){
		Double param = (Double) stack.pop();
		sum += param;
	}
	
	// After the loop i equals the argument count, so (2,4,9) gives 15/3 = 5.
	stack.push(new Double(sum/i));
 }
}
