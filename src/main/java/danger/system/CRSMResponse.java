package danger.system;

/**
 * Holds two int codes and a response byte array, which start at zero and null.
 */
class CRSMResponse {
    int sw1 , sw2;
    byte[] response;

    private final void reset() {
	sw1 = sw2 = 0;
	response = null;
    }

    CRSMResponse() {
	reset();
    }
}
