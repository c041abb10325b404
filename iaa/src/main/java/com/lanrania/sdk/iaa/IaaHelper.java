/*
 * Turns response codes and result Intents or Bundles into user-facing messages and IaaResult
 * objects. Message text comes from the KO or US constant tables, picked by whether the system's
 * primary locale language is Korean; every other language gets English. get covers the
 * service-module codes 101 to 106, while getMessageForResponseCode covers result codes, and both
 * return "" for unmatched codes. A result flows from getIaaResultFromIntent through
 * getIaaResultFromBundle into toIaaResult, which fills an empty message from the code's default
 * text, and a null Intent or Bundle is reported as code 6.
 */
package com.lanrania.sdk.iaa;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Locale;

public class IaaHelper {
    private static final String TAG = "IaaHelper";

    /**
     * These codes are looked up only by get. Result codes such as 0, 6 or 1003 go through
     * getMessageForResponseCode.
     */
    static final int INSTALL_ERROR = 101;
    static final int ALERT_INSTALL_SERVICE_MODULE = 102;
    static final int ALERT_LOWER_VERSION = 103;
    static final int MSG_SERVICE_MODULE_DOWNLOADING = 104;
    static final int MSG_SERVICE_MODULE_INSTALLING = 105;
    static final int MSG_NEED_RETRY_CHECK = 106;

    /**
     * Reads the system Resources configuration, which reflects the device locale rather than any
     * app-level override. On API 24 and above it takes the first entry of the locale list; below
     * that it uses the single locale field.
     */
    private static String getLanguage() {
        Resources res = Resources.getSystem();
        String language;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = res.getConfiguration().getLocales().get(0).getLanguage();
        } else {
            language = res.getConfiguration().locale.getLanguage();
        }
        return language;
    }

    private static boolean isKorean() {
        // Locale.KOREAN.getLanguage() is "ko" and the comparison ignores case, so "ko" selects KO
        // while "en" or "ja" fall through to US.
        return Locale.KOREAN.getLanguage().equalsIgnoreCase(getLanguage());
    }

    /**
     * The locale is checked on every call, so a language change shows up on the next call.
     * Example: 104 on a Korean device returns KO.MSG_SERVICE_MODULE_DOWNLOADING, and 107 returns
     * "".
     */
    public static String get(int responseCode) {
        boolean isKor = isKorean();

        String message = "";
        switch (responseCode) {
            case ALERT_LOWER_VERSION:
                message = isKor ? KO.ALERT_LOWER_VERSION : US.ALERT_LOWER_VERSION;
                break;

            case ALERT_INSTALL_SERVICE_MODULE:
                message = isKor ? KO.ALERT_INSTALL_SERVICE_MODULE : US.ALERT_INSTALL_SERVICE_MODULE;
                break;

            case MSG_SERVICE_MODULE_DOWNLOADING:
                message = isKor ? KO.MSG_SERVICE_MODULE_DOWNLOADING : US.MSG_SERVICE_MODULE_DOWNLOADING;
                break;

            case MSG_SERVICE_MODULE_INSTALLING:
                message = isKor ? KO.MSG_SERVICE_MODULE_INSTALLING : US.MSG_SERVICE_MODULE_INSTALLING;
                break;

            case MSG_NEED_RETRY_CHECK:
                message = isKor ? KO.MSG_NEED_RETRY_CHECK : US.MSG_NEED_RETRY_CHECK;
                break;

            case INSTALL_ERROR:
                message = isKor ? KO.INSTALL_ERROR : US.INSTALL_ERROR;
                break;
        }
        return message;
    }

    /**
     * Only codes 0, 1, 6, 9, 10, 11, 12, 1003, 1006 and 99999 have text; any other code, such as
     * 2, yields "".
     */
    public static String getMessageForResponseCode(int responseCode) {
        boolean isKor = isKorean();

        String responseMessage = "";
        switch (responseCode) {
            case 0:
                responseMessage = isKor ? KO.RESULT_OK : US.RESULT_OK;
                break;

            case 1:
                responseMessage = isKor ? KO.RESULT_USER_CANCELED : US.RESULT_USER_CANCELED;
                break;

            case 6:
                responseMessage = isKor ? KO.RESULT_ERROR : US.RESULT_ERROR;
                break;

            case 9:
                responseMessage = isKor ? KO.RESULT_FAIL : US.RESULT_FAIL;
                break;

            case 10:
                responseMessage = isKor ? KO.RESULT_NEED_LOGIN : US.RESULT_NEED_LOGIN;
                break;

            case 11:
                responseMessage = isKor ? KO.RESULT_NEED_UPDATE : US.RESULT_NEED_UPDATE;
                break;

            case 12:
                responseMessage = isKor ? KO.RESULT_SECURITY_ERROR : US.RESULT_SECURITY_ERROR;
                break;

            case 1003:
                responseMessage = isKor ? KO.ERROR_ILLEGAL_ARGUMENT : US.ERROR_ILLEGAL_ARGUMENT;
                break;

            case 1006:
                responseMessage = isKor ? KO.ERROR_UPDATE_OR_INSTALL : US.ERROR_UPDATE_OR_INSTALL;
                break;

            case 99999:
                responseMessage = isKor ? KO.RESULT_EMERGENCY_ERROR : US.RESULT_EMERGENCY_ERROR;
                break;
        }
        return responseMessage;
    }

    /**
     * KO and US must keep matching field names, because each switch case reads the same name from
     * both tables.
     */
    public static class KO {
        static final String INSTALL_ERROR = "원스토어 서비스 설치 중 알 수 없는 오류가 발생하였습니다.";
        static final String ALERT_LOWER_VERSION = "원스토어 서비스의 최신 버전 업데이트가 필요합니다. 업데이트를 진행 하시겠습니까?";
        static final String ALERT_INSTALL_SERVICE_MODULE = "원스토어 서비스 설치가 필요합니다. 설치를 진행 하시겠습니까?";
        static final String MSG_SERVICE_MODULE_DOWNLOADING = "원스토어 서비스를 다운로드하고 있습니다.";
        static final String MSG_SERVICE_MODULE_INSTALLING = "원스토어 서비스를 설치하고 있습니다.";
        static final String MSG_NEED_RETRY_CHECK = "원스토어 서비스의 설치가 완료된 후 다시 시도해주세요.";

        static final String RESULT_OK = "성공";
        static final String RESULT_USER_CANCELED = "취소되었습니다.";
        static final String RESULT_ERROR = "정의되지 않은 기타 오류가 발생했습니다.";
        static final String RESULT_FAIL = "실패했습니다";
        static final String RESULT_NEED_LOGIN = "원스토어 앱 로그인이 필요합니다.";
        static final String RESULT_NEED_UPDATE = "원스토어 서비스의 업데이트가 필요합니다.";
        static final String RESULT_SECURITY_ERROR = "비정상 앱에서 요청되었습니다.";
        static final String ERROR_ILLEGAL_ARGUMENT = "정상적이지 않은 파라미터가 입력 되었습니다.";
        static final String ERROR_UPDATE_OR_INSTALL = "원스토어 서비스 설치에 실패하였습니다.";
        static final String RESULT_EMERGENCY_ERROR = "서버 점검중입니다.";
    }

    public static class US {
        static final String INSTALL_ERROR = "An unknown error occurred while installing the OneStoreService.";
        static final String ALERT_LOWER_VERSION = "The OneStoreService update is required. Do you want to proceed with the update?";
        static final String ALERT_INSTALL_SERVICE_MODULE = "The OneStoreService needs to be installed. Do you want to proceed with the installation?";
        static final String MSG_SERVICE_MODULE_DOWNLOADING = "Now downloading OneStoreService.";
        static final String MSG_SERVICE_MODULE_INSTALLING = "Now installing OneStoreService.";
        static final String MSG_NEED_RETRY_CHECK = "Please try again after the OneStoreService installation is complete.";

        static final String RESULT_OK = "Success";
        static final String RESULT_USER_CANCELED = "Canceled";
        static final String RESULT_ERROR = "An unknown error has occurred.";
        static final String RESULT_FAIL = "Failed";
        static final String RESULT_NEED_LOGIN = "Available after signing in the store app.";
        static final String RESULT_NEED_UPDATE = "The OneStoreService update is required.";
        static final String RESULT_SECURITY_ERROR = "Requested by abnormal app.";
        static final String ERROR_ILLEGAL_ARGUMENT = "Parameter is invalid.";
        static final String ERROR_UPDATE_OR_INSTALL = "Installation of OneStoreService failed.";
        static final String RESULT_EMERGENCY_ERROR = "Maintenance in progress.";
    }

    /**
     * A null Intent becomes code 6 with a null message, so toIaaResult supplies the code-6 text.
     */
    static IaaResult getIaaResultFromIntent(Intent intent) {
        if (intent == null) {
            Logger.w(TAG, "Got null intent!");
            return IaaHelper.toIaaResult(6, null);
        }

        Bundle extras = intent.getExtras();
        return getIaaResultFromBundle(extras);
    }

    static IaaResult getIaaResultFromBundle(Bundle extras) {
        if (extras == null) {
            Logger.w(TAG, "Unexpected null bundle received!");
            return IaaHelper.toIaaResult(6, null);
        }
        // Bundle.getInt returns 0 when the key is absent, so a bundle without a response code
        // reads as code 0 and gets the RESULT_OK text.
        int responseCode = extras.getInt(Constants.KEY_RESPONSE_CODE);
        String responseMessage = extras.getString(Constants.KEY_RESPONSE_MESSAGE);
        return IaaHelper.toIaaResult(responseCode, responseMessage);
    }

    static IaaResult toIaaResult(int responseCode, String responseMessage) {
        // TextUtils.isEmpty treats both null and "" as empty. Example: (9, null) on an English
        // device gives "Failed", (9, "x") keeps "x", and an unlisted code with no message ends up
        // as "".
        String message = TextUtils.isEmpty(responseMessage) ? IaaHelper.getMessageForResponseCode(responseCode) : responseMessage;
        return IaaResult.newBuilder()
                .setCode(responseCode)
                .setMessage(message)
                .build();
    }
}
