package unnamed;

import com.teltavo.LASObject;

import org.json.JSONException;

/**
 * ResultProcessor processes the result of a command.
 */
public interface ResultProcessor {

    Object parse(ObjectEncoder state) throws JSONException;

    ResultProcessor chain(ResultProcessor nextProcessor);

    Object process(Object result, LASObject object, String fieldName);

    Object getResult();

}
