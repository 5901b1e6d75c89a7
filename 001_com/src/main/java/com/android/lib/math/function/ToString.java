/*
 * Variadic JEP function that joins the string forms of all its arguments in call order and pushes
 * the result; null values become a fixed placeholder text.
 */
package com.android.lib.math.function;

import java.util.Stack;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

public class ToString extends PostfixMathCommand {
	 public ToString() {
	    numberOfParameters = -1;
	 }

	 public void run(Stack stack) throws ParseException {
		checkStack(stack); 
		
		if (curNumberOfParameters < 1) {
            throw new ParseException("No hay argumentos para realizar Conversi\u00DBn.");
        }
		
		String param = "";
		for(int i = 1; i <= curNumberOfParameters; i++) {
			Object value = stack.pop();
			
			if(value == null)
				value = "[Valor Nulo]";
			
			// Arguments pop last-first, so prepending restores their order: (1,"a") pops "a", then
			// "1", giving "1a".
			param = value.toString() + param;
		}
		stack.push(param);
	 }
}
