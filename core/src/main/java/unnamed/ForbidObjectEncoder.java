/*
 * A single shared ObjectEncoder that rejects every LASObject with IllegalArgumentException. It is
 * for places where objects must not be nested inside encoded JSON.
 */
package unnamed;

import com.teltavo.LASObject;

import org.json.JSONObject;

/**
 * 内部类
 * 当对象不可进行序列化时，使用本类
 */

public class ForbidObjectEncoder implements ObjectEncoder {
    private ForbidObjectEncoder() {
    }

    private static final ForbidObjectEncoder INSTANCE = new ForbidObjectEncoder();

    /**
     * 内部方法，请勿调用
     */
    public static ForbidObjectEncoder getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject toJson(LASObject obj) {
        throw new IllegalArgumentException("LASObjects not allowed here.");
    }
}
