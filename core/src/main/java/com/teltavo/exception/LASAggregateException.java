/*
 * A `LASException` with code -1 and a fixed message that holds a list of further `LASException`s,
 * starting out empty.
 */
package com.teltavo.exception;

import java.util.ArrayList;
import java.util.List;

public class LASAggregateException extends LASException {
    private static final long serialVersionUID = -632228759251521895L;

    private List<LASException> errors;

    public LASAggregateException() {
        super(-1, "aggregate exception");
        errors = new ArrayList<>();
    }
}
