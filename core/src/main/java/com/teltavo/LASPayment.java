/*
 * Holds one purchase attempt and turns it into the JSON payload describing it. The constructors
 * take a LASProduct, a store SKU JSON object, or the fields directly, and all funnel into the
 * field constructor. That constructor requires a non-null currency, pay source, type and product
 * id, and an amount that is not negative. toJson then adds installation, application, user, device
 * and app version details read at the time of the call.
 */
package com.teltavo;

import android.text.TextUtils;

import com.teltavo.utils.DeviceInfo;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.ManifestInfo;
import com.teltavo.utils.Validator;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LASPayment {

	private String productId;
	private String type;
	private String title;
	private String description;
	/**
	 * The price in micro units, as read from price_amount_micros, is sent unchanged as
	 * priceAmount.
	 */
	private long amountMicros;
	private String currency;
	private Status status;
	private String sessionId;
	private String paySource;

	/**
	 * Each status is sent as its string code, from 0 for a started request to 3 for a successful
	 * result.
	 */
	public enum Status {

		BILLING_REQUEST_START("0"),
		BILLING_RESPONSE_RESULT_USER_CANCELED("1"),
		BILLING_RESPONSE_RESULT_ERROR("2"),
		BILLING_RESPONSE_RESULT_OK("3");

		private String value;

		Status(String value) {
			this.value = value;
		}

		public String get() {
			return this.value;
		}
	}

	// 支付来源
	public static final String PAYSOURCE_GOOGLE_PLAY = "google_play";
	public static final String PAYSOURCE_AMAZON_STORE = "amazon_store";
	public static final String PAYSOURCE_ALIPAY = "alipay";
	public static final String PAYSOURCE_PALPAY = "palpay";

	LASPayment() {
	}

	LASPayment(LASProduct product, Status status, String paySource, String sessionId) {
		this(product.getProductId(), product.getType(), product.getTitle(), product.getDescription(), status,
				product.getPriceAmount(), product.getPriceCurrency(), sessionId, paySource);
	}

	LASPayment(String productId, String type, String title, String description, Status status,
	           long amountMicros, String currency, String sessionId, String paySource) {

		Validator.assertNotNull(currency, "currency");
		Validator.assertNotNull(paySource, "paySource");
		Validator.assertNotNull(type, "type");
		Validator.assertNotNull(productId, "productId");
		Validator.assertIsPositiveNumberOrZero(amountMicros, "amount");

		this.productId = productId;
		this.type = type;
		this.title = title;
		this.description = description;
		this.amountMicros = amountMicros;
		this.currency = currency;
        this.sessionId = sessionId;
        this.paySource = paySource;
		this.status = status;
	}

	LASPayment(Status status, JSONObject sku, String sessionId, String paySource) {
		// Values are read with opt accessors from the SKU keys productId, type, title,
		// description, price_amount_micros and price_currency_code.
		this(sku.optString("productId"), sku.optString("type"), sku.optString("title"), sku.optString("description"),
				status, sku.optLong("price_amount_micros"),
				sku.optString("price_currency_code"), sessionId, paySource);
	}

	JSONObject toJson() {
		JSONObject pur = new JSONObject();
		try {
			pur.put("os", "android");
			pur.put("productId", productId);
			pur.put("type", type);
			pur.put("priceAmount", amountMicros);
			pur.put("priceCurrency", currency);
			pur.put("title", title);
			pur.put("description", description);
			pur.put("status", status.get());
			pur.put("installationId", LASInstallation.getCurrentInstallationId());
			pur.put("appId", LASConfig.getApplicationId());
			String userId = LASUser.getCurrentObjectId();
			// userId is added only when a current user id is non-empty, while sessionId below is
			// added whenever it is non-null.
			if(!TextUtils.isEmpty(userId)){
				pur.put("userId", userId);
			}
			pur.put("national", DeviceInfo.getNational());

			Date createTime = LASInstallation.getCurrentCreatedAt();
			if (createTime != null) {
				pur.put("userCreateTime", toSeconds(createTime.getTime()));
			} else {
				// With no installation creation date the field is 0 rather than omitted.
				pur.put("userCreateTime", 0);
			}

			if (sessionId != null) {
				pur.put("sessionId", sessionId);
			}

			pur.put("channel", LASInstallation.getDownloadChannel());
			pur.put("language", DeviceInfo.getLanguage());
			pur.put("paySource", paySource);
			pur.put("appVersion", ManifestInfo.getAppVersion(LASConfig.getApplicationContext()));
			pur.put("uuid", LASUtils.getUUID());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return pur;
	}

	private long toSeconds(long timeMillis){
		// The dividend has scale 0, so the quotient is rounded up to whole seconds: 1500 ms gives
		// 2, and 1000 ms gives 1.
		return new BigDecimal(timeMillis).divide(new BigDecimal(1000.0), BigDecimal.ROUND_CEILING).longValue();
	}
}
