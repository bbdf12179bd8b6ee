/*
 * Represents a pending numeric increment on one field. parse writes it for the wire, chain folds
 * it into the operation already pending on that field, and process applies it to a local value.
 * add keeps the number type as narrow as the operands allow.
 */
package unnamed;

import com.teltavo.LASObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds an amount to a number field; sent as {"__op":"Increment","amount":n}. The result is the
 * amount, which is the value when there was none before.
 */
public class IncrementOperation implements ResultProcessor {

    /**
     * The delta. getResult returns it as is, and so does process when the field had no value.
     */
    private final Number amount;

    public IncrementOperation(Number amount) {
        this.amount = amount;
    }

    @Override
    public Object parse(ObjectEncoder encoder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__op", "Increment");
        json.put("amount", amount);
        return json;
    }

    @Override
    public ResultProcessor chain(ResultProcessor previous) {
        if (previous == null) {
            return this;
        } else if (previous instanceof DeleteOperation) {
            // After a delete the field starts from nothing, so the increment becomes a plain set
            // of the amount, e.g. a delete then +3 gives Set(3).
            return new SetOperation(amount);
        } else if (previous instanceof SetOperation) {
            // A pending set is applied locally, e.g. Set(5) followed by +3 becomes Set(8).
            return new SetOperation(process(previous.getResult(), null, null));
        } else if (previous instanceof IncrementOperation) {
            // Two increments merge into one, e.g. +2 then +3 becomes +5. Any other previous
            // operation is rejected below.
            return new IncrementOperation(add(((IncrementOperation) previous).amount, amount));
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }

    @Override
    public Object process(Object oldValue, LASObject object, String key) {
        if (oldValue == null) {
            return amount;
        } else if (oldValue instanceof Number) {
            return add((Number) oldValue, amount);
        }
        throw new IllegalArgumentException("You cannot increment a non-number.");
    }

    @Override
    public Object getResult() {
        return amount;
    }

    /**
     * Whole numbers stay whole (an Integer while the sum fits and neither is a Long, else a Long);
     * otherwise a Double.
     */
    private static Number add(Number first, Number second) {
        if (isWhole(first) && isWhole(second)) {
            // Example: Integer.MAX_VALUE plus 1 gives 2147483648, which does not survive the int
            // cast, so a Long is returned. Long 1 plus Integer 1 also stays a Long, giving 2L.
            long sum = first.longValue() + second.longValue();
            if (sum == (int) sum && !(first instanceof Long) && !(second instanceof Long)) {
                return (int) sum;
            }
            return sum;
        }
        // A Float, a Double or any other non-whole type makes the sum a Double, e.g. 1.5 plus 2
        // gives 3.5.
        return first.doubleValue() + second.doubleValue();
    }

    private static boolean isWhole(Number number) {
        return number instanceof Integer || number instanceof Long || number instanceof Short
                || number instanceof Byte;
    }
}
