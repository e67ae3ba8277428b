/*
 * Declares an RPC-exposed class with a read-write numeric property held as an int, and an instance
 * and a static method both exposed as add.
 */
package com.bellemex.wisper.annotations;

import com.bellemex.wisper.classrepresentation.RPCClassPropertyMode;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;

@RPCClass(name = "wisp.test.annotationTest")
public class RPCAnnotationTest {

	@RPCProperty(name = "value", mode = RPCClassPropertyMode.READ_WRITE, paramType = RPCMethodParameterType.NUMBER)
	private int testProperty;

	@RPCInstanceMethod(name = "add")
	private int testAddInstance(Number a, Number b) {
		// intValue truncates each argument, so add(1.9, 2.5) gives 1 + 2 = 3.
		return a.intValue() + b.intValue();
	}

	@RPCStaticMethod(name = "add")
	private static int testAddStatic(Number a, Number b) {
		return a.intValue() + b.intValue();
	}

	public void setTestProperty(int testProperty) {
		this.testProperty = testProperty;
	}
}
