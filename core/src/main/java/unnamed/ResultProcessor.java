/*
 * Declares parsing from an ObjectEncoder, combining with a previous processor, processing a
 * field's old value, and reading the final result.
 */
package unnamed;

import com.teltavo.LASObject;

import org.json.JSONException;

/**
 * ResultProcessor processes the result of a command.
 */
public interface ResultProcessor {

    Object parse(ObjectEncoder encoder) throws JSONException;

    ResultProcessor chain(ResultProcessor previous);

    Object process(Object oldValue, LASObject object, String fieldName);

    Object getResult();

}
