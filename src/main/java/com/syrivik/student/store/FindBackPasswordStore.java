/*
 * Handles find-password actions by posting the builder's JSONObject through zdApi.userFindBackPwd
 * and reacting to the reply. Listeners get a change for this type only when the reply code equals
 * STATE_SUCSSCE; any other code, or an error in the call, shows a toast instead, so listeners hear
 * nothing on failure.
 */
package com.syrivik.student.store;

import com.syrivik.student.action.FindBackPasswordAction;
import com.syrivik.student.base.Action;
import com.syrivik.student.base.Store;

/**
 * 用户找回密码
 */

public class FindBackPasswordStore extends Store {
    @Override
    public StoreChangeEvent changeEvent(String type) {
        return new FindBackPasswordStoreEvent(type);
    }

    @Override
    public void onAction(Action action) {
        final String type = action.getType();
        switch (type) {
            case FindBackPasswordAction.FINDBACKPASSWORD:
                // The cast holds because FindBackPasswordAction.buildWithType is the only shown
                // place that builds an action with the FINDBACKPASSWORD type.
                FindBackPasswordAction.FindBackPasswordActionEntitry findPwdData = (FindBackPasswordAction.FindBackPasswordActionEntitry) action.getData();
                zdApi.userFindBackPwd(findPwdData.getFindPwdData()).subscribe(result -> {
                   if(STATE_SUCSSCE.equals(result.getCode())){
                       emitStoreChange(type);
                   }else {
                       showToast("网络请求错误");
                   }
                }, e -> showToast("网络请求错误"));
                break;
        }
    }

    public class FindBackPasswordStoreEvent extends StoreChangeEvent{

        public FindBackPasswordStoreEvent(String type) {
            super(type);
        }
    }
}
