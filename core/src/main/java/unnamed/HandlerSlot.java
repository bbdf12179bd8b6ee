/*
 * Mutable holder that pairs an arbitrary value with an optional ResultProcessor. hasHandler and
 * isHandlerMissing are exact opposites, both derived from whether the handler field is null.
 */
package unnamed;

public class HandlerSlot {

    private Object value;

    private ResultProcessor handler;

    public void setHandler(ResultProcessor handler) {

        this.handler = handler;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }

    public ResultProcessor getHandler() {
        return this.handler;
    }

    public boolean isHandlerMissing() {
        return handler == null;
    }

    public boolean hasHandler() {
        return !isHandlerMissing();
    }

}
