// Stand-in for Zoho's APM agent (com.zoho.instrument): records nothing.
package com.zoho.instrument;

public class InstrumentManager {
	public static void startInstrumentation() {
	}

	public static Request getCurrentRequest() {
		return new Request();
	}
}
