package com.syrivik.student.model.card;

/**
 * desc: 不带 data 的 REST 应答
 */
public class CommonCard extends BaseCard<Object> {
}
