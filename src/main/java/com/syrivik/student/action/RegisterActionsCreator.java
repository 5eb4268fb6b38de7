/*
 * Starts a registration: registerAction fills a fresh RegisterActionEntitry with nick, phone,
 * password and code, tags it REGISTER_ACTION for RegisterStore and passes it to
 * actionsCreator.sendMessage.
 */
package com.syrivik.student.action;

import com.syrivik.student.base.ActionsCreatorFactory;
import com.syrivik.student.base.Dispatcher;

/**
 * 用户注册的工厂
 */

public class RegisterActionsCreator extends ActionsCreatorFactory{

    public RegisterActionsCreator(Dispatcher dispatcher) {
        super(dispatcher);
    }

    /**
     * 用户注册
     */
    public void registerAction(String nick,String phone, String pwd,String code){
        actionsCreator.sendMessage(new RegisterAction.RegisterActionEntitry().setRegisterData(nick,phone,pwd,code).buildWithType(RegisterAction.REGISTER_ACTION));
    }
}
