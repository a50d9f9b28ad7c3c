/*
 * Holds shared constants for a payment tool: string keys and codes, integer codes, a file name and
 * user-facing Chinese messages. No logic lives here, so each value matters only through where
 * other code compares or passes it.
 */
package com.brivivan.comm;

public class SandConst {

    public static final String GETCODE_STR = "init";

    public static final String GETURLLIST = "geturllist";

    public static final String QUERY_PAYTYPE = "00070032";

    public static final String SET_PAYTYPE = "00070033";

    /**
     * Same string as GETURLLIST, so code that compares against either constant cannot tell them
     * apart.
     */
    public static final String GETURLIST = "geturllist";

    /**
     * 当前选择的支付方式
     */
    public static final String CURRENT_PAYTYPE = "current_paytype";

    public static final String PAY_SUCCESS = "success";

    public static final String PAY_FAILED = "failed";

    public static final String PAY_CANCLE = "cancle";

    /**
     * Integer codes in this group are all distinct (1000 to 1018, skipping 1001), so a switch over
     * them has no clashing cases.
     */
    public static final int PAYMENT_FAIL = 1000;

    public static final int REQUEST_FAILED_CODE = 1002;

    public static final int REQUEST_SUCCESS_CODE = 1003;

    public static final int REFERENCH_CODE = 1005;

    public static final int RECEIVER_CODE = 1007;

    public static final int PAYMENT_SUCCESS = 1009;

    public static final int FINGERPRINT_CODE = 1010;

    public static final int UPDATEBIGYICODE_CODE = 1011;

    public static final int UPDATEBIGQRCODE_CODE = 1012;

    public static final int COMMIT_PAYMENT = 1013;

    public static final int EXIT = 1015;

    public static final int PAYSUCCESS_CODE = 1016;

    public static final int QUERYPAYUTIL_CODE = 1017;

    public static final int SETPAYTYPE_SUCCESS_CODE = 1018;

    public static final int AUTHCODE_GETFAILED_CODE = 1014;

    public static final int CREATE_CODE = 1004;

    public static final int AUTHOD_CODE_NULL = 1006;

    public static final int COMMITPWD_CODE = 1008;

    public static final String TOP_TRANSACTION = "00020001";

    public static final String TOP_MSGCODE = "00010001";

    public static final String BUSITYPE_COMMITPWD = "00070004";

    public static final String busiType = "00070007";

    public static final String FILENAME = "sand_paytool";

    /**
     * These sit at 10190 to 10192, outside the 1000-series range above, so they cannot collide
     * with it.
     */
    public static final int PAYTYPEQUERY_CODE = 10190;

    public static final String DATAERROR_CODE = "10S010";

    public static final String PAYTYPE_STR = "payType";

    public static final String PAY_STR = "pay";

    public static final String DEVICEINFO = "deviceinfo";

    /**
     * Shown to the user as-is, unlike the code strings around them.
     */
    public static final String ERROR_NONET = "请检查您的网络是否连接";

    public static final String ERROR_CONTENT = "网络通信异常";

    public static final String ERROR_CODET1 = "t1001";

    public static final String ERROR_CODET2 = "t1002";

    public static final String PERMISSION_TIP = "您拒绝了我们所需一些权限，可能导致app无法正常运行";

    public static final int SHOWPROGRESSDIALOG = 10191;

    public static final int PERMISSION_CODE1 = 10192;
}
