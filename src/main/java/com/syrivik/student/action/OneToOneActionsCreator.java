/*
 * Turns a one-to-one class-list request into an action and hands it to the inherited
 * actionsCreator.
 */
package com.syrivik.student.action;

import com.syrivik.student.base.ActionsCreatorFactory;
import com.syrivik.student.base.Dispatcher;

import org.json.JSONObject;

public class OneToOneActionsCreator extends ActionsCreatorFactory {
    public OneToOneActionsCreator(Dispatcher dispatcher) {
        super(dispatcher);
    }

    public void getOneToOneClassList(JSONObject params) {
        // Builds the entity with the given params, types it as GET_CLASS_DATA, and passes the
        // resulting action to sendMessage.
        actionsCreator.sendMessage(new OneToOneAction.OneToOneEntitry().setClassListParams(params).buildWithType(OneToOneAction.GET_CLASS_DATA));
    }
}
