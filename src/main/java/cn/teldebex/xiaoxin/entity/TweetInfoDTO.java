/*
 * Declares an empty class with no fields or methods.
 */
package cn.teldebex.xiaoxin.entity;

public class TweetInfoDTO {}
