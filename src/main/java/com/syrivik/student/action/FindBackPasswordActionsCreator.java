/*
 * Turns one call into a find-password action: confirmAction fills a fresh builder, tags it with
 * FINDBACKPASSWORD so FindBackPasswordStore handles it, and passes it to
 * actionsCreator.sendMessage.
 */
package com.syrivik.student.action;

import com.syrivik.student.base.ActionsCreatorFactory;
import com.syrivik.student.base.Dispatcher;

/**
 * 用户找回密码的工厂类
 */

public class FindBackPasswordActionsCreator extends ActionsCreatorFactory{

    public FindBackPasswordActionsCreator(Dispatcher dispatcher) {
        super(dispatcher);
    }

    /**
     * 用户找回密码
     */
    public void confirmAction(String phone, String password,String code){
        actionsCreator.sendMessage(new FindBackPasswordAction.FindBackPasswordActionEntitry().setFindPwdData(phone, password, code).buildWithType(FindBackPasswordAction.FINDBACKPASSWORD));
    }
}
