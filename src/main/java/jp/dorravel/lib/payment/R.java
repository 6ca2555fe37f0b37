package jp.dorravel.lib.payment;

public final class R {
    public static final class color {
        /** Activity display background color. */
        public static final int lib_purchase_activity_background=0x7f090018;
    }
    public static final class layout {
        /** Activity screen layout */
        public static final int activity_base_purchase=0x7f03001a;
    }
    public static final class string {
        /** General Purchase Fail display message */
        public static final int __lib_purchase_billing_error_general_message=0x7f0d0000;
        /** Error message of Billing device not supported */
        public static final int __lib_purchase_billing_notsupport=0x7f0d0001;
        /** Purchase succeeded result message */
        public static final int __lib_purchase_billing_status_0_ok=0x7f0d0002;
        /** Purchase canceled by the user result message */
        public static final int __lib_purchase_billing_status_1_user_cancel=0x7f0d0003;
        /** Unknown Purchase error result message */
        public static final int __lib_purchase_billing_status_2_unknown=0x7f0d0004;
        /** Error message if Purchase is not possible with Billing Service. */
        public static final int __lib_purchase_billing_status_3_billing_unable=0x7f0d0005;
        /** Item can not be purchased result message */
        public static final int __lib_purchase_billing_status_4_item_unavailable=0x7f0d0006;
        /** Developer error */
        public static final int __lib_purchase_billing_status_5_developer_error=0x7f0d0007;
        /** General Billing Service error */
        public static final int __lib_purchase_billing_status_6_error=0x7f0d0008;
        /** Already purchases */
        public static final int __lib_purchase_billing_status_7_already_owned=0x7f0d0009;
        /** Item not purchased result message */
        public static final int __lib_purchase_billing_status_8_item_not_owned=0x7f0d000a;
        /** Purchase canceled screen title */
        public static final int __lib_purchase_billing_status_cancel=0x7f0d000b;
        /** Purchase failure result screen title */
        public static final int __lib_purchase_billing_status_failed=0x7f0d000c;
        /** Purchase success result screen title */
        public static final int __lib_purchase_billing_status_success=0x7f0d000d;
        /** HTTP Status 200: Success */
        public static final int __lib_purchase_http_status_200=0x7f0d000e;
        /** HTTP Status 400: Bad Request */
        public static final int __lib_purchase_http_status_400=0x7f0d000f;
        /** HTTP Status 401: Unauthorized */
        public static final int __lib_purchase_http_status_401=0x7f0d0010;
        /** HTTP Status 403: Forbidden */
        public static final int __lib_purchase_http_status_403=0x7f0d0011;
        /** HTTP Status 408: TimeOut */
        public static final int __lib_purchase_http_status_408=0x7f0d0012;
        /** HTTP Status 500: Internal Server Error */
        public static final int __lib_purchase_http_status_500=0x7f0d0013;
        /** HTTP unknown STATUS */
        public static final int __lib_purchase_http_status_xxx=0x7f0d0014;
        /** Error message for internal error occurred at the time of purchase processing */
        public static final int __lib_purchase_iabhelper_status_1001_remote_exception=0x7f0d0015;
        /** Purchase processing error message from invalid information received from the billing service. */
        public static final int __lib_purchase_iabhelper_status_1002_bad_response=0x7f0d0016;
        /** Error message for problem returns a signature during the Purchase processing */
        public static final int __lib_purchase_iabhelper_status_1003_signature=0x7f0d0017;
        /** Error message for the Purchase Intent details reference error is detected */
        public static final int __lib_purchase_iabhelper_status_1004_send_intent=0x7f0d0018;
        /** Purchase processing canceled by the user result message */
        public static final int __lib_purchase_iabhelper_status_1005_user_cancel=0x7f0d0019;
        /** Unknown response purchase error message */
        public static final int __lib_purchase_iabhelper_status_1006_unknown_response=0x7f0d001a;
        /** Token null error message */
        public static final int __lib_purchase_iabhelper_status_1007_notoken=0x7f0d001b;
        /** Failure result message of unknown reason */
        public static final int __lib_purchase_iabhelper_status_1008_unknown=0x7f0d001c;
        /** Subscription version does not support in an error message */
        public static final int __lib_purchase_iabhelper_status_1009_unable_subscription=0x7f0d001d;
        /** Error message of invalid consumption */
        public static final int __lib_purchase_iabhelper_status_1010_invalid_consumption=0x7f0d001e;
    }
    public static final class style {
        /** Purchase processing pop-up screen theme. */
        public static final int PaymentTheme_Dialog=0x7f0e0005;
    }
}
