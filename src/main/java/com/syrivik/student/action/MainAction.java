/*
 * Defines an action type whose entity carries no data and builds the action by type string.
 */
package com.syrivik.student.action;

import com.syrivik.student.base.Action;
import com.syrivik.student.base.IActionEntityBuilder;

public class MainAction extends Action<MainAction.MainActionEntitry> {
    public MainAction(String type, MainActionEntitry data) {
        super(type, data);
    }

    public static class MainActionEntitry implements IActionEntityBuilder {


        @Override
        public Action buildWithType(String type) {
            // The entity wraps itself in a new MainAction, so the same entity can yield actions of
            // different types.
            return new MainAction(type, this);
        }
    }
}
