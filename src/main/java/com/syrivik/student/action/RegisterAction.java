/*
 * Wraps a registration request as an action: the nested builder collects nick, phone, password and
 * code into a JSONObject, and buildWithType joins that builder to a type string. RegisterStore
 * casts the action's data back to RegisterActionEntitry and posts getRegisterData unchanged.
 */
package com.syrivik.student.action;

import com.syrivik.student.base.Action;
import com.syrivik.student.base.IActionEntityBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */

public class RegisterAction extends Action{

    public static final String REGISTER_ACTION = "register_action";

    public RegisterAction(String type, IActionEntityBuilder builder) {
        super(type, builder);
    }

    public static class RegisterActionEntitry implements IActionEntityBuilder{

        /**
         * Filled only through setRegisterData, which stores the pwd argument under the key
         * password; if put throws a JSONException, the trace is printed and the builder is still
         * returned, so the object may hold fewer than four keys.
         */
        private JSONObject registerData = new JSONObject();

        /**
         * 设置注册用户的数据
         */
        public RegisterActionEntitry setRegisterData(String nick, String phone, String pwd, String code) {
            try {
                registerData.put("nick", nick);
                registerData.put("phone", phone);
                registerData.put("password", pwd);
                registerData.put("code", code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public JSONObject getRegisterData(){
            return registerData;
        }
        /**
         * 支持自定义的action
         *
         * @param type action类型
         * @return action实体
         */
        @Override
        public Action buildWithType(String type) {
            return new RegisterAction(type,this);
        }
    }
}
