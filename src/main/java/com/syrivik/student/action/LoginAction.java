/*
 * Wraps a login request as an action whose nested builder keeps phone number and password in a
 * String map under the keys phonenum and password. LoginStore reads those two keys back by name,
 * so renaming a key here means changing getLoginData too.
 */
package com.syrivik.student.action;

import com.syrivik.student.base.Action;
import com.syrivik.student.base.IActionEntityBuilder;

import java.util.HashMap;
import java.util.Map;

public class LoginAction  extends Action<LoginAction.LoginActionEntitry>{
    public static final String LOGIN_ACTION = "login_action";

    public LoginAction(String type, LoginActionEntitry entitry) {
        super(type, entitry);
    }

    public static class LoginActionEntitry implements IActionEntityBuilder{

        /**
         * Mutable and returned as is by getLogin; its key names must match the lookups in
         * LoginStore.
         */
        private Map<String,String> login = new HashMap<String,String>();

        /**
         * 用户登录的参数数据
         */
        public LoginActionEntitry setLoginNum(String phoneNum, String password){
            login.put("password",password);
            login.put("phonenum",phoneNum);
            return this;
        }

        public Map<String,String> getLogin(){
            return login;
        }

        /**
         * 支持自定义的action
         *
         * @param type        action类型
         * @return action实体
         */
        @Override
        public Action buildWithType(String type) {
            return new LoginAction(type,this);
        }
    }
}
