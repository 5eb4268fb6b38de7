/*
 * Holds one chat-room comment as a mutable bean: sender name, text, student id and teacher id,
 * each with its own getter and setter.
 */
package com.syrivik.student.model.card;

/**
 * 聊天室的一条评论
 */
public class CommentCard {

    /**
     * All four fields start null and stay so until their setter runs.
     */
    private String name;
    private String content;
    private String studentId;
    private String teacherId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public String getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }
}
