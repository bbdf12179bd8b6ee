/*
 * Starts background observation of parameter updates through an OBSERVER ParamRequest, identified
 * by an app version and a country string. The shorter overload reads the version from the
 * manifest. It takes the country from the preference written by setLocale, or the device country
 * when none is set.
 */
package com.teltavo;

import android.text.TextUtils;

import com.teltavo.callback.ObserveCallback;
import com.teltavo.utils.DeviceInfo;
import com.teltavo.utils.ManifestInfo;
import com.teltavo.utils.PreferencesUtils;

import unnamed.AbstractCommand;
import unnamed.ParamRequest;

/**
 * 管理{@link LASParam}的时候，LASParamManager会是一个非常好的助手类。
 */
public final class LASParamManager {
    private LASParamManager() {
    }

    private static final String tag = LASParamManager.class.getName();

    /**
     * 调试用，设置语言
     *
     * @param locale 语言
     */
    public static void setLocale(String locale) {
        // Stored under param_locale in the SDK preferences file, where the callback-only observe
        // overload reads it back.
        PreferencesUtils.putString(LASConfig.getApplicationContext(),
                LASConfig.getPreferencesName(), "param_locale", locale);
    }

    /**
     * 监听参数更新任务.
     *
     * @param version  应用版本
     * @param national 国家
     * @param callback 请求接口回调
     */
    public static void observeLASParamInBackground(String version, String national,
                                                   final ObserveCallback callback) {
        ParamRequest request = new ParamRequest(
                AbstractCommand.CommandType.OBSERVER, version, national);
        request.execute2(callback);
    }

    /**
     * 监听参数更新任务.
     *
     * @param callback 请求接口回调
     */
    public static void observeLASParamInBackground(
            final ObserveCallback callback) {
        String version = ManifestInfo.getAppVersion(LASConfig
                .getApplicationContext());
        // An empty or missing manifest version fails with a RuntimeException before any request is
        // made.
        if (TextUtils.isEmpty(version)) {
            throw new RuntimeException(
                    "Please config version in the AndroidManifest.xml.");
        }
        // A locale set with setLocale takes the place of the device's country.
        String national = PreferencesUtils.getString(LASConfig.getApplicationContext(),
                LASConfig.getPreferencesName(), "param_locale", DeviceInfo.getNational());
        observeLASParamInBackground(version, national, callback);
    }
}
