/*
 * Contract for objects that produce an Action tagged with a given type.
 */
package com.syrivik.student.base;

public interface IActionEntityBuilder {

  Action buildWithType(String type);
}
