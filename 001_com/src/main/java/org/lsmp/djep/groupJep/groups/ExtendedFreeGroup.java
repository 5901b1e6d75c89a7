/*
 * Gives FreeGroup elements power and division. pow accepts only an exponent that is a constant
 * with zero imaginary part and a whole-number real part, and then calls the element's integer pow;
 * div delegates to FreeGroupElement.div.
 */
package org.lsmp.djep.groupJep.groups;

import org.lsmp.djep.groupJep.interfaces.HasDivI;
import org.lsmp.djep.groupJep.interfaces.HasPowerI;
import org.lsmp.djep.groupJep.interfaces.RingI;
import org.lsmp.djep.groupJep.values.FreeGroupElement;
import org.nfunk.jep.type.Complex;

/**
 * An extension to the FreeGroup used if the elements in the elementset are
 * to support the  interfaces HasPowerI and HasDivI.
 */
public class ExtendedFreeGroup extends FreeGroup implements HasPowerI, HasDivI {
    
    public ExtendedFreeGroup(RingI K,String symbol) {
        super(K,symbol);
    }

    @Override
    public Number pow(Number a, Number b) {
        FreeGroupElement exp = (FreeGroupElement)b;
        if(!isConstantPoly(exp)) throw new IllegalArgumentException(
                "Powers only supported for integer exponant. Current exponant is "+exp.toString());
        Complex c = exp.getComplexValue();
        if(c.im()!=0) throw new IllegalArgumentException(
        "Powers only supported for integer exponant. Current exponant is "+exp.toString());
        double re = c.re();
        // A whole real part such as 3.0 passes and becomes 3; 2.5 fails here.
        if(Math.floor(re)!=re) throw new IllegalArgumentException(
            "Powers only supported for integer exponant. Current exponant is "+exp.toString());
        return ((FreeGroupElement)a).pow((int)re);
    }
    
    @Override
    public Number div(Number a, Number b) {
        // Both arguments must be FreeGroupElement instances, or the casts throw
        // ClassCastException.
        return ((FreeGroupElement)a).div((FreeGroupElement)b);
    }
}
