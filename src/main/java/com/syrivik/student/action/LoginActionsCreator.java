/*
 * Starts a login: loginAction builds a fresh LoginActionEntitry with the credentials, tags it with
 * LOGIN_ACTION so LoginStore picks it up, and hands it to actionsCreator.sendMessage.
 */
package com.syrivik.student.action;

import com.syrivik.student.base.ActionsCreatorFactory;
import com.syrivik.student.base.Dispatcher;

/**
 * 用户登录
 */

public class LoginActionsCreator extends ActionsCreatorFactory{


    public LoginActionsCreator(Dispatcher dispatcher) {
        super(dispatcher);
    }

    /**
     * 用户登录操作
     * @param phoneNum 手机号
     * @param password 密码
     */
    public void loginAction(String phoneNum, String password){
        actionsCreator.sendMessage(new LoginAction.LoginActionEntitry().setLoginNum(phoneNum,password).buildWithType(LoginAction.LOGIN_ACTION));
    }
}
