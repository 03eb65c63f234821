package com.base;

/** Automatically generated file. DO NOT MODIFY
 * 
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int Button01=0x7f060005;
        public static final int Button02=0x7f060002;
        public static final int Button_Test_Start=0x7f060012;
        public static final int Button_add=0x7f060017;
        public static final int Button_delete=0x7f060018;
        public static final int Button_get_info=0x7f06001b;
        public static final int Button_get_list=0x7f060019;
        public static final int Button_modify=0x7f06001a;
        public static final int Button_search=0x7f060013;
        public static final int Button_start_widget=0x7f060004;
        public static final int Button_stop_widget=0x7f060003;
        public static final int EditText01=0x7f060014;
        public static final int HelloText=0x7f06000b;
        public static final int LinearLayout01=0x7f060001;
        public static final int ListView01=0x7f06000c;
        public static final int ListView_friend=0x7f060016;
        public static final int RelativeLayout01=0x7f060015;
        public static final int Test_Result=0x7f060010;
        public static final int TextView01=0x7f06000d;
        public static final int TextView02=0x7f060006;
        public static final int TextView03=0x7f06000e;
        public static final int TextView04=0x7f06000f;
        public static final int TextView_widget=0x7f060000;
        public static final int account_test_layout=0x7f060011;
        public static final int edit=0x7f06000a;
        public static final int friends_name=0x7f060007;
        public static final int friends_remark=0x7f060008;
        public static final int main_layout=0x7f060009;
    }
    public static final class layout {
        public static final int appwidget=0x7f030000;
        public static final int download_item=0x7f030001;
        public static final int friends_item_test=0x7f030002;
        public static final int main=0x7f030003;
        public static final int main_account_test=0x7f030004;
        public static final int sns_account_test=0x7f030005;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int error_result_acount_already_exist=0x7f05000c;
        public static final int error_result_cp_acount_error=0x7f05000d;
        public static final int error_result_error_modify=0x7f05001d;
        public static final int error_result_faild=0x7f050010;
        public static final int error_result_friend_not_exist=0x7f05001a;
        public static final int error_result_no_account=0x7f05001c;
        public static final int error_result_not_my_friend=0x7f05001b;
        public static final int error_result_param_lost=0x7f050011;
        public static final int error_result_password_error=0x7f050012;
        public static final int error_result_send_sms_faild=0x7f050013;
        public static final int error_result_system_error=0x7f05000e;
        public static final int error_result_unregist=0x7f050014;
        public static final int error_result_verifycode_error=0x7f05000f;
        public static final int hello=0x7f050000;
        public static final int result_test=0x7f050002;
        public static final int success_action_add_friend=0x7f050016;
        public static final int success_action_bind_phone=0x7f050009;
        public static final int success_action_delete_friend=0x7f050017;
        public static final int success_action_get_acount_info=0x7f05000a;
        public static final int success_action_get_friend_info=0x7f050018;
        public static final int success_action_get_friends_list=0x7f050015;
        public static final int success_action_get_psw=0x7f050005;
        public static final int success_action_get_verify_code=0x7f050008;
        public static final int success_action_login=0x7f050004;
        public static final int success_action_logout=0x7f050007;
        public static final int success_action_modify_acount_info=0x7f05000b;
        public static final int success_action_modify_psw=0x7f050006;
        public static final int success_action_register=0x7f050003;
        public static final int success_action_search_user=0x7f050019;
    }
    public static final class xml {
        public static final int test_appwidget_provider=0x7f040000;
    }
}
