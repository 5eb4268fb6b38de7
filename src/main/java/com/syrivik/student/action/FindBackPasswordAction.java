/*
 * Wraps a forgotten-password request as an action: the nested builder fills a JSONObject with
 * code, phone and password, and buildWithType pairs that builder with a type string.
 * FindBackPasswordStore casts the action's data back to this builder and sends getFindPwdData to
 * the server.
 */
package com.syrivik.student.action;

import com.syrivik.student.base.Action;
import com.syrivik.student.base.IActionEntityBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户找回密码
 */

public class FindBackPasswordAction extends Action<FindBackPasswordAction.FindBackPasswordActionEntitry> {

    public static final String FINDBACKPASSWORD = "find_password_action";

    public FindBackPasswordAction(String type,FindBackPasswordActionEntitry entitry) {
        super(type,entitry);
    }

    public static class FindBackPasswordActionEntitry implements IActionEntityBuilder {

        /**
         * Each builder holds one of these and getFindPwdData returns it directly; calling
         * setFindPwdData again replaces the same three keys.
         */
        private JSONObject params = new JSONObject();

        /**
         * 用户修改密码数据
         */
        public FindBackPasswordActionEntitry setFindPwdData(String phone, String password,String code){
            try {
                params.put("code", code);
                params.put("phone", phone);
                params.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public JSONObject getFindPwdData(){
            return params;
        }

        @Override
        public Action buildWithType(String type) {
            return new FindBackPasswordAction(type,this);
        }
    }
}
