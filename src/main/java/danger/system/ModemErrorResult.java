/*
 * Holds the modem's response text in an ATDriverError built with code 3.
 */
package danger.system;

public
class ModemErrorResult extends ATDriverError {
    public String response;

    public ModemErrorResult(String response) {
        super(3);
        this.response = response;
    }
}
