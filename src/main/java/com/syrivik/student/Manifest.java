/*
 * Declares the app's custom permission name as a string constant.
 */
package com.syrivik.student;

public final class Manifest {
  public static final class permission {
    public static final String RECEIVE_MSG = "com.syrivik.student.permission.RECEIVE_MSG";
  }
}
