/*
 * The signed-in user that signIn fills in. avatarUrl is null when the reply has no avatar.
 */
package com.wellaren.model.forum;

public class User {
	public String userId;
	public String userName;
	public String avatarUrl;
}
