/*
 * Sends an LASReceipt's request JSON to IAP/Verify and runs it through ResultCheckTask. The type
 * is fixed to OTHER and the receipt must be non-null at construction. The reply is kept as result
 * only when validation finds no error, and getTimeoutDefault returns a fixed 1.
 */
package unnamed;

import com.teltavo.LASReceipt;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;

import org.json.JSONObject;

public class ReceiptRequest extends AbstractCommand {

    private LASReceipt receipt;

    public ReceiptRequest(LASReceipt receipt) {
        super(CommandType.OTHER);
        this.receipt = receipt;
        validateArgs();
    }

    @Override
    String getEndpoint() {
        return LASUtils.getString(receipt.toRequestJson());
    }

    @Override
    String getMethodName() {
        return getApiKey() + "IAP/Verify";
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        error = Validator.validate(response);
        if (error == null) {
            this.result = response;
        }
        logResponse(result, error);
    }

    @Override
    int getTimeoutDefault() {
        return 1;
    }

    void validateArgs() {
        Validator.assertNotNull(receipt, "Receipt");
    }

    @Override
    public void execute2(LASCallback callback) {
        new ResultCheckTask(this, callback).execute();
    }
}
