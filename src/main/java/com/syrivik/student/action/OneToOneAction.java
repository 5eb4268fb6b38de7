/*
 * Defines the action that carries one-to-one class-list request parameters. Its nested entity
 * holds a JSONObject and builds an OneToOneAction around itself for any given type string.
 */
package com.syrivik.student.action;

import com.syrivik.student.base.Action;
import com.syrivik.student.base.IActionEntityBuilder;

import org.json.JSONObject;

public class OneToOneAction extends Action<OneToOneAction.OneToOneEntitry> {
    /**
     * Type string used when requesting the one-to-one class list.
     */
    public static final String GET_CLASS_DATA = "get_one_to_one_class_action";

    public OneToOneAction(String type, OneToOneEntitry data) {
        super(type, data);
    }

    public static class OneToOneEntitry implements IActionEntityBuilder {

        /**
         * Starts as an empty object, so getClassListParams is never null unless a null is set.
         */
        private JSONObject params = new JSONObject();

        /**
         * Replaces the stored object rather than copying it, and returns this so the call can be
         * chained into buildWithType.
         */
        public OneToOneEntitry setClassListParams(JSONObject params) {
            this.params = params;
            return this;
        }

        public JSONObject getClassListParams() {
            return params;
        }

        @Override
        public Action buildWithType(String type) {
            return new OneToOneAction(type, this);
        }
    }
}
