/*
 * JEP function taking a condition, a message and an optional return value. It throws a
 * ParseException with the message when the condition is a nonzero Double or true Boolean.
 * Otherwise it pushes the return value, or an empty string without one.
 */
package com.android.lib.math.function;

import java.util.Stack;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

public class ThrowException extends PostfixMathCommand {
	 public ThrowException() {
	    numberOfParameters = -1;
	 }

	 public void run(Stack stack) throws ParseException {
		checkStack(stack); 
		
		if (curNumberOfParameters < 2) {
            throw new ParseException("No hay argumentos para realizar Conversi\u00DBn.");
        }
		
		Object retValue = "";
		
		// The return value is the last argument, so it is popped first.
		if(curNumberOfParameters == 3)
			retValue = stack.pop();
		
		String param = stack.pop().toString();
		Object bool = stack.pop();
		if(param != null) {
			if(bool instanceof Double)
				if(((Double) bool) != 0)
					throw new ParseException(param);
			
			if(bool instanceof Boolean)
				if(((Boolean) bool) == true)
					throw new ParseException(param);
		}
		stack.push(retValue);
	 }
}
